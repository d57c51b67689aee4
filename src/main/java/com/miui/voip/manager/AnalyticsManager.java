/*
 * Builds analytics events and sends each one as a broadcast with the action
 * "com.miui.voip.action_upload_mistat", with a category, a command name and a string parameter
 * Bundle. init() starts a background HandlerThread and stores its Handler in sHandler. Most
 * COMMAND methods post a Runnable there that checks MiuiVoipSettings.isVoipEnabled(), fills a map
 * (usually starting from createCommonReportParam) and calls recordCountEvent or
 * recordCalculateEvent. doReportActiveStatus, doReportActiveDataStatus and
 * doClickActivateRouterActivity instead run on the caller's thread and return a boolean. init()
 * must run before any posting method, since posting on a null sHandler throws
 * NullPointerException.
 */
package com.miui.voip.manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.miui.voip.base.GlobalManager;
import com.miui.voip.database.DBManager;
import com.miui.voip.service.RemoteEngineManager;
import com.miui.voip.utils.BuildModeUtils;
import com.miui.voip.utils.ConstantsUtils.ParamKeyEnum;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.Utils;
import com.miui.voip.utils.VoipUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Static-only holder: the event names and reporting methods live in the nested COMMAND class, and
 * the code-to-label tables live in AnalyticsUtils.
 */
public class AnalyticsManager {

    /**
     * Used as the name of the background HandlerThread created in init().
     */
    private static final String TAG = AnalyticsManager.class.getSimpleName();

    /**
     * Category strings sent as "extra_category"; each reporting method picks one to group its
     * events.
     */
    public static final String CATEGORY_OF_PUSH = "cate_push";
    public static final String CATEGORY_OF_CALL = "cate_call";
    public static final String CATEGORY_OF_CONTACTS = "cate_contact";
    public static final String CATEGORY_OF_ACTIVATED = "cate_act";
    public static final String CATEGORY_OF_SDK = "cate_sdk";
    public static final String CATEGORY_OF_ACTIVITY = "cate_activity";

    /**
     * Set by init() and used by every posting method. Runnables posted to it run one at a time, in
     * posting order, on the single background thread.
     */
    private static Handler sHandler = null;

    public static final class COMMAND {

        public static final String APP_REPORT_RECEIVE_CALL = "APP_REPORT_RECEIVE_CALL";
        public static final String APP_REPORT_RECEIVE_VOICE_CALL = "APP_REPORT_RECEIVE_VOICE_CALL";
        public static final String APP_REPORT_RECEIVE_VIDEO_CALL = "APP_REPORT_RECEIVE_VIDEO_CALL";

        public static final String APP_REPORT_ACTIVE_STATUS = "APP_REPORT_ACTIVE_STATUS";
        public static final String APP_REPORT_ACTIVE_DATA_STATUS = "APP_REPORT_ACTIVE_DATA_STATUS";

        public static final String APP_REPORT_PUSH_MSG = "APP_REPORT_PUSH_MSG";
        public static final String APP_REPORT_SHOW_NOTIFICATION = "APP_REPORT_SHOW_NOTIFICATION";

        public static final String APP_REPORT_ENTER_CONTACTS_LIST = "APP_REPORT_ENTER_CONTACTS_LIST";

        public static final String APP_REPORT_INSTALL_SHORTCUT = "APP_REPORT_INSTALL_SHORTCUT";

        public static final String APP_REPORT_CALLER_TALK_TIME = "APP_REPORT_CALLER_TALK_TIME";
        public static final String APP_REPORT_CALLEE_TALK_TIME = "APP_REPORT_CALLEE_TALK_TIME";

        public static final String APP_REPORT_VOICE_CALLER_TALK_TIME = "APP_REPORT_VOICE_CALLER_TALK_TIME";
        public static final String APP_REPORT_VIDEO_CALLER_TALK_TIME = "APP_REPORT_VIDEO_CALLER_TALK_TIME";

        public static final String APP_REPORT_VOICE_CALLEE_TALK_TIME = "APP_REPORT_VOICE_CALLEE_TALK_TIME";
        public static final String APP_REPORT_VIDEO_CALLEE_TALK_TIME = "APP_REPORT_VIDEO_CALLEE_TALK_TIME";

        public static final String ACTIVATE_ACCOUNT = "ACTIVATE_VOIP";
        public static final String ACTIVATE_ACCOUNT_SUCCESS = "ACTIVATE_VOIP_SUCCESS";
        public static final String ACTIVATE_ACCOUNT_OTHER = "ACTIVATE_VOIP_OTHER";

        public static final String DIAL_PHONE = "DIAL_PHONE";
        public static final String CLICK_MAKE_VOICE_CALL = "CLICK_MAKE_VOICE_CALL";
        public static final String CLICK_SWITCH_SYSTEM_PHONE = "CLICK_SWITCH_SYSTEM_PHONE";
        public static final String CLICK_MAKE_VIDEO_CALL = "CLICK_MAKE_VIDEO_CALL";
        public static final String CLICK_MAKE_CALL_OF_ONLINE = "CLICK_MAKE_CALL_OF_ONLINE";
        public static final String CLICK_ACTIVATE_ROUTER_ACTIVITY = "CLICK_ACTIVATE_ROUTER_ACTIVITY";
        public static final String CLICK_MAKE_VOICE_CALL_AFTER_PING = "CLICK_MAKE_VOICE_CALL_AFTER_PING";

        public static final String APP_REPORT_ENTER_ACTIVITY = "APP_REPOROT_ENTER_ACTIVITY";

        /**
         * Count event: the broadcast carries "extra_count_event" set to true and no value. It
         * differs from recordCalculateEvent only in that flag and the missing value extra. It runs
         * on whatever thread calls it.
         */
        private static void recordCountEvent(String category, String command,
                Map<String, String> params) {
            Intent intent = new Intent("com.miui.voip.action_upload_mistat");
            intent.putExtra("extra_count_event", true);
            intent.putExtra("extra_category", category);
            intent.putExtra("extra_command", command);
            intent.putExtra("extra_params", transParams(params));
            // sendBroadcast returns without waiting for any receiver, so this method never learns
            // whether the event was uploaded.
            GlobalManager.getAppContext().sendBroadcast(intent);
        }

        /**
         * Calculate event: same extras as a count event, but flagged with "extra_calculate_event"
         * and carrying a numeric value, such as a talk time in milliseconds from
         * doAppReportTalkTime.
         */
        private static void recordCalculateEvent(String category, String command, long value,
                Map<String, String> params) {
            Intent intent = new Intent("com.miui.voip.action_upload_mistat");
            intent.putExtra("extra_calculate_event", true);
            intent.putExtra("extra_category", category);
            intent.putExtra("extra_command", command);
            intent.putExtra("extra_calculate_value", value);
            intent.putExtra("extra_params", transParams(params));
            GlobalManager.getAppContext().sendBroadcast(intent);
        }

        /**
         * Copies each map entry into the Bundle as a String extra. A null map yields an empty
         * Bundle, so the SDK entry points may pass null parameters. The capacity of 10 is only a
         * sizing hint.
         */
        private static Bundle transParams(Map<String, String> params) {
            Bundle bundle = new Bundle(10);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
            }
            return bundle;
        }

        /**
         * Not gated on isVoipEnabled, unlike the other posted reports. A negative activateFrom
         * sends only ACTIVATE_VOIP_OTHER, without the activate-from label. A non-negative
         * activateFrom sends ACTIVATE_VOIP, and also ACTIVATE_VOIP_SUCCESS when resultTrue is set.
         * Example: activateFrom 2 with resultTrue true gives two broadcasts, both labelled
         * "mms_activated".
         */
        public static void doActivateAccount(final boolean resultTrue, final int engineId, final int activateFrom,
                final String activateMsg) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // One map serves both broadcasts below; each record call copies it into its
                    // own Bundle.
                    Map<String, String> params = createCommonReportParam();
                    params.put(ParamKeyEnum.KEY_RESULT.getKey(), String.valueOf(resultTrue));
                    params.put(ParamKeyEnum.KEY_ACTIVATE_SOURCE.getKey(), String.valueOf(activateFrom));
                    params.put(ParamKeyEnum.KEY_ACTIVATE_MSG.getKey(), activateMsg);
                    if (activateFrom >= 0) {
                        params.put(ParamKeyEnum.KEY_ACTIVATE_FROM.getKey(), AnalyticsUtils.getActivateFrom(activateFrom));
                        recordCountEvent(CATEGORY_OF_ACTIVATED, COMMAND.ACTIVATE_ACCOUNT, params);
                        if (resultTrue) {
                            recordCountEvent(CATEGORY_OF_ACTIVATED, COMMAND.ACTIVATE_ACCOUNT_SUCCESS, params);
                        }
                    } else {
                        recordCountEvent(CATEGORY_OF_ACTIVATED, COMMAND.ACTIVATE_ACCOUNT_OTHER, params);
                    }
                }
            });
        }

        /**
         * Runs synchronously on the caller's thread. It returns true only when VoIP is enabled and
         * the event was broadcast; otherwise it sends nothing and returns false.
         */
        public static boolean doReportActiveStatus() {
            boolean res = false;
            if (MiuiVoipSettings.isVoipEnabled()) {
                Map<String, String> params = createCommonReportParam();
                recordCountEvent(CATEGORY_OF_ACTIVATED, COMMAND.APP_REPORT_ACTIVE_STATUS, params);
                res = true;
            }

            return res;
        }

        /**
         * Also synchronous. It builds its own map without createCommonReportParam, so the event
         * lacks engine id, app version and time and starts with only the model and the
         * activated-user count.
         */
        public static boolean doReportActiveDataStatus() {
            boolean res = false;
            if (MiuiVoipSettings.isVoipEnabled()) {
                Map<String, String> params = new HashMap<String, String>(10);
                params.put(ParamKeyEnum.KEY_MODEL.getKey(), BuildModeUtils.getMiuiBuildModel());
                params.put(ParamKeyEnum.KEY_ACTIVATE_NUMBER.getKey(),
                        String.valueOf(UserManager.getInstance().getCount()));

                try {
                    // The default of 1 applies when the setting is missing. The extra keys below
                    // are added only when more than 10 contacts were loaded and the user count
                    // does not exceed that total. Example: 37 users of 120 contacts gives 0.3083,
                    // Math.round(3.083) is 3, and the value sent is "0.3".
                    long count = MiuiVoipSettings.getLong("miui_voip_last_load_contacts_count", 1);
                    if (count > 10 && UserManager.getInstance().getCount() <= count) {
                        double percent = (double) UserManager.getInstance().getCount() / count;
                        params.put(ParamKeyEnum.KEY_ACTIVATE_RATIO.getKey(),
                                String.valueOf(Math.round(percent * 10) / 10.0)); // 四舍五入，保留一位小数点
                        // KEY_CALL_TIMES is a 0/1 flag for whether any VoIP call log row exists,
                        // not the row count.
                        long callLogCount = DBManager.getVoipCallLogDao().count();
                        params.put(ParamKeyEnum.KEY_CALL_TIMES.getKey(),
                                String.valueOf(callLogCount > 0 ? 1 : 0));
                        params.put(ParamKeyEnum.KEY_CALL_TIMES_MONTH.getKey(), String.valueOf(VoipUtils.getCallTimesMonth()));
                        params.put(ParamKeyEnum.KEY_CALL_NUMBERS_MONTH.getKey(), String.valueOf(VoipUtils.getCallNumbersMonth()));
                    }
                } catch (Exception e) {
                    // A failure here still lets the event be sent below, carrying whichever keys
                    // were added before the exception; for example, a ratio can be present without
                    // the call keys.
                    e.printStackTrace();
                }

                recordCountEvent(CATEGORY_OF_ACTIVATED, COMMAND.APP_REPORT_ACTIVE_DATA_STATUS, params);
                res = true;
            }
            return res;
        }

        /**
         * Synchronous, always returns true, and is sent whether or not VoIP is enabled.
         */
        public static boolean doClickActivateRouterActivity(int activateFrom, String activateMsg) {
            boolean res = false;
            Map<String, String> params = createCommonReportParam();
            params.put(ParamKeyEnum.KEY_ACTIVATE_SOURCE.getKey(), String.valueOf(activateFrom));
            params.put(ParamKeyEnum.KEY_ACTIVATE_MSG.getKey(), activateMsg);
            recordCountEvent(CATEGORY_OF_ACTIVATED, COMMAND.CLICK_ACTIVATE_ROUTER_ACTIVITY, params);
            res = true;
            return res;
        }

        /**
         * The isVoipEnabled check runs later on the background thread, so it reflects the setting
         * when the Runnable runs, not when this method was called.
         */
        public static void doReportPushMsg(final String msg) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        Map<String, String> params = createCommonReportParam();
                        params.put(ParamKeyEnum.KEY_PUSH_MSG.getKey(), msg);
                        recordCountEvent(CATEGORY_OF_PUSH, COMMAND.APP_REPORT_PUSH_MSG, params);
                    }
                }
            });
        }

        /**
         * Uses the push category and the same message key as doReportPushMsg; only the command
         * differs.
         */
        public static void doReportNotificationMsg(final String msg) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        Map<String, String> params = createCommonReportParam();
                        params.put(ParamKeyEnum.KEY_PUSH_MSG.getKey(), msg);
                        recordCountEvent(CATEGORY_OF_PUSH, COMMAND.APP_REPORT_SHOW_NOTIFICATION, params);
                    }
                }
            });
        }

        /**
         * The source code is sent as its raw number, not mapped through AnalyticsUtils.
         */
        public static void doEnterContactsList(final int from) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        Map<String, String> params = createCommonReportParam();
                        params.put(ParamKeyEnum.KEY_CONTACTS_FROM.getKey(), String.valueOf(from));
                        recordCountEvent(CATEGORY_OF_CONTACTS, COMMAND.APP_REPORT_ENTER_CONTACTS_LIST, params);
                    }
                }
            });
        }

        /**
         * Carries only the common parameters.
         */
        public static void doClickSendShortcut() {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        Map<String, String> params = createCommonReportParam();
                        recordCountEvent(CATEGORY_OF_CONTACTS, COMMAND.APP_REPORT_INSTALL_SHORTCUT, params);
                    }
                }
            });
        }

        /**
         * The online lookup through RemoteEngineManager happens on the background thread, so the
         * caller is not blocked by it. One click can produce up to three count events sharing one
         * map. Example: callFrom 3 for a voice call to an online account sends
         * CLICK_MAKE_VOICE_CALL, CLICK_MAKE_CALL_OF_ONLINE and CLICK_MAKE_VOICE_CALL_AFTER_PING.
         */
        public static void doClickMakeCall(final String session, final String[] numbers,
                final boolean isVideoCall, final int callFrom) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        boolean isOnline = RemoteEngineManager.getInstance().isAccountOnline(numbers, isVideoCall);

                        Map<String, String> params = createCommonReportParam();
                        params.put(ParamKeyEnum.KEY_SESSION_ID.getKey(), session);
                        params.put(ParamKeyEnum.KEY_IS_CALLER.getKey(), String.valueOf(true));
                        params.put(ParamKeyEnum.KEY_MAKE_CALL_FROM.getKey(),
                                AnalyticsUtils.getMakeCallFrom(callFrom));
                        params.put(ParamKeyEnum.KEY_ONLINE.getKey(), String.valueOf(isOnline));
                        params.put(ParamKeyEnum.KEY_IS_VIDEO_CALL.getKey(), String.valueOf(isVideoCall));

                        recordCountEvent(CATEGORY_OF_CALL, isVideoCall ? COMMAND.CLICK_MAKE_VIDEO_CALL : COMMAND.CLICK_MAKE_VOICE_CALL, params);

                        if (isOnline) {
                            recordCountEvent(CATEGORY_OF_CALL, COMMAND.CLICK_MAKE_CALL_OF_ONLINE, params);
                        }

                        // Code 3 is the source that getMakeCallFrom labels "mms"; the extra event
                        // applies to voice calls only.
                        if (callFrom == 3 && !isVideoCall) {
                            recordCountEvent(CATEGORY_OF_CALL, COMMAND.CLICK_MAKE_VOICE_CALL_AFTER_PING, params);
                        }

                    }
                }
            });
        }

        /**
         * The receiving side of a call, so KEY_IS_CALLER is always "false" and the command depends
         * only on isVideoCall.
         */
        public static void doAppReportReceiveCall(final String session, final boolean isVideoCall) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        Map<String, String> params = createCommonReportParam();
                        params.put(ParamKeyEnum.KEY_SESSION_ID.getKey(), session);
                        params.put(ParamKeyEnum.KEY_IS_CALLER.getKey(), String.valueOf(false));
                        params.put(ParamKeyEnum.KEY_IS_VIDEO_CALL.getKey(), String.valueOf(isVideoCall));
                        recordCountEvent(CATEGORY_OF_CALL, isVideoCall ? COMMAND.APP_REPORT_RECEIVE_VIDEO_CALL : COMMAND.APP_REPORT_RECEIVE_VOICE_CALL, params);
                    }
                }
            });
        }

        /**
         * Records the session id under the call category.
         */
        public static void doClickSwitchSystemPhone(final String session) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        Map<String, String> params = createCommonReportParam();
                        params.put(ParamKeyEnum.KEY_SESSION_ID.getKey(), session);
                        recordCountEvent(CATEGORY_OF_CALL, COMMAND.CLICK_SWITCH_SYSTEM_PHONE, params);
                    }
                }
            });
        }

        /**
         * Reports the SIM setup at dial time as two boolean strings.
         */
        public static void doAppReportDialPhone(final boolean isDualSim,
                final boolean hasDefaultVoiceSim) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        Map<String, String> params = createCommonReportParam();
                        params.put(ParamKeyEnum.KEY_DUAL_SIM.getKey(), String.valueOf(isDualSim));
                        params.put(ParamKeyEnum.KEY_HAS_DEFAULT_VOICE_SIM.getKey(),
                                String.valueOf(hasDefaultVoiceSim));
                        recordCountEvent(CATEGORY_OF_CALL, COMMAND.DIAL_PHONE, params);
                    }
                }
            });
        }

        /**
         * Durations of zero or less are dropped. Any type other than 2 is reported as the callee
         * side. Example: type 2, video, 65000 ms sends APP_REPORT_VIDEO_CALLER_TALK_TIME with
         * value 65000.
         */
        public static void doAppReportTalkTime(final int type, final String session,
                final long talkTimeInMillis, final boolean isVideoCall) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled() && talkTimeInMillis > 0) {
                        // type 2 marks an outgoing call
                        boolean isOutCall = type == 2;

                        Map<String, String> params = createCommonReportParam();
                        params.put(ParamKeyEnum.KEY_SESSION_ID.getKey(), session);
                        params.put(ParamKeyEnum.KEY_IS_CALLER.getKey(), String.valueOf(isOutCall));
                        params.put(ParamKeyEnum.KEY_IS_VIDEO_CALL.getKey(), String.valueOf(isVideoCall));

                        // Picks one of four commands from the caller/callee flag and the video
                        // flag.
                        String command = isOutCall ? (isVideoCall ? COMMAND.APP_REPORT_VIDEO_CALLER_TALK_TIME : COMMAND.APP_REPORT_VOICE_CALLER_TALK_TIME)
                                : (isVideoCall ? COMMAND.APP_REPORT_VIDEO_CALLEE_TALK_TIME : COMMAND.APP_REPORT_VOICE_CALLEE_TALK_TIME);

                        recordCalculateEvent(CATEGORY_OF_CALL, command, talkTimeInMillis, params);
                    }
                }
            });
        }

        /**
         * The caller's map is sent as given, with no common parameters. It is read only when the
         * Runnable runs, so changes the caller makes to it after posting can appear in the event.
         */
        public static void doSDKReportCountEvent(final String command,
                final Map<String, String> param) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        recordCountEvent(CATEGORY_OF_SDK, command, param);
                    }
                }
            });
        }

        /**
         * Same as the count variant, with the numeric value passed through to the calculate
         * broadcast.
         */
        public static void doSDKReportCalculateEvent(final String command, final long value,
                final Map<String, String> param) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        recordCalculateEvent(CATEGORY_OF_SDK, command, value, param);
                    }
                }
            });
        }

        /**
         * The tag string is sent as the activity name under the activity category.
         */
        public static void doAppReportPageStart(final String tag) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MiuiVoipSettings.isVoipEnabled()) {
                        Map<String, String> params = createCommonReportParam();
                        params.put(ParamKeyEnum.KEY_ACTIVITY_NAME.getKey(), tag);
                        recordCountEvent(CATEGORY_OF_ACTIVITY, COMMAND.APP_REPORT_ENTER_ACTIVITY, params);
                    }
                }
            });
        }
    }

    /**
     * Must be called before any posting method. Each call starts another thread and points
     * sHandler at it; work already posted stays on the earlier thread.
     */
    public static void init() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        sHandler = new Handler(thread.getLooper());
    }

    /**
     * Turns numeric source codes into report labels. Unknown codes are kept as "default_" followed
     * by the number, so no code is lost.
     */
    public static class AnalyticsUtils {

        /**
         * Case order has no effect. Example: 5 gives "shortcut" and 6 gives "default_6".
         */
        public static String getMakeCallFrom(int callFrom) {
            String name = "";
            switch (callFrom) {
                case 0:
                    name = "contact_detail";
                    break;
                case 1:
                    name = "call_log";
                    break;
                case 4:
                    name = "contacts_list";
                    break;
                case 3:
                    name = "mms";
                    break;
                case 2:
                    name = "t9";
                    break;
                case 5:
                    name = "shortcut";
                    break;
                case 7:
                    name = "list_icon";
                    break;
                default:
                    name = "default_" + callFrom;
                    break;
            }
            return name;
        }

        /**
         * Several codes share a label: 1 and 16 give "voip_setting", and 0, 23, 25 and 31 give
         * "cloud". Example: 9 gives "default_9".
         */
        public static String getActivateFrom(int activateFrom) {
            String name = "";
            switch (activateFrom) {
                case -1:
                    name = "others";
                    break;
                case 1:
                case 16:
                    name = "voip_setting";
                    break;
                case 2:
                    name = "mms_activated";
                    break;
                case 5:
                    name = "contacts";
                    break;
                case 0:
                case 23:
                case 25:
                case 31:
                    name = "cloud";
                    break;
                case 7:
                    name = "web";
                    break;
                case 17:
                    name = "guide && mms_unactivated";
                    break;
                case 3:
                    name = "notification";
                    break;
                default:
                    name = "default_" + activateFrom;
                    break;
            }
            return name;
        }
    }

    /**
     * Returns a new mutable map on each call, so callers can add keys without affecting other
     * events. The engine id is fixed at 1.
     */
    public static Map<String, String> createCommonReportParam() {
        Map<String, String> params = new HashMap<String, String>(10);
        int engineId = 1;
        params.put(ParamKeyEnum.KEY_ENGINE_ID.getKey(), String.valueOf(engineId));
        params.put(ParamKeyEnum.KEY_APP_VERSION.getKey(), String.valueOf(Utils.getVersionCode()));
        // For posted reports this is the time the background Runnable builds the map, which can be
        // later than the moment the event was requested.
        params.put(ParamKeyEnum.KEY_TIME.getKey(), String.valueOf(System.currentTimeMillis()));
        params.put(ParamKeyEnum.KEY_MODEL.getKey(), BuildModeUtils.getMiuiBuildModel());
        return params;
    }
}
