/*
 * Runs the app's start the way a person meets it and prints what each screen shows. VoipApp first
 * comes up in the main process's role, then switches to the UI process's role. Two contacts are
 * added, and the launcher's screen is opened and printed. If that screen has the turn-on button,
 * the test taps it, opens the launcher again and prints the second screen.
 */
package com.miui.voip.launch;

import android.app.Activity;
import android.widget.Button;

import com.miui.voip.R;

import com.miui.voip.base.ProcessManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start: VoipApp in the main process's role (Robolectric creates it from the manifest), then
 * in the UI process's role, then the launcher's tap; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedVoipApp.class)
public class LaunchApp {

    /**
     * Starts the server before the test; AppHost.stopServer in stopHost ends it after the class.
     */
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
        // The @Config makes this HostedVoipApp, and the process type printed here is the role it
        // started in, before any switch.
        System.out.println("app: " + AppHost.app().getClass().getName() + " started as "
                + ProcessManager.getInstance().getProcessType());
        AppHost.connectWifi();
        // The same app object now takes the UI process's role, and the next line prints it again.
        AppHost.startUiProcess();
        System.out.println("app: started as " + ProcessManager.getInstance().getProcessType());
        // The peer's contact uses PEER_NUMBER, so a call from or to the peer shows a known name.
        AppHost.addContact("Peer", String.valueOf(AppHost.PEER_NUMBER));
        AppHost.addContact("Friend", "13700137000");
        Activity activity = AppHost.openLauncher();
        print(activity);
        // tap the turn-on button, then open the app again
        final Button button = (Button) activity.findViewById(R.id.enable_voip_btn);
        // When the launcher's screen has no turn-on button, the tap and the second screen are
        // skipped and only "launch OK" follows.
        if (button != null) {
            AppHost.waitFor(button::isEnabled);
            button.performClick();
            // The button's tap ends the screen, so finishing is what marks the tap as handled
            // before the toast is read.
            AppHost.waitFor(activity::isFinishing);
            System.out.println("tapped \"" + activity.getString(R.string.confirm_activation) + "\": toast \""
                    + ShadowToast.getTextOfLatestToast() + '"');
            final Activity next = AppHost.openLauncher();
            // Five seconds pass on the host's clock, so the reopened screen shows what it reaches
            // after its delayed work.
            AppHost.passTime(Duration.ofSeconds(5));
            print(next);
        }
        System.out.println("launch OK");
    }

    private static void print(Activity activity) {
        for (String line : AppHost.describe(activity)) {
            System.out.println(line);
        }
    }
}
