package com.welsavik.bizphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.welsavik.bizphone.app.phone.HomeScreenFragment;
import com.welsavik.bizphone.app.phone.InCallActivity;
import com.welsavik.bizphone.app.phonebook.ui.CallerIDSelectionActivity;
import com.welsavik.bizphone.app.phonebook.ui.CountryListSelectionActivity;
import com.welsavik.bizphone.app.phonebook.ui.MultiSelectionActivity;
import com.welsavik.bizphone.app.settings.LoginActivity;
import com.welsavik.bizphone.app.settings.LoginProgressActivity;
import com.welsavik.bizphone.app.settings.SettingsElement;
import com.welsavik.bizphone.app.settings.SettingsScreenActivity;
import com.welsavik.bizphone.core.DatabaseManager;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioPhoneActivity;
import com.welsavik.bizphone.core.LauncherActivity;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.core.firebase.MyFirebaseMessagingService;
import com.welsavik.bizphone.stub.ApiStubServer;
import com.welsavik.siplib.Pbx;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The app as a user runs it, under Robolectric: the API stand-in listening, the SIP stand-in reset,
 * and the app's statics that outlive a test in Robolectric's sandbox set back to their start values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @Before
    public void startApp() throws Exception {
        ApiStubServer.start();
        Pbx.reset();
        UserSettings.mSharedPrefs = null;
        ReflectionHelpers.setStaticField(UserSettings.class, "currentUserSettings", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        // ButterKnife's click debounce stays off for good when a test ends before the looper turns it back on.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // The call screen's tones play as sounds of a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String field : new String[]{"lastUpdateSettings", "lastCallButtonClick", "lastBuildContactDatabase", "lastBuildSuggestionDatabase"})
            ReflectionHelpers.setStaticField(HomeScreenFragment.class, field, 0L);
        HomeScreenFragment.currentlyDisplayedNumber = "";
        HomeScreenFragment.isLogoutPromptShown = false;
        HomeScreenFragment.lastSearchKeywordHome = HomeScreenFragment.lastSearchKeywordAB = "";
        CallerIDSelectionActivity.lastSearchKeyword = MultiSelectionActivity.lastSearchKeyword = CountryListSelectionActivity.lastSearchKeyword = "";
        Globals.lastFetchedCallHistoryAPI = 0;
        Globals.lastIncomingCallTimeStamp = 0;
        Globals.isSipServiceStarted = false;
        Globals.refreshCallHistoryHandler = null;
        Globals.countryCodeChangeHandler = null;
        Globals.backPressedHandler = null;
        Globals.latestCallHistoryNumberList.clear();
        Globals.latestCallHistoryStatusList.clear();
        Globals.latestCallHistoryDateList.clear();
        Globals.latestCallHistoryDurationList.clear();
        Globals.numberForContactNames.clear();
        Globals.allSuggestions.clear();
        Globals.lastCalledContactName = "";
        Globals.lastCalledContactNumber = "";
        InCallActivity.isOnCall = false;
        InCallActivity.shouldPlayRingTone = false;
    }

    /** The home screen's crash handler ends the process, so it leaves with the test. */
    @After
    public void dropCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper, giving worker threads time, until the condition holds (20 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle(20);
        }
    }

    /** Lets this much time pass on the main looper, worker threads running meanwhile. */
    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Waits for the app to start an activity of this class, and returns the intent it started it with. */
    protected static Intent started(Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()))
                    found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the app to start an activity of this class, and opens it as the platform would. */
    protected static <T extends Activity> T opened(Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** The app's start, as the launcher icon opens it: returns the screen it routes to. */
    protected static <T extends Activity> T launch(Class<T> expected) {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return opened(expected);
    }

    protected static String text(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Waits for a shown AlertDialog with this title. */
    protected static AlertDialog dialogTitled(int title) {
        return dialog(dialog -> text(title).equals(String.valueOf(shadowOf(dialog).getTitle())));
    }

    /** Waits for a shown AlertDialog with this message. */
    protected static AlertDialog dialogSaying(String message) {
        return dialog(dialog -> message.equals(String.valueOf(shadowOf(dialog).getMessage())));
    }

    private static AlertDialog dialog(Predicate<AlertDialog> wanted) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && dialog.isShowing() && wanted.test((AlertDialog) dialog))
                    found[0] = (AlertDialog) dialog;
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks the item at this position in the list dialog with this title. */
    protected static void choose(int title, int item) {
        shadowOf(dialogTitled(title)).clickOnItem(item);
    }

    /** Types this into the text dialog with this title and presses its OK button. */
    protected static void enter(int title, String text) {
        AlertDialog dialog = dialogTitled(title);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** Waits for this toast, then forgets the toasts shown so far. */
    protected static void toast(String message) {
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    protected static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The caller rings the signed-in organisation: the API announces the call and pushes it. */
    protected static String ring(String caller) {
        String txnUuid = ApiStubServer.announceIncomingCall("org-acme", caller);
        callPush("ringing", txnUuid, caller, "org-acme", System.currentTimeMillis());
        return txnUuid;
    }

    /** Delivers the API's push about a call to this organisation, sent at this time. */
    protected static void callPush(String status, String txnUuid, String caller, String orgUuid, long eventTime) {
        push("notificationData", "{\"status\":\"" + status + "\",\"txnUuid\":\"" + txnUuid + "\",\"callerID\":\"" + caller + "\"}",
                "eventTime", String.valueOf(eventTime), "orgUuid", orgUuid);
    }

    /** Delivers a push as the push service does: key, value, key, value... */
    protected static void push(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "server");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
    }

    /** Fills in the sign-in form from the app's start and submits it. */
    protected static void submit(String username, String password, String domain) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.txtUsername, username);
        type(login, R.id.txtPassword, password);
        type(login, R.id.txtDomain, domain);
        login.findViewById(R.id.btnSignInEmail).performClick();
    }

    /** Picks this organisation in the picker and returns the home screen it leads to. */
    protected static HoiioPhoneActivity pickOrganisation(String name) {
        AlertDialog organisations = dialogTitled(R.string.txt_login_select_org);
        for (int i = 0; i < organisations.getListView().getCount(); i++)
            if (name.equals(organisations.getListView().getItemAtPosition(i)))
                shadowOf(organisations).clickOnItem(i);
        opened(LoginProgressActivity.class);
        return opened(HoiioPhoneActivity.class);
    }

    /** Signs in as alice from the app's start with the sign-in form, picks Acme Trading, and returns the home screen. */
    protected static HoiioPhoneActivity signIn() {
        submit("alice", "alice-pass", "acme");
        HoiioPhoneActivity home = pickOrganisation("Acme Trading");
        assertEquals(true, UserSettings.getLoginCompleted());
        return home;
    }

    /** Taps the home screen's settings icon. */
    protected static SettingsScreenActivity openSettings(HoiioPhoneActivity home) {
        home.getActionBar().getCustomView().findViewById(R.id.top_settings_icon).performClick();
        return opened(SettingsScreenActivity.class);
    }

    /** Position of the settings row with this title, or -1. */
    protected static int position(ListActivity screen, int title) {
        for (int i = 0; i < screen.getListView().getCount(); i++)
            if (text(title).equals(((SettingsElement) screen.getListView().getItemAtPosition(i)).getItemName()))
                return i;
        return -1;
    }

    /** The row with this title as the list draws it. */
    protected static View row(ListActivity screen, int title) {
        return screen.getListView().getAdapter().getView(position(screen, title), null, screen.getListView());
    }

    /** What the row with this title shows: its value, or whether its switch is on. */
    protected static String rowValue(ListActivity screen, int title) {
        View row = row(screen, title);
        Switch on = row.findViewById(R.id.itemSwitch);
        return on != null ? String.valueOf(on.isChecked()) : ((TextView) row.findViewById(R.id.itemValueTextView)).getText().toString();
    }

    protected static void tap(ListActivity screen, int title) {
        int position = position(screen, title);
        screen.getListView().performItemClick(row(screen, title), position, position);
    }

    /** Taps the row with this title and picks this item on the list dialog it opens. */
    protected static void choose(ListActivity screen, int title, int item) {
        tap(screen, title);
        choose(title, item);
    }

    /** Taps the row with this title and types this into the text dialog it opens. */
    protected static void enter(ListActivity screen, int title, String text) {
        tap(screen, title);
        enter(title, text);
    }
}
