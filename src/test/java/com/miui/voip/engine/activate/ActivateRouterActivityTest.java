package com.miui.voip.engine.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.miui.voip.R;
import com.miui.voip.contact.VOIPContactListActivity;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedVoipApp;
import com.miui.voip.utils.MiuiVoipSettings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J2: the launcher's router opens the turn-on screen, or the contact list once VoIP is on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedVoipApp.class)
public class ActivateRouterActivityTest {

    @BeforeClass
    public static void startHost() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        AppHost.stopServer();
    }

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
        MiuiVoipSettings.setVoipActivated(true);
        MiuiVoipSettings.setVoipEnabled(true);
        Activity activity = AppHost.openLauncher();
        assertEquals(VOIPContactListActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.fragment_container));
    }
}
