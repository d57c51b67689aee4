package com.miui.voip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.HostedVoipApp;
import com.miui.voip.service.RemoteEngineManager;
import com.miui.voip.service.RemoteEngineService;
import com.yy.sdk.service.YYService;

import org.junit.Test;

import java.io.File;

/** Start-up: VoipApp runs every step of its main role, then of its UI role. */
public class AppStartTest extends HostedAppTest {

    @Test
    public void startsInBothRoles() throws Exception {
        HostedVoipApp app = (HostedVoipApp) AppHost.app();
        // main role: the engine is made; on a fresh start VoIP is off, so it doesn't run yet
        assertEquals(ProcessManager.ProcessType.MainProcess, ProcessManager.getInstance().getProcessType());
        AppHost.idle();
        assertNotNull(EngineFactory.getInstance().getEngine(EngineFactory.ENGINE_WEIHUI));
        assertFalse(EngineFactory.getInstance().isEnginesRunning());

        AppHost.startUiProcess();
        assertEquals(ProcessManager.ProcessType.UIProcess, ProcessManager.getInstance().getProcessType());
        // the call side's Voip binds the SDK's service
        assertNotNull(GlobalUIManager.getVoip());
        assertNotNull(app.getService(YYService.class));
        assertNotNull(app.getService(RemoteEngineService.class));
        assertTrue(RemoteEngineManager.getInstance().isServiceConnected());
        // the tones are unzipped on a worker thread
        File ringTone = new File(app.getDir("tone", Context.MODE_PRIVATE), "ring_tone.mp3");
        for (int i = 0; i < 100 && !ringTone.exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(ringTone.length() > 0);
    }
}
