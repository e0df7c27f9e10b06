package com.tornevex.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned or connected BLE device. The name is read from the BluetoothDevice each time, so it
 * needs the BLUETOOTH_CONNECT permission on Android 12 and later.
 */
public class BleDevice {

    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public String getName() {
        if (mDevice != null)
            return mDevice.getName();
        return null;
    }

    public String getMac() {
        if (mDevice != null)
            return mDevice.getAddress();
        return null;
    }

    /**
     * The key of this device in BleManager's map of connected devices.
     */
    public String getKey() {
        return getMac();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
