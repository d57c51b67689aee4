package miui.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.SubscriptionInfo;

/**
 * Stand-in for the MIUI framework's miui.telephony.SubscriptionManager, which maps SIM slots to
 * subscriptions: answers from Android's SubscriptionManager.
 */
public class SubscriptionManager {
    public static final int INVALID_SLOT_ID =
            android.telephony.SubscriptionManager.INVALID_SIM_SLOT_INDEX;
    public static final int DEFAULT_SLOT_ID =
            android.telephony.SubscriptionManager.DEFAULT_SIM_SLOT_INDEX;

    private final android.telephony.SubscriptionManager mSubscriptions;

    private SubscriptionManager(Context context) {
        mSubscriptions = (android.telephony.SubscriptionManager) context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    /**
     * A view on the current Application's service.
     */
    public static SubscriptionManager getDefault() {
        return new SubscriptionManager(ActivityThread.currentApplication());
    }

    /**
     * The slot of the default voice subscription; INVALID_SLOT_ID when there is none.
     */
    public int getDefaultVoiceSlotId() {
        return getSlotIdForSubscription(
                android.telephony.SubscriptionManager.getDefaultVoiceSubscriptionId());
    }

    public int getSlotIdForSubscription(int subId) {
        return android.telephony.SubscriptionManager.getSlotIndex(subId);
    }

    /**
     * Null when the slot has no active subscription.
     */
    public SubscriptionInfo getSubscriptionInfoForSlot(int slot) {
        return mSubscriptions.getActiveSubscriptionInfoForSimSlotIndex(slot);
    }

    /**
     * INVALID_SUBSCRIPTION_ID when the slot has no active subscription.
     */
    public int getSubscriptionIdForSlot(int slot) {
        SubscriptionInfo info = getSubscriptionInfoForSlot(slot);
        return info == null ? android.telephony.SubscriptionManager.INVALID_SUBSCRIPTION_ID
                : info.getSubscriptionId();
    }
}
