/*
 * Maps integer call-state codes to labels and classifies codes as incoming or outgoing. The two
 * translators differ: the log translator labels code 3 ALERTING, while translateCallStateToString
 * labels it DIALING. The log translator also reports code 5 as-is, while
 * translateCallStateToString replaces it with the call's previous state.
 */
package com.miui.voip.call.utils;

import com.miui.log.Log;
import com.miui.voip.call.model.ICall;
import com.miui.voip.utils.LogUtils;

public class CallStateUtils {
    private static final String TAG = LogUtils.getCallTag(CallStateUtils.class);
    
    public static boolean isIncoming(int state) { return state == 1; }

    /**
     * Both code 2 (labelled DIALING) and code 3 (labelled ALERTING) count as outgoing.
     */
    public static boolean isOutgoing(int state) { return state == 2 ||
            state == 3;
    }

    public static String transCallStateToLogString(int state) {
        switch (state) {
            case 1:
                return "INCOMING";
            case 3:
                return "ALERTING";
            case 2:
                return "DIALING";
            case 4:
                return "ACTIVE";
            case 5:
                return "DISCONNECTING";
            case 6:
                return "DISCONNECTED";
            case 0:
                return "IDLE";
            default:
                return "";
        }
    }

    /**
     * The call is read only when the state is 5. If the previous state is also 5, the result is
     * still DISCONNECTING, and unknown codes give an empty string.
     */
    public static String translateCallStateToString(ICall call, int state) {
        if (state == 5) {
            Log.i(TAG, "transCallStateToLogString: reuse last state");
            state = call.getLastCallState();
        }
        switch (state) {
            case 1:
                return "INCOMING";
            case 3:
                return "DIALING";
            case 2:
                return "DIALING";
            case 4:
                return "ACTIVE";
            case 5:
                return "DISCONNECTING";
            case 6:
                return "DISCONNECTED";
            case 0:
                return "IDLE";
            default:
                return "";
        }
    }
}
