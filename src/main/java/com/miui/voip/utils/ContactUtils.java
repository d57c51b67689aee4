/*
 * Looks up contacts and phone numbers through ContentResolver queries on the contacts provider and
 * the call log. Numbers are filtered and normalized with PhoneNumberUtils. Every query closes its
 * cursor through IOUtils before returning. The list-returning methods give an empty list rather
 * than null when nothing matches.
 */
package com.miui.voip.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;

import java.util.ArrayList;
import java.util.List;

import miui.telephony.SubscriptionManager;

public class ContactUtils {
    private static final String TAG = ContactUtils.class.getSimpleName();
    public static final String INTENT_KEY_IGNORE_DEFAULT_UP_BEHAVIOR = "ignoreDefaultUpBehavior";
    public final static Uri VOIP_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "voip");

    /**
     * Only numbers that pass isNormalMobileNumber are kept, in normalized form. Duplicates are not
     * removed, and a null cursor gives an empty list.
     */
    public static List<String> getNormalizedNumbersByContactId(long contactId) {
        System.currentTimeMillis();
        List<String> numbers = new ArrayList<String>();
        Cursor c = GlobalManager.getAppContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)},
                null,
                null);
        if (c != null) {
            while (c.moveToNext()) {
                String number = c.getString(0);
                if (PhoneNumberUtils.isNormalMobileNumber(number)) {
                    numbers.add(PhoneNumberUtils.getNormalizedNumber(number));
                }
            }
        }
        IOUtils.closeQuietley(c);
        return numbers;
    }

    /**
     * Reads only the first matching raw contact's display name. No sort order is passed, so a
     * contact with several raw contacts gives whichever row the provider returns first. With no
     * rows, the result is "".
     */
    public static String getDisplayNameByContactId(Context c, long contactId) {
        Cursor rawContactCursor = c.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)},
                null);
        String name = "";
        if (rawContactCursor != null && rawContactCursor.moveToFirst()) {
            name = rawContactCursor.getString(0);
        }
        IOUtils.closeQuietley(rawContactCursor);
        return name;
    }

    /**
     * Numbers rejected by isNormalMobileNumber return an empty list without any query. Otherwise
     * the short normalized form is compared to column data4 with the provider's
     * PHONE_NUMBERS_EQUAL. The same raw contact id can appear more than once if several of its
     * phone rows match.
     */
    public static ArrayList<Integer> getRawContactIdsByNumber(final Context context, String number) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (PhoneNumberUtils.isNormalMobileNumber(number)) {
            String temp = PhoneNumberUtils.getShortNormalizedNumber(number);
            final Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                    "PHONE_NUMBERS_EQUAL("+temp+",data4)",
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            IOUtils.closeQuietley(cursor);
        }
        return list;
    }

    public static ArrayList<String> getNormalizedNumbers(String[] rawNumbers) {
        ArrayList<String> numbers = new ArrayList<String>();
        // The null check sits in the loop condition, so a null array gives an empty list.
        for (int i = 0; rawNumbers != null && i < rawNumbers.length; i++) {
            String normalizedNumber = PhoneNumberUtils.getStrictNormalizedNumber(rawNumbers[i], miui.telephony.PhoneNumberUtils.PhoneNumber.parse
                    (rawNumbers[i]));
            if (TextUtils.isEmpty(normalizedNumber)) {
                continue;
            }
            // Drops a number that compare treats as equal to one already kept. For example, if two
            // inputs normalize to matching numbers, only the first is added, and the order of
            // first appearance is preserved.
            if (PhoneNumberUtils.compare(numbers, normalizedNumber)) {
                continue;
            }
            numbers.add(normalizedNumber);
        }
        return numbers;
    }

    /**
     * Only a list of exactly two numbers triggers the call-log query. Every other size returns
     * slot 0 at once.
     */
    public static int getMasterSimIndexByCallLog(List<String> numbers) {
        // The slot used more often in the last 20 calls is the master one
        int masterSim = 0;
        if (numbers.size() == 2) {
            int count0 = 0, count1 = 0;
            Cursor c = null;
            try {
                c = GlobalManager.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{"simid"}, null, null,
                        CallLog.Calls.DATE + " DESC" + " LIMIT " + 20);
                if (c.moveToFirst()) {
                    do {
                        // The simid value is treated as a subscription id and mapped to a slot
                        // index. Slots other than 0 and 1 are counted in neither total.
                        long localSimId = SubscriptionManager.getDefault().getSlotIdForSubscription((int) c.getLong(0));
                        if (localSimId == 0) {
                            count0++;
                        } else if (localSimId == 1) {
                            count1++;
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                // Any exception is logged, and whatever counts were gathered before it still
                // decide the result.
                Log.e(TAG, "getMasterPhoneNumberByCallLog", e);
            } finally {
                IOUtils.closeQuietly(c);
            }
            // Ties go to slot 0. For example, 10 against 10 gives 0, while 7 for slot 0 against 12
            // for slot 1 gives 1.
            masterSim = count0 < count1 ? 1 : 0;
        }
        return masterSim;
    }
}
