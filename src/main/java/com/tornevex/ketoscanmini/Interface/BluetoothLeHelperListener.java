/*
 * Adapter with empty bodies for both scan callbacks, so subclasses override only what they need.
 */
package com.tornevex.ketoscanmini.Interface;

import android.bluetooth.le.ScanResult;

import java.util.ArrayList;

public abstract class BluetoothLeHelperListener implements IBluetoothLeHeperListner {
    public void onStartScanningResult(ArrayList<ScanResult> scanResult){}

    public void onStopScanningResult(){}
}
