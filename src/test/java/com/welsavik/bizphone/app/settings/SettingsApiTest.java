/*
 * Drives the settings screen of a signed-in user and checks each change in two places: on the
 * server, by reading org-acme's records back through HoiioApiService, and on the screen, by the
 * row's shown value. The @Before step opens settings afresh for every test. Each test then picks,
 * types or flips a row and waits for the success or error message before it reads the server, so
 * the read comes after the update. account() gives the bizphone record, which holds the caller ID
 * and compliance settings; routing() gives the forwarding and offline settings.
 */
package com.welsavik.bizphone.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phonebook.ui.CallerIDSelectionActivity;
import com.welsavik.bizphone.core.HoiioApiService;
import com.welsavik.bizphone.stub.ApiStubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public class SettingsApiTest extends AppHarness {

    private SettingsScreenActivity settings;

    @Before
    public void signInAndOpenSettings() {
        settings = openSettings(signIn());
    }

    private static JSONObject account() throws Exception {
        return new JSONObject(HoiioApiService.getBizPhoneAccountInfo("org-acme", "bizphone").getRawData());
    }

    private static JSONObject routing() throws Exception {
        return new JSONObject(HoiioApiService.getBizPhoneRoutingConfig("org-acme").getRawData());
    }

    /**
     * Clicks the switch inside the titled row, not the row itself, then waits for the success
     * message, so a routing() read that follows sees the stored change.
     */
    private void flip(int title) {
        row(settings, title).findViewById(R.id.itemSwitch).performClick();
        toast(text(R.string.msg_settings_ok));
    }

    @Test
    public void callerIdIsPickedFromTheSearchedList() throws Exception {
        tap(settings, R.string.settings_caller_id);
        CallerIDSelectionActivity picker = opened(CallerIDSelectionActivity.class);
        ListView list = picker.getListView();
        // Four caller IDs are listed before filtering. Typing 0002 into the search field narrows
        // the list to one, so position 0 of the filtered list is that number.
        assertEquals(4, list.getCount());
        type(picker, R.id.listSearchHome, "0002");
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        toast(text(R.string.msg_settings_ok));
        assertTrue(picker.isFinishing());
        assertEquals("+6531580002", account().getString("callerId"));
        // Resumes the settings activity by hand, as happens when the picker closes, before the row
        // is checked for the new caller ID.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        assertEquals("+6531580002", rowValue(settings, R.string.settings_caller_id));
    }

    @Test
    public void dncStatusIsSetOnTheServer() throws Exception {
        choose(settings, R.string.settings_dnc_status2, 1);
        toast(text(R.string.msg_settings_ok));
        // ApiStubServer stores a compliance action only if it is ask, block or allow, and answers
        // 400 bizphone.invalidAction otherwise; option 1 must reach it as block.
        assertEquals("block", account().getJSONObject("complianceCfg").getString("action"));
        assertEquals(settings.getResources().getStringArray(R.array.dnc_status_options)[1], rowValue(settings, R.string.settings_dnc_status2));
    }

    @Test
    public void ringModesForwardingNumbersAndDoNotDisturbFollowOnTheServer() throws Exception {
        flip(R.string.settings_call_forwarding);
        // ApiStubServer accepts a forwardType list only when every entry is SIP, MOBILE, APP or
        // EXT_SIP; turning forwarding on must leave exactly MOBILE.
        assertEquals("[\"MOBILE\"]", routing().getJSONArray("forwardType").toString());
        enter(settings, R.string.settings_ring_forward_to, "12ab");
        toast(text(R.string.error_phone_number_invalid2));
        // ApiStubServer stores forwardTo exactly as sent, so the space typed after the comma must
        // already be removed by the app.
        enter(settings, R.string.settings_ring_forward_to, "+6591112222, +6591113333");
        toast(text(R.string.msg_settings_ok));
        assertEquals("+6591112222,+6591113333", routing().getJSONObject("offlineCfg").getString("forwardTo"));
        flip(R.string.settings_dnd);
        // Do-not-disturb sends an empty forwardType, which passes ApiStubServer's per-entry check
        // because there are no entries to check.
        assertEquals(0, routing().getJSONArray("forwardType").length());
        assertEquals(-1, position(settings, R.string.settings_call_forwarding));
    }

    @Test
    public void voicemailActionRingTimeAndEmailAreSavedOnTheServer() throws Exception {
        choose(settings, R.string.settings_mailbox_process, 2);
        toast(text(R.string.msg_settings_ok));
        choose(settings, R.string.settings_mailbox_elapsed_time, 0);
        toast(text(R.string.msg_settings_ok));
        // An invalid address must leave emailTo at its earlier value, and the server is checked
        // for this before the valid address is sent.
        enter(settings, R.string.settings_mailbox_email, "not-an-email");
        toast(text(R.string.error_email_invalid_mailbox));
        assertEquals("alice@acme.example", routing().getJSONObject("offlineCfg").getString("emailTo"));
        enter(settings, R.string.settings_mailbox_email, "ops@acme.example");
        toast(text(R.string.msg_settings_ok));
        // ApiStubServer accepts an offline update only when the body carries voicemail, forward or
        // hangup as its action. It copies into offlineCfg just the keys the body has, so all three
        // earlier changes must still be present.
        JSONObject offline = routing().getJSONObject("offlineCfg");
        assertEquals("hangup", offline.getString("action"));
        assertEquals("15", offline.getString("ringTime"));
        assertEquals("ops@acme.example", offline.getString("emailTo"));
        assertEquals("Hang up", rowValue(settings, R.string.settings_mailbox_process));
        // The row shows the ring time through the seconds string, with 15 filled in, not the bare
        // number.
        assertEquals(text(R.string.seconds, "15"), rowValue(settings, R.string.settings_mailbox_elapsed_time));
    }

    @Test
    public void logsAreZippedAndUploadedInDebugMode() throws Exception {
        tap(settings, R.string.settings_submit_log);
        dialogSaying(text(R.string.submit_log_prompt)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(text(R.string.submit_log_ok));
        // ApiStubServer keeps the raw body of the logs upload. getNextEntry returns null for a zip
        // without entries, so a non-null result means at least one file was packed.
        assertNotNull(new ZipInputStream(new ByteArrayInputStream(ApiStubServer.uploadedLog())).getNextEntry());
    }
}
