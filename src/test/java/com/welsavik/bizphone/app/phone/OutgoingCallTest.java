/*
 * Follows calls the user places, dialled from the home screen or called back from the recents
 * list, through the call screen's states until it closes. It then checks the lock screen, the
 * recents status and the ongoing-call notification. The notification test replays the service
 * start the app requested, since Robolectric only records it.
 */
package com.welsavik.bizphone.app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Constants.CallLogStatus;
import com.welsavik.siplib.Pbx;

import org.junit.Test;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OutgoingCallTest extends PhoneHarness {

    @Test
    public void answeredCallEndsAsOutgoingWithTheLockScreenBackAndUnansweredAsFailed() {
        InCallActivity call = dial(signIn(), "1002");
        // The screen must show each state in turn, and the test waits on each one.
        for (int state : new int[]{R.string.call_state_calling, R.string.call_state_early, R.string.call_state_confirmed})
            waitForState(call, state);
        assertEquals("Ben Lim", text(call, R.id.in_call_name));
        int id = Pbx.lastCallId();
        assertEquals("1002", Pbx.number(id));
        Pbx.hangUp(id);
        waitForState(call, R.string.call_state_disconnected);
        closed();
        // After the call the keyguard lock must be enabled again.
        assertTrue(shadowOf(((KeyguardManager) call.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test")).isEnabled());
        assertEquals(CallLogStatus.StatusOutgoing, recent("1002"));

        call = callBack("1002");
        waitForState(call, R.string.call_state_early);
        click(call, R.id.clearCallButton);
        // A call cleared before it is answered is logged as failed, not outgoing.
        closed();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Pbx.callState(Pbx.lastCallId()));
        assertEquals(CallLogStatus.StatusFailed, recent("1002"));
    }

    @Test
    public void connectedCallShowsOngoingNotificationWithTheName() {
        connected("1002");
        Intent started;
        // Started services are read in order until the notification service's intent turns up,
        // skipping any others the app started.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(InCallNotiService.class.getName()));
        // The service is created and started with that same intent so it builds its notification
        // from it.
        InCallNotiService service = Robolectric.buildService(InCallNotiService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ben Lim", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon_noti, shown.getSmallIcon().getResId());
    }
}
