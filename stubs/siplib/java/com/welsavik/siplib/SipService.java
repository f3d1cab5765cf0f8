/*
 * Stand-in for the SIP library's service and the VoIP engine in it (neither can be had). The
 * engine's state is static, so SipCommands acts on it directly, from any thread, under one lock and
 * in the order the commands are given; the service itself (declared in the manifest) only keeps the
 * process alive. Events are broadcast from the main looper to BroadcastHandler.BroadcastEventReceiver.
 * The other party and the PBX are Pbx. An outgoing call goes CALLING, then EARLY and CONFIRMED in
 * 100 ms steps (DISCONNECTED instead when the PBX refuses the account); an incoming call rings
 * (EARLY) until it is accepted (CONNECTING, then CONFIRMED 100 ms later) or declined.
 */
package com.welsavik.siplib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.welsavik.siplib.Model.SipAccount;
import com.welsavik.siplib.pjsip.PjSipAccount;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.Endpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.pjsip.pjsua2.pjsip_inv_state.*;

public class SipService extends Service {
    public static Map<String, PjSipAccount> sActiveSipAccounts = new ConcurrentHashMap<>();
    public static Endpoint mEndpoint = new Endpoint();

    static final String ACTION_EVENT = "com.welsavik.siplib.EVENT";
    static final Map<Integer, Call> calls = new HashMap<>();
    static final List<int[]> bridges = new ArrayList<>();
    static int nextCallId = 0;
    private static Context context;

    /** A call as the engine and the far end see it. */
    static class Call {
        final int id = nextCallId++;
        final String accountID;
        final String number;
        final String remoteUri;
        final boolean incoming;
        int state = PJSIP_INV_STATE_NULL;
        long connectTimestamp;
        boolean hold;
        String dtmf = "";
        int reinvites;

        Call(String accountID, String number, boolean incoming) {
            this.accountID = accountID;
            this.number = number;
            this.remoteUri = "sip:" + number + accountID.substring(accountID.indexOf('@'));
            this.incoming = incoming;
            calls.put(id, this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The incoming call on this account that rings and is not answered yet, or null. */
    public static synchronized CallInfo getRingingIncomingCallInfo(String accountID) {
        for (Call c : calls.values()) {
            if (c.incoming && c.state == PJSIP_INV_STATE_EARLY && c.accountID.equals(accountID)) {
                return new CallInfo(c.id, c.remoteUri);
            }
        }
        return null;
    }

    /** Reports the account's current registration status (0 for an account not loaded). */
    public static synchronized void reportRegistration(String accountID) {
        PjSipAccount acc = sActiveSipAccounts.get(accountID);
        send(event("registration", accountID).putExtra("code", acc == null ? 0 : acc.getRegistrationCode()));
    }

    static synchronized void getRegistrationStatus(Context ctx, String accountID) {
        context = ctx.getApplicationContext();
        reportRegistration(accountID);
    }

    static synchronized void setAccount(Context ctx, SipAccount account) {
        context = ctx.getApplicationContext();
        PjSipAccount acc = new PjSipAccount(account);
        sActiveSipAccounts.put(account.getIdUri(), acc);
        acc.setRegistration(true);
    }

    /** Ends every call and drops every account. */
    static synchronized void stop(Context ctx) {
        context = ctx.getApplicationContext();
        for (Call c : calls.values()) {
            if (c.state != PJSIP_INV_STATE_DISCONNECTED) {
                setState(c, PJSIP_INV_STATE_DISCONNECTED);
            }
        }
        sActiveSipAccounts.clear();
    }

    static synchronized void makeCall(Context ctx, String accountID, String number) {
        context = ctx.getApplicationContext();
        PjSipAccount acc = sActiveSipAccounts.get(accountID);
        if (acc != null) {
            Call c = new Call(accountID, number, false);
            send(event("outgoing", accountID).putExtra("callID", c.id).putExtra("number", number));
            setState(c, PJSIP_INV_STATE_CALLING);
            later(c, acc.isAccepted() ? PJSIP_INV_STATE_EARLY : PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    static synchronized void acceptIncomingCall(Context ctx, String accountID, int callID) {
        Call c = liveCall(ctx, accountID, callID);
        if (c != null && c.incoming && c.state == PJSIP_INV_STATE_EARLY) {
            setState(c, PJSIP_INV_STATE_CONNECTING);
            later(c, PJSIP_INV_STATE_CONFIRMED);
        }
    }

    /** Declining a ringing call and hanging up any call both end it. */
    static synchronized void hangUpCall(Context ctx, String accountID, int callID) {
        Call c = liveCall(ctx, accountID, callID);
        if (c != null) {
            setState(c, PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    static synchronized void setCallHold(Context ctx, String accountID, int callID, boolean hold) {
        Call c = liveCall(ctx, accountID, callID);
        if (c != null) {
            c.hold = hold;
        }
    }

    static synchronized void bridgeCall(Context ctx, String accountID, int callID1, int callID2) {
        if (liveCall(ctx, accountID, callID1) != null && liveCall(ctx, accountID, callID2) != null) {
            bridges.add(new int[] {callID1, callID2});
        }
    }

    static synchronized void sendDTMF(Context ctx, String accountID, int callID, String digits) {
        Call c = liveCall(ctx, accountID, callID);
        if (c != null) {
            c.dtmf += digits;
        }
    }

    static synchronized void setCallReinviteUpdate(Context ctx, String accountID, int callID) {
        Call c = liveCall(ctx, accountID, callID);
        if (c != null) {
            c.reinvites++;
        }
    }

    /** An INVITE from the far end to the first registered account; its call id, or -1. */
    static synchronized int incomingCall(String callerNumber) {
        for (PjSipAccount acc : sActiveSipAccounts.values()) {
            if (acc.getRegistrationCode() == 200) {
                Call c = new Call(acc.getData().getIdUri(), callerNumber, true);
                send(event("incoming", c.accountID).putExtra("callID", c.id).putExtra("remoteUri", c.remoteUri));
                setState(c, PJSIP_INV_STATE_EARLY);
                return c.id;
            }
        }
        return -1;
    }

    /** The far end hangs up. */
    static synchronized void remoteHangUp(int callID) {
        Call c = calls.get(callID);
        if (c != null && c.state != PJSIP_INV_STATE_DISCONNECTED) {
            setState(c, PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    static synchronized Call call(int callID) {
        return calls.get(callID);
    }

    static synchronized void reset() {
        calls.clear();
        bridges.clear();
        nextCallId = 0;
        sActiveSipAccounts.clear();
    }

    private static Call liveCall(Context ctx, String accountID, int callID) {
        context = ctx.getApplicationContext();
        Call c = calls.get(callID);
        return c != null && c.state != PJSIP_INV_STATE_DISCONNECTED && c.accountID.equals(accountID) ? c : null;
    }

    /** Moves the call on to the state after 100 ms, unless it has ended by then. */
    private static void later(final Call c, final int state) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> step(c, state), 100);
    }

    private static synchronized void step(Call c, int state) {
        if (calls.get(c.id) == c && c.state != PJSIP_INV_STATE_DISCONNECTED) {
            setState(c, state);
            if (state == PJSIP_INV_STATE_EARLY && !c.incoming) {
                later(c, PJSIP_INV_STATE_CONFIRMED); // the far end answers
            }
        }
    }

    private static void setState(Call c, int state) {
        c.state = state;
        if (state == PJSIP_INV_STATE_CONFIRMED) {
            c.connectTimestamp = System.currentTimeMillis();
        }
        send(event("callState", c.accountID).putExtra("callID", c.id).putExtra("callState", state)
                .putExtra("connectTimestamp", c.connectTimestamp).putExtra("isLocalHold", c.hold));
    }

    private static Intent event(String type, String accountID) {
        return new Intent(ACTION_EVENT).setPackage(context.getPackageName())
                .putExtra("type", type).putExtra("accountID", accountID);
    }

    private static void send(final Intent event) {
        final Context ctx = context;
        new Handler(Looper.getMainLooper()).post(() -> ctx.sendBroadcast(event));
    }
}
