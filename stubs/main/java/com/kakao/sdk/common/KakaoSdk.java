/*
 * Stand-in for the Kakao SDK's KakaoSdk (library not served here): init keeps the context and the
 * app key it is given and does nothing else. The Kakao sign-in SDK is not rebuilt here.
 */
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    private static Context sApplicationContext;
    private static String sAppKey;

    private KakaoSdk() {
    }

    public static void init(Context context, String appKey) {
        sApplicationContext = context.getApplicationContext();
        sAppKey = appKey;
    }
}
