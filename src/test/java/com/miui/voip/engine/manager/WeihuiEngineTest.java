package com.miui.voip.engine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miui.voip.engine.activate.ActivateCallback;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voiptalk.engine.Account;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An activation asked for while the engine is still starting (its service not yet bound) is answered. */
public class WeihuiEngineTest extends HostedAppTest {

    @Test
    public void activateWhileStartingIsAnswered() throws Exception {
        AppHost.connectWifi();
        // VoIP is on: the engine's start binds the SDK's service; before that is bound, a
        // re-activation (REACTIVATE_VOIP) reaches the engine
        MiuiVoipSettings.setVoipActivated(true);
        MiuiVoipSettings.setVoipEnabled(true);
        WeihuiEngine engine = new WeihuiEngine(EngineFactory.ENGINE_WEIHUI);
        engine.onStart();
        final List<List<Long>> results = new ArrayList<>();
        engine.activate(AppHost.MY_NUMBER, new ActivateCallback(EngineFactory.ENGINE_WEIHUI, -1, "") {
            @Override
            public void onResult(List<String> phoneNumbers, List<Long> result) {
                results.add(result);
            }
        });
        AppHost.waitFor(() -> !results.isEmpty());
        assertEquals(Arrays.asList(Account.RESULT_TRUE), results.get(0));
        assertTrue(engine.isRunning());
    }
}
