/*
 * Walks the settings screen starting from an activated but disabled state. It fills the phone's
 * call log and block list, opens the screen, and checks the saved-minutes summary and the
 * block-list count. It then turns VoIP on, enables contacts-only mode through its confirmation
 * dialog and follows the block-list and contact-list entries. Finally it taps the version seven
 * times to reach developer mode, opens the alpha tools entry and turns VoIP off again. click and
 * value work through the preference list's adapter and row views, and click is also used by the
 * developer tools test. Engine changes are polled because they complete on another thread.
 */
package com.miui.voiptalk.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.contact.VOIPContactListActivity;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.utils.MiuiVoipSettings;
import com.yy.sdk.util.YYDebug;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import miui.provider.ExtraContacts;
import miui.provider.ExtraTelephony;

/** The settings screen, opened as the settings entry opens it. */
public class VoipSettingActivityTest extends HostedAppTest {

    @BeforeClass
    public static void alphaBuild() throws Exception {
        // an alpha build: 7 taps on the version switch developer mode, with a countdown
        ShadowSystemProperties.override("ro.product.mod_device", "phone_alpha");
    }

    /** Taps the preference as the list does. */
    static void click(android.preference.PreferenceActivity activity, String key) {
        // Scans the root adapter for the key and calls the screen's item click with that position,
        // the same path a tap takes. Nested screens are not searched, and a missing key fails with
        // an AssertionError. idle then lets the click's posted work finish before the caller
        // checks results.
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.onItemClick(activity.getListView(), null, i, 0);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The value that the preference's row shows at its right end. */
    private static String value(android.preference.PreferenceActivity activity, String key) {
        // Builds the row view fresh and reads the first child of its widget frame, so the
        // preference must place a TextView there; for the block list that text is the count, the
        // unit and the arrow.
        View row = activity.findPreference(key).getView(null, activity.getListView());
        return ((TextView) ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0)).getText().toString();
    }

    /** The engine turns on and off on its own thread. */
    private static boolean awaitEngines(boolean running) throws InterruptedException {
        // Polls up to 250 rounds of 20 ms, about 5 s, running main-looper work each round, and
        // returns the final state, so callers assert it against the state they expect.
        for (int i = 0; i < 250 && EngineFactory.getInstance().isEnginesRunning() != running; i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
        return EngineFactory.getInstance().isEnginesRunning();
    }

    @Test
    public void settingsTurnVoipOffAndOnAndOpenTheirEntries() throws Exception {
        MiuiVoipSettings.setVoipActivated(true);
        // the phone: two VoIP calls (90 s + 45 s saved, 2 minutes) and a GSM call in the call log;
        // two blocked numbers, one of them being deleted by sync
        AppHost.installPhoneProviders();
        ExtraContacts.Calls.addCall(null, AppHost.app(), "10086", 1, 2, 1000, 90, 0, 0, 1, 1);
        ExtraContacts.Calls.addCall(null, AppHost.app(), "10087", 1, 1, 2000, 45, 0, 0, 1, 1);
        ExtraContacts.Calls.addCall(null, AppHost.app(), "10088", 1, 2, 3000, 600, 0, 0, 1, 0);
        // i / 2 gives sync_dirty values of 0, 0 and 1, so only the third row is marked dirty; the
        // block-list row is expected to show 2.
        for (int i = 0; i < 3; i++) {
            ContentValues blocked = new ContentValues();
            blocked.put("number", "1000" + i);
            blocked.put("type", "1");
            blocked.put("sync_dirty", i / 2);
            AppHost.app().getContentResolver().insert(ExtraTelephony.Phonelist.CONTENT_URI, blocked);
        }
        AppHost.startUiProcess();
        final VoipSettingActivity activity = (VoipSettingActivity) AppHost.open(new Intent(AppHost.app(),
                VoipPreferenceActivity.class));
        final CheckBoxPreference enable = (CheckBoxPreference) activity.findPreference("pref_key_enable_voip");
        assertFalse(enable.isChecked());
        // The summary is filled in later, so this polls until it matches: 90 s + 45 s = 135 s, and
        // 135 / 60 gives 2 whole minutes.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.voip_call_saved, 2L).equals(enable.getSummary().toString());
            }
        });
        // The expected text is the count, the unit string, a space and the › arrow (U+203A).
        assertEquals("2" + activity.getString(R.string.st_show_num_number) + " \u203A",
                value(activity, "pref_key_blacklist"));

        click(activity, "pref_key_enable_voip");
        // awaitEngines returns the final state, so true here means the engines started within the
        // wait.
        assertTrue(awaitEngines(true));
        assertTrue(MiuiVoipSettings.isVoipEnabled());
        assertTrue(enable.isChecked());

        // only VoIP with contacts: anti-spam is off, so the dialog asks to turn it on
        click(activity, "pref_key_only_voip_with_contacts");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The contacts-only setting is stored only once the dialog is confirmed, and the
        // confirmation also turns anti-spam on.
        AppHost.idle();
        assertTrue(MiuiVoipSettings.isAntiSpamEnable());
        assertTrue(MiuiVoipSettings.getBoolean("miui_voip_only_voip_with_contacts", false));

        click(activity, "pref_key_blacklist");
        assertEquals("android.intent.action.VIEW_BLACKLIST", shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, "pref_key_voip_contact_list");
        assertEquals(VOIPContactListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the version: the last taps count down, the 7th turns developer mode and the SDK's debug on
        assertNull(activity.findPreference("pref_alpha_tools_key"));
        // On taps 1 to 7, after the 3rd tap the toast counts 4 taps left (7 − 3 = 4), and the 7th
        // tap shows the developer-mode-on toast.
        for (int i = 1; i <= 7; i++) {
            click(activity, "pref_key_version");
            if (i == 3) {
                assertEquals(activity.getResources().getQuantityString(R.plurals.show_dev_countdown, 4, 4),
                        ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(activity.getString(R.string.show_dev_on), ShadowToast.getTextOfLatestToast());
        assertTrue(GlobalManager.isDebug());
        assertTrue(YYDebug.DEBUG);
        // debug builds show the alpha tools entry
        VoipSettingActivity debug = (VoipSettingActivity) AppHost.open(new Intent(AppHost.app(),
                VoipPreferenceActivity.class));
        click(debug, "pref_alpha_tools_key");
        assertEquals(DebugPreferenceActivity.class.getName(),
                shadowOf(debug).getNextStartedActivity().getComponent().getClassName());

        // VoIP is turned off from the new screen; awaitEngines(false) returns false once the
        // engines have stopped.
        click(debug, "pref_key_enable_voip");
        assertFalse(awaitEngines(false));
        assertFalse(MiuiVoipSettings.isVoipEnabled());
    }
}
