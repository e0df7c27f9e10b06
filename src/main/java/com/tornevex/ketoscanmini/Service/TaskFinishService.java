/*
 * When the app's task is removed, reads the stored alarm list and registers again each alarm whose
 * state is on, using its id, hour and minute, and then stops itself. AlarmRepo and
 * AlarmRegisterManager are created fresh on each call.
 */
package com.tornevex.ketoscanmini.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tornevex.ketoscanmini.DB.AlarmInfo;
import com.tornevex.ketoscanmini.DB.AlarmRepo;
import com.tornevex.ketoscanmini.Manager.AlarmRegisterManager;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;

public class TaskFinishService extends Service {
    private static final String TAG = TaskFinishService.class.getSimpleName();

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        AlarmRepo repo = new AlarmRepo();
        ArrayList<AlarmInfo> alarmInfos = repo.getAlarmList();

        // A null list skips all registration, but the service still stops.
        if (alarmInfos != null) {
            for (int i = 0; i < alarmInfos.size(); i++) {
                // Any exception on one entry is swallowed, so that alarm is skipped and the loop
                // goes on with the next.
                try {
                    AlarmInfo alarmInfo = alarmInfos.get(i);
                    AlarmRegisterManager alarmRegisterManager = new AlarmRegisterManager(this);
                    if (alarmInfo.getState() == AlarmInfo.STATE_ON) {
                        alarmRegisterManager.setAlarm((int) alarmInfo.getId(), alarmInfo.getHour(), alarmInfo.getMin());
                    }
                    MyLog.log(TAG, "alarmInfos: i: " + alarmInfos.get(i).toString());
                } catch (Exception e) {
                }
            }
        }

        // Stops at once, so the service lives only as long as this re-registration takes.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, and the service is used only through start and
        // stop calls.
        return null;
    }
}
