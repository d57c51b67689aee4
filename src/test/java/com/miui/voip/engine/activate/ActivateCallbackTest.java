package com.miui.voip.engine.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.miui.voip.R;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.utils.MiuiVoipSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The rules of activation: no network, no button; a failed activation is counted and the button offered
 * again; after RETRY_ACTIVATE_LIMIT failures the user's consent is withdrawn; a success resets it.
 */
public class ActivateCallbackTest extends HostedAppTest {
    private static final String RETRY_COUNT = "miui_voip_retry_activate_count";

    @Test
    public void failuresAreCountedUntilTheLimit() throws Exception {
        // the server is not reachable: its address is set, but nothing listens there
        AppHost.stopServer();
        AppHost.startUiProcess();
        Activity offline = AppHost.openLauncher();
        assertFalse(button(offline).isEnabled());
        offline.finish();

        AppHost.connectWifi();
        tapAndWait(R.string.engine_activate_unsuccessfully);
        assertEquals(1, MiuiVoipSettings.getInt(RETRY_COUNT, 0));
        assertTrue(MiuiVoipSettings.EngineSettings.isUserAgreeEnableVoip());

        // as after five failures: the next one withdraws the user's consent
        MiuiVoipSettings.setInt(RETRY_COUNT, 5);
        tapAndWait(R.string.engine_activate_unsuccessfully);
        assertFalse(MiuiVoipSettings.EngineSettings.isUserAgreeEnableVoip());

        AppHost.startServer();
        tapAndWait(R.string.engine_activate_successfully);
        assertEquals(0, MiuiVoipSettings.getInt(RETRY_COUNT, -1));
        assertTrue(MiuiVoipSettings.EngineSettings.isUserAgreeEnableVoip());
    }

    /** Taps the turn-on button and waits, as long as the SDK's timeouts take, for the toast. */
    private static void tapAndWait(int toast) throws Exception {
        final Activity activity = AppHost.openLauncher();
        final Button button = button(activity);
        AppHost.waitFor(button::isEnabled);
        ShadowToast.reset();
        button.performClick();
        final String text = activity.getString(toast);
        Callable<Boolean> shown = () -> text.equals(ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 300 && !shown.call(); i++) {
            AppHost.passTime(Duration.ofSeconds(1));
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        activity.finish();
    }

    private static Button button(Activity activity) {
        return (Button) activity.findViewById(R.id.enable_voip_btn);
    }
}
