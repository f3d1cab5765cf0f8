/*
 * Tests the recents list and account-level behaviour against ApiStubServer as the back end:
 * merging local and server call history, the callback calling method, settings changed on the
 * server, sign-out, an expired session and switching organisation. HomeScreenFragment rate-limits
 * settings refreshes and call-button taps through static timestamps, and the tests reset them by
 * reflection so a step is not quietly skipped. Settings are driven through the harness helpers
 * openSettings, choose, tap and position. Outcomes are read from preferences, the stub server's
 * records, toasts and dialogs.
 */
package com.welsavik.bizphone.app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Adapter;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.settings.LoginActivity;
import com.welsavik.bizphone.app.settings.SettingsScreenActivity;
import com.welsavik.bizphone.core.Constants;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioApiService;
import com.welsavik.bizphone.core.HoiioPhoneActivity;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.stub.ApiStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RecentsAndAccountTest extends PhoneHarness {

    /**
     * Reads the number of each row in list order; a list with no adapter yet gives an empty list.
     */
    private static List<String> recents(Activity home) {
        Adapter rows = ((ListView) home.findViewById(R.id.listRecent)).getAdapter();
        List<String> numbers = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.getCount(); i++)
            numbers.add(((JSONObject) rows.getItem(i)).optString("number"));
        return numbers;
    }

    /** The user comes back to the app later than its 5 s settings refresh limit. */
    private static HoiioPhoneActivity returnToApp() {
        // A zero timestamp puts the last refresh far more than 5 s in the past, so this launch
        // refreshes settings.
        ReflectionHelpers.setStaticField(HomeScreenFragment.class, "lastUpdateSettings", 0L);
        return launch(HoiioPhoneActivity.class);
    }

    /**
     * Signed out means the login screen opened, the saved preferences are empty and the login flag
     * is cleared.
     */
    private static void assertSignedOut(SharedPreferences userSettings) {
        opened(LoginActivity.class);
        assertTrue(userSettings.getAll().isEmpty());
        assertFalse(UserSettings.getLoginCompleted());
    }

    @Test
    public void recentsMergeServerHistoryWithCallsTheServerHasNotYetListed() throws Exception {
        HoiioPhoneActivity home = signIn();
        // The server's five calls, in the order the list is expected to show them.
        List<String> server = Arrays.asList("+6591110003", "+6591110005", "+6591110004", "+6591110002", "+6591110001");
        waitFor(() -> recents(home).equals(server));
        long now = System.currentTimeMillis();
        List<String> merged = new ArrayList<>(server);
        merged.add(0, "+6591119999");
        // A call the server has not reported yet is shown at the top once the history is
        // refreshed.
        Globals.addTemporaryCallHistoryEntry(now, "+6591119999", Constants.CallLogStatus.StatusOutgoing, 30);
        Globals.refreshCallHistoryHandler.sendEmptyMessage(Globals.EXTRA_MESSAGE_REFRESH_CALL_HISTORY);
        waitFor(() -> recents(home).equals(merged));
        // The server now lists the same call; clearing lastFetchedCallHistoryAPI forces a fresh
        // fetch.
        ApiStubServer.addHistory("org-acme", "general", new JSONObject().put("txnUuid", "gen-acme-0004").put("time", now)
                .put("callFrom", "1001 (Alice Tan)").put("callTo", "+6591119999").put("answeredAt", now).put("finishedAt", now + 30000));
        Globals.lastFetchedCallHistoryAPI = 0;
        Globals.refreshCallHistoryHandler.sendEmptyMessage(Globals.EXTRA_MESSAGE_REFRESH_CALL_HISTORY);
        // Done once the fetched history is stored and the pending local list is empty; the short
        // idle lets the list redraw.
        waitFor(() -> UserSettings.currentUserSettings().getCallHistoryJson().contains("gen-acme-0004") && Globals.latestCallHistoryNumberList.isEmpty());
        idle(100);
        // The call appears once: the server row replaced the temporary one instead of being added
        // beside it.
        assertEquals(merged, recents(home));
    }

    @Test
    public void callbackMethodHasTheServerCallBackAndABadNumberIsRefused() throws Exception {
        HoiioPhoneActivity home = signIn();
        SettingsScreenActivity settings = openSettings(home);
        // Item 1 of the calling-method choice is the internet callback.
        choose(settings, R.string.settings_calling_method, 1);
        assertEquals(text(R.string.method_cb_internet), rowValue(settings, R.string.settings_calling_method));
        // With this method the call key sends a callback request whose callTo is the number as
        // typed and whose callFrom is the user's mobile, and a toast confirms it.
        press(home, "91234567=");
        toast(text(R.string.msg_callback_ok, "+6591230001"));
        assertEquals("91234567", ApiStubServer.lastCallback().getString("callTo"));
        assertEquals("+6591230001", ApiStubServer.lastCallback().getString("callFrom"));
        home.findViewById(R.id.erase).performLongClick();
        // Clearing the call-button timestamp makes the next press count instead of falling inside
        // the tap guard.
        ReflectionHelpers.setStaticField(HomeScreenFragment.class, "lastCallButtonClick", 0L);
        press(home, "12=");
        // A two-digit number is refused with a feature-unavailable toast.
        toast(text(R.string.error_feature_na));
    }

    /** The home screen is closed before the server answers the callback request. */
    @Test
    public void callbackAnsweredAfterTheHomeScreenClosedIsStillConfirmed() {
        signIn();
        ActivityController<HoiioPhoneActivity> screen = Robolectric.buildActivity(HoiioPhoneActivity.class).setup();
        choose(openSettings(screen.get()), R.string.settings_calling_method, 1);
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions from any thread are collected instead of ending the run, so a crash after the
        // screen is gone becomes a failed assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        // The press and the destruction run while this test holds the ApiStubServer class lock, in
        // line with the premise that the home screen is gone before the callback answer is
        // handled.
        synchronized (ApiStubServer.class) {
            press(screen.get(), "91234567=");
            idle(500);
            screen.pause().stop().destroy();
        }
        toast(text(R.string.msg_callback_ok, "+6591230001"));
        // The confirmation still appears and nothing crashed.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void homeScreenTakesUpAccountSettingsChangedOnTheServer() throws Exception {
        signIn();
        // The caller ID and ring mode change on the server only; the app picks them up on its next
        // refresh.
        HoiioApiService.setCallerID("org-acme", "1001", "+6531580003");
        HoiioApiService.changeRingMode("org-acme", Collections.singleton("MOBILE"));
        returnToApp();
        SharedPreferences prefs = UserSettings.currentUserSettings().getUserPreferences();
        waitFor(() -> Collections.singleton("MOBILE").equals(prefs.getStringSet(text(R.string.settings_ring_mode_key1), null)));
        assertEquals("+6531580003", UserSettings.currentUserSettings().getCallerId());
    }

    @Test
    public void signOutFromSettingsEndsTheSessionOnTheServer() {
        HoiioPhoneActivity home = signIn();
        String session = UserSettings.currentUserSettings().getSessionToken();
        SharedPreferences prefs = UserSettings.currentUserSettings().getUserPreferences();
        tap(openSettings(home), R.string.settings_logout);
        dialogSaying(text(R.string.settings_logout_prompt)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSignedOut(prefs);
        // The session is ended on the server after the local sign-out, so that step is awaited.
        waitFor(() -> ApiStubServer.endedSessions().contains(session));
    }

    @Test
    public void sessionUnknownToTheServerSignsOutAfterOneNotice() {
        signIn();
        SharedPreferences prefs = UserSettings.currentUserSettings().getUserPreferences();
        ApiStubServer.expireSession(UserSettings.currentUserSettings().getSessionToken());
        // The first return finds the session unknown and shows the notice.
        returnToApp();
        AlertDialog notice = dialogSaying(text(R.string.msg_auto_logout));
        // Returning again while the notice is open must not add a second one.
        returnToApp();
        idle(1000);
        // Exactly one showing dialog carries the notice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && text(R.string.msg_auto_logout).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSignedOut(prefs);
    }

    @Test
    public void switchingOrganisationOpensHomeForTheOtherOne() {
        HoiioPhoneActivity home = signIn();
        // Row 0 of settings opens the organisation picker.
        openSettings(home).getListView().performItemClick(null, 0, 0);
        home = pickOrganisation("Globex Pte Ltd");
        assertEquals("org-globex", UserSettings.currentUserSettings().getCurrentAccountId());
        assertEquals("globex2001", UserSettings.currentUserSettings().getSipUsername());
        // The push token is registered for the new organisation.
        waitFor(() -> "org-globex".equals(ApiStubServer.pushTokens().get(FirebaseInstanceId.getInstance().getToken())));
        SettingsScreenActivity settings = openSettings(home);
        // This organisation's settings have no submit-log row.
        assertEquals(-1, position(settings, R.string.settings_submit_log));
        tap(settings, R.string.settings_dnc_status2);
        idle(100);
        // Tapping the settings_dnc_status2 row must not bring up a dialog with that title.
        assertNotEquals(text(R.string.settings_dnc_status2), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
