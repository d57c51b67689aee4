/*
 * Forwards each engine statistics event to the analytics manager, tagged with the session id, the
 * caller flag, the time and the raw value. Commands in a fixed set of packet-quality measures are
 * reported as calculated values, and every other command is reported as a count. A stop-call event
 * is also sorted by its value into an extra count event for offline, network or link-failure
 * hangups.
 */
package com.miui.voip.engine.manager;

import android.text.TextUtils;

import com.miui.voip.call.manager.VoipCallParam;
import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.utils.ConstantsUtils;
import com.miui.voiptalk.engine.EngineStatEvent;
import com.miui.voiptalk.engine.EventTracker;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatReporter extends EventTracker {

    public static final String COMMAND_STOP_CALL_OF_LINK_FAILED = "ACTION_STOP_CALL_OF_LINK_FAILED";
    public static final String COMMAND_STOP_CALL_OF_OFFLINE = "ACTION_STOP_CALL_OF_OFFLINE";
    public static final String COMMAND_STOP_CALL_OF_NETWORK = "ACTION_STOP_CALL_OF_NETWORK";

    public static final String COMMAND_STOP_CALL = "ACTION_STOP_CALL";
    /**
     * Commands whose value is a measurement to aggregate rather than an occurrence to count.
     */
    private static final Set<String> sCalculateCommand =  new HashSet<String>();
    private int mEngineId;

    static {
        sCalculateCommand.add("ACTION_PACKET_LOSS_RATE");
        sCalculateCommand.add("ACTION_PACKET_NET_DELAY_MAX");
        sCalculateCommand.add("ACTION_PACKET_NET_DELAY_MIN");
        sCalculateCommand.add("ACTION_PACKET_NET_DELAY_AVG");
        sCalculateCommand.add("ACTION_PACKET_PLAY_DELAY");
    }

    public StatReporter(int engineId) {
        mEngineId = engineId;
    }

    /**
     * Returns false only for a null event. Once the event has been passed to analytics, it returns
     * true regardless of the outcome.
     */
    @Override
    public boolean reportEvent(EngineStatEvent event) {
        if (event != null) {
            // An event code of 0 is taken to mean this side placed the call.
            boolean isOutgoing = event.event == 0;
            Map<String, String> params = AnalyticsManager.createCommonReportParam();
            params.put(ConstantsUtils.ParamKeyEnum.KEY_SESSION_ID.getKey(), event.sessionId);
            params.put(ConstantsUtils.ParamKeyEnum.KEY_IS_CALLER.getKey(), String.valueOf(isOutgoing));
            params.put(ConstantsUtils.ParamKeyEnum.KEY_TIME.getKey(), String.valueOf(event.time));
            params.put(ConstantsUtils.ParamKeyEnum.KEY_SDK_RES.getKey(), String.valueOf(event.value));
            if (sCalculateCommand.contains(event.command)) {
                // The value is cast to long for the calculate event.
                AnalyticsManager.COMMAND.doSDKReportCalculateEvent(event.command, (long) event.value, params);
            } else {
                AnalyticsManager.COMMAND.doSDKReportCountEvent(event.command, params);
            }

            // 对不同code进行计算
            if (COMMAND_STOP_CALL.equals(event.command)) {
                // An empty command means no extra event is sent. For example, value 213 adds an
                // offline count and 210 adds a network count; any other value is counted only when
                // VoipCallParam treats it as a linked hangup.
                String command = "";
                int value = (int) event.value;
                if (value == 213) {
                    command = COMMAND_STOP_CALL_OF_OFFLINE;
                } else if (value == 210) {
                    command = COMMAND_STOP_CALL_OF_NETWORK;
                } else {
                    if (VoipCallParam.isLinkedHangupType(value)) {
                        command = COMMAND_STOP_CALL_OF_LINK_FAILED;
                    }
                }

                if (!TextUtils.isEmpty(command)) {
                    AnalyticsManager.COMMAND.doSDKReportCountEvent(command, params);
                }
            }
            return true;
        }
        return false;
    }
}
