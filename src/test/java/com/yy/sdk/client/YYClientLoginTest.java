/*
 * Drives YYClient through activation, login and an account status query against a local server on
 * a free port. setUp starts the server with the peer number registered and points the LBS address
 * property at it. It then sets a connected Wi-Fi network and initialises the client. tearDown
 * deinitialises the client, closes the server and clears the property. Results arrive through the
 * Result listener into mResult, which the test resets to null before each request and waits on
 * with waitFor.
 */
package com.yy.sdk.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.miui.voiptalk.engine.Account;
import com.yy.sdk.lbs.LbsLinkManager;
import com.yy.sdk.service.IAccountResultListener;
import com.yy.sdk.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SDK's client activates a number and logs in to the stand-in LBS/linkd server over
 * 127.0.0.1 (staying online is EngineOnlineTest's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YYClientLoginTest {
    private static final String PHONE = "13800138000";
    private static final long PEER = 13900139000L;

    private StandInServer mServer;
    private YYClient mClient;
    private long[] mResult;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getAddress then gives the address the client is
        // pointed at.
        mServer = new StandInServer(0, PEER);
        // Set before the client is created and initialised, so its LBS lookup goes to this server.
        System.setProperty(LbsLinkManager.LBS_ADDRESS_PROPERTY, mServer.getAddress());
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mClient = new YYClient(context);
        mClient.init();
    }

    @After
    public void tearDown() throws Exception {
        mClient.deinit();
        mServer.close();
        System.clearProperty(LbsLinkManager.LBS_ADDRESS_PROPERTY);
    }

    @Test
    public void activatesAndLogsIn() throws Exception {
        mClient.activateAccount("device", Arrays.asList(PHONE), new Result());
        // Waits for both the activation result and a connected linkd link, since login follows
        // activation.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mResult != null && mClient.linkd().isConnected();
            }
        });
        assertArrayEquals(new long[] {Account.RESULT_TRUE}, mResult);
        // The client's uid must equal the uid the server assigned to the activated number.
        assertEquals(mServer.uidOf(Long.parseLong(PHONE)), mClient.config().uid());
        assertTrue(mServer.isOnline(Long.parseLong(PHONE)));

        // the peer is registered and online, with video; an unknown number is neither
        mResult = null;
        mClient.getAccountStatus(Arrays.asList(String.valueOf(PEER), "13700137000"), new Result());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mResult != null;
            }
        });
        // One result per number in request order: the peer gets the four flags OR-ed together and
        // the unknown number gets 0.
        assertArrayEquals(new long[] {Account.ACCOUNT_ACTIVATED | Account.VIDEO_SUPPORT
                | Account.VOICE_ONLINE | Account.VIDEO_ONLINE, 0}, mResult);
    }

    private class Result extends IAccountResultListener.Stub {
        @Override
        public void onResult(List<String> phones, long[] result) {
            // Keeps the latest result for the polling condition in waitFor.
            mResult = result;
        }
    }

    /**
     * Polls every 10 ms for up to 10 s, advancing the main looper's clock by 10 ms each round, and
     * fails with "timed out" once the deadline passes.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the SDK's handlers run on their own threads by the Robolectric clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
