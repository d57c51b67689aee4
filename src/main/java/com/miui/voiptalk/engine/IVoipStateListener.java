package com.miui.voiptalk.engine;

import java.util.Map;

/**
 * Told of each call's changes: statusType 0 a new incoming call, 1 a status of a call under
 * way, 2 its end, with status the event or end reason.
 */
public interface IVoipStateListener {

    void onCallStatusChanged(String sessionId, int statusType, int status, Map<String, Object> extraInfo,
            byte[] extraBytes);
}
