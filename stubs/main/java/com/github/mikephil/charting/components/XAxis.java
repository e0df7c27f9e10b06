/*
 * Stand-in for MPAndroidChart's XAxis (library not served here). The stand-in LineChart draws the
 * x labels below the chart whatever the position.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM
    }


    public void setPosition(XAxisPosition position) {
    }
}
