/*
 * Edits the voicemail message and the SMS number through their text dialogs and turns on SMS
 * notification, then reads offlineCfg from the server to confirm that all three values reached it.
 */
package com.welsavik.bizphone.app.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.HoiioApiService;

import org.json.JSONObject;
import org.junit.Test;

public class VoicemailRowsTest extends AppHarness {

    @Test
    public void eachVoicemailRowSavesThroughTheApi() throws Exception {
        SettingsScreenActivity settings = openSettings(signIn());
        edit(settings, R.string.settings_mailbox_message, "Sorry, we are unable to take your call.", "Back at nine");
        edit(settings, R.string.settings_mailbox_sms, "+6591230001", "+6598765432");
        assertEquals("false", rowValue(settings, R.string.settings_mailbox_sms_notify));
        row(settings, R.string.settings_mailbox_sms_notify).findViewById(R.id.itemSwitch).performClick();
        waitFor(() -> "true".equals(rowValue(settings, R.string.settings_mailbox_sms_notify)));
        JSONObject cfg = new JSONObject(HoiioApiService.getBizPhoneRoutingConfig("org-acme").getRawData()).getJSONObject("offlineCfg");
        assertEquals("Back at nine +6598765432 true", cfg.getString("playMsg") + " " + cfg.getString("smsTo") + " " + cfg.getBoolean("notifyViaSms"));
    }

    /**
     * Checks that the dialog opens filled with the row's current value and enters the new text. It
     * then waits until the row shows that text, so the next step starts after this save.
     */
    private static void edit(SettingsScreenActivity settings, int title, String shown, String typed) {
        tap(settings, title);
        assertEquals(shown, ((EditText) shadowOf(dialogTitled(title)).getView()).getText().toString());
        enter(title, typed);
        waitFor(() -> typed.equals(rowValue(settings, title)));
    }
}
