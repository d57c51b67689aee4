/*
 * Takes the app online and binds two services the way outside callers do. RemoteMiuiVoipService is
 * used through its AIDL interface and BluetoothPhoneService's binder as a headset. A call from the
 * peer must show state 1 through the remote interface, and answering from the headset must move it
 * to state 2. The connect time must be the remote's base time. Hanging up from the headset must
 * bring the call to state 6 with disconnect cause 2001.
 */
package com.miui.voip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.IBluetoothHeadsetPhone;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miui.voip.call.manager.CallManager;
import com.miui.voip.call.service.BluetoothPhoneService;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;
import com.miui.voip.launch.OnlineApp;
import com.miui.voiptalk.service.IMiuiVoipService;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * During a call another app reads the call state from RemoteMiuiVoipService, and a
 * Bluetooth headset answers and hangs up through BluetoothPhoneService.
 */
public class RemoteMiuiVoipServiceTest extends HostedAppTest {
    /**
     * Holds each bound service's binder, keyed by service class; onServiceConnected fills it.
     */
    private final Map<Class<?>, IBinder> mBinders = new HashMap<Class<?>, IBinder>();

    @Test
    public void otherAppsReadTheCallAndAHeadsetAnswersAndHangsUp() throws Exception {
        OnlineApp.start();
        // The binder is wrapped with Stub.asInterface, as another app would call the service.
        final IMiuiVoipService remote = IMiuiVoipService.Stub.asInterface(bind(RemoteMiuiVoipService.class));
        // BluetoothPhoneService's binder is cast directly, so its onBind must return an object
        // that implements IBluetoothHeadsetPhone.
        IBluetoothHeadsetPhone headset = (IBluetoothHeadsetPhone) bind(BluetoothPhoneService.class);
        // State 0 is expected before any call has arrived.
        assertEquals(0, remote.getCallState());

        assertTrue(AppHost.startServer().callFromPeer(OnlineApp.MY_PHONE, false));
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return remote.getCallState() == 1;
            }
        });
        assertTrue(headset.answerCall());
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return remote.getCallState() == 2;
            }
        });
        assertFalse(remote.isCallingOut());
        assertFalse(remote.isVideoCall());
        // The remote base time must equal the call's connect time and be above 0, so the connect
        // time has been set.
        assertEquals(CallManager.getInstance().getCall().getConnectTime(), remote.getCallBaseTime());
        assertTrue(remote.getCallBaseTime() > 0);

        assertTrue(headset.hangupCall());
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CallManager.getInstance().getCall().getCallState() == 6;
            }
        });
        // The hang-up from the headset must leave 2001 as the call's disconnect cause.
        assertEquals(2001, CallManager.getInstance().getCall().getDisconnectCause());
    }

    /** Binds the app's service as another app or the Bluetooth service does. */
    private IBinder bind(final Class<?> service) throws Exception {
        // HostedVoipApp posts onServiceConnected to the main looper after bindService returns, so
        // the binder is not in the map yet.
        AppHost.app().bindService(new Intent(AppHost.app(), service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mBinders.put(service, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Polls until the connection has stored the binder for this class; the binder is then read
        // from the map.
        OnlineApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mBinders.containsKey(service);
            }
        });
        return mBinders.get(service);
    }
}
