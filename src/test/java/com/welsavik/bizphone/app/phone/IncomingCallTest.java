/*
 * Covers calls rung in by push: the call screen opens on the push alone, and Pbx has a call only
 * after the user answers. Each test then checks the recents status and the missed-call
 * notification, and nextPushTaken spaces pushes out so the second call of a test is not dropped as
 * a repeat.
 */
package com.welsavik.bizphone.app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Constants.CallLogStatus;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.siplib.Pbx;

import org.junit.Test;
import org.pjsip.pjsua2.pjsip_inv_state;

public class IncomingCallTest extends PhoneHarness {

    @Test
    public void answeredCallIsSentByTheServerAndTheNextOneRejectedIsMissed() throws Exception {
        signIn();
        ring("+6591234567");
        InCallActivity call = callScreen();
        assertEquals(call.getString(R.string.call_state_incoming), text(call, R.id.in_call_state));
        assertEquals("+6591234567", text(call, R.id.in_call_name));
        // No SIP call exists while the screen is only ringing.
        assertEquals(-1, Pbx.lastCallId());
        click(call, R.id.answerCallButton);
        waitForState(call, R.string.call_state_confirmed);
        int id = Pbx.lastCallId();
        assertEquals("+6591234567", Pbx.number(id));
        click(call, R.id.clearCallButton);
        closed();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Pbx.callState(id));
        assertEquals(CallLogStatus.StatusAnswered, recent("+6591234567"));
        // An answered call leaves no notification.
        assertNull(notificationText());

        nextPushTaken();
        ring("+6591234568");
        click(callScreen(), R.id.rejectCallButton);
        closed();
        assertEquals(CallLogStatus.StatusMissed, recent("+6591234568"));
        assertEquals("Missed call from +6591234568", notificationText());
    }

    @Test
    public void callRingingAfterAnAnsweredOneEndsOnTheCallersHangUpOrAfter45s() throws Exception {
        connected("1002");
        Pbx.hangUp(Pbx.lastCallId());
        closed();
        // The push's txnUuid ties the later hangup push to this ringing call.
        String txnUuid = ring("+6591234567");
        callScreen();
        callPush("hangup", txnUuid, "+6591234567", "org-acme", System.currentTimeMillis());
        closed();
        assertEquals(CallLogStatus.StatusMissed, recent("+6591234567"));
        assertEquals("Missed call from +6591234567", notificationText());

        nextPushTaken();
        ring("+6591234568");
        callScreen();
        // Advancing 45 s with no answer ends the ringing as a missed call.
        idle(45000);
        closed();
        assertEquals("Missed call from +6591234568", notificationText());
    }

    /** Waits until a push is no longer taken for a repeat of the last one (5 s). */
    private static void nextPushTaken() {
        // Polls until more than 5000 ms separate now from the app's last incoming-call timestamp.
        waitFor(() -> System.currentTimeMillis() - Globals.lastIncomingCallTimeStamp > 5000);
    }
}
