/*
 * Stand-in for play-services-fitness's DataType (Google Fit, not served here): the two types read
 * here, weight (kg) and calories expended (kcal).
 */
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_WEIGHT = new DataType();
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType();

    private DataType() {
    }
}
