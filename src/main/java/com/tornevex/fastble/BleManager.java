/*
 * Keeps one shared BleManager that must get init() before any scan or connect, since the
 * main-thread Handler and the BluetoothAdapter are only set there. A scan is marked as running by
 * a non-null scanCallback: results from the platform's binder thread are posted to the main
 * thread, deduplicated by MAC and passed to the app, until scanTimeout or cancelScan stops the
 * scan and posts the collected list. Connections are built as BleBluetooth objects, which put
 * themselves into bleLruHashMap once services are discovered; notify, write and disconnect find a
 * device only through that map. BleBluetooth reads the timing and packet settings set here through
 * the getters.
 */
package com.tornevex.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tornevex.fastble.bluetooth.BleBluetooth;
import com.tornevex.fastble.callback.BleGattCallback;
import com.tornevex.fastble.callback.BleNotifyCallback;
import com.tornevex.fastble.callback.BleScanCallback;
import com.tornevex.fastble.callback.BleWriteCallback;
import com.tornevex.fastble.data.BleDevice;
import com.tornevex.fastble.exception.BleException;
import com.tornevex.fastble.scan.BleScanRuleConfig;
import com.tornevex.fastble.utils.BleLog;
import com.tornevex.fastble.utils.BleLruHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the BLE library: one scan at a time over BluetoothLeScanner, and up to
 * DEFAULT_MAX_MULTIPLE_DEVICE connections, each a BleBluetooth kept in a BleLruHashMap by MAC.
 * Call from the main thread; every callback is delivered on the main thread.
 */
public class BleManager {

    private static final int DEFAULT_MAX_MULTIPLE_DEVICE = 7;

    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    private Handler mainHandler;
    /**
     * Default rules give a scan timeout of BleScanRuleConfig.DEFAULT_SCAN_TIME (10000 ms) until
     * initScanRule replaces them.
     */
    private BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder().build();
    /**
     * Keyed by BleDevice.getKey, the MAC. BleBluetooth puts itself here after service discovery
     * and removes itself on disconnect; destroy clears it.
     */
    private final BleLruHashMap<String, BleBluetooth> bleLruHashMap = new BleLruHashMap<>(DEFAULT_MAX_MULTIPLE_DEVICE);

    /**
     * With the default of 0 a failed connection attempt is reported at once, with no retry.
     */
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    /**
     * Default packet size in bytes for write; the settings below are in milliseconds and read by
     * BleBluetooth on each attempt or operation.
     */
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    // set while a scan runs
    private ScanCallback scanCallback;
    /**
     * The app's callback for the running scan; null between scans.
     */
    private BleScanCallback bleScanCallback;
    /**
     * Devices found in the current scan, used both for deduplication and as the list handed to
     * onScanFinished.
     */
    private final List<BleDevice> scanResultList = new ArrayList<>();
    /**
     * Posted by scan when the timeout is positive; cancelScan removes it, so a scan stopped early
     * leaves no pending timeout that would stop the next scan.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    /**
     * Created eagerly; its adapter and handler stay null until init runs.
     */
    private static final BleManager sBleManager = new BleManager();

    public static BleManager getInstance() {
        return sBleManager;
    }

    public void init(Application app) {
        context = app;
        mainHandler = new Handler(Looper.getMainLooper());
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager leaves the adapter null, which makes isBlueEnable false and
        // so fails every scan and connect.
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    /**
     * A connection attempt that fails is retried count times, interval ms apart.
     */
    public BleManager setReConnectCount(int count, long interval) {
        // Negative values clamp to 0; for example count 2 gives up to three attempts in all.
        reConnectCount = Math.max(count, 0);
        reConnectInterval = Math.max(interval, 0);
        return this;
    }

    /**
     * Writes longer than num bytes are sent in packets of num bytes.
     */
    public BleManager setSplitWriteNum(int num) {
        // Zero or negative sizes are ignored and the previous size is kept.
        if (num > 0)
            splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        // Non-positive times become 100 ms rather than 0.
        connectOverTime = time > 0 ? time : 100;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        // Affects later scans only, since scan reads the timeout when it starts.
        bleScanRuleConfig = config;
    }

    public Context getContext() {
        return context;
    }

    public int getReConnectCount() {
        return reConnectCount;
    }

    public long getReConnectInterval() {
        return reConnectInterval;
    }

    public long getConnectOverTime() {
        return connectOverTime;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    public BleLruHashMap<String, BleBluetooth> getBleLruHashMap() {
        return bleLruHashMap;
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Reports onScanStarted(false) when Bluetooth is off or a scan is already running.
     */
    public void scan(BleScanCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("BleScanCallback can not be Null!");
        // The scanner is only asked for when Bluetooth is on; otherwise null takes the failure
        // branch below.
        BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        // A second scan while one runs is refused, so the first scan keeps its callback and result
        // list.
        if (scanner == null || scanCallback != null) {
            BleLog.e("Bluetooth not enable or already scanning!");
            callback.onScanStarted(false);
            return;
        }
        // Cleared so deduplication and onScanFinished cover only this scan.
        scanResultList.clear();
        bleScanCallback = callback;
        // A fresh ScanCallback per scan lets onScanResultFound tell results of this scan from ones
        // posted by an earlier one.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Captured because inside the Runnable this would be the Runnable, not the
                // ScanCallback.
                final ScanCallback self = this;
                // Results arrive on a binder thread; posting keeps scanResultList and the app
                // callback on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onScanResultFound(self, new BleDevice(result.getDevice()));
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Only logged: scanCallback stays set, so the scan still ends through the timeout
                // or cancelScan, which then reports onScanFinished.
                BleLog.e("scan failed: " + errorCode);
            }
        };
        scanner.startScan(scanCallback);
        callback.onScanStarted(true);
        // A timeout of 0 or less arms no stop, so the scan runs until cancelScan.
        if (bleScanRuleConfig.getScanTimeOut() > 0)
            mainHandler.postDelayed(scanTimeout, bleScanRuleConfig.getScanTimeOut());
    }

    private void onScanResultFound(ScanCallback from, BleDevice bleDevice) {
        // Drops results that were posted before cancelScan but run after it, or that belong to an
        // earlier scan.
        if (from != scanCallback)
            return;
        // Linear search by MAC; a device advertising fifty times during one scan reaches
        // onScanning once.
        for (BleDevice found : scanResultList) {
            if (found.getMac().equals(bleDevice.getMac()))
                return;
        }
        BleLog.i("device found: " + bleDevice.getMac());
        scanResultList.add(bleDevice);
        bleScanCallback.onScanning(bleDevice);
    }

    /**
     * Stops the running scan; its onScanFinished follows on the main thread.
     */
    public void cancelScan() {
        // No-op when nothing is scanning, so destroy and a late scanTimeout may call it freely.
        if (scanCallback == null)
            return;
        mainHandler.removeCallbacks(scanTimeout);
        // The try keeps a failing stopScan from skipping the reset below, which would leave
        // scanCallback set and refuse every later scan.
        try {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null)
                scanner.stopScan(scanCallback);
        } catch (Exception e) {
            BleLog.e("stopScan: " + e);
        }
        // Cleared before onScanFinished runs, so the app may start a new scan from inside it.
        scanCallback = null;
        final BleScanCallback callback = bleScanCallback;
        // The copy lets the next scan clear scanResultList without touching the list the app
        // received.
        final List<BleDevice> result = new ArrayList<>(scanResultList);
        bleScanCallback = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(result);
            }
        });
    }

    /**
     * Failures found before any attempt are reported synchronously through onConnectFail and
     * return null; otherwise the GATT from the first attempt is returned and later outcomes arrive
     * on the callback.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback bleGattCallback) {
        if (bleGattCallback == null)
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        if (!isBlueEnable()) {
            bleGattCallback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"));
            return null;
        }
        if (bleDevice == null || bleDevice.getDevice() == null) {
            bleGattCallback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Not Found Device Exception Occurred!"));
            return null;
        }
        // A new BleBluetooth per call; it only enters bleLruHashMap once its services are
        // discovered.
        return new BleBluetooth(bleDevice).connect(bleGattCallback);
    }

    public BluetoothGatt connect(String mac, BleGattCallback bleGattCallback) {
        // Bluetooth off or a malformed MAC goes through the null-device branch, so the app gets
        // the same onConnectFail path.
        if (!isBlueEnable() || !BluetoothAdapter.checkBluetoothAddress(mac))
            return connect((BleDevice) null, bleGattCallback);
        return connect(new BleDevice(bluetoothAdapter.getRemoteDevice(mac)), bleGattCallback);
    }

    public void disconnect(BleDevice bleDevice) {
        // Does nothing for a device not in the map.
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth != null)
            bleBluetooth.disconnect();
    }

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
        } else {
            bleBluetooth.notify(uuid_service, uuid_notify, callback);
        }
    }

    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        // Data is checked before the connection, so empty data to a disconnected device reports
        // "data is Null!".
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "data is Null!"));
        } else if (bleBluetooth == null) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
        } else {
            // The packet size in force at the time of the call is used.
            bleBluetooth.write(uuid_service, uuid_write, data, splitWriteNum, callback);
        }
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        // A new list built from the map's values, with one entry per connected BleBluetooth.
        for (BleBluetooth bleBluetooth : bleLruHashMap.values()) {
            list.add(bleBluetooth.getDevice());
        }
        return list;
    }

    /**
     * Stops scanning and closes every connection without calling their callbacks.
     */
    public void destroy() {
        cancelScan();
        // Destroys each connection; BleBluetooth.destroy does not remove its own entry, so the map
        // is cleared afterwards.
        for (BleBluetooth bleBluetooth : new ArrayList<>(bleLruHashMap.values())) {
            bleBluetooth.destroy();
        }
        bleLruHashMap.clear();
    }

    private BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        // A null device yields null, which callers report as not connected.
        if (bleDevice == null)
            return null;
        return bleLruHashMap.get(bleDevice.getKey());
    }
}
