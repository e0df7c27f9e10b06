/*
 * Stand-in for play-services-fitness's DataReadRequest (Google Fit, not served here): raw reads
 * (read, setLimit) and aggregate reads bucketed by time (aggregate, bucketByTime) over a time range.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> mDataTypes;
    private final List<DataType> mAggregatedDataTypes;
    private final long mStartMillis;
    private final long mEndMillis;
    private final long mBucketMillis;
    private final int mLimit;

    private DataReadRequest(Builder builder) {
        mDataTypes = builder.mDataTypes;
        mAggregatedDataTypes = builder.mAggregatedDataTypes;
        mStartMillis = builder.mStartMillis;
        mEndMillis = builder.mEndMillis;
        mBucketMillis = builder.mBucketMillis;
        mLimit = builder.mLimit;
    }

    public List<DataType> getDataTypes() {
        return mDataTypes;
    }

    public List<DataType> getAggregatedDataTypes() {
        return mAggregatedDataTypes;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit timeUnit) {
        return timeUnit.convert(mBucketMillis, TimeUnit.MILLISECONDS);
    }

    public int getLimit() {
        return mLimit;
    }

    public static class Builder {
        private final List<DataType> mDataTypes = new ArrayList<>();
        private final List<DataType> mAggregatedDataTypes = new ArrayList<>();
        private long mStartMillis;
        private long mEndMillis;
        private long mBucketMillis;
        private int mLimit;

        public Builder read(DataType dataType) {
            mDataTypes.add(dataType);
            return this;
        }

        public Builder aggregate(DataType dataType) {
            mAggregatedDataTypes.add(dataType);
            return this;
        }

        /**
         * No check that the duration is positive here, while the Fit library requires a positive
         * bucket duration.
         */
        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            mBucketMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            mStartMillis = timeUnit.toMillis(start);
            mEndMillis = timeUnit.toMillis(end);
            return this;
        }

        public Builder setLimit(int limit) {
            mLimit = limit;
            return this;
        }

        /**
         * Builds without any checks, while the Fit library's build throws when no data type was
         * added, the time range was not set, or aggregated types have no bucketing.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
