/*
 * Holds one VoIP call's numbers, display name, session id, state and timestamps, and keeps a
 * derived Android phone state in step with the call state. The two factory methods fix the call's
 * direction, and every number passed in is normalized before it is stored. setCallState saves the
 * previous state, stamps the connect time on entry to ACTIVE and then recomputes the phone state,
 * so the state, last-state and phone-state getters agree only after it returns. All times come
 * from SystemClock.elapsedRealtime, so they compare with each other but not with wall-clock time.
 */
package com.miui.voip.call.model;

import android.os.SystemClock;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class Call implements ICall {

    /**
     * Call states as plain ints; setCallState accepts any int, and transPhoneState turns any value
     * outside these seven into phone state 0.
     */
    public interface State {
        int IDLE = 0;
        int INCOMING = 1;
        int DIALING = 2;
        int ALERTING = 3;
        int ACTIVE = 4;
        int DISCONNECTING = 5;
        int DISCONNECTED = 6;

    }

    private static final String TAG = LogUtils.getCallTag(Call.class);
    /**
     * Marks that no disconnect cause has been set yet; setDisconnectCause relies on it to stamp
     * the disconnect time only once.
     */
    private static final int DISCONNECT_CAUSE_NONE = -1;

    private String mPhoneNumber;
    /**
     * Normalized numbers in the order given, with the first also copied into mPhoneNumber; stays
     * null when the constructor gets a null or empty array.
     */
    private ArrayList<String> mPhoneNumbers;
    /**
     * Stays -1 until setLastSimId is called, which matches the first-call value the interface
     * describes.
     */
    private long mLastSimId = -1;
    private String mLastPhoneNumber;
    private String mDisplayName;
    private String mSessionId;

    private int mBlockType = 0;
    private int mCallState;
    private int mLastCallState;
    private int mPhoneState; // keep in Android defined state: 0 idle, 1 ringing, 2 off-hook
    private int mCallType;
    private boolean mIsCallingOut;
    private int mDisconnectCause = DISCONNECT_CAUSE_NONE;

    private long mContactId;

    /**
     * Taken when the object is created, not when the call connects.
     */
    private long mStartTime;
    /**
     * Set each time the call enters ACTIVE, so leaving and re-entering ACTIVE overwrites the
     * earlier value.
     */
    private long mConnectTime;
    private long mDisconnectTime;

    /**
     * Both states start at IDLE and the phone state at 0, so the first setCallState has a defined
     * previous state to record.
     */
    private Call(String sessionId, String[] phoneNumbers,
                String displayName, int callType, boolean isCallingOut) {
        mCallState = State.IDLE;
        mLastCallState = State.IDLE;
        mPhoneState = 0;
        mSessionId = sessionId;
        setPhoneNumber(phoneNumbers);
        mDisplayName = displayName;
        mCallType = callType;
        mIsCallingOut = isCallingOut;
        mStartTime = SystemClock.elapsedRealtime();
    }

    public static Call createOutgoingCall(String sessionId, String[] phoneNumbers,
                                          String displayName, int callType) {
        return new Call(sessionId, phoneNumbers, displayName, callType, true);
    }

    public static Call createIncomingCall(String sessionId, String[] phoneNumbers,
                                          String displayName, int callType) {
        return new Call(sessionId, phoneNumbers, displayName, callType, false);
    }

    /**
     * Placeholder call with blank session, number and name, type 0, marked outgoing.
     */
    public static Call createNullCall() {
        return new Call("", new String[] {""}, "", 0, true);
    }

    /**
     * Copies every field; the number list is assigned by reference, so the copy and the source
     * share one list.
     */
    public Call(Call call) {
        mPhoneNumbers = call.mPhoneNumbers;
        mPhoneNumber = call.mPhoneNumber;
        mDisplayName = call.mDisplayName;
        mLastPhoneNumber = call.mLastPhoneNumber;
        mLastSimId = call.mLastSimId;
        mContactId = call.mContactId;
        mBlockType = call.mBlockType;
        mSessionId = call.mSessionId;
        mCallState = call.mCallState;
        mLastCallState = call.mLastCallState;
        mPhoneState = call.mPhoneState;
        mCallType = call.mCallType;
        mDisconnectCause = call.mDisconnectCause;
        mIsCallingOut = call.mIsCallingOut;
        mStartTime = call.mStartTime;
        mConnectTime = call.mConnectTime;
        mDisconnectTime = call.mDisconnectTime;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = PhoneNumberUtils.getShortNormalizedNumber(phoneNumber);
    }

    /**
     * Example: two entries give a two-item list of normalized numbers, and mPhoneNumber becomes
     * the first. Null or empty input only logs, leaving both number fields as they were.
     */
    private void setPhoneNumber(String[] phoneNumbers) {
        if ((phoneNumbers != null) && (phoneNumbers.length > 0)) {
            mPhoneNumbers = new ArrayList<>(phoneNumbers.length);
            for (String number : phoneNumbers) {
                mPhoneNumbers.add(PhoneNumberUtils.getShortNormalizedNumber(number));
            }
            mPhoneNumber = mPhoneNumbers.get(0);
        } else {
            Log.e(TAG, "setPhoneNumber " + " phoneNumbers is null or lengh is 0");
        }
    }

    @Override
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public List<String> getPhoneNumbers() {
        return mPhoneNumbers;
    }

    @Override
    public long getLastSimId() {
        return mLastSimId;
    }

    public void setLastSimId(long simId) {
        mLastSimId = simId;
    }

    @Override
    public String getLastPhoneNumber() {
        // Falls back to the current number when no last number was set or it normalized to an
        // empty value.
        return TextUtils.isEmpty(mLastPhoneNumber) ? mPhoneNumber : mLastPhoneNumber;
    }

    public void setLastPhoneNumber(String phoneNumber) {
        mLastPhoneNumber = PhoneNumberUtils.getShortNormalizedNumber(phoneNumber);
    }

    @Override
    public int getBlockType() {
        return mBlockType;
    }

    public void setBlockType(int type) {
        mBlockType = type;
    }

    public void setContactId(long contactId) {
        mContactId = contactId;
    }

    @Override
    public long getContactId() {
        return mContactId;
    }

    @Override
    public String getName() {
        return mDisplayName;
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * A repeated state returns early so the previous state is not overwritten with the current
     * one.
     */
    public void setCallState(int state) {
        if (state == mCallState) {
            return;
        }
        mLastCallState = mCallState;
        mCallState = state;

        Log.d(TAG,"Call state change: " + mLastCallState + " -> " + mCallState) ;
        if (state == State.ACTIVE) {
            mConnectTime = SystemClock.elapsedRealtime();
        }

        transPhoneState();
    }

    private void transPhoneState() {
        // While DISCONNECTING the previous state is used, so a call going ACTIVE then
        // DISCONNECTING keeps phone state 2 until it reaches DISCONNECTED, which gives 0. Because
        // setCallState returns early on a repeated state, the previous state is never
        // DISCONNECTING when this branch is taken.
        int state = mLastCallState;
        if (mCallState != State.DISCONNECTING) {
            state = mCallState;
        }

        // Stays 0 for any state value the switch does not list.
        int phoneState = 0; // idle
        switch (state) {
            case State.IDLE:
            case State.DISCONNECTED:
                phoneState = 0; // idle
                break;
            case State.INCOMING:
                phoneState = 1; // ringing
                break;
            case State.DIALING:
            case State.ALERTING:
            case State.ACTIVE:
                phoneState = 2; // off-hook
                break;
        }
        mPhoneState = phoneState;
    }

    @Override
    public int getCallState() {
        return mCallState;
    }

    @Override
    public int getLastCallState() {
        return mLastCallState;
    }

    @Override
    public int getPhoneState() {
        return mPhoneState;
    }

    @Override
    public int getCallType() {
        return mCallType;
    }

    @Override
    public boolean isCallingOut() {
        return mIsCallingOut;
    }

    /**
     * Only the first cause set after DISCONNECT_CAUSE_NONE stamps the disconnect time; later
     * causes replace the value but keep that first time.
     */
    public void setDisconnectCause(int cause) {
        if (mDisconnectCause == DISCONNECT_CAUSE_NONE) {
            mDisconnectTime = SystemClock.elapsedRealtime();
        }
        mDisconnectCause = cause;
    }

    @Override
    public int getDisconnectCause() {
        return mDisconnectCause;
    }

    @Override
    public long getStartTime() {
        return mStartTime;
    }

    @Override
    public long getConnectTime() {
        return mConnectTime;
    }

    @Override
    public long getDisconnectTime() {
        return mDisconnectTime;
    }

}
