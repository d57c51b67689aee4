/*
 * Tracks the device's call state across up to two SIM lines and forwards changes to registered
 * listeners. A process-wide singleton registers one PhoneStateListener on the primary
 * TelephonyManager and another on a second telephony object, found through the "phone2" system
 * service or a reflective getSecondary call. Each listener stores its own line's state. Because
 * CALL_STATE_IDLE (0) < RINGING (1) < OFFHOOK (2), the larger of the two is the combined state,
 * and listeners hear only when it changes. init registers and seeds state; uninit unregisters,
 * refreshes state and drops all listeners.
 */
package com.yy.sdk.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于监听电话事件如来去电等
 */
public class YYPhoneStateListener {
    private static final String TAG = "lorlator-util";
    private static final YYPhoneStateListener sYYPhoneStateListener = new YYPhoneStateListener();
    /**
     * This combined idle flag is recomputed from both lines in init and uninit, and from the
     * combined state on each notification.
     */
    private boolean mIsPhoneIdle = true;
    private final List<PhoneStateChangeListener> mPhoneStateChangeListenerList = new
            ArrayList<PhoneStateChangeListener>();

    /**
     * Holds a raw TelephonyManager call state per line; it is 0 (idle) until init reads the real
     * value.
     */
    private int mPhone1State = 0;
    // todo 请以后必须搞清楚PhoneStateListener的实际触发机制，验证在来电时第二路呼入后能否得到关于第一路及第二路合并后的电话状态
    private PhoneStateListener mPhone1StateListener
            = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.i(TAG, "call1 state changed state=" + state);
            int oldMax = Math.max(mPhone1State, mPhone2State);
            mPhone1State = state;
            int currentMax = Math.max(mPhone1State, mPhone2State);
            if (currentMax != oldMax) {
                notifyCalLState(currentMax, incomingNumber);
            }
        }
    };

    private int mPhone2State = 0;
    private PhoneStateListener mPhone2StateListener
            = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.i(TAG, "call2 state changed state=" + state);
            // Mirrors the first listener except for the field it writes, so both lines feed the
            // same combined-state comparison.
            int oldMax = Math.max(mPhone1State, mPhone2State);
            mPhone2State = state;
            int currentMax = Math.max(mPhone1State, mPhone2State);
            if (currentMax != oldMax) {
                notifyCalLState(currentMax, incomingNumber);
            }
        }
    };

    /**
     * The instance is created eagerly, so every caller shares the same listeners and state.
     */
    public static YYPhoneStateListener getInstance() {
        return sYYPhoneStateListener;
    }

    private YYPhoneStateListener() {
    }

    public boolean isPhoneIdle() {
        return mIsPhoneIdle;
    }

    public void init(Context context) {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context
                .TELEPHONY_SERVICE);

        phone.listen(mPhone1StateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Seeding from getCallState keeps isPhoneIdle correct before any callback arrives.
        mPhone1State = phone.getCallState();

        try {
            Object phoneStub2 = context.getSystemService("phone2");
            if (phoneStub2 != null) {
                Log.i(TAG, "dual sim phone get by phone2");

                if (phoneStub2 instanceof TelephonyManager) {
                    TelephonyManager phone2 = (TelephonyManager) phoneStub2;
                    phone2.listen(mPhone2StateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    mPhone2State = phone2.getCallState();


                } else {
                    // Objects that are not a TelephonyManager are driven by reflection; if that
                    // fails, the state stays 0 (idle), no listener is attached and the failure is
                    // only logged.
                    mPhone2State = getCallState(phoneStub2);
                    listen(phoneStub2, mPhone2StateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }

            phoneStub2 = getSecondaryTelephony(phone);
            if (phoneStub2 != null) {
                Log.i(TAG, "dual sim phone get by getSecondary");
                if (phoneStub2 instanceof TelephonyManager) {
                    TelephonyManager phone2 = (TelephonyManager) phoneStub2;
                    phone2.listen(mPhone2StateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    mPhone2State = phone2.getCallState();
                } else {
                    mPhone2State = getCallState(phoneStub2);
                    listen(phoneStub2, mPhone2StateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "get phone2 throws exception", e);
        }

        // This is set directly from both lines instead of through notifyCalLState, so registered
        // listeners are not called for the initial state.
        mIsPhoneIdle = mPhone1State == TelephonyManager.CALL_STATE_IDLE && (mPhone2State ==
                TelephonyManager.CALL_STATE_IDLE);

        Log.i(TAG, "phone state=" + mPhone1State + ";" + mPhone2State);
    }

    public void uninit(Context context) {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context
                .TELEPHONY_SERVICE);

        // LISTEN_NONE unregisters; the same two second-line lookups as in init follow, so
        // whichever objects are found get unregistered.
        phone.listen(mPhone1StateListener, PhoneStateListener.LISTEN_NONE);
        mPhone1State = phone.getCallState();


        try {
            Object phoneStub2 = context.getSystemService("phone2");
            if (phoneStub2 != null) {
                Log.i(TAG, "dual sim phone get by phone2");
                if (phoneStub2 instanceof TelephonyManager) {
                    TelephonyManager phone2 = (TelephonyManager) phoneStub2;
                    phone2.listen(mPhone2StateListener, PhoneStateListener.LISTEN_NONE);
                    mPhone2State = phone2.getCallState();
                } else {
                    mPhone2State = getCallState(phoneStub2);
                    listen(phoneStub2, mPhone2StateListener, PhoneStateListener.LISTEN_NONE);
                }
            }

            phoneStub2 = getSecondaryTelephony(phone);
            if (phoneStub2 != null) {
                Log.i(TAG, "dual sim phone get by getSecondary");
                if (phoneStub2 instanceof TelephonyManager) {
                    TelephonyManager phone2 = (TelephonyManager) phoneStub2;
                    phone2.listen(mPhone2StateListener, PhoneStateListener.LISTEN_NONE);
                    mPhone2State = phone2.getCallState();
                } else {
                    mPhone2State = getCallState(phoneStub2);
                    listen(phoneStub2, mPhone2StateListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "get phone2 throws exception", e);
        }

        mIsPhoneIdle = mPhone1State == TelephonyManager.CALL_STATE_IDLE && (mPhone2State ==
                TelephonyManager.CALL_STATE_IDLE);
        synchronized (mPhoneStateChangeListenerList) {
            // Listeners are dropped here, so anyone still interested must call addListener again
            // after the next init.
            mPhoneStateChangeListenerList.clear();
        }
    }

    /**
     * getDeclaredMethod finds only a method declared on the runtime class itself, not an inherited
     * one. Any failure yields null, which the callers treat as no second line.
     */
    private static Object getSecondaryTelephony(TelephonyManager phone) {
        Object ret = null;
        try {
            Class<?> c = phone.getClass();
            Method m = c.getDeclaredMethod("getSecondary");
            ret = m.invoke(phone);
        } catch (Exception e) {
            // ignore
        }
        return ret;
    }

    /**
     * Returns 0, equal to CALL_STATE_IDLE, when the method is missing or throws, so a failed
     * lookup reads as idle.
     */
    private static int getCallState(Object phone) {
        int state = 0;

        try {
            Class<?> c = phone.getClass();
            Method m = c.getMethod("getCallState");
            state = (Integer) m.invoke(phone);

            Log.i(TAG, "getCallState " + state + " through reflection");
        } catch (Exception e) {
            Log.i(TAG, "call getCallState throws exception");
        }
        return state;
    }

    private static void listen(Object phone, PhoneStateListener listener, int events) {
        try {
            Class<?> c = phone.getClass();
            // Unlike the lookup in getSecondaryTelephony, getMethod also finds public inherited
            // methods.
            Method m = c.getMethod("listen", PhoneStateListener.class, int.class);
            m.invoke(phone, listener, events);
            Log.i(TAG, "listen phone state through reflection");
        } catch (Exception e) {
            Log.i(TAG, "listen phone state throws exception");
        }
    }

    public void addListener(PhoneStateChangeListener listener) {
        synchronized (mPhoneStateChangeListenerList) {
            // Duplicates by equals are ignored, so one listener is called at most once per change.
            if (!mPhoneStateChangeListenerList.contains(listener)) {
                mPhoneStateChangeListenerList.add(listener);
            }
        }
    }

    public void removeListener(PhoneStateChangeListener listener) {
        synchronized (mPhoneStateChangeListenerList) {
            // Has no effect if the listener was never registered.
            mPhoneStateChangeListenerList.remove(listener);
        }
    }

    private void notifyCalLState(int state, String incomingNumber) {
        Log.i(TAG, "call state changed state=" + state);
        // Idle only when the combined maximum is idle, which means both lines are idle.
        mIsPhoneIdle = (state == TelephonyManager.CALL_STATE_IDLE);
        // thread safe access
        List<PhoneStateChangeListener> snapshot = new ArrayList<PhoneStateChangeListener>();
        synchronized (mPhoneStateChangeListenerList) {
            // Copying under the lock and calling outside it lets callbacks add or remove listeners
            // without a ConcurrentModificationException, and without running listener code while
            // the lock is held.
            snapshot.addAll(mPhoneStateChangeListenerList);
        }
        for (PhoneStateChangeListener listener : snapshot) {
            listener.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Receives the combined state (the larger of the two lines) and the number passed with the
     * callback that changed it.
     */
    public interface PhoneStateChangeListener {
        public void onCallStateChanged(int state, String incomingNumber);
    }
}
