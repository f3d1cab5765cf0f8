/*
 * Stand-in for the SIP library's pjsua2 account (the library can't be had): a SIP account loaded in
 * the stand-in engine (SipService) and its registration with the PBX.
 */
package com.welsavik.siplib.pjsip;

import com.welsavik.siplib.Model.SipAccount;
import com.welsavik.siplib.SipService;

public class PjSipAccount {
    private final SipAccount data;
    private volatile boolean registered;

    public PjSipAccount(SipAccount data) {
        this.data = data;
    }

    public SipAccount getData() {
        return data;
    }

    /** Registers (true) or unregisters (false); the status is reported through onRegistration. */
    public void setRegistration(boolean renew) {
        registered = renew;
        SipService.reportRegistration(data.getIdUri());
    }

    /** Whether the PBX takes the account: it has a username, a password and a domain. */
    public boolean isAccepted() {
        return !isEmpty(data.getUsername()) && !isEmpty(data.getPassword()) && !isEmpty(data.getHost());
    }

    /** 200 when registered, 401 when the PBX refuses the account, 0 when not registered. */
    public int getRegistrationCode() {
        return !registered ? 0 : isAccepted() ? 200 : 401;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
