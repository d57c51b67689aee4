/*
 * Holds the single process-wide state of the current call and drives the call screen from it. Call
 * events enter through onIncoming and onUpdateCallState, which map the call to an InCallState, let
 * startOrFinishUi launch, notify or finish the UI, then store the accepted state and notify the
 * listener sets. The activity registers itself through setActivity and reports visibility through
 * onUiShowing. setUp creates the status-bar notifier and proximity sensor as state listeners, and
 * attemptCleanUp releases them once there is neither an activity nor a call. Audio and camera
 * modes are cached ints pushed to their listeners only on change.
 */
package com.miui.voiptalk.activity;

import android.content.Context;
import android.content.Intent;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.call.manager.ProximitySensor;
import com.miui.voip.call.manager.StatusBarNotifier;
import com.miui.voip.call.model.ICall;
import com.miui.voip.call.utils.CallStateUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton.
 *
 */
public class InCallPresenter {
    private static final String TAG = LogUtils.getCallUITag(InCallPresenter.class);
    private ICall mCall;
    /**
     * Guards setUp so the notifier and sensor are built once; only a full cleanup in
     * attemptCleanUp clears it, after which setUp rebuilds them.
     */
    private boolean mHasSetUp = false;
    /**
     * Set by onUiShowing(true) and reset by every attemptCleanUp call, whether or not that call
     * performs the full release.
     */
    private boolean mIsAcitivtyPreviouslyStarted = false;
    private boolean mIsVoipCallUiOnBack = false;

    private Context mContext;
    private VoipCallActivity mCallActivity;
    private ProximitySensor mProximitySensor;
    private StatusBarNotifier mStatusBarNotifier;
    /**
     * Last state accepted by startOrFinishUi; each new state is compared against it, which decides
     * whether the UI is started, notified or finished.
     */
    private InCallState mInCallState = InCallState.NO_CALLS;
    /**
     * Both cached modes start at 0 and are reset to 0 by attemptCleanUp; listeners hear only
     * values that differ from the cache.
     */
    private int mAudioMode = 0;
    private int mCameraMode = 0;

    /**
     * HashSets, so adding the same listener twice registers it once, and the order in which
     * listeners are notified is not defined.
     */
    private Set<IncomingCallListener> mIncomingCallListeners = new HashSet<InCallPresenter.IncomingCallListener>();
    private Set<InCallStateListener> mListeners = new HashSet<InCallPresenter.InCallStateListener>();
    private Set<AudioModeListener> mAudioModeListeners = new HashSet<InCallPresenter.AudioModeListener>();
    private Set<CameraModeListener> mCameraModeListeners = new HashSet<InCallPresenter.CameraModeListener>();

    private InCallPresenter() {}

    /**
     * Initialization-on-demand holder: the instance is created the first time getInstance()
     * touches Holder, relying on class initialization running only once.
     */
    private static class Holder {
        private static final InCallPresenter INSTANCE = new InCallPresenter();
    }

    public void setVoipCallUiOnBack(boolean isVoipCallUiOnBack) {
        mIsVoipCallUiOnBack = isVoipCallUiOnBack;
    }

    public boolean isVoipCallUiOnBack() {
        return mIsVoipCallUiOnBack;
    }

    /**
     * @return True if the call activity is started and currently showing.
     */
    public boolean isShowingInCallUi() {
        // isActivityStarted() is evaluated first and checks for null, so mCallActivity is never
        // dereferenced when absent.
        return isActivityStarted() && mCallActivity.isShowing();
    }

    /**
     * @return True if the call activity exists and is neither destroyed nor finishing.
     */
    public boolean isActivityStarted() {
        // A destroyed or finishing activity that is still held counts as not started;
        // startOrFinishUi treats that case as finishing and rejects state changes.
        return mCallActivity != null && !mCallActivity.isDestroyed()
                && !mCallActivity.isFinishing();
    }

    /**
     * @return True if the call activity has been shown before.
     */
    public boolean isActivityPreviousStarted() {
        return mIsAcitivtyPreviouslyStarted;
    }

    /**
     * Creates the status bar notifier and the proximity sensor, once.
     */
    public void setUp() {
        Log.i(TAG, "setUp start");
        // Repeat calls are no-ops until a full cleanup clears mHasSetUp.
        if (!mHasSetUp) {
            mContext = GlobalManager.getAppContext();
            // An old notifier or sensor is unregistered first, and the sensor torn down, so the
            // previous instance stops receiving state changes before its replacement is added.
            if (mStatusBarNotifier != null) {
                removeListener(mStatusBarNotifier);
            }
            mStatusBarNotifier = new StatusBarNotifier(mContext);
            addListener(mStatusBarNotifier);

            if(mProximitySensor != null) {
                removeListener(mProximitySensor);
                mProximitySensor.tearDown();
            }
            mProximitySensor = new ProximitySensor(mContext);
            addListener(mProximitySensor);

            // Seeds the new sensor with the current visibility, since it was not registered when
            // onUiShowing last ran.
            mProximitySensor.onInCallShowing(isShowingInCallUi());
            mHasSetUp = true;
            Log.i(TAG, "setUp finished");
        }
    }

    /**
     * Cleans up when neither a call nor the activity is left.
     */
    public void tearDown() {
        Log.d(TAG, "tearDown");
        attemptCleanUp();
    }

    public Intent getInCallIntent() {
        // mContext is assigned only in setUp(), so building this intent relies on setUp() having
        // run.
        Intent intent = new Intent(mContext, VoipCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return intent;
    }

    /**
     * Called with the activity to attach it and with null to detach it. Attaching a first activity
     * replays the current call through onUpdateCallState. Attaching while the state is NO_CALLS
     * schedules a delayed finish check instead. Detaching replays the call and then tries cleanup.
     */
    public void setActivity(VoipCallActivity callActivity) {
        boolean updateListeners = false;
        boolean doAttemptCleanup = false;

        if (callActivity != null) {
            if (mCallActivity == null) {
                updateListeners = true;
                Log.i(TAG, "UI Initialized");
            } else if (mCallActivity != callActivity) {
                Log.w(TAG, "Setting a second activity before destroy the first");
            }

            mCallActivity = callActivity;
            if (mInCallState == InCallState.NO_CALLS) {
                Log.i(TAG, "UI initialized, but no call left. shut down");
                // We should wait for a second until the phone state is
                // updated. If still no call, shut down finally.
                ThreadUtils.postDelayOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // The shared state is read again after the 1000 ms delay, so a call update
                        // arriving in between keeps the activity open.
                        if (mInCallState == InCallState.NO_CALLS) {
                            attemptFinishActivity();
                        }
                    }
                }, 1000);
                // Returning here means an activity attached during NO_CALLS gets no
                // onUpdateCallState replay.
                return;
            }
        } else {
            Log.i(TAG, "UI destroyed");
            updateListeners = true;
            mCallActivity = null;
            doAttemptCleanup = true;
        }

        if (updateListeners) {
            // mCall is null until a call has been seen, in which case onUpdateCallState only logs
            // and returns.
            onUpdateCallState(mCall);
        }
        if (doAttemptCleanup) {
            // Runs after the replay so cleanup sees the state the replay produced; with
            // mCallActivity now null, the full release happens only if that state is NO_CALLS.
            attemptCleanUp();
        }
    }

    /**
     * Starts or finishes the call UI according to the new state.
     *
     * @param newState the new call state
     * @return the state to keep
     */
    private InCallState startOrFinishUi(InCallState newState) {
        Log.i(TAG, "startOrFinishUi: " + mInCallState + " --> " + newState);
        InCallState retState = newState;

        // A new Incoming call means that the user needs to be notified of the
        // incoming call.
        boolean isNewIncomingCall = (InCallState.INCOMING == newState);

        // A new outgoing call indicates that the user just now dialed a number.
        boolean isNewOutgoingCall = (InCallState.OUTGOING == newState);

        // The activity exists but is destroyed or finishing.
        boolean isActivityFinishing = (mCallActivity != null && !isActivityStarted());
        boolean isActivityNotRequired = (newState == InCallState.NO_CALLS);

        // Nothing is done when the state doesn't change.
        boolean isStateUnchanged = newState == mInCallState;

        // Branches are tested in order and only the first match acts. For example, INCOMING to
        // OUTGOING starts the activity, while INCOMING to INCALL matches no action and just
        // accepts INCALL. Any change while a held activity is finishing returns the old state, so
        // the caller leaves mInCallState unchanged.
        if (isStateUnchanged) {
            retState = mInCallState;
        } else if (isActivityFinishing) {
            // Just keep the state already notified.
            Log.i(TAG, "Undo the state change: " + newState + " -> " + mInCallState);
            retState = mInCallState;
        } else if (isNewOutgoingCall) {
            Log.i(TAG, "notify outgoing call");
            Intent intent = getInCallIntent();
            // Launched on each change into OUTGOING; an unchanged OUTGOING state never relaunches,
            // because the unchanged check comes first.
            mContext.startActivity(intent);
        } else if (isNewIncomingCall) {
            Log.i(TAG, "notify Incoming call");
            // The incoming UI is launched through the notifier, which exists only between setUp
            // and a full cleanup.
            mStatusBarNotifier.updateNotificationAndLaunchIncomingCallUi(newState);
        } else if (isActivityNotRequired) {
            Log.i(TAG, "finish and clear");
            attemptFinishActivity();
            // mInCallState still holds the previous state, which is not NO_CALLS, because the
            // caller assigns the new state only after this returns. So this call resets the modes
            // and tears down the sensor without the full release; that needs a later
            // attemptCleanUp with NO_CALLS stored and no activity.
            attemptCleanUp();
        }

        return retState;
    }


    public String getSessionId() {
        // Returns an empty string, not null, when no call has been seen.
        return mCall == null ? "" : mCall.getSessionId();
    }

    /**
     * Check if there is valid call.
     */
    public boolean existLiveCall() {
        // Raw state codes are compared directly: a call counts as live unless its state is 0 or 6.
        return mCall != null && mCall.getCallState() != 0
                && mCall.getCallState() != 6;
    }

    public boolean isDisconnectingOrDisconnected() {
        // A null call counts here, so with no call this returns true while existLiveCall returns
        // false; states 5 and 6 count too.
        return mCall == null
                || mCall.getCallState() == 5
                || mCall.getCallState() == 6;
    }

    public void onAudioModeChanged(int audioMode) {
        Log.d(TAG, "onAudioChanged " + audioMode);
        // Equal values are dropped. For example, with the cache at 0, onAudioModeChanged(0)
        // notifies nobody, while onAudioModeChanged(2) stores 2 and passes it to every listener.
        if (mAudioMode != audioMode) {
            mAudioMode = audioMode;
            for (AudioModeListener listener : mAudioModeListeners) {
                listener.onAudioModeChanged(audioMode);
            }
        }
    }

    public void onCameraModeChanged(int cameraMode) {
        Log.i(TAG, "onCameraModeChanged: " + cameraMode);
        // Uses the same change filter as audio mode; since cleanup resets the cache to 0, the next
        // nonzero mode after a cleanup is delivered again.
        if (mCameraMode != cameraMode) {
            mCameraMode = cameraMode;
            for (CameraModeListener listener : mCameraModeListeners) {
                listener.onCameraModeChanged(cameraMode);
            }
        }
    }

    public int getCameraMode() {
        return mCameraMode;
    }

    /**
     * Handles a new incoming call and notifies the incoming call listeners.
     *
     * @param call, the new call added.
     */
    public void onIncoming(ICall call) {
        if (call == null) {
            Log.e(TAG, "onIncoming: call is null");
            return;
        }

        mCall = call;
        // INCOMING is forced regardless of the call's own state. The accepted result can be the
        // old state if the activity is finishing, and then the status bar is not collapsed unless
        // that old state was INCOMING.
        InCallState newState = startOrFinishUi(InCallState.INCOMING);
        Log.i(TAG, "onIncoming() Phone switching state: " + mInCallState + " -> " + newState);
        mInCallState = newState;
        // Collapse the status bar for an incoming call
        if (newState.isIncoming()) {
            GlobalUIManager.getStatusBarManager().collapsePanels();
        }

        // Incoming listeners receive the accepted state, which may differ from INCOMING, along
        // with the call; the general state listeners are not notified on this path.
        for (IncomingCallListener listener : mIncomingCallListeners) {
            Log.i(TAG, "Notify incoming call " + listener);
            listener.onIncomingCall(mInCallState, call);
        }
    }

    /**
     * Updates the in-call state from the call and notifies the state listeners.
     *
     * @param call the updated call
     */
    public void onUpdateCallState(ICall call) {
        if(call == null) {
            Log.e(TAG, "onUpdateCallState: call is null");
            return;
        }
        Log.i(TAG, "onUpdateCallState state: "+ CallStateUtils.transCallStateToLogString(call.getCallState()));
        mCall = call;
        // startOrFinishUi can reject the derived state, so listeners receive the accepted state
        // rather than the derived one.
        InCallState newState = getPotentialStateFromCall(call);
        newState = startOrFinishUi(newState);
        Log.i(TAG, "onUpdateCallState() Phone switching state: " + mInCallState + " -> " + newState);
        mInCallState = newState;
        if (newState.isOutgoing()) {
            GlobalUIManager.getStatusBarManager().collapsePanels();
        }
        for (InCallStateListener listener : mListeners) {
            Log.i(TAG, "Notify " + listener + " of state " + mInCallState.toString());
            listener.onStateChanged(mInCallState, call);
        }
    }

    /**
     * Static and free of side effects apart from logging. A null call maps to NO_CALLS; state 5 is
     * replaced by the call's last state; CallStateUtils classifies incoming and outgoing; state 4
     * maps to INCALL and anything else to NO_CALLS. For example, a call in state 5 whose last
     * state is 4 yields INCALL.
     */
    public static InCallState getPotentialStateFromCall(ICall call) {
        InCallState newState = InCallState.NO_CALLS;
        if(call != null) {
            int callState = call.getCallState();
            // in call state 5 the last call state is used to transform
            if(call.getCallState() == 5) {
                Log.d(TAG, "use last call state to transform: lastState= "
                        + CallStateUtils.transCallStateToLogString(call.getLastCallState()));
                callState = call.getLastCallState();
            }
            if(CallStateUtils.isIncoming(callState)) {
                newState = InCallState.INCOMING;
            }else if (CallStateUtils.isOutgoing(callState)) {
                newState = InCallState.OUTGOING;
            }else if(callState == 4){
                newState = InCallState.INCALL;
            }
        }
        return newState;
    }

    public void  updateInCallNotificationToStatusBar(boolean show) {
        // Does nothing before setUp or after a full cleanup, when no notifier exists.
        if(mStatusBarNotifier != null) {
            mStatusBarNotifier.updateInCallNotificationToStatusBar(show);
        }
    }

    private void attemptFinishActivity() {
        // A finishing or destroyed activity fails isActivityStarted(), so finish() is not called
        // on it again.
        boolean doFinish = (mCallActivity != null && isActivityStarted());
        Log.i(TAG, "finish activity? " + doFinish);
        if (doFinish) {
            mCallActivity.finish();
        }
    }

    private void attemptCleanUp() {
        // The full release needs both no attached activity and NO_CALLS; otherwise only the sensor
        // is torn down. Either way the modes return to 0 and the previously-started flag clears.
        boolean shouldCleanup = (mCallActivity == null && mInCallState == InCallState.NO_CALLS);
        Log.i(TAG, "attemptCleanUp? " + shouldCleanup);

        mIsAcitivtyPreviouslyStarted = false;

        if (shouldCleanup) {
            if (mProximitySensor != null) {
                removeListener(mProximitySensor);
                mProximitySensor.tearDown();
            }
            mProximitySensor = null;

            if (mStatusBarNotifier != null) {
                removeListener(mStatusBarNotifier);
            }
            mStatusBarNotifier = null;

            mCallActivity = null;

            // mAudioModeListeners and mCameraModeListeners are kept in clean up.

            mIncomingCallListeners.clear();
            mListeners.clear();
        } else {
            if (mProximitySensor != null) {
                mProximitySensor.tearDown();
            }
        }
        mAudioMode = 0;
        mCameraMode = 0;
        // After a partial cleanup this stays true, so setUp() will not rebuild the sensor that was
        // just torn down; only a full release lets setUp() run again.
        mHasSetUp = shouldCleanup ? false : true;
    }

    /**
     * Called when the UI begins or ends showing.
     *
     * @param showing true if the UI is being shown.
     */
    public void onUiShowing(boolean showing) {
        if (mStatusBarNotifier != null) {
            // The notification is refreshed with the current state, and the in-call status-bar
            // entry is shown only while the UI is hidden: showing=false passes true.
            mStatusBarNotifier.updateNotification(mInCallState);
            updateInCallNotificationToStatusBar(!showing);
        }
        if (mProximitySensor != null) {
            mProximitySensor.onInCallShowing(showing);
        }

        if (showing) {
            // Hiding the UI never clears this flag; only attemptCleanUp resets it.
            mIsAcitivtyPreviouslyStarted = true;
        }
    }

    public InCallState getInCallState() {
        return mInCallState;
    }

    public ICall getCall() {
        return mCall;
    }

    public boolean isVideoCall() {
        // True only for call type 1, and false when no call exists.
        return mCall != null && mCall.getCallType() == 1;
    }

    /**
     * Adds an incoming call listener.
     *
     * @param listener The listener.
     */
    public void addIncomingCallListener(IncomingCallListener listener) {
        if (listener != null) {
            mIncomingCallListeners.add(listener);
        }
    }

    /**
     * Remove an incoming call listener.
     *
     * @param listener The listener.
     */
    public void removeIncomingCallListener(IncomingCallListener listener) {
        if (listener != null) {
            mIncomingCallListeners.remove(listener);
        }
    }

    public void addListener(InCallStateListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeListener(InCallStateListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public void addAudioModeListener(AudioModeListener listener) {
        // The contains check keeps an existing listener from being seeded again. A new listener
        // gets the cached mode at once instead of waiting for the next change, so it must not be
        // null.
        if(!mAudioModeListeners.contains(listener)) {
            mAudioModeListeners.add(listener);
            listener.onAudioModeChanged(mAudioMode);
        }
    }

    public void removeAudioModeListener(AudioModeListener listener) {
        mAudioModeListeners.remove(listener);
    }

    public void addCameraModeListener(CameraModeListener listener) {
        // Same rule as audio listeners: a new listener is called immediately with the cached
        // camera mode.
        if(!mCameraModeListeners.contains(listener)) {
            mCameraModeListeners.add(listener);
            listener.onCameraModeChanged(mCameraMode);
        }
    }

    public void removeCameraModeListener(CameraModeListener listener) {
        mCameraModeListeners.remove(listener);
    }

    public static InCallPresenter getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Listener interface for the in-call state.
     *
     */
    public interface InCallStateListener {
        void onStateChanged(InCallState state, ICall call);
    }

    /**
     * Listener interface for the incoming call state.
     */
    public interface IncomingCallListener {
        void onIncomingCall(InCallState state, ICall call);
    }

    public interface AudioModeListener {
        void onAudioModeChanged(int audioMode);
    }

    public interface CameraModeListener {
        void onCameraModeChanged(int cameraMode);
    }


    public static enum InCallState {
        // No call.
        NO_CALLS,

        // There is an incoming call.
        INCOMING,

        // There is an active call.
        INCALL,

        // There is outgoing call.
        OUTGOING;

        public boolean isIncoming() {
            return (this == INCOMING);
        }

        public boolean isOutgoing() {
            return (this == OUTGOING);
        }

        /**
         * True for every state except NO_CALLS, whereas isOffHook below also leaves out INCOMING.
         */
        public boolean isConnectingOrConnected() {
            return (this == INCOMING || this == OUTGOING || this == INCALL);
        }

        public boolean isOffHook(){
            return (this == INCALL || this == OUTGOING);
        }
    }
}
