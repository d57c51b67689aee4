package com.miui.voiptalk.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.miui.voip.R;
import com.miui.voip.call.fragment.AnswerFragment;
import com.miui.voip.call.fragment.CallButtonFragment;
import com.miui.voip.call.fragment.CallContentFragment;
import com.miui.voip.call.fragment.VideoFragment;
import com.miui.voip.utils.LogUtils;

/**
 * The call screen: the call content, the in-call buttons, the answer panel and, for a video call,
 * the video views, each a fragment in its container of activity_call. The fragments follow the
 * call through InCallPresenter; this activity tells the presenter when it exists and shows.
 * In a video call, the content and the buttons hide once the call is active and a tap on the
 * video shows or hides them.
 */
public class VoipCallActivity extends BaseActivity {
    private static final String TAG = LogUtils.getCallUITag(VoipCallActivity.class);

    private CallButtonFragment mCallButtonFragment;
    private CallContentFragment mCallContentFragment;
    private boolean mShowDetails = true;
    private boolean mDetailsDismissed = false;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_call);

        FragmentManager fm = getFragmentManager();
        mCallButtonFragment = (CallButtonFragment) fm.findFragmentById(R.id.call_button_fragment);
        mCallContentFragment = (CallContentFragment) fm.findFragmentById(R.id.call_content_fragment);
        if (mCallButtonFragment == null) {
            mCallButtonFragment = new CallButtonFragment();
            mCallContentFragment = new CallContentFragment();
            FragmentTransaction ft = fm.beginTransaction();
            // The video views, which turn the camera on, are only for a video call.
            if (InCallPresenter.getInstance().isVideoCall()) {
                ft.add(R.id.video_fragment, new VideoFragment());
            } else {
                findViewById(R.id.video_fragment).setVisibility(View.GONE);
            }
            ft.add(R.id.call_content_fragment, mCallContentFragment);
            ft.add(R.id.call_button_fragment, mCallButtonFragment);
            ft.add(R.id.answer_fragment, new AnswerFragment());
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        InCallPresenter.getInstance().setVoipCallUiOnBack(false);
        InCallPresenter.getInstance().setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InCallPresenter.getInstance().onUiShowing(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InCallPresenter.getInstance().onUiShowing(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Left while the call goes on: the call continues in the background.
        InCallPresenter.getInstance().setVoipCallUiOnBack(InCallPresenter.getInstance().existLiveCall());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InCallPresenter.getInstance().setVoipCallUiOnBack(false);
        InCallPresenter.getInstance().setActivity(null);
        InCallPresenter.getInstance().tearDown();
    }

    public boolean shouldShowDetails() {
        return mShowDetails;
    }

    public void onSurfaceViewClicked() {
        if (InCallPresenter.getInstance().getInCallState() == InCallPresenter.InCallState.INCALL) {
            showDetails(!mShowDetails);
        }
    }

    /**
     * Hides the details when the video call becomes active; once a call.
     */
    public void dismissCallDetailsWhenActive() {
        if (!mDetailsDismissed
                && InCallPresenter.getInstance().getInCallState() == InCallPresenter.InCallState.INCALL) {
            mDetailsDismissed = true;
            showDetails(false);
        }
    }

    private void showDetails(boolean show) {
        mShowDetails = show;
        if (mCallButtonFragment != null && mCallButtonFragment.isUIReady()) {
            mCallButtonFragment.showUI(show);
        }
        if (mCallContentFragment != null && mCallContentFragment.isUIReady()) {
            mCallContentFragment.showUI(show);
        }
    }
}
