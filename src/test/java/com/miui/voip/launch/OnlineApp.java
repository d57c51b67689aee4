package com.miui.voip.launch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.miui.voip.call.manager.CallManager;
import com.miui.voip.engine.activate.ActivateCallback;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voiptalk.activity.VoipCallActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * The call tests' start: the app activated on the stand-in server with this phone's number, logged
 * in, and up in both roles; then what a person does and sees around a call.
 */
public class OnlineApp {
    public static final String MY_NUMBER = AppHost.MY_NUMBER;
    public static final long MY_PHONE = 13800138000L;
    public static final String PEER = String.valueOf(AppHost.PEER_NUMBER);

    /** Activates the number through the engine as the activation screen's request does, then starts the UI role. */
    public static void start() throws Exception {
        AppHost.connectWifi();
        MiuiVoipSettings.EngineSettings.setActivatedNumber(MY_NUMBER);
        MiuiVoipSettings.setVoipEnabled(true);
        EngineFactory.getInstance().activateEngine(EngineFactory.ENGINE_WEIHUI,
                new ActivateCallback(EngineFactory.ENGINE_WEIHUI, 0, null));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppHost.startServer().isOnline(MY_PHONE);
            }
        });
        AppHost.startUiProcess();
    }

    /** What another app or the contact list sends to call a number. */
    public static void call(String number, int callType) {
        Intent intent = new Intent("com.miui.voip.action.MAKE_VOIP_CALL").setPackage(AppHost.app().getPackageName());
        intent.putExtra("extra_numbers", new String[] {number});
        intent.putExtra("extra_call_type", callType);
        AppHost.app().startService(intent);
    }

    /** Opens the call screen that the app started. */
    public static ActivityController<VoipCallActivity> openCallScreen() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(AppHost.app()).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(VoipCallActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VoipCallActivity> screen = Robolectric.buildActivity(VoipCallActivity.class, intent).setup();
        AppHost.idle();
        return screen;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        AppHost.waitFor(condition);
    }

    /** Waits until the call has ended and gone into the call log; the log row written first. */
    public static ContentValues waitForCallLog() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 6
                        && !shadowOf(AppHost.app().getContentResolver()).getInsertStatements().isEmpty();
            }
        });
        return shadowOf(AppHost.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
    }
}
