/*
 * Callbacks for call statistics reports, incoming and missed calls, and account status changes.
 */
package com.yy.sdk.call;

public interface IYYCallListener {

    void onCallStatEventReport(int callType, String detailsToStore, int hangupMode, long duration);

    void onIncomingCall(int callId);

    void onMissIncomingCall(int reason, int contactid, String number, byte[] uuid);

    void onCallAccountChange(int accountStatus);
}
