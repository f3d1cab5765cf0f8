/*
 * Stand-in for pjsua2's CallInfo (the SIP engine can't be had): the id and remote URI of a call.
 */
package org.pjsip.pjsua2;

public class CallInfo {
    private final int id;
    private final String remoteUri;

    public CallInfo(int id, String remoteUri) {
        this.id = id;
        this.remoteUri = remoteUri;
    }

    public int getId() {
        return id;
    }

    public String getRemoteUri() {
        return remoteUri;
    }
}
