/*
 * Static helpers over the telephony and subscription managers for slot counts, the default voice
 * slot, a fallback slot choice and a cached device id. Slot indexes are zero based, with SLOT_ID_1
 * as 0 and SLOT_ID_2 as 1. None of the methods hold state apart from what the settings store
 * keeps.
 */
package com.miui.voip.engine.manager;

import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;

import miui.telephony.SubscriptionManager;
import miui.telephony.TelephonyManager;

public class SimStatusUtils {
    private static final String TAG = LogUtils.getEngineTag(SimStatusUtils.class);

    public static final int SLOT_ID_1 = 0;
    public static final int SLOT_ID_2 = 1;

    public static final int INVALID_SLOT_ID = SubscriptionManager.INVALID_SLOT_ID;
    public static final int DEFAULT_SLOT_ID = SubscriptionManager.DEFAULT_SLOT_ID;

    /**
     * Returns the number of phone slots the device supports, not the number of cards present;
     * getAvailableSimCount counts cards.
     */
    public static int getSimCount() {
        return TelephonyManager.getDefault().getPhoneCount();
    }

    public static int getAvailableSimCount() {
        return TelephonyManager.getDefault().getIccCardCount();
    }

    public static boolean isMSim() {
        return getSimCount() > 1;
    }

    public static boolean isMSimInsert() {
        return getAvailableSimCount() > 1;
    }

    public static boolean hasDefaultVoiceSim() {
        return  SubscriptionManager.getDefault().getDefaultVoiceSlotId() != INVALID_SLOT_ID;
    }

    /**
     * An id counts as effective when it maps to some slot. The long is cast to int before the
     * lookup.
     */
    public static boolean isSimIdEffective(long simId) {
        return SubscriptionManager.getDefault().getSlotIdForSubscription((int)simId) != INVALID_SLOT_ID;
    }

    public static int getPreVoiceSimIndex() {
        return SubscriptionManager.getDefault().getDefaultVoiceSlotId();
    }

    /**
     * Returns true when the slot saved at activation now reports no subscriber id, or a different
     * one from the id saved at activation.
     */
    public static boolean isActivatedIMSIChanged() {
        String savedSubscriptionId = MiuiVoipSettings.EngineSettings.getActivatedSubscriberId();
        int simIndex = MiuiVoipSettings.EngineSettings.getActivatedSimIndex();
        String subscriptionId = GlobalManager.getTelephonyManager().getSubscriberIdForSlot(simIndex);
        return TextUtils.isEmpty(subscriptionId) || !savedSubscriptionId.equals(subscriptionId);
    }

    /**
     * On multi-slot phones, prefers slot 0 and then slot 1, judged by whether a subscription
     * exists there. On single-slot phones, it uses slot 0 only when a card is present. In every
     * other case it returns INVALID_SLOT_ID.
     */
    public static int getDefaultInsertedSimIndex() {
        int slotId = INVALID_SLOT_ID;
        if (isMSim()) {
            if (SubscriptionManager.getDefault().getSubscriptionInfoForSlot(SLOT_ID_1) != null) {
                slotId = SLOT_ID_1;
            } else if (SubscriptionManager.getDefault().getSubscriptionInfoForSlot(SLOT_ID_2) != null) {
                slotId = SLOT_ID_2;
            } else {
                Log.e(TAG, "getInsertedSlotId is -1");
            }
        } else {
            if (TelephonyManager.getDefault().hasIccCard()) {
                slotId = SLOT_ID_1;
            }
        }
        return slotId;
    }

    /**
     * Tries the device id first and falls back to the subscriber id, strips colons, and caches the
     * result in settings. An empty result is written back too, so the lookup repeats on the next
     * call.
     */
    public static String getDeviceId() {
        String deviceID = MiuiVoipSettings.BasicSettings.getDeviceId();
        if (TextUtils.isEmpty(deviceID)) {
            TelephonyManager mTelephonyManager = GlobalManager.getTelephonyManager();
            deviceID = mTelephonyManager.getDeviceId();
            if (TextUtils.isEmpty(deviceID)) {
                deviceID = mTelephonyManager.getSubscriberId();
            }
            if (!TextUtils.isEmpty(deviceID)) {
                deviceID = deviceID.replaceAll(":", "");
            }
            MiuiVoipSettings.BasicSettings.setDeviceId(deviceID);
        }
        return deviceID;
    }
}
