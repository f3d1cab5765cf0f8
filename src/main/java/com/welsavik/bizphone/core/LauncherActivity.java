package com.welsavik.bizphone.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start: Globals.onAppLaunch opens the sign-in screen or, once signed in, the home screen.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.onAppLaunch();
        finish();
    }
}
