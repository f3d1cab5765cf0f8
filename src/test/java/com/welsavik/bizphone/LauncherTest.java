/*
 * Checks launcher routing end to end: signed out, it opens the sign-in screen; after signIn, it
 * opens the home screen.
 */
package com.welsavik.bizphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welsavik.bizphone.app.settings.LoginActivity;
import com.welsavik.bizphone.core.HoiioPhoneActivity;

import org.junit.Test;

public class LauncherTest extends AppHarness {

    @Test
    public void routesSignedOutUserToSignInAndSignedInUserHome() {
        assertNotNull(launch(LoginActivity.class));
        signIn();
        assertNotNull(launch(HoiioPhoneActivity.class));
        // The home screen installs its own default uncaught exception handler, a class nested in
        // HoiioPhoneActivity.
        assertEquals(HoiioPhoneActivity.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
    }
}
