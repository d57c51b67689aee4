/*
 * Looks up the newest call-log entry that matches any of the given numbers. It reports the matched
 * input number and that entry's simid to the listener. run builds an OR of PHONE_NUMBERS_EQUAL
 * tests and queries a single row. It then maps the stored number back to an input number with
 * PhoneNumberUtils.compare, and makes no callback when nothing matches.
 */
package com.miui.voip.call.manager;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CallLog;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryLastSimIdAndNumberTask implements Runnable {

    public interface QueryCompleteListener {
        void onQueryComplete(String session, String phone, long simSlot);
    }

    private static final String TAG = LogUtils.getCallTag(QueryLastSimIdAndNumberTask.class);

    private List<String> mNumbers;

    private String mSessionId;

    private QueryCompleteListener mListener;

    QueryLastSimIdAndNumberTask(List<String> numbers, String sessionId, QueryCompleteListener listener) {
        // Copied so later changes to the caller's list do not alter the query.
        mNumbers = new ArrayList<String>(numbers);
        mSessionId = sessionId;
        mListener = listener;
    }

    public void run() {
        // For numbers "123" and "456" the clause becomes phone_call_type!=1 AND
        // (PHONE_NUMBERS_EQUAL(number,'123',0) OR PHONE_NUMBERS_EQUAL(number,'456',0));
        // sqlEscapeString quotes each number as a literal.
        StringBuilder where = new StringBuilder("phone_call_type" + "!=" + 1 + " AND (");
        int i = 0;
        String number;
        for (Iterator<String> it = mNumbers.iterator(); it.hasNext(); i++) {
            number = it.next();
            if (i > 0) {
                where.append(" OR ");
            }
            where.append("PHONE_NUMBERS_EQUAL(");
            where.append(CallLog.Calls.NUMBER);
            where.append(",");
            where.append(DatabaseUtils.sqlEscapeString(number));
            where.append(",0)");
        }
        where.append(")");

        // The limit parameter together with the default newest-first sort order keeps only the
        // latest matching row.
        Uri calls = CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(
                "limit", "1").build();
        Cursor cursor = GlobalManager.getContentResolver().query(
                calls, new String[]{CallLog.Calls.NUMBER, "simid"}, where.toString(), null,
                CallLog.Calls.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    String lastNumber = cursor.getString(0);
                    for (Iterator<String> it = mNumbers.iterator(); it.hasNext();) {
                        String theNumber = it.next();
                        // Reports the caller's own spelling of the number, not the stored one; the
                        // first input that compares equal wins.
                        if (PhoneNumberUtils.compare(theNumber, lastNumber)) {
                            long lastSimId = cursor.getInt(1);
                            if (mListener != null) {
                                mListener.onQueryComplete(mSessionId, theNumber, lastSimId);
                            }
                            Log.i(TAG, "queryLastNumberAndSimId: lastNumber = "
                                    + PhoneNumberUtils.maskPhoneNumber(theNumber)
                                    + "\t lastSimId = " + lastSimId);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }

}
