/*
 * Passes results from the older LE scan callback to a BleScan's listener. Each onLeScan logs the
 * device name, then hands the device and rssi to scanner.mBleScanListener and ignores scanRecord,
 * so a listener must be set first.
 */
package com.tornevex.ketoscanmini.Helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.tornevex.ketoscanmini.util.MyLog;

class BleScanLeCallback implements BluetoothAdapter.LeScanCallback {

    final BleScan scanner;

    BleScanLeCallback(final BleScan scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi,
                         byte[] scanRecord) {
        // 스캔된 device의 정보들을 콜백을 통해 리스너에 넘김
        MyLog.log(BleScan.TAG,"scanned device: "+ device.getName());
        scanner.mBleScanListener.scanCallBack(device,rssi);
    }
}
