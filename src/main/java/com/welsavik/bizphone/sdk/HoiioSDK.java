/*
 * Keeps one process-wide application Context; setApplicationContext must run first, or
 * getApplicationContext returns null to callers such as CountryUtility.
 */
package com.welsavik.bizphone.sdk;

import android.content.Context;

public final class HoiioSDK {

    private static Context ctx;

    public static void setApplicationContext(Context context) {
        HoiioSDK.ctx = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return HoiioSDK.ctx;
    }

}
