/*
 * Read-only pair of a phone number and a SIM id, set once in the constructor.
 */
package com.miui.voip.call.model;

public class GSMCallInfo {
    private String mPhoneNumber;
    private long mSimId;

    public GSMCallInfo(String number, long simId) {
        mPhoneNumber = number;
        mSimId = simId;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public long getSimId() {
        return mSimId;
    }
}
