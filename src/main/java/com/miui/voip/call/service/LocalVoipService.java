/*
 * Bound service that exposes the in-call state and call controls through the IMiuiVoipService
 * binder, reading state from InCallPresenter and sending commands through CallCommand. Binding
 * sets BindActionManager's connected flag and unbinding clears it and stops the service. A start
 * intent with ACTION_END_CALL drops the current call; other start intents do nothing, and
 * START_NOT_STICKY keeps the system from restarting the service after it is killed.
 */
package com.miui.voip.call.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.log.Log;
import com.miui.voip.call.manager.BindActionManager;
import com.miui.voip.call.manager.CallCommand;
import com.miui.voip.call.model.Call;
import com.miui.voip.call.model.ICall;
import com.miui.voip.call.utils.CallStateUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.activity.InCallPresenter;
import com.miui.voiptalk.service.IMiuiVoipService;

public class LocalVoipService extends Service {
    private static final String TAG = LogUtils.getCallTag(LocalVoipService.class);

    /** The in-call notification's hang-up action. */
    public static final String ACTION_END_CALL = "com.miui.voip.action.END_CALL";

    private Binder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_END_CALL.equals(intent.getAction())) {
            CallCommand.getInstance().dropCall();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind " + System.currentTimeMillis());
        BindActionManager.getInstance().setServiceConnected(true);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind " + System.currentTimeMillis());
        stopSelf();
        BindActionManager.getInstance().setServiceConnected(false);
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind " + System.currentTimeMillis());
        super.onRebind(intent);
    }

    /**
     * Each method logs, then reads the presenter's current call or state; when there is no call,
     * fixed defaults are returned.
     */
    private class LocalBinder extends IMiuiVoipService.Stub {

        @Override
        public void endCall() throws RemoteException {
            Log.i(TAG, "endCall");
            // A ringing incoming call is rejected; every other state drops the call.
            if (InCallPresenter.getInstance().getInCallState().isIncoming()) {
                CallCommand.getInstance().rejectCall();
            } else {
                CallCommand.getInstance().dropCall();
            }
        }

        @Override
        public void answerRingingCall() throws RemoteException {
            Log.i(TAG, "answerRingingCall");
            CallCommand.getInstance().answerCall();
        }

        @Override
        public void silenceRinger() throws RemoteException {
            Log.i(TAG, "silenceRinger");
            CallCommand.getInstance().silenceRinger();
        }

        @Override
        public int getCallState() throws RemoteException {
            Log.i(TAG, "getCallState");
            // Returns the call's phone state rather than its call state, and 0 when there is no
            // call.
            ICall call = InCallPresenter.getInstance().getCall();
            return call == null ? 0 : call.getPhoneState();
        }

        @Override
        public boolean isCallingOut() {
            Log.i(TAG, "isCallingOut");
            ICall call = InCallPresenter.getInstance().getCall();
            // With no call this reports true.
            return call == null ? true : call.isCallingOut();
        }

        /**
         * In INCALL the connect time is returned, in any other state the creation time, and 0 when
         * there is no call. Example: created at 1000 and connected at 4000 gives 4000 in INCALL
         * and 1000 otherwise.
         */
        @Override
        public long getCallBaseTime() {
            Log.i(TAG, "getCallBaseTime");
            ICall call = InCallPresenter.getInstance().getCall();
            long callBaseTime = call != null ? call.getConnectTime() : 0;
            long voipBaseTime = call != null ? call.getStartTime() : 0;
            InCallPresenter.InCallState state = InCallPresenter.getInstance().getInCallState();
            if (state != InCallPresenter.InCallState.INCALL) {
               callBaseTime = voipBaseTime;
            }
            return callBaseTime;
        }

        @Override
        public String getExtraCallState() {
            Log.i(TAG, "getExtraCallState");
            ICall call = InCallPresenter.getInstance().getCall();
            // With no call, DISCONNECTED is passed to the translator together with the null call.
            int callState = call != null ? call.getCallState() : Call.State.DISCONNECTED;
            return CallStateUtils.translateCallStateToString(call, callState);
        }

        @Override
        public boolean isVoipCallUiOnBack() {
            Log.i(TAG, "isVoipCallUiOnBack");
            return InCallPresenter.getInstance().isVoipCallUiOnBack();
        }

        @Override
        public boolean isVideoCall() {
            Log.i(TAG, "isVideoCall");
            return InCallPresenter.getInstance().isVideoCall();
        }
    }
}
