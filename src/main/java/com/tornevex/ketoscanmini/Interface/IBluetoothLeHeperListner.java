/*
 * Callbacks that deliver BLE scan results when scanning starts and signal when it stops.
 */
package com.tornevex.ketoscanmini.Interface;

import android.bluetooth.le.ScanResult;

import java.util.ArrayList;

public interface IBluetoothLeHeperListner {
    void onStartScanningResult(ArrayList<ScanResult> scanResult);
    void onStopScanningResult();
}
