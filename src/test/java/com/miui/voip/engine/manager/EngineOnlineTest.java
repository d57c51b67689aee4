package com.miui.voip.engine.manager;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voiptalk.engine.Engine;

import org.junit.Test;

import java.time.Duration;

/** Online: once activated, the engine logs in, stays online through its pings and reconnects. */
public class EngineOnlineTest extends HostedAppTest {
    private static final long MY_PHONE = 13800138000L;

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
