/*
 * Stand-in for MPAndroidChart's YAxis (library not served here). The stand-in LineChart maps every
 * data set on the left axis and draws no y labels.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    public enum AxisDependency {
        LEFT
    }


    public void setPosition(YAxisLabelPosition position) {
    }
}
