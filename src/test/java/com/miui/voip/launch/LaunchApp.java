package com.miui.voip.launch;

import android.app.Activity;

import com.miui.voip.base.ProcessManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: VoipApp in the main process's role (Robolectric creates it from the manifest), then
 * in the UI process's role, then the launcher's tap; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedVoipApp.class)
public class LaunchApp {

    @BeforeClass
    public static void startHost() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        AppHost.stopServer();
    }

    @Test
    public void launch() throws Exception {
        System.out.println("app: " + AppHost.app().getClass().getName() + " started as "
                + ProcessManager.getInstance().getProcessType());
        AppHost.connectWifi();
        AppHost.startUiProcess();
        System.out.println("app: started as " + ProcessManager.getInstance().getProcessType());
        Activity activity = AppHost.openLauncher();
        for (String line : AppHost.describe(activity)) {
            System.out.println(line);
        }
        System.out.println("launch OK");
    }
}
