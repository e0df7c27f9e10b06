/*
 * Shows a countdown number, a percentage progress bar and a battery icon for a waiting screen. A
 * caller pushes each count through changeCount; the first nonzero count becomes the total from
 * which progress is computed. The battery icon is set from BaseApplication.batteryStatus when the
 * view is created and whenever setBattery is called again.
 */
package com.tornevex.ketoscanmini.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

public class TriggerWaitAFragment extends Fragment {

    public String deviceName;

    private static final String TAG = "TriggerWaitFragment";

    TextView tv_count;
    ProgressBar progressBar;
    View layout_bottom_view;
    ImageView iv_battery;

    /**
     * Total count taken from the first nonzero changeCount value; 0 means it has not been captured
     * yet.
     */
    int allTime;

    TextView tv_self_test;
    private boolean isSelfMode;

    public boolean isSelfMode() {
        return isSelfMode;
    }

    public void setSelfMode(boolean selfMode) {
        isSelfMode = selfMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.log(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_test_stability_a, container, false);

        // Reset so a recreated view starts a new countdown.
        allTime =0;

        tv_count     = view.findViewById(R.id.tv_count);
        progressBar  = view.findViewById(R.id.progressBar);
        layout_bottom_view  = view.findViewById(R.id.layout_bottom_view);
        iv_battery  = view.findViewById(R.id.iv_battery);

        // The bar works in percent, from 0 to 100.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        setBattery();

        return view;
    }

    /**
     * Example: with a first count of 30, a later count of 12 gives (30 - 12) * 100 / 30 = 60
     * percent. A count of 0 always forces 100. If called before onCreateView, the null views throw
     * and the error is only logged.
     */
    public void changeCount(int cnt) {
        try {
            tv_count.setText(String.format("%d", cnt));
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }

        try {
            if (allTime == 0)
                allTime = cnt;    // After the first value, allTime stays at the starting count

            // Guards the division when every count so far has been 0.
            if (allTime != 0) {
                progressBar.setProgress((int) ((allTime - cnt) * 100f / allTime));
            }

            if (cnt == 0)
                progressBar.setProgress(100);
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
    }

    /**
     * Maps levels 0 to 4 to their icons; any other level leaves the current icon unchanged.
     */
    public void setBattery () {
        int batteryLevel = BaseApplication.batteryStatus;

        // Before onCreateView the icon view is not bound yet, so the call does nothing.
        if(iv_battery == null){
           MyLog.log(TAG, "setBattery:ivBattery == null: pass");
           return;
        }

        switch (batteryLevel) {
            case 0 :
                iv_battery.setImageResource(R.drawable.battery_none_white);
                MyLog.log(TAG, "setBattery:case 0: pass");

                break;

            case 1 :
                iv_battery.setImageResource(R.drawable.battery_01_white);
                MyLog.log(TAG, "setBattery:case 1: pass");

                break;

            case 2 :
                iv_battery.setImageResource(R.drawable.battery_02_white);
                MyLog.log(TAG, "setBattery:case 2: pass");

                break;

            case 3 :
                iv_battery.setImageResource(R.drawable.battery_03_white);
                MyLog.log(TAG, "setBattery:case 3: pass");

                break;

            case 4 :
                iv_battery.setImageResource(R.drawable.battery_full_white);
                MyLog.log(TAG, "setBattery:case 4: pass");

                break;
        }
    }
}
