package com.tornevex.ketoscanmini.util;

import android.content.Context;
import android.content.Intent;

import com.tornevex.ketoscanmini.Activity.WebFullActivity;

/**
 * Opens the parcel-service web forms (sensor refill, exact check, A/S) in WebFullActivity, chosen
 * by its "api_num" extra. They are opened as from the menu, so the A/S form sends no error text.
 */
public class SCBrowserCallUtil {

    private final Context mContext;

    public SCBrowserCallUtil(Context context) {
        this.mContext = context;
    }

    public void reqSensorRefill() {
        open(WebFullActivity.API_SENSOR_REFILL);
    }

    public void reqCheckExact() {
        open(WebFullActivity.API_CHECK_EXACT);
    }

    public void reqService() {
        open(WebFullActivity.API_REQUEST_AS);
    }

    private void open(int apiNum) {
        Intent intent = new Intent(mContext, WebFullActivity.class);
        intent.putExtra("api_num", apiNum);
        mContext.startActivity(intent);
    }
}
