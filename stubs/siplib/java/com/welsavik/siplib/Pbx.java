/*
 * Stand-in for the other party and the PBX behind the SIP stand-in (neither can be had), for the
 * API stand-in and for tests: places incoming calls, hangs up from the far end, and tells what the
 * far end saw of a call. Call ids are those of the app's events; reset() clears everything.
 */
package com.welsavik.siplib;

import java.util.ArrayList;
import java.util.List;

public class Pbx {

    /** An INVITE from callerNumber to the registered account; its call id, or -1 if none is registered. */
    public static int incomingCall(String callerNumber) {
        return SipService.incomingCall(callerNumber);
    }

    /** The far end hangs up the call. */
    public static void hangUp(int callID) {
        SipService.remoteHangUp(callID);
    }

    /** The id of the latest call, incoming or outgoing, or -1. */
    public static int lastCallId() {
        synchronized (SipService.class) {
            return SipService.nextCallId - 1;
        }
    }

    /** The call's pjsip_inv_state value, or -1 for an unknown call. */
    public static int callState(int callID) {
        SipService.Call c = SipService.call(callID);
        return c == null ? -1 : c.state;
    }

    /** The number dialled (outgoing) or the caller's number (incoming). */
    public static String number(int callID) {
        return SipService.call(callID).number;
    }

    /** The DTMF digits received on the call, in order. */
    public static String dtmf(int callID) {
        return SipService.call(callID).dtmf;
    }

    public static boolean isHeld(int callID) {
        return SipService.call(callID).hold;
    }

    /** The number of re-INVITE/UPDATEs received on the call. */
    public static int reinvites(int callID) {
        return SipService.call(callID).reinvites;
    }

    /** The bridged pairs of call ids, in order. */
    public static List<int[]> bridged() {
        synchronized (SipService.class) {
            return new ArrayList<>(SipService.bridges);
        }
    }

    /** Drops every call, account and record, with no events, and restarts call ids at 0. */
    public static void reset() {
        SipService.reset();
    }
}
