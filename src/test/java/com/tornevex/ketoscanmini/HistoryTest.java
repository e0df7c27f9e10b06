/*
 * Exercises the result history against a local ApiServer, started and signed into before each
 * test. Readings are seeded as the app would create them: uploaded through ApiClient to get a
 * trigger id, then inserted into SQLite through TestDataRepo. The tests drive ResultListActivity's
 * month grid and day pager, the result pager, and the share and email screens. Deletions are
 * checked in both the repository and the server's stored results, and the email tests run an
 * Azurite blob store whose connection string reaches the app through the "blob.connection" system
 * property, cleared again in finally. Helpers find pages and cells by their laid-out position, so
 * most steps idle the main looper first.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.addUser;
import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.signIn;
import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.tapMenuItem;
import static com.tornevex.ketoscanmini.TestSupport.text;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.gun0912.tedpermission.normal.CurrentActivityProvider;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.tornevex.ketoscanmini.Activity.EmailShareActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailaActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailPagerActivity;
import com.tornevex.ketoscanmini.Activity.ResultListActivity;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.standin.ApiServer;
import com.tornevex.ketoscanmini.standin.Azurite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Result history with the stand-in API server: the month calendar and its day pager, the pager
 * of stored results, deleting a reading, a day and a month, and sharing or emailing a result.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same SQLite database as the app, so rows inserted here show up in the
     * history screens.
     */
    private final TestDataRepo repo = new TestDataRepo();
    /**
     * Fixed when the test object is built; day strings are appended to it to place readings in the
     * month the calendar opens on.
     */
    private final String thisMonth = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
    private ApiServer server;
    private String uid;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(CurrentActivityProvider.class);
        server = startServer();
        // The id addUser gives the account; onServer compares trigger ids only among this user's
        // results.
        uid = "3001";
        addUser(server, uid, "park@mail.example");
        // The test stops here if the new account cannot sign in.
        assertTrue(signIn("park@mail.example", "secret12"));
    }

    @After
    public void tearDown() {
        // The app's DatabaseManager is a static singleton that outlives the test's application.
        repo.delete(uid);
        stopServer(server);
    }

    @Test
    public void calendarMarksDaysWithReadingsAndADayOpensItsReadings() throws Exception {
        // A reading in the previous month checks that the grid's dots follow the month shown.
        String lastMonth = month(-1);
        stored(thisMonth + "-03 08:15:00", 3.5, "kg");
        stored(thisMonth + "-17 07:00:00", 12.4, "kg");
        // Two readings on the 17th check that a day page lists every reading of that day, in time
        // order.
        stored(thisMonth + "-17 21:30:05", 0.456, "g/L");
        stored(lastMonth + "-20 09:00:00", 4.0, "kg");

        ResultListActivity list = openFromMenu();
        // substring(5) drops "yyyy-", leaving the two-digit month the header shows.
        assertEquals(thisMonth.substring(5), text(list, R.id.tv_date_part1_val));
        assertEquals(days("03", "17"), dottedDays(list));
        // iv_btn_back moves the grid one month back and iv_btn_forward one month forward.
        list.findViewById(R.id.iv_btn_back).performClick();
        assertEquals(lastMonth.substring(5), text(list, R.id.tv_date_part1_val));
        assertEquals(days("20"), dottedDays(list));
        list.findViewById(R.id.iv_btn_forward).performClick();
        assertEquals(days("03", "17"), dottedDays(list));

        View page = openDay(list, "17");
        // The day pager holds only days with readings, so the 3rd is page 0 and the 17th page 1.
        assertEquals(1, dayPager(list).getCurrentItem());
        // The kg reading of 12.4 shows as "12 ppm" and the g/L reading of 0.456 as "0.46 g/L",
        // matching what each row's two text views show.
        assertEquals(Arrays.asList("07:00:00 12 ppm", "21:30:05 0.46 g/L"), rows(page));
    }

    @Test
    public void aReadingOpensItsPageAndPagingReachesTheNext() throws Exception {
        // The arguments are amount, time, 0f and unit, as stored() passes them.
        TestData ketone = new TestData(3.5, time(thisMonth + "-05 08:00:00"), 0f, "kg");
        ketone.setComment("after a run");
        stored(ketone);
        stored(thisMonth + "-05 20:00:00", 0.45, "g/L");

        ResultListActivity list = Robolectric.buildActivity(ResultListActivity.class).setup().get();
        // Row 0 of the 5th is the earlier, 08:00 reading.
        NewResultDetailPagerActivity pager = openRow(list, openDay(list, "05"), 0);
        assertTrue(text(pager, R.id.tvDate).endsWith(" 08:00:00"));
        View first = page(pager, 0);
        assertEquals("3.5", text(first, R.id.tv_result_ppm));
        // a reading with a comment shows the comment, not the add-comment prompt
        assertEquals("after a run", text(first, R.id.tv_comment_result));
        assertEquals(View.GONE, first.findViewById(R.id.rlComment).getVisibility());

        ((ViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle(600);
        assertTrue(text(pager, R.id.tvDate).endsWith(" 20:00:00"));
        View next = page(pager, 1);
        assertEquals("0.45", text(next, R.id.tv_result_ppm));
        assertEquals("g/L", text(next, R.id.tv_unit_ppm));
    }

    @Test
    public void deletedReadingLeavesSqliteAndServerAndStaysGoneInThePagers() throws Exception {
        // The three later days give the day pager pages to move away to.
        TestData gone = stored(thisMonth + "-08 07:00:00", 3.5, "kg");
        TestData kept = stored(thisMonth + "-08 19:00:00", 5.0, "kg");
        stored(thisMonth + "-09 07:00:00", 6.0, "kg");
        stored(thisMonth + "-10 07:00:00", 7.0, "kg");
        stored(thisMonth + "-11 07:00:00", 8.0, "kg");

        ResultListActivity list = Robolectric.buildActivity(ResultListActivity.class).setup().get();
        View page = openDay(list, "08");
        // A long press on a row asks to delete that one reading.
        rowViews(page).get(0).performLongClick();
        confirm(app.getString(R.string.msg_delete_data));
        // The server delete runs in the background, so the test polls until the trigger id is
        // gone.
        waitFor("server delete", () -> !onServer(gone));
        assertNull(repo.getTestData(gone.getId()));
        assertTrue(onServer(kept));

        // The day's page is rebuilt after paging three days away and back.
        ViewPager days = dayPager(list);
        // A ViewPager keeps one page on each side by default, so jumping three pages away without
        // animation drops the 8th's page, and coming back builds it again from stored data.
        days.setCurrentItem(3, false);
        idle(100);
        days.setCurrentItem(0, false);
        idle(100);
        assertEquals(Arrays.asList("19:00:00 5.0 ppm"), rows(currentDayPage(list)));

        NewResultDetailPagerActivity pager = openRow(list, currentDayPage(list), 0);
        // The result pager spans every reading left, not only the day's: five stored minus one
        // deleted gives 4.
        assertEquals(4, ((ViewPager) pager.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void deletedDayAndMonthLeaveSqliteAndServer() throws Exception {
        TestData day1 = stored(thisMonth + "-08 07:00:00", 3.5, "kg");
        TestData day2 = stored(thisMonth + "-08 19:00:00", 5.0, "kg");
        TestData other = stored(thisMonth + "-09 07:00:00", 6.0, "kg");
        TestData lastMonth = stored(month(-1) + "-20 09:00:00", 4.0, "kg");

        ResultListActivity list = Robolectric.buildActivity(ResultListActivity.class).setup().get();
        // iv_delete_viewpager on a day page asks to delete all of that day's readings.
        openDay(list, "08").findViewById(R.id.iv_delete_viewpager).performClick();
        confirm(app.getString(R.string.msg_delete_data_day));
        waitFor("day delete", () -> !onServer(day1) && !onServer(day2));
        assertNull(repo.getTestData(day1.getId()));
        assertNull(repo.getTestData(day2.getId()));
        assertEquals(days("09"), dottedDays(list));
        // Only the 9th still has a reading, so the day pager is left with one page.
        assertEquals(1, dayPager(list).getAdapter().getCount());
        assertEquals(Arrays.asList("07:00:00 6.0 ppm"), rows(currentDayPage(list)));

        // ivRightMenu asks to delete the whole month shown.
        list.findViewById(R.id.ivRightMenu).performClick();
        confirm(app.getString(R.string.msg_delete_data_month));
        waitFor("month delete", () -> !onServer(other));
        assertNull(repo.getTestData(other.getId()));
        assertEquals(days(), dottedDays(list));
        // With no readings left in the month, the day pager box is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.ll_calendar_list_viewpager_box).getVisibility());
        // Last month's reading survives both deletes, on the server and in SQLite.
        assertTrue(onServer(lastMonth));
        assertEquals(lastMonth.getId(), repo.getTestData(lastMonth.getId()).getId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareHandsAJpegToActionSend() throws Exception {
        NewResultDetailPagerActivity pager = pagerOn(stored(thisMonth + "-05 08:00:00", 3.5, "kg"));
        pager.findViewById(R.id.ivShare).performClick();
        idle(200);

        Intent chooser = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri comes from the app's content provider, whose authority is the package
        // name plus ".provider".
        assertEquals(app.getPackageName() + ".provider", image.getAuthority());
        // The provider's ketoscan_files path maps to the ketoscanMini folder under the app's files
        // directory, read below.
        assertEquals("/ketoscan_files/ketoscanMini.jpeg", image.getPath());
        byte[] jpeg = Files.readAllBytes(new File(app.getFilesDir(), "ketoscanMini/ketoscanMini.jpeg").toPath());
        // Every JPEG file starts with the bytes FF D8.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void emailUploadsTheImageAndTheServerMailsIt() throws Exception {
        NewResultDetailPagerActivity pager = pagerOn(stored(thisMonth + "-05 08:00:00", 3.5, "kg"));
        pager.findViewById(R.id.ivEmail).performClick();
        idle(200);
        Intent started = shadowOf(pager).getNextStartedActivity();
        assertEquals(EmailShareActivity.class.getName(), started.getComponent().getClassName());
        // IMAGE_FILE_URL holds a filesystem path, and the blob uploaded later must match these
        // bytes.
        byte[] image = Files.readAllBytes(new File(started.getStringExtra("IMAGE_FILE_URL")).toPath());

        Azurite az = Azurite.start();
        // Set before EmailShareActivity is built, so the upload goes to this Azurite instance.
        System.setProperty("blob.connection", az.connectionString());
        try {
            EmailShareActivity email = Robolectric.buildActivity(EmailShareActivity.class, started).setup().get();
            ((EditText) email.findViewById(R.id.et_email)).setText("friend@mail.example");
            email.findViewById(R.id.rlSendBtn).performClick();
            // Sending is asynchronous; the mail reaching the server's outbox and the screen
            // finishing are both waited for.
            waitFor("mail", () -> !server.outbox.isEmpty() && email.isFinishing());

            ApiServer.Mail mail = server.outbox.get(0);
            assertEquals("friend@mail.example", mail.to);
            // The blob name the server receives is the user id, then km_, a number and .jpg.
            assertTrue(mail.image_url, mail.image_url.matches(uid + "/km_\\d+\\.jpg"));
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            CloudStorageAccount.parse(az.connectionString()).createCloudBlobClient()
                    .getContainerReference("share").getBlockBlobReference(mail.image_url).download(blob);
            assertArrayEquals(image, blob.toByteArray());

            // A second email screen built from the same intent shows the last address sent to.
            EmailShareActivity again = Robolectric.buildActivity(EmailShareActivity.class, started).setup().get();
            assertEquals("friend@mail.example", text(again, R.id.et_email));
        } finally {
            az.stop();
            System.clearProperty("blob.connection");
        }
    }

    /** A reading uploaded as the measuring screens do (/v3.0/trigger), then saved with its trigger id. */
    private TestData stored(String time, double amount, String unit) throws Exception {
        // The time string is parsed in the default time zone, so the readings land on the days the
        // calendar shows.
        return stored(new TestData(amount, time(time), 0f, unit));
    }

    private TestData stored(TestData data) throws Exception {
        data.setUser_id(uid);
        data.setDevice_name("KeS Mini 0001");
        data.setApiuri("/v3.0/trigger");
        // The upload runs synchronously and must come before the insert, so the SQLite row carries
        // the trigger id that onServer looks for.
        data.setTrigger_id(ApiClient.instance().registerAndUpdateTrigger(data).execute().body().data.getTrigger_id());
        // insert returns the new row's id, which later lookups through repo.getTestData use.
        data.setId(repo.insert(data));
        return data;
    }

    private boolean onServer(TestData data) {
        // Holds the server's lock while walking this user's results, so the check sees one
        // consistent list.
        synchronized (server) {
            for (JsonObject r : server.results(uid)) {
                if (data.getTrigger_id().equals(r.get("trigger_id").getAsString())) return true;
            }
            return false;
        }
    }

    /** MainActivity's menu item for the history and the screen it starts. */
    private ResultListActivity openFromMenu() {
        // This path also grants fine location along with the two Bluetooth permissions before
        // MainActivity starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivMenu).performClick();
        tapMenuItem(main, R.string.nav_item_result_list);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The history entry in the menu must start ResultListActivity, and it is built from that
        // same intent.
        assertEquals(ResultListActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ResultListActivity.class, started).setup().get();
    }

    private NewResultDetailPagerActivity pagerOn(TestData data) {
        // The reading travels as JSON under EXTRA_MODE_TEST_DATA, as the day pager's rows pass it.
        Intent intent = new Intent(app, NewResultDetailPagerActivity.class)
                .putExtra("EXTRA_MODE_TEST_DATA", new Gson().toJson(data));
        NewResultDetailPagerActivity pager = Robolectric.buildActivity(NewResultDetailPagerActivity.class, intent).setup().get();
        // Gives the pager time to build its pages and lay them out before a test reads them.
        idle(600);
        return pager;
    }

    /** Days ("dd") of the shown month whose cell has the dot. */
    private Set<String> dottedDays(ResultListActivity list) {
        idle(0);
        Set<String> dotted = new TreeSet<>();
        RecyclerView grid = list.findViewById(R.id.recycler_view_calendar);
        // The grid always has 42 cells, six rows of seven, whatever the month's length.
        assertEquals(42, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // A TreeSet keeps the days sorted, so the result compares equal to days(...) whatever
            // the cell order.
            if (cell.findViewById(R.id.tv_dot).getVisibility() == View.VISIBLE) dotted.add(text(cell, R.id.tv_date));
        }
        return dotted;
    }

    private static Set<String> days(String... days) {
        return new TreeSet<>(Arrays.asList(days));
    }

    /** Taps the shown month's cell of that day and returns the day pager's page for it. */
    private View openDay(ResultListActivity list, String day) {
        RecyclerView grid = list.findViewById(R.id.recycler_view_calendar);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Only cells with a visible date belong to the month shown; the padding cells hide
            // tv_date, as the locale test's count relies on.
            if (cell.findViewById(R.id.tv_date).getVisibility() == View.VISIBLE && day.equals(text(cell, R.id.tv_date))) {
                cell.performClick();
                break;
            }
        }
        idle(100);
        // If no cell matched, nothing was clicked and the box stays hidden, so the test fails
        // here.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_calendar_list_viewpager_box).getVisibility());
        View page = currentDayPage(list);
        // The page header reads the month and day joined by a dot.
        assertEquals(thisMonth.substring(5) + "." + day, text(page, R.id.tv_viewpager_date));
        return page;
    }

    private View currentDayPage(ResultListActivity list) {
        idle(0);
        ViewPager days = dayPager(list);
        // ViewPager children are not kept in page order; the current page is the child whose left
        // edge sits at the scroll position plus the left padding.
        int left = days.getScrollX() + days.getPaddingLeft();
        for (int i = 0; i < days.getChildCount(); i++) {
            if (days.getChildAt(i).getLeft() == left) return days.getChildAt(i);
        }
        // Thrown when no child sits at the scroll position, so no page is shown there.
        throw new AssertionError("no day page at the current position");
    }

    /** The day pager (the chart tab has a view_pager of its own). */
    private static ViewPager dayPager(ResultListActivity list) {
        // The lookup is confined to the day list box, so the chart tab's own view_pager cannot be
        // returned.
        return list.findViewById(R.id.ll_calendar_list_viewpager_box).findViewById(R.id.view_pager);
    }

    private static List<View> rowViews(View page) {
        RecyclerView rows = page.findViewById(R.id.recycler_view_viewpager);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) out.add(rows.getChildAt(i));
        return out;
    }

    /** "time value" of each row of a day page. */
    private static List<String> rows(View page) {
        List<String> out = new ArrayList<>();
        for (View row : rowViews(page)) out.add(text(row, R.id.tvLeft) + " " + text(row, R.id.tvRight));
        return out;
    }

    /** Taps a row of a day page and opens the result pager it starts. */
    private NewResultDetailPagerActivity openRow(ResultListActivity list, View page, int row) {
        rowViews(page).get(row).performClick();
        // The row starts the pager for a result, and the request code has to be
        // ActivityType.TestResult's value.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(NewResultDetailPagerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ActivityType.TestResult.getValue(), started.requestCode);
        NewResultDetailPagerActivity pager = Robolectric.buildActivity(NewResultDetailPagerActivity.class, started.intent).setup().get();
        idle(600);
        return pager;
    }

    private static View page(NewResultDetailPagerActivity pager, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; a page
        // that was never created returns null here, and requireView throws if the fragment has no
        // view.
        Fragment f = pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        return f.requireView();
    }

    private void confirm(String message) {
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Checking the message first makes sure the right confirmation is accepted, whether for a
        // reading, a day or a month.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static Date time(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
    }

    private static String month(int offset) {
        Calendar c = Calendar.getInstance();
        // Moving to day 1 before the month shift stops a long month's last days from being cut
        // short in a shorter month, so the result is always the month before.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, offset);
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(c.getTime());
    }

    @Test
    public void calendarInALocaleWithItsOwnDigitsShowsEveryDayOfTheMonth() {
        // Saved so that finally can restore it, since the default locale is global and would leak
        // into later tests.
        Locale locale = Locale.getDefault();
        // Egyptian Arabic writes dates with Arabic-Indic digits
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            ResultListActivity list = Robolectric.buildActivity(ResultListActivity.class).setup().get();
            idle(0);
            RecyclerView grid = list.findViewById(R.id.recycler_view_calendar);
            int days = 0;
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i).findViewById(R.id.tv_date).getVisibility() == View.VISIBLE) days++;
            }
            // Each day of the current month must get a visible cell even when digits are not
            // ASCII.
            assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), days);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emailShareOfAResultGoesAheadWhenItsPhotoFailsToLoad() throws Exception {
        // The photo's address answers 404, as for a photo removed from the server.
        ArrayList<UrlData> removed = new ArrayList<>();
        removed.add(new UrlData());
        // Built from the server's own address, so the request reaches it and gets a 404 rather
        // than failing to connect.
        removed.get(0).setUrl(server.url() + "comment/" + uid + "/removed.jpg");
        TestData ketone = new TestData(3.5, time(thisMonth + "-05 08:00:00"), 0f, "kg");
        ketone.setImage_url(removed);
        TestData alcohol = new TestData(0.45, time(thisMonth + "-05 20:00:00"), 0f, "g/L");
        alcohol.setImage_url(removed);

        // Both result screens are checked, the one built for a kg reading and the one built for a
        // g/L reading, each with the same missing photo.
        for (Activity result : new Activity[]{resultScreen(NewResultDetailActivity.class, stored(ketone)),
                resultScreen(NewResultDetailaActivity.class, stored(alcohol))}) {
            result.findViewById(R.id.ivEmail).performClick();
            // The share work is asynchronous, so the test waits until a started activity shows up.
            waitFor("share of " + result.getLocalClassName(), 50, () -> shadowOf(result).peekNextStartedActivity() != null);
            Intent email = shadowOf(result).getNextStartedActivity();
            assertEquals(EmailShareActivity.class.getName(), email.getComponent().getClassName());
            // The image file is written even though the photo could not be added to it.
            assertTrue(new File(email.getStringExtra("IMAGE_FILE_URL")).length() > 0);
            // The progress dialog must be closed once the email screen starts.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void emailGoesAheadWhenAPhotoCannotBeLoaded() throws Exception {
        TestData data = new TestData(3.5, time(thisMonth + "-05 08:00:00"), 0f, "kg");
        UrlData photo = new UrlData();
        // nothing answers at this address
        photo.setUrl("http://127.0.0.1:1/" + uid + "/meal.jpg");
        data.setImage_url(new ArrayList<>(Arrays.asList(photo)));
        NewResultDetailPagerActivity pager = pagerOn(stored(data));
        pager.findViewById(R.id.ivEmail).performClick();

        // An array lets the lambda hand the intent it took back out.
        Intent[] started = {null};
        waitFor("share picture", 50, () -> (started[0] = shadowOf(pager).getNextStartedActivity()) != null);
        assertEquals(EmailShareActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(new File(started[0].getStringExtra("IMAGE_FILE_URL")).length() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void emailThatCannotBeSentTakesTheProgressAwayAndSaysWhy() throws Exception {
        NewResultDetailPagerActivity pager = pagerOn(stored(thisMonth + "-05 08:00:00", 3.5, "kg"));
        pager.findViewById(R.id.ivEmail).performClick();
        idle(200);
        Intent started = shadowOf(pager).getNextStartedActivity();
        File image = new File(started.getStringExtra("IMAGE_FILE_URL"));
        byte[] jpeg = Files.readAllBytes(image.toPath());
        EmailShareActivity email = Robolectric.buildActivity(EmailShareActivity.class, started).setup().get();
        ((EditText) email.findViewById(R.id.et_email)).setText("friend@mail.example");

        // The image is gone by the time send is tapped.
        assertTrue(image.delete());
        email.findViewById(R.id.rlSendBtn).performClick();
        idle(100);
        // With the file missing, the progress dialog is dismissed straight away rather than left
        // up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The toast names the missing file's path.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(image.getPath()));

        // The image is there, but the blob store turns the upload away (its account key has changed).
        Files.write(image.toPath(), jpeg);
        Azurite az = Azurite.start();
        // Altering the account key in the connection string makes the blob store reject the
        // upload's authentication.
        System.setProperty("blob.connection", az.connectionString().replace(Azurite.KEY, Azurite.KEY.replace('E', 'F')));
        try {
            // Clears earlier toasts, so the count below covers only this attempt.
            ShadowToast.reset();
            email.findViewById(R.id.rlSendBtn).performClick();
            // The upload runs in the background, so progress shows first and the test then waits
            // for it to close.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            waitFor("upload failure shown", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, ShadowToast.shownToastCount());
            // On failure the screen stays open so the user can try again, and the outbox shows
            // that no mail was sent.
            assertFalse(email.isFinishing());
            assertTrue(server.outbox.isEmpty());
        } finally {
            az.stop();
            System.clearProperty("blob.connection");
        }
    }

    /** A result screen that a finished test opens, here on a stored reading. */
    private <T extends Activity> T resultScreen(Class<T> screen, TestData data) {
        Intent intent = new Intent(app, screen).putExtra("EXTRA_MODE_TEST_DATA", new Gson().toJson(data));
        T result = Robolectric.buildActivity(screen, intent).setup().get();
        idle(600);
        return result;
    }
}
