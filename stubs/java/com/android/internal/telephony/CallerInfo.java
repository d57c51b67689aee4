package com.android.internal.telephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * Stand-in for Android's hidden com.android.internal.telephony.CallerInfo, which API 35 no longer
 * holds: the contact that a number belongs to, looked up in Android's contacts.
 */
public class CallerInfo {
    /** The contact's name; null when no contact has the number. */
    public String name;
    public int numberType;
    public String numberLabel;
    public int numberPresentation = CallLog.Calls.PRESENTATION_ALLOWED;

    public static CallerInfo getCallerInfo(Context context, String number) {
        CallerInfo info = new CallerInfo();
        if (TextUtils.isEmpty(number)) {
            info.numberPresentation = CallLog.Calls.PRESENTATION_UNKNOWN;
            return info;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[] {
                PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    info.name = cursor.getString(0);
                    info.numberType = cursor.getInt(1);
                    info.numberLabel = cursor.getString(2);
                }
            } finally {
                cursor.close();
            }
        }
        return info;
    }
}
