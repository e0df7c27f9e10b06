/*
 * Responds to two kinds of broadcast for the reminder alarms stored through AlarmRepo. After the
 * device boots, it registers every alarm whose state is on with AlarmRegisterManager. Any other
 * action is taken as an alarm firing: that alarm is registered again, and a notification is posted
 * that opens MainActivity. An alarm switched off in the database is neither restored at boot nor
 * registered again when it fires.
 */
package com.tornevex.ketoscanmini.BroadcastReceiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.DB.AlarmInfo;
import com.tornevex.ketoscanmini.DB.AlarmRepo;
import com.tornevex.ketoscanmini.Manager.AlarmRegisterManager;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationBroadcastReceiver.class.getSimpleName();
    NotificationChannel channel;
    AlarmRepo mAlarmRepo;
    /**
     * Compared with the incoming action to tell a boot broadcast from an alarm broadcast.
     */
    String INTENT_ACTION = Intent.ACTION_BOOT_COMPLETED;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh repository per broadcast; it keeps no state of its own and reaches the database
        // through DatabaseManager.
        mAlarmRepo = new AlarmRepo();
        String action = intent.getAction();
        //휴대폰 켜졌을 시 알람을 다시 켜준다
        if (action != null &&intent.getAction().equals(INTENT_ACTION)) {
            ArrayList<AlarmInfo> alarmList = mAlarmRepo.getAlarmList();
            if (alarmList != null) {
                for (int i = 0; i < alarmList.size(); i++) {
                    // Each alarm is restored in its own try block, so one failing entry does not
                    // stop the rest of the list from being registered.
                    try{
                        AlarmInfo alarmInfo = alarmList.get(i);

                        AlarmRegisterManager alarmManager = new AlarmRegisterManager(context);
                        if (alarmInfo.getState() == AlarmInfo.STATE_ON) {
                            // The row id is a long but setAlarm takes an int, so it is narrowed
                            // here; alarms whose state is not STATE_ON are skipped.
                            alarmManager.setAlarm((int) alarmInfo.getId(), alarmInfo.getHour(), alarmInfo.getMin());
                        }
                    } catch(Exception e)
                    {

                    }
                }
            }
        } else { //알람이 발생해서 들어왔을 경우 다음 알람을 다시 세팅해준다.
            // Without an "ID" extra the id is 0; SQLite AUTOINCREMENT ids start at 1, so no row is
            // found and only the notification is posted.
            int id = intent.getIntExtra("ID", 0);
            AlarmInfo alarmInfo = mAlarmRepo.getAlarmInfo(id);
            if (alarmInfo != null && (alarmInfo.getState() == AlarmInfo.STATE_ON)) {
                AlarmRegisterManager alarmManager = new AlarmRegisterManager(context);
                // Cancelling first replaces the registration that just fired with a new one for
                // the same hour and minute.
                alarmManager.cancelAlarm(id);
                alarmManager.setAlarm(id, alarmInfo.getHour(), alarmInfo.getMin());
            }

            MyLog.log(TAG,"알람 노티 브로드캐스트 진입 id: " + id);
            // notification manager 생성
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // 알림을 눌렀을 때 Activity를 킬 명시적인 Intent.
            final Intent onIntent = new Intent(context, MainActivity.class);
            onIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            onIntent.putExtra("IS_NOTI",true);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 (S) and later require every PendingIntent to state its mutability.
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code. Using the alarm id as the request code keeps each alarm's
                // PendingIntent separate.
                pendingIntent = PendingIntent.getActivity(context, id, onIntent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(context, id, onIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder builder;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                channel =
                        new NotificationChannel("ketoscan_push_service","Ketoscan Push Service Channel",NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(context, "ketoscan_push_service");
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            try {
                builder.setColor(context.getResources().getColor(R.color.colorAccent))
                        .setTicker(context.getResources().getString(R.string.msg_alarm_use_ketoscan))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(context.getResources().getString(R.string.msg_alarm_use_ketoscan))
                        .setDefaults(Notification.DEFAULT_SOUND
                                | Notification.DEFAULT_VIBRATE)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true);

                // Posting with the alarm id means a later firing of the same alarm replaces its
                // earlier notification instead of adding another; setAutoCancel removes it once it
                // is tapped.
                notificationManager.notify(id, builder.build());
            } catch (Exception e){
                MyLog.log(TAG,"알람 브로드캐스트리시버 Exception: " + e.toString());
            }
        }
    }
}
