package com.tornevex.ketoscanmini.Service;

import android.app.Activity;

import com.tornevex.ketoscanmini.Activity.DeviceInfoActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Firmware update service started by DeviceInfoActivity through DfuServiceInitiator. A tap on its
 * notification opens DeviceInfoActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DeviceInfoActivity.class;
    }
}
