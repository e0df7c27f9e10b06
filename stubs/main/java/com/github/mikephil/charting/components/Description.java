/*
 * Stand-in for MPAndroidChart's Description (library not served here): the stand-in LineChart draws
 * no description, so the flag is accepted and ignored.
 */
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
