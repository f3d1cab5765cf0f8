/*
 * Stores business accounts and their photos in two SQLite tables, Business_Accounts and
 * Business_Account_Photos. Every read and write on Business_Accounts is scoped to the username
 * given by the current user's representative mobile. Reads build a private mutable subclass from
 * each row and attach that account's photos through a second query. Writes go through Operation: a
 * caller creates one with Insert or Update, then chains setters that both change the in-memory
 * account and record the matching column. A final call to save writes only the recorded columns
 * and upserts each attached photo. Failed queries in the read methods are printed and give empty
 * results or null.
 */
package com.welsavik.bizphone.core.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welsavik.bizphone.core.DatabaseManager;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.UserSettings;

import java.util.ArrayList;
import java.util.List;

public class HoiioAccountDb {

    /**
     * Returns the current user's ACTIVE accounts ordered by account id; a failed query or no rows
     * gives an empty list. Each row triggers one extra photo query, so n accounts cost n + 1
     * queries.
     */
    public static List<HoiioAccount> getAllActive() {

        List<HoiioAccount> accounts = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.instance().getWritableDatabase();
        Cursor cursor = null;
        try {
            // Status is matched against the enum's stored string, the same text
            // Operation.setStatus writes.
            cursor = db.query("Business_Accounts",
                    new String[]{"_accountId", "_status", "_name", "_email", "_desc", "_uuid", "_logoUrl", "_currencyCode", "_verified", "_balance", "_lastBalanceUpdate"},
                    "_username = ? AND _status = ?",
                    new String[]{UserSettings.currentUserSettings().getRepresentativeMobile(), HoiioAccount.HoiioAccountStatus.ACTIVE.getString()}, null, null,
                    "_accountId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        HoiioAccountSubclass hoiioAccount = new HoiioAccountSubclass();
                        hoiioAccount.setAccountId(cursor.getString(cursor.getColumnIndex("_accountId")));
                        // valueOf throws for a stored status that is not a constant name, or for a
                        // null one. Either case ends the whole read with an exception after the
                        // finally block closes the cursor.
                        hoiioAccount.setStatus(HoiioAccount.HoiioAccountStatus.valueOf(cursor.getString(cursor.getColumnIndex("_status"))));
                        hoiioAccount.setName(cursor.getString(cursor.getColumnIndex("_name")));
                        hoiioAccount.setEmail(cursor.getString(cursor.getColumnIndex("_email")));
                        hoiioAccount.setDescription(cursor.getString(cursor.getColumnIndex("_desc")));
                        hoiioAccount.setCurrencyCode(cursor.getString(cursor.getColumnIndex("_currencyCode")));
                        // Verified is stored as an integer, and only 1 reads as true; any other
                        // stored number gives false.
                        hoiioAccount.setVerified(cursor.getInt(cursor.getColumnIndex("_verified")) == 1);

                        hoiioAccount.setBalance(cursor.getFloat(cursor.getColumnIndex("_balance")));
                        hoiioAccount.setUUID(cursor.getString(cursor.getColumnIndex("_uuid")));
                        hoiioAccount.setLogoUrl(cursor.getString(cursor.getColumnIndex("_logoUrl")));
                        hoiioAccount.setLastBalanceUpdate(cursor.getLong(cursor.getColumnIndex("_lastBalanceUpdate")));

                        List<HoiioAccountPhoto> photos = getPhotos(hoiioAccount.getAccountId());
                        hoiioAccount.setPhotos(photos);

                        accounts.add(hoiioAccount);

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return accounts;
    }

    /**
     * Looks up one account by id for the current user; a null id, a failed query or no match gives
     * null. The id column is not selected, so the passed id is set on the result directly. If
     * several rows match, only the first is used.
     */
    public static HoiioAccount getAccountWithId(String accountId) {
        if (accountId == null) {
            return null;
        }

        SQLiteDatabase db = DatabaseManager.instance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("Business_Accounts",
                    new String[]{"_status", "_name", "_email", "_desc", "_uuid", "_logoUrl", "_currencyCode", "_verified", "_balance", "_lastBalanceUpdate"},
                    "_accountId = ? AND _username = ?", new String[] { accountId, UserSettings.currentUserSettings().getRepresentativeMobile() }, null, null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    HoiioAccountSubclass hoiioAccount = new HoiioAccountSubclass();
                    hoiioAccount.setAccountId(accountId);
                    hoiioAccount.setUUID(cursor.getString(cursor.getColumnIndex("_uuid")));
                    hoiioAccount.setStatus(HoiioAccount.HoiioAccountStatus.valueOf(cursor.getString(cursor.getColumnIndex("_status"))));
                    hoiioAccount.setName(cursor.getString(cursor.getColumnIndex("_name")));
                    hoiioAccount.setEmail(cursor.getString(cursor.getColumnIndex("_email")));
                    hoiioAccount.setDescription(cursor.getString(cursor.getColumnIndex("_desc")));
                    hoiioAccount.setCurrencyCode(cursor.getString(cursor.getColumnIndex("_currencyCode")));
                    hoiioAccount.setVerified(cursor.getInt(cursor.getColumnIndex("_verified")) == 1);

                    hoiioAccount.setBalance(cursor.getFloat(cursor.getColumnIndex("_balance")));
                    hoiioAccount.setLastBalanceUpdate(cursor.getLong(cursor.getColumnIndex("_lastBalanceUpdate")));
                    hoiioAccount.setLogoUrl(cursor.getString(cursor.getColumnIndex("_logoUrl")));
                    List<HoiioAccountPhoto> photos = getPhotos(hoiioAccount.getAccountId());
                    hoiioAccount.setPhotos(photos);

                    return hoiioAccount;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Removes the current user's account row, then every photo row with the same account id. Photo
     * rows are deleted by account id alone, whichever user saved them. A null id needs the IS NULL
     * form because SQL equality never matches NULL. Errors are printed, not thrown.
     */
    public static void delete(HoiioAccount account) {
        try {
            if (account.getAccountId() == null) {
                DatabaseManager.instance().getWritableDatabase().delete("Business_Accounts", "_accountId IS NULL AND _username = ?",
                        new String[] { UserSettings.currentUserSettings().getRepresentativeMobile() });
                DatabaseManager.instance().getWritableDatabase().delete("Business_Account_Photos", "_accountId IS NULL", null);
            } else {
                DatabaseManager.instance().getWritableDatabase().delete("Business_Accounts", "_accountId = ? AND _username = ?",
                        new String[] { account.getAccountId(), UserSettings.currentUserSettings().getRepresentativeMobile() });
                DatabaseManager.instance().getWritableDatabase().delete("Business_Account_Photos", "_accountId = ?",
                        new String[]{account.getAccountId()});
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every matching row is read. No match or a failed query gives an empty list.
     */
    private static List<HoiioAccountPhoto> getPhotos(String accountId) {
        List<HoiioAccountPhoto> photos = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.instance().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("Business_Account_Photos",
                    new String[]{"_src", "_width", "_height", "_data"},
                    "_accountId = ?", new String[]{accountId}, null, null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            try {
                // On a fresh cursor, moveToNext moves to the first row, so this loop reads from
                // the start without calling moveToFirst.
                while (cursor.moveToNext()) {
                    String src = cursor.getString(cursor.getColumnIndex("_src"));
                    int width = cursor.getInt(cursor.getColumnIndex("_width"));
                    int height = cursor.getInt(cursor.getColumnIndex("_height"));
                    byte[] data = cursor.getBlob(cursor.getColumnIndex("_data"));
                    // Each photo carries the queried account id, so a later insertOrUpdatePhoto
                    // writes it back under the same account.
                    photos.add(new HoiioAccountPhoto(src, width, height, data, accountId));
                }
            } finally {
                cursor.close();
            }
        }
        return photos;
    }

    /**
     * Checks for any photo row with this source across all accounts, and is true exactly when
     * moveToFirst finds a row. A failed query counts as not existing, which makes
     * insertOrUpdatePhoto insert.
     */
    private static boolean photoExists(String src) {
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.instance().getReadableDatabase().query("Business_Account_Photos",
                    new String[] { "_id" }, "_src = ?", new String[] { src }, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getCount() > 0;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Upserts by source. When a photo with this _src already exists anywhere in the table, its
     * size, data and account id are overwritten; otherwise a new row is added. Because matching
     * uses _src only, two accounts sharing one source end with a single row owned by whichever
     * wrote last.
     */
    public static void insertOrUpdatePhoto(HoiioAccountPhoto photo) {
        ContentValues values = new ContentValues();
        values.put("_src", photo.getSrc());
        values.put("_width", photo.getWidth());
        values.put("_height", photo.getHeight());
        values.put("_data", photo.getData());
        values.put("_accountId", photo.getAccountId());
        boolean exists = photoExists(photo.getSrc());
        if (!exists) {
            DatabaseManager.instance().getWritableDatabase().insert("Business_Account_Photos", null, values);
        } else {
            DatabaseManager.instance().getWritableDatabase().update("Business_Account_Photos", values,
                    "_src = ?", new String[] { photo.getSrc() });
        }
    }

    /**
     * Changes only the balance and last-update time on the current user's row with this id. The
     * logged number is the count of rows updated, so 0 means this user has no such account. Errors
     * are printed.
     */
    public static void updateBalance(String accountId, float newBalance, long newLastUpdateTime) {
        try {
            ContentValues values = new ContentValues();
            values.put("_balance", newBalance);
            values.put("_lastBalanceUpdate", newLastUpdateTime);
            String accountUsername = UserSettings.currentUserSettings().getRepresentativeMobile();
            Globals.writeLogMsg("" + DatabaseManager.instance().getWritableDatabase().update("Business_Accounts", values,
                    "_accountId = ? AND _username = ?", new String[] { accountId, accountUsername }));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builder that pairs an in-memory account with a ContentValues holding only the columns set
     * since creation. save then writes just those columns, leaving the other columns of an
     * existing row untouched. The constructor is private, so instances come from Insert or Update.
     */
    static public class Operation {

        private HoiioAccountSubclass account = null;
        private ContentValues values = new ContentValues();
        private boolean isInsert;

        private Operation() {
        }

        /**
         * The account must be one this class created, from a read or an earlier Insert; any other
         * HoiioAccount subclass fails the cast with ClassCastException. The setters change the
         * passed object itself.
         */
        static public Operation Update(HoiioAccount account) {
            Operation op = new Operation();
            op.account = (HoiioAccountSubclass) account;
            op.isInsert = false;
            return op;
        }

        /**
         * The id goes into the values here because no setter writes _accountId. The new account
         * starts with an empty photo list.
         */
        static public Operation Insert(String accountId) {
            Operation op = new Operation();
            op.account = new HoiioAccountSubclass();
            op.isInsert = true;
            op.account.setAccountId(accountId);
            op.values.put("_accountId", accountId);
            return op;
        }

        public Operation setStatus(HoiioAccount.HoiioAccountStatus status) {
            account.setStatus(status);
            // Stored as the enum's string, the form both read methods turn back into a constant
            // with valueOf. A null status throws here.
            values.put("_status", account.getStatus().getString());
            return this;
        }

        public Operation setLastBalanceUpdate(long lastBalanceUpdate) {
            account.setLastBalanceUpdate(lastBalanceUpdate);
            values.put("_lastBalanceUpdate", account.getLastBalanceUpdate());
            return this;
        }

        public Operation setBalance(float balance) {
            account.setBalance(balance);
            values.put("_balance", account.getBalance());
            return this;
        }

        public Operation setCurrencyCode(String currencyCode) {
            account.setCurrencyCode(currencyCode);
            values.put("_currencyCode", account.getCurrencyCode());
            return this;
        }

        public Operation setVerified(boolean isVerified) {
            account.setVerified(isVerified);
            // Stored as 1 or 0, matching the reads, which treat only 1 as true.
            values.put("_verified", account.isVerified() ? 1 : 0);
            return this;
        }

        public Operation setEmail(String email) {
            account.setEmail(email);
            values.put("_email", account.getEmail());
            return this;
        }

        public Operation setUUID(String uuid) {
            account.setUUID(uuid);
            values.put("_uuid", account.getUuid());
            return this;
        }

        public Operation setLogoUrl(String logoUrl) {
            account.setLogoUrl(logoUrl);
            values.put("_logoUrl", account.getLogoUrl());
            return this;
        }

        public Operation setName(String name) {
            account.setName(name);
            values.put("_name", account.getName());
            return this;
        }

        public Operation setDescription(String description) {
            account.setDescription(description);
            values.put("_desc", account.getDescription());
            return this;
        }

        /**
         * Photos are kept only on the account, not in values; save writes them to their own table.
         * A null list makes save throw when it iterates.
         */
        public Operation setPhotos(List<HoiioAccountPhoto> photos) {
            account.setPhotos(photos);
            return this;
        }

        /**
         * When there is no representative mobile, save writes nothing and returns the account,
         * whose setter changes exist only in memory. This keeps a username on every stored row. An
         * insert adds _username to the row. An update matches on both id and username, so a row
         * stored under another user is not touched.
         */
        public HoiioAccount save() {

            if (TextUtils.isEmpty(UserSettings.currentUserSettings().getRepresentativeMobile())) {
                return account;
            }

            if (isInsert) {
                values.put("_username", UserSettings.currentUserSettings().getRepresentativeMobile());
                DatabaseManager.instance().getWritableDatabase().insert("Business_Accounts", null, values);
            } else {
                DatabaseManager.instance().getWritableDatabase().update("Business_Accounts", values,
                        "_accountId = ? AND _username = ?", new String[]{account.getAccountId(), UserSettings.currentUserSettings().getRepresentativeMobile()});
            }

            // Each photo in the list is upserted after the row is written; photos dropped from the
            // list stay in the table.
            for (HoiioAccountPhoto photo : account.getPhotos()) {
                HoiioAccountDb.insertOrUpdatePhoto(photo);
            }
            return account;
        }
    }

    /**
     * Mutable implementation behind every account this class returns; outside code sees only the
     * HoiioAccount getters, so changes go through Operation. No read and no Operation sets
     * username, so getUsername returns null for accounts built here.
     */
    private static class HoiioAccountSubclass extends HoiioAccount {

        protected String accountId;
        protected HoiioAccountStatus status;
        protected long lastBalanceUpdate;
        protected String name;
        protected String email;
        protected String description;
        protected float balance;
        protected String logoUrl;
        protected String currencyCode;
        protected boolean isVerified;
        protected String username;
        protected String uuid;

        /**
         * Starts as an empty list, so an Insert with no setPhotos call saves no photos instead of
         * failing in save's loop.
         */
        protected List<HoiioAccountPhoto> photos = new ArrayList<>();

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public void setStatus(HoiioAccountStatus status) {
            this.status = status;
        }

        public void setLastBalanceUpdate(long lastBalanceUpdate) {
            this.lastBalanceUpdate = lastBalanceUpdate;
        }

        public void setBalance(float balance) {
            this.balance = balance;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        public void setVerified(boolean isVerified) {
            this.isVerified = isVerified;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setUUID(String uuid) {
            this.uuid = uuid;
        }

        public void setLogoUrl(String logoUrl) {
            this.logoUrl = logoUrl;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setPhotos(List<HoiioAccountPhoto> photos) {
            this.photos = photos;
        }

        @Override
        public String getAccountId() {
            return accountId;
        }

        @Override
        public HoiioAccountStatus getStatus() {
            return status;
        }

        @Override
        public long getLastBalanceUpdate() {
            return lastBalanceUpdate;
        }

        @Override
        public float getBalance() {
            return balance;
        }

        @Override
        public boolean getIsLegacy() {
            // An account counts as legacy when its balance is anything but zero. For example, a
            // balance of 12.5 reads as legacy, while 0, including a balance that was never set,
            // does not.
            return balance != 0;
        }

        @Override
        public String getCurrencyCode() { return currencyCode; }

        @Override
        public boolean isVerified() {
            return isVerified;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        @Override
        public String getLogoUrl() {
            return logoUrl;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public List<HoiioAccountPhoto> getPhotos() {
            return photos;
        }
    }
}
