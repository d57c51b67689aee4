/*
 * Keeps a bit mask describing the camera state of the current call and broadcasts the whole mask
 * to registered handlers, such as CallMonitor, whenever it changes. It listens on CallManager's
 * looper for the same call events as CallMonitor. A new incoming or outgoing call resets the mask
 * and, for a video call, seeds it and notifies. A call-ended or no-call state clears the mask and
 * session without notifying. In between, the public on* methods set, clear or toggle single bits
 * and notify.
 */
package com.miui.voip.call.manager;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.RegistrantList;

import com.miui.log.Log;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.call.model.ICall;
import com.miui.voip.utils.LogUtils;

public class CameraModeProvider extends Handler {

    private static final String TAG = LogUtils.getCallTag(CameraModeProvider.class);

    /**
     * 0x0008 & 0 is 0, so the mask starts with no bits set; setUp and tearDown reset it to the
     * same value.
     */
    private int mCameraMode = CameraMode.LOCAL_CAMERA & 0;

    private String mSessionId = "";

    /**
     * Each registrant gets an AsyncResult whose result is the full mask, not the changed bit.
     */
    private RegistrantList mCameraModeRegistrants = new RegistrantList();

    private final CallManager mCallManager;

    /**
     * Flags combined into mCameraMode; each is a distinct power of two, so they can be set and
     * tested independently.
     */
    public static final class CameraMode {
        public static final int PREVIEW_IN_FRONT                   = 0x0001;
        public static final int FIRST_VIDEO_ARRIVAL                = 0x0002;
        public static final int REMOTE_CAMERA                      = 0x0004;
        public static final int LOCAL_CAMERA                       = 0x0008;
        public static final int CAMERA_ENABLE_SWITCH               = 0x0010;
        public static final int CAMERA_SWITCH                      = 0x0020;

        /**
         * True only when every bit of mode is set in value: isMode(0x11, 0x01) is true, and
         * isMode(0x01, 0x11) is false.
         */
        public static final boolean isMode(int value, int mode) {
            return (value & mode) == mode;
        }
    }

    public CameraModeProvider(CallManager cm) {
        super(cm.getLooper(), null, false);
        mCallManager = cm;
        CallMonitor.registerForPhoneState(cm, this);
    }

    public void release() {
        Log.i(TAG, "release");
        CallMonitor.unregisterForPhoneState(mCallManager, this);
    }

    public void registerForCameraMode(Handler handler, int what, Object object) {
        mCameraModeRegistrants.add(handler, what, object);
    }

    public void unregisterForCameraMode(Handler handler) {
        mCameraModeRegistrants.remove(handler);
    }

    /**
     * Setting ORs the bit in, and clearing ANDs with its complement. For example, mask 0x17 with
     * LOCAL_CAMERA set becomes 0x1F, and clearing it returns 0x17.
     */
    private void onCameraModeChange(int bit, boolean value) {
        if (value) {
            mCameraMode |= bit;
        } else {
            mCameraMode &= ~bit;
        }

        mCameraModeRegistrants.notifyResult(mCameraMode);

        Log.i(TAG, "onCameraModeChange" + " cameraMode: " + mCameraMode + " mask: " + bit);
    }

    private void onIncoming(ICall call) {
        setUp(call);
    }

    private void onOutgoing(ICall call) {
        setUp(call);
    }

    /**
     * Only states 6 and 0 end the call here; other state changes leave the mask alone.
     */
    private void onPhoneStateChanged(ICall call) {
        // 6: call ended, 0: no call
        if (call.getCallState() == 6
                || call.getCallState() == 0) {
            tearDown(call);
        }
    }

    /**
     * Non-video calls keep mask 0 and send no notification. A switchable video call starts at 0x10
     * | 0x01 = 0x11, and any other video call starts at 0x01.
     */
    private void setUp(ICall call) {
        mSessionId = call.getSessionId();

        mCameraMode = CameraMode.LOCAL_CAMERA & 0;
        // call type 1 is a video call
        if (call.getCallType() != 1) {
            Log.i(TAG, "call is not video, then setup return");
        } else {
            boolean switchable = GlobalUIManager.getVoip().IsCameraSwitchable(mSessionId);
            if (switchable) {
                mCameraMode = CameraMode.CAMERA_ENABLE_SWITCH | CameraMode.PREVIEW_IN_FRONT;
            } else {
                mCameraMode = CameraMode.PREVIEW_IN_FRONT;
            }

            mCameraModeRegistrants.notifyResult(mCameraMode);

            Log.i(TAG, "setUp" + " complete" + " " + mCameraMode);
        }
    }

    private void tearDown(ICall call) {
        mSessionId = "";
        mCameraMode = CameraMode.LOCAL_CAMERA & 0;
        Log.i(TAG, "tear down complete");
    }

    public void onLocalCamera(boolean value) {
        onCameraModeChange(CameraMode.LOCAL_CAMERA, value);
    }

    public void onRemoteCamera(boolean value) {
        onCameraModeChange(CameraMode.REMOTE_CAMERA, value);
    }

    /**
     * Sets both remote-video bits in a single notification; from 0x11 the mask becomes 0x17.
     */
    public void onFirstArrival() {
        mCameraMode |= CameraMode.REMOTE_CAMERA;
        mCameraMode |= CameraMode.FIRST_VIDEO_ARRIVAL;
        mCameraModeRegistrants.notifyResult(mCameraMode);

        Log.i(TAG, "onFirstArrival" + " " + mCameraMode);
    }

    /**
     * Toggles PREVIEW_IN_FRONT from its current value, so 0x17 becomes 0x16 and a second call
     * restores 0x17. The log shows the value from before the toggle.
     */
    public void onPreviewChanged() {
        boolean previewInFront = CameraMode.isMode(mCameraMode, CameraMode.PREVIEW_IN_FRONT);
        onCameraModeChange(CameraMode.PREVIEW_IN_FRONT, !previewInFront);

        Log.i(TAG, "onPreviewChanged" + " " + previewInFront);
    }

    public void onCameraSwitched(boolean value) {
        onCameraModeChange(CameraMode.CAMERA_SWITCH, value);

        Log.i(TAG, "onCameraSwitched" + " " + mCameraMode);
    }

    public void handleMessage(Message msg) {
        switch(msg.what) {
            case CallMonitor.EVENT_INCOMING_CALL:
                Log.i(TAG, "handleMessage EVENT_INCOMING_CALL");
                onIncoming((ICall) ((AsyncResult) msg.obj).result);
                break;
            case CallMonitor.EVENT_OUTGOING_CALL:
                Log.i(TAG, "handleMessage EVENT_OUTGOING_CALL");
                onOutgoing((ICall) ((AsyncResult) msg.obj).result);
                break;
            case CallMonitor.EVENT_PHONE_STATE_CHANGED:
                Log.i(TAG, "handleMessage EVENT_PHONE_STATE_CHANGED");
                onPhoneStateChanged((ICall) ((AsyncResult) msg.obj).result);
                break;
            default:
                break;
        }
    }

}
