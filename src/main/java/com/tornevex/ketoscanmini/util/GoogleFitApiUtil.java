package com.tornevex.ketoscanmini.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads the latest weight and a day's burned calories from Google Fit for the signed-in Google
 * account. Both need the account to have granted Fit read access to weight and calories;
 * requestGoogleFitPermissions asks for it, and the answer comes back to the activity's
 * onActivityResult with request code AppConstants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE.
 * Listeners run on the main thread; 0 means no data.
 */
public class GoogleFitApiUtil {

    private static final String TAG = "GoogleFitApiUtil";
    private static final FitnessOptions FITNESS_OPTIONS = FitnessOptions.builder()
            .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
            .build();

    private final Context mContext;

    public GoogleFitApiUtil(Context context) {
        mContext = context;
    }

    // the signed-in account, or a default one that holds no granted scope
    private GoogleSignInAccount getAccount() {
        return GoogleSignIn.getAccountForExtension(mContext, FITNESS_OPTIONS);
    }

    public boolean isInitGoogleFit() {
        return GoogleSignIn.hasPermissions(getAccount(), FITNESS_OPTIONS);
    }

    /** mContext must be the activity that handles the result. */
    public void requestGoogleFitPermissions() {
        GoogleSignIn.requestPermissions((Activity) mContext, AppConstants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                getAccount(), FITNESS_OPTIONS);
    }

    /** The latest weight in kg. */
    public void getWeight(OnWeightDataListener listener) {
        DataReadRequest request = new DataReadRequest.Builder()
                .read(DataType.TYPE_WEIGHT)
                .setTimeRange(1, System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .setLimit(1)
                .build();
        Fitness.getHistoryClient(mContext, getAccount())
                .readData(request)
                .addOnSuccessListener(response -> {
                    List<DataPoint> points = response.getDataSet(DataType.TYPE_WEIGHT).getDataPoints();
                    float weight = 0;
                    if (!points.isEmpty()) {
                        weight = points.get(points.size() - 1).getValue(Field.FIELD_WEIGHT).asFloat();
                    }
                    MyLog.log(TAG, "getWeight: " + weight);
                    listener.onDataDone(weight);
                })
                .addOnFailureListener(e -> {
                    MyLog.log(TAG, "getWeight failed: " + e);
                    listener.onDataDone(0);
                });
    }

    /** The kcal burned on the local calendar day of date. */
    public void getCalorie(Date date, OnCalorieDataListener listener) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long end = calendar.getTimeInMillis();

        DataReadRequest request = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_CALORIES_EXPENDED)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                .build();
        Fitness.getHistoryClient(mContext, getAccount())
                .readData(request)
                .addOnSuccessListener(response -> {
                    float calorie = 0;
                    for (Bucket bucket : response.getBuckets()) {
                        for (DataPoint point : bucket.getDataSet(DataType.TYPE_CALORIES_EXPENDED).getDataPoints()) {
                            calorie += point.getValue(Field.FIELD_CALORIES).asFloat();
                        }
                    }
                    MyLog.log(TAG, "getCalorie: " + calorie);
                    listener.onDataDone(calorie);
                })
                .addOnFailureListener(e -> {
                    MyLog.log(TAG, "getCalorie failed: " + e);
                    listener.onDataDone(0);
                });
    }

    public interface OnWeightDataListener {
        void onDataDone(float weight);
    }

    public interface OnCalorieDataListener {
        void onDataDone(float calorie);
    }
}
