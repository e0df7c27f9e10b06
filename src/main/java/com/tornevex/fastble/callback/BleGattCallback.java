package com.tornevex.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.tornevex.fastble.data.BleDevice;
import com.tornevex.fastble.exception.BleException;

/**
 * Connection events, on the main thread. onConnectSuccess comes once the services are discovered;
 * onDisConnected only after a connection succeeded, with isActiveDisConnected true when the app
 * asked for it.
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
