/*
 * Keeps the app's preferences in one shared-preferences file opened with MODE_MULTI_PROCESS, and
 * moves older data into it and into MiuiVoipSettings once. init runs three one-time migrations in
 * a fixed order, each guarded by a boolean flag stored in that same file: default preferences are
 * copied into the multi-process file, then the activated and enabled state is pushed to
 * MiuiVoipSettings, then a set of engine values is pushed to MiuiVoipSettings. The later steps
 * read keys that the first step wrote, so the order must stay. Every getter and setter opens the
 * file again, and every write uses commit, which blocks until the value is stored.
 */
package com.miui.voip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;

import java.util.Map;
import java.util.Set;

public class PreferenceUtils implements PreferenceConstants{
    final static String TAG = LogUtils.getAppTag(PreferenceUtils.class);

    /**
     * Name of the shared-preferences file that every accessor below reads and writes.
     */
    final static String PREF_IPC_FILE_NAME = "preference_multi_process";



    /**
     * The three migration flags live in the same multi-process file. Once a flag is true, its step
     * is skipped on every later init.
     */
    static final String PREF_KEY_HAS_TRANSFER_TO_IPC = "pref_key_has_transfer_ipc";

    static final String PREF_KEY_HAS_TRANSFER_SETTING = "pref_key_has_transfer_setting";

    static final String PREF_KEY_HAS_TRANSFER_VOIP_SETTING = "pref_key_has_transfer_voip_setting";


    public static void init(){
        // 兼容以前的，把数据拷贝到共享的sharedPreference里
        boolean hasTransferToIPC = getBoolean(PREF_KEY_HAS_TRANSFER_TO_IPC, false);
        // The flag is set only after the copy returns, so a copy that throws leaves it false and
        // the step runs again on the next init.
        if(!hasTransferToIPC){
            copySharedPrefrencesToIPCSharedPreference();
            setBoolean(PREF_KEY_HAS_TRANSFER_TO_IPC, true);
        }
        boolean hasTransferToSetting = getBoolean(PREF_KEY_HAS_TRANSFER_SETTING, false);
        if(!hasTransferToSetting){
            copyPrefrencesToMiuiSettings();
            setBoolean(PREF_KEY_HAS_TRANSFER_SETTING, true);
        }
        boolean hasTransferToVoipSetting = getBoolean(PREF_KEY_HAS_TRANSFER_VOIP_SETTING, false);
        // Errors inside this copy are caught and logged, so the flag is set even when only part of
        // the values were moved.
        if(!hasTransferToVoipSetting){
            copyPrefrencesToVoipSettings();
            setBoolean(PREF_KEY_HAS_TRANSFER_VOIP_SETTING, true);
        }

    }

    static void copyPrefrencesToVoipSettings(){
        Log.i(TAG, "copy preferences to voip setting");
        SharedPreferences settings = getIPCSharedPreferences();
        try {
            // Reads the old key names and writes them under miui_voip_ names; missing keys fall
            // back to false, "" or 0. A value stored with another type makes its getter throw
            // ClassCastException, which is caught below and skips every remaining line, including
            // setDefalut.
            MiuiVoipSettings.setBoolean("miui_voip_debug_mode", settings.getBoolean("pref_key_debug_mode", false));
            MiuiVoipSettings.EngineSettings.setActivatedNumber(settings.getString("activated_number", ""));
            MiuiVoipSettings.EngineSettings.setActivatedSimIndex(settings.getInt("activated_sim_index", 0));
            MiuiVoipSettings.EngineSettings.setActivatedSubscriberId(settings.getString("activated_subscriber_id", ""));
            MiuiVoipSettings.EngineSettings.setLastActivatedNumber(settings.getString("last_activated_number", ""));
            MiuiVoipSettings.EngineSettings.setUserAgreeEnableVoip(settings.getBoolean("user_agree_enable_voip", false));
            MiuiVoipSettings.setInt("miui_voip_retry_activate_count",settings.getInt("retry_activate_count", 0));
            MiuiVoipSettings.setLong("miui_voip_last_load_contacts_count", settings.getLong("last_load_contacts_count", 0L));
            MiuiVoipSettings.setBoolean("miui_voip_only_voip_with_contacts", settings.getBoolean("pref_key_only_voip_with_contacts", false));
            MiuiVoipSettings.setLong("miui_voip_active_daily_report_time", settings.getLong("active_daily_report_time", 0));
            MiuiVoipSettings.setInt("miui_voip_media_tone_version_code",settings.getInt("preference_media_tone_version_code", 0));
            MiuiVoipSettings.setBoolean("miui_voip_unzip_tone_file", settings.getBoolean("preference_unzip_tone_file", false));

            // Reached only if every copy above completed without throwing.
            MiuiVoipSettings.setDefalut();

        }catch(Exception e){
            Log.e(TAG, "copyPrefrencesToVoipSettings has error", e);
        }
    }


    static void copyPrefrencesToMiuiSettings(){
        Log.i(TAG, "copy preferences to miui setting");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalManager.getAppContext());
        boolean voip_activated = false;
        Map<String,?> map = settings.getAll();
        Set<String> keys = map.keySet();
        // Stops at the first key starting with "activated" that holds Boolean true. A key whose
        // value is not a boolean, such as a String under activated_number, throws in getBoolean
        // before the assignment, so voip_activated stays false and the loop goes on.
        for(String key:keys){
            if(key != null && key.startsWith("activated")){
                try {
                    voip_activated = settings.getBoolean(key, false);
                    if(voip_activated){
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        MiuiVoipSettings.setVoipActivated(voip_activated);
        // Reads from the multi-process file, not from the default preferences, so it depends on
        // the first migration having copied this key.
        boolean voip_enabled = getBoolean("pref_key_enable_voip", false);
        MiuiVoipSettings.setVoipEnabled(voip_enabled);
    }

    static void copySharedPrefrencesToIPCSharedPreference(){
        Log.i(TAG, "copy preferences to ipc sharedPreferences");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalManager.getAppContext());
        SharedPreferences shared = getIPCSharedPreferences();
        SharedPreferences.Editor sharedEditor = shared.edit();
        Map<String,?> map = sp.getAll();
        Set<? extends Map.Entry<String,?>> set = map.entrySet();
        // Every entry is copied under its own key, except that keys starting with activated_number
        // or last_activated_number are folded into one name each. If several such keys exist, the
        // one the map yields last wins.
        for(Map.Entry<String,?> entry:set){
            Object v = entry.getValue();
            String key = entry.getKey();
            // 以下两个数据多个，分别处理
            if(key != null && key.startsWith("activated_number"))
                key = "activated_number";
            if(key != null && key.startsWith("last_activated_number"))
                key = "last_activated_number";

            // Only Boolean, Float, Integer, Long and String values are matched; a Set<String>
            // value is not copied.
            if(v instanceof Boolean){
                sharedEditor.putBoolean(key, (Boolean) v);
            }else if(v instanceof Float){
                sharedEditor.putFloat(key, (Float)v);
            }else if(v instanceof Integer){
                sharedEditor.putInt(key, (Integer)v);
            }else if(v instanceof Long){
                sharedEditor.putLong(key, (Long)v);
            }else if(v instanceof String){
                sharedEditor.putString(key, (String)v);
            }
        }
        // One commit writes all copied entries together.
        sharedEditor.commit();
    }


    static SharedPreferences getIPCSharedPreferences(){

        // MODE_MULTI_PROCESS makes Android reload the file when it is fetched, so each call sees
        // values written by other processes.
        return GlobalManager.getAppContext().getSharedPreferences(PREF_IPC_FILE_NAME, Context.MODE_MULTI_PROCESS);
    }

    static String getString(String key, String defValue){
        SharedPreferences settings = getIPCSharedPreferences();
        String value = settings.getString(key, defValue);
        return value;
    }

    static void setString(String key, String value){
        SharedPreferences settings = getIPCSharedPreferences();
        settings.edit().putString(key, value).commit();
    }

    static void removePreference(String key){
        getIPCSharedPreferences().edit().remove(key).commit();
    }

    static boolean getBoolean(String key, boolean defValue){
        boolean result = getIPCSharedPreferences().getBoolean(key, defValue);
        return result;
    }

    static void setBoolean(String key, boolean value){
        getIPCSharedPreferences().edit().putBoolean(key, value).commit();
    }

    static void setLong(String key, long value){
        getIPCSharedPreferences().edit().putLong(key, value).commit();
    }

    static long getLong(String key, long defValue){
        return getIPCSharedPreferences().getLong(key, defValue);
    }

    static int getInt(String key, int defValue){
        return getIPCSharedPreferences().getInt(key, defValue);
    }

    static void setInt(String key, int value){
        getIPCSharedPreferences().edit().putInt(key, value).commit();
    }

}
