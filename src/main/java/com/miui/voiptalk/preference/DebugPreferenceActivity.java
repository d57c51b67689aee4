/*
 * Debug screen built from an XML resource with three handled preferences: one opens the debug
 * events screen, one dumps settings and cached users to the log, and a checkbox mirrors and stores
 * the leak-canary setting. Clicks are routed by preference key in onPreferenceClick, and checkbox
 * changes in onPreferenceChange. The log dump runs on a worker thread because it queries the users
 * provider and then the contacts provider once per cached user.
 */
package com.miui.voiptalk.preference;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.IOUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.PhoneNumberUtils;
import com.miui.voip.utils.ThreadUtils;
import com.miui.voip.utils.VoipContract;

import miui.preference.ValuePreference;

public class DebugPreferenceActivity extends BasePreferenceActivity implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    private static final String TAG = DebugPreferenceActivity.class.getSimpleName();

    private static final String PREF_KEY_DEBUG_EVENT = "pref_key_debug_event";

    private static final String PREF_KEY_PRINT_KEY_LOGS = "pref_key_print_key_logs";

    public static final String PREF_KEY_LEAK_CANARY = "pref_key_leak_canary";

    private ValuePreference mPrefDebugEventList;

    private ValuePreference mPrefPrintKeyLogs;

    private CheckBoxPreference mPrefLeakCanary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_debug);

        mPrefDebugEventList = (ValuePreference) findPreference(
                PREF_KEY_DEBUG_EVENT);
        mPrefDebugEventList.setOnPreferenceClickListener(this);
        mPrefPrintKeyLogs = (ValuePreference) findPreference(
                PREF_KEY_PRINT_KEY_LOGS);
        mPrefPrintKeyLogs.setOnPreferenceClickListener(this);

        mPrefLeakCanary = (CheckBoxPreference) findPreference(
                PREF_KEY_LEAK_CANARY);
        // The checkbox is seeded from the stored setting on each creation, so the shown state
        // follows that setting.
        mPrefLeakCanary.setChecked(MiuiVoipSettings.BasicSettings.isLeakCanaryEnabled());
        mPrefLeakCanary.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (PREF_KEY_DEBUG_EVENT.equals(key)) {
            Intent intent = new Intent(this, DebugEventsActivity.class);
            startActivity(intent);
        } else if (PREF_KEY_PRINT_KEY_LOGS.equals(key)) {

            // Kept off the main thread because the loop below issues one contacts query per cached
            // user row.
            ThreadUtils.postOnWorker(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "log preferences start");
                    MiuiVoipSettings.print();
                    Log.d(TAG, "log preferences end");

                    Log.d(TAG, "log cache users start");

                    Cursor cursor = GlobalManager.getContentResolver().query(VoipContract.USERS_URI,
                            null, null, null, null);
                    // A null or empty cursor skips the loop; the do-while form relies on
                    // moveToFirst having already placed the cursor on the first row.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // Column 0 of the users table is read as the number; all columns were
                            // requested, so this depends on the table's column order.
                            String number = cursor.getString(0);
                            number = PhoneNumberUtils.getShortNormalizedNumber(number);
                            String name = "";
                            // The leading % wildcard matches any normalized number ending in the
                            // short number, so a short number 12345 matches both +8612345 and
                            // 12345; when several contacts match, only the first row's display
                            // name is used.
                            Cursor c = GlobalManager.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " like ?",
                                    new String[]{"%" + number}, null);
                            if (c != null && c.moveToFirst()) {
                                name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            }
                            // Closed inside each iteration, so at most one contacts cursor is open
                            // at a time.
                            IOUtils.closeQuietley(c);
                            // Falls back to the number when no contact matched or the matched name
                            // was empty.
                            if (TextUtils.isEmpty(name)) {
                                name = number;
                            }
                            Log.d(TAG, "name: " + name + " number: " + number);
                        } while (cursor.moveToNext());
                    }

                    IOUtils.closeQuietley(cursor);


                    Log.d(TAG, "log cache users end");
                }
            });
        }

        // Returning false leaves the click unconsumed, so the default preference click handling
        // still runs after this.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (PREF_KEY_LEAK_CANARY.equals(key)) {
            // A CheckBoxPreference delivers its new value as a Boolean; returning true below lets
            // the checkbox take the new state.
            MiuiVoipSettings.BasicSettings.setLeakCanaryEnable((Boolean) newValue);
        }
        return true;
    }
}
