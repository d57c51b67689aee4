/*
 * Covers both branches of the launcher's routing. Each test starts the UI process, opens the
 * launcher activity and follows the screens it starts. With default settings, the turn-on screen
 * with its button ends up in front; with VoIP marked activated and enabled, the contact list does.
 */
package com.miui.voip.engine.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.miui.voip.R;
import com.miui.voip.contact.VOIPContactListActivity;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.utils.MiuiVoipSettings;

import org.junit.Before;
import org.junit.Test;

/** The launcher's router opens the turn-on screen, or the contact list once VoIP is on. */
public class ActivateRouterActivityTest extends HostedAppTest {

    /**
     * Each test starts the app in the UI process's role before it opens the launcher.
     */
    @Before
    public void startUi() {
        AppHost.startUiProcess();
    }

    @Test
    public void freshStartOpensTheTurnOnScreen() throws Exception {
        Activity activity = AppHost.openLauncher();
        assertEquals(ActivateVoipActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.enable_voip_btn));
    }

    @Test
    public void voipOnOpensTheContactList() throws Exception {
        // Both flags are set before openLauncher, because the routing is decided while that screen
        // opens.
        MiuiVoipSettings.setVoipActivated(true);
        MiuiVoipSettings.setVoipEnabled(true);
        Activity activity = AppHost.openLauncher();
        assertEquals(VOIPContactListActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.fragment_container));
    }
}
