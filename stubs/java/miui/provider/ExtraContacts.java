package miui.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import com.android.internal.telephony.CallerInfo;

/**
 * Stand-in for the MIUI framework's miui.provider.ExtraContacts: writes to Android's call log,
 * with MIUI's extra columns (firewalltype, simid, phone_call_type).
 */
public class ExtraContacts {

    public static class Calls {

        /**
         * Adds one call to the call log; duration in seconds, simId the call's subscription,
         * phoneCallType 1 for a VoIP call. Returns the new row, or null.
         */
        public static Uri addCall(CallerInfo ci, Context context, String number, int presentation,
                int callType, long start, int duration, int firewallType, int features,
                int simId, int phoneCallType) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, number);
            values.put(CallLog.Calls.NUMBER_PRESENTATION, presentation);
            values.put(CallLog.Calls.TYPE, callType);
            values.put(CallLog.Calls.DATE, start);
            values.put(CallLog.Calls.DURATION, duration);
            values.put(CallLog.Calls.FEATURES, features);
            values.put(CallLog.Calls.NEW, 1);
            if (ci != null && ci.name != null) {
                values.put(CallLog.Calls.CACHED_NAME, ci.name);
                values.put(CallLog.Calls.CACHED_NUMBER_TYPE, ci.numberType);
                values.put(CallLog.Calls.CACHED_NUMBER_LABEL, ci.numberLabel);
            }
            values.put("firewalltype", firewallType);
            values.put("simid", simId);
            values.put("phone_call_type", phoneCallType);
            return context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
    }
}
