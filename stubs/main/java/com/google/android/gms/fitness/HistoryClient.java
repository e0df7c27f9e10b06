/*
 * Stand-in for play-services-fitness's HistoryClient (Google Fit, not served here). The Fit history
 * is a static store that holds the weights and burned calories it is given (insertWeight,
 * insertCalories; clear empties it). readData answers from it like the Fit service: a raw read
 * returns the points of the time range in time order, only the latest `limit` ones when a limit is
 * set; an aggregate read sums the points that start in each time bucket. Without the Fit read scope
 * for the data type granted to the account it fails with SIGN_IN_REQUIRED, as the service does.
 * The result comes as an already completed Task (play-services-tasks), so listeners run on the main
 * looper.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    private static final List<DataPoint> sStore = new ArrayList<>();

    private final GoogleSignInAccount mAccount;

    HistoryClient(GoogleSignInAccount account) {
        mAccount = account;
    }

    /** Stand-in only: a weight in kg measured at timeMillis. */
    public static synchronized void insertWeight(long timeMillis, float kg) {
        sStore.add(new DataPoint(DataType.TYPE_WEIGHT, timeMillis, timeMillis, new Value(kg)));
    }

    /** Stand-in only: kcal burned between startMillis and endMillis. */
    public static synchronized void insertCalories(long startMillis, long endMillis, float kcal) {
        sStore.add(new DataPoint(DataType.TYPE_CALORIES_EXPENDED, startMillis, endMillis, new Value(kcal)));
    }

    /** Stand-in only: empties the store. */
    public static synchronized void clear() {
        sStore.clear();
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataSet> dataSets = new ArrayList<>();
        List<Bucket> buckets = new ArrayList<>();
        synchronized (HistoryClient.class) {
            for (DataType type : request.getDataTypes()) {
                if (!isGranted(type)) {
                    return signInRequired();
                }
                List<DataPoint> points = pointsIn(type, start, end);
                int limit = request.getLimit();
                if (limit > 0 && points.size() > limit) {
                    points = new ArrayList<>(points.subList(points.size() - limit, points.size()));
                }
                dataSets.add(new DataSet(type, points));
            }
            long duration = request.getBucketDuration(TimeUnit.MILLISECONDS);
            for (long bucketStart = start; !request.getAggregatedDataTypes().isEmpty() && bucketStart < end; bucketStart += duration) {
                long bucketEnd = Math.min(bucketStart + duration, end);
                List<DataSet> bucketSets = new ArrayList<>();
                for (DataType type : request.getAggregatedDataTypes()) {
                    if (!isGranted(type)) {
                        return signInRequired();
                    }
                    List<DataPoint> sum = new ArrayList<>();
                    List<DataPoint> points = pointsIn(type, bucketStart, bucketEnd);
                    if (!points.isEmpty()) {
                        float total = 0;
                        for (DataPoint point : points) {
                            total += point.getValue(Field.FIELD_CALORIES).asFloat();
                        }
                        sum.add(new DataPoint(type, bucketStart, bucketEnd, new Value(total)));
                    }
                    bucketSets.add(new DataSet(type, sum));
                }
                buckets.add(new Bucket(bucketSets));
            }
        }
        return Tasks.forResult(new DataReadResponse(dataSets, buckets));
    }

    private boolean isGranted(DataType type) {
        return GoogleSignIn.hasPermissions(mAccount, FitnessOptions.readScopeOf(type));
    }

    private static Task<DataReadResponse> signInRequired() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    // the points of the type that start in [start, end), in time order
    private static List<DataPoint> pointsIn(DataType type, long start, long end) {
        List<DataPoint> points = new ArrayList<>();
        for (DataPoint point : sStore) {
            long time = point.getStartTime(TimeUnit.MILLISECONDS);
            if (point.getDataType() == type && time >= start && time < end) {
                points.add(point);
            }
        }
        points.sort(Comparator.comparingLong(point -> point.getEndTime(TimeUnit.MILLISECONDS)));
        return points;
    }
}
