/*
 * Shows stored test results in two tabs: a month calendar and recent-result charts over 7 days, 30
 * days and 12 months. For the calendar, getData loads the displayed month's records from
 * TestDataRepo. parseData splits them into parallel day groups (groupList) and per-day record
 * lists (childList), and setDataCalendarRecyclerView turns these into grid cells; tapping a day
 * opens a ViewPager with one page per day. The top-right button deletes the displayed month on the
 * calendar tab and shares a captured chart image on the chart tab. The chosen tab and chart term
 * are stored through SharedPreferenceHelper and read back on create, while protocolReceiver
 * collects hex packets into upload requests.
 */
package com.tornevex.ketoscanmini.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.tornevex.ketoscanmini.Adapter.CalendarListPagerAdapter;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.CalendarInfo;
import com.tornevex.ketoscanmini.Model.Request.DeleteDataRequest;
import com.tornevex.ketoscanmini.Model.Request.HexDataRequest;
import com.tornevex.ketoscanmini.Model.Request.UploadData;
import com.tornevex.ketoscanmini.Model.ResultListLevel1Data;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.fragments.BaseFragment;
import com.tornevex.ketoscanmini.fragments.ResultListRecentChartFragment;
import com.tornevex.ketoscanmini.util.AppConstants;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.CalendarAdapter;
import com.tornevex.ketoscanmini.util.CalendarUtil;
import com.tornevex.ketoscanmini.util.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so the two tab buttons, the back arrow and the top-right button
 * all go through one onClick.
 */
public class ResultListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ResultListActivity";
    Context mContext;
    RelativeLayout rl_total_calendar_view;
    RelativeLayout rl_total_chart_view;
    LinearLayout llMonthCalendarBtn;
    LinearLayout llRecentChartBtn;
    TextView tv_tab_0;
    TextView tv_tab_1;
    TestDataRepo mTestDataRepo;
    RecyclerView recycler_view_calendar;
    CalendarUtil mCalendarUtil;
    CalendarAdapter mCalendarAdapter;
    ArrayList<CalendarInfo> mCalendarArrayList;
    /**
     * Day highlighted in the grid, in mInputDateFormat; the first calendar load sets it to today
     * when it is still null.
     */
    String mSelectedDateS;
    /**
     * Any date inside the month being displayed; the month arrows shift it by one month, and
     * getData, the title and the grid all take year and month from it.
     */
    String mSelectedDateForMonthList;
    /**
     * Pattern of every date string passed between this class and CalendarUtil; matching group
     * dates to grid cells relies on both sides using it.
     */
    String mInputDateFormat = "yyyy-MM-dd";
    ImageView iv_btn_back;
    ImageView iv_btn_forward;
    TextView tv_date_part1_val;
    TextView tv_date_part2_val;

    ImageView ivBack;
    /**
     * Cleared by protocolReceiver when a packet marks the end of a batch.
     */
    public boolean isLock;
    ImageView ivShare;
    /**
     * One HexDataRequest per received packet, in arrival order, handed whole to UploadData when
     * the end packet arrives.
     */
    ArrayList<HexDataRequest> uploadDataList = new ArrayList<>();
    ResultListRecentChartFragment mResultListRecentChart7Fragment;
    ResultListRecentChartFragment mResultListRecentChart30Fragment;
    ResultListRecentChartFragment mResultListRecentChart12MonthFragment;
    JSONArray jsonArray;

    ArrayList<BaseFragment> mFragmentList;
    ArrayList<View> mRlList;
    ArrayList<TextView> mTvTabList;
    RelativeLayout rlRecent7Fragment;
    RelativeLayout rlRecent30Fragment;
    RelativeLayout rlRecent12MonthFragment;
    TextView tvMidText;

    TextView tv_menu_btn_week;
    TextView tv_menu_btn_month;
    TextView tv_menu_btn_year;
    LinearLayout llShareView;
    int contentWidth;
    int contentHeight;
    LinearLayout ll_calendar_list_viewpager_box;
    ViewPager view_pager;
    /**
     * True while the day pager box is visible; back press, taps on view_top or view_bottom, and an
     * empty month close it.
     */
    boolean isOpenedViewPager;
    View view_top;
    View view_bottom;
    /**
     * Pages of the day pager, filled from childList's entries when a day is tapped and again after
     * a delete.
     */
    ArrayList<ArrayList<TestData>> mViewPagerList;

    /**
     * Index i of groupList names a day and index i of childList holds that day's records; both
     * follow the order in which each day's first record came from the repository.
     */
    private final ArrayList<ResultListLevel1Data> groupList = new ArrayList<>();
    private final ArrayList<ArrayList<TestData>> childList = new ArrayList<>();

    String mCurYYYY = "";
    String mCurMM = "";

    RelativeLayout rlProgressBarDummy;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stack trace element 0 is this method's frame, so the log line carries the class name and
        // the current source line.
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + "oncreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result_list_re);
        mContext = this;
        mTestDataRepo = new TestDataRepo();

        // setFindViews must run first because every later step uses its views; initFragments must
        // precede changeFragment and changeMenuBtn, which index mFragmentList, mRlList and
        // mTvTabList.
        setFindViews();
        initTopNaviViews();


        initFragments();

        // Restores the last chosen chart term and tab from preferences.
        changeFragment(SharedPreferenceHelper.getCurChartMenu(mContext));
        changeMenuBtn(SharedPreferenceHelper.getCurMenu(mContext));

        IntentFilter intentFilter = new IntentFilter();
        // Broadcasts with this action feed protocolReceiver, which onDestroy unregisters.
        intentFilter.addAction("PROTOCOL_BROADCAST");
        // The receiver is registered non-exported, so only broadcasts from this app reach it;
        // below API 33 ContextCompat keeps it so with the app's own signature permission.
        ContextCompat.registerReceiver(this, protocolReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        rlProgressBarDummy = findViewById(R.id.rlProgressBarDummy);
        rlProgressBarDummy.setVisibility(View.GONE);
        // The empty listener makes the overlay consume taps, so views beneath it do not react
        // while it is shown.
        rlProgressBarDummy.setOnClickListener(v -> {
        });
        ivShare.setOnClickListener(this);

        setShareView();

        // mCalendarUtil must exist before initCalendarRecyclerView builds the grid through it.
        mCalendarUtil = new CalendarUtil();
        initCalendarRecyclerView();
        onClickEvent();

        // The first back press closes an open day pager; only a back press with the pager closed
        // finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isOpenedViewPager) {
                    ll_calendar_list_viewpager_box.setVisibility(View.GONE);
                    isOpenedViewPager = false;
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Builds the range from day 1 at 00:00:00 to the last day at 23:59:59 of the month in
     * mSelectedDateForMonthList. For "2024-02-10" that is Feb 1 to Feb 29, because
     * getActualMaximum gives 29 in that leap year. A null repository result is treated as an empty
     * month.
     */
    public void getData() {
        groupList.clear();

        if (childList != null) {
            childList.clear();
        }


        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.YEAR, Integer.parseInt(CalendarUtil.changeDateTypeAll(mSelectedDateForMonthList, mInputDateFormat, "yyyy")));
        startCal.set(Calendar.MONTH, Integer.parseInt(CalendarUtil.changeDateTypeAll(mSelectedDateForMonthList, mInputDateFormat, "MM")) - 1);
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);

        Date startTime = startCal.getTime();
        startCal.set(Calendar.HOUR_OF_DAY, 23);
        startCal.set(Calendar.MINUTE, 59);
        startCal.set(Calendar.SECOND, 59);
        // The day is set after the time fields; getActualMaximum reads the year and month already
        // set above.
        startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date endTime = startCal.getTime();

        ArrayList<TestData> dataList = mTestDataRepo.getTestDataList(mContext, startTime, endTime);
        if (dataList == null) dataList = new ArrayList<>();

        for (TestData data : dataList) {
            TestData item = new TestData();
            item.setId(data.getId());
            item.setTrigger_id(data.getTrigger_id());
            item.setTrigger_amount(data.getTrigger_amount());
            item.setComment(data.getComment());
            item.setTrigger_time(data.getTrigger_time());
            item.setUser_id(data.getUser_id());
            item.setDevice_name(data.getDevice_name());
            item.setImage_url(data.getImage_url());
            item.setWeight(data.getWeight());
            item.setWeight_unit(data.getWeight_unit());
        }

        parseData(dataList);
    }

    /**
     * First pass creates one group for each distinct day, holding two-digit year, month and day
     * strings and the device name of that day's first record. Second pass appends every record to
     * its day's list. All records come from one month, so the day number alone identifies a day.
     */
    private void parseData(ArrayList<TestData> list) {
        for (TestData item : list) {
            // one group per day
            if (!checkDuplicateGroup(item)) {
                ResultListLevel1Data data = new ResultListLevel1Data();

                // The patterns yield digits only, e.g. a trigger time on 5 March 2024 gives
                // "2024", "03" and "05".
                DateFormat simpleDate_yyyy = new SimpleDateFormat("yyyy", Locale.KOREA);
                DateFormat simpleDate_MM = new SimpleDateFormat("MM", Locale.KOREA);
                DateFormat simpleDate_dd = new SimpleDateFormat("dd", Locale.KOREA);
                String year = simpleDate_yyyy.format(item.getTrigger_time());
                String month = simpleDate_MM.format(item.getTrigger_time());
                String day = simpleDate_dd.format(item.getTrigger_time());

                data.setYear(year);
                data.setMonth(month);
                data.setDay(day);
                data.setDevice_name(item.getDevice_name());
                groupList.add(data);

                // An empty child list is added at the same index as the new group, keeping both
                // lists aligned.
                childList.add(new ArrayList<>());
            }
        }

        // put each item into the list of its day group
        for (TestData item : list) {
            // A match always exists here, since the first pass created a group for every day
            // present in the list.
            int groupIndex = checkGroupIndex(item);
            ArrayList<TestData> data = childList.get(groupIndex);
            data.add(item);
            childList.set(groupIndex, data);
        }

        // With no records the pager is hidden, so it does not keep showing pages from a month no
        // longer displayed.
        if (childList == null || childList.size() == 0) {
            try {
                ll_calendar_list_viewpager_box.setVisibility(View.GONE);
                isOpenedViewPager = false;
            } catch (Exception e) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
            }
        }
    }

    // checks whether a group for the item's day already exists
    private boolean checkDuplicateGroup(TestData item) {
        // Compares two-digit day strings against every group; the scan does not stop at the first
        // match.
        boolean isCheck = false;
        for (ResultListLevel1Data data : groupList) {
            SimpleDateFormat simpleDate_dd = new SimpleDateFormat("dd", Locale.KOREA);
            String day = simpleDate_dd.format(item.getTrigger_time());
            if (data.getDay().equals(day)) {
                isCheck = true;
            }
        }
        return isCheck;
    }

    // index of the group for the item's day
    private int checkGroupIndex(TestData item) {
        // Returns the first group whose day matches, or 0 when none does.
        for (int i = 0; i < groupList.size(); i++) {

            ResultListLevel1Data data = groupList.get(i);

            SimpleDateFormat simpleDate_dd = new SimpleDateFormat("dd", Locale.KOREA);
            String day = simpleDate_dd.format(item.getTrigger_time());

            if (data.getDay().equals(day)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Rebuilds each group's date in mInputDateFormat and opens the pager on the page whose date
     * equals the argument. For example, "2024-03-05" matches the group with year "2024", month
     * "03" and day "05". With no match, page 0 is shown.
     */
    public void setViewByClickCalendarDate(String date) {
        ll_calendar_list_viewpager_box.setVisibility(View.VISIBLE);
        isOpenedViewPager = true;
        if (mViewPagerList == null) {
            mViewPagerList = new ArrayList<>();
        }
        mViewPagerList.clear();
        // Pages are copied into a separate list so that deleteData can refill it from the reloaded
        // childList.
        mViewPagerList.addAll(childList);


        int itemIndex = 0;

        for (int i = 0; i < groupList.size(); i++) {
            Calendar startCal = Calendar.getInstance();
            startCal.set(Calendar.YEAR, Integer.parseInt(groupList.get(i).getYear()));
            startCal.set(Calendar.MONTH, Integer.parseInt(groupList.get(i).getMonth()) - 1);
            startCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(groupList.get(i).getDay()));
            Date startTime = startCal.getTime();

            String groupDate = new SimpleDateFormat(mInputDateFormat, Locale.KOREA).format(startTime);
            if (date.equals(groupDate)) {
                itemIndex = i;
            }
        }

        initViewPager(itemIndex);
    }

    /**
     * 40dp side padding with clipToPadding off lets neighbouring pages show at the edges, with a
     * gap of half that padding; at density 2.75 this gives a 110 px margin and a 55 px gap. Each
     * call attaches a new adapter.
     */
    private void initViewPager(int itemIndex) {
        int dpValue = 40;
        float d = getResources().getDisplayMetrics().density;
        int margin = (int) (dpValue * d);
        view_pager.setClipToPadding(false);
        view_pager.setPadding(margin, 0, margin, 0);
        view_pager.setPageMargin(margin / 2);

        CalendarListPagerAdapter adapter = new CalendarListPagerAdapter(mContext, mViewPagerList);
        view_pager.setAdapter(adapter);
        view_pager.setCurrentItem(itemIndex);
    }

    private void initTopNaviViews() {
        ivBack.setImageResource(R.drawable.back);
        tvMidText.setText(getString(R.string.nav_item_result_list));
    }

    /**
     * Clears the cell list, attaches an adapter that calls back into this activity, and fills the
     * cells through setDataCalendarRecyclerView.
     */
    private void initCalendarRecyclerView() {
        if (mCalendarArrayList == null) {
            mCalendarArrayList = new ArrayList<>();
        }
        mCalendarArrayList.clear();
        mCalendarAdapter = new CalendarAdapter(mContext, mCalendarArrayList, this);
        // Seven columns put one week on each row.
        recycler_view_calendar.setLayoutManager(new GridLayoutManager(mContext, 7));
        recycler_view_calendar.setAdapter(mCalendarAdapter);

        setDataCalendarRecyclerView();

        // ko and ja show year then month, other languages month then year (see
        // setViewCalendarMonthTitle); the colours follow that order so the month is always dark
        // and the year grey.
        if (Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
            tv_date_part1_val.setTextColor(ContextCompat.getColor(mContext, R.color.grey_b1b1b1));
            tv_date_part2_val.setTextColor(ContextCompat.getColor(mContext, R.color.black_2b2b2b));
        } else {
            tv_date_part1_val.setTextColor(ContextCompat.getColor(mContext, R.color.black_2b2b2b));
            tv_date_part2_val.setTextColor(ContextCompat.getColor(mContext, R.color.grey_b1b1b1));
        }
        // calendar grid does not scroll vertically
        recycler_view_calendar.setLayoutManager(new GridLayoutManager(mContext, 7) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
    }

    /**
     * The new highlight appears at the next setDataCalendarRecyclerView.
     */
    public void setSelectedDate(String date){
        mSelectedDateS = date;
    }

    /**
     * Reloads records via getData, updates the title, then creates one CalendarInfo for each date
     * from getTotalDateList. Only cells whose index lies in the range counted from the
     * previous-month and this-month lists can be selected or receive results.
     */
    public void setDataCalendarRecyclerView() {
        ArrayList<String> totalDayList = new ArrayList<>();

        // On the first call both the selected date and the displayed month start at today.
        if (mSelectedDateS == null) {
            mSelectedDateS = CalendarUtil.getDateToday(mInputDateFormat);
            mSelectedDateForMonthList = mSelectedDateS;
        }

        totalDayList.addAll(mCalendarUtil.getTotalDateList(mSelectedDateForMonthList, mInputDateFormat));

        getData();
        setViewCalendarMonthTitle();

        mCalendarArrayList.clear();
        // The entry at index 10 is the reference date for both counts. For example, with
        // preMonthDaySize 4 and theMonthDaySize 31, cells 4 to 34 are eligible.
        int preMonthDaySize = mCalendarUtil.getPreMonthDateList(totalDayList.get(10), mInputDateFormat).size();
        int theMonthDaySize = mCalendarUtil.getTheMonthDateList(totalDayList.get(10), mInputDateFormat).size();
        for (int i = 0; i < totalDayList.size(); i++) {
            String day = totalDayList.get(i);

            CalendarInfo info = new CalendarInfo();
            info.setDate(totalDayList.get(i));

            // A selected date outside the eligible range, e.g. after the arrows move to another
            // month, gets no highlight.
            if (mSelectedDateS.equals(day) && (i >= preMonthDaySize && i <= preMonthDaySize + theMonthDaySize - 1)) {
                info.setSelected(true);
            }

            if (i >= preMonthDaySize && i <= preMonthDaySize + theMonthDaySize - 1) {
                // Each group's date is rebuilt in mInputDateFormat to compare with the cell; on a
                // match the cell takes that day's records from childList at the same index.
                for (int j = 0; j < groupList.size(); j++) {
                    Calendar startCal = Calendar.getInstance();
                    startCal.set(Calendar.YEAR, Integer.parseInt(groupList.get(j).getYear()));
                    startCal.set(Calendar.MONTH, Integer.parseInt(groupList.get(j).getMonth()) - 1);
                    startCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(groupList.get(j).getDay()));
                    Date startTime = startCal.getTime();

                    String groupDate = new SimpleDateFormat(mInputDateFormat, Locale.KOREA).format(startTime);
                    if (day.equals(groupDate)) {
                        ArrayList<TestData> data = childList.get(j);
                        info.setResultList(data);
                    }
                }
            }
            mCalendarArrayList.add(info);
        }
        // A full refresh, because any cell may have changed.
        mCalendarAdapter.notifyDataSetChanged();
    }

    /**
     * Shows year and month of the calendar in locale order
     */
    private void setViewCalendarMonthTitle() {
        // Both parts come from the displayed month's date, e.g. "2024-03-15" gives "2024" and
        // "03".
        String yyyy = CalendarUtil.changeDateTypeAll(mSelectedDateForMonthList, mInputDateFormat, "yyyy");
        String mm = CalendarUtil.changeDateTypeAll(mSelectedDateForMonthList, mInputDateFormat, "MM");

        if (Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
            tv_date_part1_val.setText(yyyy);
            tv_date_part2_val.setText(mm);
        } else {
            tv_date_part1_val.setText(mm);
            tv_date_part2_val.setText(yyyy);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only groupList and childList are rebuilt here; exceptions are logged instead of
            // thrown.
            getData();
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; this is caught and logged.
            unregisterReceiver(protocolReceiver);
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
        }
    }

    public void showProgress(boolean isShow) {
        // Shows or hides the touch-blocking overlay.
        if (isShow) {
            rlProgressBarDummy.setVisibility(View.VISIBLE);
        } else {
            rlProgressBarDummy.setVisibility(View.GONE);
        }
    }

    /**
     * layout event listener
     */
    @Override
    public void onClick(View v) {
        // The tab stored before this click decides what the top-right button does: 0 deletes the
        // displayed month, 1 shares the current chart.
        int curMenu = SharedPreferenceHelper.getCurMenu(mContext);

        if (v.getId() == R.id.llMonthCalendarBtn) {
            changeMenuBtn(0);
        } else if (v.getId() == R.id.llRecentChartBtn) {
            changeMenuBtn(1);
        } else if (v.getId() == R.id.ivBack) {
            finish();
        } else if (v.getId() == R.id.ivRightMenu) {
            try {
                if (curMenu == 0) {
                    // Builds the displayed month's range from day 1 to its last day; for
                    // "2024-02-10", yyyyMM becomes "2024-02". An id of 0 makes deleteData delete
                    // by range rather than by row.
                    Calendar startCal = Calendar.getInstance();
                    String yyyy = CalendarUtil.changeDateTypeAll(mSelectedDateForMonthList, mInputDateFormat, "yyyy");
                    String MM = CalendarUtil.changeDateTypeAll(mSelectedDateForMonthList, mInputDateFormat, "MM");
                    startCal.set(Calendar.YEAR, Integer.parseInt(yyyy));
                    startCal.set(Calendar.MONTH, Integer.parseInt(MM) - 1);
                    startCal.set(Calendar.DAY_OF_MONTH, 1);
                    Date startTime = startCal.getTime();
                    startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    Date endTime = startCal.getTime();

                    String yyyyMM = new SimpleDateFormat("yyyy-MM", Locale.KOREA).format(startCal.getTime());
                    MyLog.log(TAG, "deleteData: yyyyMM: " + yyyyMM);
                    // The callback reloads records and the grid whenever it fires, on success and
                    // on failure alike.
                    deleteData("mon", yyyyMM, 0, startTime, endTime, isDone -> {
                        getData();
                        setDataCalendarRecyclerView();
                    });
                } else if (curMenu == 1) {
                    int curChartMenu = SharedPreferenceHelper.getCurChartMenu(mContext);

                    // The chart term index picks the fragment whose view is shared; the file name
                    // is fixed, so each share overwrites the previous image.
                    if (curChartMenu == 0) {
                        sendShareView(mResultListRecentChart7Fragment.getView(), "ketoscanSmart.jpeg");
                    } else if (curChartMenu == 1) {
                        sendShareView(mResultListRecentChart30Fragment.getView(), "ketoscanSmart.jpeg");
                    } else if (curChartMenu == 2) {
                        sendShareView(mResultListRecentChart12MonthFragment.getView(), "ketoscanSmart.jpeg");
                    }
                }
            } catch (Exception e) {
                MyLog.log(TAG, "IvShare click Excetption e: " + e);
            }
        }
    }

    private void onClickEvent() {
        tv_menu_btn_week.setOnClickListener(v -> {
            // The term is stored here and stored again inside changeFragment.
            SharedPreferenceHelper.setCurChartMenu(mContext, 0);
            changeFragment(0);
        });
        tv_menu_btn_month.setOnClickListener(v -> {
            SharedPreferenceHelper.setCurChartMenu(mContext, 1);
            changeFragment(1);
        });
        tv_menu_btn_year.setOnClickListener(v -> {
            SharedPreferenceHelper.setCurChartMenu(mContext, 2);
            changeFragment(2);
        });

        iv_btn_back.setOnClickListener(v -> {
            // The arrows move only the displayed month; mSelectedDateS stays unchanged.
            mSelectedDateForMonthList = CalendarUtil.minusMonth(mSelectedDateForMonthList, 1, mInputDateFormat);
            setDataCalendarRecyclerView();
        });
        iv_btn_forward.setOnClickListener(v -> {
            mSelectedDateForMonthList = CalendarUtil.plusMonth(mSelectedDateForMonthList, 1, mInputDateFormat);
            setDataCalendarRecyclerView();
        });
        // view_top and view_bottom surround the pager; tapping them closes it without finishing
        // the activity.
        view_top.setOnClickListener(v -> {
            ll_calendar_list_viewpager_box.setVisibility(View.GONE);
            isOpenedViewPager = false;
        });
        view_bottom.setOnClickListener(v -> {
            ll_calendar_list_viewpager_box.setVisibility(View.GONE);
            isOpenedViewPager = false;
        });
    }

    /**
     * Highlights the selected chart term button
     */
    private void setViewChangeChartTerm() {
        // All three buttons are reset first, so only the stored term is highlighted; a stored
        // value outside 0 to 2 highlights none.
        tv_menu_btn_week.setBackgroundResource(0);
        tv_menu_btn_month.setBackgroundResource(0);
        tv_menu_btn_year.setBackgroundResource(0);

        tv_menu_btn_week.setTextColor(ContextCompat.getColor(mContext, R.color.black_2b2b2b));
        tv_menu_btn_month.setTextColor(ContextCompat.getColor(mContext, R.color.black_2b2b2b));
        tv_menu_btn_year.setTextColor(ContextCompat.getColor(mContext, R.color.black_2b2b2b));

        int curChartMenu = SharedPreferenceHelper.getCurChartMenu(mContext);

        switch (curChartMenu) {
            case 0:
                tv_menu_btn_week.setBackgroundResource(R.drawable.v16_bg_chart_selected_term);
                tv_menu_btn_week.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                break;
            case 1:
                tv_menu_btn_month.setBackgroundResource(R.drawable.v16_bg_chart_selected_term);
                tv_menu_btn_month.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                break;
            case 2:
                tv_menu_btn_year.setBackgroundResource(R.drawable.v16_bg_chart_selected_term);
                tv_menu_btn_year.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                break;
        }

    }

    /**
     * Asks for confirmation, deletes local test data, then requests deletion on the server.
     *
     * @param type "day", "mon" or "ea"
     */
    public void deleteData(String type, String val, long id, Date startTime, Date endTime, OnDeleteDone onDeleteDone) {
        // msg stays empty for any type other than the three listed. On confirm, a non-zero id
        // deletes one row; otherwise the rows are deleted by range when endTime is given, or by
        // startTime alone. The local delete runs before the server call and is not undone if the
        // server fails.
        String msg = "";
        if ("day".equals(type)) {
            msg = getString(R.string.msg_delete_data_day);
        } else if ("mon".equals(type)) {
            msg = getString(R.string.msg_delete_data_month);
        } else if ("ea".equals(type)) {
            msg = getString(R.string.msg_delete_data);
        }

        BaseApplication.showDialog(mContext, null, msg, getString(R.string.delete), getString(R.string.cancel), (dialog, positive) -> {
            if (positive) {
                if (id != 0) {
                    mTestDataRepo.delete(id);
                } else {
                    if (endTime != null) {
                        mTestDataRepo.delete(UserManager.getInstance().getUserData(mContext).getUser_id(), startTime, endTime);
                    } else {
                        mTestDataRepo.delete(UserManager.getInstance().getUserData(mContext).getUser_id(), startTime);
                    }
                }

                try {
                    // Every entry of mFragmentList is cast to ResultListRecentChartFragment; a
                    // failing refresh is logged and the delete flow goes on.
                    for (int i = 0; i < mFragmentList.size(); i++) {
                        ((ResultListRecentChartFragment) mFragmentList.get(i)).refreshChart();
                    }
                } catch (Exception e) {
                    MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                }

                Toast.makeText(mContext, getString(R.string.msg_delete_done), Toast.LENGTH_SHORT).show();
                // The callback gets true right after the local delete; a server failure can later
                // call it again with false, so callers may run twice.
                onDeleteDone.onDeleteDone(true);

                // The grid is rebuilt after the callback has run.
                setDataCalendarRecyclerView();
                // An open day pager is refilled from the reloaded days, so a deleted row does not
                // come back when its page is rebuilt.
                if (isOpenedViewPager) {
                    mViewPagerList.clear();
                    mViewPagerList.addAll(childList);
                    view_pager.getAdapter().notifyDataSetChanged();
                }


                // The server gets type and val rather than the local id or range, e.g. a month
                // delete sends type "mon" and val "2024-02". A body whose success is true triggers
                // no further callback.
                DeleteDataRequest request = new DeleteDataRequest();
                request.setUser_id(UserManager.getInstance().getUserData(mContext).getUser_id());
                request.setType(type);
                request.setVal(val);
                request.setApiuri("/deletedata");
                ApiClient.instance().deleteData(request).enqueue(new Callback<ApiModel<Void>>() {
                    @Override
                    public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                        if (response.body() != null) {
                            if (!response.body().success) {
                                onDeleteDone.onDeleteDone(false);
                            }
                        } else {
                            onDeleteDone.onDeleteDone(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                        onDeleteDone.onDeleteDone(false);
                    }
                });
            }
        });
    }

    /**
     * Receives true after the local delete, and false when the server call fails, returns no body,
     * or reports no success.
     */
    public interface OnDeleteDone {
        void onDeleteDone(boolean isSuccess);
    }

    /**
     * open fragment by menu
     */
    private void initFragments() {
        // Only the first call builds the lists; later calls keep the existing fragments.
        if (mFragmentList != null && mRlList != null && mTvTabList != null) return;

        mFragmentList = new ArrayList<>();
        mRlList = new ArrayList<>();
        mTvTabList = new ArrayList<>();

        // The order added to mFragmentList and mRlList matches chart term indices 0, 1 and 2, used
        // by changeFragment and onClick.
        mResultListRecentChart7Fragment = new ResultListRecentChartFragment();
        mResultListRecentChart7Fragment.setRecentPeriod(7); //last 7days of result

        mResultListRecentChart30Fragment = new ResultListRecentChartFragment();
        mResultListRecentChart30Fragment.setRecentPeriod(30); //last 30days of result

        mResultListRecentChart12MonthFragment = new ResultListRecentChartFragment();
        mResultListRecentChart12MonthFragment.setRecentPeriod((int) calDate12Month()); //last 12 months of result

        mFragmentList.add(mResultListRecentChart7Fragment);
        mFragmentList.add(mResultListRecentChart30Fragment);
        mFragmentList.add(mResultListRecentChart12MonthFragment);

        mRlList.add(rlRecent7Fragment);
        mRlList.add(rlRecent30Fragment);
        mRlList.add(rlRecent12MonthFragment);

        // Index 0 is the calendar tab and 1 the chart tab, matching the menu values read in
        // setBottomTabUi.
        mTvTabList.add(tv_tab_0);
        mTvTabList.add(tv_tab_1);

    }

    /**
     * Counts whole days between now and the same moment twelve months earlier, using integer
     * division by 86,400,000 ms. A span that contains 29 February gives 366; otherwise it gives
     * 365.
     */
    public long calDate12Month() {
        long diffDays = 0;

        try {
            Calendar firstCal = Calendar.getInstance();
            Calendar secondCal = Calendar.getInstance();
            secondCal.add(Calendar.MONTH, -12);

            Date firstDate = firstCal.getTime();
            Date secondDate = secondCal.getTime();

            // difference in milliseconds converted to days
            long diff = firstDate.getTime() - secondDate.getTime();

            diffDays = Math.abs(diff / (24 * 60 * 60 * 1000));
            System.out.println("\ub450 \ub0a0\uc9dc\uc758 \ub0a0\uc9dc \ucc28\uc774: " + diffDays);
        } catch (ParseException e) {
            diffDays = 0;
        }

        return diffDays;
    }

    /**
     * set menu btn
     */
    private void changeMenuBtn(int menu) {
        // Stores the tab, then sets the top-right icon to delete for the calendar and to share for
        // anything else.
        SharedPreferenceHelper.setCurMenu(mContext, menu);

        if (menu == 0) {
            ivShare.setImageResource(R.drawable.delete_1487);
        } else {
            ivShare.setImageResource(R.drawable.share);
        }

        // Both tabs are reset to the regular font, then only the selected tab gets the bold one.
        BaseApplication.changeFont(mContext, tv_tab_0, AppConstants.FONT_REGULAR);
        BaseApplication.changeFont(mContext, tv_tab_1, AppConstants.FONT_REGULAR);

        // A menu value other than 0 or 1 leaves both views as they were and both tabs in the
        // regular font.
        if (menu == 0) { //on Calendar
            BaseApplication.changeFont(mContext, tv_tab_0, AppConstants.FONT_BOLD);
            rl_total_calendar_view.setVisibility(View.VISIBLE);
            rl_total_chart_view.setVisibility(View.GONE);

        } else if (menu == 1) { //on Chart
            BaseApplication.changeFont(mContext, tv_tab_1, AppConstants.FONT_BOLD);
            rl_total_calendar_view.setVisibility(View.GONE);
            rl_total_chart_view.setVisibility(View.VISIBLE);
        }

        setBottomTabUi();
    }

    /**
     * @param curChartMenu 0 : 7day, 1 : 30day, 2: 12month
     */
    private void changeFragment(int curChartMenu) {
        SharedPreferenceHelper.setCurChartMenu(mContext, curChartMenu);
        MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + "changeFragment:mCurChartMenu: " + curChartMenu);
        // Only the container whose index equals curChartMenu is shown and gets its fragment
        // replaced in; the others are hidden. Choosing the same term again replaces the fragment
        // again.
        for (int i = 0; i < mFragmentList.size(); i++) {
            boolean isShow;
            if (curChartMenu == i) {
                isShow = true;
            } else {
                isShow = false;
            }
            showFragment(mFragmentList.get(i), mRlList.get(i), isShow);
        }

        setViewChangeChartTerm();
        MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + "changeFragment:mCurChartMenu: " + curChartMenu);
    }

    private void showFragment(Fragment fragment, View rl, boolean isShow) {
        if (isShow) {
            // The container's own id is the transaction target; commit() applies the change
            // asynchronously.
            rl.setVisibility(View.VISIBLE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(rl.getId(), fragment)
                    .commit();
        } else {
            rl.setVisibility(View.GONE);
        }
    }

    private void setBottomTabUi() {
        // The selected tab text turns white and the others use the tab_text colour.
        int curMenu = SharedPreferenceHelper.getCurMenu(mContext);
        for (int i = 0; i < mTvTabList.size(); i++) {
            boolean isSelected = (curMenu == i);
            setColorFilterTabView(mTvTabList.get(i), isSelected);
        }
    }

    private void setColorFilterTabView(TextView textView, boolean isSelected) {
        if (isSelected) {
            textView.setTextColor(Color.parseColor("#ffffff"));
        } else {
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.tab_text));
        }
    }

    private void setFindViews() {
        ivBack = findViewById(R.id.ivBack);
        tvMidText = findViewById(R.id.tvMidText);

        llMonthCalendarBtn = findViewById(R.id.llMonthCalendarBtn);
        llRecentChartBtn = findViewById(R.id.llRecentChartBtn);

        rl_total_calendar_view = findViewById(R.id.rl_total_calendar_view);
        rl_total_chart_view = findViewById(R.id.rl_total_chart_view);
        recycler_view_calendar = findViewById(R.id.recycler_view_calendar);

        iv_btn_back = findViewById(R.id.iv_btn_back);
        iv_btn_forward = findViewById(R.id.iv_btn_forward);
        tv_date_part1_val = findViewById(R.id.tv_date_part1_val);
        tv_date_part2_val = findViewById(R.id.tv_date_part2_val);

        rlRecent7Fragment = findViewById(R.id.rlRecent7Fragment);
        rlRecent30Fragment = findViewById(R.id.rlRecent30Fragment);
        rlRecent12MonthFragment = findViewById(R.id.rlRecent12MonthFragment);

        // The top-right button is kept as ivShare, and its click listener is set in onCreate.
        ivShare = findViewById(R.id.ivRightMenu);
        ivShare.setVisibility(View.VISIBLE);

        // These three buttons route to onClick.
        llMonthCalendarBtn.setOnClickListener(this);
        llRecentChartBtn.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        tv_tab_0 = findViewById(R.id.tv_tab_0);
        tv_tab_1 = findViewById(R.id.tv_tab_1);

        tv_menu_btn_week = findViewById(R.id.tv_menu_btn_week);
        tv_menu_btn_month = findViewById(R.id.tv_menu_btn_month);
        tv_menu_btn_year = findViewById(R.id.tv_menu_btn_year);

        ll_calendar_list_viewpager_box = findViewById(R.id.ll_calendar_list_viewpager_box);
        view_top = findViewById(R.id.view_top);
        view_bottom = findViewById(R.id.view_bottom);
        view_pager = findViewById(R.id.view_pager);
    }

    /**
     * Shares a capture of the chart view, asking for storage permission below Android 12
     */
    private void sendShareView(View v, String fileName) {

        // From Android 12 the share runs directly; below that it runs only after both storage
        // permissions are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            shareView(v, fileName);
        } else {
            PermissionListener permission = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    shareView(v, fileName);
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    // The denied permissions are shown as their list text.
                    Toast.makeText(mContext, deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                }

            };

            TedPermission.create()
                    .setPermissionListener(permission)
                    .setDeniedMessage(getString(R.string.msg_denied_permission_share))
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
        }
    }

    private void setShareView() {
        // The share template is inflated without a parent and never attached, so it gets an
        // explicit layout at device width and device height minus 24dp before it is drawn.
        llShareView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_share_view_chart_re, null);
        MyLog.log(TAG, "contentWidth : " + contentWidth + " contentHeight: " + contentHeight);
        contentWidth = BaseApplication.DEVICE_WIDTH;
        contentHeight = BaseApplication.DEVICE_HEIGHT;
        llShareView.layout(0, 0, contentWidth, contentHeight - BaseApplication.getPxFromDp(mContext, 24));
    }

    void shareView(View vv, String fileName) {
        // Copies captures of the top menu box and the fragment box into the template, renders the
        // template to a JPEG at quality 80 under filesDir/ketoscanMini, and shares it.
        ImageView iv_layout_menu_box = llShareView.findViewById(R.id.iv_layout_menu_box);
        ImageView iv_content = llShareView.findViewById(R.id.iv_content);

        iv_layout_menu_box.setImageBitmap(getViewBitmap(findViewById(R.id.layout_menu_box)));
        iv_content.setImageBitmap(getViewBitmap(findViewById(R.id.rlFragmentBox)));


        String mPath = mContext.getFilesDir() + "/ketoscanMini";
        File path = new File(mPath);

        // create the target folder if it does not exist yet
        if (!path.isDirectory()) {
            // A failed mkdirs is only logged; the write below then fails and is logged as well.
            if (!path.mkdirs()) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + "error");
            }
        }

        Bitmap saveImage = getViewBitmap(llShareView);
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(mPath + "/" + fileName);
            saveImage.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
        } catch (Exception e) {
            MyLog.log(TAG, "shareView get Bitmap Exception: " + e);
        }


        File saveFile = new File(path, fileName);
        // FileProvider turns the private file into a content URI; the authority must match a
        // provider declared as the package name plus ".provider".
        Uri bmpUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", saveFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

        Intent chooser= Intent.createChooser(shareIntent, "Choose");
        startActivity(chooser);
    }

    Bitmap getViewBitmap(View view) {
        // Re-measures the view at exactly its current size, lays it out keeping its top offset,
        // and draws it into a w by h ARGB_8888 bitmap. A view not yet laid out has zero width or
        // height, and Bitmap.createBitmap then throws IllegalArgumentException.
        int w = view.getWidth();
        int h = view.getHeight();

        int top = view.getTop();

        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, top, view.getMeasuredWidth(), view.getMeasuredHeight() + view.getTop());
        Bitmap returnedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(returnedBitmap);
        view.draw(c);

        return returnedBitmap;
    }

    /**
     * Receive Broadcast
     */
    BroadcastReceiver protocolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only command "0" is handled; other commands and a missing data extra are ignored.
            String command = intent.getStringExtra("PROTOCOL_BROADCAST_COMMAND");

            if (command != null) {
                if (command.equals("0")) {
                    String data = intent.getStringExtra("PROTOCOL_BROADCAST_DATA");
                    if (data != null) {
                        MyLog.log(TAG, "COMMAND_B_READ_DATA data: " + data);

                        StringBuilder spaceData = new StringBuilder(data);
                        // Walking backwards inserts a space before every even index, so earlier
                        // positions are not shifted. For example, "A1B2C3" becomes "A1 B2 C3", and
                        // the odd-length "ABCDE" becomes "AB CD E".
                        for (int i = spaceData.length() - 1; i > 0; i--) {
                            if (i % 2 == 0) spaceData.insert(i, " ");
                        }
                        MyLog.log(TAG, " spaceData: " + spaceData.toString());

                        // Splitting on the inserted spaces yields the two-character tokens.
                        String[] hex = spaceData.toString().split(" ");

                        try {
                            HexDataRequest request = new HexDataRequest();
                            request.setHex(spaceData.toString());
                            uploadDataList.add(request);
                        } catch (Exception e) {
                            MyLog.log(TAG, " hex json exception: " + e.toString());
                        }

                        // last packet: build the upload data from the collected packets
                        if (hex.length > 2 && (hex[2].equals("01") || hex[2].equals("##"))) {
                            try {
                                UploadData uploadData = new UploadData();
                                uploadData.setUser_id(UserManager.getInstance().getUserData(mContext).getUser_id());
                                uploadData.setDevice_name(BleHelper.connectedDeviceName);
                                uploadData.setData(uploadDataList);

                                MyLog.log(TAG, "uploadData: " + uploadData.toString());


                            } catch (Exception e) {
                                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                            }
                            // isLock is cleared even when building the upload data throws.
                            isLock = false;
                        }
                    }
                }
            }
        }
    };
}
