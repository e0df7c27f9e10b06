/*
 * Stand-in for play-services-fitness's DataPoint (Google Fit, not served here): one value of a data
 * type over a time interval.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType mDataType;
    private final long mStartMillis;
    private final long mEndMillis;
    private final Value mValue;

    public DataPoint(DataType dataType, long startMillis, long endMillis, Value value) {
        mDataType = dataType;
        mStartMillis = startMillis;
        mEndMillis = endMillis;
        mValue = value;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        return mValue;
    }
}
