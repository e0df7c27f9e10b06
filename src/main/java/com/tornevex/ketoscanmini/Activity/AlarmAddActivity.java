/*
 * Screen for adding a new alarm, or for editing one passed in as the Serializable "ITEM" extra; a
 * null extra means add mode. The time picker starts at the alarm's saved time or at the current
 * time. Saving writes through AlarmRepo and schedules with AlarmRegisterManager, using the
 * database row id, cast to int, as the alarm's id. On success it returns RESULT_OK, which makes
 * AlarmListActivity reload its list. A time that AlarmRepo reports as already saved shows a toast
 * and keeps the screen open.
 */
package com.tornevex.ketoscanmini.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tornevex.ketoscanmini.DB.AlarmInfo;
import com.tornevex.ketoscanmini.DB.AlarmRepo;
import com.tornevex.ketoscanmini.Manager.AlarmRegisterManager;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.Calendar;

public class AlarmAddActivity extends BaseActivity {

    private String TAG = "AlarmAddActivity";

    Context mContext;
    TextView tv_cancel_btn,tv_save_btn;
    TimePicker tp_time;
    AlarmInfo alarmInfo;
    AlarmRepo mAlarmRepo;
    AlarmRegisterManager mAlarmRegisterManager;

    /**
     * Row id returned by insert, cast to int when the alarm is registered.
     */
    long mInsertedId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_alarm_re);
        mContext = this;

        mAlarmRegisterManager = new AlarmRegisterManager(mContext);

        initTopNaviBasic(true, false, false, getString(R.string.label_alarm_add));

        tv_cancel_btn = findViewById(R.id.tv_cancel_btn);
        tv_save_btn = findViewById(R.id.tv_save_btn);
        tp_time = findViewById(R.id.tp_time);
        mAlarmRepo = new AlarmRepo();

        alarmInfo = (AlarmInfo) getIntent().getSerializableExtra("ITEM");

        setViewsChange();

        tv_save_btn.setOnClickListener(view -> {
            saveData();
        });

        tv_cancel_btn.setOnClickListener((view) -> {
            finish();
        });
    }

    private void setViewsChange() {
        Calendar now = Calendar.getInstance();
        int hour, min;
        if (alarmInfo != null) {
            hour = alarmInfo.getHour();
            min = alarmInfo.getMin();
        } else {
            hour = now.get(Calendar.HOUR_OF_DAY);
            min = now.get(Calendar.MINUTE);
        }
        tp_time.setHour(hour);
        tp_time.setMinute(min);
    }

    private void saveData() {
        int temp_hour = tp_time.getHour();
        int temp_min = tp_time.getMinute();

        // Add mode: a new alarm always starts switched on.
        if (alarmInfo == null) {
            alarmInfo = new AlarmInfo();
            alarmInfo.setHour(temp_hour);
            alarmInfo.setMin(temp_min);
            alarmInfo.setState(AlarmInfo.STATE_ON);

            // Any non-null result from isExistAlarm is treated as a clash with a saved alarm, and
            // nothing is written.
            if (mAlarmRepo.isExistAlarm(alarmInfo) == null) {
                mInsertedId = mAlarmRepo.insert(alarmInfo);
                mAlarmRegisterManager.setAlarm((int) mInsertedId, temp_hour, temp_min);

                this.setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(mContext, getString(R.string.msg_already_saved_time), Toast.LENGTH_SHORT).show();
                // Reset so that a retry with another time still takes the add branch, not the edit
                // branch.
                alarmInfo = null;
            }
        } else {
            // Edit mode changes the passed-in object in place and keeps its id, so the update and
            // the rescheduling target the same row and alarm id.
            alarmInfo.setHour(temp_hour);
            alarmInfo.setMin(temp_min);
            MyLog.d("alarmInfo: " + alarmInfo.toString());

            if (mAlarmRepo.isExistAlarm(alarmInfo) == null) {
                mAlarmRepo.update(alarmInfo);
                // Only an enabled alarm is rescheduled: the registration under the same id is
                // cancelled before the new time is set. An alarm that is off stays unregistered.
                if (alarmInfo.getState() == AlarmInfo.STATE_ON) {
                    mAlarmRegisterManager.cancelAlarm((int) alarmInfo.getId());
                    mAlarmRegisterManager.setAlarm((int) alarmInfo.getId(), temp_hour, temp_min);
                }

                this.setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(mContext, getString(R.string.msg_already_saved_time), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
