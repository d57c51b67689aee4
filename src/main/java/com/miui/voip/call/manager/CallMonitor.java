/*
 * Routes call, camera-mode, audio-mode and service-connection events to InCallPresenter on the
 * main thread. It registers as a Handler with CallManager, CameraModeProvider, AudioModeProvider
 * and BindActionManager, and each event arrives as a message whose obj is an AsyncResult carrying
 * the payload. Camera and audio changes are forwarded at once. Call events are held in mQueue
 * while the service is not reported online, then replayed in arrival order when it comes online or
 * when a one-second timer fires. mQueue, mServiceGuarded and the timer are handled under
 * mServiceAndQueueLock, and release undoes all four registrations made by the constructor.
 */
package com.miui.voip.call.manager;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.log.Log;
import com.miui.voip.call.model.ICall;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.activity.InCallPresenter;

import java.util.ArrayList;
import java.util.List;

public class CallMonitor extends Handler {

    private static final String TAG = LogUtils.getCallTag(CallMonitor.class);

    /**
     * Message codes. The three call codes are also what registerForPhoneState hands to
     * CallManager, so CameraModeProvider dispatches on the same values.
     */
    public static final int EVENT_INCOMING_CALL = 0x0001;

    public static final int EVENT_OUTGOING_CALL = 0x0002;

    public static final int EVENT_PHONE_STATE_CHANGED = 0x0003;

    public static final int EVENT_CAMERA_MODE = 0x0004;

    public static final int EVENT_AUDIO_MODE_CHANGE = 0x0005;

    public static final int EVENT_SERVICE_CONNECTION = 0x000b;

    private final CallManager mCM;

    private final CameraModeProvider mCameraModeProvider;

    private final AudioModeProvider mAudioModeProvider;

    /**
     * Guards mServiceGuarded and mQueue, which are written from handleMessage and read again by
     * the delayed flush task.
     */
    private final Object mServiceAndQueueLock = new Object();

    /**
     * True only between an online and an offline report from BindActionManager; while false, call
     * events are queued instead of delivered.
     */
    private boolean mServiceGuarded = false;

    private final List<QueueParams> mQueue = new ArrayList<QueueParams>();

    /**
     * Created with the no-argument constructor, so it runs the flush task on the looper of the
     * thread that constructs this monitor.
     */
    private final Handler mHandler = new Handler();

    private Runnable mProcessQueueTask = new Runnable() {

        public void run() {
            processQueue();
        }

    };

    /**
     * One deferred call event: mMethod picks which process method replays it, and mArg holds the
     * ICall.
     */
    private static class QueueParams {
        private static final int METHOD_INCOMING = 1;
        private static final int METHOD_OUTGOING = 2;
        private static final int METHOD_UPDATE = 3;

        private final int mMethod;
        private final Object mArg;

        private QueueParams(int method, Object arg) {
            mMethod = method;
            mArg = arg;
        }
    }

    public CallMonitor(CallManager cm, CameraModeProvider cmp, AudioModeProvider amp) {
        // Bound to the main looper with synchronous messages, so every handleMessage call and the
        // presenter callbacks it makes run on the UI thread.
        super(Looper.getMainLooper(), null, false);

        mCM = cm;
        mCameraModeProvider = cmp;
        mAudioModeProvider = amp;
        registerForPhoneState(cm, this);
        mCameraModeProvider.registerForCameraMode(this, EVENT_CAMERA_MODE, null);
        mAudioModeProvider.registerForAudioMode(this, EVENT_AUDIO_MODE_CHANGE, null);
        BindActionManager.getInstance().registerForServiceConnection(this, EVENT_SERVICE_CONNECTION, null);
    }

    public void release() {
        Log.i(TAG, "release");
        unregisterForPhoneState(mCM, this);
        mAudioModeProvider.unregisterForAudioMode(this);
        mCameraModeProvider.unregisterForCameraMode(this);
        BindActionManager.getInstance().unregisterForServiceConnection(this);
        // Cancels a pending flush before dropping queued events, so nothing queued before release
        // reaches the presenter afterwards.
        synchronized(mServiceAndQueueLock) {
            mHandler.removeCallbacks(mProcessQueueTask);
            mQueue.clear();
        }
    }

    private void processIncomingCall(ICall call) {
        Log.d(TAG, "processIncoming ");
        // setUp runs before the event so the presenter is prepared even when this is the first
        // call it sees.
        InCallPresenter.getInstance().setUp();
        InCallPresenter.getInstance().onIncoming(call);
    }

    private void processOutgoingCall(ICall call) {
        Log.d(TAG, "processOutgoingCall");
        // Outgoing calls use the generic state update after setUp rather than an incoming hook.
        InCallPresenter.getInstance().setUp();
        InCallPresenter.getInstance().onUpdateCallState(call);
    }

    private void processUpdateCallStateChanged(ICall call) {
        Log.d(TAG, "processUpdateCallStateChanged");
        InCallPresenter.getInstance().onUpdateCallState(call);
    }

    private void enqueueIncoming(ICall call) {
        Log.d(TAG, "enqueueIncoming");
        mQueue.add(new QueueParams(QueueParams.METHOD_INCOMING, call));
    }

    private void enqueueOutgoing(ICall call) {
        Log.d(TAG, "enqueueOutgoing");
        mQueue.add(new QueueParams(QueueParams.METHOD_OUTGOING, call));
    }

    private void enqueueUpdate(ICall call) {
        Log.d(TAG, "enqueueUpdate");
        mQueue.add(new QueueParams(QueueParams.METHOD_UPDATE, call));
    }

    /**
     * Delivers directly when online; otherwise queues and restarts the one-second flush timer. For
     * example, events at 0 ms and 500 ms are both replayed at about 1500 ms, unless an online
     * report flushes them sooner.
     */
    private void onIncoming(ICall call) {
        Log.d(TAG, "onIncoming ");
        synchronized(mServiceAndQueueLock) {
            if (!mServiceGuarded) {
                enqueueIncoming(call);
                mHandler.removeCallbacks(mProcessQueueTask);
                mHandler.postDelayed(mProcessQueueTask, 1000);
                return;
            }
        }
        // Called outside the lock, so on the direct path the presenter is not invoked while
        // mServiceAndQueueLock is held.
        processIncomingCall(call);
    }

    /**
     * Same queue-or-deliver rule as onIncoming, replayed through processOutgoingCall; onUpdate
     * below follows it as well.
     */
    private void onOutgoing(ICall call) {
        Log.d(TAG, "onOutgoing ");
        synchronized(mServiceAndQueueLock) {
            if (!mServiceGuarded) {
                enqueueOutgoing(call);
                mHandler.removeCallbacks(mProcessQueueTask);
                mHandler.postDelayed(mProcessQueueTask, 1000);
                return;
            }
        }
        processOutgoingCall(call);
    }

    private void onUpdate(ICall call) {
        Log.d(TAG, "onUpdate");
        synchronized(mServiceAndQueueLock) {
            if (!mServiceGuarded) {
                enqueueUpdate(call);
                mHandler.removeCallbacks(mProcessQueueTask);
                mHandler.postDelayed(mProcessQueueTask, 1000);
                return;
            }
        }
        processUpdateCallStateChanged(call);
    }

    /**
     * An online report cancels the pending timer and flushes at once; an offline report only
     * clears the flag, leaving queued events and any pending timer as they are.
     */
    private void onServiceConnection(boolean isOnline) {
        Log.d(TAG, "onServiceConnection " + isOnline);
        synchronized(mServiceAndQueueLock) {
            mServiceGuarded = isOnline;
            if (mServiceGuarded) {
                mHandler.removeCallbacks(mProcessQueueTask);
                processQueue();
            }
        }
    }

    /**
     * Each payload is unwrapped from AsyncResult.result and cast to what its source sends: ICall
     * for the three call codes, Integer for camera and audio modes, Boolean for service
     * connection. Other codes are ignored.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_INCOMING_CALL:
                Log.d(TAG, "handleMessage (EVENT_INCOMING_CALL)");
                onIncoming((ICall) ((AsyncResult) msg.obj).result);
                break;
            case EVENT_OUTGOING_CALL:
                Log.d(TAG, "handleMessage (EVENT_OUTGOING_CALL)");
                onOutgoing((ICall) ((AsyncResult) msg.obj).result);
                break;
            case EVENT_PHONE_STATE_CHANGED:
                Log.d(TAG, "handleMessage (EVENT_PHONE_STATE_CHANGED)");
                onUpdate((ICall) ((AsyncResult) msg.obj).result);
                break;
            case EVENT_CAMERA_MODE:
                Log.i(TAG, "handleMessage (EVENT_CAMERA_MODE)");
                InCallPresenter.getInstance().onCameraModeChanged((Integer) ((AsyncResult) msg.obj).result);
                break;
            case EVENT_AUDIO_MODE_CHANGE:
                Log.i(TAG, "handleMessage (EVENT_AUDIO_MODE)");
                InCallPresenter.getInstance().onAudioModeChanged((Integer) ((AsyncResult) msg.obj).result);
                break;
            case EVENT_SERVICE_CONNECTION:
                Log.d(TAG, "handleMessage SERVICE_CONNECTION");
                onServiceConnection((Boolean) ((AsyncResult) msg.obj).result);
                break;
        }
    }

    /**
     * Replays queued events in arrival order while holding the lock, then empties the queue. It
     * runs whether or not the service is online, so after the timeout the events reach the
     * presenter anyway.
     */
    private void processQueue() {
        Log.d(TAG, "processQueue");
        synchronized(mServiceAndQueueLock) {
            if (mQueue != null) {
                for (QueueParams qp : mQueue) {
                    switch (qp.mMethod) {
                        case QueueParams.METHOD_INCOMING:
                            Log.d(TAG, "process Queue INCOMING");
                            processIncomingCall((ICall) qp.mArg);
                            break;
                        case QueueParams.METHOD_OUTGOING:
                            Log.d(TAG, "process Queue OUTGOING");
                            processOutgoingCall((ICall )qp.mArg);
                            break;
                        case QueueParams.METHOD_UPDATE:
                            Log.d(TAG, "process Queue UPDATE");
                            processUpdateCallStateChanged((ICall) qp.mArg);
                            break;
                    }
                }
                mQueue.clear();
            }
        }
    }

    /**
     * Static so CameraModeProvider can register itself for the same three call events with the
     * same message codes.
     */
    public static void registerForPhoneState(CallManager cm, Handler handler) {
        cm.registerForIncomingCall(handler, EVENT_INCOMING_CALL, null);
        cm.registerForOutgoingCall(handler, EVENT_OUTGOING_CALL, null);
        cm.registerForPhoneStateChanged(handler, EVENT_PHONE_STATE_CHANGED , null);
    }

    public static void unregisterForPhoneState(CallManager cm, Handler handler) {
        cm.unregisterForIncomingCall(handler);
        cm.unregisterForOutgoingCall(handler);
        cm.unregisterForPhoneStateChanged(handler);
    }
}
