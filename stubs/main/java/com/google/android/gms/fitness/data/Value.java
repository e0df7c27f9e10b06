/*
 * Stand-in for play-services-fitness's Value (Google Fit, not served here): a float value.
 */
package com.google.android.gms.fitness.data;

public final class Value {
    private final float mValue;

    public Value(float value) {
        mValue = value;
    }

    public float asFloat() {
        return mValue;
    }
}
