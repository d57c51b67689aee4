/*
 * Walks the turn-on screen through a full cycle. Before each test, wifi and the UI process are set
 * up. The SIM is first reported absent, so the screen opens with its button disabled; a SIM-status
 * event carrying first=true then enables it. A click activates VoIP, finishes the screen, toasts
 * success, starts the contact list and logs the engine in at the server. A TURN_OFF_VOIP broadcast
 * stops the engines and takes the number offline; reopening the launcher then offers the button
 * again, and a click turns VoIP back on.
 */
package com.miui.voip.engine.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.miui.voip.R;
import com.miui.voip.contact.VOIPContactListActivity;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.event.EngineEvent;
import com.miui.voip.event.EngineEventManager;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.service.RemoteEngineManager;
import com.miui.voip.utils.MiuiVoipSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The turn-on screen's button activates VoIP with the phone's SIM; off and on again. */
public class ActivateVoipActivityTest extends HostedAppTest {
    /**
     * This is the same number as AppHost.MY_NUMBER without +86, in the numeric form that the
     * server's isOnline takes.
     */
    private static final long MY_PHONE = 13800138000L;

    @Before
    public void startUi() {
        AppHost.connectWifi();
        AppHost.startUiProcess();
    }

    @Test
    public void buttonActivatesThenOffAndOn() throws Exception {
        // the screen opens before the SIM has been read; the first reading enables the button
        TelephonyManager phone = AppHost.app().getSystemService(TelephonyManager.class);
        // Marking slot 0 absent and posting the status event makes the engine drop the SIM, which
        // hasSimInserted confirms before the screen opens.
        shadowOf(phone).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        EngineEventManager.getInstance().post(new EngineEvent(EngineEvent.EventMsg.EVENT_UPDATE_SIM_STATUS));
        AppHost.waitFor(() -> !RemoteEngineManager.getInstance().hasSimInserted());
        // from the contact list's shortcut: on success the contact list opens
        final Activity activity = AppHost.open(new Intent(AppHost.app(), ActivateRouterActivity.class)
                .putExtra("extra_turn_on_voip_from", 7));
        final Button button = (Button) activity.findViewById(R.id.enable_voip_btn);
        assertFalse(button.isEnabled());
        shadowOf(phone).setSimState(0, TelephonyManager.SIM_STATE_READY);
        Bundle first = new Bundle();
        first.putBoolean("first", true);
        // The bundle's first=true marks this as the first SIM reading; the button is enabled only
        // once the event is handled, so the test waits for it.
        EngineEventManager.getInstance().post(new EngineEvent(EngineEvent.EventMsg.EVENT_UPDATE_SIM_STATUS, first));
        AppHost.waitFor(button::isEnabled);
        button.performClick();
        // The click disables the button straight away, before any activation result has arrived.
        assertFalse(button.isEnabled());
        AppHost.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.engine_activate_successfully), ShadowToast.getTextOfLatestToast());
        // Because of the extra given when the screen was opened, the activity started after
        // success must be the contact list.
        assertEquals(VOIPContactListActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MiuiVoipSettings.isVoipEnabled());
        assertEquals(AppHost.MY_NUMBER, MiuiVoipSettings.EngineSettings.getActivatedNumber());
        // the engine logs in with the number the server activated
        AppHost.waitFor(() -> sServer.isOnline(MY_PHONE));

        AppHost.app().sendBroadcast(new Intent("com.miui.voip.action.TURN_OFF_VOIP"));
        // Both conditions are polled together: the engines stop running, and the server sees the
        // number go offline.
        AppHost.waitFor(() -> !EngineFactory.getInstance().isEnginesRunning() && !sServer.isOnline(MY_PHONE));
        assertFalse(MiuiVoipSettings.isVoipEnabled());

        // activated already: the button turns the engine on again
        final Activity again = AppHost.openLauncher();
        final Button button2 = (Button) again.findViewById(R.id.enable_voip_btn);
        // After the turn-off, the launcher opens the turn-on screen again, and its button is
        // awaited until it is enabled.
        AppHost.waitFor(button2::isEnabled);
        button2.performClick();
        AppHost.waitFor(again::isFinishing);
        assertTrue(MiuiVoipSettings.isVoipEnabled());
        // Turning VoIP on again must bring the same number back online at the server.
        AppHost.waitFor(() -> sServer.isOnline(MY_PHONE));
    }
}
