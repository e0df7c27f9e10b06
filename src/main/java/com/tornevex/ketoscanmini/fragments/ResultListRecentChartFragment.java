/*
 * Draws recent weight, acetone and alcohol readings as line charts, one type at a time, and shows
 * that type's average over the visible window. mPeriod picks the mode: 7 plots day-indexed points
 * from the first measurement day to today in a seven-day window, 30 shows a ViewPager of monthly
 * ChartFragment pages, and above 30 plots month-indexed points in a twelve-month window. getData
 * loads rows from TestDataRepo, and setChart turns them into entry lists, axis bounds and chart
 * data. Gestures snap the window and set mLastXvalW, which setAverage reads; the selected type
 * lives in SharedPreferenceHelper.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.tornevex.ketoscanmini.Activity.ResultListActivity;
import com.tornevex.ketoscanmini.Adapter.ChartFragmentPagerAdapter;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.chart.DaysChartFormatter;
import com.tornevex.ketoscanmini.chart.MyMarkerView;
import com.tornevex.ketoscanmini.util.AppConstants;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;
import com.tornevex.ketoscanmini.util.UnitConvert;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ResultListRecentChartFragment extends BaseFragment {
    private final String TAG = ResultListRecentChartFragment.class.getSimpleName();
    TextView tv_type_btn_weight, tv_type_btn_acetone, tv_type_btn_alco, tv_tile_average, tv_average_val, tv_unit_val;
    private LineChart line_chart_weight;
    private LineChart line_chart_acetone, line_chart_alco;
    ResultListActivity mActivity;
    /**
     * Weight and acetone rows; getData and getYearData replace this with the repository's list,
     * and setChart turns each row into an acetone point and, if it has a weight, a weight point.
     */
    ArrayList<TestData> mTestDataList;
    /**
     * Alcohol rows, loaded separately; setChart reads each row's alcohol unit from its weight-unit
     * field.
     */
    ArrayList<TestData> mTestAlcoDataList;
    /**
     * Chart points rebuilt by setChart and shared with drawChart and getAverage; drawChart adds a
     * placeholder (0, -1) to any list left empty.
     */
    ArrayList<Entry> acetoneGraphEntryList, weightGraphEntryList, alcoGraphEntryList;
    /**
     * Right end of the visible x window that getAverage averages over; setChart sets it to the
     * last x slot, and each snap sets it to the rounded highest visible x.
     */
    float mLastXvalW = 0;
    /**
     * x origin in the seven-day mode: midnight of the first measurement day, set in setChart;
     * mGraphEndDate is the moment setChart ran.
     */
    Date mGraphStartDate;
    Date mGraphEndDate;
    /**
     * Month origin for the year mode, set by getYearData before setChart needs it for
     * getYearXValue and the axis formatter.
     */
    Date mGraphStartDateYear;
    Context mContext;
    private TestDataRepo mTestDataRepo;
    /**
     * Today's midnight and the midnight mPeriod - 1 days before it, set in onCreateView. The
     * 30-day query uses them, onPageSelected overwrites them with the selected page's range, and
     * the year mode reads mEndDate for its axis maximum and start position.
     */
    private Date mEndDate;
    private Date mStartDate;
    /**
     * Y-axis bounds computed near the end of setChart and applied by initChartYAxis.
     */
    double mMinAlco, mMaxAlco;
    double mMinAcetone, mMaxAcetone;
    float mMinWeight, mMaxWeight;
    int mPeriod;
    /**
     * Number of x slots in one window: 7 for the seven-day mode, 12 for the year mode, 0
     * otherwise. Snapping puts the left edge mVisibleSize - 1 below the highest visible x.
     */
    private int mVisibleSize = 0;
    RelativeLayout rl_chart_container;

    ViewPager view_pager;

    /**
     * Monthly pages ordered oldest first, because addChartFragmentList inserts at index 0 while
     * the pages are built newest first; the last index is the current month.
     */
    ArrayList<ChartFragment> mChartFragmentList;
    ChartFragmentPagerAdapter mChartFragmentPagerAdapter;

    /**
     * Must be called before onCreateView, which reads mPeriod once to set the dates, the window
     * size and whether the pager is used. A later call only affects the methods that read mPeriod
     * after it.
     */
    public void setRecentPeriod(int recentPeriod) {
        this.mPeriod = recentPeriod;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_chart, container, false);

        // The host must be a ResultListActivity; with any other activity this cast throws
        // ClassCastException.
        mActivity = (ResultListActivity) (mContext = getActivity());
        mTestDataRepo = new TestDataRepo();
        rl_chart_container = view.findViewById(R.id.rl_chart_container);
        line_chart_acetone = view.findViewById(R.id.line_chart_acetone);
        line_chart_weight = view.findViewById(R.id.line_chart_weight);
        line_chart_alco = view.findViewById(R.id.line_chart_alco);
        tv_tile_average = view.findViewById(R.id.tv_tile_average);
        tv_average_val = view.findViewById(R.id.tv_average_val);
        tv_unit_val = view.findViewById(R.id.tv_unit_val);
        tv_type_btn_weight = view.findViewById(R.id.tv_type_btn_weight);
        tv_type_btn_alco = view.findViewById(R.id.tv_type_btn_alco);
        tv_type_btn_acetone = view.findViewById(R.id.tv_type_btn_acetone);
        view_pager = view.findViewById(R.id.view_pager);

        // Chart type codes stored by the buttons: 0 weight, 1 acetone, 2 alcohol. changeTab reads
        // the code back from preferences instead of receiving it.
        tv_type_btn_weight.setOnClickListener(view1 -> {
            SharedPreferenceHelper.setCurChartType(mContext, 0);
            changeTab();
        });
        tv_type_btn_acetone.setOnClickListener(view1 -> {
            SharedPreferenceHelper.setCurChartType(mContext, 1);
            changeTab();
        });
        tv_type_btn_alco.setOnClickListener(view1 -> {
            SharedPreferenceHelper.setCurChartType(mContext, 2);
            changeTab();
        });
        // Unit names are read once here, so a later unit change reaches these labels only when the
        // view is created again.
        tv_type_btn_weight.setText(String.format("%s(%s)", getString(R.string.chart_weight), SharedPreferenceHelper.getWeightUnit(mContext)));
        tv_type_btn_alco.setText(String.format("%s\n(%s)", getString(R.string.chart_alco), SharedPreferenceHelper.getAlcoUnit(mContext)));
        // Runs before any data is loaded, so the selector and the visible chart match the stored
        // type from the start; setChart refreshes the average again once the lists exist.
        changeTab();


        // 시작 & 끝 일시
        Calendar cal = Calendar.getInstance();
        // Truncating to midnight makes mEndDate the start of today and mStartDate the start of the
        // day mPeriod - 1 days earlier: six days back for a period of 7, and 29 days back for a
        // period of 30.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        mEndDate = cal.getTime();
        mStartDate = getCalDate(mEndDate, -(mPeriod - 1));

        // Only the seven-day and year modes scroll their own charts, so every other period keeps a
        // window size of 0.
        if (mPeriod == 7) {
            mVisibleSize = 7;
        } else if (mPeriod > 30) {
            mVisibleSize = 12;
        }
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "]");

        // Loads data and builds the in-layout charts in every mode. For period 30, setChart has no
        // branch that adds points, so those charts get only placeholder points and stay hidden
        // behind the pager.
        getData();

        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "]");

        // Period 30 swaps the chart container for the month pager. Other periods hide the pager
        // and never create its adapter, so mChartFragmentList stays null for them.
        if (mPeriod == 30) {
            rl_chart_container.setVisibility(View.GONE);
            view_pager.setVisibility(View.VISIBLE);
            initViewPager();

        } else {
            rl_chart_container.setVisibility(View.VISIBLE);
            view_pager.setVisibility(View.GONE);

        }
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "]");

        return view;
    }

    /**
     * For period 30, rebuilds the pager pages as new ChartFragment objects and jumps to the
     * current month before notifying the adapter. It then reloads this fragment's own lists and
     * charts in every mode. Each failure is logged and swallowed.
     */
    public void refreshChart() {
        try {
            MyLog.log(TAG, "refreshChart called ");
            if (mPeriod == 30) {
                try {
                    getChartFragmentList();
                    view_pager.setCurrentItem(mChartFragmentList.size() - 1);
                    mChartFragmentPagerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                }
            }
            getData();
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
    }

    /**
     * Builds the page list, hands it to the adapter and opens on the last page, which is the
     * current month. refreshChart later refills the same list object and then notifies the
     * adapter.
     */
    private void initViewPager() {
        mChartFragmentPagerAdapter = new ChartFragmentPagerAdapter(getChildFragmentManager(), getChartFragmentList());
        view_pager.setAdapter(mChartFragmentPagerAdapter);

        view_pager.setCurrentItem(mChartFragmentList.size() - 1);
        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Selecting a page copies that page's date range into mStartDate and mEndDate and
                // shows that page's average.
                ChartFragment curentChartFregment = mChartFragmentList.get(position);
                mStartDate = curentChartFregment.getStartDate();
                mEndDate = curentChartFregment.getEndDate();
                setAverage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if (mPeriod == 30) {
            // The first average is read from the current page on the main thread 100 ms after
            // setup rather than at once; any exception it throws is logged.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setAverage();
                    } catch (Exception e) {
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                    }
                }
            }, 100);

        }
    }

    /**
     * Creates one page per calendar month, from the current month back to the month that holds the
     * first stored measurement. Each earlier month i is added only while its end date lies after
     * first. Example: if the first measurement falls two months before the current month, months 1
     * and 2 back are added and month 3 back ends the loop, giving three pages. With no stored
     * measurements getFirstDate returns 2000-01-01, so the pages reach back to that month.
     */
    private ArrayList<ChartFragment> getChartFragmentList() {
        if (mChartFragmentList != null) {
            mChartFragmentList.clear();
        } else {
            mChartFragmentList = new ArrayList<>();
        }
        Date first = getFirstDate(); //db에서 최고 가장 오래된 타임 생성 일시 가져오기

        Date startDate, endDate;
        // 이번달 추가
        Calendar calLastDayOfThisMonth = Calendar.getInstance();
        // Only the day is set here, so the month's end date keeps the current time of day, while
        // the start date is midnight on the 1st.
        calLastDayOfThisMonth.set(Calendar.DAY_OF_MONTH, calLastDayOfThisMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
        endDate = calLastDayOfThisMonth.getTime();

        Calendar calFirstDayOfThisMonth = Calendar.getInstance();
        calFirstDayOfThisMonth.set(Calendar.DAY_OF_MONTH, 1);
        calFirstDayOfThisMonth.set(Calendar.HOUR_OF_DAY, 0);
        calFirstDayOfThisMonth.set(Calendar.MINUTE, 0);
        calFirstDayOfThisMonth.set(Calendar.SECOND, 0);
        calFirstDayOfThisMonth.set(Calendar.MILLISECOND, 0);
        startDate = calFirstDayOfThisMonth.getTime();

        addChartFragmentList(endDate, startDate);

        // The loop has no bound of its own and ends only at the break. That break is reached
        // because first is fixed and each pass moves endDate one month earlier.
        for (int i = 1; ; i++) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -i);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate = cal.getTime();

            cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -i);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startDate = cal.getTime();

            if (first.getTime() >= endDate.getTime()) {
                break;
            } else {
                addChartFragmentList(endDate, startDate);
            }
        }
        return mChartFragmentList;
    }

    /**
     * Returns the first stored trigger time, parsed as yyyy-MM-dd HH:mm:ss. When the repository
     * returns null, the fallback 2000-01-01 00:00:00 is parsed instead. When the query or the
     * parse throws, the error is logged and the current time from the initial new Date() is
     * returned.
     */
    private Date getFirstDate() {
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        Date firstDate = new Date();

        try {
            String firstTime = mTestDataRepo.getFirstTriggerTime(mContext);

            firstDate = simpleDate.parse(firstTime != null ? firstTime : "2000-01-01 00:00:00");
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
        return firstDate;
    }

    /**
     * Packs the page's range, the current chart type and mPeriod into its arguments. The type is
     * only a starting value, because changeTab later pushes the new type to each page through
     * setChartType. Inserting at index 0 turns the newest-first calls into an oldest-first list.
     */
    private void addChartFragmentList(Date endDate, Date startDate) {
        int chartType = SharedPreferenceHelper.getCurChartType(mContext);

        ChartFragment chartFragment = new ChartFragment();
        Bundle bun = new Bundle();
        bun.putSerializable("startDate", startDate);
        bun.putSerializable("endDate", endDate);
        bun.putInt("chartType", chartType);
        bun.putInt("period", mPeriod);

        chartFragment.setArguments(bun);
        mChartFragmentList.add(0, chartFragment);
    }


    /**
     * Applies the stored chart type in this order: selector and chart visibility, then title and
     * unit labels, then the type of each monthly page, then the average. For period 30 a failing
     * page is logged and the other pages still get the type. Before the pager exists, the null
     * list throws and the outer catch logs it.
     */
    public void changeTab() {
        int mChartType = SharedPreferenceHelper.getCurChartType(mContext);

        setViewTypeMenu();
        setTextLabel(mChartType);

        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] mChartType:" + mChartType);
        if (mPeriod == 30) {
            try {
                for (int i = 0; i < mChartFragmentList.size(); i++) {
                    try {
                        ChartFragment chartFragment = (ChartFragment) mChartFragmentPagerAdapter.getItem(i);
                        chartFragment.setChartType(mChartType);
                    } catch (Exception e) {
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                    }
                }
            } catch (Exception e) {
                MyLog.log(TAG, "changeTab Exception e : " + e);
            }

        }
        setAverage();

    }

    /**
     * Resets all three buttons to no background and the regular font, then highlights the selected
     * one and shows only its chart. A type outside 0 to 2 leaves every button plain and leaves
     * chart visibility as it was.
     */
    private void setViewTypeMenu() {
        int mChartType = SharedPreferenceHelper.getCurChartType(mContext);
        tv_type_btn_weight.setBackgroundResource(0);
        tv_type_btn_acetone.setBackgroundResource(0);
        tv_type_btn_alco.setBackgroundResource(0);
        BaseApplication.changeFont(mContext, tv_type_btn_weight, AppConstants.FONT_REGULAR);
        BaseApplication.changeFont(mContext, tv_type_btn_acetone, AppConstants.FONT_REGULAR);
        BaseApplication.changeFont(mContext, tv_type_btn_alco, AppConstants.FONT_REGULAR);
        if (mChartType == 0) {
            tv_type_btn_weight.setBackgroundResource(R.drawable.v16_bg_chart_selected_type);
            BaseApplication.changeFont(mContext, tv_type_btn_weight, AppConstants.FONT_MEDIUM);

            line_chart_acetone.setVisibility(View.GONE);
            line_chart_weight.setVisibility(View.VISIBLE);
            line_chart_alco.setVisibility(View.GONE);
        } else if (mChartType == 1) {
            tv_type_btn_acetone.setBackgroundResource(R.drawable.v16_bg_chart_selected_type);
            BaseApplication.changeFont(mContext, tv_type_btn_acetone, AppConstants.FONT_MEDIUM);

            line_chart_acetone.setVisibility(View.VISIBLE);
            line_chart_weight.setVisibility(View.GONE);
            line_chart_alco.setVisibility(View.GONE);
        } else if (mChartType == 2) {
            tv_type_btn_alco.setBackgroundResource(R.drawable.v16_bg_chart_selected_type);
            BaseApplication.changeFont(mContext, tv_type_btn_alco, AppConstants.FONT_MEDIUM);

            line_chart_acetone.setVisibility(View.GONE);
            line_chart_weight.setVisibility(View.GONE);
            line_chart_alco.setVisibility(View.VISIBLE);
        }


    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adds cal days to date and truncates the result to midnight. Calendar.add rolls over months
     * and years, so adding -6 to the 3rd of a month lands on a day in the previous month.
     */
    private Date getCalDate(Date date, int cal) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        calendar.add(Calendar.DAY_OF_MONTH, cal);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }


    /**
     * Rebuilds the three entry lists from the loaded rows, derives padded y ranges, configures
     * both axes, draws all three charts, scrolls them to the latest x and refreshes the average.
     * The argument is only logged. Only periods of 7 and above 30 have a branch that adds points;
     * any other period falls through with empty lists and zero bounds.
     */
    private void setChart(int entry) {
        MyLog.log(TAG, "setChart called: " + entry);
        // The lists are cleared rather than replaced so the same objects stay in use, and
        // drawChart hands them to existing data sets through setValues.
        if (acetoneGraphEntryList == null) {
            acetoneGraphEntryList = new ArrayList<>();
        } else {
            acetoneGraphEntryList.clear();
        }
        if (weightGraphEntryList == null) {
            weightGraphEntryList = new ArrayList<>();
        } else {
            weightGraphEntryList.clear();
        }

        if (alcoGraphEntryList == null) {
            alcoGraphEntryList = new ArrayList<>();
        } else {
            alcoGraphEntryList.clear();
        }

        // Seven-day x values count whole days from midnight of the first measurement day, so x 0
        // is that day and the axis ends today.
        mGraphEndDate = new Date();
        mGraphStartDate = getDateZeroTime(getFirstDate());

        // Maxima start at 0 and only grow. Minima are seeded from the first row (i == 0) and, for
        // weight and alcohol, seeded again while they are still 0.
        double minTrigger = 0, maxTrigger = 0;
        double minAlcoTrigger = 0, maxAlcoTrigger = 0;
        float minWeight_temp = 0, maxWeight_temp = 0;
        MyLog.log(TAG, "setChart: eDate: " + mGraphEndDate.toString() + " sDate: " + mGraphStartDate.toString() + " mPeriod: " + mPeriod);
        if (mPeriod == 7) {
            if (mTestDataList != null && mTestDataList.size() != 0) {
                for (int i = 0; i < mTestDataList.size(); i++) {
                    double trigger = mTestDataList.get(i).getTrigger_amount();
                    // whole days since the first measurement day
                    float x = (mTestDataList.get(i).getTrigger_time().getTime() - mGraphStartDate.getTime()) / (60 * 60 * 1000 * 24);

                    MyLog.log(TAG, "setChart : mTestDataList.get(i): weight: " + mTestDataList.get(i).getWeight() + " trigger: " + mTestDataList.get(i).getTrigger_amount());
                    MyLog.log(TAG, "setChart : triggerTime: " + new SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.KOREA).format(mTestDataList.get(i).getTrigger_time()));
                    // Dividing the long millisecond difference by an int truncates. A reading 2
                    // days and 20 hours after mGraphStartDate gets x 2, so all readings from one
                    // day share an x value.
                    Entry acetoneEntry = new Entry(x, (float) trigger);
                    MyLog.log(TAG, "setChart : acetoneEntry: x : " + acetoneEntry.getX() + " val: " + trigger);
                    if (trigger > maxTrigger) {
                        maxTrigger = trigger;
                    }
                    if (i == 0) {
                        minTrigger = trigger;
                    }
                    if (trigger < minTrigger) {
                        minTrigger = trigger;
                    }

                    acetoneGraphEntryList.add(acetoneEntry);

                    float weight = mTestDataList.get(i).getWeight();
                    String weightUnit = mTestDataList.get(i).getWeight_unit();
                    // Weight is first turned into kilograms from the row's own unit, then into the
                    // chart unit saved in preferences, so rows stored in different units plot on
                    // one scale.
                    float converdWeight = (float) UnitConvert.getKgConvert(mContext, weight, weightUnit);

                    float chartWeight = (float) UnitConvert.convertValueWithSavedChartWeightUnit(mContext, converdWeight);

                    // Rows without a weight or unit have already given an acetone point above but
                    // get no weight point here, so the weight list can be shorter than the acetone
                    // list.
                    if (weight != 0 && mTestDataList.get(i).getWeight_unit() != null) {
                        Entry weightEntry = new Entry(x, chartWeight);
                        if (chartWeight > maxWeight_temp) {
                            maxWeight_temp = chartWeight;
                        }
                        if (i == 0) {
                            minWeight_temp = chartWeight;
                        }
                        // Seeding again while the minimum is 0 covers a first row without weight.
                        // With rows [no weight, 70, 68], the minimum stays 0 after row 0, becomes
                        // 70 at row 1 and 68 at row 2.
                        if (minWeight_temp == 0) {
                            minWeight_temp = chartWeight;
                        }
                        if (chartWeight < minWeight_temp) {
                            minWeight_temp = chartWeight;
                        }
                        MyLog.log(TAG, "setChart : weightEntry: x : " + weightEntry.getX() + " val: " + chartWeight);
                        weightGraphEntryList.add(weightEntry);
                    }
                }
            }
            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] mTestAlcoDataList.size():" + mTestAlcoDataList.size());
            if (mTestAlcoDataList != null && mTestAlcoDataList.size() != 0) {
                for (int i = 0; i < mTestAlcoDataList.size(); i++) {
                    float x = (mTestAlcoDataList.get(i).getTrigger_time().getTime() - mGraphStartDate.getTime()) / (60 * 60 * 1000 * 24);

                    MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setChart : mTestDataList.get(i): weight: " + mTestAlcoDataList.get(i).getWeight() + " trigger: " + mTestAlcoDataList.get(i).getTrigger_amount());
                    MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setChart : triggerTime: " + new SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.KOREA).format(mTestAlcoDataList.get(i).getTrigger_time()));
                    double trigger = mTestAlcoDataList.get(i).getTrigger_amount();
                    String alcoUnit = mTestAlcoDataList.get(i).getWeight_unit();
                    // The raw amount is converted by getglConvert, using the unit stored in the
                    // row's weight-unit field, and then into the alcohol unit saved in
                    // preferences.
                    trigger = UnitConvert.convertValueWithSavedUnit(mContext, UnitConvert.getglConvert(mContext, trigger, alcoUnit));

                    Entry alcoEntry = new Entry(x, (float) trigger);
                    if (trigger > maxAlcoTrigger) {
                        maxAlcoTrigger = trigger;
                    }
                    if (i == 0) {
                        minAlcoTrigger = trigger;
                    }
                    if (minAlcoTrigger == 0) {
                        minAlcoTrigger = trigger;
                    }
                    if (trigger < minAlcoTrigger) {
                        minAlcoTrigger = trigger;
                    }
                    alcoGraphEntryList.add(alcoEntry);
                }
            }
        } else if (mPeriod > 30) {
            if (mTestDataList != null && mTestDataList.size() != 0) {

                for (int i = 0; i < mTestDataList.size(); i++) {
                    float weight = 0;
                    double trigger = mTestDataList.get(i).getTrigger_amount();
                    Date triggerTime = mTestDataList.get(i).getTrigger_time();
                    float x = getYearXValue(triggerTime);
                    Entry acetoneEntry = new Entry(x, (float) trigger);
                    if (trigger > maxTrigger) {
                        maxTrigger = trigger;
                    }
                    if (i == 0) {
                        minTrigger = trigger;
                    }
                    if (trigger < minTrigger) {
                        minTrigger = trigger;
                    }
                    acetoneGraphEntryList.add(acetoneEntry);

                    float rowWeight = mTestDataList.get(i).getWeight();
                    String weightUnit = mTestDataList.get(i).getWeight_unit();
                    float converdWeight = (float) UnitConvert.getKgConvert(mContext, rowWeight, weightUnit);

                    weight = (float) UnitConvert.convertValueWithSavedChartWeightUnit(mContext, converdWeight);
                    if (rowWeight != 0 && mTestDataList.get(i).getWeight_unit() != null) {

                        Entry weightEntry = new Entry(x, weight);
                        if (weight > maxWeight_temp) {
                            maxWeight_temp = weight;
                        }
                        if (i == 0) {
                            minWeight_temp = weight;
                        }
                        if (minWeight_temp == 0) {
                            minWeight_temp = weight;
                        }
                        // Unlike the seven-day branch, a converted weight of 0 never lowers the
                        // minimum here.
                        if (weight < minWeight_temp && weight != 0) {
                            minWeight_temp = weight;
                        }
                        MyLog.log(TAG, "min Check : i : " + i + " minWeight: " + minWeight_temp);
                        weightGraphEntryList.add(weightEntry);
                    }

                    MyLog.log(TAG, "setChart year : triggerTime: " + new SimpleDateFormat("yyyy MM dd ", Locale.KOREA).format(triggerTime) + " , x:" + x + " ,amount: " + trigger + " ,weight: " + rowWeight);
                }
            }
            if (mTestAlcoDataList != null && mTestAlcoDataList.size() != 0) {
                for (int i = 0; i < mTestAlcoDataList.size(); i++) {
                    float x = getYearXValue(mTestAlcoDataList.get(i).getTrigger_time());
                    double trigger_amount = mTestAlcoDataList.get(i).getTrigger_amount();
                    String alcoUnit = mTestAlcoDataList.get(i).getWeight_unit();
                    // Both conversions pass through a float cast, so the alcohol value carries
                    // only float precision before it is stored as a double.
                    double alco_gl = (float) UnitConvert.getglConvert(mContext, trigger_amount, alcoUnit);
                    double alco = (float) UnitConvert.convertValueWithSavedUnit(mContext, alco_gl);
                    Entry alcoEntry = new Entry(x, (float) alco);
                    if (alco > maxAlcoTrigger) {
                        maxAlcoTrigger = alco;
                    }
                    if (i == 0) {
                        minAlcoTrigger = alco;
                    }
                    if (minAlcoTrigger == 0) {
                        minAlcoTrigger = alco;
                    }
                    if (alco < minAlcoTrigger && alco != 0) {
                        minAlcoTrigger = alco;
                    }
                    MyLog.log(TAG, "min Check : i : " + i + " minWeight: " + minWeight_temp);
                    alcoGraphEntryList.add(alcoEntry);
                }
            }
        }

        // Acetone range: a flat series gets 2 added to its maximum, padding is 10% of the span
        // truncated to an int but at least 1, and the padded minimum is clamped at 0. Example:
        // values 3 to 25 give span 22, padding 2 and minimum 1, while a single value 0.5 gives
        // maximum 2.5, padding 1 and minimum 0. getGraphMaxValue receives both bounds truncated to
        // int.
        if (minTrigger == maxTrigger) {
            maxTrigger += 2;
        }

        int padding = (int) ((maxTrigger - minTrigger) * 0.1f);
        if (padding < 1) {
            padding = 1;   // 여백
        }
        minTrigger = minTrigger - padding;
        if (minTrigger < 0) {
            minTrigger = 0;
        }
        mMaxAcetone = getGraphMaxValue((int) minTrigger, (int) maxTrigger);
        mMinAcetone = minTrigger;
        initChartXAxis(line_chart_acetone);

        // Weight uses the same steps but adds 5 for a flat series. With all readings at 70 the
        // maximum becomes 75, padding (int) 0.5 = 0 is raised to 1, and the minimum is 69.
        if (minWeight_temp == maxWeight_temp) {
            maxWeight_temp += 5;
        }
        int padding2 = (int) ((maxWeight_temp - minWeight_temp) * 0.1f);

        if (padding2 < 1) {
            padding2 = 1;   // 여백
        }

        float minWeight = minWeight_temp - padding2;
        if (minWeight < 0) {
            minWeight = 0;
        }
        mMaxWeight = getGraphMaxValue((int) minWeight, (int) maxWeight_temp);
        mMinWeight = minWeight;

        initChartXAxis(line_chart_weight);

        // Alcohol adds only 1 for a flat series. Its padding is still at least 1, so small values
        // such as 0.05 to 0.3 get a minimum clamped to 0.
        if (minAlcoTrigger == maxAlcoTrigger) {
            maxAlcoTrigger += 1;
        }

        int padding3 = (int) ((maxAlcoTrigger - minAlcoTrigger) * 0.1f);
        if (padding3 < 1) {
            padding3 = 1;   // 여백
        }
        minAlcoTrigger = minAlcoTrigger - padding3;
        if (minAlcoTrigger < 0) {
            minAlcoTrigger = 0;
        }
        mMaxAlco = getGraphMaxValue((int) minAlcoTrigger, (int) maxAlcoTrigger);
        mMinAlco = minAlcoTrigger;
        initChartXAxis(line_chart_alco);
        MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "],minWeight: " + minWeight);
        // The y axes are set after all three ranges exist and after the x axes. drawChart then
        // fills in the data, so the axis bounds are in place before the charts are drawn.
        initChartYAxis(0);

        initChartYAxis(1);
        initChartYAxis(2);
        drawChart(0);
        drawChart(1);
        drawChart(2);

        // The start position is the last x slot. In the seven-day mode it is the whole days from
        // the first measurement day to now, so a first reading ten days ago gives 10. In the year
        // mode it is the month index of mEndDate; otherwise it is 0.
        float startX = 0;
        if (mPeriod == 7) {
            float x = (mGraphEndDate.getTime() - mGraphStartDate.getTime()) / (60 * 60 * 1000 * 24);
            startX = x;

        } else if (mPeriod > 30) {
            startX = getYearXValue(mEndDate);
        }

        line_chart_acetone.moveViewToX(startX);
        line_chart_weight.moveViewToX(startX);
        line_chart_alco.moveViewToX(startX);

        // Storing startX as mLastXvalW makes the first average cover the newest window, for
        // example days 4 to 10 when startX is 10.
        mLastXvalW = startX;
        setAverage();
    }

    /**
     * Configures one chart for panning only: description, legend, zoom and scaling are off and
     * dragging is on. The x axis depends on mPeriod. The gesture listener snaps every chart to
     * whole x values and keeps mLastXvalW and the average in step with the scroll position.
     */
    private void initChartXAxis(LineChart line_chart) {
        line_chart.getDescription().setEnabled(false);
        line_chart.setPinchZoom(false);
        line_chart.setScaleEnabled(false);
        line_chart.setDoubleTapToZoomEnabled(false);
        line_chart.setDrawGridBackground(false);
        line_chart.setDrawMarkers(true);
        line_chart.setDragEnabled(true);

        line_chart.getLegend().setEnabled(false);

        XAxis xAxis = line_chart.getXAxis();

        xAxis.setGranularity(1f);

        // The year axis runs from 0 to the month index of mEndDate with an 11-unit visible range,
        // so twelve month slots fit on screen. When getStartYearDate reaches back further than
        // eleven months, the axis is longer and the chart scrolls.
        if (mPeriod > 30) {
            xAxis.setValueFormatter(new DaysChartFormatter(mContext, mGraphStartDateYear, true));
            xAxis.setAxisMinimum(0);
            xAxis.setAxisMaximum((int) getYearXValue(mEndDate));
            xAxis.setLabelCount(12, false);
            line_chart.setVisibleXRange(11f, 11f);
        } else {

            // Period 30 also reaches this branch but only creates the formatter, so its x axis
            // range and labels are left unset.
            DaysChartFormatter daysChartFormatter = new DaysChartFormatter(mContext, mGraphStartDate, false);
            if (mPeriod == 7) {

                // The seven-day axis runs from 0 to the whole days between the first measurement
                // day and now. A visible range of 6 shows seven day slots, and seven labels are
                // forced.
                xAxis.setValueFormatter(daysChartFormatter);
                float gap = (mGraphEndDate.getTime() - mGraphStartDate.getTime()) / (60 * 60 * 1000 * 24);
                xAxis.setAxisMinimum(0);
                xAxis.setAxisMaximum((int) gap);
                xAxis.setLabelCount(7, true);
                line_chart.setVisibleXRange(6f, 6f);

                // The drag listener only logs and returns false, so it consumes no event.
                line_chart.setOnDragListener((view, event) -> {

                    if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                        MyLog.log(TAG, "onDrag ACTION_DRAG_ENDED x: " + event.getX());
                        MyLog.log(TAG, "onDrag ACTION_DRAG_ENDED x: " + event.getX());
                    } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                        MyLog.log(TAG, "onDrag ACTION_DRAG_EXITED x: " + event.getX());
                    }
                    return false;
                });
            }
        }

        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);

        line_chart.getAxisRight().setEnabled(false);


        // Returning false leaves each touch to the chart's own handling; this listener only logs.
        line_chart.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                MyLog.log(TAG, "onChartTranslate OnTouchListener x: ACTION_DOWN");

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                MyLog.log(TAG, "onChartTranslate OnTouchListener x: ACTION_UP");
            }
            return false;
        });
        // A friction below 1 lets a pan keep moving after the finger lifts, and onChartTranslate
        // snaps once that motion dies down.
        line_chart.setDragDecelerationFrictionCoef(0.8f);
        line_chart.setOnChartGestureListener(new OnChartGestureListener() {
            // isTouching marks a gesture in progress so that onChartTranslate ignores movement
            // under the finger; mDx is cleared so a new deceleration starts fresh.
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                isTouching = true;
                mDx = 0;
            }

            // When the finger lifts, every chart snaps to a whole-slot window ending at the
            // rounded highest visible x. Example in the seven-day mode: a highest visible x of 9.6
            // gives a left edge of round(3.6) = 4 and mLastXvalW 10, which is the window 4 to 10
            // that getAverage uses.
            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                MyLog.log(TAG, "onChartTranslate onChartGestureEnd action: " + me.getAction());

                mDx = 0;
                float curX = line_chart.getHighestVisibleX();

                // snap the visible window to whole x values
                line_chart.moveViewToX(Math.round(curX - (mVisibleSize - 1)));
                MyLog.log(TAG, "onChartTranslate onChartGestureEnd action: moveViewToX " + Math.round(curX - (mVisibleSize - 1)));

                // All three charts take the position, so the window shown after a type switch is
                // the one mLastXvalW averages.
                mLastXvalW = Math.round(curX);
                line_chart_weight.moveViewToX(Math.round(curX - (mVisibleSize - 1)));
                line_chart_acetone.moveViewToX(Math.round(curX - (mVisibleSize - 1)));
                line_chart_alco.moveViewToX(Math.round(curX - (mVisibleSize - 1)));
                setAverage();
                isTouching = false;
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
                MyLog.log(TAG, "onChartTranslate onChartLongPressed");

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                MyLog.log(TAG, "onChartTranslate onChartDoubleTapped");

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                MyLog.log(TAG, "onChartTranslate onChartSingleTapped");

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                MyLog.log(TAG, "onChartTranslate onChartFling");

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            // After release, deceleration keeps calling this with shrinking dX. The window snaps
            // once two successive deltas differ by under 0.1 or dX is 0, and the mDx != 0 test
            // keeps the first event after release from passing the comparison. The average is
            // refreshed on every such call, so the label follows the scroll.
            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                MyLog.log(TAG, "onChartTranslate onChartTranslate x: " + me.getX() + "  action: " + me.getAction() + " ,dx: " + dX);
                if (!isTouching) {
                    // deceleration has (nearly) stopped: snap to whole x values
                    if ((mDx != 0 && (Math.abs(mDx - dX) < 0.1f)) || (dX == 0)) {

                        float curX = line_chart.getHighestVisibleX();
                        MyLog.log(TAG, "onChartTranslate onChartTranslate curX: " + (int) (curX - (6)));
                        line_chart.moveViewToX(Math.round(curX - (mVisibleSize - 1)));
                        mLastXvalW = Math.round(curX);
                        line_chart_weight.moveViewToX(Math.round(curX - (mVisibleSize - 1)));
                        line_chart_acetone.moveViewToX(Math.round(curX - (mVisibleSize - 1)));
                        line_chart_alco.moveViewToX(Math.round(curX - (mVisibleSize - 1)));
                    }

                    mDx = dX;
                    setAverage();
                }
            }
        });

    }

    /**
     * Shared by the gesture listeners of all three charts: isTouching is true from gesture start
     * to gesture end, and mDx holds the previous translate delta.
     */
    boolean isTouching = false;
    float mDx = 0;


    /**
     * Applies the bounds from setChart to one chart's left axis (0 weight, 1 acetone, anything
     * else alcohol) and styles it with dashed grid lines and whole-unit steps. It then attaches a
     * new marker carrying that type's unit. The acetone unit is fixed as ppm, while the weight and
     * alcohol units come from preferences.
     */
    private void initChartYAxis(int type) {
        YAxis yAxis;
        if (type == 0) {
            yAxis = line_chart_weight.getAxisLeft();
            yAxis.setAxisMaximum(mMaxWeight);
            yAxis.setAxisMinimum(mMinWeight);
        } else if (type == 1) {
            yAxis = line_chart_acetone.getAxisLeft();

            yAxis.setAxisMinimum((float) mMinAcetone);
            yAxis.setAxisMaximum((float) mMaxAcetone);
        } else {
            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "]");
            yAxis = line_chart_alco.getAxisLeft();

            yAxis.setAxisMinimum((float) mMinAlco);
            yAxis.setAxisMaximum((float) mMaxAlco);
        }

        yAxis.setDrawGridLines(true);
        yAxis.enableGridDashedLine(8, 24, 0);
        yAxis.setDrawAxisLine(false);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setGridLineWidth(1f);
        yAxis.setGranularity(1f);
        yAxis.setEnabled(true);

        // When weight display is off, the axis labels get a zero-alpha ARGB colour, so they are
        // invisible; this matches the ** mask in setAverage.
        if(type == 0) {
            if (!SharedPreferenceHelper.getWeightShow(mContext)) {
                yAxis.setTextColor(Color.parseColor("#00000000"));
            } else {
                yAxis.setTextColor(Color.BLACK);
            }
        }

        if (type == 0) {
            MyMarkerView markerView = new MyMarkerView(mContext, R.layout.layout_marker, type);
            markerView.setUnit(SharedPreferenceHelper.getWeightUnit(mContext));
            markerView.setChartView(line_chart_weight);
            line_chart_weight.setMarker(markerView);
        } else if (type == 1) {
            MyMarkerView markerView = new MyMarkerView(mContext, R.layout.layout_marker, type);
            markerView.setUnit("ppm");
            markerView.setChartView(line_chart_acetone);
            line_chart_acetone.setMarker(markerView);
        } else {
            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "]");
            MyMarkerView markerView = new MyMarkerView(mContext, R.layout.layout_marker, type);
            markerView.setUnit(SharedPreferenceHelper.getAlcoUnit(mContext));
            markerView.setChartView(line_chart_alco);
            line_chart_alco.setMarker(markerView);
        }
    }

    /**
     * Sets the average title and unit for a type. setAverage calls it after each value because its
     * no-data branch blanks the unit. A type outside 0 to 2 changes nothing.
     */
    private void setTextLabel(int type) {
        if (type == 0) {
            tv_tile_average.setText(getString(R.string.chart_weight_average));
            tv_unit_val.setText(SharedPreferenceHelper.getWeightUnit(mContext));
        } else if (type == 1) {
            tv_tile_average.setText(getString(R.string.chart_acetone_average));
            tv_unit_val.setText("ppm");
        } else if (type == 2) {
            tv_tile_average.setText(getString(R.string.chart_alco_average));
            tv_unit_val.setText(SharedPreferenceHelper.getAlcoUnit(mContext));
        }
    }


    /**
     * Period 30 shows the current page's average, or 0 before the page list exists. Other periods
     * average this fragment's points in the window ending at mLastXvalW. A negative result, which
     * getAverage returns as -1 when no point falls in the window, clears both the value and the
     * unit.
     */
    public void setAverage() {
        float resultAver;

        try {
            int mChartType = SharedPreferenceHelper.getCurChartType(mContext);
            if (mPeriod == 30) {
                if (mChartFragmentList != null) {
                    ChartFragment chartFragment = mChartFragmentList.get(view_pager.getCurrentItem());
                    resultAver = chartFragment.getAverage();
                } else {
                    resultAver = 0;
                }
            } else {
                if (mChartType == 0) {


                    resultAver = getAverage(mLastXvalW);

                } else {
                    resultAver = getAverage(mLastXvalW);
                }
            }
            if (resultAver >= 0) {
                String average;
                // Alcohol shows two decimals and the other types one. String.format without a
                // Locale follows the device locale, so the decimal separator can be a comma.
                if (mChartType == 2) {
                    average = String.format("%.2f", resultAver);
                } else {
                    average = String.format("%.1f", resultAver);
                }
                // With weight display turned off, the value is masked as ** while the unit label
                // stays.
                if (mChartType == 0) {
                    if (!SharedPreferenceHelper.getWeightShow(mContext)) {
                        average = "**";
                    }
                }

                tv_average_val.setText(average);

                setTextLabel(mChartType);
            } else {
                tv_average_val.setText("");
                tv_unit_val.setText("");
            }
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
    }

    /**
     * Averages the y values of the selected type's points whose x lies in the inclusive window
     * [valLast - windowSpan, valLast]. windowSpan is 6 in the seven-day mode, covering seven day
     * slots, and 11 otherwise, covering twelve months. valLast is raised to at least windowSpan so
     * the window starts at or above 0. Example: valLast 10 averages x 4 to 10, and valLast 3
     * becomes 6 and averages x 0 to 6.
     */
    private float getAverage(float valLast) {
        int mChartType = SharedPreferenceHelper.getCurChartType(mContext);
        float result = 0;
        int count = 0;
        try {
            int windowSpan = 6;
            if (mPeriod == 7) {
                if (valLast < 6) {
                    valLast = 6;
                }
                windowSpan = 6;
            } else {
                if (valLast < 11) {
                    valLast = 11;
                }
                windowSpan = 11;
            }


            if (mChartType == 0) {
                if (weightGraphEntryList != null) {
                    for (int i = 0; i < weightGraphEntryList.size(); i++) {
                        Entry e = weightGraphEntryList.get(i);
                        if (e.getX() >= valLast - (windowSpan) && e.getX() <= valLast) {
                            count++;
                            result += e.getY();
                        }
                    }
                }
            } else if (mChartType == 1) {
                if (acetoneGraphEntryList != null) {
                    for (int i = 0; i < acetoneGraphEntryList.size(); i++) {
                        Entry e = acetoneGraphEntryList.get(i);
                        if (e.getX() >= valLast - (windowSpan) && e.getX() <= valLast) {
                            count++;
                            result += e.getY();
                        }
                    }
                }
            } else if (mChartType == 2) {

                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");
                if (alcoGraphEntryList != null) {
                    MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");
                    for (int i = 0; i < alcoGraphEntryList.size(); i++) {
                        Entry e = alcoGraphEntryList.get(i);
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.getY());
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.getX());
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + valLast);
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + windowSpan);

                        if (e.getX() >= valLast - (windowSpan) && e.getX() <= valLast) {
                            count++;
                            result += e.getY();
                            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.getY());
                        }
                    }
                }
            }
            // No matching point, a null list or a type outside 0 to 2 yields -1. drawChart's
            // placeholder (0, -1) counts like any point, so a list holding only that placeholder
            // also gives -1.
            if (count != 0) {
                result = result / (float) count;
            } else {
                result = -1;
            }
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
        return result;

    }

    /**
     * Loads the year-mode rows from getStartYearDate up to now. It records that start as
     * mGraphStartDateYear, from which setChart's x values and the year axis formatter count
     * months. The cleared lists are then replaced by the repository's lists.
     */
    private void getYearData() {
        if (mTestDataList == null) {
            mTestDataList = new ArrayList<>();
        } else {
            mTestDataList.clear();
        }

        if (mTestAlcoDataList == null) {
            mTestAlcoDataList = new ArrayList<>();
        } else {
            mTestAlcoDataList.clear();
        }

        Date endDate = new Date();
        Date startDate = getStartYearDate();
        MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] getYearData() yearStartDate:" + startDate.toString() + " yearEndDate: " + endDate.toString());

        mGraphStartDateYear = startDate;
        mTestDataList = mTestDataRepo.getGraphDataYear(mContext, startDate, endDate);
        mTestAlcoDataList = mTestDataRepo.getGraphAlcoDataYear(mContext, startDate, endDate);
    }

    /**
     * Returns the earlier of two dates. One is midnight on the 1st of the month eleven months
     * back, which with the current month gives twelve months. The other is the 1st of the first
     * measurement's month, keeping that measurement's time of day. Example: a first measurement
     * three months ago yields the eleven-months-back date, while one twenty months ago yields the
     * 1st of that older month and makes the year axis longer than twelve slots.
     */
    private Date getStartYearDate() {

        MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] getStartYearDate called ");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -(12 - 1));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date yearStartDate = cal.getTime();
        Date firstDataDate = getFirstDate();

        MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] getStartYearDate yearStartDate: " + yearStartDate.toString());
        MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] getStartYearDate firstDataDate: " + firstDataDate.toString());

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(firstDataDate);
        cal2.set(Calendar.DAY_OF_MONTH, 1);
        if (yearStartDate.getTime() > cal2.getTime().getTime()) {
            firstDataDate = cal2.getTime();
        } else {
            firstDataDate = yearStartDate;
        }

        return firstDataDate;
    }


    // number of months between mGraphStartDateYear and the given date
    private float getYearXValue(Date triggerDate) {
        float x = 0;
        int diffM = 0;
        // A null mGraphStartDateYear or a null date makes setTime throw, and the method then
        // returns 0.
        try {
            int startY, startM;
            Calendar cal = Calendar.getInstance();
            cal.setTime(mGraphStartDateYear);
            startY = cal.get(Calendar.YEAR);
            startM = cal.get(Calendar.MONTH) + 1;

            int curY, curM;
            cal = Calendar.getInstance();
            cal.setTime(triggerDate);
            curY = cal.get(Calendar.YEAR);
            curM = cal.get(Calendar.MONTH) + 1;

            // Months are counted from calendar fields only, so the day of the month is ignored.
            // Across years the count is the months left in the start year, plus the months into
            // the current year, plus 12 for each full year between. Example: start in November and
            // a reading in February of the next year gives 2 + (12 - 11) + 0 = 3.
            if (startY == curY) {
                diffM = curM - startM;
            } else {
                diffM = curM + (12 - startM) + ((curY - 1 - startY) * 12);
            }
            MyLog.log(TAG, "startY startM : " + startY + "-" + startM + " , curY curM : " + curY + "-" + curM + " , diffM :" + diffM);

        } catch (Exception e) {
            return 0;
        }
        x = diffM;

        return x;
    }


    @Override
    public void getData() {
        MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] getData() 실행");
        if (mPeriod > 30) {
            MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");
            getYearData();
            setChart(850);
        } else {
            MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ");
            if (mTestDataList == null) {
                mTestDataList = new ArrayList<>();
            } else {
                mTestDataList.clear();
            }
            if (mTestAlcoDataList == null) {
                mTestAlcoDataList = new ArrayList<>();
            } else {
                mTestAlcoDataList.clear();
            }
            if (mPeriod == 30) {
                mTestDataList = mTestDataRepo.getGraphData(mContext, mStartDate, mEndDate);
                mTestAlcoDataList = mTestDataRepo.getGraphAlcoData(mContext, mStartDate, mEndDate);
            } else {
                MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] getData() 실행");
                Date nowDate = new Date();
                Date firstDate = getFirstDate();
                firstDate = getDateZeroTime(firstDate);
                mTestDataList = mTestDataRepo.getGraphData(mContext, firstDate, nowDate);
                mTestAlcoDataList = mTestDataRepo.getGraphAlcoData(mContext, firstDate, nowDate);
                MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] getData() 실행");
            }

            setChart(928);
        }

    }

    /**
     * Returns the same calendar day at 00:00:00.000 in the default time zone.
     */
    private Date getDateZeroTime(Date date) {
        Calendar calFirstDate = Calendar.getInstance();
        calFirstDate.setTime(date);
        calFirstDate.set(Calendar.HOUR_OF_DAY, 0);
        calFirstDate.set(Calendar.MINUTE, 0);
        calFirstDate.set(Calendar.SECOND, 0);
        calFirstDate.set(Calendar.MILLISECOND, 0);
        return calFirstDate.getTime();
    }

    /**
     * Puts one entry list into its chart (0 weight, 1 acetone, anything else alcohol). An empty
     * list first gets a placeholder (0, -1), which lies below every y minimum because setChart
     * clamps minima at 0; this keeps the data set from ever being empty.
     */
    private void drawChart(int type) {
        try {
            if (type == 0) {
                if (weightGraphEntryList.size() == 0) {
                    Entry empty = new Entry(0, -1);
                    weightGraphEntryList.add(empty);
                }
            } else if (type == 1) {
                if (acetoneGraphEntryList.size() == 0) {
                    Entry empty = new Entry(0, -1);
                    acetoneGraphEntryList.add(empty);
                }
            } else if (type == 2) {
                if (alcoGraphEntryList.size() == 0) {
                    Entry empty = new Entry(0, -1);
                    alcoGraphEntryList.add(empty);
                }
            }
            LineChart line_chart = null;
            if (type == 0) {
                line_chart = line_chart_weight;
            } else if (type == 1) {
                line_chart = line_chart_acetone;
            } else {
                line_chart = line_chart_alco;
            }
            LineData lineData;
            LineDataSet lineDataSet;

            // After the first draw the existing data set is reused: its values are swapped, and
            // both the data and the chart are told to recompute, keeping the styling set below.
            if (line_chart.getData() != null &&
                    line_chart.getData().getDataSetCount() > 0) {
                lineDataSet = (LineDataSet) line_chart.getData().getDataSetByIndex(0);

                if (type == 0) {
                    lineDataSet.setValues(weightGraphEntryList);

                } else if (type == 1) {
                    lineDataSet.setValues(acetoneGraphEntryList);

                } else {
                    lineDataSet.setValues(alcoGraphEntryList);

                }
                line_chart.getData().notifyDataChanged();
                line_chart.notifyDataSetChanged();
            } else {

                if (type == 0) {
                    // The data set label is never shown, because initChartXAxis disables the
                    // legend.
                    lineDataSet = new LineDataSet(weightGraphEntryList, "DataSet 1");
                } else if (type == 1) {
                    lineDataSet = new LineDataSet(acetoneGraphEntryList, "DataSet 1");
                } else {
                    lineDataSet = new LineDataSet(alcoGraphEntryList, "DataSet 1");
                }

                lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

                lineDataSet.setDrawHorizontalHighlightIndicator(false);//가로 하이라이트 none
                lineDataSet.setLineWidth(2f);
                lineDataSet.setFillAlpha(65);
                lineDataSet.setHighlightEnabled(false);

                lineDataSet.setDrawCircleHole(true);
                lineDataSet.setCircleRadius(5f);
                lineDataSet.setCircleHoleRadius(3f);

                lineDataSet.setColor(ContextCompat.getColor(mContext, R.color.purple));
                lineDataSet.setCircleColor(ContextCompat.getColor(mContext, R.color.purple));
                lineDataSet.setFillColor(ContextCompat.getColor(mContext, R.color.purple));
                lineDataSet.setDrawFilled(true);
                lineDataSet.setFillDrawable(ContextCompat.getDrawable(mContext, R.drawable.gradient_purple_color));

                lineData = new LineData(lineDataSet);
                lineData.setDrawValues(false);
                lineData.setHighlightEnabled(true);

                line_chart.setData(lineData);
            }
            // invalidate redraws the chart with the new values.
            line_chart.invalidate();
        } catch (Exception e) {
            MyLog.log(TAG, "drawChart Exception e : " + e.toString());
        }

    }

}
