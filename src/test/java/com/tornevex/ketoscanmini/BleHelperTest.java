/*
 * Drives BleHelper's static connection through one session with a BreathMeterDevice that
 * advertises in-process. The session runs a scan, a connect that also subscribes, and a C20
 * request whose reply frames arrive as local PROTOCOL_BROADCAST intents, then a device-sent U20, a
 * link drop and an app-side disconnect. Broadcasts, gatt callback events and disconnect-listener
 * calls are each collected in a field, so the tests can assert their order and count after
 * TestSupport.idle lets queued work run. setUp grants the Bluetooth and location permissions
 * before BleHelper.init, and tearDown clears the listener and destroys the helper so no connection
 * carries into the next test.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.tornevex.fastble.callback.BleGattCallback;
import com.tornevex.fastble.callback.BleScanCallback;
import com.tornevex.fastble.data.BleDevice;
import com.tornevex.fastble.exception.BleException;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.standin.BreathMeterDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BleHelper over the fastble package, against the stand-in breath meter: scan, connect, subscribe,
 * C20 and the PROTOCOL_BROADCAST frames it brings, then link loss and an app disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class BleHelperTest {

    private Application app;
    private BreathMeterDevice device;
    /**
     * Every intent the receiver gets, in arrival order; the C20 check reads them by index.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * gattCallback's calls as short strings, so one equality check proves both which callbacks ran
     * and in what order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Times the listener set in setUp has run; a link loss and an app disconnect should each add
     * one.
     */
    private int disconnects;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            events.add("start");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            events.add("fail " + exception.getDescription());
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            events.add("connected " + bleDevice.getMac());
        }

        // isActiveDisConnected is recorded so the test can tell a drop from the device (false)
        // from disconnectedDevice (true).
        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            events.add("disconnected active=" + isActiveDisConnected);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The amount and battery set here come back in the frames: battery '3' as PROTOCOL_BATTERY
        // "3" on every broadcast, and amount 1.5 at the end of the U11 data.
        device = new BreathMeterDevice("KeS Mini 0001").setAmount("1.5").setBattery('3').advertise();
        BleHelper.init(app, app);
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(app, receiver, new IntentFilter("PROTOCOL_BROADCAST"), ContextCompat.RECEIVER_NOT_EXPORTED);
        BleHelper.setOnDisconnectListener(() -> disconnects++);
    }

    @After
    public void tearDown() {
        BleHelper.setOnDisconnectListener(null);
        BleHelper.destroy();
    }

    @Test
    public void scanConnectMeasureAndDisconnect() {
        List<BleDevice> scanned = new ArrayList<>();
        List<BleDevice> finished = new ArrayList<>();
        BleHelper.startScan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                assertTrue(success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                scanned.add(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                finished.addAll(scanResultList);
            }
        });
        idle(100);
        // One advertising device, so exactly one onScanning result is expected.
        assertEquals(1, scanned.size());
        assertTrue(scanned.get(0).getName().contains("KeS"));
        assertEquals(device.getMac(), scanned.get(0).getMac());
        // Cancelling is what ends the scan here; onScanFinished then hands over the same single
        // device.
        BleHelper.cancelScan();
        idle(100);
        assertEquals(1, finished.size());

        // connect; BleHelper subscribes to fff1 before the caller hears of the connection
        BleHelper.connectDevice(scanned.get(0), gattCallback);
        idle(1000);
        assertEquals(Arrays.asList("start", "connected " + device.getMac()), events);
        assertTrue(BleHelper.isConnected());
        assertEquals(device.getMac(), BleHelper.connectedDeviceMacAddress);
        assertEquals("KeS Mini 0001", BleHelper.connectedDeviceName);
        assertTrue(device.isSubscribed());

        BleHelper.requestCommand("C20");
        // The long idle lets the whole frame sequence of one measurement arrive before the checks.
        idle(15000);
        assertEquals(Arrays.asList("C20 TEST,START"), device.written());
        List<String> commands = new ArrayList<>();
        // Each frame must carry the battery level and no device-off flag; only the U20 sent below
        // sets DEVICE_OFF.
        for (Intent intent : broadcasts) {
            commands.add(intent.getStringExtra("PROTOCOL_BROADCAST_COMMAND"));
            assertEquals("3", intent.getStringExtra("PROTOCOL_BATTERY"));
            assertFalse(intent.getBooleanExtra("DEVICE_OFF", false));
        }
        assertEquals(Arrays.asList("U03", "U03", "U03", "U06", "U07", "U07", "U07", "U07", "U10", "U11"), commands);
        // Spot checks: the first U03 (index 0), the last U07 (index 7), U10 with empty data, and
        // U11 ending in the configured 1.5.
        assertEquals("0,3", broadcasts.get(0).getStringExtra("PROTOCOL_BROADCAST_DATA"));
        assertEquals("0,100", broadcasts.get(7).getStringExtra("PROTOCOL_BROADCAST_DATA"));
        assertEquals("", broadcasts.get(8).getStringExtra("PROTOCOL_BROADCAST_DATA"));
        assertEquals("0,0,1.5", broadcasts.get(9).getStringExtra("PROTOCOL_BROADCAST_DATA"));

        broadcasts.clear();
        device.send("U20", "OFF");
        idle(100);
        assertEquals(1, broadcasts.size());
        assertEquals("U20", broadcasts.get(0).getStringExtra("PROTOCOL_BROADCAST_COMMAND"));
        assertTrue(broadcasts.get(0).getBooleanExtra("DEVICE_OFF", false));

        // the device loses the link
        device.dropLink();
        idle(100);
        assertEquals(1, disconnects);
        assertEquals("disconnected active=false", events.get(events.size() - 1));
        assertFalse(BleHelper.isConnected());
        assertNull(BleHelper.connectedDeviceMacAddress);

        // reconnect by MAC, then the app disconnects
        BleHelper.connectDevice(device.getMac(), gattCallback);
        idle(1000);
        assertTrue(BleHelper.isConnected());
        BleHelper.disconnectedDevice(BleHelper.getConnectDevice());
        idle(100);
        assertEquals(2, disconnects);
        assertEquals("disconnected active=true", events.get(events.size() - 1));
        assertFalse(BleHelper.isConnected());
    }

    @Test
    public void framesFromTheMeterAreBroadcastToThisAppOnly() {
        BleHelper.connectDevice(device.getMac(), gattCallback);
        idle(1000);
        BleHelper.requestCommand("C20");
        idle(15000);
        assertFalse(broadcasts.isEmpty());
        for (Intent intent : broadcasts) {
            // Each broadcast names this app's package, so it is delivered only to this app.
            assertEquals(app.getPackageName(), intent.getPackage());
        }
    }
}
