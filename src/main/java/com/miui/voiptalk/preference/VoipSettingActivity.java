/*
 * Main VoIP settings screen: an enable switch whose summary shows call minutes saved, the
 * activated number, a contacts-only option, blacklist and VoIP contacts entries, the version and a
 * tools entry for debug builds. initUI binds the preferences once, onResume refreshes their state
 * from settings, and two background tasks fill in the saved minutes and the blacklist count after
 * checking that the activity is still alive. An EventBus subscription re-evaluates the
 * activated-number row when the local service connects. Turning on contacts-only while anti-spam
 * is off goes through a dialog fragment, and mDialog, mIsDialogShowing and mIsStateSaved together
 * defer showing it while state is saved and clear it on any answer.
 */
package com.miui.voiptalk.preference;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.CallLog;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.engine.activate.ActivateSelectActivity;
import com.miui.voip.event.EngineEvent;
import com.miui.voip.service.RemoteEngineManager;
import com.miui.voip.utils.BuildModeUtils;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.DevModeUtils;
import com.miui.voip.utils.IOUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.VoipUtils;

import de.greenrobot.event.EventBus;

import miui.app.AlertDialog;
import miui.preference.ValuePreference;
import miui.provider.ExtraTelephony;

public class VoipSettingActivity extends BasePreferenceActivity implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    private static final String TAG = VoipSettingActivity.class.getSimpleName();

    public static final String PREF_SCREEN_VOIP_CALL_SETTING = "pref_screen_voip_call_setting";

    public static final String PREF_KEY_ENABLE_VOIP = "pref_key_enable_voip";

    public static final String PREF_KEY_CUR_ACTIVATED_NUMBER = "pref_key_cur_activated_number";

    public static final String PREF_KEY_BLACKLIST = "pref_key_blacklist";

    public static final String PREF_GROUP_VOIP_CONTACTS = "pref_group_voip_contacts";

    public static final String PREF_KEY_VOIP_CONTACTS = "pref_key_voip_contact_list";

    public static final String PREF_GROUP_OPTION = "pref_group_option";

    public static final String PREF_KEY_ALPHA_TOOLS = "pref_alpha_tools_key";

    public static final String PREF_KEY_GROUP_ABOUT = "pref_group_about";

    public static final  String PREF_KEY_VERSION = "pref_key_version";

    private CheckBoxPreference mPrefEnableVoip;

    private CheckBoxPreference mPrefOnlyVoipWithContacts;

    private ValuePreference mPrefBlacklist;

    private ValuePreference mPrefActivatedNumber;

    private ValuePreference mPrefAlphaTools;

    private ValuePreference mPrefVoipContacts;

    private PreferenceCategory mPrefContactsGroup;

    /**
     * Static, so the last computed minutes survive across instances and fill the summary until a
     * new count arrives; starts at 0.
     */
    private static long sSavedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the UI is built so service-connected events reach onEventMainThread;
        // paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_voip_setting);
        addPreferencesFromResource(R.xml.preference_settings);

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so changes made on screens opened from here show up on return.
        refreshUI(MiuiVoipSettings.isVoipEnabled());
    }

    private void initUI() {
        mPrefEnableVoip = (CheckBoxPreference) findPreference(PREF_KEY_ENABLE_VOIP);
        mPrefEnableVoip.setOnPreferenceChangeListener(this);
        // Called from initUI, so the call-log total is recomputed once per activity creation, not
        // on each resume.
        loadSavedTimePref();

        mPrefContactsGroup = (PreferenceCategory) findPreference(PREF_GROUP_VOIP_CONTACTS);
        mPrefOnlyVoipWithContacts = (CheckBoxPreference) findPreference("pref_key_only_voip_with_contacts");
        mPrefOnlyVoipWithContacts.setOnPreferenceChangeListener(this);

        mPrefBlacklist = (ValuePreference) findPreference(PREF_KEY_BLACKLIST);
        mPrefBlacklist.setShowRightArrow(true);
        mPrefBlacklist.setOnPreferenceClickListener(this);

        mPrefVoipContacts = (ValuePreference) findPreference(PREF_KEY_VOIP_CONTACTS);
        mPrefVoipContacts.setShowRightArrow(true);
        mPrefVoipContacts.setOnPreferenceClickListener(this);

        // Hide unless several activated numbers are available, else add click listener
        mPrefActivatedNumber = (ValuePreference) findPreference(PREF_KEY_CUR_ACTIVATED_NUMBER);
        showPrefActivatedNumber();
        ValuePreference prefVersion = (ValuePreference) findPreference(PREF_KEY_VERSION);
        prefVersion.setOnPreferenceClickListener(this);
        prefVersion.setValue(BuildModeUtils.getAppVersion());

        // Debug alpha tools
        mPrefAlphaTools = (ValuePreference) findPreference(PREF_KEY_ALPHA_TOOLS);
        mPrefAlphaTools.setOnPreferenceClickListener(this);
        // In non-debug builds the tools entry is detached from the about group; its click listener
        // is set but never reached.
        if (!GlobalManager.isDebug()) {
            ((PreferenceCategory) ((PreferenceScreen) findPreference(PREF_SCREEN_VOIP_CALL_SETTING))
                    .findPreference(PREF_KEY_GROUP_ABOUT)).removePreference(mPrefAlphaTools);
        }

        // The dialog bookkeeping starts clear for each new instance.
        mIsStateSaved = false;
        mDialog = null;
    }

    private void refreshUI(boolean enabled) {
        mPrefEnableVoip.setChecked(enabled);
        // Uses the static minutes, which may still hold the previous instance's value until
        // loadSavedTimePref posts a fresh one.
        mPrefEnableVoip.setSummary(getString(R.string.voip_call_saved, sSavedTime));

        mPrefActivatedNumber.setValue(MiuiVoipSettings.EngineSettings.getActivatedNumber());
        mPrefActivatedNumber.setEnabled(enabled);
        mPrefContactsGroup.setEnabled(enabled);
        mPrefOnlyVoipWithContacts.setChecked(
                MiuiVoipSettings.getBoolean("miui_voip_only_voip_with_contacts", false));
        // The blacklist count is re-queried on every refresh, both on resume and after the enable
        // switch changes.
        loadBlacklistPref();
    }

    private void showPrefActivatedNumber() {
        PreferenceCategory optionGroup = (PreferenceCategory) ((PreferenceScreen) findPreference(
                PREF_SCREEN_VOIP_CALL_SETTING)).findPreference(PREF_GROUP_OPTION);
        // The row stays only when the remote service is connected and reports several activated
        // numbers; before the connection it is removed, and the service-connected event calls this
        // again to add it back.
        if (mPrefActivatedNumber != null && RemoteEngineManager.getInstance().isServiceConnected()
                && RemoteEngineManager.getInstance().hasMultipleActivatedNumbers()) {
            mPrefActivatedNumber.setShowRightArrow(true);
            mPrefActivatedNumber.setOnPreferenceClickListener(this);
            // Prevents adding the same preference twice when this runs again after a connection
            // event.
            if (optionGroup.findPreference(PREF_KEY_CUR_ACTIVATED_NUMBER) == null) {
                optionGroup.addPreference(mPrefActivatedNumber);
            }
        } else {
            optionGroup.removePreference(mPrefActivatedNumber);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (PREF_KEY_ENABLE_VOIP.equals(key)) {
            boolean isEnabled = (Boolean) newValue;
            // The toggle is sent as an app-wide broadcast, and the UI is refreshed at once with
            // the requested state, not with a confirmed one.
            Intent intent = new Intent(isEnabled ? "com.miui.voip.action.TURN_ON_VOIP" : "com.miui.voip.action.TURN_OFF_VOIP");
            GlobalManager.getAppContext().sendBroadcast(intent);

            refreshUI(isEnabled);
        } else if ("pref_key_only_voip_with_contacts".equals(key)) {
            boolean isEnabled = (Boolean) newValue;
            if (isEnabled) {
                // With anti-spam already on the option is stored directly; otherwise storing waits
                // for the dialog's answer, although returning true below shows the box checked at
                // once, and a refusal unchecks it.
                if (MiuiVoipSettings.isAntiSpamEnable()) {
                    MiuiVoipSettings.setBoolean("miui_voip_only_voip_with_contacts", true);
                } else {
                    showEnableAntiSpamDialog();
                }
            } else {
                MiuiVoipSettings.setBoolean("miui_voip_only_voip_with_contacts", false);
            }
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (PREF_KEY_BLACKLIST.equals(key)) {
            Intent intent = new Intent("android.intent.action.VIEW_BLACKLIST");
            startActivity(intent);
        } else if (PREF_KEY_CUR_ACTIVATED_NUMBER.equals(key)) {
            Intent intent = new Intent(this, ActivateSelectActivity.class);
            startActivity(intent);
        } else if (PREF_KEY_VERSION.equals(key)) {
            DevModeUtils.changeDevMode();
        } else if (PREF_KEY_ALPHA_TOOLS.equals(key)) {
            Intent intent = new Intent(this, DebugPreferenceActivity.class);
            startActivity(intent);
        } else if (PREF_KEY_VOIP_CONTACTS.equals(key)) {
            VoipUtils.showVoipContacts(this, 1);
        }

        return false;
    }

    private void loadSavedTimePref() {
        new AsyncTask<Void, Void, Long>() {

            @Override
            protected Long doInBackground(Void... params) {
                long totalTime = 0;
                Cursor cursor = GlobalManager.getAppContext().getContentResolver()
                        .query(CallLog.Calls.CONTENT_URI,
                                new String[]{
                                        CallLog.Calls.DURATION,
                                },
                                "phone_call_type='1'",
                                null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // ignore non-positive durations and those of a week or more
                        long time = cursor.getLong(0);
                        if (time > 0 && time < 604800) {
                            totalTime += time;
                        }
                    }
                    IOUtils.closeQuietley(cursor);
                }

                // Durations are summed in seconds and integer-divided into whole minutes: three
                // calls of 50 s give 150 s and report 2 minutes; a missing or empty log gives 0.
                return totalTime / 60;
            }

            @Override
            protected void onPostExecute(Long s) {
                super.onPostExecute(s);
                // A result arriving after the activity is finishing or destroyed is dropped, and
                // the static value is then left unchanged too.
                if (!isDestroyed() && !isFinishing() && s >= 0) {
                    sSavedTime = s;
                    mPrefEnableVoip.setSummary(getString(R.string.voip_call_saved, sSavedTime));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadBlacklistPref() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int ret = 0;
                Cursor cursor = null;
                try {
                    cursor = GlobalManager.getAppContext().getContentResolver().query(
                            ExtraTelephony.Phonelist.CONTENT_URI,
                            new String[] {
                                    "count(*)"
                            },
                            "type = '1' and sync_dirty <> 1", null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        ret = cursor.getInt(0);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "The dev version will force close here because there is no column 'sync_dirty'!!");
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietley(cursor);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Integer value) {
                super.onPostExecute(value);
                if (!isDestroyed() && !isFinishing()) {
                    // The number is placed in front of a localized suffix string, so a count of 3
                    // shows as 3 followed by that string.
                    mPrefBlacklist.setValue(value + getResources().getString(R.string.st_show_num_number));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by EventBus on the main thread; of all engine events, only the local
     * service-connected message is acted on.
     */
    public void onEventMainThread(EngineEvent event) {
        if ("event_local_service_connected".equals(event.getMsg())) {
            showPrefActivatedNumber();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        DebugUtils.watch(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Cleared in onPostResume rather than onResume, the point at which fragment transactions
        // are allowed again.
        mIsStateSaved = false;
        if (mDialog != null) {
            showDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onPostResume, show requests keep mDialog pending but do not display it.
        mIsStateSaved = true;
    }

    // Only show once the instance state is no longer saved; a pending dialog is shown in onPostResume
    private void showDialog() {
        // mIsDialogShowing stops a second show of the same fragment when onPostResume repeats the
        // request.
        if (!mIsStateSaved && !mIsDialogShowing) {
            try {
                mDialog.show(getFragmentManager(), null);
                mIsDialogShowing = true;
            } catch (IllegalStateException ignored) {
            }
        }
    }

    private void dismissEnableAntiSpamDialog() {
        // isAdded confirms the fragment is attached before dismissing, and the state-loss variant
        // lets the dismiss go through after state was saved; mDialog is cleared in every case, so
        // an answered dialog is never shown again.
        if (mDialog != null && mIsDialogShowing && mDialog.isAdded()) {
            mDialog.dismissAllowingStateLoss();
            mIsDialogShowing = false;
        }
        mDialog = null;
    }

    private void showEnableAntiSpamDialog() {
        // Each request creates a fresh fragment, replacing any pending one.
        mDialog = new EnableAntiSpamDialogFragment();
        showDialog();
    }

    private DialogFragment mDialog;
    private boolean mIsDialogShowing;
    private boolean mIsStateSaved;

    // Public and static, or the fragment manager refuses to show it (it must be recreatable).
    public static class EnableAntiSpamDialogFragment extends DialogFragment {

        /**
         * Casts the host activity, so this fragment must be hosted by VoipSettingActivity.
         */
        private VoipSettingActivity activity() {
            return (VoipSettingActivity) getActivity();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the dialog counts as a refusal.
            saveResult(false);
            activity().dismissEnableAntiSpamDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.blocklist_turn_on_title)
                    .setMessage(R.string.blocklist_turn_on_notice)
                    .setPositiveButton(android.R.string.ok, mOnClickListener)
                    .setNegativeButton(android.R.string.cancel, mOnClickListener);
            return builder.create();
        }

        /**
         * Both buttons share this listener; any button other than the positive one counts as a
         * refusal.
         */
        private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        saveResult(true);
                        activity().dismissEnableAntiSpamDialog();
                        break;
                    default:
                        saveResult(false);
                        activity().dismissEnableAntiSpamDialog();
                        break;
                }
            }
        };

        /**
         * Accepting turns anti-spam on before storing the option; refusing stores false and
         * unchecks the box that the change listener had already let become checked.
         */
        private void saveResult(boolean enabled) {
            if (enabled) {
                MiuiVoipSettings.enableAntiSpam();
                MiuiVoipSettings.setBoolean("miui_voip_only_voip_with_contacts", true);
            } else {
                MiuiVoipSettings.setBoolean("miui_voip_only_voip_with_contacts", false);
                activity().mPrefOnlyVoipWithContacts.setChecked(false);
            }
        }
    }
}
