/*
 * Runs a YYClient against AppHost's server and counts the alerts that reach the collector. A login
 * with a uid and cookie that the server never issued must fail with 527. Activating
 * StandInServer.REFUSED_PHONE must then leave exactly one alert, which is checked for its Base64
 * authorization and its body length. Each wait pumps the Robolectric main looper, so callbacks
 * posted there can run.
 */
package com.yy.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.miui.voip.launch.AppHost;
import com.yy.sdk.client.YYClient;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.standin.AlertCollector;
import com.yy.sdk.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SDK's alerts reach the alert collector: a login refused for its cookie (527) posts none; an
 * activation refused with a code that the SDK alerts on posts one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilsTest {
    /**
     * Set by the login listener; null until it reports a failure.
     */
    private Integer mLoginFailure;

    @AfterClass
    public static void stopHost() throws Exception {
        AppHost.stopServer();
    }

    @Test
    public void refusalsTheSdkAlertsOnArePosted() throws Exception {
        // The server is started inside the test and stopped once, after all tests, by stopHost.
        AppHost.startServer();
        AppHost.bootPhone();
        AppHost.connectWifi();
        YYClient client = new YYClient(AppHost.app());
        client.init();

        // a cookie that the server never gave: the LBS refuses the login with 527
        client.config().userData().uid = 1;
        client.config().userData().cookie = new byte[] {1};
        client.openConnection(new IResultListener.Stub() {
            @Override
            public void onOpSuccess() {
            }

            @Override
            public void onOpFailed(int reason) {
                mLoginFailure = reason;
            }
        });
        waitFor(() -> mLoginFailure != null);
        assertEquals(527, mLoginFailure.intValue());

        client.activateAccount("device", Arrays.asList(String.valueOf(StandInServer.REFUSED_PHONE)), null);
        final AlertCollector collector = AppHost.alerts();
        waitFor(() -> !collector.alerts().isEmpty());
        // the activation's alert has come; an alert of the login's refusal, sent before it, would have too
        final long settled = System.currentTimeMillis() + 2000;
        // Used as a timed pause: each waitFor round idles 10 ms of looper time and sleeps 10 ms,
        // well inside its 15 s limit.
        waitFor(() -> System.currentTimeMillis() > settled);

        List<AlertCollector.Alert> alerts = collector.alerts();
        assertEquals(1, alerts.size());
        String secret = new String(Base64.decode(alerts.get(0).authorization, Base64.NO_WRAP));
        assertTrue(secret, secret.matches("28:[0-9]+"));
        // Re-encoding must give the same text, so the header is exact NO_WRAP Base64 with no line
        // breaks.
        assertEquals(Base64.encodeToString(secret.getBytes(), Base64.NO_WRAP), alerts.get(0).authorization);
        assertTrue(alerts.get(0).body.length > 0 && alerts.get(0).body.length % 8 == 0);
    }

    /**
     * Polls the condition and fails with "timed out" once 15 seconds of wall time have passed.
     * Each round runs 10 ms of main-looper tasks and sleeps 10 ms, so work on other threads can
     * progress.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
