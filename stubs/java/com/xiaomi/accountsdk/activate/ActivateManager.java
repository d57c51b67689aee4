package com.xiaomi.accountsdk.activate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Stand-in for the Xiaomi account SDK's ActivateManager, the client of the sign-in service that
 * activates a SIM's number (by an SMS round trip with its server). Plain stand-in: it reports the
 * SIMs that the phone has, from Android's TelephonyManager and SubscriptionManager, and
 * startActivateSim marks that SIM activated at once with its number, keeps that on the device,
 * and tells the ActivateStatusReceiver listeners.
 */
public class ActivateManager {
    private static final String PREFS = "activate_manager";
    private static final String KEY_ACTIVATED_NUMBER = "activated_number_";

    /** activate_status values. */
    private static final int STATUS_SIM_ABSENT = 0;
    private static final int STATUS_UNACTIVATED = 1;
    private static final int STATUS_ACTIVATED = 3;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * The answer to a request to the service.
     */
    public interface ActivateManagerFuture<V> {
        V getResult() throws IOException, OperationCancelledException, CloudServiceFailureException;
    }

    private ActivateManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ActivateManager get(Context context) {
        return new ActivateManager(context);
    }

    /**
     * The slot's SIM: sim_index, sim_inserted, activate_status (0 absent, 1 not activated,
     * 3 activated) and, when activated, its number as activate_phone.
     */
    public ActivateManagerFuture<Bundle> getActivateInfo(final int simIndex) {
        return new ActivateManagerFuture<Bundle>() {
            @Override
            public Bundle getResult() {
                boolean inserted = isInserted(simIndex);
                String number = mPrefs.getString(KEY_ACTIVATED_NUMBER + simIndex, null);
                int status = !inserted ? STATUS_SIM_ABSENT
                        : number == null ? STATUS_UNACTIVATED : STATUS_ACTIVATED;
                Bundle info = new Bundle();
                info.putInt("sim_index", simIndex);
                info.putBoolean("sim_inserted", inserted);
                info.putInt("activate_status", status);
                info.putString("activate_phone", status == STATUS_ACTIVATED ? number : null);
                return info;
            }
        };
    }

    /**
     * Activates the slot's SIM for the given features (a bit set, such as 16 for VoIP). A slot
     * without a SIM stays unactivated. The listeners hear the outcome, with the features as
     * extra_activate_feature_indices.
     */
    public void startActivateSim(int simIndex, int source, String phoneNumber, Bundle options,
            int featureIndices, boolean showUi) {
        ActivateStatusReceiver.Event event = ActivateStatusReceiver.Event.EVENT_UNACTIVATED;
        String number = null;
        if (isInserted(simIndex)) {
            number = lineNumber(simIndex);
            mPrefs.edit().putString(KEY_ACTIVATED_NUMBER + simIndex,
                    number == null ? "" : number).apply();
            event = ActivateStatusReceiver.Event.EVENT_ACTIVATED;
        }
        Intent intent = new Intent(ActivateStatusReceiver.ACTION_ACTIVATE_STATUS_CHANGED);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(ActivateStatusReceiver.EXTRA_EVENT, event.name());
        intent.putExtra("sim_index", simIndex);
        intent.putExtra("activate_phone", number);
        intent.putExtra("extra_activate_feature_indices", featureIndices);
        mContext.sendBroadcast(intent);
    }

    private boolean isInserted(int simIndex) {
        int state = phone().getSimState(simIndex);
        return state != TelephonyManager.SIM_STATE_ABSENT
                && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * The number of the slot's subscription; a phone that lists no subscription for slot 0 has
     * its own line number there.
     */
    private String lineNumber(int simIndex) {
        SubscriptionManager subscriptions = (SubscriptionManager) mContext.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo info = subscriptions.getActiveSubscriptionInfoForSimSlotIndex(simIndex);
        if (info != null && !TextUtils.isEmpty(info.getNumber())) {
            return info.getNumber();
        }
        return simIndex == 0 ? phone().getLine1Number() : null;
    }

    private TelephonyManager phone() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
