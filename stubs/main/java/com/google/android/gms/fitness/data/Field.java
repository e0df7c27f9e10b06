/*
 * Stand-in for play-services-fitness's Field (Google Fit, not served here): the fields read here.
 * Each stand-in data point holds one value, so a field only names it.
 */
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_WEIGHT = new Field();
    public static final Field FIELD_CALORIES = new Field();

    private Field() {
    }
}
