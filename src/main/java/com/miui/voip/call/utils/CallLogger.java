/*
 * Records a finished VoIP call. logCall(ICall) classifies the call as outgoing, incoming or
 * missed, derives its wall-clock date and duration, and updates anti-spam repeat counters in quiet
 * mode. A worker thread then writes either a firewall-log row or a system call-log entry. For
 * outgoing calls it also stores a row in the local VoIP log. For missed calls it starts the
 * missed-call notification, and for every call it reports the talk time. mSessionId remembers the
 * last logged session so the same call is not logged twice in a row. The static insertFirewallLog
 * records a blocked number directly.
 */
package com.miui.voip.call.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.MiuiSettings;
import android.text.TextUtils;

import com.android.internal.telephony.CallerInfo;
import com.android.internal.telephony.PhoneConstants;
import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.manager.AntiSpamManager;
import com.miui.voip.call.manager.VoipCallParam;
import com.miui.voip.call.model.ICall;
import com.miui.voip.dao.VoipCallLog;
import com.miui.voip.database.DBManager;
import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.service.RemoteEngineManager;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.PhoneNumberUtils;
import com.miui.voip.utils.ThreadUtils;

import miui.provider.ExtraContacts;
import miui.provider.ExtraTelephony;
import miui.telephony.SubscriptionManager;

public class CallLogger{

    private static final String TAG = CallLogger.class.getSimpleName();
    private final Context mContext;
    /**
     * Only back-to-back repeats are skipped: sessions A, B, A log A twice. Because the field
     * starts null, a first call whose session id is null is skipped too, since
     * TextUtils.equals(null, null) is true.
     */
    private String mSessionId = null;

    public CallLogger(Context context){
        mContext = context;
    }

    public void logCall(final ICall call) {
        //检查session是否存在
        Log.d(TAG, "logCall");
        if(TextUtils.equals(mSessionId, call.getSessionId())){
            Log.i(TAG, "logCall return because sessionId equals");
            return;
        }
        mSessionId = call.getSessionId();
        // An incoming call the user actively rejected is logged as incoming rather than missed,
        // even if it never connected.
        final boolean isActiveReject = call.getDisconnectCause() == VoipCallParam.HAND_UP_OF_ACTIVE_REJECT;
        int type;
        if (call.isCallingOut()) {
            type = Calls.OUTGOING_TYPE;
        } else {
            // Example: an incoming call with connect time 0 and a disconnect cause other than
            // active reject becomes MISSED_TYPE.
            if (call.getConnectTime() == 0 && !isActiveReject) {
                type = Calls.MISSED_TYPE;
            } else {
                type = Calls.INCOMING_TYPE;
            }
        }
        final int callType = type;
        String myNumber = MiuiVoipSettings.EngineSettings.getActivatedNumber();
        // With no activated number the subscription id falls back to 0 instead of asking the
        // remote engine.
        final int subId = TextUtils.isEmpty(myNumber)?
                0 : RemoteEngineManager.getInstance().getSubscriptionId();
        final String number = call.getPhoneNumber();
        // The call's start time is on the elapsedRealtime clock and is shifted to wall-clock time.
        // Example: wall time 1,000,000 ms, elapsed 50,000 ms and start 40,000 ms give 990,000 ms,
        // which is 10 s ago.
        final long date = System.currentTimeMillis() - SystemClock.elapsedRealtime() + call.getStartTime();
        final long contactId = call.getContactId();
        final String contactName = call.getName();
        // call type 1 is a video call
        final boolean isVideoCall = call.getCallType() == 1;

        int reason = 0;
        long duration = 0;
        // Durations are in milliseconds. Connected calls measure from connect to disconnect,
        // unconnected outgoing and incoming calls get 0, and missed calls measure the ringing time
        // from start to disconnect. Example: connect 5,000 and disconnect 65,000 give 60,000.
        if (callType == Calls.OUTGOING_TYPE) {
            duration = call.getConnectTime() > 0
                    ? call.getDisconnectTime() - call.getConnectTime() : 0;
        } else {
            // The block type is read only for incoming and missed calls, so an outgoing call
            // always keeps reason 0.
            reason = call.getBlockType();
            if( callType == Calls.INCOMING_TYPE ){
                duration = call.getConnectTime() > 0
                        ? call.getDisconnectTime() - call.getConnectTime() : 0;
            }else if (callType == Calls.MISSED_TYPE) {
                duration = call.getDisconnectTime() - call.getStartTime();
            }
        }

        // In quiet mode a missed call bumps the number's repeated-call count, and any other type
        // resets it.
        if(MiuiSettings.AntiSpam.isQuietModeEnable(mContext)){
            if (callType == Calls.MISSED_TYPE) {
                AntiSpamManager.updateRepeatedCall(number);
                Log.d(TAG, "update repeated call "+ PhoneNumberUtils.maskPhoneNumber(number));
            } else {
                AntiSpamManager.resetRepeatedCall(number);
            }
        }

        // These final copies let the anonymous Runnable capture values that were assigned in
        // branches above.
        final int finalReason = reason;
        final long finalDuration = duration;
        final String finalSessionId = mSessionId;
        ThreadUtils.postOnWorker(new Runnable() {
            @Override
            public void run() {
                // With an empty number the worker logs nothing, shows no notification and reports
                // no analytics. The session id and the anti-spam counters were already updated on
                // the calling thread.
                if(TextUtils.isEmpty(number)){
                    Log.e(TAG, "insert calllog error, number is null");
                    return;
                }

                CallerInfo ci = CallerInfo.getCallerInfo(mContext, number);
                // When no caller info is found, the presentation defaults to allowed.
                int presentation = ci == null ? PhoneConstants.PRESENTATION_ALLOWED : ci.numberPresentation;
                logCall(ci, number, presentation,
                        callType, date,
                        finalDuration, finalReason, 0, subId, 1);

                if(callType == Calls.OUTGOING_TYPE) {
                    // The local VoIP log insert goes to the serial database thread, separate from
                    // this worker.
                    ThreadUtils.postOnDbSerial(new Runnable() {
                        @Override
                        public void run() {
                            DBManager.getVoipCallLogDao().insertOrReplace(
                                    new VoipCallLog(date, number));
                        }
                    });
                }

                Log.v(TAG, "insert callLog: date: "+date+" number:"+
                        PhoneNumberUtils.maskPhoneNumber(number)+" callLogType:"+
                        callType+" duration: "+finalDuration+" subId: "+subId+
                        " myNumber"+PhoneNumberUtils.maskPhoneNumber(myNumber)+" firewallType: "+finalReason);

                if (callType == Calls.MISSED_TYPE) {
                     /*显示missed call Notification */
                    GlobalManager.getNotificationMgr().startQueryMissedCall(
                            contactId, contactName, number, isVideoCall, date);
                }

                AnalyticsManager.COMMAND.doAppReportTalkTime(callType, finalSessionId, finalDuration, isVideoCall);
            }
        });
    }

    /**
     * Each call lands in exactly one place: the firewall log when the block type counts as an
     * anti-spam block, otherwise the system call log.
     */
    private void logCall(CallerInfo info, String number, int presentation, int callType,
            long start, long duration, int firewallType, int features, int simIdIdx, int extFields) {
        boolean blocked = false;
        if (AntiSpamManager.isBlockedByAntiSpam(firewallType)) {
            int mode = MiuiSettings.AntiSpam.getMode(mContext, "mode_choose_antispam", 0);
            // simIdIdx is passed as a slot index to getSubscriptionIdForSlot to obtain the id
            // stored in the simid column.
            addFirewallLog(number, presentation, start, firewallType, duration, mode,
                    SubscriptionManager.getDefault().getSubscriptionIdForSlot(simIdIdx), callType);
            blocked = true;
        }
        if (!blocked) {
            Log.d(TAG, "logCall: " + info + ", " + PhoneNumberUtils.maskPhoneNumber(number) + "," + presentation + ", " + callType + ", " + start + ", " + duration + ", " + firewallType);
            // The duration is converted from milliseconds to whole seconds by truncation, so
            // 59,999 ms becomes 59.
            ExtraContacts.Calls.addCall(info, mContext, number, presentation, callType,
                    start, (int) (duration / 1000), firewallType, features, simIdIdx, extFields);
        }
    }

    /**
     * The row type is always INCOMING_TYPE, and the real call type goes into a separate callType
     * column. The duration is stored in data1 as given, with no unit conversion. An insert failure
     * is only logged, and "complete" is logged in either case.
     */
    private static void addFirewallLog(String number, int presentation, long date, int reason, long duration, int mode, long simId, int callType) {
        ContentValues values = new ContentValues();
        values.put("number", convertPresentationToFilterNumber(presentation, number));
        values.put("date", date);
        values.put("type", Calls.INCOMING_TYPE);
        values.put("reason", reason);

        values.put("data1", duration);
        values.put("simid", simId);

        values.put("mode", String.valueOf(mode));
        values.put("callType", callType);

        try {
            GlobalManager.getAppContext().getContentResolver().insert(ExtraTelephony.FirewallLog.CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "failed to add firewall log", e);
        }
        Log.d(TAG, "addFirewallLog complete");
    }

    /**
     * Restricted and payphone presentations override the number even when it is present; an empty
     * number or unknown presentation gives "-1"; otherwise the number is kept as is.
     */
    private static String convertPresentationToFilterNumber(int presentation, String logNumber) {
        if (presentation == PhoneConstants.PRESENTATION_RESTRICTED) {
            logNumber = "-2";
        } else if (presentation == PhoneConstants.PRESENTATION_PAYPHONE) {
            logNumber = "-3";
        } else if (TextUtils.isEmpty(logNumber) || presentation == PhoneConstants.PRESENTATION_UNKNOWN) {
            logNumber = "-1";
        }
        return logNumber;
    }

    /**
     * An empty number writes nothing. Otherwise the row uses the normalized number, allowed
     * presentation, the current time, zero duration, call type 1 and the engine's subscription id.
     */
    public static void insertFirewallLog(final String number, final int blockType){
        Log.i(TAG, "insertFirewall");
        if(!TextUtils.isEmpty(number)){
            int presentation = PhoneConstants.PRESENTATION_ALLOWED;

            int mode = MiuiSettings.AntiSpam.getMode(GlobalManager.getAppContext(), "mode_choose_antispam", 0);
            addFirewallLog(PhoneNumberUtils.getNormalizedNumber(number), presentation,
                    System.currentTimeMillis(), blockType, 0, mode, RemoteEngineManager.getInstance().getSubscriptionId(), 1);
        }
    }
}
