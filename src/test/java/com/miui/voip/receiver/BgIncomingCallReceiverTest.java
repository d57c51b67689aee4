/*
 * Checks that a call reaching the phone while only the main role runs brings up the UI role, where
 * the call then rings. The test sets the number and the enabled flag, activates the engine and
 * waits until the phone is online. It does not start the UI process itself.
 */
package com.miui.voip.receiver;

import static org.junit.Assert.assertTrue;

import com.miui.voip.base.ProcessManager;
import com.miui.voip.call.manager.CallManager;
import com.miui.voip.engine.activate.ActivateCallback;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.utils.MiuiVoipSettings;

import org.junit.Test;

/**
 * With the UI process not running, the SDK broadcasts BG_INCOMING_CALL, the UI process starts
 * for its receiver, and the call rings there.
 */
public class BgIncomingCallReceiverTest extends HostedAppTest {
    private static final long MY_PHONE = 13800138000L;

    @Test
    public void aCallWhileTheUiIsDownStartsItAndRings() throws Exception {
        // These steps repeat OnlineApp.start without its startUiProcess, so the UI role is left
        // down.
        AppHost.connectWifi();
        MiuiVoipSettings.EngineSettings.setActivatedNumber(AppHost.MY_NUMBER);
        MiuiVoipSettings.setVoipEnabled(true);
        EngineFactory.getInstance().activateEngine(EngineFactory.ENGINE_WEIHUI,
                new ActivateCallback(EngineFactory.ENGINE_WEIHUI, 0, null));
        AppHost.waitFor(() -> AppHost.startServer().isOnline(MY_PHONE));

        assertTrue(AppHost.startServer().callFromPeer(MY_PHONE, false));
        // All three must hold at once: the UI role has started, and its CallManager holds a call
        // in state 1.
        AppHost.waitFor(() -> ProcessManager.getInstance().getProcessType() == ProcessManager.ProcessType.UIProcess
                && CallManager.getInstance().getCall() != null
                && CallManager.getInstance().getCall().getCallState() == 1);
    }
}
