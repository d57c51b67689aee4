/*
 * Stand-in for the MIUI firewall app's provider (authority firewall) as the app reads and writes
 * it (test scope: the launcher and the tests register it): phonelist, the number lists (type 1 the
 * blacklist; sync_dirty 1 marks a row being deleted by sync), and log, the calls that the firewall
 * blocked. One in-memory SQLite table a path; queries take the caller's projection, selection and
 * order.
 */
package com.miui.firewall;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class FirewallStandInProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE phonelist (_id INTEGER PRIMARY KEY, number TEXT, type TEXT,"
                + " sync_dirty INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER,"
                + " reason INTEGER, data1 TEXT, simid INTEGER, mode TEXT, callType INTEGER)");
        return true;
    }

    /** The table of the uri's path: phonelist or log. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
