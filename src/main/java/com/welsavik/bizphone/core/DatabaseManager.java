/*
 * Lazily builds one SQLiteOpenHelper over bizphone.db and hands out that single instance. onCreate
 * makes the two tables the first time the database is opened: one with a row per account and
 * username pair, and one for photos keyed by an autoincrement id that points at an account through
 * _accountId.
 */
package com.welsavik.bizphone.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one SQLite helper of the app, on the application context. Its schema holds the tables that
 * HoiioAccountDb reads and writes.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "bizphone.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Made on the first call to instance() and kept for the process; the synchronized getter stops
     * two threads from each building a helper.
     */
    private static DatabaseManager instance = null;

    public static synchronized DatabaseManager instance() {
        if (instance == null)
            instance = new DatabaseManager(Globals.getContext());
        return instance;
    }

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on the pair lets one account id appear under several usernames and one username
        // under several accounts, but never the same pair twice.
        db.execSQL("CREATE TABLE Business_Accounts (_accountId TEXT, _username TEXT, _status TEXT, _name TEXT, _email TEXT, "
                + "_desc TEXT, _uuid TEXT, _logoUrl TEXT, _currencyCode TEXT, _verified INTEGER, _balance REAL, "
                + "_lastBalanceUpdate INTEGER, UNIQUE (_accountId, _username))");
        db.execSQL("CREATE TABLE Business_Account_Photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, _src TEXT, _width INTEGER, "
                + "_height INTEGER, _data BLOB, _accountId TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
