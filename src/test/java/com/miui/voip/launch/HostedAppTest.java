package com.miui.voip.launch;

import com.yy.sdk.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tests that start the app: Robolectric hosts HostedVoipApp, and the stand-in servers run for
 * the test class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedVoipApp.class)
public abstract class HostedAppTest {
    protected static StandInServer sServer;

    @BeforeClass
    public static void startHost() throws Exception {
        sServer = AppHost.startServer();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        AppHost.stopServer();
    }
}
