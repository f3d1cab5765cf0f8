/*
 * Stores the application context statically at process start and passes the application to
 * HoiioSDK; getSharedApplicationContext returns null until onCreate has run.
 */
package com.welsavik.bizphone.core;

import android.app.Application;
import android.content.Context;

import com.welsavik.bizphone.sdk.HoiioSDK;

public class HoiioApplication extends Application {

    private static Context sharedApplicationContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedApplicationContext = getApplicationContext();
        HoiioSDK.setApplicationContext(this);
    }

    public static Context getSharedApplicationContext() {
        return sharedApplicationContext;
    }
}
