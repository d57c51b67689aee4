/*
 * Lets the user pick which SIM's phone number to activate VoIP with, then waits for the result.
 * onCreate registers an ACTIVATE_COMPLETE receiver before showing a dialog that lists the
 * multi-SIM numbers. Confirming stores the chosen number, clears the VoIP enabled and activated
 * flags, shows a progress dialog, and broadcasts REACTIVATE_VOIP with the SIM index. When the
 * completion broadcast arrives, the activity dismisses the progress dialog, shows a success or
 * failure toast and finishes. Cancelling the dialog finishes it without activating.
 */
package com.miui.voip.engine.activate;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Toast;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.engine.manager.SimStatusUtils;
import com.miui.voip.service.RemoteEngineManager;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voiptalk.activity.BaseActivity;

import java.util.List;

import miui.app.ProgressDialog;

public class ActivateSelectActivity extends BaseActivity {
    private static final String TAG = LogUtils.getEngineTag(ActivateSelectActivity.class);

    /**
     * Kept as a plain Adapter, and cast back to MultiNumberAdapter to read the selected row.
     */
    private Adapter mListAdapter;
    private ActivateCompleteReceiver mActivateCompleteReceiver;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the default slot until the user confirms a choice.
     */
    private int mSimIndex = SimStatusUtils.DEFAULT_SLOT_ID;

    @Override
    protected String getTag() {
        return ActivateSelectActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the dialog appears, so a completion broadcast sent while the dialog is
        // open is not missed.
        registerActivateCompleteReceiver();
        showDialog();
    }

    private void showDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.voip_activate, null);

        // The list index of each number is used as the SIM index sent in the reactivate broadcast.
        List<String> multiNumbers = RemoteEngineManager.getInstance().getMSimPhoneNumbers();

        ListView listview = (ListView) contentView.findViewById(R.id.voip_call_alert_list);
        MultiNumberAdapter adapter = new MultiNumberAdapter(this, multiNumbers);
        listview.setAdapter(adapter);
        mListAdapter = adapter;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.mx_choose_sim_dlg_title)).
                setView(contentView).
                setPositiveButton(R.string.mx_btn_enable_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        positiveButtonClicked();
                    }
                }).
                setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).create().show();
    }

    private void activateComplete(boolean success) {
        Log.i(TAG, "activateComplete: " + success);
        // The broadcast can arrive after the user has left or the activity has closed. Touching
        // dialogs or finishing again at that point is skipped.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        Toast.makeText(this, getResources().getString(
                success?R.string.engine_activate_successfully:R.string.engine_activate_unsuccessfully),
                Toast.LENGTH_SHORT).show();
        finish();
    }

    private void positiveButtonClicked() {
        // Indeterminate and not cancelable, so the user can only leave through the completion
        // broadcast that finishes the activity.
        mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.engine_activating), true, false);
        if (mListAdapter != null) {
            int simIndex = ((MultiNumberAdapter)mListAdapter).getSelectedIndex();
            // The selected index doubles as the list position, so the number stored is the one on
            // the chosen row.
            String number = (String)mListAdapter.getItem(simIndex);
            MiuiVoipSettings.EngineSettings.setActivatedNumber(number);
            mSimIndex = simIndex;

            Log.i(TAG, "activate simIndex: " + mSimIndex);

            // MIUI voip is disabled now.
            MiuiVoipSettings.setVoipActivated(false);
            MiuiVoipSettings.setVoipEnabled(false);

            // The chosen SIM index travels with this broadcast. The answer comes back through
            // ActivateCompleteReceiver.
            Intent intent = new Intent("com.miui.voip.action.REACTIVATE_VOIP");
            intent.putExtra("extra_activate_sim_index", mSimIndex);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here so the receiver does not outlive the activity that onCreate registered
        // it for.
        unregisterActivateCompleteReceiver();
        DebugUtils.watch(this);
    }

    private void registerActivateCompleteReceiver() {
        if (mActivateCompleteReceiver == null) {
            mActivateCompleteReceiver = new ActivateCompleteReceiver();
            IntentFilter intentFilter = new IntentFilter("com.miui.voip.action.ACTIVATE_COMPLETE");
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
            // A missing extra is read as failure.
            boolean success = intent.getBooleanExtra("extra_activate_status", false);
            activateComplete(success);
        }
    }
}
