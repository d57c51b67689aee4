/*
 * Shared constants for the voip package. They cover intent action names, intent extra keys,
 * call-type and activation-source codes, and bracelet alert action and extra names. ParamKeyEnum
 * maps each parameter identifier to the short key string that is actually written out.
 */
package com.miui.voip.utils;

public class ConstantsUtils {
    /**
     * These action strings are matched exactly by senders and receivers, so changing a value
     * silently disconnects them.
     */
    public static final String ACTION_BG_INCOMING_CALL = "com.miui.voip.action.BG_INCOMING_CALL";
    public static final String MY_APP_ID = "YOUR_APP_ID";
    public static final String MY_APP_KEY = "YOUR_APP_KEY";
    public static final String ACTION_VOIP_BIND_SERVICE = "com.miui.voip.action.VOIP_BIND_SERVICE";
    public static final String ACTION_VOIP_UNBIND_SERVICE = "com.miui.voip.action.VOIP_UNBIND_SERVICE";
    public static final String ACTION_MIUI_VOIP_STATE_CHANGED = "android.intent.action.MIUI_VOIP_STATE";
    public static final String ACTION_RECORD_ACTIVE_STATUS = "com.miui.voip.action.RECORD_ACTIVE_STATUS";
    public static final String ACTION_UPLOAD_MISTAT = "com.miui.voip.action_upload_mistat";
    /**
     * Several extra keys use the com.android.phone and android.phone prefixes rather than this
     * package's own. Any component reading them depends on those exact strings.
     */
    public static final String EXTRA_ORIGINAL_SIM_ID = "com.android.phone.ORIGINAL_SIM_ID";
    public static final String EXTRA_CALL_PHONE_NUMBER = "extra_call_phone_number";
    public static final String EXTRA_CONTACT_NAME = "android.phone.extra.CONTACT_NAME";
    public static final String EXTRA_IS_IP_DIAL = "com.android.phone.IS_IPCALL";
    public static final String EXTRA_SEND_EMPTY_FLASH = "com.android.phone.extra.SEND_EMPTY_FLASH";
    public static final String EXTRA_CALL_STATE_STRING = "extra_call_state_string";
    public static final String EXTRA_CALL_ORIGIN = "com.android.phone.CALL_ORIGIN";
    public static final String CHANNEL = "100";
    public static final String NUMBER_SEPARATOR_CHAR = ",";
    /**
     * Video is 1 and audio is 0. CALL_TYPE_DEFAULT below is also 0, so it equals AUDIO_CALL_TYPE.
     */
    public static final int VIDEO_CALL_TYPE = 1;
    public static final int AUDIO_CALL_TYPE = 0;
    /**
     * Activation sources are numbered from 1, so 0 matches neither of them.
     */
    public static final int ACTIVATE_SOURCE_PREF = 1;
    public static final int ACTIVATE_SOURCE_GUIDE = 2;

    /**
     * Each constant carries a fixed key string, and getKey and toString both return it. String
     * concatenation with KEY_IMEI_MD5 therefore yields "imMd5", not the constant's name. The keys
     * mix camelCase and snake_case and are kept as written.
     */
    public enum ParamKeyEnum {
        KEY_IMEI_MD5("imMd5"),
        KEY_ENGINE_ID("enId"),
        KEY_APP_VERSION("appVer"),
        KEY_MODEL("model"),
        KEY_NET_TYPE("netTp"),
        KEY_NET_SUB_TYPE("subTp"),
        KEY_SESSION_ID("sessionId"),
        KEY_IS_CALLER("isCaller"),
        KEY_TIME("time"),
        KEY_MAKE_CALL_FROM("makeCallFrom"),
        KEY_IS_VIDEO_CALL("isVideo"),
        KEY_RESULT("res"),
        KEY_ACTIVATE_SOURCE("actSrc"),
        KEY_ACTIVATE_FROM("actFrom"),
        KEY_ACTIVATE_MSG("actMsg"),
        KEY_ACTIVATE_STATUS("actStatus"),
        KEY_ONLINE("online"),
        KEY_SDK_RES("engRes"),
        KEY_PUSH_MSG("pushMsg"),
        KEY_CONTACTS_FROM("viewContactsFrom"),
        KEY_ACTIVATE_NUMBER("activate_number"),
        KEY_ACTIVATE_RATIO("activate_ratio"),
        KEY_CALL_TIMES("call_times"),
        KEY_CALL_TIMES_MONTH("call_times_month"),
        KEY_CALL_NUMBERS_MONTH("call_numbers_month"),
        KEY_LOGOUT_MSG("logout_msg"),
        KEY_DUAL_SIM("isDualSim"),
        KEY_HAS_DEFAULT_VOICE_SIM("defaultVoiceSim"),
        KEY_ACTIVITY_NAME("activity_name");

        /**
         * Set once per constant in the constructor and never changed.
         */
        private final String mKey;

        ParamKeyEnum(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Only toString is overridden. name() and Enum.valueOf still use the Java constant names,
         * so valueOf("time") fails while valueOf("KEY_TIME") works.
         */
        public String toString() {
            return mKey;
        }
    }

    /**
     * A permission name string, followed by the action and extra keys that go with it.
     */
    public static final String BRACELET_ACTION_PERMISSION = "miui.permission.BLE_IMMEDIATE_ALERT";
    public static final String BRACELET_ACTIOM_INCALL = "miui.phone.ACTION_ALARM";
    public static final String BRACELET_EXTRA_NUMBER = "number";
    public static final String BRACELET_EXTRA_CONTACT = "contact";
    public static final String BRACELET_EXTRA_YELLOWPAGE_NAME = "yellow_page";
    public static final String BRACELET_EXTRA_YELLOWPAGE_TAG = "tag";

    public static final int CALL_TYPE_DEFAULT = 0;
    /**
     * Keys for passing a command plus counting or calculated events, their values, parameters and
     * category inside one intent.
     */
    public static final String EXTRA_COMMAND = "extra_command";
    public static final String EXTRA_COUNT_EVENT = "extra_count_event";
    public static final String EXTRA_CALCULATE_EVENT = "extra_calculate_event";
    public static final String EXTRA_CALCULATE_VALUE = "extra_calculate_value";
    public static final String EXTRA_PARAMS = "extra_params";
    public static final String EXTRA_CATEGORY = "extra_category";
}
