/*
 * Turns chart x-axis values into date labels, counting each value as an offset from a fixed start
 * date. In year mode the label is a month number. Otherwise it is a month/day date.
 */
package com.tornevex.ketoscanmini.chart;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DaysChartFormatter implements IAxisValueFormatter {
    private static final String TAG = DaysChartFormatter.class.getSimpleName();
    int maxValue;
    SimpleDateFormat mSdfMd = new SimpleDateFormat("MM/dd");
    private Context context;
    private boolean mIsYear;

    private Calendar startCal;

    public DaysChartFormatter(Context context, Date startDate, boolean isYear) {
        this.context = context;
        mIsYear = isYear;
        startCal = Calendar.getInstance();
        startCal.setTime(startDate);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Each call works on its own Calendar copy, so startCal is never moved and later labels
        // still count from the start date.
        Date startDate = startCal.getTime();


        if (value >= 0) {
            if (mIsYear) {
                Calendar calNow = Calendar.getInstance();
                calNow.setTime(startDate);
                // The float is cut to an int before adding, so 2.7 counts as 2. For example, a
                // start of January 15 with value 13 becomes February of the next year, labelled
                // "2".
                calNow.add(Calendar.MONTH, (int) value);
                return "" + (calNow.get(Calendar.MONTH) + 1);
            } else {
                Calendar calNow = Calendar.getInstance();
                calNow.setTime(startDate);
                calNow.add(Calendar.DATE, (int) value);

                return mSdfMd.format(calNow.getTime());

            }
        }

        // Negative axis values get an empty label.
        return "";

    }

}
