package com.lorlator.mobile.video;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorlator.mobile.util.Log;

/**
 * Carries the native video engine's events from YYVideoJniProxy to the messenger that YYVideo
 * registers. Without a messenger the events are dropped.
 */
public class MsgSender {
    private static final String TAG = "yy-video";
    /**
     * what of the message sendImage sends: a decoded frame is ready in RawVideoMemory.
     */
    public static final int CMD_IMAGE = 5001;

    private volatile Messenger mMessenger = null;

    public void setMessenger(Messenger messenger) {
        mMessenger = messenger;
    }

    public void sendSimpleCmd(int cmd) {
        Messenger messenger = mMessenger;
        if (messenger == null) {
            Log.w(TAG, "no messenger, cmd " + cmd + " dropped");
            return;
        }
        try {
            messenger.send(Message.obtain(null, cmd));
        } catch (RemoteException e) {
            Log.e(TAG, "send cmd " + cmd + " failed", e);
        }
    }

    public void sendImage() {
        sendSimpleCmd(CMD_IMAGE);
    }
}
