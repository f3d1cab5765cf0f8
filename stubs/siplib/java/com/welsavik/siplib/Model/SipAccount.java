/*
 * Stand-in for the SIP library's account settings (the library can't be had): the SIP account the
 * app hands to SipCommands.setAccount. The setters return the account so they can be chained.
 */
package com.welsavik.siplib.Model;

public class SipAccount {
    private String username;
    private String password;
    private String host;
    private long port;
    private String transport;
    private String stunServer;

    public SipAccount setUsername(String username) {
        this.username = username;
        return this;
    }

    public SipAccount setPassword(String password) {
        this.password = password;
        return this;
    }

    public SipAccount setHost(String host) {
        this.host = host;
        return this;
    }

    public SipAccount setPort(long port) {
        this.port = port;
        return this;
    }

    /** "tls" or "tcp". */
    public SipAccount setTransport(String transport) {
        this.transport = transport;
        return this;
    }

    public SipAccount setStunServer(String stunServer) {
        this.stunServer = stunServer;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    /** The account's id in every event and in SipService.sActiveSipAccounts: "sip:username@host". */
    public String getIdUri() {
        return "sip:" + username + "@" + host;
    }
}
