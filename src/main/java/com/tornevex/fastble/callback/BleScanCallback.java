package com.tornevex.fastble.callback;

import com.tornevex.fastble.data.BleDevice;

import java.util.List;

/**
 * Scan events, on the main thread. onScanning reports each device once per scan; onScanFinished
 * gets every device found, after the scan timeout or cancelScan.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
