/*
 * Handles queued requests to place a VoIP call. onHandleIntent acts only on the MAKE_VOIP_CALL
 * action, which is the one CallUtils.dialVoipPhone builds. It first runs isReady's chain of
 * checks, then clears any missed-call notification named in the extras. Last, it hands the extras
 * and the activated number to CallCommand. As an IntentService, it handles each intent on one
 * worker thread, one at a time.
 */
package com.miui.voip.call.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.manager.CallCommand;
import com.miui.voip.call.utils.CallUtils;
import com.miui.voip.manager.VoipNotificationMgr;
import com.miui.voip.utils.ContactUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.NetworkUtils;
import com.miui.voip.utils.ToastUtils;
import com.miui.voiptalk.activity.InCallPresenter;

public class MakeCallService extends IntentService {

    private static final String TAG = LogUtils.getCallTag(MakeCallService.class);

    public static final String EXTRA_MISSED_CALL_NUMBER = "extra_missed_call_number";
    public static final String EXTRA_MISSED_CALL_ID = "extra_missed_call_id";

    public MakeCallService() {
        super("MakeCallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.miui.voip.action.MAKE_VOIP_CALL".equals(intent.getAction())) {
            // The readiness check comes first, so a refused call leaves its missed-call
            // notification in place.
            if(!isReady(intent))  return;
            Log.i(TAG, "handleIntent MAKE_VOIP_CALL_ACTION");
            clearMissedCallNotification(intent);
            startMakeCallCommand(intent);
        }
    }

    /**
     * The checks run in a fixed order and the first failure decides the result. Only an ongoing
     * phone call, an unreachable network or a live VoIP call show a toast. A disabled engine, a
     * missing activated number or an empty number list are only logged.
     */
    private boolean isReady(Intent intent) {
        boolean ready = true;
        if (!MiuiVoipSettings.isVoipEnabled()) {
            Log.v(TAG, "voip: engine not enabled");
            ready = false;
        } else if(CallUtils.isInPhoneCall()) {
            Log.v(TAG, "voip: already in phone call!");
            ToastUtils.showToastActivity(GlobalManager.getAppContext(),
                    GlobalManager.getString(R.string.voip_gsm_online));
            ready = false;
        } else if(TextUtils.isEmpty(MiuiVoipSettings.EngineSettings.getActivatedNumber())) {
            Log.e(TAG, "voip: activated number is empty");
            ready = false;
        } else {
            String[] number = intent.getStringArrayExtra("extra_numbers");
            // Only a null or zero-length array is refused; an array that holds empty strings
            // passes this check.
            if (number == null || number.length < 1) {
                Log.e(TAG, "call number is empty, and don't make call");
                ready = false;
            } else {
                if(!NetworkUtils.isNetAccessible()) {
                    Log.e(TAG, "Net connect fails : "+NetworkUtils.getNetState());
                    ToastUtils.showToastActivity(GlobalManager.getAppContext(),
                            GlobalManager.getString(R.string.net_connect_fails));
                    ready = false;
                } else {
                    if(InCallPresenter.getInstance().existLiveCall()) {
                        Log.e(TAG, "voip is in call, and don't make call");
                        ToastUtils.showToastActivity(GlobalManager.getAppContext(),
                                GlobalManager.getString(R.string.voip_incall));
                        ready = false;
                    }
                }
            }
        }
        return ready;
    }

    private void clearMissedCallNotification(Intent intent) {
        // An id of 0 counts as absent, and both a non-zero id and a non-empty number are needed
        // before the notification is cleared.
        if (intent.hasExtra(EXTRA_MISSED_CALL_ID)) {
            final int missedId = intent.getIntExtra(EXTRA_MISSED_CALL_ID, 0);
            final String missedNumber = intent.getStringExtra(EXTRA_MISSED_CALL_NUMBER);
            if (missedId != 0 && !TextUtils.isEmpty(missedNumber)) {
                VoipNotificationMgr.clearMissedCallNotification(MakeCallService.this,
                        missedId, missedNumber);
            }
        }
    }

    private void startMakeCallCommand(Intent intent) {
        // Missing extras fall back to a contact id of -1, a call type of 0 and a source of -1.
        final long contactId = intent.getLongExtra("extra_contact_id", -1L);
        final String name = intent.getStringExtra("extra_contact_name");
        final int callType = intent.getIntExtra("extra_call_type", 0);
        final int from = intent.getIntExtra("extra_make_voip_call_from", -1);

        String[] numbers = intent.getStringArrayExtra("extra_numbers");
        // The normalized list is copied back into an array; toArray with a zero-length array
        // allocates one of the right size.
        numbers = ContactUtils.getNormalizedNumbers(numbers).toArray(new String[0]);

        String activatedNumber = MiuiVoipSettings.EngineSettings.getActivatedNumber();

        CallCommand.getInstance().makeCall(activatedNumber, numbers, name,
                contactId, callType, from);
    }

}
