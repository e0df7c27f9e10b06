package com.tornevex.fastble.callback;

import com.tornevex.fastble.exception.BleException;

/**
 * Write events, on the main thread. A write split into packets reports each packet, current
 * counting from 1 to total.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
