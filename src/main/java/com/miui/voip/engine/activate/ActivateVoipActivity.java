/*
 * Shows a screen where the user confirms turning on VoIP, then waits for the result and routes
 * onward. onCreate registers this activity with EventBus and a receiver for the ACTIVATE_COMPLETE
 * broadcast, reads the caller's origin code and message from the launching intent, and builds the
 * views. turnOnVoip sends REACTIVATE_VOIP or TURN_ON_VOIP and puts the button into its activating
 * state. The result comes back through the receiver, or through a 3-second delayed call when VoIP
 * was already activated, and activateComplete acts on it. updateEnableVoipBtn is the one place
 * that sets the button, label and spinner state, and onDestroy undoes both registrations.
 */
package com.miui.voip.engine.activate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.event.EngineEvent;
import com.miui.voip.service.RemoteEngineManager;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.LiscenseUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.NetworkUtils;
import com.miui.voip.utils.ThreadUtils;
import com.miui.voip.utils.VoipUtils;
import com.miui.voiptalk.activity.BaseMiuiActivity;
import com.miui.voiptalk.preference.VoipSettingActivity;

import de.greenrobot.event.EventBus;

public class ActivateVoipActivity extends BaseMiuiActivity {
    private static final String TAG = ActivateVoipActivity.class.getSimpleName();

    private Button mEnableVoipBtn;
    private TextView mEnableVoipTxt;
    private ImageView mEnableVoipProgress;
    private TextView mDescView;
    /**
     * Origin code from the launch intent: -1 means none was given, 1 leads to the settings screen
     * after success, and any other value is passed to the contacts view.
     */
    private int mFrom = -1;
    /**
     * initData overwrites this with getStringExtra, which yields null rather than "" when the
     * extra is absent.
     */
    private String mActivateMsg = "";

    private ActivateCompleteReceiver mActivateCompleteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both registrations run before initView, so an event can come before the views exist; the
        // null check on mEnableVoipBtn in updateEnableVoipBtn makes such an early call do nothing.
        EventBus.getDefault().register(this);
        registerActivateCompleteReceiver();
        initData();
        initView();
    }

    private void initData() {
        mFrom = getIntent().getIntExtra("extra_turn_on_voip_from", -1);
        mActivateMsg = getIntent().getStringExtra("extra_turn_on_voip_msg");
    }

    private void initView() {
        setContentView(R.layout.activity_activate_voip);
        mEnableVoipBtn = (Button) findViewById(R.id.enable_voip_btn);
        mEnableVoipTxt = (TextView) findViewById(R.id.enable_voip_txt);
        mEnableVoipProgress = (ImageView) findViewById(R.id.enable_voip_progress);
        // Starts idle: the button is enabled only when a SIM is inserted and the network is
        // reachable.
        updateEnableVoipBtn(false);
        mDescView = (TextView) findViewById(R.id.desc);
        LiscenseUtils.setLicense(this, mDescView);
    }

    /**
     * Takes a View only to serve as a click handler; the argument is unused. Consent is stored
     * first. If VoIP is not yet activated, the origin and message are forwarded with
     * REACTIVATE_VOIP and the result is expected from the ACTIVATE_COMPLETE receiver.
     */
    public void turnOnVoip(View view) {
        Log.i(TAG, "turnOnVoip");
        MiuiVoipSettings.EngineSettings.setUserAgreeEnableVoip(true);
        if (!MiuiVoipSettings.isVoipActivated()) {
            Intent intent =  new Intent("com.miui.voip.action.REACTIVATE_VOIP");
            intent.putExtra("extra_turn_on_voip_from",mFrom);
            intent.putExtra("extra_turn_on_voip_msg",mActivateMsg);

            sendBroadcast(intent);
        } else {
            Intent intent = new Intent("com.miui.voip.action.TURN_ON_VOIP");
            sendBroadcast(intent);
            // On the already-activated path no completion broadcast is awaited; success is
            // reported unconditionally after 3000 ms.
            ThreadUtils.postDelayOnUI(new Runnable() {
                @Override
                public void run() {
                    activateComplete(true);
                }
            }, 3000);
        }
        // Runs on both branches, right away, so the button is disabled and the spinner shown until
        // activateComplete resets it.
        updateEnableVoipBtn(true);
    }

    /**
     * The delayed runnable or the broadcast can arrive after the screen is closing, so nothing
     * happens then. On success, mFrom 1 opens settings, any other value except -1 opens contacts,
     * and -1 just finishes. On failure the screen stays open with the button restored.
     */
    private void activateComplete(boolean success) {
        Log.i(TAG, "activateComplete: " + success);
        if(isDestroyed() || isFinishing()) {
        } else {
            Toast.makeText(this, getResources().getString(success ? R.string.engine_activate_successfully : R.string.engine_activate_unsuccessfully), Toast.LENGTH_SHORT).show();
            if (success) {
                if(mFrom == 1) {
                    Intent intent = new Intent(this, VoipSettingActivity.class);
                    startActivity(intent);
                }else if(mFrom != -1){
                    VoipUtils.showVoipContacts(this,mFrom);
                }
                finish();
            } else {
                updateEnableVoipBtn(false);
            }
        }
    }

    /**
     * The enabled state depends on SIM presence, so the button is recomputed when the local
     * service connects or SIM status finishes loading; passing false also clears any spinner.
     */
    public void onEventMainThread(EngineEvent engineEvent) {
        if ("event_local_service_connected".equals(engineEvent.getMsg()) || "event_load_sim_status_complete".equals(engineEvent.getMsg())) {
            updateEnableVoipBtn(false);
        }
    }

    /**
     * Enabled = SIM inserted AND network accessible AND not activating. For example, with a SIM,
     * network up and activating true, the button is disabled, the label reads "activating" and the
     * spinner rotates.
     */
    private void updateEnableVoipBtn(boolean activating) {
        if (mEnableVoipBtn != null) {
            mEnableVoipBtn.setEnabled(RemoteEngineManager.getInstance().hasSimInserted() && NetworkUtils.isNetAccessible() && !activating);
            mEnableVoipTxt.setText(activating ? R.string.activating : R.string.confirm_activation);
            if(activating) {
                mEnableVoipProgress.setVisibility(View.VISIBLE);
                mEnableVoipProgress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely));
            } else {
                mEnableVoipProgress.clearAnimation();
                mEnableVoipProgress.setVisibility(View.GONE);
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the indefinite rotation started in updateEnableVoipBtn.
        mEnableVoipProgress.clearAnimation();
        EventBus.getDefault().unregister(this);
        unregisterActivateCompleteReceiver();
        DebugUtils.watch(this);
    }


    /**
     * The null check keeps a second call from registering a second receiver.
     */
    private void registerActivateCompleteReceiver() {
        if (mActivateCompleteReceiver == null) {
            mActivateCompleteReceiver = new ActivateCompleteReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.miui.voip.action.ACTIVATE_COMPLETE");
            registerReceiver(mActivateCompleteReceiver, intentFilter);
        }
    }

    private void unregisterActivateCompleteReceiver() {
        if (mActivateCompleteReceiver != null) {
            unregisterReceiver(mActivateCompleteReceiver);
        }
    }

    private class ActivateCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra counts as failure.
            boolean success = intent.getBooleanExtra("extra_activate_status", false);
            activateComplete(success);
        }
    };

    @Override
    protected String getTag() {
        return ActivateVoipActivity.class.getSimpleName();
    }
}
