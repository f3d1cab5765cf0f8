/*
 * Defines the read-only view of a business account that the rest of the package builds on.
 * Concrete subclasses supply every field through abstract getters. Identity is fixed here by the
 * account id alone: compareTo, equals and hashCode all derive from getAccountId. As a result, two
 * accounts with the same id are equal and hash alike even when their names or balances differ, and
 * sorted collections order them by id. toString builds a multi-line dump from the getters and
 * calls getString on getStatus, so printing an account without a status throws a
 * NullPointerException.
 */
package com.welsavik.bizphone.core.account;

import java.util.List;

public abstract class HoiioAccount implements Comparable<HoiioAccount> {

    /**
     * Each constant carries the same text as its name. The database layer stores getString and
     * reads it back with valueOf, which looks up by constant name, so the two must stay identical
     * for that round trip to work.
     */
    public enum HoiioAccountStatus {
        ACTIVE("ACTIVE"),
        SUSPENDED("SUSPENDED"),
        DELETED("DELETED");

        private String status;

        HoiioAccountStatus(String status) {
            this.status = status;
        }

        public String getString() {
            return status;
        }
    }

    public abstract String getAccountId();
    public abstract HoiioAccountStatus getStatus();
    public abstract String getName();
    public abstract String getEmail();
    public abstract String getDescription();
    public abstract long getLastBalanceUpdate();
    public abstract float getBalance();
    public abstract String getCurrencyCode();
    public abstract String getUuid();
    public abstract String getLogoUrl();
    public abstract boolean isVerified();
    public abstract String getUsername();
    public abstract List<HoiioAccountPhoto> getPhotos();

    public abstract boolean getIsLegacy();

    /**
     * Gives the account id itself, so the org id and the account id are the same value unless a
     * subclass overrides this.
     */
    public String getOrgId() {
        return getAccountId();
    }

    /**
     * Orders by account id. An account with a null id sorts before any account that has an id,
     * and two null ids compare equal.
     */
    @Override
    public int compareTo(HoiioAccount account) {
        if (this.getAccountId() == null) {
            return account.getAccountId() == null ? 0 : -1;
        } else if (account.getAccountId() == null) {
            return 1;
        } else {
            return this.getAccountId().compareTo(account.getAccountId());
        }
    }

    /**
     * Equality uses the same id comparison as compareTo, so two accounts whose ids are both null
     * count as equal.
     */
    @Override
    public boolean equals(Object account) {
        if (!(account instanceof HoiioAccount)) {
            return false;
        }
        if (this.compareTo((HoiioAccount) account) == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Matches equals: equal ids give equal hashes, and a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return getAccountId() == null ? 0 : getAccountId().hashCode();
    }

    @Override
    public String toString() {
        String name = this.getName() + " (" + this.getAccountId() + ")";
        String str = "";
        str += "==============================";
        str += name + "\n";
        str += "\tStatus:\t" + this.getStatus().getString() + "\n";
        str += "\tEmail:\t" + this.getEmail() + "\n";
        str += "\tDescription:\t" + this.getDescription() + "\n";
        str += "\tCurrency Code:\t" + this.getCurrencyCode() + "\n";
        str += "\tBalance:\t" + this.getBalance() + "\n";
        str += "\tBalance last Update:\t" + this.getLastBalanceUpdate();
        str += "\n";
        str += "==============================";
        return str;
    }

}
