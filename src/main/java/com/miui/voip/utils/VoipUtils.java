/*
 * Starts the activation screen and the VoIP contact list, each carrying the caller's source code
 * in an extra. It also counts call log rows and distinct numbers from the last 30 days.
 */
package com.miui.voip.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.miui.log.Log;
import com.miui.voip.contact.VOIPContactListActivity;
import com.miui.voip.dao.VoipCallLogDao;
import com.miui.voip.database.DBManager;
import com.miui.voip.engine.activate.ActivateVoipActivity;

public class VoipUtils {
    private final static String TAG = LogUtils.getEngineTag(VoipUtils.class);

    public static void turnOnVoip(Context context, int fromSrc){
        // Delegates with a null message, so the activation screen receives no text under that
        // extra.
        turnOnVoip(context, fromSrc, null);
    }

    /** msg: the message of the notification that led here, for the activation report. */
    public static void turnOnVoip(Context context, int fromSrc, String msg){
        Log.i(TAG, "turnOnVoip from " + fromSrc);
        Intent activateIntent = new Intent(context, ActivateVoipActivity.class);
        activateIntent.putExtra("extra_turn_on_voip_from", fromSrc);
        // This literal key matches VoipContract.EXTRA_TURN_ON_VOIP_MSG, so the two spellings must
        // stay the same.
        activateIntent.putExtra("extra_turn_on_voip_msg", msg);
        context.startActivity(activateIntent);
    }

    public static void showVoipContacts(Context context, int fromSrc){
        Log.i(TAG, "showVoipContacts from " + fromSrc);
        Intent i = new Intent(context, VOIPContactListActivity.class);
        i.putExtra("extra_turn_on_voip_from", fromSrc);
        // CLEAR_TOP brings an existing list screen to the front and clears the activities above
        // it, and NEW_TASK allows any context to start it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * 1000 x 60 x 60 x 24 x 30 = 2,592,000,000 ms. The 1000L literal keeps the product in long,
     * because it exceeds the int maximum of about 2.147 billion.
     */
    private static final long TIME_INTERVAL_MONTH = 1000L*60*60*24*30;
    public static long getCallTimesMonth(){
        // Loads every matching row and counts the list, with the start time at or after the
        // cutoff; the SQL below uses a strict greater-than instead.
        long callTimes = DBManager.getVoipCallLogDao().queryBuilder()
                .where(VoipCallLogDao.Properties.StartTime.ge(System.currentTimeMillis()-TIME_INTERVAL_MONTH))
                .build().list().size();
        return callTimes;
    }

    public static long getCallNumbersMonth(){
        // The cutoff time is joined into the SQL as a number, and each row of the result is one
        // distinct phone number, so the cursor's count is the answer.
        final String sql = "SELECT DISTINCT PHONE_NUMBER FROM VOIP_CALL_LOG WHERE START_TIME > " +(System.currentTimeMillis()-TIME_INTERVAL_MONTH);
        long number = 0;
        Cursor cursor = DBManager.getDaoSession().getDatabase().rawQuery(sql, null);
        if(cursor!=null){
            number = cursor.getCount();
        }
        // Closes the cursor before returning, since only its row count was needed.
        IOUtils.closeQuietley(cursor);
        return number;
    }
}
