/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts) as the app reads it,
 * with the MIUI Contacts "voip" path (test scope: the launcher and the tests register it and add
 * the contacts). It keeps one in-memory SQLite row a phone number, under the names of both the
 * data table (data1 number, data2 type, data4 normalized) and phone_lookup, and answers:
 * - data/phones and raw_contacts: those rows, with the caller's selection and order;
 * - phone_lookup/<number>: the rows of that number;
 * - voip: the contacts that have VoIP, one row a contact, i.e. those with a number among the VoIP
 *   app's users (content://com.miui.voip/users), starred ones first when extras_starred_top asks.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsStandInProvider extends ContentProvider {
    private static final int PHONES = 1;
    private static final int PHONE_LOOKUP = 2;
    private static final int VOIP = 3;
    private static final String COUNTRY = "CN";
    private static final Uri USERS_URI = Uri.parse("content://com.miui.voip/users");

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", PHONES);
        sMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        sMatcher.addURI(ContactsContract.AUTHORITY, "voip", VOIP);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " raw_contact_id INTEGER, display_name TEXT, display_name_alt TEXT, sort_key TEXT,"
                + " sort_key_alt TEXT, number TEXT, data1 TEXT, data4 TEXT, normalized_number TEXT, type INTEGER,"
                + " data2 INTEGER, label TEXT, data3 TEXT, starred INTEGER, photo_id INTEGER, photo_thumb_uri TEXT, lookup TEXT,"
                + " company TEXT, nickname TEXT)");
        return true;
    }

    /** Adds a contact with these mobile numbers; returns its contact id. */
    public long addContact(String name, boolean starred, String... numbers) {
        long contactId = -1;
        for (String number : numbers) {
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            values.put("display_name_alt", name);
            values.put("sort_key", name);
            values.put("sort_key_alt", name);
            values.put("number", number);
            values.put("data1", number);
            String e164 = PhoneNumberUtils.formatNumberToE164(number, COUNTRY);
            values.put("data4", e164);
            values.put("normalized_number", e164);
            values.put("type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            values.put("starred", starred ? 1 : 0);
            values.put("lookup", name);
            long id = mDb.insert("phones", null, values);
            if (contactId < 0) {
                contactId = id;
            }
            values.clear();
            values.put("contact_id", contactId);
            values.put("raw_contact_id", contactId);
            mDb.update("phones", values, "_id=?", new String[] {String.valueOf(id)});
        }
        return contactId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (sMatcher.match(uri)) {
            case PHONES:
                return mDb.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                return mDb.query("phones", projection, "data4=?", new String[] {
                        PhoneNumberUtils.formatNumberToE164(uri.getLastPathSegment(), COUNTRY)},
                        null, null, null);
            case VOIP:
                return queryVoipContacts(uri, projection, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Cursor queryVoipContacts(Uri uri, String[] projection, String sortOrder) {
        List<String> users = new ArrayList<String>();
        Cursor cursor = getContext().getContentResolver().query(USERS_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                users.add(cursor.getString(0));
            }
            cursor.close();
        }
        String inner = "SELECT contact_id AS _id, display_name, display_name_alt, sort_key, sort_key_alt,"
                + " starred, photo_id, photo_thumb_uri, lookup, company, nickname FROM phones WHERE data4 IN ("
                + TextUtils.join(",", Collections.nCopies(users.size(), "?"))
                + ") GROUP BY contact_id";
        String order = Boolean.parseBoolean(uri.getQueryParameter("extras_starred_top"))
                ? "starred DESC" : null;
        if (!TextUtils.isEmpty(sortOrder)) {
            order = order == null ? sortOrder : order + ", " + sortOrder;
        }
        return mDb.rawQuery("SELECT " + TextUtils.join(",", projection) + " FROM (" + inner + ")"
                + (order == null ? "" : " ORDER BY " + order), users.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** An insert on voip asks for the list to be built again: it is built on each query. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
