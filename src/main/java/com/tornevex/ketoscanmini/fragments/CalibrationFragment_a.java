/*
 * Shows a count screen with fixed status, message and wait texts, a large number and a battery
 * icon. getInstance puts the count into the arguments, and onCreateView reads it and binds the
 * views. After that, changeSecond replaces the number and setBattery can be called again to
 * refresh the icon. Both methods only have an effect once onCreateView has run, because the views
 * they touch are assigned there.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

public class CalibrationFragment_a extends Fragment {
    private final static String TAG = CalibrationFragment_a.class.getSimpleName();
    /**
     * Holds the most recent instance built by getInstance; each call overwrites it.
     */
    private static CalibrationFragment_a fragment;
    TextView tv_calibration_importance_btn;
    public int mCalibrationCount;
    ImageView iv_battery;
    Context mContext;
    /**
     * Called before onCreateView, the text view is still null; the NullPointerException is caught
     * and logged, so the call changes nothing.
     */
    public void changeSecond(int second) {
        try {
            tv_calibration_importance_btn.setText(String.format("%d",second));
        } catch (Exception e) {

            // The log prefix is the class name plus the line of this statement, taken from a fresh
            // exception's stack trace.
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
    }

    /**
     * Each call makes a new instance with its count, read back in onCreateView: the one shown may
     * still be attached, and its arguments cannot change once its host has saved its state.
     */
    public static CalibrationFragment_a getInstance(int calibrationCount) {
        fragment= new CalibrationFragment_a();
        Bundle b=new Bundle();
        b.putInt("CalibrationCount",calibrationCount);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calibration_a,container,false);
        mContext=getActivity();
        if (getArguments() != null) {
            // With no arguments the count keeps its current value, which is 0 on a new instance.
            mCalibrationCount = getArguments().getInt("CalibrationCount");
        }

        ImageView ivBack = view.findViewById(R.id.ivBack);
        TextView tvMsgCalibration=view.findViewById(R.id.tv_msg_calibration);
        tv_calibration_importance_btn=view.findViewById(R.id.tv_refill_importance);
        TextView tvStatus=view.findViewById(R.id.tv_status);
        TextView tvStartBtn=view.findViewById(R.id.tv_start_btn);
        TextView tvExceededCount=view.findViewById(R.id.tv_exceeded_count);
        iv_battery = view.findViewById(R.id.iv_battery);
        tvStatus.setText(getString(R.string.count_over_300_title));
        tvMsgCalibration.setText(R.string.count_over_300_desc_alco);
        tvStartBtn.setText(R.string.wait_msg);
        // The initial count is shown until changeSecond overwrites the same view.
        tv_calibration_importance_btn.setText(""+mCalibrationCount);
        // The single-argument setTextSize is in sp, so this is 40sp.
        tv_calibration_importance_btn.setTextSize(40);
        setBattery();
        return view;
    }
    /**
     * Maps BaseApplication.batteryStatus 0 to 4 onto icons from empty to full; any other value
     * leaves the current image unchanged. It returns early when the views are not inflated yet.
     */
    public void setBattery() {
        int batteryStatus = BaseApplication.batteryStatus;

        if(iv_battery == null) {
            MyLog.log(TAG,"setBattery:ivBattery == null: pass");
            return;
        }
        switch (batteryStatus) {
            case 0:
                iv_battery.setImageResource(R.drawable.battery_none_white);
                MyLog.log(TAG, "setBattery:case 0: pass");
                break;
            case 1:
                iv_battery.setImageResource(R.drawable.battery_01_white);
                MyLog.log(TAG, "setBattery:case 1: pass");
                break;
            case 2:
                iv_battery.setImageResource(R.drawable.battery_02_white);
                MyLog.log(TAG, "setBattery:case 2: pass");
                break;
            case 3:
                iv_battery.setImageResource(R.drawable.battery_03_white);
                MyLog.log(TAG, "setBattery:case 3: pass");
                break;
            case 4:
                iv_battery.setImageResource(R.drawable.battery_full_white);
                MyLog.log(TAG, "setBattery:case 4: pass");
                break;
        }
    }
}
