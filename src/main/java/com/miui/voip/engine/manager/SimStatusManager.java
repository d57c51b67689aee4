/*
 * Keeps a snapshot of SIM activation state for each phone slot, keyed by slot index, and answers
 * questions about inserted and activated SIMs from it. loadSimStatus fills the snapshot by asking
 * the account activation service about each slot in turn, and it can send a broadcast when it
 * finishes. All query methods read only the cached snapshot, so their answers reflect the last
 * load. Before any load, they behave as if no SIM is inserted or activated. Slot-level facts such
 * as the phone count, the default voice slot and the fallback slot come from SimStatusUtils.
 */
package com.miui.voip.engine.manager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.PhoneNumberUtils;
import com.xiaomi.accountsdk.activate.ActivateManager;
import com.xiaomi.accountsdk.activate.CloudServiceFailureException;
import com.xiaomi.accountsdk.activate.OperationCancelledException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import miui.telephony.SubscriptionManager;

/**
 * Process-wide singleton reached through getInstance and created by the holder class the first
 * time it is requested.
 */
public class SimStatusManager {
    private static final String TAG = LogUtils.getEngineTag(SimStatusManager.class);

    /**
     * Maps a slot index to its last loaded status. loadSimStatus adds or replaces entries, and
     * this class never removes them.
     */
    private SparseArray<SimStatus> mSimStatusList;

    private static class Holder {
        static final SimStatusManager INSTANCE = new SimStatusManager();
    }

    private SimStatusManager() {
        mSimStatusList = new SparseArray<SimStatus>();
    }

    /**
     * Stores each reply under the sim_index reported in the reply, not under the loop counter. A
     * slot whose lookup fails or returns nothing keeps whatever entry an earlier load left.
     */
    public void loadSimStatus(Bundle data) {
        boolean first = false;
        if (data != null) {
            // A null bundle or a missing flag means no completion broadcast is sent.
            first = data.getBoolean("first", false);
        }
        Log.i(TAG, "loadSimStatus: " + SimStatusUtils.getSimCount());
        // Locking the array keeps two concurrent loads from interleaving their writes.
        synchronized (mSimStatusList) {
            for (int i = 0; i < SimStatusUtils.getSimCount(); i++) {
                ActivateManager.ActivateManagerFuture<Bundle> result =
                        ActivateManager.get(GlobalManager.getAppContext()).getActivateInfo(i);
                if (result != null) {
                    try {
                        Bundle out = result.getResult();
                        if (out != null) {
                            // The number is stored normalized. getSimIndex and getSubscriptionId
                            // match with equals, so their callers need to pass a normalized
                            // number.
                            String number = PhoneNumberUtils.getNormalizedNumber(out.getString("activate_phone"));
                            SimStatus simStatus = new SimStatus(
                                    out.getInt("sim_index"),
                                    out.getBoolean("sim_inserted"),
                                    number,
                                    out.getInt("activate_status"));
                            Log.d(TAG, "simStatus: " +simStatus);
                            mSimStatusList.put(simStatus.getIndex(), simStatus);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "loadSimStatus: ", e);
                    } catch (OperationCancelledException e) {
                        Log.e(TAG, "loadSimStatus: ", e);
                    } catch (CloudServiceFailureException e) {
                        Log.e(TAG, "loadSimStatus: ", e);
                    }
                }
            }
        }

        // Only a load flagged as first announces completion, and the broadcast goes out after the
        // lock is released.
        if (first) {
            Intent intent = new Intent("com.miui.voip.action.LOAD_SIM_STATUS_COMPLETE");
            GlobalManager.getAppContext().sendBroadcast(intent);
        }
    }

    /**
     * Returns null for a slot that has never been loaded.
     */
    public SimStatus getSimStatus(int simIndex) {
        return mSimStatusList.get(simIndex);
    }

    /**
     * Numbers come out in ascending slot order because SparseArray keeps its values sorted by key.
     */
    public List<String> getActivatedNumbers() {
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            if (simStatus.isActivated()) {
                numbers.add(simStatus.getNumber());
            }
        }
        return numbers;
    }

    /**
     * Gives the activated number in the lowest slot, or an empty string when no slot is activated.
     */
    public String getDefaultActivatedNumber() {
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            if (simStatus.isActivated()) {
                return simStatus.getNumber();
            }
        }
        return "";
    }

    /**
     * Returns an empty string when the default voice slot equals DEFAULT_SLOT_ID. getSimNumber
     * also returns an empty string when that slot is not activated.
     */
    public String getPreferredVoiceNumber() {
        int simIndex = SimStatusUtils.getPreVoiceSimIndex();
        if (simIndex != SimStatusUtils.DEFAULT_SLOT_ID) {
            return getSimNumber(simIndex);
        }
        return "";
    }

    /**
     * Keeps the default voice slot when it is activated. Otherwise the loop walks every slot
     * without breaking, so the highest activated slot wins: with slots 0 and 1 both activated, the
     * result is 1. With none activated, it falls back to the first inserted slot, which can still
     * be INVALID_SLOT_ID.
     */
    public int getDefaultActivatedSimIndex() {
        int simIndex = SimStatusUtils.getPreVoiceSimIndex();
        if (!isActivated(simIndex)) {
            simIndex = SimStatusUtils.INVALID_SLOT_ID;
            for (int i = 0; i < mSimStatusList.size(); i++) {
                SimStatus simStatus = mSimStatusList.valueAt(i);
                if (simStatus.isActivated()) {
                    simIndex = simStatus.getIndex();
                }
            }
            if (simIndex == SimStatusUtils.INVALID_SLOT_ID) {
                simIndex = SimStatusUtils.getDefaultInsertedSimIndex();
            }
        }
        return simIndex;
    }

    /**
     * Returns false both for a slot missing from the snapshot and for one that is not activated.
     */
    public boolean isActivated(int simIndex) {
        SimStatus simStatus = getSimStatus(simIndex);
        if (simStatus != null) {
            return simStatus.isActivated();
        }
        return false;
    }

    /**
     * Requires at least one entry, so an empty snapshot counts as not all inserted instead of
     * being vacuously true.
     */
    public boolean isAllSimInserted() {
        if (mSimStatusList.size() >= 1) {
            for (int i = 0; i < mSimStatusList.size(); i++) {
                SimStatus simStatus = mSimStatusList.valueAt(i);
                if (simStatus.isInserted()) {
                    continue;
                } else {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true as soon as any loaded slot reports a card, and false when nothing has been
     * loaded.
     */
    public boolean isSimInserted() {
        if (mSimStatusList.size() >= 1) {
            for (int i = 0; i < mSimStatusList.size(); i++) {
                SimStatus simStatus = mSimStatusList.valueAt(i);
                if (simStatus.isInserted()) {
                    return true;
                } else {
                    continue;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Counts only slots present in the snapshot, so a slot whose lookup failed is not counted.
     */
    public int getInsertedSimCount() {
        int count = 0;
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            if (simStatus.isInserted()) {
                count++;
            }
        }
        return count;
    }

    public boolean isMultipleSimInserted() {
        return getInsertedSimCount() > 1;
    }

    public boolean hasActivatedNumber() {
        return getActivatedNumbers().size() > 0;
    }

    public boolean hasMultipleActivatedNumbers() {
        return getActivatedNumbers().size() > 1;
    }

    /**
     * Returns true if any loaded slot is still in the middle of activation.
     */
    public boolean isActivating() {
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            if (simStatus.getActivateStatus() == 2) {  // activating
                return true;
            } else {
                continue;
            }
        }
        return false;
    }

    /**
     * Matches with PhoneNumberUtils.compare instead of the exact equals used by getSimIndex.
     */
    public boolean containsActivatedNumber(String number) {
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            if (simStatus.isActivated() && PhoneNumberUtils.compare(simStatus.getNumber(), number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the number saved in the engine settings as activated belongs to an activated
     * SIM in the snapshot. An empty saved number gives false without scanning.
     */
    public boolean hasVoipActivatedNumbers() {
        String number = MiuiVoipSettings.EngineSettings.getActivatedNumber();
        if (!TextUtils.isEmpty(number)) {
            for (int i = 0; i < mSimStatusList.size(); i++) {
                SimStatus simStatus = mSimStatusList.valueAt(i);
                if (simStatus.isActivated() && PhoneNumberUtils.compare(simStatus.getNumber(), number)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires an exact string match on an activated slot and returns -1 when none holds the
     * number.
     */
    public int getSimIndex(String number) {
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            if (simStatus.isActivated() && simStatus.getNumber().equals(number)) {
                return simStatus.getIndex();
            }
        }
        return -1;
    }

    /**
     * Uses the same match as getSimIndex, then maps the slot to its subscription id. A result of 0
     * means no activated slot matched.
     */
    public int getSubscriptionId(String number) {
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            if (simStatus.isActivated() && simStatus.getNumber().equals(number)) {
                return SubscriptionManager.getDefault().getSubscriptionIdForSlot(simStatus.getIndex());
            }
        }
        return 0;
    }

    /**
     * Scans the values for the slot and returns an empty string when the slot is absent or not
     * activated.
     */
    public String getSimNumber(int simIndex) {
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            if (simStatus.getIndex() == simIndex && simStatus.isActivated()) {
                return simStatus.getNumber();
            }
        }
        return "";
    }

    /**
     * Reports insertion whether or not the slot is activated. A slot that was never loaded gives
     * false.
     */
    public boolean isSimInserted(int simIndex) {
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            if (simStatus.getIndex() == simIndex) {
                return simStatus.isInserted();
            }
        }
        return false;
    }

    /**
     * The dashed line separates successive dumps of the snapshot in the log.
     */
    public void println() {
        Log.d(TAG, "---------------");
        for (int i = 0; i < mSimStatusList.size(); i++) {
            SimStatus simStatus = mSimStatusList.valueAt(i);
            Log.d(TAG, simStatus.toString());
        }
    }

    public static SimStatusManager getInstance() {
        return Holder.INSTANCE;
    }
}
