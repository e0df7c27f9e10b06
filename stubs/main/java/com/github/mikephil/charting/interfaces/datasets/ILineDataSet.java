/*
 * Stand-in for MPAndroidChart's ILineDataSet (library not served here): what the stand-in LineChart
 * and LineData read from a line data set.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getValues();

    int getColor();

    float getLineWidth();

    int getCircleColor();

    float getCircleRadius();

    boolean isHighlightEnabled();

    void setHighlightEnabled(boolean enabled);
}
