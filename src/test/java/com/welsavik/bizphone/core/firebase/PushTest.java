/*
 * Delivers call and notification pushes through callPush and push, then reads the outcome from the
 * activities, notifications and services that Robolectric records. Each incoming call is first
 * registered with ApiStubServer.announceIncomingCall, and the push carries the txnUuid it returns.
 * When the app answers the call through the server, ApiStubServer makes Pbx ring with the caller.
 */
package com.welsavik.bizphone.core.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phone.InCallActivity;
import com.welsavik.bizphone.stub.ApiStubServer;
import com.welsavik.siplib.Pbx;

import org.junit.Test;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Push: the token reaching the API, the incoming-call and notification pushes, and the start at boot. */
public class PushTest extends AppHarness {

    private static final String CALLER = "+6591234567";

    @Test
    public void sendsPushTokenAtSignInAndOnRefresh() {
        signIn();
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> "org-acme".equals(ApiStubServer.pushTokens().get(token)));
        FirebaseInstanceId.getInstance().setToken("rotated-token");
        // After the token changes, starting the instance ID service with the refresh action must
        // send the new token under the same organisation.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        waitFor(() -> "org-acme".equals(ApiStubServer.pushTokens().get("rotated-token")));
    }

    @Test
    public void incomingCallInFrontRingsOnceAndOnlyForOwnOrganisationNotOnAnotherCallsHangup() {
        signIn();
        String txnUuid = ApiStubServer.announceIncomingCall("org-acme", CALLER);
        // A ringing push for another organisation and a hangup for an unknown call must both start
        // no call screen.
        callPush("ringing", txnUuid, CALLER, "org-globex", System.currentTimeMillis());
        callPush("hangup", "txn-of-an-ended-call", CALLER, "org-acme", System.currentTimeMillis());
        assertEquals(0, callScreens().size());
        callPush("ringing", txnUuid, CALLER, "org-acme", System.currentTimeMillis());
        // The same ringing push, delivered twice, must open the call screen only once.
        callPush("ringing", txnUuid, CALLER, "org-acme", System.currentTimeMillis());
        List<Intent> screens = callScreens();
        assertEquals(1, screens.size());
        InCallActivity call = Robolectric.buildActivity(InCallActivity.class, screens.get(0)).setup().get();
        assertEquals(call.getString(R.string.call_state_incoming), text(call, R.id.in_call_state));
    }

    @Test
    public void incomingCallInBackgroundNotificationAnswers() {
        fromIncomingCallNotification(1);
        // ApiStubServer rings Pbx with the caller only after the app reports the call as
        // registered. The wait ends when that SIP call is confirmed.
        waitFor(() -> Pbx.callState(Pbx.lastCallId()) == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
    }

    @Test
    public void incomingCallInBackgroundNotificationRejects() {
        InCallActivity call = fromIncomingCallNotification(0);
        // A reject status makes ApiStubServer drop the pending call without ringing Pbx. So the
        // wait checks both the closed screen and the empty pendingCalls, and lastCallId must stay
        // -1.
        waitFor(() -> call.isFinishing() && ReflectionHelpers.<Map<?, ?>>getStaticField(ApiStubServer.class, "pendingCalls").isEmpty());
        assertEquals(-1, Pbx.lastCallId());
    }

    @Test
    public void oldIncomingCallPushGivesMissedCallNotification() {
        signIn();
        // The push is dated 121000 ms, about two minutes, in the past; such a late call push must
        // give a missed-call notification naming the caller.
        callPush("ringing", ApiStubServer.announceIncomingCall("org-acme", CALLER), CALLER, "org-acme", System.currentTimeMillis() - 121000);
        assertEquals(text(R.string.missed_call_prompt, CALLER), text(notification()));
    }

    @Test
    public void notificationPushShowsItsTextIsCancelledWhenTappedAndLeavesTheLockScreenOn() {
        signIn();
        push("gcm.notification.title", "Notice", "gcm.notification.body", "Your invoice is ready");
        Notification notification = notification();
        assertEquals("Your invoice is ready", text(notification));
        // The notification must cancel itself when tapped, and a keyguard lock taken afterwards
        // must still report itself enabled.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(shadowOf(((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void bootStartsBothServices() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        // getNextStartedService returns services in start order, so the instance ID service must
        // start before the messaging service.
        assertEquals(MyFirebaseInstanceIDService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(MyFirebaseMessagingService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /** Signs in, puts the app out of the foreground, pushes a call and opens the call screen with its notification's action (0 reject, 1 answer). */
    private static InCallActivity fromIncomingCallNotification(int action) {
        signIn();
        // Marking the app's only process as cached makes ActivityManager report the app as out of
        // the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ring(CALLER);
        assertEquals(0, callScreens().size());
        // The action's PendingIntent keeps the intent it would start, so building InCallActivity
        // from that intent acts as tapping the action.
        Intent intent = shadowOf(notification().actions[action].actionIntent).getSavedIntent();
        return Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes each intent it returns, so this empties the recorded queue. A
     * later call sees only screens started since then, and intents for other activities are
     * discarded too.
     */
    private static List<Intent> callScreens() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && InCallActivity.class.getName().equals(intent.getComponent().getClassName()))
                found.add(intent);
        return found;
    }

    private static Notification notification() {
        List<Notification> all = notifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
