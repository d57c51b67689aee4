/*
 * Exposes the current call to other processes. A bound client can end, answer or silence the call,
 * and read its state, direction, base time and extra state. It can also ask whether the call
 * screen is in the background and whether the call is video. The service holds no state:
 * RemoteVoipManager supplies every answer, and each binder entry logs its own name first.
 */
package com.miui.voip.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.log.Log;
import com.miui.voip.call.manager.RemoteVoipManager;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.service.IMiuiVoipService;

public class RemoteMiuiVoipService extends Service {

    private static final String TAG = LogUtils.getCallTag(RemoteMiuiVoipService.class);


    /**
     * Binder exposing call control to other processes; each call is delegated to RemoteVoipManager.
     */
    private final IMiuiVoipService.Stub mBinder = new IMiuiVoipService.Stub() {

        @Override
        public void endCall() throws RemoteException {
            Log.i(TAG, "endCall");
            RemoteVoipManager.getInstance().endCall();
        }

        @Override
        public void answerRingingCall() throws RemoteException {
            Log.i(TAG, "answerRingingCall");
            RemoteVoipManager.getInstance().answerRingingCall();
        }

        @Override
        public void silenceRinger() throws RemoteException {
            Log.i(TAG, "silenceRinger");
            RemoteVoipManager.getInstance().silenceRinger();
        }

        @Override
        public int getCallState() throws RemoteException {
            Log.i(TAG, "getCallState");
            // The int comes straight from RemoteVoipManager with no mapping here, so its meaning
            // is defined there.
            return RemoteVoipManager.getInstance().getCallState();
        }

        @Override
        public boolean isCallingOut() {
            Log.i(TAG, "isCallingOut");
            return RemoteVoipManager.getInstance().isCallingOut();
        }

        @Override
        public long getCallBaseTime() {
            Log.i(TAG, "getCallBaseTime");
            return RemoteVoipManager.getInstance().getCallBaseTime();
        }

        @Override
        public String getExtraCallState() {
            Log.i(TAG, "getExtraCallState");
            return RemoteVoipManager.getInstance().getExtraCallState();
        }

        @Override
        public boolean isVoipCallUiOnBack() {
            Log.i(TAG, "isVoipCallUiOnBack");
            return RemoteVoipManager.getInstance().isVoipCallUiOnBack();
        }

        @Override
        public boolean isVideoCall() {
            Log.i(TAG, "isVideoCall");
            return RemoteVoipManager.getInstance().isVideoCall();
        }

    };

    /**
     * Each bind returns the same binder instance, so every client talks to the one
     * RemoteVoipManager.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind ");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

}
