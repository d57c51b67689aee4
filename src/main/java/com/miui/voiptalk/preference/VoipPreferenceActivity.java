/*
 * Routing activity with no screen of its own: if VoIP is already activated it opens the settings
 * screen, otherwise it asks VoipUtils to turn VoIP on. Either way it finishes at once. onDestroy
 * passes the instance to DebugUtils.watch.
 */
package com.miui.voiptalk.preference;

import android.content.Intent;
import android.os.Bundle;

import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.VoipUtils;
import com.miui.voiptalk.activity.BaseActivity;

public class VoipPreferenceActivity extends BaseActivity {
    private static final String TAG = VoipPreferenceActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MiuiVoipSettings.isVoipActivated()) {
            Intent intent = new Intent(this, VoipSettingActivity.class);
            startActivity(intent);
        } else {
            VoipUtils.turnOnVoip(this, 1);
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugUtils.watch(this);
    }

    @Override
    protected String getTag() {
        return VoipPreferenceActivity.class.getSimpleName();
    }
}
