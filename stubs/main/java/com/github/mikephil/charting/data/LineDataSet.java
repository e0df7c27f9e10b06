/*
 * Stand-in for MPAndroidChart's LineDataSet (library not served here): a list of entries with its
 * style. The stand-in LineChart draws the line (colour, width) and the circles (colour, radius);
 * the fill, the circle hole and the highlight indicator are accepted but not drawn.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private List<Entry> mValues;
    private float mLineWidth = 1f;
    private boolean mHighlightEnabled = true;
    private float mCircleRadius = 4f;
    private int mColor = Color.rgb(140, 234, 255);
    private int mCircleColor = Color.rgb(140, 234, 255);

    /**
     * The label is ignored here, while MPAndroidChart keeps it and returns it from getLabel.
     */
    public LineDataSet(List<Entry> values, String label) {
        mValues = values;
    }

    public void setValues(List<Entry> values) {
        mValues = values;
    }

    @Override
    public List<Entry> getValues() {
        return mValues;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    /**
     * Stores the width as given, while MPAndroidChart clamps it to 0..10 and converts it from dp
     * to pixels.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setFillAlpha(int alpha) {
    }

    @Override
    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setCircleHoleRadius(float radius) {
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    public void setFillColor(int color) {
    }

    public void setDrawFilled(boolean filled) {
    }

    public void setFillDrawable(Drawable drawable) {
    }
}
