/*
 * Stand-in for ChannelIO (library not served here): initialize keeps the application it is given
 * and does nothing else. The support-chat SDK is not rebuilt here.
 */
package com.zoyi.channel.plugin.android;

import android.app.Application;

public class ChannelIO {
    private static Application sApplication;

    private ChannelIO() {
    }

    public static void initialize(Application application) {
        sApplication = application;
    }
}
