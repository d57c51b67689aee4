package com.miui.voip.engine.manager;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedVoipApp;
import com.miui.voiptalk.engine.Engine;
import com.yy.sdk.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** J1 online: once activated, the engine logs in, stays online through its pings and reconnects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedVoipApp.class)
public class EngineOnlineTest {
    private static final long MY_PHONE = 13800138000L;
    private static StandInServer sServer;

    @BeforeClass
    public static void startHost() throws Exception {
        sServer = AppHost.startServer();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        AppHost.stopServer();
    }

    @Test
    public void logsInStaysOnlineAndReconnects() throws Exception {
        AppHost.connectWifi();
        AppHost.app().sendBroadcast(new Intent("com.miui.voip.action.REACTIVATE_VOIP"));
        AppHost.waitFor(() -> sServer.isOnline(MY_PHONE));
        final Engine engine = EngineFactory.getInstance().getCurrentEngine();
        AppHost.waitFor(engine::isConnectionAlive);

        // two keep-alive intervals: each ping is answered, else the second would close the link
        AppHost.passTime(Duration.ofMinutes(9));
        assertTrue(engine.isConnectionAlive());
        assertTrue(sServer.isOnline(MY_PHONE));

        // a dropped link: the SDK schedules a reconnect and logs in again
        sServer.dropConnection(MY_PHONE);
        AppHost.waitFor(() -> !engine.isConnectionAlive());
        AppHost.waitFor(() -> engine.isConnectionAlive() && sServer.isOnline(MY_PHONE));
    }
}
