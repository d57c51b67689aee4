/*
 * Holds one SIM slot's state as returned by SimStatusManager.getSimStatus: slot index, insertion,
 * number, a derived activated flag and a numeric activation status. isActivated depends only on
 * the number's format, and activateStatus is set on its own, so the two can disagree.
 */
package com.miui.voip.engine.manager;

import com.miui.voip.utils.PhoneNumberUtils;

public class SimStatus {

    //sim槽号
    int index;
    //该sim卡是否被插入
    boolean isInserted;
    //该sim卡关联的电话号码
    String number;
    //该sim卡关联的电话号码是否已激活
    boolean isActivated;
    //该sim的激活状态
    int activateStatus;

    public SimStatus(int index, boolean isInserted, String number, int activateStatus) {
        this.index = index;
        this.isInserted = isInserted;
        this.number = number;
        // Activated means the number is a normal number with country code. setNumber later leaves
        // this flag unchanged.
        isActivated = PhoneNumberUtils.isNormalNumberWithCountryCode(number);
        this.activateStatus = activateStatus;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isInserted() {
        return isInserted;
    }

    public void setInserted(boolean inserted) {
        isInserted = inserted;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public int getActivateStatus() {
        return activateStatus;
    }

    public String getActivateStatusString() {
        String status = "";
        // Codes 0 to 3 map to names; any other value gives an empty string. Example: 3 gives
        // "ACTIVATED", 5 gives "".
        switch(activateStatus) {
            case 0:
                status = "SIM_ABSENT";
                break;
            case 1:
                status = "UNACTIVATED";
                break;     
            case 2:
                status = "ACTIVATING";
                break;
            case 3:
                status = "ACTIVATED";
                break;
        }

        return status;
    }

    public void setActivateStatus(int activateStatus) {
        this.activateStatus = activateStatus;
    }

    public String toString() {
        // The number is masked here, so log lines such as activateEngine's print a masked form
        // instead of the raw number.
        return "index: " + getIndex()
                + " isInserted: " + isInserted()
                + " number: " + PhoneNumberUtils.maskPhoneNumber(getNumber())
                + " isActivated: " + isActivated()
                + " activateStatus: " + getActivateStatusString();
    }
}
