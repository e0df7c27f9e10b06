package com.tornevex.ketoscanmini.Model;

import com.tornevex.fastble.data.BleDevice;

import java.util.Date;

/**
 * A device seen by the scan, with the time it was last seen.
 */
public class ScannedBleDevice {

    BleDevice bleDevice;
    Date date;

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
