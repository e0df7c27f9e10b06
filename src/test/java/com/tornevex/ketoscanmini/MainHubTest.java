/*
 * Exercises MainActivity as the hub around a simulated breath meter. The scan fragment hands off
 * to DeviceScanActivity, and the device chosen there is returned by MAC. Frames the device then
 * sends switch the shown fragment between scan, home and calibration. setUp gives every test a
 * profile through UserManager, signedInMain builds a signed-in Main, and shown reports the
 * fragment it currently displays. BleHelper keeps the connection in static state, which is why
 * tearDown destroys it and why a Main built again still sees a device an earlier Main connected.
 * Further tests cover the menu, the double back press and the alarm notification.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.prepareMainActivity;
import static com.tornevex.ketoscanmini.TestSupport.shown;
import static com.tornevex.ketoscanmini.TestSupport.signedInMain;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Activity.BluetoothConnectGuideActivity;
import com.tornevex.ketoscanmini.Activity.DeviceInfoActivity;
import com.tornevex.ketoscanmini.Activity.DeviceScanActivity;
import com.tornevex.ketoscanmini.Activity.Edu0Activity;
import com.tornevex.ketoscanmini.Activity.Edu1Activity;
import com.tornevex.ketoscanmini.Activity.Edu2Activity;
import com.tornevex.ketoscanmini.Activity.Edu3Activity;
import com.tornevex.ketoscanmini.Activity.Edu4Activity;
import com.tornevex.ketoscanmini.Activity.FriendActivity;
import com.tornevex.ketoscanmini.Activity.KetoscanFatSecretGuideActivity;
import com.tornevex.ketoscanmini.Activity.KetoscanLevelGuideActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.Activity.PrivateInfoActivity;
import com.tornevex.ketoscanmini.Activity.ResultListActivity;
import com.tornevex.ketoscanmini.Activity.SettingActivity;
import com.tornevex.ketoscanmini.Activity.TestActivity;
import com.tornevex.ketoscanmini.Activity.WebActivity;
import com.tornevex.ketoscanmini.Activity.WebFullActivity;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.BroadcastReceiver.NotificationBroadcastReceiver;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.fragments.CalibrationFragment2;
import com.tornevex.ketoscanmini.fragments.CalibrationFragment_a;
import com.tornevex.ketoscanmini.fragments.DeviceScanFragment;
import com.tornevex.ketoscanmini.fragments.HomeAFragment;
import com.tornevex.ketoscanmini.fragments.HomeFragment;
import com.tornevex.ketoscanmini.standin.BreathMeterDevice;
import com.tornevex.ketoscanmini.util.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * MainActivity as the hub, with the stand-in breath meter: scan, connect, home by mode, battery,
 * start, calibration, link loss, the menu and the alarm notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MainHubTest {

    private Application app;

    /**
     * prepareMainActivity runs before the profile is stored; Gson turns the JSON into a UserData
     * with weight 70 kg and body fat 20.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prepareMainActivity();
        UserManager.getInstance().setUserData(app, new Gson().fromJson(
                "{\"user_id\":\"u1\",\"weight\":\"70\",\"weight_unit\":\"kg\",\"bodyfat\":\"20\"}", UserData.class));
    }

    /**
     * BleHelper's state is static and outlives the activity, so without this the next test would
     * start with this test's connection and last command.
     */
    @After
    public void tearDown() {
        BleHelper.destroy();
        BleHelper.beforecommand = null;
    }

    /** Taps the scan fragment's button and answers the scan screen with the device, as a tap there does. */
    private static void pick(MainActivity main, BreathMeterDevice device) {
        shown(main).requireView().findViewById(R.id.tv_scan_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(ActivityType.DeviceScan.getValue(), scan.requestCode);
        // The scan screen is answered as if the user chose this device: RESULT_OK with its MAC in
        // EXTRA_SELECT_DEVICE. idle(1000) then gives the connection and subscription time to
        // finish before callers check them.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_SELECT_DEVICE", device.getMac()));
        idle(1000);
    }

    @Test
    public void ketoneDeviceConnectsStartsATestAndLinkLossReturnsToScan() {
        // setBattery takes the level as a char; the first frame the device sends carries it, so
        // batteryStatus reads 3 further down.
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001").setBattery('3').advertise();
        MainActivity main = signedInMain().get();
        assertTrue(shown(main) instanceof DeviceScanFragment);

        pick(main, device);
        assertTrue(device.isSubscribed());
        // With this device name the app stores KETO and shows HomeFragment; the alcohol device in
        // the next test gets ALCO and HomeAFragment.
        assertEquals("KETO", SharedPreferenceHelper.getAlcoKeto(app));
        assertTrue(shown(main) instanceof HomeFragment);
        TextView start = shown(main).requireView().findViewById(R.id.tv_start_btn);
        // Being connected is not enough: start stays unclickable until the device sends its first
        // frame.
        assertFalse(start.isClickable());

        // a frame from the device carries the battery level and readies the start button
        device.send("U01");
        idle(100);
        assertEquals(3, BaseApplication.batteryStatus);
        assertTrue(start.isClickable());

        // Start opens the popup whose left button sends the start command; exactly one write, the
        // whole C20 line, reaches the device.
        start.performClick();
        shown(main).requireView().findViewById(R.id.tv_left_btn).performClick();
        idle(200);
        assertEquals(Arrays.asList("C20 TEST,START"), device.written());
        ShadowActivity.IntentForResult test = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TestActivity.class.getName(), test.intent.getComponent().getClassName());
        // the rest of the countdown opens no second test screen
        idle(5000);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Losing the link returns Main to the scan fragment without any tap.
        device.dropLink();
        idle(100);
        assertTrue(shown(main) instanceof DeviceScanFragment);
    }

    @Test
    public void alcoholDeviceShowsItsScreensAndAMainOpenedAgainHearsTheLinkLoss() {
        BreathMeterDevice device = new BreathMeterDevice("KeS Alco 0001").advertise();
        ActivityController<MainActivity> first = signedInMain();
        pick(first.get(), device);
        assertEquals("ALCO", SharedPreferenceHelper.getAlcoKeto(app));
        assertTrue(shown(first.get()) instanceof HomeAFragment);
        // A T02 frame with a payload switches the alcohol home to its calibration fragment.
        device.send("T02", "5");
        idle(100);
        assertTrue(shown(first.get()) instanceof CalibrationFragment_a);

        // back out of Main with the device still connected, then open the app again
        first.pause().stop().destroy();
        // This Main is built after the first one was destroyed and is never given a device, yet it
        // shows HomeAFragment, because the connection held by BleHelper outlived the first Main.
        MainActivity again = signedInMain().get();
        assertTrue(shown(again) instanceof HomeAFragment);
        // The link loss has to reach the new Main, not only the destroyed one.
        device.dropLink();
        idle(100);
        assertTrue(shown(again) instanceof DeviceScanFragment);
    }

    @Test
    public void calibrationFramesShowTheCalibrationScreenUntilDone() {
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001").setBattery('2').advertise();
        MainActivity main = signedInMain().get();
        pick(main, device);

        // A U13 frame opens the calibration screen; its battery icon follows the level 2 set on
        // the device, and for this payload the exceeded count ends with 15/20.
        device.send("U13", "1,320,305");
        idle(100);
        assertTrue(shown(main) instanceof CalibrationFragment2);
        ImageView battery = shown(main).requireView().findViewById(R.id.iv_battery);
        assertEquals(R.drawable.battery_02_white, shadowOf(battery.getDrawable()).getCreatedFromResId());
        TextView count = shown(main).requireView().findViewById(R.id.tv_exceeded_count);
        assertTrue(count.getText().toString().endsWith(" 15/20"));

        // U14 puts its payload into the refill text unchanged.
        device.send("U14", "12");
        idle(100);
        assertEquals("12", ((TextView) shown(main).requireView().findViewById(R.id.tv_refill_importance)).getText().toString());

        // U15 ends calibration, and the home fragment returns.
        device.send("U15");
        idle(100);
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void everyMenuEntryOpensItsScreen() {
        MainActivity main = signedInMain().get();
        main.findViewById(R.id.ivMenu).performClick();
        LinearLayout menu = main.findViewById(R.id.ll_menu);
        // Listed in the order of the menu's children; the menu holds one more child after them,
        // which is used at the end to finish Main.
        List<Class<?>> screens = Arrays.asList(DeviceInfoActivity.class, ResultListActivity.class,
                PrivateInfoActivity.class, SettingActivity.class, FriendActivity.class,
                KetoscanLevelGuideActivity.class, KetoscanFatSecretGuideActivity.class,
                BluetoothConnectGuideActivity.class, Edu0Activity.class, Edu1Activity.class, Edu2Activity.class,
                Edu3Activity.class, Edu4Activity.class, WebFullActivity.class, WebActivity.class);
        assertEquals(screens.size() + 1, menu.getChildCount());
        for (int i = 0; i < screens.size(); i++) {
            // Every choice hides the menu, so it is opened again before each entry after the
            // first.
            if (i > 0) main.findViewById(R.id.ivMenu).performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            menu.getChildAt(i).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            // The entry's own text is the failure message, so a failure names the entry that
            // opened the wrong screen.
            assertEquals(((TextView) menu.getChildAt(i)).getText().toString(),
                    screens.get(i).getName(), started.getComponent().getClassName());
            // a choice closes the menu, so the home shows on coming back
            assertEquals(View.GONE, menu.getVisibility());
        }
        main.findViewById(R.id.ivMenu).performClick();
        menu.getChildAt(screens.size()).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aFirstBackOnlyHintsAndASecondWithinTwoSecondsCloses() {
        MainActivity main = signedInMain().get();
        // The first press only shows the hint toast; the second, made right after it, finishes
        // Main.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(main.getString(R.string.main_back_pressed), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void alarmNotificationBringsTheExistingMainToTheFront() {
        ActivityController<MainActivity> controller = signedInMain();
        MainActivity main = controller.get();
        Fragment before = shown(main);

        // The receiver posts the alarm notification; an empty Intent is enough for it. The tap
        // target is then read from the notification's content PendingIntent.
        new NotificationBroadcastReceiver().onReceive(app, new Intent());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        // Masking with the three flags checks that all of them are set while ignoring any others
        // the intent carries.
        assertEquals(flags, tap.getFlags() & flags);

        // newIntent on the same controller delivers the tap to the running instance, as the flags
        // ask; assertSame proves that Main was not recreated and kept its fragment.
        controller.pause().newIntent(tap).resume();
        assertSame(main, controller.get());
        // The extra is read through getIntent, so Main must have taken the delivered intent as its
        // own.
        assertTrue(main.getIntent().getBooleanExtra("IS_NOTI", false));
        assertSame(before, shown(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void calibrationCountSentAgainWhileMainIsInTheBackgroundShowsOnReturn() {
        BreathMeterDevice device = new BreathMeterDevice("KeS Alco 0001").advertise();
        ActivityController<MainActivity> controller = signedInMain();
        MainActivity main = controller.get();
        pick(main, device);
        device.send("T02", "5");
        idle(100);
        assertTrue(shown(main) instanceof CalibrationFragment_a);

        // the user switches to another app; the device goes on counting
        controller.pause().stop();
        // This frame arrives while Main is stopped; after the restart the calibration screen must
        // show the new count 4, not the 5 from before.
        device.send("T02", "4");
        idle(100);
        controller.restart().resume();
        idle(100);
        assertTrue(shown(main) instanceof CalibrationFragment_a);
        assertEquals("4", ((TextView) shown(main).requireView().findViewById(R.id.tv_refill_importance)).getText().toString());
    }

    @Test
    public void serviceCenterAskedOfflineDuringCalibrationTellsOfTheNetworkAfterCalibrationEnds() {
        // no server answers at this address
        System.setProperty("api.address", "http://127.0.0.1:1/");
        ApiClient.clear();
        try {
            BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001").advertise();
            MainActivity main = signedInMain().get();
            pick(main, device);
            device.send("U13", "1,320,305");
            idle(100);
            assertTrue(shown(main) instanceof CalibrationFragment2);

            // the device ends the calibration before the request has failed
            shown(main).requireView().findViewById(R.id.tv_service_center_btn).performClick();
            device.send("U15");
            // The toast is awaited after U15, so the failed request must still be reported once
            // calibration has ended and the home fragment shows.
            waitFor("network notice", 50, () -> app.getString(R.string.check_network).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(shown(main) instanceof HomeFragment);
        } finally {
            System.clearProperty("api.address");
            ApiClient.clear();
        }
    }
}
