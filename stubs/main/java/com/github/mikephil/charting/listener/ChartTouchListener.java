/*
 * Stand-in for MPAndroidChart's ChartTouchListener (library not served here): only its gesture kinds,
 * which the stand-in LineChart passes to OnChartGestureListener. The touch handling itself is in
 * the stand-in LineChart.
 */
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture {
        NONE, DRAG, SINGLE_TAP
    }
}
