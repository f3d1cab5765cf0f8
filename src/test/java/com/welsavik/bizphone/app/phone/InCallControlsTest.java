/*
 * Exercises the call screen's controls on a call the far end has answered, checking the effect
 * through Pbx, whose records are queried by call id, and through AudioManager. Each test captures
 * Pbx.lastCallId() right after a call starts, because a later call replaces that value. Menu flows
 * go through choose, pick and enter, whose integer arguments are positions in the dialog titled by
 * the given string; what a position means can change with call state, as the transfer test shows.
 */
package com.welsavik.bizphone.app.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.welsavik.bizphone.R;
import com.welsavik.siplib.Pbx;

import org.junit.Test;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class InCallControlsTest extends PhoneHarness {

    @Test
    public void holdMuteAndSpeakerActOnTheCall() {
        InCallActivity call = connected("1002");
        // Taken now, before any other call exists, so the id stays that of this call.
        int id = Pbx.lastCallId();
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        // Hold toggles: the second tap releases the call.
        click(call, R.id.holdButton);
        assertTrue(Pbx.isHeld(id));
        click(call, R.id.holdButton);
        assertFalse(Pbx.isHeld(id));
        click(call, R.id.muteButton);
        assertTrue(audio.isMicrophoneMute());
        click(call, R.id.speakerButton);
        assertTrue(audio.isSpeakerphoneOn());
        click(call, R.id.speakerButton);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void keypadSendsDigitsAsDtmf() {
        InCallActivity call = connected("1002");
        click(call, R.id.dialpadButton);
        View pad = call.findViewById(R.id.inCallNumPad);
        assertEquals(View.VISIBLE, pad.getVisibility());
        for (String key : new String[]{"1", "0", "#"})
            pad.findViewWithTag(key).performClick();
        // The digits reach the call as DTMF and are also echoed in the state line.
        assertEquals("10#", Pbx.dtmf(Pbx.lastCallId()));
        assertEquals("10#", text(call, R.id.in_call_state));
    }

    @Test
    public void transferSendsTheFeatureCodeRefusesOwnExtensionAndCancels() {
        InCallActivity call = connected("1002");
        click(call, R.id.callOptionsButton);
        // Option 1 starts a transfer and destination 0 opens the extension picker; the expected
        // DTMF is the feature code, the extension and a hash (*2 + 1003 + #).
        choose(R.string.tx_select_option, 1);
        choose(R.string.tx_select_dest, 0);
        pick("Reception (1003)");
        assertEquals("*21003#", Pbx.dtmf(Pbx.lastCallId()));
        assertEquals("Transferring Ben Lim to 1003", ShadowToast.getTextOfLatestToast());
        click(call, R.id.callOptionsButton);
        choose(R.string.tx_select_option, 0);
        choose(R.string.tx_select_dest, 2);
        // Typing the user's own extension is refused with a toast and sends nothing, as the later
        // expected DTMF string shows.
        enter(R.string.txt_phone, "1001");
        assertEquals(call.getString(R.string.msg_already_in_call), ShadowToast.getTextOfLatestToast());
        click(call, R.id.callOptionsButton);
        // With a transfer pending, option 1 now cancels it, which appends *3 to the earlier
        // digits.
        choose(R.string.tx_select_option, 1);
        assertEquals("*21003#*3", Pbx.dtmf(Pbx.lastCallId()));
        assertEquals(call.getString(R.string.call_transfer_canceled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addedPartyIsBridgedAndCanBeRemoved() {
        InCallActivity call = connected("1002");
        int first = Pbx.lastCallId();
        click(call, R.id.callOptionsButton);
        choose(R.string.tx_select_option, 0);
        choose(R.string.txt_select_participant, 0);
        pick("Reception (1003)");
        // The bridge appears asynchronously after the added party is called, so the test waits for
        // the first one.
        waitFor(() -> !Pbx.bridged().isEmpty());
        int second = Pbx.lastCallId();
        // The bridge pairs the original call first and the added call second.
        assertArrayEquals(new int[]{first, second}, Pbx.bridged().get(0));
        assertEquals("In conference with Reception", text(call, R.id.in_call_number));
        click(call, R.id.callOptionsButton);
        // Removing the added party leaves the original call confirmed, and the screen returns to
        // its caller's name.
        choose(R.string.mnu_conf_options, 1);
        waitForState(call, R.string.call_state_confirmed);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Pbx.callState(second));
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, Pbx.callState(first));
        assertEquals("Ben Lim", text(call, R.id.in_call_name));
    }

    @Test
    public void waitingCallIsRejectedOrAnsweredAndSwitchedTo() {
        InCallActivity call = connected("1002");
        int first = Pbx.lastCallId();
        // The shown number drops the leading plus of the waiting caller.
        int rejected = Pbx.incomingCall("+6598760001");
        waitFor(() -> call.findViewById(R.id.rejectCallWaitingButton).getVisibility() == View.VISIBLE);
        assertEquals("6598760001 " + call.getString(R.string.call_waiting_ringing), text(call, R.id.in_call_number));
        click(call, R.id.rejectCallWaitingButton);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Pbx.callState(rejected));
        int waiting = Pbx.incomingCall("+6598760002");
        waitFor(() -> call.findViewById(R.id.answerCallWaitingButton).getVisibility() == View.VISIBLE);
        // Answering the waiting call puts the first one on hold.
        click(call, R.id.answerCallWaitingButton);
        waitFor(() -> Pbx.callState(waiting) == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        assertTrue(Pbx.isHeld(first));
        // A second tap on the same button swaps which call is held.
        click(call, R.id.answerCallWaitingButton);
        assertFalse(Pbx.isHeld(first));
        assertTrue(Pbx.isHeld(waiting));
    }

    @Test
    public void networkChangeReinvitesOnlyAnAnsweredCall() {
        // Dialled without waiting for an answer, so the first connectivity broadcast arrives while
        // the call is still ringing.
        InCallActivity call = dial(signIn(), "1002");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The idle lets the receiver run before reinvites are counted.
        idle(50);
        int id = Pbx.lastCallId();
        assertEquals(0, Pbx.reinvites(id));
        waitForState(call, R.string.call_state_confirmed);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(50);
        // Only the broadcast after the answer produces a reinvite.
        assertEquals(1, Pbx.reinvites(id));
    }
}
