/*
 * Reads and writes the VoIP feature's saved state through system settings, using the content
 * resolver and app context from GlobalManager. The typed get/set pairs at the top wrap
 * ExtraSettings.System, and BasicSettings and EngineSettings use them with keys from
 * SettingConstants. The second group hands activation, Wi-Fi auto, contact counts and telephony
 * flags to the platform's MiuiSettings helpers. Device id, activated number, subscriber id and
 * last activated number are stored as "Base64" followed by encoded text. Their getters first save
 * a plain stored value again in that form, then return the decoded text.
 */
package com.miui.voip.utils;

import android.provider.MiuiSettings;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;

import miui.provider.ExtraSettings;

public class MiuiVoipSettings {
    static final String TAG = MiuiVoipSettings.class.getSimpleName();

//---------------------------------------------------------基础接口-------------------------------------------------

    public static String getString(String key, String defVal) {
        // defVal is passed to the settings provider as the fallback for the key, and every typed
        // getter below works the same way.
        return ExtraSettings.System.getString(GlobalManager.getContentResolver(), key, defVal);
    }

    public static void setString(String key, String value) {
        // Writes go straight to system settings with no caching in this class, so a later getter
        // reads the provider again.
        ExtraSettings.System.putString(GlobalManager.getContentResolver(), key, value);
    }

    public static boolean getBoolean(String key, boolean defVal) {
        return ExtraSettings.System.getBoolean(GlobalManager.getContentResolver(), key, defVal);
    }

    public static void setBoolean(String key, boolean value) {
        ExtraSettings.System.putBoolean(GlobalManager.getContentResolver(), key, value);
    }

    public static long getLong(String key, long value) {
        return ExtraSettings.System.getLong(GlobalManager.getContentResolver(), key, value);
    }

    public static void setLong(String key, long v) {
        ExtraSettings.System.putLong(GlobalManager.getContentResolver(), key, v);
    }

    public static int getInt(String key, int value) {
        return ExtraSettings.System.getInt(GlobalManager.getContentResolver(), key, value);
    }

    public static void setInt(String key, int value) {
        ExtraSettings.System.putInt(GlobalManager.getContentResolver(), key, value);
    }

//--------------------------------------------------高级接口--------------------------------------------------------

    public static void setVoipActivated(boolean value) {
        MiuiSettings.MiuiVoip.setVoipActivated(GlobalManager.getAppContext(), value);
    }

    public static boolean isVoipActivated() {
        return MiuiSettings.MiuiVoip.isVoipActivated(GlobalManager.getAppContext());
    }

    public static void setVoipEnabled(boolean value) {
        MiuiSettings.MiuiVoip.setVoipEnabled(GlobalManager.getAppContext(), value);
    }

    public static boolean isVoipEnabled() {
        // Enabled counts only while activated. If isVoipActivated() is false this returns false
        // without reading the enabled flag, so setVoipEnabled(true) alone does not make it true.
        return isVoipActivated() && MiuiSettings.MiuiVoip.isVoipEnabled(GlobalManager.getAppContext());
    }

    public static void setVoipWifiAuto(boolean value) {
        MiuiSettings.MiuiVoip.setVoipWifiAuto(GlobalManager.getAppContext(), value);
    }

    public static boolean isVoipWifiAuto() {
        return MiuiSettings.MiuiVoip.isVoipWifiAuto(GlobalManager.getAppContext());
    }

    public static void setVoipContactCount(int count) {
        MiuiSettings.MiuiVoip.setVoipContactCount(GlobalManager.getAppContext(), count);
    }

    public static int getVoipContactCount() {
        return MiuiSettings.MiuiVoip.getVoipContactCount(GlobalManager.getAppContext());
    }

    public static void setVoipNewContactCount(int count) {
        MiuiSettings.MiuiVoip.setVoipNewContactCount(GlobalManager.getAppContext(), count);
    }

    public static int getVoipNewContactCount() {
        return MiuiSettings.MiuiVoip.getVoipNewContactCount(GlobalManager.getAppContext());
    }

    public static String getVibrateKey() {
        return MiuiSettings.Telephony.getVibrateKey(GlobalManager.getContentResolver());
    }

    public static boolean isFlashWhenRing() {
        // Reads through MiuiSettings.System with a literal key rather than a SettingConstants
        // entry, and defaults to false.
        return MiuiSettings.System.getBoolean(GlobalManager.getContentResolver(), "flash_when_ring_enabled", false);
    }

    public static boolean isAntiStrangerEnabled() {
        return MiuiSettings.Telephony.isAntispamStangerEnabled(GlobalManager.getContentResolver());
    }

    public static boolean isProximitySensorEnable() {
        return MiuiSettings.Telephony.isProximitySensorEnable(GlobalManager.getContentResolver());
    }

    public static boolean isAntiSpamEnable() {
        return MiuiSettings.AntiSpam.isAntiSpam(GlobalManager.getAppContext());
    }

    public static void enableAntiSpam() {
        MiuiSettings.AntiSpam.setAntiSpam(GlobalManager.getAppContext(), true);
    }

    public static void setDefalut() {
        // Resets three basic settings: LeakCanary off, device id empty and the contact-list flag
        // false. The device id is saved as an empty string because encodeBase64 does not add the
        // prefix to empty input.
        BasicSettings.setLeakCanaryEnable(false);
        BasicSettings.setDeviceId("");
        BasicSettings.setHasEnterContactList(false);
    }

    private static boolean isBase64String(String content) {
        // Empty content counts as already encoded, so getters never save an empty or missing value
        // again. Any other value is judged only by its "Base64" prefix, not by whether the rest
        // decodes.
        return TextUtils.isEmpty(content) || content.startsWith("Base64");
    }

    private static String decodeBase64(String content) {
        if (!TextUtils.isEmpty(content) && content.startsWith("Base64")) {
            // substring(6) drops the six-character "Base64" prefix before decoding, so for a
            // stored "Base64xyz" only "xyz" reaches the decoder.
            byte[] rawdata = Base64.base64Decode(content.substring(6));
            if (rawdata != null) {
                // Uses the platform default charset, matching content.getBytes() in encodeBase64,
                // so text written by encodeBase64 reads back the same.
                content = new String(rawdata);
            } else {
                // When the decoder returns null the result is an empty string, not the stored text
                // with its prefix.
                content = "";
            }
        }
        return content;
    }

    private static String encodeBase64(String content) {
        // Skips empty input and input that already has the prefix, so encoding twice changes
        // nothing. A raw value that happens to start with "Base64" is stored as it is and later
        // goes through decodeBase64 on read.
        if (!TextUtils.isEmpty(content) && !content.startsWith("Base64")) {
            content = "Base64" + Base64.base64Encode(content.getBytes());
        }
        return content;
    }

    public static void print() {
        // Logs go through the same getters, so the logged values are decoded, and logging can
        // itself rewrite plain stored values in encoded form.
        Log.i(TAG, "deviceId: " + BasicSettings.getDeviceId());
        Log.i(TAG, "voipActivated: " + isVoipActivated());
        Log.i(TAG, "voipEnabled: " + isVoipEnabled());
        Log.i(TAG, "activatedNumber: " + EngineSettings.getActivatedNumber());
        Log.i(TAG, "activatedSimIndex: " + EngineSettings.getActivatedSimIndex());
        Log.i(TAG, "activatedImsi: " + EngineSettings.getActivatedSubscriberId());
        Log.i(TAG, "lastActivatedNumber: " + EngineSettings.getLastActivatedNumber());
        Log.i(TAG, "userAgreeEnableVoip: " + EngineSettings.isUserAgreeEnableVoip());
        // These two counters have no typed accessor, so they are read with the generic getters and
        // a default of 0.
        Log.i(TAG, "retryActivateCount: " + getInt(SettingConstants.RETRY_ACTIVATE_COUNT, 0));
        Log.i(TAG, "loadContactsLastCount: " + getLong(SettingConstants.LOAD_CONTACTS_LAST_COUNT, 0L));
        Log.i(TAG, "voipContactCount: " + getVoipContactCount());
        Log.i(TAG, "leakCanary: " + BasicSettings.isLeakCanaryEnabled());
        Log.i(TAG, "hasEnterContactList: " + BasicSettings.hasEnteredContactList());
    }

    /**
     * Setting names for the generic getters and setters. Every key begins with miui_voip_, and
     * PreferenceConstants holds shorter names for the same items.
     */
    public interface SettingConstants {
        String DEBUG_MODE = "miui_voip_debug_mode";
        String ONLY_VOIP_WITH_CONTACTS = "miui_voip_only_voip_with_contacts";
        String ACTIVE_DAILY_REPORT_TIME = "miui_voip_active_daily_report_time";

        String DEVICE_ID = "miui_voip_device_id";
        String ACTIVATED_NUMBER = "miui_voip_activated_number";
        String ACTIVATED_SIM_INDEX = "miui_voip_activated_sim_index";
        String ACTIVATED_SUBSCRIBER_ID = "miui_voip_activated_subscriber_id";
        String LAST_ACTIVATED_NUMBER = "miui_voip_last_activated_number";
        String RETRY_ACTIVATE_COUNT = "miui_voip_retry_activate_count";
        String UNZIP_TONE_FILE = "miui_voip_unzip_tone_file";
        String MEDIA_TONE_VERSION_CODE = "miui_voip_media_tone_version_code";
        String USER_AGREE_ENABLE_VOIP = "miui_voip_user_agree_enable_voip";
        String LOAD_CONTACTS_LAST_COUNT = "miui_voip_last_load_contacts_count";
        String LEAK_CANARY = "miui_voip_leak_canary";
        String HAS_ENTER_CONTACT_LIST = "miui_voip_has_enter_contact_list";
    }

    public static class BasicSettings {
        public static void setLeakCanaryEnable(boolean enable) {
            MiuiVoipSettings.setBoolean(SettingConstants.LEAK_CANARY, enable);
        }

        public static boolean isLeakCanaryEnabled() {
            return MiuiVoipSettings.getBoolean(SettingConstants.LEAK_CANARY, false);
        }

        public static void setDeviceId(String deviceId) {
            // The value is stored as the prefix followed by the encoded bytes, and getDeviceId
            // turns it back into the original text.
            MiuiVoipSettings.setString(SettingConstants.DEVICE_ID, encodeBase64(deviceId));
        }

        public static String getDeviceId() {
            String deviceId = MiuiVoipSettings.getString(SettingConstants.DEVICE_ID, "");

            // 如果不是base64字符串，用base64加密进行保存
            if (!MiuiVoipSettings.isBase64String(deviceId)) {
                // A value stored without the prefix, such as "abc", is written back in encoded
                // form. The local variable still holds "abc", and decodeBase64 returns it
                // unchanged because it has no prefix, so the caller gets the same text either way.
                BasicSettings.setDeviceId(deviceId);
            }

            // 解密base64字符串
            deviceId = MiuiVoipSettings.decodeBase64(deviceId);
            return deviceId;
        }

        public static void setHasEnterContactList(boolean enable) {
            MiuiVoipSettings.setBoolean(SettingConstants.HAS_ENTER_CONTACT_LIST, enable);
        }

        public static boolean hasEnteredContactList() {
            return MiuiVoipSettings.getBoolean(SettingConstants.HAS_ENTER_CONTACT_LIST, false);
        }
    }

    /**
     * Activation data. The three string values use the same prefixed storage and re-encoding on
     * read as the device id, while the SIM index and the consent flag are stored plain.
     */
    public static class EngineSettings {
        public static void setActivatedNumber(String activatedNumber) {
            MiuiVoipSettings.setString(SettingConstants.ACTIVATED_NUMBER, encodeBase64(activatedNumber));
        }

        public static String getActivatedNumber() {
            String activatedNumber = MiuiVoipSettings.getString(SettingConstants.ACTIVATED_NUMBER, "");

            // 如果不是base64字符串，用base64加密进行保存
            if (!MiuiVoipSettings.isBase64String(activatedNumber)) {
                // The same rewrite as in getDeviceId; the returned value is the same whether or
                // not this write happens.
                EngineSettings.setActivatedNumber(activatedNumber);
            }

            // 解密base64字符串
            activatedNumber = MiuiVoipSettings.decodeBase64(activatedNumber);
            return activatedNumber;
        }

        public static void setActivatedSimIndex(int simId) {
            MiuiVoipSettings.setInt(SettingConstants.ACTIVATED_SIM_INDEX, simId);
        }

        public static int getActivatedSimIndex() {
            // Returns 0 when unset, which looks the same as a stored index of 0.
            return MiuiVoipSettings.getInt(SettingConstants.ACTIVATED_SIM_INDEX, 0);
        }

        public static void setActivatedSubscriberId(String subscriberId) {
            MiuiVoipSettings.setString(SettingConstants.ACTIVATED_SUBSCRIBER_ID, encodeBase64(subscriberId));
        }

        public static String getActivatedSubscriberId() {
            String activatedSubscriberId = MiuiVoipSettings.getString(SettingConstants.ACTIVATED_SUBSCRIBER_ID, "");

            // 如果不是base64字符串，用base64加密进行保存
            if (!MiuiVoipSettings.isBase64String(activatedSubscriberId)) {
                EngineSettings.setActivatedSubscriberId(activatedSubscriberId);
            }

            // 解密base64字符串
            activatedSubscriberId = MiuiVoipSettings.decodeBase64(activatedSubscriberId);
            return activatedSubscriberId;
        }

        public static void setUserAgreeEnableVoip(boolean enable) {
            MiuiVoipSettings.setBoolean(SettingConstants.USER_AGREE_ENABLE_VOIP, enable);
        }

        public static boolean isUserAgreeEnableVoip() {
            return MiuiVoipSettings.getBoolean(SettingConstants.USER_AGREE_ENABLE_VOIP, false);
        }

        public static void setLastActivatedNumber(String activatedNumber) {
            MiuiVoipSettings.setString(SettingConstants.LAST_ACTIVATED_NUMBER, encodeBase64(activatedNumber));
        }

        public static String getLastActivatedNumber() {
            String lastActivatedNumber = MiuiVoipSettings.getString(SettingConstants.LAST_ACTIVATED_NUMBER, "");

            // 如果不是base64字符串，用base64加密进行保存
            if (!MiuiVoipSettings.isBase64String(lastActivatedNumber)) {
                EngineSettings.setLastActivatedNumber(lastActivatedNumber);
            }

            // 解密base64字符串
            lastActivatedNumber = MiuiVoipSettings.decodeBase64(lastActivatedNumber);
            return lastActivatedNumber;
        }
    }
}
