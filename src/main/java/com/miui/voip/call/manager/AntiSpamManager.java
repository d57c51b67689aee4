/*
 * Decides whether an incoming call should be muted or blocked, and remembers recent callers so
 * that a second call within three minutes counts as repeated. Caller numbers are keyed by their
 * short normalized form in a static map from number to elapsedRealtime timestamp. init seeds this
 * map from recent missed calls in the system call log on a worker thread, but only in quiet mode.
 * updateRepeatedCall and resetRepeatedCall add or remove one number and then prune stale entries.
 * processAntiSpam passes the repeated-call flag to ExtraTelephony.getCallBlockType and may raise
 * the result to a block.
 */
package com.miui.voip.call.manager;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.MiuiSettings;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.utils.TelephonyPrefUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.PhoneNumberUtils;
import com.miui.voip.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import miui.provider.ExtraTelephony;

public class AntiSpamManager {

    public static final int ANTI_STRANGER_LENGTH = 5000;
    private static final String TAG = AntiSpamManager.class.getSimpleName();
    private static final String PHONE_PACKAGE_NAME = "com.android.phone";
    private static final String PHONE_PACKAGE_NAME_L = "com.android.server.telecom";
    private static final String PHONE_PREFERENCE_NAME = PHONE_PACKAGE_NAME + "_preferences";
    private static final String ENABLE_ANTISPAM_STRANGE = "button_enable_antispam_strange";
    /**
     * Values are SystemClock.elapsedRealtime times, not wall-clock times, so they are compared
     * only with elapsedRealtime.
     */
    private static final HashMap<String, Long> REPEATED_CALLS = new HashMap<String, Long>();
    private static final long REPEATED_CALL_DURATION = 180000; // 3 minutes
    public static void init() {
        initRepeatedCalls(GlobalManager.getAppContext());
    }

    public static boolean isAntiStrangersEnabled() {
        return TelephonyPrefUtils.isAntiStrangersEnabled();
    }

    /**
     * Returns the block type from ExtraTelephony, except that a non-contact caller is forced to 3
     * when the setting allowing only contacts is on. Type 3 satisfies isBlockedByAntiSpam, which
     * is true for any type of 3 or more.
     */
    public static int processAntiSpam(String fromNumbers, boolean isContact) {
        Context context = GlobalManager.getAppContext();
        boolean isRepeatedCall = isRepeatedCall(context, fromNumbers);
        int blockType = ExtraTelephony.getCallBlockType(context, fromNumbers, false, isRepeatedCall, false);
        Log.d(TAG, "orgin blockType " + blockType);
        if (!isContact &&
                MiuiVoipSettings.getBoolean("miui_voip_only_voip_with_contacts", false)) {
            Log.d(TAG, "block stanger contact");
            blockType = 3;
        }
        Log.d(TAG, "fromNumbers:" +
                PhoneNumberUtils.maskPhoneNumber(fromNumbers) +
                "blockType:" + blockType);
        return blockType;
    }

    /**
     * Only types 1 and 2 mean mute, so a blocked type such as 3 is not reported as mute.
     */
    public static boolean isMute(int blockType) {
        return (blockType == 1 ||
        		blockType == 2);
    }

    public static boolean isRepeatedCall(Context context, String fromNumbers) {
        Long lastTime = REPEATED_CALLS.get(PhoneNumberUtils.getShortNormalizedNumber(fromNumbers));
        Log.d("AntiSpamManager", "REPEATED_CALLS:" + PhoneNumberUtils.maskPhoneNumber(fromNumbers) + " lastTime:" + lastTime);
        // Example: now is 1,000,000 ms and lastTime is 900,000. Since 900,000 > 1,000,000 −
        // 180,000 = 820,000, the call is repeated. A number with no entry is never repeated.
        return lastTime != null && lastTime > SystemClock.elapsedRealtime() - REPEATED_CALL_DURATION;
    }

    public static void updateRepeatedCall(String fromNumbers) {
    	// An empty number is not stored, but pruning still runs.
    	if (!TextUtils.isEmpty(fromNumbers)) {
            REPEATED_CALLS.put(PhoneNumberUtils.getShortNormalizedNumber(fromNumbers), SystemClock.elapsedRealtime());
        }
    	cleanOutOfDatedCall();
    }

    public static void resetRepeatedCall(String fromNumbers) {
    	if (!TextUtils.isEmpty(fromNumbers)) {
            REPEATED_CALLS.remove(PhoneNumberUtils.getShortNormalizedNumber(fromNumbers));
        }
    	cleanOutOfDatedCall();
    }

    /**
     * Outside quiet mode the map is left as it is, so only calls recorded through
     * updateRepeatedCall count.
     */
    public static void initRepeatedCalls(final Context context) {
        if (MiuiSettings.AntiSpam.isQuietModeEnable(context)) {
        	ThreadUtils.postOnWorker(new Runnable() {
                @Override
                public void run() {
                    // The query window uses wall-clock time because the call log stores DATE in
                    // milliseconds since the epoch.
                    long limit = System.currentTimeMillis() - REPEATED_CALL_DURATION;
                    String selection = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.DATE
                            + ">" + limit;
                    Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
                            new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE }, selection, 
                            null, CallLog.Calls.DEFAULT_SORT_ORDER);
                    if (cursor != null) {
                        try {
                            // The map is cleared only after a cursor is obtained, so a failed
                            // query keeps the existing entries.
                            REPEATED_CALLS.clear();
                            while (cursor.moveToNext()) {
                                String fromNumbers = cursor.getString(0);
                                // Example: a missed call 60,000 ms before the wall-clock now gets
                                // target = elapsedRealtime − 60,000, which isRepeatedCall then
                                // treats as one minute old.
                                long date = cursor.getLong(1);
                                // convert wall-clock call time to the elapsed-realtime base
                                long target = date - System.currentTimeMillis() + SystemClock.elapsedRealtime();
                                String key = PhoneNumberUtils.getShortNormalizedNumber(fromNumbers);
                                // Only the first row per number is kept; with the call log's
                                // default newest-first order, that is the latest missed call.
                                if (!REPEATED_CALLS.containsKey(key)) {
                                    REPEATED_CALLS.put(key, target);
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * If any entry lies after the current elapsedRealtime, the whole map is cleared. Otherwise
     * entries three minutes old or older are removed.
     */
    private static void cleanOutOfDatedCall() {
        long now = SystemClock.elapsedRealtime();
        Iterator<Map.Entry<String, Long>> it = REPEATED_CALLS.entrySet().iterator();
        while (it.hasNext()) {
            long last = it.next().getValue();
            if (last > now) {
                REPEATED_CALLS.clear();
                break;
            } else if (last <= SystemClock.elapsedRealtime() - REPEATED_CALL_DURATION) {
                it.remove();
            }
        }
    }

    public static boolean isBlockedByAntiSpam(int blockType) {
        return blockType >= 3;
    }
}
