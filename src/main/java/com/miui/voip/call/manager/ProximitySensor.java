/*
 * Holds a proximity screen-off wake lock, which lets the proximity sensor blank the screen, during
 * off-hook voice calls. InCallPresenter state updates and onInCallShowing feed the cached flags.
 * Each change recomputes whether the lock should be held and acquires or releases it to match, and
 * tearDown releases it.
 */
package com.miui.voip.call.manager;

import android.content.Context;
import android.os.PowerManager;

import com.miui.log.Log;
import com.miui.voip.call.model.ICall;
import com.miui.voip.call.utils.TelephonyPrefUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.activity.InCallPresenter.InCallState;
import com.miui.voiptalk.activity.InCallPresenter.InCallStateListener;

public class ProximitySensor implements InCallStateListener {
    private static final String TAG = LogUtils.getCallUITag(ProximitySensor.class);

    private Context mContext;

    private final PowerManager.WakeLock mProximityWakeLock;

    private boolean mUiShowing = false;

    private boolean mIsPhoneOffHook = false;

    private boolean mIsVideoCall = false;

    public ProximitySensor(Context context) {
        mContext = context;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        Log.d(TAG, "onCreate: mProximityWakeLock: " + mProximityWakeLock);
    }

    /**
     * Releases only if held, because releasing a wake lock that is not held throws.
     */
    public void tearDown() {
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
            mProximityWakeLock.release();
        }
    }

    @Override
    public void onStateChanged(InCallState state, ICall call) {
        // Off hook means INCALL or OUTGOING, and a null call counts as not video. The mode is
        // recomputed only when one of these two flags actually changes.
        final boolean isOffHook = (InCallState.INCALL == state) || (InCallState.OUTGOING == state);
        // call type 1 is a video call
        final boolean isVideoCall = call == null ? false : (call.getCallType() == 1) ? true : false;
        if ((isOffHook != mIsPhoneOffHook)
                || (isVideoCall != mIsVideoCall)) {
            mIsPhoneOffHook = isOffHook;
            mIsVideoCall = isVideoCall;
            updateProximitySensorMode();
        }
    }

    /**
     * Recomputes on every call, even when showing has not changed.
     */
    public void onInCallShowing(final boolean showing) {
        mUiShowing = showing;
        updateProximitySensorMode();
    }

    private boolean proximitySensorModeEnabled() {
        return mProximityWakeLock != null;
    }

    /**
     * With the preference off, shouldTurnOnProximitySensor stays false and a held lock is
     * released. When off hook, screenOnImmediately is always false, so the result reduces to off
     * hook and not video. For example, an off-hook voice call acquires the lock, and an off-hook
     * video call releases it.
     */
    private void updateProximitySensorMode() {
        boolean enableProximityWakLock = TelephonyPrefUtils.isProximitySensorEnable();

        boolean screenOnImmediately = false;
        boolean shouldTurnOnProximitySensor = false;
        if (proximitySensorModeEnabled() && enableProximityWakLock) {
            final boolean hasAnyVisibleUi = !mUiShowing && !mIsPhoneOffHook;
            screenOnImmediately = hasAnyVisibleUi;

            Log.d(TAG, "offhook: " + mIsPhoneOffHook
                    + "\t ui: " + mUiShowing
                    + "\t screenImmediately: " + screenOnImmediately
                    + "\t videoCall: " + mIsVideoCall);

            shouldTurnOnProximitySensor = mIsPhoneOffHook
                    && !screenOnImmediately
                    && !mIsVideoCall;
        }
        if (proximitySensorModeEnabled()) {
            // Locking on the wake lock keeps each isHeld check together with its acquire or
            // release, so two callers cannot both acquire.
            synchronized(mProximityWakeLock) {
                if (shouldTurnOnProximitySensor) {
                    if (!mProximityWakeLock.isHeld()) {
                        Log.v(TAG, "updateProximitySensorMode: acquiring...");
                        mProximityWakeLock.acquire();
                    } else {
                        Log.v(TAG, "updateProximitySensorMode: lock already held");
                    }
                } else {
                    if (mProximityWakeLock.isHeld()) {
                        Log.v(TAG, "updateProximitySensorMode: releasing...");
                        mProximityWakeLock.release();
                    } else {
                        Log.v(TAG, "updateProximitySensorMode: lock already release");
                    }
                }
            }
        }
    }
}
