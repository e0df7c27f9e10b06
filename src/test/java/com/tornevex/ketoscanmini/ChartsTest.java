/*
 * Checks the history screen's chart tab against seven readings written straight into TestDataRepo
 * for one user. Ketone rows store their weights in kg and lb, alcohol rows their amounts in %BAC
 * and g/L, and all are expected on screen in kg and mg/L. Each test builds ResultListActivity and
 * switches to the chart tab and a period (week, month or year). It then reads the plotted points
 * as "x:y" strings and the average and unit labels. setUp fixes UTC and the units before any
 * screen is built, and tearDown deletes the user's rows because the database outlives each test's
 * application.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Activity.ResultListActivity;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The chart tab of the history: week, month and year charts of ketone and alcohol readings stored
 * in kg and lb and in %BAC and g/L, shown in kg and mg/L, with the visible window's average, and
 * the chart share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest {
    private static final String USER = "charts-user";
    /**
     * One day in milliseconds; the x values below are whole-day differences, which is why setUp
     * pins the zone to UTC.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private Date m2;          // the 15th, two months back, at noon
    private Date yesterday;
    /**
     * Captured before setUp changes the default, so tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // the charts count days by whole 24 hours, so a daylight-saving change would shift the expected x values
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        // The charts are built from the signed-in user's rows, so USER's readings are the ones
        // plotted.
        UserManager.getInstance().setUserData(app, new Gson().fromJson("{\"user_id\":\"" + USER + "\"}", UserData.class));
        SharedPreferenceHelper.setWeightUnit(app, "kg");
        SharedPreferenceHelper.setAlcoUnit(app, "mg/L");

        // Two months back on the 15th: days(m2, 3) only reaches the 18th, so all four m2-based
        // readings share one month, which is index 9 on the year chart.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -2);
        cal.set(Calendar.DAY_OF_MONTH, 15);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        m2 = cal.getTime();
        // Yesterday at hour 9; the reading three hours later still falls on the same day.
        cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        cal.set(Calendar.HOUR_OF_DAY, 9);
        yesterday = cal.getTime();

        // ketone rows carry the weight in its unit, alcohol rows the amount's unit (as the test screens store them)
        insert(m2, 10, 70, "kg");
        insert(days(m2, 1), 20, 176.3672f, "lb");           // 80 kg
        insert(yesterday, 4, 220.459f, "lb");               // 100 kg, then 90 kg later that day
        insert(new Date(yesterday.getTime() + 3 * 60 * 60 * 1000L), 8, 90, "kg");
        insert(days(m2, 2), 0.06, 0, "%BAC");               // 0.3 mg/L
        insert(days(m2, 3), 0.02, 0, "%BAC");               // 0.1 mg/L
        insert(yesterday, 0.8, 0, "g/L");                   // 0.4 mg/L
    }

    @After
    public void tearDown() {
        // The app's DatabaseManager is a static singleton that outlives the test's application.
        new TestDataRepo().delete(USER);
        TimeZone.setDefault(zone);
    }

    /**
     * Adds fixed 24 h steps, which in UTC keep the same clock time on each following day.
     */
    private static Date days(Date date, int days) {
        return new Date(date.getTime() + days * DAY);
    }

    /**
     * weight and unit are stored as given: ketone rows put the weight's unit there, alcohol rows
     * the amount's unit with a zero weight.
     */
    private void insert(Date time, double amount, float weight, String unit) {
        TestData row = new TestData();
        row.setUser_id(USER);
        row.setTrigger_time(time);
        row.setTrigger_amount(amount);
        row.setWeight(weight);
        row.setWeight_unit(unit);
        new TestDataRepo().insert(row);
    }

    /** The history screen on its chart tab, showing the given period (its button 0 week, 1 month, 2 year). */
    private ResultListActivity chartTab(int period) {
        ResultListActivity activity = Robolectric.buildActivity(ResultListActivity.class,
                new Intent(app, ResultListActivity.class)).setup().get();
        activity.findViewById(R.id.llRecentChartBtn).performClick();
        // Picks the period button by index from this array, so period must be 0, 1 or 2.
        activity.findViewById(new int[]{R.id.tv_menu_btn_week, R.id.tv_menu_btn_month, R.id.tv_menu_btn_year}[period]).performClick();
        // Lets the queued work from the clicks run before the caller reads the views.
        idle();
        return activity;
    }

    private static View shownFragment(ResultListActivity activity, int container) {
        // requireView throws if the fragment in that container has no view, failing the test there
        // rather than on a null later.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        return fragment.requireView();
    }

    /** Taps a type button (tv_type_btn_*) and returns "average unit". */
    private static String pick(View fragment, int typeButton) {
        fragment.findViewById(typeButton).performClick();
        idle();
        return average(fragment);
    }

    private static String average(View fragment) {
        return ((TextView) fragment.findViewById(R.id.tv_average_val)).getText() + " "
                + ((TextView) fragment.findViewById(R.id.tv_unit_val)).getText();
    }

    /**
     * Lists the first data set's entries as "x:y", with x cut to an int and y to two decimals;
     * Locale.US keeps '.' as the separator whatever the default locale.
     */
    private static String points(View root, int chart) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : ((LineChart) root.findViewById(chart)).getData().getDataSetByIndex(0).getValues()) {
            sb.append(String.format(Locale.US, "%d:%.2f ", (int) e.getX(), e.getY()));
        }
        return sb.toString().trim();
    }

    /**
     * Start of the date's day in the default zone (UTC here), so the difference of two midnights
     * is a whole number of days.
     */
    private long midnight(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void weekChartAveragesTheWindowItIsDraggedToAndKeepsItAcrossTypes() {
        View week = shownFragment(chartTab(0), R.id.rlRecent7Fragment);
        // x counts days from the oldest reading's day; the window shows the last 7 days
        int y = (int) ((midnight(yesterday) - midnight(m2)) / DAY);
        // Yesterday's ketone point is 6, the mean of its 4 and 8; the last-7-days window holds
        // only that point, hence the 6.0 average.
        assertEquals("0:10.00 1:20.00 " + y + ":6.00", points(week, R.id.line_chart_acetone));
        assertEquals("6.0 ppm", average(week));
        // Yesterday's weight point is 90, not the mean 95: the later 90 kg reading is plotted
        // rather than the morning's 100 kg, and 176.3672 lb plots as 80.
        assertEquals("0:70.00 1:80.00 " + y + ":90.00", points(week, R.id.line_chart_weight));
        assertEquals("90.0 kg", pick(week, R.id.tv_type_btn_weight));
        // 0.06 %BAC plots as 0.30 mg/L, 0.02 as 0.10 and 0.8 g/L as 0.40; the first two alcohol
        // readings fall on days 2 and 3.
        assertEquals("2:0.30 3:0.10 " + y + ":0.40", points(week, R.id.line_chart_alco));
        assertEquals("0.40 mg/L", pick(week, R.id.tv_type_btn_alco));

        // drag the alcohol chart back to its start: the window becomes days 0..6
        LineChart alco = week.findViewById(R.id.line_chart_alco);
        // A long rightward drag, from x 10 to x 5000, scrolls the chart to its left end.
        long t = SystemClock.uptimeMillis();
        alco.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        alco.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5000, 50, 0));
        alco.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 5000, 50, 0));
        idle();
        assertEquals(6f, alco.getHighestVisibleX(), 0f);
        // Days 0..6 hold the alcohol points 0.30 and 0.10, whose mean is 0.20.
        assertEquals("0.20 mg/L", average(week));

        // the other types show that same window and its average
        assertEquals("15.0 ppm", pick(week, R.id.tv_type_btn_acetone));
        assertEquals(6f, ((LineChart) week.findViewById(R.id.line_chart_acetone)).getHighestVisibleX(), 0f);
        assertEquals("75.0 kg", pick(week, R.id.tv_type_btn_weight));
        assertEquals(6f, ((LineChart) week.findViewById(R.id.line_chart_weight)).getHighestVisibleX(), 0f);
    }

    @Test
    public void monthPagesAndYearChartShowTheirPointsAndAveragesInTheSavedUnits() {
        ResultListActivity activity = chartTab(1);
        View month = shownFragment(activity, R.id.rlRecent30Fragment);
        ViewPager pager = month.findViewById(R.id.view_pager);
        // one page a month from the oldest reading's month; it opens on this month
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        idle();
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).requireView();
        // x is the day of the month less one
        assertEquals("14:10.00 15:20.00", points(page, R.id.line_chart));
        // The 15th and 16th give x 14 and 15; the ketone average is (10 + 20) / 2 = 15.
        assertEquals("15.0 ppm", average(month));
        assertEquals("14:70.00 15:80.00", points(page, R.id.line_chart_weight));
        assertEquals("75.0 kg", pick(month, R.id.tv_type_btn_weight));
        // The alcohol readings fall on the 17th and 18th; 0.30 and 0.10 average 0.20, and the
        // alcohol chart must be visible on this page.
        assertEquals("16:0.30 17:0.10", points(page, R.id.line_chart_alco));
        assertEquals("0.20 mg/L", pick(month, R.id.tv_type_btn_alco));
        assertEquals(View.VISIBLE, page.findViewById(R.id.line_chart_alco).getVisibility());

        activity.findViewById(R.id.tv_menu_btn_year).performClick();
        idle();
        View year = shownFragment(activity, R.id.rlRecent12MonthFragment);
        // x counts months from 11 months back; each point is a month's average
        Calendar cal = Calendar.getInstance();
        int thisMonth = cal.get(Calendar.MONTH);
        cal.setTime(yesterday);
        // When today is the 1st, yesterday is in last month, so its point sits at 10 instead of
        // 11.
        int y = cal.get(Calendar.MONTH) == thisMonth ? 11 : 10;
        assertEquals("9:0.20 " + y + ":0.40", points(year, R.id.line_chart_alco));
        // The year average is the mean of the month points, (0.20 + 0.40) / 2 = 0.30, not of the
        // three readings, which would give about 0.27.
        assertEquals("0.30 mg/L", average(year));
        // Month 9's ketone point is 15, the mean of 10 and 20; then (15 + 6) / 2 gives the 10.5
        // average.
        assertEquals("9:15.00 " + y + ":6.00", points(year, R.id.line_chart_acetone));
        assertEquals("10.5 ppm", pick(year, R.id.tv_type_btn_acetone));
        // Weight points keep the month's last weight, 80 for month 9 rather than 75, so the
        // average is (80 + 90) / 2 = 85.
        assertEquals("9:80.00 " + y + ":90.00", points(year, R.id.line_chart_weight));
        assertEquals("85.0 kg", pick(year, R.id.tv_type_btn_weight));
    }

    @Test
    public void sharingTheChartSendsItsImage() throws Exception {
        ResultListActivity activity = chartTab(0);
        // The right menu button shares the chart as a JPEG through a chooser.
        activity.findViewById(R.id.ivRightMenu).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is the content URI for the file read back below from filesDir/ketoscanMini.
        assertEquals("content://com.tornevex.ketoscanmini.provider/ketoscan_files/ketoscanSmart.jpeg", stream.toString());
        byte[] jpeg = Files.readAllBytes(new File(app.getFilesDir(), "ketoscanMini/ketoscanSmart.jpeg").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // the picture holds the chart: some of its purple
        boolean purple = false;
        for (int c : pixels) {
            purple |= Math.abs(Color.red(c) - 0x7B) < 24 && Math.abs(Color.green(c) - 0x4D) < 24 && Color.blue(c) > 0xE0;
        }
        assertTrue(purple);
    }

    @Test
    public void anotherUsersWeightLaterTheSameDayStaysOutOfTheDayAndMonthPoints() {
        // Another user's 60 kg reading two hours after USER's 90 kg one; if that user's rows were
        // mixed in, the day and month weight points would show 60.
        TestData other = new TestData();
        other.setUser_id("charts-other");
        other.setTrigger_time(new Date(yesterday.getTime() + 5 * 60 * 60 * 1000L));
        other.setTrigger_amount(3);
        other.setWeight(60);
        other.setWeight_unit("kg");
        new TestDataRepo().insert(other);
        try {
            View week = shownFragment(chartTab(0), R.id.rlRecent7Fragment);
            int day = (int) ((midnight(yesterday) - midnight(m2)) / DAY);
            assertEquals("0:70.00 1:80.00 " + day + ":90.00", points(week, R.id.line_chart_weight));

            // A new screen on the year period; yesterday's month point must still show 90.
            View year = shownFragment(chartTab(2), R.id.rlRecent12MonthFragment);
            Calendar cal = Calendar.getInstance();
            int thisMonth = cal.get(Calendar.MONTH);
            cal.setTime(yesterday);
            int month = cal.get(Calendar.MONTH) == thisMonth ? 11 : 10;
            assertEquals("9:80.00 " + month + ":90.00", points(year, R.id.line_chart_weight));
        } finally {
            // Removed here because tearDown deletes only USER's rows.
            new TestDataRepo().delete("charts-other");
        }
    }
}
