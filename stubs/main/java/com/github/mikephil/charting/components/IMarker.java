/*
 * Stand-in for MPAndroidChart's IMarker (library not served here): what the stand-in LineChart calls
 * to show the marker over a tapped entry.
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public interface IMarker {
    MPPointF getOffset();

    void refreshContent(Entry e, Highlight highlight);

    /** Draws the marker with its offset applied to the point (posX, posY) in chart pixels. */
    void draw(Canvas canvas, float posX, float posY);
}
