/*
 * Keeps one process-wide binder connection to LocalVoipService and forwards call queries and
 * commands to it. bindVoipService starts an asynchronous bind, and the proxy appears only when
 * onServiceConnected runs. The proxy is cleared on disconnect or unbind, so calls made before
 * connection or after unbind reach nothing. Each forwarding method is synchronized and calls
 * through when the proxy exists. Otherwise, or on RemoteException, it logs and returns a fixed
 * default: 0, false, 0L or an empty string.
 */
package com.miui.voip.call.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.log.Log;
import com.miui.voip.call.service.LocalVoipService;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.service.IMiuiVoipService;

public class RemoteVoipManager {
    private static final String TAG = LogUtils.getCallTag(RemoteVoipManager.class);

    /**
     * The instance is created when getInstance first loads Holder, and class initialization builds
     * it once.
     */
    private static final class Holder {
        private static RemoteVoipManager INSTANCE = new RemoteVoipManager();
    }

    private IMiuiVoipService mService;

    /**
     * Records whether bindService ever succeeded, so unbindVoipService knows there is a connection
     * to release.
     */
    private boolean mBound;

    /**
     * Callbacks arrive on the main thread and set or clear mService outside the synchronized
     * methods.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected: " + System.currentTimeMillis());
                mService = IMiuiVoipService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected"  + System.currentTimeMillis());
            mService = null;
        }

    };

    private RemoteVoipManager() {
    }

    public static RemoteVoipManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Binds only when no proxy is held, and BIND_AUTO_CREATE creates the service if needed.
     * Because of the OR, a failed bind leaves an earlier true mBound unchanged.
     */
    public synchronized void bindVoipService(Context context) {
        if (mService == null) {
            Intent intent = new Intent(context, LocalVoipService.class);
            boolean res = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mBound |= res;
            Log.i(TAG, "bindVoipService " + res + System.currentTimeMillis());
        } else {
            Log.w(TAG, "bindVoipService but mService is not null");
        }
    }

    public synchronized void unbindVoipService(Context context) {
        if (mBound) {
            // unbindService does not trigger onServiceDisconnected, so the proxy is cleared here
            // directly.
            context.unbindService(mServiceConnection);
            mBound = false;
            mService = null;
            Log.i(TAG, "unbindVoipService");
        } else {
            Log.w(TAG, "unbindVoipService but service is not bound");
        }
    }

    /**
     * Without a proxy the command is dropped with an error log, and the caller gets no indication.
     */
    public synchronized void endCall() {
        try {
            if (mService != null) {
                mService.endCall();
            } else {
                Log.e(TAG, "endCall: Service is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "endCall ", e);
        }
    }

    public synchronized void answerRingingCall() {
        try {
            if (mService != null) {
                mService.answerRingingCall();
            } else {
                Log.e(TAG, "answerRingingCall: Service is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "answerRingingCall ", e);
        }
    }

    public synchronized void silenceRinger() {
        try {
            if (mService != null) {
                mService.silenceRinger();
            } else {
                Log.e(TAG, "silenceRinger: Service is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "silenceRinger ", e);
        }
    }

    /**
     * A returned 0 may be the service's own state or the fallback for a missing proxy or failed
     * call.
     */
    public synchronized int getCallState() {
        try {
            if (mService != null) {
                return mService.getCallState();
            } else {
                Log.e(TAG, "getCallState: Service is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getCallState ", e);
        }
        return 0;
    }


    public synchronized boolean isCallingOut() {
        try {
            if (mService != null) {
                return mService.isCallingOut();
            } else {
                Log.e(TAG, "isCallingOut: Service is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "isCallingOut ", e);
        }
        return false;
    }

    public synchronized long getCallBaseTime() {
        try {
            if (mService != null) {
                return mService.getCallBaseTime();
            } else {
                Log.e(TAG, "getCallBaseTime: Service is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getCallBaseTime ", e);
        }
        return 0L;
    }

    /**
     * Falls back to an empty string rather than null.
     */
    public synchronized String getExtraCallState() {
        try {
            if (mService != null) {
                return mService.getExtraCallState();
            } else {
                Log.e(TAG, "getExtraCallState: Service is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getExtraCallState ", e);
        }
        return "";
    }

    public synchronized boolean isVoipCallUiOnBack() {
        try {
            if (mService != null) {
                return mService.isVoipCallUiOnBack();
            } else {
                Log.e(TAG, "isVoipCallUiOnBack: Service is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "isVoipCallUiOnBack ", e);
        }
        return false;
    }

    public synchronized boolean isVideoCall() {
        try {
            if (mService != null) {
                return mService.isVideoCall();
            } else {
                Log.e(TAG, "isVideoCall: Service is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "isVideoCall ", e);
        }
        return false;
    }
}
