/*
 * Bridges VoIP calls to a Bluetooth headset: the bound headset phone interface forwards answer and
 * hang-up to RemoteVoipManager, and call state is pushed to the headset profile proxy. State
 * arrives two ways, a CALL_STATE_CHANGED broadcast carrying a state string and number, and a
 * headset query that reads RemoteVoipManager's extra call state. Both are routed through mHandler
 * to handlePreciseCallStateChange, which passes the string through convertCallStateString and
 * convertCallState before calling phoneStateChanged. Nothing reaches the headset until the HEADSET
 * proxy connects and sets mBluetoothHeadset, and the service stops itself on start when the device
 * has no adapter.
 */
package com.miui.voip.call.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothHeadsetPhone;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.miui.log.Log;
import com.miui.voip.call.manager.RemoteVoipManager;
import com.miui.voip.call.utils.CallUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.PhoneNumberUtils;

/**
 * Bluetooth headset phone interface for VoIP calls.
 */
public class BluetoothPhoneService extends Service {
    private static String TAG = LogUtils.getCallTag(BluetoothPhoneService.class);

    // Messages handled by mHandler.
    private static final int PRECISE_CALL_STATE_CHANGED = 1;
    private static final int PHONE_CDMA_CALL_WAITING = 2;
    private static final int LIST_CURRENT_CALLS = 3;
    /**
     * Only this message has a case in mHandler; the other codes fall to its default branch.
     */
    private static final int QUERY_PHONE_STATE = 4;
    private static final int CDMA_SWAP_SECOND_CALL_STATE = 5;
    private static final int CDMA_SET_SECOND_CALL_STATE = 6;
    private static final int PHONE_ON_DISCONNECT = 7;

    // Indicates the state of the active call.
    static final int CALL_STATE_ACTIVE = 0;

    // Indicates the state of held call, if any.
    static final int CALL_STATE_HELD = 1;

    // Indicates the state of call that is being dialed, if any.
    static final int CALL_STATE_DIALING = 2;

    // Indicates the state of call that is being alerted, if any.
    static final int CALL_STATE_ALERTING = 3;

    // Indicates the state of incoming call that is being waited for, if any.
    static final int CALL_STATE_INCOMING = 4;

    // Indicates the state of call waiting for during a call, if any.
    static final int CALL_STATE_WAITING = 5;

    // Indicates the absence of new call when there is no active, held,
    // dialing, alerting, incoming or waiting call.
    static final int CALL_STATE_IDLE = 6;

    /**
     * Binder returned from onBind. Methods with no VoIP meaning return fixed values or do nothing;
     * the call-control ones branch on the phone state code from RemoteVoipManager.
     */
    private final IBluetoothHeadsetPhone.Stub mBinder = new IBluetoothHeadsetPhone.Stub() {
        public String getNetworkOperator() {
            return "";
        }

        public String getSubscriberNumber() {
            return "";
        }

        /**
         * Answer the ringing VoIP call.
         *
         * @return always {@code true}.
         */
        public boolean answerCall() {
            // Answers only when the device is not already in a regular phone call and the VoIP
            // call is ringing; otherwise nothing happens but success is still reported.
            Log.d(TAG, "answerCall");
            // 1: ringing
            if (!CallUtils.isInPhoneCall() && RemoteVoipManager.getInstance().getCallState() == 1) {
                RemoteVoipManager.getInstance().answerRingingCall();
            }

            return true;
        }

        /**
         * Hangup the call.
         *
         * @return always {@code true}.
         */
        public boolean hangupCall() {
            // An idle state makes this a no-op, and the return value does not show whether a call
            // was ended.
            int state = RemoteVoipManager.getInstance().getCallState();
            Log.i(TAG, "hangupCall " + state);
            // 1: ringing, 2: off-hook
            if ((state == 1) || (state == 2)) {
                RemoteVoipManager.getInstance().endCall();
            }

            return true;
        }

        /**
         * Send DTMF.
         */
        public boolean sendDtmf(int dtmf) {
            return true;
        }

        /**
         * Process chld.
         *
         * @return whether operation is successful.
         */
        public boolean processChld(int chld) {
            return true;
        }

        /**
         * Query the phone state and send the updated phone state to BT device.
         */
        public boolean queryPhoneState() {
            // Posted rather than handled inline, so the lookup and headset update run on
            // mHandler's looper instead of the calling binder thread.
            Message msg = Message.obtain(mHandler, QUERY_PHONE_STATE);
            mHandler.sendMessage(msg);
            return true;
        }

        public void updateBtHandsfreeAfterRadioTechnologyChange() {
        }

        public void cdmaSwapSecondCallState() {
        }

        public void cdmaSetSecondCallState(boolean state) {
        }

        public void restrictMultitalks() {
        }

        public int getDefaultSIM() {
            return -1;
        }

        public boolean listCurrentCalls() {
            return true;
        }

        public boolean restrictDualTalk() {
            return true;
        }
    };

    /**
     * 1 when the last reported state was active, otherwise 0; sent to the headset as the active
     * call count.
     */
    private int mNumActive;

    private BluetoothAdapter mAdapter;
    /**
     * Set and cleared by mProfileListener; while it is null every state update is dropped.
     */
    private BluetoothHeadset mBluetoothHeadset;

    private BroadcastReceiver mVoipStateReceiver;
    @Override
    public void onCreate() {
        super.onCreate();
        // A RuntimeException here is logged and handled like a device with no adapter.
        if (mAdapter == null) {
            try {
                mAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (RuntimeException e) {
                Log.w(TAG, "Cant get default bluetooth adapter ", e);
            }
        }
        if (mAdapter == null) {
            // Device does not support Bluetooth
            Log.d(TAG, "mAdapter null");
            return;
        }
        // The proxy arrives later through mProfileListener, so the IDLE update below is dropped
        // unless the proxy has already connected.
        mAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
        // Registered only after an adapter was found, so onDestroy's null check covers the early
        // return above.
        if (mVoipStateReceiver == null) {
            mVoipStateReceiver = new VoipCallStateReceiver();
            IntentFilter intentFilter = new IntentFilter("com.miui.voip.action.CALL_STATE_CHANGED");
            registerReceiver(mVoipStateReceiver, intentFilter);
        }
        handlePreciseCallStateChange("IDLE", "");
        Log.d(TAG, "BluetoothPhoneService onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "BluetoothPhoneService onBind");
        return mBinder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onCreate returned early without an adapter, so the service stops itself; the start log
        // below still runs.
        if (mAdapter == null) {
            Log.w(TAG, "Stopping Bluetooth BluetoothPhoneService Service: device does not have BT");
            stopSelf();
        }
        Log.d(TAG, "BluetoothPhoneService started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVoipStateReceiver != null) {
            unregisterReceiver(mVoipStateReceiver);
            mVoipStateReceiver = null;
        }
        if (mAdapter != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
        Log.d(TAG, "Stopping Bluetooth BluetoothPhoneService Service");
    }

    /**
     * Does nothing while the headset proxy is null, which also leaves mNumActive unchanged. Held
     * calls are always reported as 0.
     */
    private void handlePreciseCallStateChange(String curCallStateString, String phoneNumber) {
        if (mBluetoothHeadset != null) {
            int curCallState = convertCallStateString(curCallStateString);
            Log.d(TAG, "curCallStateString:" + curCallStateString + " curCallState:" + curCallState);
            mNumActive = (curCallState == CALL_STATE_ACTIVE) ? 1 : 0;
            Log.d(TAG, "mNumActive:" + mNumActive);
            Log.d(TAG, "getPhoneNumber:" + PhoneNumberUtils.maskPhoneNumber(phoneNumber));
            // Only an incoming call keeps its number and sends type 0; idle, dialing, alerting and
            // active clear the number and send type 128. Example: INCOMING with a number gives
            // active count 0, CALL_STATE_INCOMING, that number and type 0.
            boolean noCall = (curCallState == CALL_STATE_IDLE || curCallState == CALL_STATE_DIALING
                    || curCallState == CALL_STATE_ALERTING || curCallState == CALL_STATE_ACTIVE);
            if (noCall) {
                phoneNumber = "";
            }
            int type = noCall ? 128 : 0;
            // send a query phone state update
            mBluetoothHeadset.phoneStateChanged(mNumActive, 0 /* mNumHeld */,
                    convertCallState(curCallState), phoneNumber, type, null /* name */);
        }
    }

    /**
     * The number passed on is always empty, so updates from a headset query never carry a number.
     */
    private void handleQueryPhoneState() {
        String callStateString = RemoteVoipManager.getInstance().getExtraCallState();
        Log.i(TAG, "handleQueryPhoneState callStateString:" + callStateString);
        String phoneNumber = "";
        handlePreciseCallStateChange(callStateString, phoneNumber);
    }

    /* This function converts the call state string
     * parameter into the CALL_STATE_* constants.
     */
    static int convertCallStateString(String curCallStateString) {
        int retval;
        if (curCallStateString.equals("INCOMING")) {
            retval = CALL_STATE_INCOMING;
        } else if (curCallStateString.equals("DIALING")) {
            retval = CALL_STATE_DIALING;
        } else if (curCallStateString.equals("ALERTING")) {
            retval = CALL_STATE_ALERTING;
        } else if (curCallStateString.equals("ACTIVE")) {
            retval = CALL_STATE_ACTIVE;
        } else {
            // if it is disconnected/disconnecting
            retval = CALL_STATE_IDLE;
        }
        Log.v(TAG, "Call state string Converted2: " + curCallStateString + " -> " + retval);
        return retval;
    }

    /**
     * @param cs Call State.
     * @return bluetooth value of specified call state.
     */
    static int convertCallState(int cs) {
        int retval;
        switch (cs) {
            case CALL_STATE_ACTIVE:
                retval = CALL_STATE_IDLE;
                break;
            case CALL_STATE_INCOMING:
                retval = CALL_STATE_INCOMING;
                break;
            case CALL_STATE_DIALING:
                retval = CALL_STATE_DIALING;
                break;
            case CALL_STATE_ALERTING:
                retval = CALL_STATE_ALERTING;
                break;
            case CALL_STATE_IDLE:
                retval = CALL_STATE_IDLE;
                break;
            default:
                Log.e(TAG, "bad call state: " + cs);
                retval = CALL_STATE_IDLE;
        }
        Log.v(TAG, "Call state Converted2: " + cs + " -> " + retval);
        return retval;
    }

    /**
     * Tracks the headset proxy; onDestroy hands whatever it holds to closeProfileProxy.
     */
    private BluetoothProfile.ServiceListener mProfileListener =
            new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.v(TAG, "onService connected");
            mBluetoothHeadset = (BluetoothHeadset) proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.v(TAG, "onService disconnected");
            mBluetoothHeadset = null;
        }
    };

    /**
     * Reads the state string and number from the broadcast extras and posts the update to
     * mHandler, so broadcast updates and headset queries are handled one at a time on the same
     * looper.
     */
    private class VoipCallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.miui.voip.action.CALL_STATE_CHANGED".equals(intent.getAction())) {
                final String callStateString = intent.getStringExtra(
                        "extra_call_state_string");
                final String phoneNumber = intent.getStringExtra(
                        "extra_call_phone_number");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handlePreciseCallStateChange(callStateString, phoneNumber);
                    }
                });
            }
        }
    }

    /**
     * Also runs the Runnables posted by VoipCallStateReceiver.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + msg.what);
            switch (msg.what) {
                case QUERY_PHONE_STATE:
                    handleQueryPhoneState();
                    break;
                default:
                    break;
            }
        }
    };
}
