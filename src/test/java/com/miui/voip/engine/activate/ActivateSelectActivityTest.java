/*
 * Sets up a phone with SIMs in slots 0 and 1, activates slot 0 by reactivation, then activates the
 * second SIM through the account service. It waits until the engine reports more than one
 * activated number. Opening ActivateSelectActivity then shows a dialog listing both numbers.
 * Choosing the second row and confirming must finish the activity, toast success, store the second
 * number with slot index 1, and bring that number online at the server.
 */
package com.miui.voip.engine.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.miui.voip.R;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.service.RemoteEngineManager;
import com.miui.voip.utils.MiuiVoipSettings;
import com.xiaomi.accountsdk.activate.ActivateManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** With two activated SIMs, the number chosen in ActivateSelectActivity is the one activated. */
public class ActivateSelectActivityTest extends HostedAppTest {
    private static final String SECOND_NUMBER = "+8613600136000";

    @Test
    public void activatesTheChosenNumber() throws Exception {
        // Only slot 1 gets its SIM here; the first assertion below relies on slot 0 already
        // holding MY_NUMBER.
        AppHost.insertSim(1, SECOND_NUMBER);
        AppHost.connectWifi();
        AppHost.startUiProcess();
        AppHost.app().sendBroadcast(new Intent("com.miui.voip.action.REACTIVATE_VOIP"));
        AppHost.waitFor(() -> sServer.isOnline(13800138000L));
        assertEquals(AppHost.MY_NUMBER, MiuiVoipSettings.EngineSettings.getActivatedNumber());
        // the second SIM is activated with the account service as well
        ActivateManager.get(AppHost.app()).startActivateSim(1, 2, null, null, 16, false);
        // The test waits on the engine's own count of activated numbers, so the dialog built next
        // lists both.
        AppHost.waitFor(RemoteEngineManager.getInstance()::hasMultipleActivatedNumbers);

        Activity activity = AppHost.open(new Intent(AppHost.app(), ActivateSelectActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) dialog.findViewById(R.id.voip_call_alert_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(SECOND_NUMBER, list.getAdapter().getItem(1));
        // Building row 1's view and clicking it selects that item as a tap would; the positive
        // button then starts the activation of that number.
        list.getAdapter().getView(1, null, list).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHost.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.engine_activate_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(MiuiVoipSettings.isVoipActivated());
        assertEquals(SECOND_NUMBER, MiuiVoipSettings.EngineSettings.getActivatedNumber());
        // The stored slot index is 1, the slot in which the chosen number was inserted.
        assertEquals(1, MiuiVoipSettings.EngineSettings.getActivatedSimIndex());
        AppHost.waitFor(() -> sServer.isOnline(13600136000L));
    }
}
