/*
 * Opens without its own UI and routes a "turn on VoIP" entry point. It reads where the launch came
 * from and reports a push-message click if there was one. It then either shows the VoIP contacts
 * or starts the turn-on flow, depending on whether VoIP is already enabled, and finishes itself at
 * once.
 */
package com.miui.voip.engine.activate;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.manager.VoipPushManager;
import com.miui.voip.utils.DebugUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.VoipUtils;
import com.miui.voiptalk.activity.BaseActivity;

public class ActivateRouterActivity extends BaseActivity {
    private static final String TAG = LogUtils.getEngineTag(ActivateRouterActivity.class);

    @Override
    protected String getTag() {
        return ActivateRouterActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks a launch without the extra. Any launch carrying a URI scheme overrides it with
        // 7.
        int from = getIntent().getIntExtra("extra_turn_on_voip_from", -1);
        if (!TextUtils.isEmpty(getIntent().getScheme())) {
            from = 7;
        }
        String messageId = getIntent().getStringExtra("extra_push_message_id");
        if (!TextUtils.isEmpty(messageId)) {
            VoipPushManager.getInstance().reportMessageClicked(messageId);
        }
        // Logs both the activated and enabled flags with the click, though only the enabled flag
        // picks the route below.
        AnalyticsManager.COMMAND.doClickActivateRouterActivity(from, "activate: " + MiuiVoipSettings.isVoipActivated() + " enabled: " + MiuiVoipSettings.isVoipEnabled());
        if (MiuiVoipSettings.isVoipEnabled()) {
            VoipUtils.showVoipContacts(this, from);
        } else {
            VoipUtils.turnOnVoip(this, from, getIntent().getStringExtra("extra_turn_on_voip_msg"));
        }
        // Finishes in onCreate, so nothing of this activity stays on the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugUtils.watch(this);
    }
}
