/*
 * Brings the engine online through REACTIVATE_VOIP, then counts the login log lines. The network
 * is then taken away and brought back. The test passes once there is a later login, the connection
 * is alive and the server sees the phone online again.
 */
package com.miui.voip.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voiptalk.engine.Engine;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** When the network comes back, the engine logs in again on the new network. */
public class NetworkReturnTest extends HostedAppTest {
    private static final long MY_PHONE = 13800138000L;

    /**
     * Counts log lines with the login result; the count before the drop is the baseline for the
     * later check.
     */
    private static int logins() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            count += item.msg.contains("linkd login res code=200") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theEngineLogsInAgainWhenTheNetworkReturns() throws Exception {
        AppHost.connectWifi();
        AppHost.app().sendBroadcast(new Intent("com.miui.voip.action.REACTIVATE_VOIP"));
        // The engine is fetched once, so both waits check the same object.
        final Engine engine = EngineFactory.getInstance().getCurrentEngine();
        AppHost.waitFor(() -> sServer.isOnline(MY_PHONE) && engine.isConnectionAlive());
        final int before = logins();

        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the broadcast that follows reports a real disconnect rather than
        // only an extra.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        AppHost.passTime(Duration.ofSeconds(1));
        AppHost.connectWifi();
        // Wi-Fi is connected first, so this broadcast, without the no-connectivity extra,
        // announces the network's return.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> logins() > before && engine.isConnectionAlive() && sServer.isOnline(MY_PHONE));
    }
}
