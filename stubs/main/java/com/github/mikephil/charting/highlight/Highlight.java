/*
 * Stand-in for MPAndroidChart's Highlight (library not served here): the value the stand-in
 * LineChart highlights, handed to the marker.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float mX;
    private final float mY;

    public Highlight(float x, float y) {
        mX = x;
        mY = y;
    }
}
