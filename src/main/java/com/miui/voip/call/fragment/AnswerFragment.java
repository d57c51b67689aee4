/*
 * Shows the incoming-call screen with reject and answer buttons that the user drags up a sliding
 * panel, and answers or rejects through CallCommand when a drag reaches the expanded position.
 * initUI syncs with the presenter's current call and registers for state and incoming-call
 * callbacks. processIncomingCall skips repeated or empty session ids, picks the voice or video
 * answer button, fills three parallel lists and shows the UI. Showing plays a translate-in
 * animation per button; a delayed handler message then starts the bounce animations, which
 * AnimatorObservable callbacks pause and resume. The button at index i in mBounceList pairs with
 * the arrow at index i in mArrowList.
 */
package com.miui.voip.call.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.manager.CallCommand;
import com.miui.voip.call.model.ICall;
import com.miui.voip.call.view.AnimatorObservable;
import com.miui.voip.call.view.ArrowImageView;
import com.miui.voip.call.view.CircleImageView;
import com.miui.voip.call.view.OnAnimatorChanged;
import com.miui.voip.call.view.SlidingUpPanelLayout;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.activity.InCallPresenter;

import java.util.ArrayList;

import miui.maml.animation.interpolater.ElasticEaseOutInterpolater;

public class AnswerFragment extends BaseCallFragment implements OnAnimatorChanged,
        SlidingUpPanelLayout.PanelSlideListener, InCallPresenter.InCallStateListener,
        InCallPresenter.IncomingCallListener {

    private static final String TAG = LogUtils.getCallUITag(AnswerFragment.class);
    /**
     * Message code posted after the translate-in set ends; the handler starts the bounce
     * animations when it arrives.
     */
    private static final int INCOMING_PLAY_BOUNCE_ANIMATOR = 100;
    public static final int BOUNCE_ANI_TIME = 350;
    public static final int TRANSLATE_ANI_TIME = 500;
    /**
     * When mBounceList does not hold exactly this many buttons, each index passed to
     * getBounceAnimatorSet is shifted up by one.
     */
    public static final int OPERATE_NORMAL_NUMBER = 2;

    /**
     * Used both as the reject button's start delay and as the pause between the end of
     * translate-in and the start of bouncing.
     */
    private static final int REJECT_START_DELAY = 300;
    private static final int ANSWER_START_DELAY = 0;
    /**
     * Starting Y translation of each button in the translate-in animation, applied directly as a
     * pixel offset below its resting place.
     */
    private static final int TRANSLATE_DISTANCE_BASE = 279;

    private View mRootView;
    private TextView mNameTextView;
    private TextView mTipTextView;
    private LinearLayout mOperateLayout;

    private View mAnswerOperView;
    private CircleImageView mRejectImg;
    private TextView mRejectText;
    private CircleImageView mAnswerVoiceImg;
    private CircleImageView mAnswerVideoImg;
    private TextView mAnswerText;
    private ArrowImageView mRejectArrow;
    private ArrowImageView mAnswerVoiceArrow;
    private ArrowImageView mAnswerVideoArrow;
    private LinearLayout mAnswerVoiceLayout;
    private LinearLayout mAnswerVideoLayout;

    /**
     * Per-button overshoot heights: during translate-in a button rises to minus this value before
     * settling back to 0.
     */
    private int mCircleImageAnswerHeight;
    private int mCircleImageRejectHeight;
    private int mCircleImageMessageHeight;

    private SlidingUpPanelLayout mSlidingUpLayout;
    /**
     * Parallel lists rebuilt for each call: index 0 is the reject control and index 1 is the
     * active answer control.
     */
    private ArrayList<CircleImageView> mBounceList = new ArrayList<CircleImageView>();
    private ArrayList<ImageView> mArrowList = new ArrayList<ImageView>();
    private ArrayList<TextView> mTextList = new ArrayList<TextView>();
    /**
     * The running translate-in set; stopOperateBounceAnimator ends it and clears the reference.
     */
    private AnimatorSet mOperateAnimatorSet;
    private ICall mCall;
    private boolean mIsVideoCall = false;

    /**
     * session id of the last incoming call shown
     */
    private String mCallSessionId = ""; // the last call

    /**
     * we use delay to play animation, so need a handler process
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // INCOMING_PLAY_BOUNCE_ANIMATOR is the only message this handler acts on; any other
            // code is ignored.
            switch (msg.what) {
                case INCOMING_PLAY_BOUNCE_ANIMATOR:
                    playOperateBounceAnimator();
                    break;
            }

        }
    };

    /**
     * Registers for global pause and resume of the bounce animations; destroyUI removes the
     * registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        AnimatorObservable.createInstacne().registerListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_answer, container, false);
        mNameTextView = (TextView) mRootView.findViewById(R.id.name);
        mTipTextView = (TextView) mRootView.findViewById(R.id.tips);

        mRejectText = (TextView) mRootView.findViewById(R.id.incoming_reject_text);
        mAnswerText = (TextView) mRootView.findViewById(R.id.incoming_answer_text);

        Resources res = GlobalManager.getResources();

        mCircleImageAnswerHeight = res.getDimensionPixelOffset(R.dimen.incoming_circle_answer_height);
        mCircleImageMessageHeight = res.getDimensionPixelOffset(R.dimen.incoming_circle_message_height);
        mCircleImageRejectHeight = res.getDimensionPixelOffset(R.dimen.incoming_circle_reject_height);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSlidingUpLayout = (SlidingUpPanelLayout)mRootView.findViewById(R.id.sliding_layout);
        // Dragging stays off until a button is pressed; setSlidingView then hands that button to
        // the panel as its drag view.
        mSlidingUpLayout.setSlidingEnabled(false);
        mSlidingUpLayout.setOverlayed(true);
        mSlidingUpLayout.setPanelSlideListener(this);
        // The stub is replaced by the inflated operate layout, and every button, arrow and layout
        // field below is looked up inside that inflated view.
        mAnswerOperView = ((ViewStub)mRootView.findViewById(R.id.answer_oper_layout)).inflate();
        mOperateLayout = (LinearLayout) mAnswerOperView.findViewById(R.id.incoming_operator_layout);
        mRejectImg = (CircleImageView) mAnswerOperView.findViewById(R.id.incoming_reject);
        mAnswerVoiceImg = (CircleImageView) mAnswerOperView.findViewById(R.id.incoming_answer);
        mAnswerVideoImg = (CircleImageView) mAnswerOperView.findViewById(R.id.incoming_answer_video);

        mRejectArrow = (ArrowImageView) mAnswerOperView.findViewById(R.id.incoming_reject_arrow);
        mAnswerVoiceArrow = (ArrowImageView) mAnswerOperView.findViewById(R.id.incoming_answer_arrow);
        mAnswerVideoArrow = (ArrowImageView) mAnswerOperView.findViewById(R.id.incoming_answer_video_arrow);

        mAnswerVoiceLayout = (LinearLayout) mAnswerOperView.findViewById(R.id.incoming_answer_voice_layout);
        mAnswerVideoLayout = (LinearLayout) mAnswerOperView.findViewById(R.id.incoming_answer_video_layout);
    }

    @Override
    public void onDestroyView() {
        if (mRootView != null) {
            mRootView = null;
        }
        super.onDestroyView();
        // Clearing the lists lets configureVideoButton refill them with the views of the next
        // inflated layout.
        mBounceList.clear();
        mArrowList.clear();
        mTextList.clear();
    }

    /**
     * Reject and the active answer control become INVISIBLE so they keep their space, while the
     * other answer type becomes GONE. Animations are stopped first so none makes a button visible
     * again.
     */
    private void hideOperateItems() {
        if (mAnswerOperView != null) {
            stopOperateBounceAnimator();
            mOperateLayout.setVisibility(View.GONE);
            mRejectImg.setVisibility(View.INVISIBLE);
            mRejectArrow.setVisibility(View.INVISIBLE);
            if (mIsVideoCall) {
                mAnswerVideoImg.setVisibility(View.INVISIBLE);
                mAnswerVoiceImg.setVisibility(View.GONE);
                mAnswerVideoArrow.setVisibility(View.INVISIBLE);
                mAnswerVoiceArrow.setVisibility(View.GONE);
            } else {
                mAnswerVideoImg.setVisibility(View.GONE);
                mAnswerVoiceImg.setVisibility(View.INVISIBLE);
                mAnswerVideoArrow.setVisibility(View.GONE);
                mAnswerVoiceArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Releases the bounce sets of the listed buttons and also of the answer button missing from
     * the list for this call type. end() on the translate-in set runs its end listener, which
     * posts the delayed bounce message again.
     */
    public void stopOperateBounceAnimator() {
        for (CircleImageView view : mBounceList) {
            view.releaseBounceAnimatorSet();
        }

        if (mIsVideoCall) {
            mAnswerVoiceImg.releaseBounceAnimatorSet();
        } else {
            mAnswerVideoImg.releaseBounceAnimatorSet();
        }

        if (mOperateAnimatorSet != null) {

            mOperateAnimatorSet.end();
            mOperateAnimatorSet = null;
        }
    }

    public void showAnswerUi(boolean isShow) {
        if(isShow) {
            // Giving the panel its collapsed height before collapsing it sets where the buttons
            // rest while the call rings.
            mSlidingUpLayout.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.incoming_panel_height));
            mSlidingUpLayout.collapsePanelManual();
            mOperateLayout.setVisibility(View.VISIBLE);
            playOperateTranslateInAnimator();
            mRootView.setVisibility(View.VISIBLE);
        } else {
            mSlidingUpLayout.setSlidingUpLayoutPaddingTop(0);
            mSlidingUpLayout.expandPanelManual();
            hideOperateItems();
            // The lists are emptied so configureVideoButton rebuilds them for the next call, whose
            // type may differ.
            mBounceList.clear();
            mArrowList.clear();
            mTextList.clear();
            mRootView.setVisibility(View.GONE);
        }
    }

    // hide the answer button not used by this call type and fill the animated view lists
    public void configureVideoButton() {
        if (mIsVideoCall) {
            mAnswerVideoLayout.setVisibility(View.VISIBLE);
            mAnswerVoiceLayout.setVisibility(View.GONE);
            mAnswerVoiceImg.setVisibility(View.GONE);
            mAnswerVoiceArrow.setVisibility(View.GONE);
        } else {
            mAnswerVoiceLayout.setVisibility(View.VISIBLE);
            mAnswerVideoLayout.setVisibility(View.GONE);
            mAnswerVideoImg.setVisibility(View.GONE);
            mAnswerVideoArrow.setVisibility(View.GONE);
        }

        // Each list is filled only while empty, so repeated calls add no duplicates. Reject goes
        // in first and the answer control second, and that order gives the index pairing used by
        // the arrow methods.
        if (mBounceList.isEmpty()) {
            mBounceList.add(mRejectImg);
            if (mIsVideoCall) {
                mBounceList.add(mAnswerVideoImg);
            } else {
                mBounceList.add(mAnswerVoiceImg);
            }
        }

        if (mArrowList.isEmpty()) {
            mArrowList.add(mRejectArrow);
            if (mIsVideoCall) {
                mArrowList.add(mAnswerVideoArrow);
            } else {
                mArrowList.add(mAnswerVoiceArrow);
            }
        }

        if (mTextList.isEmpty()) {
            mTextList.add(mRejectText);
            mTextList.add(mAnswerText);
        }
    }

    /**
     * Finds the pressed button's position in mBounceList and plays the arrow at the same position
     * in mArrowList; a view that is not listed does nothing.
     */
    private void playArrowAnimator(View v) {
        if (v == null) {
            return;
        }
        int index = mBounceList.indexOf(v);
        if (index != -1) {
            ArrowImageView arrowView = (ArrowImageView) mArrowList.get(index);
            if (arrowView != null) {
                arrowView.playArrowMoveUpAnimator();
            }
        }
    }

    public void cancelArrowAnimator(View v) {
        if (v == null) {
            return;
        }
        int index = mBounceList.indexOf(v);
        if (index != -1) {
            ArrowImageView arrowView = (ArrowImageView) mArrowList.get(index);
            if (arrowView != null) {
                arrowView.cancelArrowTranslateAnimator();
            }
        }
    }

    /**
     * Translate the operate buttons in along y, then start the bounce animation
     */
    public void playOperateTranslateInAnimator() {
        // A new set replaces the field without ending any earlier one.
        mOperateAnimatorSet = new AnimatorSet();
        AnimatorSet[] transateYList = new AnimatorSet[mBounceList.size()];
        for (int i = 0; i < mBounceList.size(); i++) {
            CircleImageView view = mBounceList.get(i);
            transateYList[i] = getTranslateYAnimatorSet(view);
        }

        mOperateAnimatorSet.playTogether(transateYList);
        mOperateAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing pending messages first leaves at most one bounce start queued.
                mHandler.removeMessages(INCOMING_PLAY_BOUNCE_ANIMATOR);
                mHandler.sendEmptyMessageDelayed(INCOMING_PLAY_BOUNCE_ANIMATOR, REJECT_START_DELAY);
            }
        });
        mOperateAnimatorSet.start();
    }

    /**
     * Two sequential phases: rise from +279 to -maxHeight, then an elastic drop back to 0. Answer
     * button: 279 to -mCircleImageAnswerHeight in 500 ms, then to 0 in 1200 ms, starting at once.
     * Reject: waits 300 ms, takes 350 ms, then 800 ms. Any other view gets maxHeight 0.
     */
    private AnimatorSet getTranslateYAnimatorSet(final CircleImageView view) {
        AnimatorSet mAnimator = new AnimatorSet();

        float transYTop = TRANSLATE_DISTANCE_BASE;

        int maxHeight = 0;
        if (view == mAnswerVoiceImg || view == mAnswerVideoImg) {
            maxHeight = mCircleImageAnswerHeight;
        } else if (view == mRejectImg) {
            maxHeight = mCircleImageRejectHeight;
        }
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(view,
                View.TRANSLATION_Y,
                new float[] {transYTop, -maxHeight});
        animator1.setInterpolator(new DecelerateInterpolator(1.5f));
        animator1.setDuration((view == mAnswerVideoImg || view == mAnswerVoiceImg) ? TRANSLATE_ANI_TIME : BOUNCE_ANI_TIME);
        animator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Buttons start the translate-in hidden by hideOperateItems, so each becomes
                // visible only when its own animation begins.
                view.setVisibility(View.VISIBLE);
            }
        });

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                new float[] {
                        -maxHeight, 0
                });
        animator2.setInterpolator(new ElasticEaseOutInterpolater(0.5f, 0.5f));
        animator2.setDuration((view == mAnswerVideoImg || view == mAnswerVoiceImg) ? 1200L : 800L);
        if (view == mAnswerVideoImg || view == mAnswerVoiceImg) {
            mAnimator.setStartDelay(ANSWER_START_DELAY);
        } else if (view == mRejectImg) {
            mAnimator.setStartDelay(REJECT_START_DELAY);
        }
        mAnimator.playSequentially(animator1, animator2);
        return mAnimator;
    }

    /**
     * Start or resume the bounce animation of each operate button
     */
    public void playOperateBounceAnimator() {
        // indexOf returns i here unless a view is listed twice. With two listed buttons, indices 0
        // and 1 pass unchanged; with any other count, each is shifted by one. A set that never
        // started is started, and a paused one is resumed.
        for (int i = 0; i < mBounceList.size(); i++) {
            CircleImageView view = mBounceList.get(i);
            int index = mBounceList.indexOf(view);
            if (mBounceList.size() != OPERATE_NORMAL_NUMBER) {
                index += 1;
            }
            AnimatorSet set = view.getBounceAnimatorSet(index);
            if (set != null && !set.isStarted()) {
                set.start();
            } else if (set != null && set.isPaused()){
                set.resume();
            }
        }
    }

    /**
     * Pause the bounce animation of each operate button
     */
    public void pauseOperateBounceAnimator() {
        // Uses the same index calculation as playOperateBounceAnimator so the same sets are paused
        // that were started.
        for (int i = 0; i < mBounceList.size(); i++) {
            CircleImageView view = mBounceList.get(i);
            int index = mBounceList.indexOf(view);
            if (mBounceList.size() != OPERATE_NORMAL_NUMBER) {
                index += 1;
            }
            AnimatorSet set = view.getBounceAnimatorSet(index);
            if (set.isStarted() || set.isRunning()) {
                set.pause();
            }
        }
    }

    @Override
    public void onAnimatorPause() {
        pauseOperateBounceAnimator();
    }

    @Override
    public void onAnimatorResume() {
        playOperateBounceAnimator();
    }

    @Override
    public void onViewTouchDown(View v, boolean playArrow) {
        // While one button is held, every other listed button is hidden; the pressed one is then
        // made the panel's drag view.
        if (mBounceList != null) {
            int index = mBounceList.indexOf(v);
            if (index != -1) {
                @SuppressWarnings("unchecked")
                ArrayList<CircleImageView> list = (ArrayList<CircleImageView>) mBounceList.clone();
                list.remove(index);
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
        setSlidingView(v, true);

        if (playArrow) {
            playArrowAnimator(v);
        }
    }

    @Override
    public void onViewTouchUp(View v) {
        // Shows every listed button again and passes a null drag view, which turns dragging back
        // off.
        if (mBounceList != null) {
            for (int i = 0; i < mBounceList.size(); i++) {
                mBounceList.get(i).setVisibility(View.VISIBLE);
            }
        }
        setSlidingView(null, false);
        cancelArrowAnimator(v);
    }

    @Override
    public void onViewMove(View v) {
        cancelArrowAnimator(v);
    }

    void setSlidingView(View view, boolean slidingEnabled){
        mSlidingUpLayout.setTouchDragView(view,slidingEnabled);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset, View currentDragView) {
    }

    /**
     * A drag released before reaching the top collapses the panel; this restores the buttons just
     * as a touch-up does.
     */
    @Override
    public void onPanelCollapsed(View releaseView) {
        onViewTouchUp(releaseView);
    }

    /**
     * The released view decides the action: reject for mRejectImg, answer for either answer
     * button; any other view does nothing.
     */
    @Override
    public void onPanelExpanded(View releaseView) {
        Log.v(TAG, "onPanelExpanded(...)");
        if (releaseView == mRejectImg) {
            rejectCall();
        } else if (releaseView == mAnswerVoiceImg || releaseView == mAnswerVideoImg) {
            answerCall();
        }
    }

    private void answerCall() {
        Log.v(TAG, "answer call click");
        CallCommand.getInstance().answerCall();
    }

    private void rejectCall() {
        Log.v(TAG, "reject call click");
        CallCommand.getInstance().rejectCall();
    }

    @Override
    public void onPanelViewExpandReleased(View releaseView) {
        Log.v(TAG, "onPanelViewExpandReleased(...)");
        // Hides the buttons once a drag is released toward the expanded position.
        mOperateLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPanelViewCollapsedReleased(View releaseView) {
        Log.v(TAG, "onPanelViewCollapsedReleased(...)");
        // Shows the buttons again only if an expand release had hidden them.
        if(mOperateLayout != null && mOperateLayout.getVisibility() == View.GONE) {
            mOperateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The current call is processed before the listeners are added, so the screen reflects the
     * presenter's state even before any callback fires.
     */
    @Override
    public void initUI() {
        super.initUI();
        initInCall();
        InCallPresenter.getInstance().addListener(this);
        InCallPresenter.getInstance().addIncomingCallListener(this);
    }

    /**
     * Removes every registration made in initUI and onStart.
     */
    @Override
    public void destroyUI() {
        super.destroyUI();
        InCallPresenter.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeIncomingCallListener(this);
        AnimatorObservable.createInstacne().unRegisterListener(this);
    }

    @Override
    public void initInCall() {
        super.initInCall();
        ICall call = InCallPresenter.getInstance().getCall();
        // Hides the answer UI when the presenter is not in the incoming state; otherwise shows the
        // current call.
        if(!InCallPresenter.getInstance().getInCallState().isIncoming()) {
            showAnswerUi(false);
        }  else {
            processIncomingCall(call);
        }
    }

    private void processIncomingCall(ICall call) {
        Log.i(TAG, "processIncomingCall");
        // The same session id means this call is already shown, so nothing is redrawn; an empty id
        // or a null call is ignored too.
        if (call == null || TextUtils.equals(call.getSessionId(), mCallSessionId)
                || TextUtils.isEmpty(call.getSessionId())) {
            Log.i(TAG, "processIncomingCall sessionId is null or equals or call is null");
            return;
        }

        mCall = call;
        mCallSessionId = mCall.getSessionId();

        // call type 1 is a video call
        mIsVideoCall = mCall.getCallType() == 1;

        configureVideoButton();

        mNameTextView.setText(mCall.getName());
        mTipTextView.setText(mIsVideoCall ? R.string.voip_free_video_tip : R.string.voip_free_voice_tip);

        showAnswerUi(true);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState state, ICall call) {
        // An empty session id means no incoming call is shown, so there is nothing to hide.
        if (TextUtils.isEmpty(mCallSessionId)) {
            Log.i(TAG, "onStateChanged() sessionId is empty then return");
            return;
        }
        Log.d(TAG, "onStateChanged: " + state);
        // When the call is gone or no longer ringing, the UI is hidden and the id reset, so a
        // later call with the same id is shown again.
        if (call == null || !state.isIncoming()) {
            showAnswerUi(false);
            mCallSessionId = "";
        }
    }

    @Override
    public void onIncomingCall(InCallPresenter.InCallState state, ICall call) {
        Log.d(TAG, "onIncomingCall()");
        // Calls that arrive before initUI or after destroyUI are ignored.
        if (isUIReady()) {
            processIncomingCall(call);
        }
    }
}
