/*
 * Checks settings kept on the device in UserSettings and not sent to the API: the call-from
 * number, the calling method and the about dialog. @Before signs in and opens the settings screen
 * for each test.
 */
package com.welsavik.bizphone.app.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsLocalTest extends AppHarness {

    private SettingsScreenActivity settings;

    @Before
    public void openSettingsSignedIn() {
        settings = openSettings(signIn());
    }

    @Test
    public void callFromNumberIsStoredOnlyWhenValid() {
        // 12ab is refused with an error message and the earlier number stays stored. A valid
        // number then replaces it both in UserSettings and in the row.
        enter(settings, R.string.settings_call_from_title, "12ab");
        assertEquals(settings.getString(R.string.error_callfrom_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("+6591230001", UserSettings.currentUserSettings().getCallFrom());
        enter(settings, R.string.settings_call_from_title, "+6598765432");
        assertEquals("+6598765432", UserSettings.currentUserSettings().getCallFrom());
        assertEquals("+6598765432", rowValue(settings, R.string.settings_call_from_title));
    }

    @Test
    public void callingMethodSwitchesBetweenCallbackAndInternetCall() {
        // The option's position and the stored method differ: position 1 stores 0 and shows the
        // callback label, while position 0 stores 6 and shows internet call.
        choose(settings, R.string.settings_calling_method, 1);
        assertEquals(0, UserSettings.currentUserSettings().getCallingMethod());
        assertEquals(settings.getString(R.string.method_cb_internet), rowValue(settings, R.string.settings_calling_method));
        choose(settings, R.string.settings_calling_method, 0);
        assertEquals(6, UserSettings.currentUserSettings().getCallingMethod());
        assertEquals(settings.getString(R.string.method_internet_call), rowValue(settings, R.string.settings_calling_method));
    }

    @Test
    public void aboutShowsVersionAndSipAccount() {
        tap(settings, R.string.about);
        assertEquals("BizPhone v2.1.9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("SIP account: acme1001@sip:5060", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
