/*
 * Receives call-state callbacks from the voice engine and turns each one into a CallManager
 * message, choosing the message by statusType. An incoming session passes on the remote numbers,
 * call type and extra bytes. A status update passes on the first remote number and the new status,
 * and a hangup passes on only the status. Other status types are ignored.
 */
package com.miui.voip.engine.manager;

import com.miui.log.Log;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.call.model.CallInfo;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.engine.IVoipStateListener;
import com.miui.voiptalk.engine.VoipCallState;

import java.util.Map;

public class VoipCallStateListener implements IVoipStateListener, VoipCallState {
    private static final String TAG = LogUtils.getCallTag(VoipCallStateListener.class);

    @SuppressWarnings("unchecked")
    @Override
    public void onCallStatusChanged(
            String sessionId, int statusType, int status, Map<String, Object> extraInfo, byte[] extraBytes) {
        Log.i(TAG, "onCallStatusChanged:  statusType -->" + statusType + " status -->" + status);
        switch (statusType) {
            case 0: // new incoming session
                Map<String, Object> map = extraInfo;
                // extraInfo must hold a String array under "number" and an Integer under
                // "extra_call_type". A missing call type fails when it is unboxed to int.
                String[] remoteInfo = (String[]) map.get("number");
                int callType = (Integer) map.get("extra_call_type");

                byte[] extraInfoBytes = extraBytes;

                CallInfo.IncomingInfo incomingInfo =
                        new CallInfo.IncomingInfo(remoteInfo, sessionId, callType, extraInfoBytes);
                CallManager.getInstance().sendMessage(2, incomingInfo);
                break;
            case 1: // call status update
                map = extraInfo;
                // Only the first entry is passed on, so the array must have at least one element.
                String[] infoFrom = (String[]) map.get("number");

                CallInfo.CallStatusInfo callInfo = new CallInfo.CallStatusInfo(sessionId, infoFrom[0], status);
                CallManager.getInstance().sendMessage(3, callInfo);
                break;
            case 2: // hangup
                CallInfo.HangupInfo hangupInfo = new CallInfo.HangupInfo(sessionId, status);
                CallManager.getInstance().sendMessage(4, hangupInfo);
                break;
            default:
                break;
        }
    }
}
