/*
 * Stand-in for play-services-fitness's Bucket (Google Fit, not served here): the aggregated data
 * sets of one time bucket.
 */
package com.google.android.gms.fitness.data;

import java.util.List;

public final class Bucket {
    private final List<DataSet> mDataSets;

    public Bucket(List<DataSet> dataSets) {
        mDataSets = dataSets;
    }

    public DataSet getDataSet(DataType dataType) {
        for (DataSet dataSet : mDataSets) {
            if (dataSet.getDataType() == dataType) {
                return dataSet;
            }
        }
        return null;
    }
}
