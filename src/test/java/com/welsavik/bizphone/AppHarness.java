package com.welsavik.bizphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welsavik.bizphone.app.phone.HomeScreenFragment;
import com.welsavik.bizphone.app.phone.InCallActivity;
import com.welsavik.bizphone.app.settings.LoginActivity;
import com.welsavik.bizphone.app.settings.LoginProgressActivity;
import com.welsavik.bizphone.core.DatabaseManager;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioPhoneActivity;
import com.welsavik.bizphone.core.LauncherActivity;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.stub.ApiStubServer;
import com.welsavik.siplib.Pbx;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        ReflectionHelpers.setStaticField(UserSettings.class, "currentUserSettings", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        for (String field : new String[]{"lastUpdateSettings", "lastCallButtonClick", "lastBuildContactDatabase", "lastBuildSuggestionDatabase"})
            ReflectionHelpers.setStaticField(HomeScreenFragment.class, field, 0L);
        HomeScreenFragment.currentlyDisplayedNumber = "";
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

    /** Waits for the app to start an activity of this class, and opens it as the platform would. */
    protected static <T extends Activity> T opened(Class<T> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()))
                    found[0] = intent;
            return found[0] != null;
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /** The app's start, as the launcher icon opens it: returns the screen it routes to. */
    protected static <T extends Activity> T launch(Class<T> expected) {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return opened(expected);
    }

    /** Waits for a dialog titled with this string resource. */
    protected static AlertDialog dialogTitled(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && dialog.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                    found[0] = (AlertDialog) dialog;
            return found[0] != null;
        });
        return found[0];
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signs in from the app's start with the sign-in form, picks the organisation, and returns the home screen. */
    protected static HoiioPhoneActivity signIn(String username, String password, String domain, String organisation) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.txtUsername, username);
        type(login, R.id.txtPassword, password);
        type(login, R.id.txtDomain, domain);
        login.findViewById(R.id.btnSignInEmail).performClick();
        AlertDialog organisations = dialogTitled(R.string.txt_login_select_org);
        for (int i = 0; i < organisations.getListView().getCount(); i++)
            if (organisation.equals(organisations.getListView().getItemAtPosition(i)))
                shadowOf(organisations).clickOnItem(i);
        opened(LoginProgressActivity.class);
        HoiioPhoneActivity home = opened(HoiioPhoneActivity.class);
        assertEquals(true, UserSettings.getLoginCompleted());
        return home;
    }

    protected static HoiioPhoneActivity signIn() {
        return signIn("alice", "alice-pass", "acme", "Acme Trading");
    }
}
