/*
 * Preference key names for VoIP state, marked deprecated. Each key has a counterpart in
 * MiuiVoipSettings.SettingConstants whose name begins with miui_voip_.
 */
package com.miui.voip.utils;

@Deprecated
public interface PreferenceConstants {
    String PREF_KEY_ACTIVE_DAILY_REPORT_TIME = "active_daily_report_time";

    String PREF_KEY_DEBUG_MODE = "pref_key_debug_mode";
    String PREF_KEY_ONLY_VOIP_WITH_CONTACTS = "pref_key_only_voip_with_contacts";

    String PREF_ACTIVATED_NUMBER = "activated_number";
    String PREF_ACTIVATED_SIM_INDEX = "activated_sim_index";
    String PREF_RETRY_ACTIVATE_COUNT = "retry_activate_count";
    String PREF_LAST_ACTIVATED_NUMBER = "last_activated_number";
    String PREF_ACTIVATED_SUBSCRIBER_ID = "activated_subscriber_id";
    String PREFERENCE_UNZIP_TONE_FILE = "preference_unzip_tone_file";
    String PREFERENCE_MEDIA_TONE_VERSION_CODE = "preference_media_tone_version_code";
    String PREF_USER_AGREE_ENABLE_VOIP = "user_agree_enable_voip";

    /**
     * Matches LOAD_CONTACTS_LAST_COUNT, which MiuiVoipSettings.print reads as a long.
     */
    String PREF_LOAD_CONTACTS_LAST_COUNT = "last_load_contacts_count";
}
