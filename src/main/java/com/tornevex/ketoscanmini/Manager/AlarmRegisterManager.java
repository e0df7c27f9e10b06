/*
 * Schedules and cancels one-shot alarms at a given hour and minute, each firing a broadcast to
 * NotificationBroadcastReceiver that carries its id. The id is also the PendingIntent request
 * code, so it keeps alarms apart. setAlarm skips any id that already has a PendingIntent, and
 * cancelAlarm removes that PendingIntent so the id can be set again.
 */
package com.tornevex.ketoscanmini.Manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tornevex.ketoscanmini.BroadcastReceiver.NotificationBroadcastReceiver;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.Calendar;
import java.util.Date;

public class AlarmRegisterManager {

    private static final String TAG = AlarmRegisterManager.class.getSimpleName();
    /**
     * Used to reach system services and build PendingIntents, and held for the object's lifetime.
     */
    private Context context;

    public AlarmRegisterManager(Context context){
        this.context = context;
    }

    /*
    Alarm에 등록
    hour: setting 할 시간의 시(hour)
    minute: setting 할 시간의 분(minute)
    id: 등록할 Alarm의 ID
     */
    public void setAlarm(int id, int hour, int minute){
        AlarmManager am= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 상태바 알림을 전송하기 위해 receiver로 intent를 선언
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);

        intent.putExtra("ID",id);

        // 설정한 PendingIntent가 존재하는지 여부를 체크하여, 만일 없으면 알람을 등록하고 이미 있으면 다시 알람를 등록하지 않음.
        PendingIntent sender;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_NO_CREATE returns the existing PendingIntent for this id and receiver, or null,
            // without creating one; Android 12 and later also require an explicit mutability flag.
            sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        }else{
            sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        }

        // Null means no PendingIntent exists for this id, so one is created and scheduled;
        // otherwise the call does nothing.
        if (sender == null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                }else{
                    sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);

                Date currentDate = new Date();
                Date timeSet = calendar.getTime();

                // Example: at 21:00 with hour 8 and minute 30, today's 08:30 is already past, so
                // the else branch adds a day and schedules tomorrow at 08:30.
                if(timeSet.after(currentDate)){//설정 시간이 현재보다 미래인 경우
                    am.set(AlarmManager.RTC_WAKEUP, timeSet.getTime(), sender);
                }
                else{
                    calendar.add(Calendar.DATE, 1);
                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), sender);
                }
                MyLog.d("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] 알람 setAlarm Date : "+calendar.getTime()+"     ,id: "+id);
            }catch (Exception e){
                // Any failure while creating or scheduling is only printed, and the caller gets no
                // signal.
                e.printStackTrace();
            }


        }
    }

    /*
    Alarm 해제
    id: 해제할 Alarm의 ID
     */
    public void cancelAlarm(int id) {// 알람 해제
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        PendingIntent pIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Extras do not count when PendingIntents are matched, so this intent without the ID
            // extra still resolves to the one setAlarm created for the same id.
            pIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else{
            pIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (pIntent != null) {
            alarmMgr.cancel(pIntent); // cancel the alarm manager
            pIntent.cancel(); // cancel the pending intent
            MyLog.log(TAG,"알람 calcelAlarm id: "+id+" 성공");
        }
    }

}
