/*
 * Stand-in for pjsua2's Endpoint (the SIP engine can't be had). The stand-in engine (SipService)
 * is plain Java, so threads need no registering and libRegisterThread does nothing.
 */
package org.pjsip.pjsua2;

public class Endpoint {
    public void libRegisterThread(String threadName) {
    }
}
