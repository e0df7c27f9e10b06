/*
 * Stand-in for MPAndroidChart's Legend (library not served here): the stand-in LineChart draws no
 * legend, so the flag is accepted and ignored.
 */
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
