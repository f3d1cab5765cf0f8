package com.welsavik.bizphone.core;

public class Constants {

    /**
     * Call history stores the ordinal, so the order is fixed once written: new values go last.
     */
    public enum CallLogStatus {
        StatusOutgoing,
        StatusAnswered,
        StatusMissed,
        StatusFailed
    }

    /**
     * The phone API's compliance actions (complianceCfg.action). The index is what dnc_status
     * stores, in the order of R.array.dnc_status_options: ask, block, allow.
     */
    public static final String[] BB_DNC_OPTIONS = { "ask", "block", "allow" };
}
