/*
 * Keeps one call's begin and end times, its end cause, and a failure code with description as
 * plain Java state with no Parcel support. The nested failure object is created together with its
 * owner and kept for the owner's lifetime. clone copies values into that object rather than
 * replacing the reference.
 */
package com.yy.sdk.call.data;

public class CallDetails {
    public long mBeginTime;
    public long mEndTime;
    public class CallFail {
        public int mFailCode;
        public String mFailDesc = " no desc ";

        public String toString() {
            StringBuilder sb = new StringBuilder();

            // Only the bits above the low eight are printed, so a code of 0x0305 shows as
            // failcode:3.
            sb.append("failcode:").append(mFailCode>>8);
            sb.append(", ").append("faildesc:").append(mFailDesc);

            return sb.toString();
        }

    }
    public CallFail mCallFail = new CallFail();
    public enum CallEndCause {
        UNKNOWN, CANCELED, DENIED, FAILURE, HUNG_UP, NO_ANSWER, BUSY
    }
    public CallEndCause mCallEndCause = CallEndCause.UNKNOWN;

    public CallEndCause getEndCause() {
        return mCallEndCause;
    }

    public CallFail getError() {
        return mCallFail;
    }

    public long getStartTime() { return mBeginTime; }

    public long getEndTime() { return mEndTime; }

    /**
     * Copies into this instance and returns nothing; a null argument throws NullPointerException,
     * and mCallFail stays the same object.
     */
    public void clone(CallDetails callDetails){
        mBeginTime = callDetails.mBeginTime;
        mEndTime = callDetails.mEndTime;
        mCallEndCause = callDetails.mCallEndCause;
        mCallFail.mFailCode = callDetails.mCallFail.mFailCode;
        mCallFail.mFailDesc = callDetails.mCallFail.mFailDesc;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mCallEndCause.toString()).append(", ").append(mCallFail.toString());
        return sb.toString();
    }
}
