/*
 * Singleton that drives the VoIP engine lifecycle from posted events: init starts the engines,
 * then posts a SIM status refresh and a delayed engine-init event, and initEngines refreshes SIM
 * data, tries activation and schedules a status check a minute later. Activation picks a phone
 * number from SimStatusManager and hands it to EngineFactory with an ActivateCallback, or asks
 * ActivateManager to activate a SIM when none has a usable number. Lasting state lives in
 * MiuiVoipSettings (activated and enabled flags, user agreement, activated number). This object
 * keeps only the pending feature bits from saveActivatedInfo and the last logout-check time.
 * checkActivatedStatus and checkLogoutedStatus tear down or re-trigger activation when account
 * state goes stale.
 */
package com.miui.voip.engine.manager;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.engine.activate.ActivateCallback;
import com.miui.voip.event.EngineEvent;
import com.miui.voip.event.EngineEventManager;
import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.utils.ContactUtils;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.PhoneNumberUtils;
import com.xiaomi.accountsdk.activate.ActivateManager;

import java.util.List;

public class EngineManager implements EngineEvent.EventMsg{

    private static final String TAG = LogUtils.getEngineTag(EngineManager.class);

    /**
     * Feature bits recorded by saveActivatedInfo when they contain 0x10, else -1.
     * tryActivateEngine's SIM-based path passes them to ActivateCallback, and activateComplete
     * resets them to -1 when an activation finishes.
     */
    private int mActivateFrom = -1;
    //上次检查是否logout时间
    private long mLastCheckLogoutedTime = 0;

    private EngineManager() {
    }

    private static class Holder {
        /**
         * Created once by JVM class initialization on the first getInstance call, so no locking is
         * needed here.
         */
        static final EngineManager INSTANCE = new EngineManager();
    }

    public static EngineManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init() {
        // Engines are initialised before they are started. The SIM refresh below carries
        // first=true and is posted without delay, while engine init is posted 5000 ms later.
        EngineFactory.getInstance().initEngines();
        EngineFactory.getInstance().startEngines();

        Bundle bundle = new Bundle();
        bundle.putBoolean("first", true);
        EngineEventManager.getInstance().post(new EngineEvent("event_update_sim_status", bundle));
        EngineEventManager.getInstance().postDelay(new EngineEvent("event_init_engines"), 5000);    
    }

    public void initEngines(Bundle bundle) {
        // SIM data is reloaded first because tryActivateEngine reads the activated numbers from
        // SimStatusManager.
        updateSimStatus(bundle);
        tryActivateEngine(bundle);

        // Re-check account and number validity one minute after the activation attempt.
        EngineEventManager.getInstance().postDelay(new EngineEvent("event_check_activated_status"),
                60000L);
    }

    public void updateSimStatus(Bundle bundle) {
        SimStatusManager.getInstance().loadSimStatus(bundle);
    }

    public void turnOnEngine(Bundle bundle) {
        Log.i(TAG, "turnOnEngine: voipActivated " + MiuiVoipSettings.isVoipActivated()
                + " bundle: " + bundle);
        DebugUtils.addMsg(1, "turnOnEngine: voipActivated " + MiuiVoipSettings.isVoipActivated());

        // Agreement is recorded first, so tryActivateEngine's user-agreed path can fire later even
        // when activation does not start now.
        MiuiVoipSettings.EngineSettings.setUserAgreeEnableVoip(true);
        if (MiuiVoipSettings.isVoipActivated()) {
            // When already activated and enabled there is nothing to do; only the disabled case
            // sets the flag and starts engine 1.
            if (!MiuiVoipSettings.isVoipEnabled()) {
                MiuiVoipSettings.setVoipEnabled(true);
                EngineFactory.getInstance().startEngine(1);
            }
        } else {
           // Not activated yet: pick a SIM from the bundle, or the default one, and activate it.
           activateEngine(bundle);
        }
    }

    public void turnOffEngine(Bundle bundle) {
        DebugUtils.addMsg(1, "turnOffEngine");

        // Clearing agreement stops tryActivateEngine's user-agreed path and checkLogoutedStatus
        // from reactivating; the last-number path in tryActivateEngine does not read this flag.
        MiuiVoipSettings.EngineSettings.setUserAgreeEnableVoip(false);
        MiuiVoipSettings.setVoipEnabled(false);
        EngineFactory.getInstance().destroyEngines();
    }

    /**
     * Enables voip when the activated features include the voip flag.
     * @param bundle
     */
    public void saveActivatedInfo(Bundle bundle) {
        // A missing key reads as 0, so no bit matches. Example: 18 (0x12) & 0x10 = 16, so
        // agreement is set and 18 is kept; 2 & 0x10 = 0, so nothing changes.
        int activateFrom = bundle.getInt("extra_activate_feature_indices");
        if ((activateFrom & 0x10) == 16) {
            Log.i(TAG, "saveActivatedInfo enable voip: " + activateFrom);
            MiuiVoipSettings.EngineSettings.setUserAgreeEnableVoip(true);
            mActivateFrom = activateFrom;
        }
    }

    public void activateComplete(Bundle bundle) {
        // A missing status counts as failure, which destroys the engines.
        boolean activateStatus = bundle.getBoolean("extra_activate_status", false);
        Log.i(TAG, "activateComplete : " + activateStatus);

        // Feature bits apply to one activation only and are cleared whether it succeeded or not.
        mActivateFrom = -1;

        if (!activateStatus) {
            EngineFactory.getInstance().destroyEngines();
        }
    }

    public void tryActivateEngine(Bundle bundle) {
        boolean isVoipActivated = MiuiVoipSettings.isVoipActivated();
        boolean isActivating = EngineFactory.getInstance().isActivating();
        // Skips entirely when VoIP is already activated or an engine activation is in progress, so
        // a second activation is not started on top of one.
        if (!isVoipActivated && !isActivating) {
            String lastOkNumber = MiuiVoipSettings.EngineSettings.getLastActivatedNumber();
            boolean isMSim = SimStatusUtils.isMSim();

            boolean isUserAgreeEnableVoip = MiuiVoipSettings.EngineSettings.isUserAgreeEnableVoip();
            Log.i(TAG, "tryActivateEngine userAgree: " + isUserAgreeEnableVoip + " lastNum: " +
                    PhoneNumberUtils.maskPhoneNumber(lastOkNumber)
                    + " isMSim : " + isMSim
            );

            // First path: the last number that activated still belongs to a present SIM, so it is
            // reused with source -2, whether or not the user agreed.
            if (SimStatusManager.getInstance().containsActivatedNumber(lastOkNumber)) {
                Log.i(TAG, "activate by last number");
                DebugUtils.addMsg(1, "activate by last number");

                MiuiVoipSettings.EngineSettings.setActivatedNumber(lastOkNumber);
                EngineFactory.getInstance().activateEngine(1,
                        new ActivateCallback(1, -2, ""));
                return;
            }

            // Second path needs user agreement, no SIM activation in progress and at least one
            // activated SIM number.
            if (isUserAgreeEnableVoip && !SimStatusManager.getInstance().isActivating() && SimStatusManager.getInstance().hasActivatedNumber()) {
                List<String> numbers = SimStatusManager.getInstance().getActivatedNumbers();
                Log.i(TAG, "activate by miui : " + numbers.size());
                String finalActivateNumber = SimStatusManager.getInstance().getDefaultActivatedNumber();

                // Example on multi-SIM with no preferred voice number and two numbers: the call
                // log picks a master index, and that SIM's number replaces the default only if it
                // is not empty.
                if (isMSim) {
                    //MSIM使用上一次语音电话对应的号码激活voip
                    String prefVoiceNumber = SimStatusManager.getInstance().getPreferredVoiceNumber();
                    if (!TextUtils.isEmpty(prefVoiceNumber)) {
                        Log.i(TAG, "activate by preVoiceNumber");
                        DebugUtils.addMsg(1, "activate by preVoiceNumber");
                        finalActivateNumber = prefVoiceNumber;
                    } else if (numbers.size() > 1) {
                        //通过通话记录是否有同库号码来激活
                        int masterIndex = ContactUtils.getMasterSimIndexByCallLog(numbers);

                        String sameContactNumber = SimStatusManager.getInstance().getSimNumber(masterIndex);
                        if (!TextUtils.isEmpty(sameContactNumber)) {
                            Log.i(TAG, "activate by call log");
                            DebugUtils.addMsg(1, "activate by call log");
                            finalActivateNumber = sameContactNumber;
                        }
                    }
                }

                // The chosen number is stored before activation starts, and the source bits from
                // saveActivatedInfo (or -1) go into the callback.
                MiuiVoipSettings.EngineSettings.setActivatedNumber(finalActivateNumber);
                EngineFactory.getInstance().activateEngine(1,
                        new ActivateCallback(1, mActivateFrom, ""));
                return;
            }

            // Neither path applied, and nothing here schedules a retry.
            Log.i(TAG, "tryActivateEngine failed");
        } else {
            Log.i(TAG, "tryActivateEngine failed by voipActivated: " + isVoipActivated + " activating: " + isActivating);
        }
    }

    public void activateEngine(Bundle bundle) {
        int activateFrom = -1;
        // Defaults to the SIM chosen by SimStatusManager; a non-null bundle can override the
        // index, source and message.
        int activateSimIndex = SimStatusManager.getInstance().getDefaultActivatedSimIndex();
        String activateMsg = "";

        if (bundle != null) {
            activateFrom = bundle.getInt("extra_turn_on_voip_from", -1);
            activateSimIndex = bundle.getInt("extra_activate_sim_index", activateSimIndex);
            activateMsg = bundle.getString("extra_turn_on_voip_msg", "");
        }

        // A null status, or one whose number is not a normal number with country code, leads to
        // SIM activation below instead of engine activation.
        SimStatus simStatus = SimStatusManager.getInstance().getSimStatus(activateSimIndex);

        Log.i(TAG, "activateEngine bundle: " + bundle + " activateSimIndex: " + activateSimIndex
                + " simStatus: " + simStatus);

        if (simStatus != null && simStatus.isActivated()) {
            Log.i(TAG, "turnOnEngine#activateEngine activateFrom: " + activateFrom + " activateMsg: " + activateMsg);
            DebugUtils.addMsg(1, "activateEngine : " + activateSimIndex);
            MiuiVoipSettings.EngineSettings.setActivatedNumber(simStatus.getNumber());
            EngineFactory.getInstance().activateEngine(1,
                    new ActivateCallback(1, activateFrom, activateMsg));
        } else if (activateSimIndex != -1) {
            Log.i(TAG, "turnOnEngine#activateSim activateFrom: " + activateFrom + " activateSimIndex: " + activateSimIndex
                    + " activateMsg: " + activateMsg);
            DebugUtils.addMsg(1, "activateSim : " + activateSimIndex);

            ActivateManager.get(GlobalManager.getAppContext()).startActivateSim(activateSimIndex,
                    2, null, null, 16, true);
            EngineEventManager.getInstance().setActivateCallBack(activateSimIndex);
        } else {
            // Index -1 means no SIM could be chosen, and only an error is logged.
            Log.e(TAG, "turnOnEngine#activateSim activateFrom: " + activateFrom + " activateSimIndex: " + activateSimIndex
                    + " activateMsg: " + activateMsg);
        }
    }

    public void checkActivatedStatus(Bundle bundle) {
        boolean isVoipActivated = MiuiVoipSettings.isVoipActivated();
        boolean isActivating = EngineFactory.getInstance().isActivating();
        boolean enginesRunning = EngineFactory.getInstance().isEnginesRunning();

        // Checks only an activated, running engine with no activation in progress;
        // getCurrentEngine() is called only inside this branch.
        if (isVoipActivated && !isActivating && enginesRunning) {

            boolean validNumberActivated = PhoneNumberUtils.isNormalNumberWithCountryCode(MiuiVoipSettings.EngineSettings.getActivatedNumber());
            boolean hasVoipActivatedNumbers = SimStatusManager.getInstance().hasVoipActivatedNumbers();
            boolean imsiChanged = SimStatusUtils.isActivatedIMSIChanged();
            boolean tokenValid = EngineFactory.getInstance().getCurrentEngine().getAccount().isTokenValid();
            Log.i(TAG, "checkActivatedStatus  hasVoipActivatedNumbers: " + hasVoipActivatedNumbers
                    + " imsiChanged: " + imsiChanged
                    + " tokenValid: " + tokenValid
            );

            // Example: IMSI changed, no VoIP-activated numbers, valid token and number: logout and
            // destroy run, but no retry is scheduled. An invalid token also schedules a retry.
            if (!validNumberActivated || !tokenValid || (imsiChanged && !hasVoipActivatedNumbers)) {
                // token or phone number is invalid, or the IMSI changed without an activated number
                Log.i(TAG, "checkActivatedStatus:  simStatus inconsistent || token invalid");
                AnalyticsManager.COMMAND.doActivateAccount(true, 1, -3, "logout");
                EngineFactory.getInstance().logoutEngines();
                EngineFactory.getInstance().destroyEngines();

                if (!tokenValid || !validNumberActivated ) {
                    // Retry activation a minute later; the IMSI-only case gets no retry.
                    EngineEventManager.getInstance().postDelay(new EngineEvent("event_try_activate_engine"), 60000);
                }
            }

        } else {
            Log.i(TAG, "checkActivatedStatus failed by voipActivated: " + isVoipActivated + " activating: " + isActivating
                    + " enginesRunning: " + enginesRunning);
        }
    }

    /**
     * 检查logout状态，如果是logout，尝试激活
     */
    public void checkLogoutedStatus() {
        boolean enginesRunning = EngineFactory.getInstance().isEnginesRunning();
        if (enginesRunning) {
            boolean isLogouted = EngineFactory.getInstance().getCurrentEngine().getAccount().isLogouted();
            // mLastCheckLogoutedTime starts at 0, so the first check passes once elapsedRealtime
            // reaches 60000 ms; abs keeps the difference non-negative.
            long passTime = Math.abs(SystemClock.elapsedRealtime() - mLastCheckLogoutedTime);
            // at most one check per minute
            if (isLogouted && (passTime >= 60000L)) {
                // The timestamp moves only when a logged-out state is handled, so calls while
                // logged in are not throttled.
                mLastCheckLogoutedTime = SystemClock.elapsedRealtime();
                Log.i(TAG, "checkLogoutedStatus passTime: " + passTime);
                boolean isVoipActivated = MiuiVoipSettings.isVoipActivated();
                boolean isActivating = EngineFactory.getInstance().isActivating();
                boolean isUserAgreeEnableVoip = MiuiVoipSettings.EngineSettings.isUserAgreeEnableVoip();

                // Reactivation needs user agreement and no activation in progress; the SIM refresh
                // is posted ahead of the activation attempt.
                if (!isVoipActivated && !isActivating && isUserAgreeEnableVoip) {
                    Log.i(TAG, "checkActivatedStatus userAgreeEnableVoip but !voipActivated");
                    EngineEventManager.getInstance().post(new EngineEvent("event_update_sim_status"));
                    EngineEventManager.getInstance().post(new EngineEvent("event_try_activate_engine"));
                }
            }
        }
    }
}
