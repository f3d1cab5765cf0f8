/*
 * Stand-in for the SIP library's command API (the library can't be had): each command is carried
 * out at once on the stand-in engine in SipService; what follows reaches the app as events.
 */
package com.welsavik.siplib;

import android.content.Context;
import android.content.Intent;

import com.welsavik.siplib.Model.SipAccount;

public class SipCommands {

    public static void startService(Context context) {
        context.startService(new Intent(context, SipService.class));
    }

    /** Stops the service: every call ends and every account is dropped. */
    public static void stopService(Context context) {
        SipService.stop(context);
        context.stopService(new Intent(context, SipService.class));
    }

    /** Loads the account and registers it; the result comes as onRegistration. */
    public static void setAccount(Context context, SipAccount account) {
        SipService.setAccount(context, account);
    }

    public static void getRegistrationStatus(Context context, String accountID) {
        SipService.getRegistrationStatus(context, accountID);
    }

    public static void makeCall(Context context, String accountID, String number) {
        SipService.makeCall(context, accountID, number);
    }

    public static void acceptIncomingCall(Context context, String accountID, int callID) {
        SipService.acceptIncomingCall(context, accountID, callID);
    }

    public static void declineIncomingCall(Context context, String accountID, int callID) {
        SipService.hangUpCall(context, accountID, callID);
    }

    public static void hangUpCall(Context context, String accountID, int callID) {
        SipService.hangUpCall(context, accountID, callID);
    }

    public static void setCallHold(Context context, String accountID, int callID, boolean hold) {
        SipService.setCallHold(context, accountID, callID, hold);
    }

    public static void bridgeCall(Context context, String accountID, int callID1, int callID2) {
        SipService.bridgeCall(context, accountID, callID1, callID2);
    }

    public static void sendDTMF(Context context, String accountID, int callID, String digits) {
        SipService.sendDTMF(context, accountID, callID, digits);
    }

    public static void setCallReinviteUpdate(Context context, String accountID, int callID) {
        SipService.setCallReinviteUpdate(context, accountID, callID);
    }
}
