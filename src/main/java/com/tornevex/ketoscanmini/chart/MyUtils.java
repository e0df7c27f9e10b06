/*
 * Converts sp and dp sizes to whole pixels for the current screen, rounding to the nearest pixel;
 * for example, 10 sp at scale 2.75 gives 27.5 + 0.5, which casts to 28.
 */
package com.tornevex.ketoscanmini.chart;

import android.content.Context;

/**
 * Size conversions for the chart labels.
 */
public class MyUtils {

    public static int sp2px(Context context, int sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int dip2px(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
