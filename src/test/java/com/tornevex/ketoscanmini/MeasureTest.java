/*
 * Drives whole breath tests through the app. A user signs in, and a simulated meter is connected
 * through the same scan hand-off Main uses. The test then goes from the home screen's start
 * through the test screen's countdown and blow phases to the result screen. It checks the local
 * TestDataRepo row and what ApiServer received. Time advances only through idle, so each step's
 * timing is part of what is tested. Other tests build TestActivity or TestaActivity directly after
 * connect and feed frames for sensor errors, self mode and power off, and one table checks
 * NewResultConvertModel's ketone levels.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.addUser;
import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.prepareMainActivity;
import static com.tornevex.ketoscanmini.TestSupport.shown;
import static com.tornevex.ketoscanmini.TestSupport.signedInMain;
import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.text;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.tornevex.fastble.callback.BleGattCallback;
import com.tornevex.fastble.data.BleDevice;
import com.tornevex.fastble.exception.BleException;
import com.tornevex.ketoscanmini.Activity.DeviceScanActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailaActivity;
import com.tornevex.ketoscanmini.Activity.TestActivity;
import com.tornevex.ketoscanmini.Activity.TestaActivity;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Model.NewResultConvertModel;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.fragments.BlowFragment;
import com.tornevex.ketoscanmini.fragments.BlowSelfModeFragment;
import com.tornevex.ketoscanmini.fragments.HomeAFragment;
import com.tornevex.ketoscanmini.fragments.HomeFragment;
import com.tornevex.ketoscanmini.fragments.TriggerWaitFragment;
import com.tornevex.ketoscanmini.standin.ApiServer;
import com.tornevex.ketoscanmini.standin.BreathMeterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Ketone and alcohol breath tests with the stand-in meter and API server: from the home screen's
 * start through the test screen to the saved and uploaded result, and the device's error, exit
 * and self-mode frames on the test screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    private Application app;
    private ApiServer server;
    /**
     * Set by the sign-in helpers; it stays null in tests that sign nobody in, and then tearDown
     * deletes nothing.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Main is prepared before the server starts; each test then signs in or connects as it
        // needs.
        prepareMainActivity();
        server = startServer();
    }

    @After
    public void tearDown() {
        // The app's DatabaseManager is a static singleton that outlives the test's application.
        if (userId != null) new TestDataRepo().delete(userId);
        // BleHelper is static as well, so its connection and last command are cleared for the next
        // test.
        BleHelper.destroy();
        BleHelper.beforecommand = null;
        stopServer(server);
    }

    @Test
    public void ketoneTestFromTheStartButtonIsShownSavedAndUploaded() {
        // a new user: no weight or body fat anywhere, so the home screen starts with empty fields
        String uid = signIn("kim@mail.example");
        // The device will report 5.5 as the measured amount; the result screen, the local row and
        // the upload all show that value.
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001").setAmount("5.5").advertise();
        MainActivity main = connectedMain(device);
        View home = shown(main).requireView();
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("", ((TextView) home.findViewById(R.id.et_weight)).getText().toString());
        // Server transfer is switched on here, before the start, so the finished test is sent to
        // the server and can be checked at the end.
        tapSwitch(home.findViewById(R.id.sc_enable_server_transfer));

        // start, then the popup's "don't show again" box and its button send C20
        home.findViewById(R.id.tv_start_btn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_start_alarm).getVisibility());
        home.findViewById(R.id.ll_agree_terms).performClick();
        home.findViewById(R.id.tv_left_btn).performClick();
        // Ticking ll_agree_terms stores the don't-show-again choice once the popup's button is
        // pressed.
        assertTrue(SharedPreferenceHelper.isNotOpenPopup(app));
        // startedTest checks that C20 TEST,START was the first write and that Main opened
        // TestActivity with REQUEST_TEST.
        TestActivity test = startedTest(main, device, "C20 TEST,START", TestActivity.class);

        idle(1000);
        Fragment wait = content(test);
        assertTrue(wait instanceof TriggerWaitFragment);
        // One second into the test screen the wait fragment shows a count of 2; six seconds later
        // the blow fragment has replaced it.
        assertEquals("2", ((TextView) wait.requireView().findViewById(R.id.tv_count)).getText().toString());
        idle(6000);
        assertTrue(content(test) instanceof BlowFragment);
        // The dialog showing at this point is the stop-breath dialog, recognised by its
        // tv_confirm; one more second closes it, and the progress bar appears.
        Dialog stopBreath = ShadowDialog.getLatestDialog();
        assertTrue(stopBreath.isShowing());
        assertNotNull(stopBreath.findViewById(R.id.tv_confirm));
        idle(1000);
        assertFalse(stopBreath.isShowing());
        assertEquals(View.VISIBLE, test.findViewById(R.id.rl_progressBar).getVisibility());

        idle(1000);
        // One second after that the test screen has finished and opened the ketone result screen,
        // nine idled seconds after it was built (1 + 6 + 1 + 1).
        assertTrue(test.isFinishing());
        Intent shown = shadowOf(test).getNextStartedActivity();
        assertEquals(NewResultDetailActivity.class.getName(), shown.getComponent().getClassName());
        NewResultDetailActivity result = Robolectric.buildActivity(NewResultDetailActivity.class, shown).setup().get();
        TestDataRepo repo = new TestDataRepo();
        // The wait needs a single row that also has a trigger_id, the same id the server stored,
        // so both the save and the upload have run.
        waitFor("saved result", 50, () -> repo.getTestDataList(app).size() == 1 && repo.getTestDataList(app).get(0).getTrigger_id() != null);
        idle(2000);

        assertEquals("5.5", text(result, R.id.tv_result_ppm));
        // 5.5 ppm lies between 1 and 10, where the level is the whole-number part, so it reads as
        // level 5 with the level-5 title.
        assertEquals(app.getString(R.string.label_level) + " 5", text(result, R.id.tv_result_level));
        assertEquals(app.getString(R.string.result_msg_level_5_title), text(result, R.id.tv_result_word_1));
        // no weight and a body fat of 0.0: the weight / body-fat line stays hidden
        assertEquals(View.GONE, result.findViewById(R.id.tv_result_top_1).getVisibility());

        // The row keeps the exact amount and the device's advertised name.
        TestData row = repo.getTestDataList(app).get(0);
        assertEquals(5.5, row.getTrigger_amount(), 1e-6);
        assertEquals("KeS Mini 0001", row.getDevice_name());
        List<JsonObject> uploaded = server.results(uid);
        assertEquals(1, uploaded.size());
        assertEquals(5.5, uploaded.get(0).get("trigger_amount").getAsDouble(), 1e-6);
        assertEquals(uploaded.get(0).get("trigger_id").getAsString(), row.getTrigger_id());
    }

    @Test
    public void alcoholTestInTheChosenUnitIsShownSavedAndUploaded() {
        String uid = signIn("lee@mail.example");
        BreathMeterDevice device = new BreathMeterDevice("KeS Alco 0002").setAmount("0.25").advertise();
        MainActivity main = connectedMain(device);
        View home = shown(main).requireView();
        assertTrue(shown(main) instanceof HomeAFragment);
        tapSwitch(home.findViewById(R.id.sc_enable_server_transfer));
        // The unit box opens a dialog; choosing mg/L there changes the box's text at once.
        home.findViewById(R.id.ll_spinner_box).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_spinner_mgl).performClick();
        assertEquals("mg/L", ((TextView) home.findViewById(R.id.tv_spinner_text)).getText().toString());

        home.findViewById(R.id.tv_start_btn).performClick();
        // For the alcohol start the tap alone sends A05 3 as the first write and opens
        // TestaActivity; no popup button is pressed.
        TestaActivity test = startedTest(main, device, "A05 3", TestaActivity.class);
        // Nine idled seconds carry the alcohol test through to the result screen.
        idle(9000);
        assertTrue(test.isFinishing());
        Intent shown = shadowOf(test).getNextStartedActivity();
        assertEquals(NewResultDetailaActivity.class.getName(), shown.getComponent().getClassName());
        NewResultDetailaActivity result = Robolectric.buildActivity(NewResultDetailaActivity.class, shown).setup().get();
        TestDataRepo repo = new TestDataRepo();
        waitFor("saved result", 50, () -> repo.getTestDataList(app).size() == 1 && repo.getTestDataList(app).get(0).getTrigger_id() != null);
        idle(1000);

        assertEquals("0.25", text(result, R.id.tv_result_ppm));
        assertEquals("mg/L", text(result, R.id.tv_unit_ppm));
        TestData row = repo.getTestDataList(app).get(0);
        assertEquals(0.25, row.getTrigger_amount(), 1e-6);
        // The local row keeps the chosen unit as the text mg/L, while the upload carries the same
        // choice as unit3.
        assertEquals("mg/L", row.getWeight_unit());
        List<JsonObject> uploaded = server.results(uid);
        assertEquals(1, uploaded.size());
        assertEquals(0.25, uploaded.get(0).get("trigger_amount").getAsDouble(), 1e-6);
        assertEquals("unit3", uploaded.get(0).get("weight_unit").getAsString());
        assertEquals(uploaded.get(0).get("trigger_id").getAsString(), row.getTrigger_id());

        // leaving right after the result asks to wait for the device
        result.getOnBackPressedDispatcher().onBackPressed();
        // The back press is refused with a dialog telling the user to wait for the device.
        assertEquals(app.getString(R.string.msg_ready_device), message(ShadowDialog.getLatestDialog()));
        assertFalse(result.isFinishing());
    }

    @Test
    public void sensorErrorShowsTheErrorDialogAndItsCloseHoldsInBothTestScreens() {
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001").advertise();
        // connect links the device through BleHelper alone, with no Main, so the mode is stored by
        // hand before TestActivity is built.
        connect(device);
        SharedPreferenceHelper.setAlcoKeto(app, "KETO");
        ActivityController<TestActivity> keto = Robolectric.buildActivity(TestActivity.class).setup();
        closeSensorError(keto.get(), device, 'U');
        // The ketone screen is torn down before the alcohol screen is built, so the second run has
        // only one test screen alive. Ketone frames start with U and alcohol frames with T.
        keto.pause().stop().destroy();
        closeSensorError(Robolectric.buildActivity(TestaActivity.class).setup().get(), device, 'T');
    }

    @Test
    public void selfModeTimeRequestAndPowerOffOnTheKetoneTestScreen() {
        // In self mode the device's answers move the test screen into its self-mode flow.
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001").setSelfMode(true).advertise();
        connect(device);
        SharedPreferenceHelper.setAlcoKeto(app, "KETO");
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();

        // the home screen's start command; the device answers in self mode
        BleHelper.requestCommand("C20");
        // 1.2 s after the command the wait fragment reports self mode; 2 s later
        // BlowSelfModeFragment is shown.
        idle(1200);
        assertTrue(((TriggerWaitFragment) content(test)).isSelfMode());
        idle(2000);
        assertTrue(content(test) instanceof BlowSelfModeFragment);

        // a time request is answered with the phone's time
        device.send("U16");
        idle(100);
        // The app's reply is the last write; it must start with S16 and a space.
        String answer = device.written().get(device.written().size() - 1);
        assertTrue(answer, answer.startsWith("S16 "));
        // substring(4) drops S16 and the space; the rest parses as yyMMddHHmmss and must lie
        // within five seconds of now.
        Date sent = parse(answer.substring(4));
        assertTrue(answer, Math.abs(sent.getTime() - new Date().getTime()) < 5000);

        // in self mode the result stays on the device
        idle(7000);
        assertNull(shadowOf(test).getNextStartedActivity());
        assertFalse(test.isFinishing());

        // U20 with OFF shows the device-off dialog, and its positive button finishes the test
        // screen.
        device.send("U20", "OFF");
        idle(100);
        AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_device_off), message(off));
        off.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(test.isFinishing());
    }

    @Test
    public void ketoneLevelAndMessageChangeAtEachThreshold() {
        NewResultConvertModel model = new NewResultConvertModel(app);
        String level = app.getString(R.string.label_level);
        // Each row holds ppm, expected level, label and message. Below 1 the level is 0, from 1 to
        // under 10 it is the whole-number part, and 10 through 40 stays at 10. 40.5 and 60 are
        // both 11 with the caution label, and 60.5 is 12 with the danger label.
        Object[][] cases = {
                {0.99f, 0, level + " 0", R.string.result_msg_level_0},
                {1f, 1, level + " 1", R.string.result_msg_level_1},
                {9.99f, 9, level + " 9", R.string.result_msg_level_9},
                {10f, 10, level + " 10", R.string.result_msg_level_10},
                {40f, 10, level + " 10", R.string.result_msg_level_10},
                {40.5f, 11, app.getString(R.string.label_level_caution), R.string.result_msg_level_caution},
                {60f, 11, app.getString(R.string.label_level_caution), R.string.result_msg_level_caution},
                {60.5f, 12, app.getString(R.string.label_level_danger), R.string.result_msg_level_danger},
        };
        for (Object[] c : cases) {
            model.setData((float) c[0]);
            // Every assertion message names the ppm, so a failing row can be told apart.
            String at = "ppm " + c[0];
            // c[1] is a boxed Integer, so getLevel's value is boxed too and compared with equals.
            assertEquals(at, c[1], model.getLevel());
            assertEquals(at, c[2], model.getLevelString());
            assertEquals(at, app.getString((int) c[3]), model.getPpmResultMsg());
        }
    }

    /** Sensor error, close, the device restarts its countdown, the same error again stays closed. */
    private void closeSensorError(FragmentActivity test, BreathMeterDevice device, char p) {
        // p supplies the prefix, U for the ketone screen and T for the alcohol one; 09 raises the
        // sensor error fragment tagged ERROR_FRAGMENT.
        device.send(p + "09");
        idle(100);
        Fragment error = test.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT");
        assertNotNull(error);
        assertTrue(((DialogFragment) error).getDialog().isShowing());
        assertEquals(app.getString(R.string.error_sensor), ((TextView) error.requireView().findViewById(R.id.tv_title)).getText().toString());
        error.requireView().findViewById(R.id.tv_close).performClick();
        idle(100);
        // Closing removes the fragment itself, not just its dialog.
        assertNull(test.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT"));

        device.send(p + "03", "0,3");
        device.send(p + "09");
        idle(100);
        assertNull(test.getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT"));
    }

    /** Signs a new user in as SignInActivity does; returns the user id. */
    private String signIn(String email) {
        // The user id is built from the email, so each test's user is distinct; the returned
        // account carries the password used next.
        ApiServer.User u = addUser(server, "measure-" + email, email);
        TestSupport.signIn(u.email, u.password);
        // Kept so tearDown can delete this user's stored rows.
        userId = u.user_id;
        return u.user_id;
    }

    /** MainActivity after the scan screen returned the device, connected, with a frame that readies the start. */
    private MainActivity connectedMain(BreathMeterDevice device) {
        MainActivity main = signedInMain().get();
        shown(main).requireView().findViewById(R.id.tv_scan_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_SELECT_DEVICE", device.getMac()));
        idle(1000);
        // Alcohol devices, whose names contain Alco, get T01 and the others U01; either frame
        // readies the start button, as checked next.
        device.send(device.getName().contains("Alco") ? "T01" : "U01");
        idle(100);
        assertTrue(shown(main).requireView().findViewById(R.id.tv_start_btn).isClickable());
        return main;
    }

    /** The start command went out and the first countdown frame made Main open the test screen. */
    private <T extends Activity> T startedTest(MainActivity main, BreathMeterDevice device, String command, Class<T> screen) {
        // 200 ms lets the start command go out and the device's first countdown frame reach Main.
        idle(200);
        // get(0) requires the start command to be the first thing written since connecting.
        assertEquals(command, device.written().get(0));
        ShadowActivity.IntentForResult test = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), test.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_TEST, test.requestCode);
        return Robolectric.buildActivity(screen, test.intent).setup().get();
    }

    private void connect(BreathMeterDevice device) {
        // BleHelper is initialised with the application for both arguments, then connected
        // straight to the device's MAC.
        BleHelper.init(app, app);
        BleHelper.connectDevice(device.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // A failed connection raises an AssertionError with the library's description; the
                // other callbacks do nothing, and isSubscribed confirms the link after the idle.
                throw new AssertionError(exception.getDescription());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }

            @Override
            public void onDisConnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }
        });
        idle(1000);
        assertTrue(device.isSubscribed());
    }

    /** The switch saves only a pressed change, as from a finger. */
    private static void tapSwitch(View view) {
        // The pressed state is cleared afterwards, so the view does not stay pressed for later
        // taps.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    private static Fragment content(FragmentActivity test) {
        // rlContent is the container the test screens fill with their phase fragments.
        return test.getSupportFragmentManager().findFragmentById(R.id.rlContent);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Wraps the checked ParseException in an AssertionError, so the parse can sit inside a test
     * expression.
     */
    private static Date parse(String yyMMddHHmmss) {
        try {
            return new SimpleDateFormat("yyMMddHHmmss").parse(yyMMddHHmmss);
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sensorErrorServiceButtonOfflineClosesTheTestScreenAndTellsOfTheNetwork() {
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001").advertise();
        connect(device);
        SharedPreferenceHelper.setAlcoKeto(app, "KETO");
        ActivityController<TestActivity> keto = Robolectric.buildActivity(TestActivity.class).setup();
        // U09 raises the sensor error fragment, whose tv_as button carries the service-centre
        // label.
        device.send("U09");
        idle(100);
        Fragment error = keto.get().getSupportFragmentManager().findFragmentByTag("ERROR_FRAGMENT");
        TextView service = error.requireView().findViewById(R.id.tv_as);
        assertEquals(app.getString(R.string.nav_item_service_center), service.getText().toString());

        // no server answers at this address; the test screen closes before the request fails
        System.setProperty("api.address", "http://127.0.0.1:1/");
        // The address is changed only after the error appears, so only the service request sees
        // the unreachable address.
        ApiClient.clear();
        service.performClick();
        // The tap finishes the test screen at once, before any network reply.
        assertTrue(keto.get().isFinishing());
        keto.pause().stop().destroy();
        waitFor("network notice", 50, () -> app.getString(R.string.check_network).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startSavesTheTypedWeightAndRefusesTextThatIsNoNumber() {
        // a profile weight but no body fat
        ApiServer.User u = addUser(server, "measure-choi", "choi@mail.example");
        // Weight and unit are set on the server account before sign-in, so they reach the home
        // screen; body fat is left unset and shows empty.
        u.weight = "70";
        u.weight_unit = "kg";
        TestSupport.signIn(u.email, u.password);
        userId = u.user_id;
        MainActivity main = connectedMain(new BreathMeterDevice("KeS Mini 0001").advertise());
        View home = shown(main).requireView();
        EditText weight = home.findViewById(R.id.et_weight);
        assertEquals("70", weight.getText().toString());
        assertEquals("", text(home, R.id.et_bodyfat));

        // A lone dot is no number: start shows the weight error, keeps the popup hidden and leaves
        // the stored weight at 70.
        weight.setText(".");
        home.findViewById(R.id.tv_start_btn).performClick();
        assertEquals(app.getString(R.string.private_fault_msg_weight), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.layout_start_alarm).getVisibility());
        assertEquals("70", SharedPreferenceHelper.getWeightVal(app));

        // A valid weight is saved on start and the popup opens; the empty body fat is saved as
        // 0.0.
        weight.setText("72.5");
        home.findViewById(R.id.tv_start_btn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_start_alarm).getVisibility());
        assertEquals("72.5", SharedPreferenceHelper.getWeightVal(app));
        assertEquals("0.0", SharedPreferenceHelper.getBodyFat(app));
    }

    @Test
    public void storedBodyFatWithACommaShowsWithoutAWeightAndStartKeepsIt() {
        // a new user (no weight anywhere) whose stored body fat has a decimal comma
        signIn("han@mail.example");
        // A decimal comma in the stored body fat is shown with a dot, and start saves 20.5; the
        // empty weight is saved as 0.0.
        SharedPreferenceHelper.setBodyFat(app, "20,5");
        MainActivity main = connectedMain(new BreathMeterDevice("KeS Mini 0001").advertise());
        View home = shown(main).requireView();
        assertEquals("", text(home, R.id.et_weight));
        assertEquals("20.5", text(home, R.id.et_bodyfat));

        home.findViewById(R.id.tv_start_btn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_start_alarm).getVisibility());
        assertEquals("0.0", SharedPreferenceHelper.getWeightVal(app));
        assertEquals("20.5", SharedPreferenceHelper.getBodyFat(app));
    }
}
