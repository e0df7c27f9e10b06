/*
 * Draws a marker popup for a highlighted chart entry, showing its y value to one decimal place
 * followed by the unit. For chart type 0, a saved weight-show setting can hide the value as "**".
 * Other chart types always show the value.
 */
package com.tornevex.ketoscanmini.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.R;

/**
 * Custom implementation of the MarkerView.
 */
public class MyMarkerView extends MarkerView {
    Context mContext;
    /**
     * Only type 0 checks the weight-show setting.
     */
    int mChartType = 0;
    private TextView tvVal;
    private String unit;

    public MyMarkerView(Context context, int layoutResource, int chartType) {
        super(context, layoutResource);
        mContext = context;
        tvVal = findViewById(R.id.tv_val);
        mChartType = chartType;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Uses the default locale and rounds to one place. For example, 62.46 becomes "62.5", and
        // some locales use a comma as the decimal mark.
        String valueText = String.format("%.1f", e.getY());
        if (mChartType == 0) {
            if (!SharedPreferenceHelper.getWeightShow(mContext)) {
                tvVal.setText("**");

            } else {
                // Call setUnit first, because string concatenation with a null unit adds the text
                // "null".
                tvVal.setText(valueText + unit);
            }
        }else{
            tvVal.setText(valueText + unit);
        }


        // Called after the text is set, so the base class measures and lays out the marker with
        // the new content.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the marker over the point and puts its bottom edge 20 px above it. For example,
        // a width of 100 and a height of 40 give an offset of (-50, -60).
        return new MPPointF(-(getWidth() / 2), -getHeight() - 20);
    }
}
