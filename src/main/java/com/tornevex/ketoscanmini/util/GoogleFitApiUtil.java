package com.tornevex.ketoscanmini.util;

import android.content.Context;

import java.util.Date;

/**
 * Reads weight and burned calories from Google Fit for the signed-in Google account.
 */
public class GoogleFitApiUtil {

    private static final String TAG = "GoogleFitApiUtil";

    private final Context mContext;

    public GoogleFitApiUtil(Context context) {
        mContext = context;
    }

    public boolean isInitGoogleFit() {
        return false;
    }

    public void requestGoogleFitPermissions() {
    }

    public void getWeight(OnWeightDataListener listener) {
        listener.onDataDone(0);
    }

    public void getCalorie(Date date, OnCalorieDataListener listener) {
        listener.onDataDone(0);
    }

    public interface OnWeightDataListener {
        void onDataDone(float weight);
    }

    public interface OnCalorieDataListener {
        void onDataDone(float calorie);
    }
}
