/*
 * Drives the settings screen under Robolectric. Each test signs a user into a local API server,
 * builds MainActivity and opens SettingActivity through the side menu. It then checks what a
 * setting changes on other screens, in the phone's database, on the breath meter or on the server.
 * Helpers chain screens by taking the intent each activity records as started and building the
 * next activity from it, so a test walks main, settings, test and result screens in the app's own
 * order. tearDown resets the static state of the Bluetooth helper and the fitness classes between
 * tests.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.addUser;
import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.prepareMainActivity;
import static com.tornevex.ketoscanmini.TestSupport.shown;
import static com.tornevex.ketoscanmini.TestSupport.signIn;
import static com.tornevex.ketoscanmini.TestSupport.signedInMain;
import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.tapMenuItem;
import static com.tornevex.ketoscanmini.TestSupport.text;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.fitness.HistoryClient;
import com.google.gson.JsonObject;
import com.tornevex.ketoscanmini.Activity.DeviceScanActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailActivity;
import com.tornevex.ketoscanmini.Activity.SettingActivity;
import com.tornevex.ketoscanmini.Activity.TestActivity;
import com.tornevex.ketoscanmini.Activity.WebFatsecretActivity;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.standin.ApiServer;
import com.tornevex.ketoscanmini.standin.BreathMeterDevice;
import com.tornevex.ketoscanmini.standin.GoogleFitAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * SettingActivity, opened from MainActivity's menu, with the stand-in API server, breath meter and
 * Google Fit: units, server transfer, volume, reset, CSV export and the health-app sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Owner of every inserted reading, the server's id for this user and the key tearDown deletes
     * by.
     */
    private final String uid = "settings-1";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        prepareMainActivity();
        server = startServer();
        ApiServer.User u = addUser(server, uid, "set@mail.example");
        // Profile values the server returns at sign-in: the home screen starts at 70 kg, and the
        // CSV's third column is the 172.
        u.height = "172";
        u.height_unit = "cm";
        u.weight = "70";
        u.weight_unit = "kg";
        u.bodyfat = "20";
        // Sign-in must succeed before any screen is built, since every test opens MainActivity as
        // already logged in.
        assertTrue(signIn(u.email, u.password));
    }

    @After
    public void tearDown() {
        // The app's DatabaseManager is a static singleton that outlives the test's application.
        new TestDataRepo().delete(uid);
        // BleHelper keeps its connection and pending command in static fields; destroying it and
        // nulling beforecommand keeps one test's device out of the next.
        BleHelper.destroy();
        BleHelper.beforecommand = null;
        // The fitness history and the signed-in fit account are static too and are reset the same
        // way.
        HistoryClient.clear();
        GoogleFitAccount.signOut(app);
        // Stopping also clears the api.address property and the cached ApiClient, as
        // TestSupport.stopServer shows.
        stopServer(server);
    }

    @Test
    public void unitsAndServerTransferChosenInSettingsShapeTheHomeAndResultScreens() {
        // Server transfer starts on so the test can watch the switch go from on to off.
        SharedPreferenceHelper.setServerTransfer(app, true); // turned on earlier
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001").setAmount("5.5").advertise();
        ActivityController<MainActivity> main = connectedMain(device);
        View home = home(main);
        assertEquals("70", text(home, R.id.et_weight));
        assertEquals("kg", text(home, R.id.tv_weight_unit));

        // Settings opens with Main paused, so the changes below reach the home screen only when
        // main.resume() runs.
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.tv_toggle_lb).performClick();
        settings.findViewById(R.id.tv_toggle_ft).performClick();
        ImageView serverSwitch = settings.findViewById(R.id.iv_switch_server_allow);
        // resId reads which drawable the switch shows, which is how its on or off state is
        // checked.
        assertEquals(R.drawable.switch_normal_on, resId(serverSwitch));
        serverSwitch.performClick();
        assertEquals(R.drawable.switch_normal_off, resId(serverSwitch));
        // The ft choice is in shared preferences at once, before the settings screen closes.
        assertEquals("ft", SharedPreferenceHelper.getHeightUnit(app));
        // Resuming Main is the return from settings; the home fragment redraws the weight in the
        // new unit.
        main.resume();

        // 70 kg in lb
        assertEquals("154.3", text(home, R.id.et_weight));
        // The 154.3 above is 70 × 2.20462 ≈ 154.32, shown to one decimal, and the unit label
        // follows the choice.
        assertEquals("lb", text(home, R.id.tv_weight_unit));

        // measure runs start, the popup, the device's countdown and the test screen, and returns
        // the result screen that opens.
        NewResultDetailActivity result = measure(main.get(), device);
        // with server transfer off the result is kept on the phone only
        TestDataRepo repo = new TestDataRepo();
        // Polls in 50 ms clock steps until the one reading is in the local database.
        waitFor("saved result", 50, () -> repo.getTestDataList(app).size() == 1);
        // Two more seconds of looper time give any upload a chance to run, so the null trigger id
        // and empty server list below are not just a race.
        idle(2000);
        assertNull(repo.getTestDataList(app).get(0).getTrigger_id());
        assertTrue(server.results(uid).isEmpty());
        String weightLine = text(result, R.id.tv_result_top_1);
        // The result screen shows the converted weight as well, so the unit choice carries into
        // results.
        assertTrue(weightLine, weightLine.startsWith(app.getString(R.string.weight) + " : 154.3lb"));
        String perHour = text(result, R.id.tv_result_g_hour);
        // With lb chosen, the per-hour figure ends in ounces per hour.
        assertTrue(perHour, perHour.endsWith(" oz/hour"));
    }

    @Test
    public void volumeSliderShowsAndSetsTheDevicesVolume() {
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001").advertise(); // at volume 2
        ActivityController<MainActivity> main = connectedMain(device);
        SettingActivity settings = openSettings(main);
        // The slider is filled from the device after start, so the looper runs 200 ms before it is
        // read.
        idle(200);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llVolume).getVisibility());
        SeekBar seekBar = settings.findViewById(R.id.seekBar);
        // 2 is the level the device advertises with.
        assertEquals(2, seekBar.getProgress());

        seekBar.setProgress(4);
        // Robolectric runs no touch drag, so the end of one is simulated by calling the listener's
        // onStopTrackingTouch directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(200);
        // The new level reaches the device as the written line "C19 4".
        assertTrue(device.written().contains("C19 4"));
        // closed and opened again, the slider shows what the device now reports
        settings.finish();
        main.resume();
        SettingActivity again = openSettings(main);
        idle(200);
        // Reading 4 shows the slider was filled from the device again, not kept from the closed
        // screen.
        assertEquals(4, ((SeekBar) again.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void resetEmptiesTheUsersRecordsOnThePhoneAndTheServer() {
        TestDataRepo repo = new TestDataRepo();
        // Two local rows and two server results, so reset must empty both stores.
        repo.insert(reading(1.5, "2024-01-05 09:30:00"));
        repo.insert(reading(2.5, "2024-01-06 08:00:00"));
        server.results(uid).add(new JsonObject());
        server.results(uid).add(new JsonObject());

        SettingActivity settings = openSettings(signedInMain());
        // Reset shows a confirmation dialog; its message is checked before the positive button is
        // pressed.
        settings.findViewById(R.id.tv_init_btn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ask_init_data), text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The done toast is the signal that both stores can now be checked.
        waitFor("reset notice", 50, () -> app.getString(R.string.done_data_init).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(repo.getTestDataList(app).isEmpty());
        assertTrue(server.results(uid).isEmpty());
    }

    @Test
    public void csvExportWritesOneLinePerReadingWithEmptyFieldsEmptyAndSharesIt() throws Exception {
        TestData full = reading(2.5, "2024-01-06 08:00:00");
        // One reading has every optional field set and the other none, so both a full and an empty
        // CSV row are checked.
        full.setWeight(70);
        full.setWeight_unit("kg");
        full.setBodyfat("21.5");
        // The newline must not split the CSV row; the expected row below has a space in its place.
        full.setComment("after\nrun");
        full.setCalorieplus("300");
        full.setCalorieminus("150");
        full.setCarbohydrate("10");
        full.setProtein("20");
        full.setFat("30");
        TestDataRepo repo = new TestDataRepo();
        repo.insert(full);
        repo.insert(reading(1.5, "2024-01-05 09:30:00"));

        SettingActivity settings = openSettings(signedInMain());
        settings.findViewById(R.id.tv_export_btn).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, so it is
        // unwrapped before checking.
        waitFor("share", 50, () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared under the package name plus ".provider"; the URI's last segment names
        // the file under files/ketoscanMini.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        File csv = new File(app.getFilesDir(), "ketoscanMini/" + uri.getLastPathSegment());
        List<String> lines = Files.readAllLines(csv.toPath());
        // the user has no nickname; the newest reading comes first
        assertEquals(3, lines.size());
        // Columns: empty nickname, email, height, date, time, amount, weight, body fat, comment,
        // then calorie plus, calorie minus, carbohydrate, protein and fat.
        assertEquals(",set@mail.example,172,Jan-06 2024,08:00:00,2.5,70.0,21.5,after run,300,150,10,20,30", lines.get(1));
        // An unset weight prints as 0.0, while unset text fields stay empty.
        assertEquals(",set@mail.example,172,Jan-05 2024,09:30:00,1.5,0.0,,,,,,,", lines.get(2));

        // a comment with commas and quotes stays in its own column
        full.setComment("eggs, bacon and \"bulletproof\" coffee");
        // The stored row is changed in place before exporting again.
        repo.update(full);
        settings.findViewById(R.id.tv_export_btn).performClick();
        waitFor("share again", 50, () -> shadowOf(settings).peekNextStartedActivity() != null);
        send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        lines = Files.readAllLines(new File(app.getFilesDir(), "ketoscanMini/" + uri.getLastPathSegment()).toPath());
        // CSV quoting wraps the field in double quotes and doubles each inner quote, so the commas
        // stay inside one column.
        assertEquals(",set@mail.example,172,Jan-06 2024,08:00:00,2.5,70.0,21.5,"
                + "\"eggs, bacon and \"\"bulletproof\"\" coffee\",300,150,10,20,30", lines.get(1));
    }

    @Test
    public void fatSecretChosenAuthorizedAndReturnedStoresTheServersWeight() {
        // The server's weight differs from the profile's 70 kg, so the stored value shows it was
        // fetched after authorization.
        server.users.get(uid).weight = "81.5";
        server.users.get(uid).weight_unit = "lb";
        SettingActivity settings = openSettings(signedInMain());
        // rb_2 starts the web authorization page for a result.
        chooseSyncApp(settings, R.id.rb_2);
        waitFor("FatSecret page", 50, () -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult web = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(WebFatsecretActivity.class.getName(), web.intent.getComponent().getClassName());
        // receiveResult later matches this request through its intent.
        assertEquals(555, web.requestCode);

        // The page is built from the recorded intent, so it gets the extras settings passed.
        WebFatsecretActivity page = Robolectric.buildActivity(WebFatsecretActivity.class, web.intent).setup().get();
        WebView webView = page.findViewById(R.id.wvContent);
        // The page loads the server's page with the user id as a query parameter.
        assertEquals(server.fatSecretUrl + "?user_id=" + uid, shadowOf(webView).getLastLoadedUrl());
        // A redirect to the authorize callback carrying oauth_verifier is what the page takes as
        // success.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                request("https://app.vendor.example/kmini/fatsecret/oauth/authorize/index.php?oauth_verifier=v1"));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // The page's result is handed back by hand; settings then fetches the user's weight from
        // the server.
        shadowOf(settings).receiveResult(web.intent, Activity.RESULT_OK, null);
        // Stored as the server gave it, 81.5 in lb, with no conversion.
        waitFor("weight", 50, () -> "81.5".equals(SharedPreferenceHelper.getWeightVal(app)));
        assertEquals("lb", SharedPreferenceHelper.getWeightUnitUser(app));
        // The saved sync choice is 2, and the selected icon switches to the matching drawable.
        assertEquals(2, SharedPreferenceHelper.getSyncFitness(app));
        assertEquals(R.drawable.fatsecret, resId(settings.findViewById(R.id.iv_selected_sync_fitness_icon)));
    }

    @Test
    public void googleFitAsksForAnAccountAndStoresItsLatestWeight() {
        SettingActivity settings = openSettings(signedInMain());
        // rb_1, chosen with no fit account signed in, starts an account request for a result.
        chooseSyncApp(settings, R.id.rb_1);
        ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(3200, ask.requestCode);

        // the account is granted Fit access, and Fit holds a weight
        GoogleFitAccount.signIn(app, "set@mail.example");
        // Weights are stamped from the wall clock: 72.5 a minute ago, then 73 one second ago, so
        // 73 is the newest.
        long now = System.currentTimeMillis();
        HistoryClient.insertWeight(now - 60000, 72.5f);
        shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle(100);
        // The float 72.5 is stored as the string "72.5" with kg as its unit.
        assertEquals("72.5", SharedPreferenceHelper.getWeightVal(app));
        assertEquals("kg", SharedPreferenceHelper.getWeightUnitUser(app));
        assertEquals(R.drawable.googlefit, resId(settings.findViewById(R.id.iv_selected_sync_fitness_icon)));

        // chosen again with the account in place, the newest weight is read without asking
        HistoryClient.insertWeight(now - 1000, 73f);
        chooseSyncApp(settings, R.id.rb_1);
        idle(100);
        // With the account already in place, no account request is started.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        // 73f is stored as "73.0", the newer of the two entries.
        assertEquals("73.0", SharedPreferenceHelper.getWeightVal(app));
    }

    /** MainActivity after the scan screen returned the device, connected and ready. */
    private ActivityController<MainActivity> connectedMain(BreathMeterDevice device) {
        ActivityController<MainActivity> main = signedInMain();
        // The scan button on the shown fragment starts the scan screen for a result; its answer is
        // faked with the device's MAC as EXTRA_SELECT_DEVICE.
        shown(main.get()).requireView().findViewById(R.id.tv_scan_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(DeviceScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(main.get()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_SELECT_DEVICE", device.getMac()));
        // A second of looper time lets the connection started from the scan result proceed.
        idle(1000);
        // A message from the device is pushed to the app, and 100 ms more lets it be handled
        // before Main is returned.
        device.send("U01");
        idle(100);
        return main;
    }

    /** Taps the menu's settings entry; Main is paused under the settings screen. */
    private SettingActivity openSettings(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.ivMenu).performClick();
        tapMenuItem(main.get(), R.string.nav_item_setting);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records every start in both lists; clear them for the settings screen's own starts
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
        while (shadowOf(main.get()).getNextStartedActivityForResult() != null) ;
        // Main is paused so a test can later call resume() for the return from settings.
        main.pause();
        // Settings is built from the intent Main started, with its extras.
        return Robolectric.buildActivity(SettingActivity.class, started).setup().get();
    }

    /** Start, the popup's button, the device's countdown and the result screen the test screen opens. */
    private NewResultDetailActivity measure(MainActivity main, BreathMeterDevice device) {
        View home = shown(main).requireView();
        // Start opens a popup whose left button begins the measurement.
        home.findViewById(R.id.tv_start_btn).performClick();
        home.findViewById(R.id.tv_left_btn).performClick();
        idle(200);
        ShadowActivity.IntentForResult test = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TestActivity.class.getName(), test.intent.getComponent().getClassName());
        TestActivity testScreen = Robolectric.buildActivity(TestActivity.class, test.intent).setup().get();
        // Ten seconds of looper time run the countdown until the test screen starts the result
        // screen.
        idle(10000);
        Intent shown = shadowOf(testScreen).getNextStartedActivity();
        assertEquals(NewResultDetailActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(NewResultDetailActivity.class, shown).setup().get();
    }

    /**
     * Opens the health-app sync dialog, checks the given radio button and confirms.
     */
    private static void chooseSyncApp(SettingActivity settings, int button) {
        settings.findViewById(R.id.ll_health_app_sync_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radio_group)).check(button);
        dialog.findViewById(R.id.tv_confirm_btn).performClick();
    }

    private TestData reading(double amount, String time) {
        TestData data = new TestData();
        data.setUser_id(uid);
        data.setDevice_name("KeS Mini 0001");
        data.setTrigger_amount(amount);
        try {
            // Parsed in the default time zone, the one the CSV's date and time columns are
            // expected in.
            data.setTrigger_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
        return data;
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl varies; the other answers describe a main-frame GET redirect with no gesture
        // and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static View home(ActivityController<MainActivity> main) {
        return shown(main.get()).requireView();
    }

    /**
     * Robolectric records the resource a drawable was created from, which gives the drawable id an
     * ImageView shows.
     */
    private static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fatSecretPageRunsScriptsAndTheCallbackSeenByOlderSystemsAlsoClosesIt() {
        SettingActivity settings = openSettings(signedInMain());
        chooseSyncApp(settings, R.id.rb_2);
        waitFor("FatSecret page", 50, () -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult web = shadowOf(settings).getNextStartedActivityForResult();
        WebFatsecretActivity page = Robolectric.buildActivity(WebFatsecretActivity.class, web.intent).setup().get();
        WebView webView = page.findViewById(R.id.wvContent);
        // the sign-in page is driven by scripts
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Below API 24 the WebView hands links to the String overload only.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://app.vendor.example/kmini/fatsecret/oauth/authorize/index.php?oauth_verifier=v1");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The sync choice is 2 here too, though settings never receives the page's result in this
        // test.
        assertEquals(2, SharedPreferenceHelper.getSyncFitness(app));
    }
}
