/*
 * Stand-in for play-services-fitness's DataReadResponse (Google Fit, not served here): the data sets
 * of a raw read and the buckets of an aggregate read.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

public final class DataReadResponse {
    private final List<DataSet> mDataSets;
    private final List<Bucket> mBuckets;

    public DataReadResponse(List<DataSet> dataSets, List<Bucket> buckets) {
        mDataSets = dataSets;
        mBuckets = buckets;
    }

    public DataSet getDataSet(DataType dataType) {
        for (DataSet dataSet : mDataSets) {
            if (dataSet.getDataType() == dataType) {
                return dataSet;
            }
        }
        return null;
    }

    public List<Bucket> getBuckets() {
        return mBuckets;
    }
}
