/*
 * Hosts the VoIP contact list. On creation it initialises the VoipContactStatusManager singleton,
 * reuses or adds a VoipContactListFragment in R.id.fragment_container, and sets the action bar
 * background. Closing the activity plays a custom exit animation.
 */
package com.miui.voip.contact;

import android.app.ActionBar;
import android.os.Bundle;

import com.miui.voip.R;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.activity.BaseMiuiActivity;

public class VOIPContactListActivity extends BaseMiuiActivity {
    private static final String TAG = LogUtils.getContactTag(VOIPContactListActivity.class);
    private VoipContactListFragment mListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voip_contact_activity);
        // VoipContactAdapter.bindDialView calls loadStatus on this same singleton for every bound
        // row.
        VoipContactStatusManager.getInstance().init();
        mListFragment = (VoipContactListFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // added only when none is found; adding one every time would stack duplicates.
        if (mListFragment == null) {
            mListFragment = new VoipContactListFragment();
            getFragmentManager().beginTransaction().add(R.id.fragment_container, mListFragment).commit();
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_contact_list_bg));
        }
    }

    @Override
    protected String getTag() {
        return VOIPContactListActivity.class.getSimpleName();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so these animations replace the default closing transition.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }
}
