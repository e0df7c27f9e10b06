/*
 * Robolectric tests that drive the scan, device info and firmware update screens against an
 * in-process ApiServer and BreathMeterDevice objects. They check what the meter is sent, what the
 * screens show and which service is started. setUp builds every test from the same base:
 * MainActivity prepared, GPS on, user u1 stored and a fresh server running. tearDown clears the
 * static BLE state and the BleScan singleton. The helpers build on one another: connected() picks
 * a meter through the result of Main's scan button, deviceInfo() opens the info screen from Main's
 * menu, and confirmUpdate() uses both to reach the point where the meter is sent "C99 DFU".
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.prepareMainActivity;
import static com.tornevex.ketoscanmini.TestSupport.shown;
import static com.tornevex.ketoscanmini.TestSupport.signedInMain;
import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.tapMenuItem;
import static com.tornevex.ketoscanmini.TestSupport.text;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Activity.DeviceInfoActivity;
import com.tornevex.ketoscanmini.Activity.DeviceScanActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.DB.DatabaseManager;
import com.tornevex.ketoscanmini.DB.DeviceInfo;
import com.tornevex.ketoscanmini.DB.DeviceRepo;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.BleScan;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.Service.DfuService;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The device screens with the stand-in breath meter and API server: the scan list and its pick,
 * device info and the custom name, and the firmware update up to the start of the DFU service.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private Application app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prepareMainActivity();
        // GPS is switched on in the shadow LocationManager before any screen is built, so screens
        // start with location enabled; the location test later changes only the network provider.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only user_id is set, and it is "u1"; DeviceInfo rows inserted by the tests use the same
        // id so they belong to this user.
        UserManager.getInstance().setUserData(app, new Gson().fromJson("{\"user_id\":\"u1\"}", UserData.class));
        // Each test gets its own server, whose public fields (firmwareVersion, firmwareZip,
        // dfuFwversion) the tests set and read.
        server = startServer();
    }

    @After
    public void tearDown() {
        // BLE statics are reset here so that no helper and no beforecommand value is left for the
        // next test.
        BleHelper.destroy();
        BleHelper.beforecommand = null;
        // BleScan is a singleton that keeps the first scanner it was given.
        ReflectionHelpers.setStaticField(BleScan.class, "bleScan", null);
        stopServer(server);
    }

    /** Opens the scan screen from Main's scan button, as the app does. */
    private static ActivityController<DeviceScanActivity> scanScreen(MainActivity main) {
        shown(main).requireView().findViewById(R.id.tv_scan_btn).performClick();
        // Robolectric records the for-result start instead of launching it, so the scan screen is
        // built by hand from the recorded intent.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(DeviceScanActivity.class, scan.intent).setup();
    }

    /** The scan screen opened while connected (Main then shows home, not the scan button). */
    private static ActivityController<DeviceScanActivity> scanScreenOver(MainActivity main) {
        ActivityController<DeviceScanActivity> scan =
                Robolectric.buildActivity(DeviceScanActivity.class, new Intent(main, DeviceScanActivity.class)).setup();
        // One second of looper time lets the scan run and fill the list before rows are read.
        idle(1000);
        return scan;
    }

    private static TextView row(DeviceScanActivity scan, int position) {
        RecyclerView list = scan.findViewById(R.id.recyclerView);
        // Position is a child index of the RecyclerView, so only laid-out rows can be read; the
        // tests read this view for the shown name, not a MAC.
        return list.getChildAt(position).findViewById(R.id.tvMacAddress);
    }

    /** Main with the device connected, as a pick on the scan screen leaves it. */
    private MainActivity connected(BreathMeterDevice device) {
        MainActivity main = signedInMain().get();
        shown(main).requireView().findViewById(R.id.tv_scan_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The scan screen's answer is simulated with the same EXTRA_SELECT_DEVICE key that the
        // first test shows the scan screen sets.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_SELECT_DEVICE", device.getMac()));
        idle(1000);
        // Subscription is checked here, so every caller starts from a meter that is fully
        // connected.
        assertTrue(device.isSubscribed());
        return main;
    }

    /** Opens device info from Main's menu and lets the device answer. */
    private static ActivityController<DeviceInfoActivity> deviceInfo(MainActivity main) {
        main.findViewById(R.id.ivMenu).performClick();
        tapMenuItem(main, R.string.nav_item_device_info);
        ActivityController<DeviceInfoActivity> info =
                Robolectric.buildActivity(DeviceInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Two seconds let the info screen send its command sequence and receive the meter's
        // replies.
        idle(2000);
        return info;
    }

    @Test
    public void scanListsAnAdvertisingMeterByItsStoredNameAndATapReturnsItsMac() {
        // switched on before the app opens: it advertises again and again until connected
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001", "C0:FF:EE:00:12:01").advertise();
        // A stored custom name for this user and MAC; the list must show it instead of the
        // advertised name.
        new DeviceRepo().insert(new DeviceInfo("u1", device.getName(), device.getMac(), "Kitchen meter"));
        DeviceScanActivity scan = scanScreen(signedInMain().get()).get();
        idle(1000);

        assertEquals(1, ((RecyclerView) scan.findViewById(R.id.recyclerView)).getChildCount());
        assertEquals("Kitchen meter", row(scan, 0).getText().toString());
        ((RecyclerView) scan.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The picked row returns the meter's MAC, which is what connected() feeds back into Main.
        assertEquals(device.getMac(), shadowOf(scan).getResultIntent().getStringExtra("EXTRA_SELECT_DEVICE"));
    }

    @Test
    public void deviceInfoShowsTheMetersRepliesAndARenameIsKept() {
        // D04 replies carry no index: the base-month reply (C04 2) would overwrite the calibration date.
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001", "C0:FF:EE:00:11:01").answer("C04 2").advertise();
        MainActivity main = connected(device);
        ActivityController<DeviceInfoActivity> first = deviceInfo(main);
        DeviceInfoActivity info = first.get();
        // The exact commands and their order, as recorded by the device.
        assertEquals(Arrays.asList("C01 INFORMATION", "C03 0", "C03 1", "C03 2", "C04 0", "C04 2", "C06 CAL,CHECK"),
                device.written());
        assertEquals("KETOSCAN MINI", text(info, R.id.tvDeviceName));
        assertEquals("1.0", text(info, R.id.tvCurrentFirmwareVer));
        assertEquals("Jan-15 2024", text(info, R.id.tvCorrectionDate));
        assertEquals("17", text(info, R.id.tvCorrectionCount));   // usable 20 less 3 since calibration
        assertEquals("KeS Mini 0001", text(info, R.id.etConnectedDeviceName));

        // Opening the screen stores no name: the scan list shows the connected meter highlighted, by its own name.
        ActivityController<DeviceScanActivity> scan = scanScreenOver(main);
        // No custom name is stored, so the row shows a name taken from the meter; the text colour
        // is what marks it as connected.
        assertEquals("ketoscan mini 0001", row(scan.get(), 0).getText().toString());
        assertEquals(Color.WHITE, row(scan.get(), 0).getCurrentTextColor());
        scan.pause().stop().destroy();

        ((TextView) info.findViewById(R.id.etConnectedDeviceName)).setText("Kitchen meter");
        first.pause().stop().destroy();
        assertEquals("Kitchen meter", text(deviceInfo(main).get(), R.id.etConnectedDeviceName));
    }

    /** A "keto" meter on firmware 1.0 with 1.1 on the server: device info offers the update; confirm it. */
    private DeviceInfoActivity confirmUpdate(BreathMeterDevice device) {
        // The server offers 1.1 while the meter answers C01 with firmware 1.0, so the screen has a
        // newer version to offer.
        server.firmwareVersion = "1.1";
        DeviceInfoActivity info = deviceInfo(connected(device.answer("C01", "D01 1.0,KeS Keto"))).get();
        waitFor("latest version", 50, () -> text(info, R.id.tvLatestFirmwareVer).equals("1.1"));
        // The server records the version the app sent in its firmware query, which must be the
        // meter's 1.0.
        assertEquals("1.0", server.dfuFwversion);

        info.findViewById(R.id.btnConfirm).performClick();
        String ask = info.getString(R.string.dialog_firmware);
        // The dialog is matched by its message, so that another alert cannot be taken for the
        // update prompt.
        waitFor("update dialog", 50, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ask.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer must lead to "C99 DFU" being written to the meter before the DFU
        // phase is checked.
        waitFor("C99", 50, () -> device.written().contains("C99 DFU"));
        return info;
    }

    private void assertDfuStarted(DeviceInfoActivity info, String address) throws Exception {
        // The downloaded file is expected under the app's files dir in ketoscanMini/, named as the
        // server names it.
        File zip = new File(info.getFilesDir(), "ketoscanMini/" + server.firmwareFileName);
        Intent dfu = shadowOf(app).getNextStartedService();
        assertNotNull(dfu);
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(address, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The bytes on disk must equal the server's zip, so the download was complete.
        assertArrayEquals(server.firmwareZip, Files.readAllBytes(zip.toPath()));
        // once only: the bootloader is not looked for again
        idle(15000);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newerFirmwareIsDownloadedAndTheBootloaderGetsItByDfu() throws Exception {
        BreathMeterDevice device = new BreathMeterDevice("KeS Smart 0001").advertise();
        DeviceInfoActivity info = confirmUpdate(device);
        // One second lets the meter switch to its bootloader and the app find it.
        idle(1000);
        assertTrue(device.inBootloader());
        assertDfuStarted(info, device.getMac());
    }

    @Test
    public void aBootloaderFirstSeenAfterTheTenSecondScanStillGetsTheUpdate() throws Exception {
        // C99 is set up with its own answer here, so the meter is not expected to reach the
        // bootloader on its own.
        BreathMeterDevice device = new BreathMeterDevice("KeS Smart 0001").answer("C99").advertise();
        DeviceInfoActivity info = confirmUpdate(device);
        device.dropLink();
        // Eleven seconds run past the ten-second scan with the link dropped, and no service may
        // start yet.
        idle(11000);
        assertNull(shadowOf(app).getNextStartedService());

        // A separate bootloader device with its own address appears late; DFU must target this
        // address.
        BreathMeterDevice bootloader = new BreathMeterDevice(BreathMeterDevice.BOOTLOADER_NAME, "C0:FF:EE:00:00:02");
        bootloader.advertise();
        idle(1000);
        assertDfuStarted(info, bootloader.getMac());
    }

    @Test
    public void firmwareChecksAnsweredWithAnErrorStatusLeaveTheScreenUpWithNoUpdate() throws Exception {
        server.firmwareVersion = "1.1";
        BreathMeterDevice device = new BreathMeterDevice("KeS Smart 0001").answer("C01", "D01 1.0,KeS Keto").advertise();
        MainActivity main = connected(device);
        ActivityController<DeviceInfoActivity> first = deviceInfo(main);
        DeviceInfoActivity info = first.get();
        waitFor("latest version", 50, () -> text(info, R.id.tvLatestFirmwareVer).equals("1.1"));

        // From here on the server answers every request with an error status and no body.
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port on loopback.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", ex -> {
            asked.incrementAndGet();
            // A length of -1 sends the 500 status with no response body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            System.setProperty("api.address", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            // The client is cleared after the address property changes; the request counts below
            // confirm that later calls reach this failing server.
            ApiClient.clear();
            // the update button's query
            info.findViewById(R.id.btnConfirm).performClick();
            // One request for the button's check, and the screen must stay open after the error.
            answered(asked, 1);
            assertFalse(info.isFinishing());
            first.pause().stop().destroy();

            // the query the screen sends on opening
            DeviceInfoActivity again = deviceInfo(main).get();
            answered(asked, 2);
            // With the opening query failing, the latest version field stays empty.
            assertEquals("", text(again, R.id.tvLatestFirmwareVer));
            assertFalse(again.isFinishing());
        } finally {
            // The failing server is stopped even when an assertion fails.
            failing.stop(0);
        }
    }

    /** Runs the main looper until the server has had n requests and a second has passed for the answers to arrive. */
    private static void answered(AtomicInteger asked, int n) {
        // The deadline is set once, so the wait ends only after at least a second has passed and
        // the count has reached exactly n.
        long settle = System.currentTimeMillis() + 1000;
        waitFor("error answer", () -> asked.get() == n && System.currentTimeMillis() > settle);
    }

    @Test
    public void aLocationChangeWhileTheScanScreenIsStoppedStartsNoScanUntilItResumes() {
        ActivityController<DeviceScanActivity> scan = scanScreen(signedInMain().get());
        idle(1000);
        // The static isScanning flag follows the screen: true after resume, false after pause and
        // stop.
        assertTrue(BleScan.isScanning);
        scan.pause().stop();
        assertFalse(BleScan.isScanning);

        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Eleven seconds run past the scan timeout, so any scan started by the location change
        // would show here.
        idle(11000);
        assertFalse(BleScan.isScanning);

        // Resuming is what starts the scan again.
        scan.start().resume();
        assertTrue(BleScan.isScanning);
    }

    @Test
    public void aScanStoppedAndStartedAgainWithinHalfASecondStillTimesOut() {
        ActivityController<DeviceScanActivity> scan = scanScreen(signedInMain().get());
        // the screen goes to the background and straight back: its scan stops and starts again
        scan.pause().stop();
        // Stop and restart happen with no looper time in between, so the first scan's timeout and
        // the second scan overlap.
        scan.restart().resume();
        // 10,500 ms covers the ten-second timeout plus half a second.
        idle(10500);
        // no meter answered in the ten seconds: the scan timed out and says so
        assertEquals(View.VISIBLE, scan.get().findViewById(R.id.tv_no_device_detected).getVisibility());
    }

    @Test
    public void deviceLookupsLeaveTheDatabaseOpenCountAsItWas() {
        BreathMeterDevice device = new BreathMeterDevice("KeS Mini 0001", "C0:FF:EE:00:13:01").advertise();
        DeviceRepo repo = new DeviceRepo();
        long id = repo.insert(new DeviceInfo("u1", device.getName(), device.getMac(), "Hall meter"));
        DeviceScanActivity scan = scanScreen(signedInMain().get()).get();
        idle(1000);
        // The baseline is taken after the first scan has settled, so only the lookups that follow
        // are counted.
        int before = openCount();

        // each list refresh looks the meter up by its address
        idle(2000);
        assertEquals("Hall meter", row(scan, 0).getText().toString());
        assertEquals("Hall meter", repo.getDeviceInfo(id).getCustomDeviceName());
        assertTrue(repo.getDeviceList(app).stream().anyMatch(d -> d.getId() == id));

        // Every open made by the refreshes and repo calls above must have been matched by a close.
        assertEquals(before, openCount());
        repo.delete(id);
    }

    /** Opens not yet matched by a close on the app's shared database connection. */
    private static int openCount() {
        // mOpenCounter is private, so it is read by reflection.
        return ReflectionHelpers.<Integer>getField(DatabaseManager.getInstance(), "mOpenCounter");
    }
}
