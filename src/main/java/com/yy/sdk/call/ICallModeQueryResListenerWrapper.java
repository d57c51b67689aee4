/*
 * Wraps a listener for call-mode query results so that its callbacks run on the Android main
 * thread rather than on the calling thread. The wrapper keeps the wrapped listener until the first
 * result arrives, passes that result to a static notify method, and then drops the listener, so
 * only one result reaches it. The static methods post the call to a handler on the main looper.
 */
package com.yy.sdk.call;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.yy.sdk.call.data.CallModeQueryResInfo;

public class ICallModeQueryResListenerWrapper extends ICallModeQueryResListener.Stub {
    /**
     * This handler is bound to the main looper once, when the class loads, and all instances share
     * it.
     */
    private static Handler sUIHandler;
    static {
        sUIHandler = new Handler(Looper.getMainLooper());
    }

    private ICallModeQueryResListener mListener;

    public ICallModeQueryResListenerWrapper(ICallModeQueryResListener listener) {
        mListener = listener;
    }

    @Override
    public void onCallModeQueryResSucc(final CallModeQueryResInfo res) throws RemoteException {
        notifyCallReqChannelResSucc(mListener, res);
        // Clearing the listener makes later callbacks post nothing, because the notify methods
        // skip a null listener.
        mListener = null;
    }

    @Override
    public void onCallModeQueryResFailed(final int errcode) throws RemoteException {
        notifyCallReqChannelResFailed(mListener, errcode);
        mListener = null;
    }

    public static void notifyCallReqChannelResSucc(final ICallModeQueryResListener listener, final CallModeQueryResInfo res) {
        if (listener != null) {
            // The runnable holds its own final reference to the listener, so it is unaffected by
            // the field being cleared straight after the post.
            sUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onCallModeQueryResSucc(res);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void notifyCallReqChannelResFailed(final ICallModeQueryResListener listener, final int errCode) {
        if (listener != null) {
            sUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onCallModeQueryResFailed(errCode);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

}
