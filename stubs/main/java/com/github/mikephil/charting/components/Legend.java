/*
 * Stand-in for MPAndroidChart's Legend (library not served here): the stand-in LineChart draws no
 * legend, so the flag is only kept.
 */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
