package miui.telephony;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Stand-in for the MIUI framework's miui.telephony.TelephonyManager, the multi-SIM view of the
 * phone: answers from Android's TelephonyManager, per slot through the slot's subscription.
 */
public class TelephonyManager {
    private final android.telephony.TelephonyManager mPhone;

    private TelephonyManager(Context context) {
        mPhone = (android.telephony.TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    /**
     * A view on the current Application's service.
     */
    public static TelephonyManager getDefault() {
        return new TelephonyManager(ActivityThread.currentApplication());
    }

    public int getPhoneCount() {
        return mPhone.getPhoneCount();
    }

    /**
     * The number of slots that hold a card.
     */
    public int getIccCardCount() {
        int count = 0;
        for (int slot = 0; slot < getPhoneCount(); slot++) {
            if (hasIccCard(slot)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether the default slot (0) holds a card.
     */
    public boolean hasIccCard() {
        return hasIccCard(0);
    }

    private boolean hasIccCard(int slot) {
        int state = mPhone.getSimState(slot);
        return state != android.telephony.TelephonyManager.SIM_STATE_ABSENT
                && state != android.telephony.TelephonyManager.SIM_STATE_UNKNOWN;
    }

    public String getDeviceId() {
        return mPhone.getDeviceId();
    }

    public String getSubscriberId() {
        return mPhone.getSubscriberId();
    }

    /**
     * Null when the slot has no active subscription.
     */
    public String getSubscriberIdForSlot(int slot) {
        android.telephony.TelephonyManager phone = forSlot(slot);
        return phone == null ? null : phone.getSubscriberId();
    }

    /**
     * NETWORK_TYPE_UNKNOWN when the slot has no active subscription.
     */
    public int getNetworkTypeForSlot(int slot) {
        android.telephony.TelephonyManager phone = forSlot(slot);
        return phone == null ? android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN
                : phone.getNetworkType();
    }

    private android.telephony.TelephonyManager forSlot(int slot) {
        int subId = SubscriptionManager.getDefault().getSubscriptionIdForSlot(slot);
        return subId == android.telephony.SubscriptionManager.INVALID_SUBSCRIPTION_ID ? null
                : mPhone.createForSubscriptionId(subId);
    }
}
