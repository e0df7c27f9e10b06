/*
 * Stand-in for MPAndroidChart's Description (library not served here): the stand-in LineChart draws
 * no description, so the flag is only kept.
 */
package com.github.mikephil.charting.components;

public class Description {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
