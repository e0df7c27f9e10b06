/*
 * Reports whether enabling notifications worked, then each changed value as a copy of the
 * characteristic's bytes.
 */
package com.tornevex.fastble.callback;

import com.tornevex.fastble.exception.BleException;

/**
 * Notification events, on the main thread.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
