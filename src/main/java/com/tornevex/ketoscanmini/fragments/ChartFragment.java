/*
 * Loads test records between the start and end dates passed in the arguments and turns them into
 * three line charts: weight, acetone and alcohol. Each series is plotted against whole days since
 * the start date, and only the chart type saved in preferences is visible. onCreateView binds the
 * charts and reads the arguments, then getData runs the steps in order: fetch, build entries and
 * bounds, configure axes, draw. The y-axis setup must follow setChartData because it reads the min
 * and max fields that method writes. getAverage reads the same entry lists drawChart fills,
 * including any placeholder point drawChart adds.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.chart.DaysChartFormatter;
import com.tornevex.ketoscanmini.chart.MyMarkerView;
import com.tornevex.ketoscanmini.util.MyLog;
import com.tornevex.ketoscanmini.util.UnitConvert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChartFragment extends BaseFragment {

    private static final String TAG = ChartFragment.class.getSimpleName();
    Context mContext;
    ArrayList<TestData> mTestDataList;
    ArrayList<TestData> mTestAlcoDataList;

    Date mStartDate;
    Date mEndDate;
    int mPeriod;
    /**
     * Y-axis bounds for the three charts. setChartData writes them and initChartYAxis reads them.
     */
    double mMinAcetone;
    double mMaxAcetone;
    float mMinWeight;
    float mMaxWeight;
    double mMinAlco;
    double mMaxAlco;
    LineChart line_chart;
    LineChart line_chart_weight;
    LineChart line_chart_alco;

    /**
     * These lists are reused across getData calls. setChartData clears them, and drawChart adds a
     * (0, -1) point to any list that is still empty.
     */
    ArrayList<Entry> weightEntryList = new ArrayList<>();
    ArrayList<Entry> acetoneEntryList = new ArrayList<>();
    ArrayList<Entry> alcoEntryList = new ArrayList<>();

    private TestDataRepo mTestDataRepo;

    public ChartFragment() {
        // Required empty public constructor
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chart, container, false);
        initSetFindViews(view);

        mContext = getActivity();
        // The arguments must carry endDate, startDate and period; if the fragment has no
        // arguments, getArguments() is null and these calls throw.
        mEndDate = (Date) getArguments().getSerializable("endDate");
        mStartDate = (Date) getArguments().getSerializable("startDate");
        mPeriod = getArguments().getInt("period");

        mTestDataRepo = new TestDataRepo();

        // The saved chart type decides which chart is visible before any data is drawn.
        int curChartType = SharedPreferenceHelper.getCurChartType(mContext);
        setChartType(curChartType);

        getData();
        return view;
    }

    // 0: weight, 1: acetone, 2: alcohol
    public void setChartType(int chartType) {
        if(chartType == 0) {
            line_chart_weight.setVisibility(View.VISIBLE);
            line_chart.setVisibility(View.GONE);
            line_chart_alco.setVisibility(View.GONE);
        } else if (chartType == 1) {
            line_chart_weight.setVisibility(View.GONE);
            line_chart.setVisibility(View.VISIBLE);
            line_chart_alco.setVisibility(View.GONE);
        } else if (chartType == 2) {
            line_chart_weight.setVisibility(View.GONE);
            line_chart.setVisibility(View.GONE);
            line_chart_alco.setVisibility(View.VISIBLE);
        }

        MyLog.log(TAG, "setChartType: "+chartType);
    }

    @Override
    public void getData() {
        // Fetch first, then build entries and bounds, then configure the axes from those bounds,
        // then draw.
        getWeekMonthData();

        setChartData();
        initChartXAxis(line_chart_weight);
        initChartXAxis(line_chart);
        initChartXAxis(line_chart_alco);
        initChartYAxis(0);
        initChartYAxis(1);
        initChartYAxis(2);
        drawChart(0);
        drawChart(1);
        drawChart(2);
    }

    public void getWeekMonthData() {

        if (mTestDataList == null) {
            mTestDataList = new ArrayList<>();
        } else {
            mTestDataList.clear();
        }
        // The field ends up holding the repository's list. A null result is tolerated later by the
        // null checks in setChartData.
        mTestDataList = mTestDataRepo.getGraphData(mContext, mStartDate, mEndDate);

        if (mTestAlcoDataList == null) {
            mTestAlcoDataList = new ArrayList<>();
        } else {
            mTestAlcoDataList.clear();
        }
        mTestAlcoDataList = mTestDataRepo.getGraphAlcoData(mContext, mStartDate, mEndDate);
    }


    private void initChartXAxis(LineChart lineChart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mEndDate);
        // The axis runs from 0 to the whole days from mStartDate to mEndDate, counted as the
        // entry x values are: a month from the 1st to the 30th gives 0..29.
        int numOfDay = (int) ((mEndDate.getTime() - mStartDate.getTime()) / (24 * 60 * 60 * 1000));

        lineChart.getDescription().setEnabled(false);   // chart description

        lineChart.setPinchZoom(false);
        lineChart.setScaleEnabled(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawMarkers(true);
        lineChart.setDragEnabled(false);

        Legend legend = lineChart.getLegend();
        legend.setEnabled(false);

        final XAxis xAxis = lineChart.getXAxis();
        xAxis.setGranularity(1f);
        DaysChartFormatter xAxisFormatter = new DaysChartFormatter(mContext, mStartDate, false);
        // A fixed range from day 0 to the last day keeps entry x values, counted the same way,
        // aligned with the labels.
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(numOfDay);
        // Forcing nine labels spaces them evenly over the range. For 0 to 29 that is a step of 29
        // / 8 = 3.625, so the formatter receives fractional day values.
        xAxis.setLabelCount(9, true);
        xAxis.setValueFormatter(xAxisFormatter);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Type 0 sets up the weight chart and type 1 the acetone chart; any other value sets up the
     * alcohol chart.
     */
    private void initChartYAxis(int chartType) {
        YAxis yAxis;
        if (chartType == 0) {
            yAxis = line_chart_weight.getAxisLeft();
            yAxis.setAxisMaximum(mMaxWeight);
            yAxis.setAxisMinimum(mMinWeight);
        } else if (chartType == 1) {
            yAxis = line_chart.getAxisLeft();
            yAxis.setAxisMinimum((float) mMinAcetone);
            yAxis.setAxisMaximum((float) mMaxAcetone);
        } else {
            // Logs only the class name and this statement's line number, taken from a fresh
            // exception's stack trace.
            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");
            yAxis = line_chart_alco.getAxisLeft();
            yAxis.setAxisMinimum((float) mMinAlco);
            yAxis.setAxisMaximum((float) mMaxAlco);
        }

        yAxis.setDrawGridLines(true);
        yAxis.enableGridDashedLine(8, 24, 0);
        yAxis.setDrawAxisLine(false);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setGridLineWidth(1f);
        // A granularity of 1 keeps y labels at least one whole unit apart.
        yAxis.setGranularity(1f);

        yAxis.setEnabled(true);

        if (chartType == 0) {
            boolean weightShow = SharedPreferenceHelper.getWeightShow(mContext);
            if (!weightShow) {
                // Fully transparent labels hide the weight values while the axis keeps its layout
                // space.
                yAxis.setTextColor(Color.parseColor("#00000000"));
            } else {
                yAxis.setTextColor(Color.BLACK);
            }
        }

        // Each chart gets its own marker. Weight and alcohol show the units saved in preferences,
        // and acetone always shows ppm.
        if(chartType == 0) {
            String curWeightUnit = SharedPreferenceHelper.getWeightUnit(mContext);
            MyMarkerView markerView = new MyMarkerView(mContext, R.layout.layout_marker, chartType);
            markerView.setUnit(curWeightUnit);
            markerView.setChartView(line_chart_weight);
            line_chart_weight.setMarker(markerView);
        } else if (chartType == 1) {
            MyMarkerView markerView = new MyMarkerView(mContext, R.layout.layout_marker, chartType);
            markerView.setUnit("ppm");
            markerView.setChartView(line_chart);
            line_chart.setMarker(markerView);
        } else {
            String curAlcoUnit = SharedPreferenceHelper.getAlcoUnit(mContext);
            MyMarkerView markerView = new MyMarkerView(mContext, R.layout.layout_marker, chartType);
            markerView.setUnit(curAlcoUnit);
            markerView.setChartView(line_chart_alco);
            line_chart_alco.setMarker(markerView);

        }


    }

    /**
     * Rebuilds all three entry lists from the fetched records and derives padded y bounds. It must
     * run after getWeekMonthData and before initChartYAxis.
     */
    private void setChartData() {

        if (acetoneEntryList == null) {
            acetoneEntryList = new ArrayList<>();
        } else {
            acetoneEntryList.clear();
        }

        if (weightEntryList == null) {
            weightEntryList = new ArrayList<>();
        } else {
            weightEntryList.clear();
        }

        if (alcoEntryList == null) {
            alcoEntryList = new ArrayList<>();
        } else {
            alcoEntryList.clear();
        }
        float minWeight = 0;
        float maxWeight = 0;
        double minAcetone = 0;
        double maxAcetone = 0;
        double minAlco = 0;
        double maxAlco = 0;
        if (mTestDataList != null && mTestDataList.size()!= 0) {
            for (int i = 0; i < mTestDataList.size(); i++) {
                double trigger_amount = mTestDataList.get(i).getTrigger_amount();
                // Long division by the day length truncates. For example, a reading 2.75 days
                // after the start time gets x = 2, and readings on the same day share an x.
                float x = (mTestDataList.get(i).getTrigger_time().getTime() - mStartDate.getTime()) / (24 * 60 * 60 * 1000);
                MyLog.log(TAG, "x: "+x+" , mTestDataList.get(i).getTrigger_time() : "+mTestDataList.get(i).getTrigger_time()
                        +" , mStartDate() : "+mStartDate.toString());
                Entry entry = new Entry(x, (float) trigger_amount);
                // Max starts at 0, while min is seeded from the first record. This means max never
                // drops below 0 even if every value is negative.
                if (trigger_amount > maxAcetone) {
                    maxAcetone = trigger_amount;
                }

                if (i == 0) {
                    minAcetone = trigger_amount;
                }

                if (trigger_amount < minAcetone) {
                    minAcetone = trigger_amount;
                }

                acetoneEntryList.add(entry);

                //@ weight
                float weight = mTestDataList.get(i).getWeight();
                String weightUnit = mTestDataList.get(i).getWeight_unit();
                // Each record's weight is converted to kg from its own unit, then to the saved
                // chart unit, so records in mixed units plot on one scale.
                float kgWeight = (float) UnitConvert.getKgConvert(mContext, weight, weightUnit);
                float weightCURUNIT = (float) UnitConvert.convertValueWithSavedChartWeightUnit(mContext, kgWeight);

                // Records with no weight or no unit are left out of the weight series only; they
                // still count in the acetone series above.
                if (weight != 0 && mTestDataList.get(i).getWeight_unit() != null) {
                    Entry entry2 = new Entry(x, weightCURUNIT);
                    if (weightCURUNIT > maxWeight) {
                        maxWeight = weightCURUNIT;
                    }

                    if (i == 0) {
                        minWeight = weightCURUNIT;
                    }
                    // Re-seeds the minimum when the first record had no weight, since the i == 0
                    // seed only runs if record 0 itself passes this check.
                    if (minWeight == 0) {
                        minWeight = weightCURUNIT;
                    }
                    if (weightCURUNIT < minWeight) {
                        minWeight = weightCURUNIT;
                    }
                    weightEntryList.add(entry2);
                }
            }
        }

        if (mTestAlcoDataList != null && mTestAlcoDataList.size() != 0) {
            for (int i = 0; i < mTestAlcoDataList.size(); i++) {
                float x = (mTestAlcoDataList.get(i).getTrigger_time().getTime() - mStartDate.getTime()) / (24 * 60 * 60 * 1000);
                double trigger_amount = mTestAlcoDataList.get(i).getTrigger_amount();
                String weight_unit = mTestAlcoDataList.get(i).getWeight_unit();
                // The record's weight_unit field is passed to the g/L conversion, and the result
                // is then converted to the saved alcohol unit.
                double glValue = UnitConvert.getglConvert(mContext, trigger_amount, weight_unit);
                double convertedValue = UnitConvert.convertValueWithSavedUnit(mContext, glValue);
                Entry entry = new Entry(x, (float) convertedValue);
                if (convertedValue > maxAlco) {
                    maxAlco = convertedValue;
                }

                if (i == 0) {
                    minAlco = convertedValue;
                }

                // A zero minimum is replaced by the current value, so a 0 from the first record is
                // overwritten by the next one.
                if (minAlco == 0) {
                    minAlco = convertedValue;
                }

                if (convertedValue < minAlco) {
                    minAlco = convertedValue;
                }

                alcoEntryList.add(entry);
            }
        }

        // widen the axis ranges around the data
        if (minAcetone == maxAcetone) {
            // Equal bounds, including the no-data case where both are 0, are opened up. No data
            // gives 0..2, then a gap of 1 takes min to -1, which is clamped to 0.
            maxAcetone = minAcetone + 2;
        }

        // The padding is 10% of the range, truncated to an int and at least 1. For example,
        // acetone 5..45 gives a gap of 4 and a minimum of 1.
        int minAcetone_gap = (int) ((maxAcetone - minAcetone) * 0.1f);
        if (minAcetone_gap < 1) {
            minAcetone_gap = 1;
        }
        minAcetone -= (minAcetone_gap);
        if (minAcetone < 0.0) {
            minAcetone = 0.0;
        }

        if (minWeight == maxWeight) {
            maxWeight = maxWeight + 5;
        }

        // For example, weight 60..80 gives a gap of (int) 2.0 = 2, so the minimum becomes 58.
        int minWeight_gap = (int) ((maxWeight - minWeight) * 0.1f);
        if (minWeight_gap < 1) {
            minWeight_gap = 1;
        }
        minWeight -= (minWeight_gap);
        if (minWeight < 0.0f) {
            minWeight = 0.0f;
        }

        if (minAlco == maxAlco) {
            maxAlco = maxAlco + 1;
        }

        int minAlco_gap = (int) ((maxAlco - minAlco) * 0.1f);
        if (minAlco_gap < 1) {
            minAlco_gap = 1;
        }
        minAlco -= (minAlco_gap);
        if (minAlco < 0.0) {
            minAlco = 0.0;
        }

        // The max bounds go through getGraphMaxValue with both bounds truncated to int, while the
        // min bounds keep their fractional values.
        mMaxAcetone = getGraphMaxValue((int) minAcetone, (int) maxAcetone);
        mMaxWeight =getGraphMaxValue((int) minWeight, (int) maxWeight);
        mMaxAlco = getGraphMaxValue((int) minAlco, (int) maxAlco);

        mMinAcetone = minAcetone;
        mMinWeight = minWeight;
        mMinAlco = minAlco;
    }

    /**
     * Averages the series of the chart type saved in preferences and returns -1 when nothing is
     * counted. Weight counts only positive y values, so the (0, -1) placeholder is skipped.
     * Acetone and alcohol count every entry, so a placeholder alone averages to -1.
     */
    public float getAverage() {
        float sum = 0;
        int count = 0;
        int curChartType = SharedPreferenceHelper.getCurChartType(mContext);
        if(curChartType == 0) {
            for(int i=0; i<weightEntryList.size(); i++){
                Entry entry = weightEntryList.get(i);
                if(entry.getY() > 0) {
                    sum += entry.getY();
                    count++;
                }
            }
        } else if(curChartType == 1) {
            for(int i=0; i<acetoneEntryList.size(); i++){
                Entry entry = acetoneEntryList.get(i);
                sum += entry.getY();
                count++;
            }
        } else {
            for(int i=0; i<alcoEntryList.size(); i++){
                Entry entry = alcoEntryList.get(i);
                sum += entry.getY();
                count++;
            }
        }


        if (0 != count) {
            return sum / count;
        }

        return -1;
    }

    private void drawChart(int type) {
        try {
            // Every call pads all three empty lists, not just the one being drawn. The
            // placeholder's y of -1 lies below each y-axis minimum, which setChartData never lets
            // fall under 0.
            if (weightEntryList.size() == 0) {
                Entry entry2 = new Entry(0, -1);
                weightEntryList.add(entry2);
            }
            if (acetoneEntryList.size() == 0) {
                Entry entry2 = new Entry(0, -1);
                acetoneEntryList.add(entry2);
            }

            if (alcoEntryList.size() == 0) {
                Entry entry2 = new Entry(0, -1);
                alcoEntryList.add(entry2);
            }
            LineDataSet set1;
            LineChart lineChart;
            if (type == 0) {
                lineChart = line_chart_weight;
            } else if (type == 1) {
                lineChart = line_chart;
            } else {
                lineChart = line_chart_alco;
            }
            // On a redraw, the existing data set gets the new values, and both notify calls make
            // the chart recompute before invalidate. The first draw instead builds and styles a
            // new data set.
            if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0) {
                set1 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
                if (type == 0) {
                    set1.setValues(weightEntryList);
                } else if (type == 1) {
                    set1.setValues(acetoneEntryList);
                } else {
                    set1.setValues(alcoEntryList);
                }
                lineChart.getData().notifyDataChanged();
                lineChart.notifyDataSetChanged();
            } else {
                if (type == 0) {
                    set1 = new LineDataSet(weightEntryList, "DataSet 1");
                } else if (type == 1) {
                    set1 = new LineDataSet(acetoneEntryList, "DataSet 1");
                } else {
                    set1 = new LineDataSet(alcoEntryList, "DataSet 1");
                }
                set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                set1.setDrawHorizontalHighlightIndicator(false);
                set1.setLineWidth(2f);     // 그래프 굵기
                set1.setFillAlpha(65);
                set1.setHighlightEnabled(false);//터치시 십자선으로 겹치는 것
                set1.setDrawCircleHole(true);
                set1.setCircleRadius(5f);
                set1.setCircleHoleRadius(3f);

                set1.setColor(ContextCompat.getColor(mContext, R.color.purple));
                set1.setCircleColor(ContextCompat.getColor(mContext, R.color.purple));
                set1.setFillColor(ContextCompat.getColor(mContext, R.color.purple));
                set1.setDrawFilled(true);
                set1.setFillDrawable(ContextCompat.getDrawable(mContext, R.drawable.gradient_purple_color));

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);

                LineData data = new LineData(dataSets);
                data.setDrawValues(false);
                data.setHighlightEnabled(true);
                lineChart.setData(data);
            }
            lineChart.invalidate();
        } catch (Exception e) {
            MyLog.log(TAG, "drawChart Exception e : "+e);

        }

    }


    /**
     * Must run before setChartType and getData, which dereference these three charts.
     */
    private void initSetFindViews(View view) {
        line_chart =view.findViewById(R.id.line_chart);
        line_chart_weight =view.findViewById(R.id.line_chart_weight);
        line_chart_alco = view.findViewById(R.id.line_chart_alco);
    }
}
