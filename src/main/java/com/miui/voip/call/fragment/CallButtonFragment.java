/*
 * Shows the in-call button row and turns taps on mute, hands-free, switch-to-phone, camera switch
 * and hang-up into commands on the CallCommand singleton. initUI first syncs with the
 * InCallPresenter singleton's current state and then registers this fragment for audio-mode,
 * call-state and incoming-call events, plus camera-mode events when the presenter reports a video
 * call; destroyUI removes the same listeners. State events store the call in mCall and go through
 * updateUI, which picks the visible button layouts from the call type. Audio and camera mode
 * events only mirror checked and enabled states onto the toggles and send no commands back.
 */
package com.miui.voip.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.call.manager.AudioModeProvider;
import com.miui.voip.call.manager.CallCommand;
import com.miui.voip.call.manager.CameraModeProvider;
import com.miui.voip.call.model.ICall;
import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.activity.InCallPresenter;
import com.miui.voiptalk.activity.VoipCallActivity;

public class CallButtonFragment extends BaseCallFragment implements View.OnClickListener, InCallPresenter.AudioModeListener, InCallPresenter.InCallStateListener, InCallPresenter.IncomingCallListener, InCallPresenter.CameraModeListener {
    private static final String TAG = LogUtils.getCallUITag(CallButtonFragment.class);

    /**
     * Root of the button row; showUI switches it between VISIBLE and GONE, so when hidden it takes
     * no space in the parent layout.
     */
    private View mLayout;
    private ToggleButton mPhoneSwitchAudioBtn;
    private ToggleButton mPhoneMuteBtn;
    private ToggleButton mPhoneSwitchVideoBtn;
    private ToggleButton mPhoneHandsFreeBtn;
    private ToggleButton mPhoneSwitchGsmBtn;
    private ToggleButton mPhoneSwitchCameraBtn;

    /**
     * Containers around each toggle; updateUI shows and hides these rather than the buttons, so a
     * label inside a container disappears together with its button.
     */
    private View mPhoneSwitchAudioLayout;
    private View mPhoneMuteLayout;
    private View mPhoneSwitchVideoLayout;
    private View mPhoneHandsFreeLayout;
    private View mPhoneSwitchGsmLayout;
    private View mPhoneSwitchCameraLayout;

    private ImageView mPhoneDropBtn;

    /**
     * Holds the presenter's call only while the state is off-hook and is null otherwise; a null
     * value makes updateUI hide the whole row.
     */
    private ICall mCall;
    public CallButtonFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the returned view is attached by the fragment framework
        // itself.
        View view = inflater.inflate(R.layout.fragment_call_button, container, false);
        mLayout = view.findViewById(R.id.call_button_layout);

        mPhoneSwitchAudioBtn= (ToggleButton) view.findViewById(R.id.phone_switch_audio_btn);
        mPhoneMuteBtn = (ToggleButton) view.findViewById(R.id.phone_mute_btn);
        mPhoneSwitchVideoBtn = (ToggleButton) view.findViewById(R.id.phone_switch_video_btn);
        mPhoneHandsFreeBtn = (ToggleButton)view.findViewById(R.id.phone_hands_free_btn);
        mPhoneSwitchGsmBtn = (ToggleButton) view.findViewById(R.id.phone_switch_gsm_btn);
        mPhoneSwitchCameraBtn = (ToggleButton) view.findViewById(R.id.phone_switch_camera_btn);

        mPhoneSwitchAudioLayout = view.findViewById(R.id.phone_switch_audio_layout);
        mPhoneMuteLayout = view.findViewById(R.id.phone_mute_layout);
        mPhoneSwitchVideoLayout = view.findViewById(R.id.phone_switch_video_layout);
        mPhoneHandsFreeLayout = view.findViewById(R.id.phone_hands_free_layout);
        mPhoneSwitchGsmLayout = view.findViewById(R.id.phone_switch_gsm_layout);
        mPhoneSwitchCameraLayout = view.findViewById(R.id.phone_switch_camera_layout);

        mPhoneDropBtn = (ImageView) view.findViewById(R.id.phone_drop_btn);

        // The audio and video switch buttons get this listener too, but onClick has no case for
        // their ids, so their taps fall to the default branch and do nothing.
        mPhoneSwitchAudioBtn.setOnClickListener(this);
        mPhoneMuteBtn.setOnClickListener(this);
        mPhoneSwitchVideoBtn.setOnClickListener(this);
        mPhoneHandsFreeBtn.setOnClickListener(this);
        mPhoneSwitchGsmBtn.setOnClickListener(this);
        mPhoneSwitchCameraBtn.setOnClickListener(this);
        mPhoneDropBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.phone_mute_btn://mute and unmute
                muteBtnClick();
                break;
            case R.id.phone_hands_free_btn:
                speakerBtnClick();
                break;
            case R.id.phone_switch_gsm_btn:
                switchGsmCall();
                break;
            case R.id.phone_switch_camera_btn:
                switchCamera();
                break;
            case R.id.phone_drop_btn:
                dropVoipCall();
                break;
            default:
                break;
        }
    }

    private void dropVoipCall() {
        Log.v(TAG, "drop call click");
        CallCommand.getInstance().dropCall();
    }

    /**
     * Issues dropCall for the VoIP call first, then dials the phone network with whatever the
     * presenter's getCall returns after that, and finally records the click under the presenter's
     * session id.
     */
    private void switchGsmCall() {
        Log.i(TAG, "switch call click");
        CallCommand.getInstance().dropCall();
        CallCommand.getInstance().dialGSMPhone(InCallPresenter.getInstance().getCall());

        AnalyticsManager.COMMAND.doClickSwitchSystemPhone(InCallPresenter.getInstance().getSessionId());
    }

    private void switchCamera() {
        Log.i(TAG, "switch camera click");
        // A ToggleButton flips its checked state before the click listener runs, so isChecked here
        // is the new state the user asked for.
        CallCommand.getInstance().switchCamera(mPhoneSwitchCameraBtn.isChecked());
    }

    private void muteBtnClick() {
        Log.v(TAG, "mute click, mute? " + mPhoneMuteBtn.isChecked());
        // As with the camera toggle, the checked state is already the requested one: checked asks
        // for mute, unchecked for unmute.
        CallCommand.getInstance().mute(mPhoneMuteBtn.isChecked());
    }

    private synchronized void speakerBtnClick() {
        Log.i(TAG, "speakerBtnClick");
        // Checked asks for the speaker to be on, unchecked for it to be off.
        CallCommand.getInstance().speakerOn(mPhoneHandsFreeBtn.isChecked());
    }

    public void showUI(boolean show) {
        mLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initUI() {
        super.initUI();
        initInCall();

        InCallPresenter.getInstance().addAudioModeListener(this);
        InCallPresenter.getInstance().addIncomingCallListener(this);
        InCallPresenter.getInstance().addListener(this);
        if (InCallPresenter.getInstance().isVideoCall()) {
            InCallPresenter.getInstance().addCameraModeListener(this);
        }
    }

    @Override
    public void destroyUI() {
        super.destroyUI();
        InCallPresenter.getInstance().removeIncomingCallListener(this);
        InCallPresenter.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeAudioModeListener(this);
        if (InCallPresenter.getInstance().isVideoCall()) {
            InCallPresenter.getInstance().removeCameraModeListener(this);
        }
    }

    @Override
    public void initInCall() {
        super.initInCall();
        onStateChanged(InCallPresenter.getInstance().getInCallState(),
                InCallPresenter.getInstance().getCall());
    }

    @Override
    public void onIncomingCall(InCallPresenter.InCallState state, ICall call) {
        onStateChanged(state, call);
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState state, ICall call) {
        if (state.isOffHook()) {
            mCall = InCallPresenter.getInstance().getCall();
        } else {
            mCall = null;
        }
        Log.i(TAG, "onStateChange() incallState = " + state + " call null? " + (mCall == null));
        updateUI();
    }

    /**
     * While isUIReady is false nothing changes, but mCall has already been stored by
     * onStateChanged.
     */
    private void updateUI() {
        Log.i(TAG, "updateUI");
        if (!isUIReady()) {
            Log.i(TAG, "updateUI: ui unready");
            return;
        } else if (mCall != null) {
            // call type 1 is a video call
            boolean isVideoCall = mCall.getCallType() == 1;

            // The audio and video switch layouts are hidden and mute is shown for every call; for
            // a video call (type 1) hands-free and switch-to-phone are hidden and camera switch is
            // shown, and for any other type the reverse.
            mPhoneSwitchAudioLayout.setVisibility(View.GONE);
            mPhoneMuteLayout.setVisibility(View.VISIBLE);
            mPhoneSwitchVideoLayout.setVisibility(View.GONE);
            mPhoneHandsFreeLayout.setVisibility(isVideoCall ? View.GONE : View.VISIBLE);
            mPhoneSwitchGsmLayout.setVisibility(isVideoCall ? View.GONE : View.VISIBLE);
            mPhoneSwitchCameraLayout.setVisibility(isVideoCall ? View.VISIBLE : View.GONE);

            // In call state 5 the camera toggle is disabled; in the shown code only
            // onCameraModeChanged can enable it again.
            if (isVideoCall && mCall.getCallState() == 5) {
                mPhoneSwitchCameraBtn.setEnabled(false);
            }

            // For a video call the row is shown only when the host VoipCallActivity asks for
            // details; a null activity, as when the fragment is detached, keeps it hidden.
            if (isVideoCall) {
                VoipCallActivity activity = (VoipCallActivity) getActivity();
                showUI(activity != null
                        && activity.shouldShowDetails());
            } else {
                showUI(true);
            }
        } else {
            showUI(false);
        }
    }

    @Override
    public void onAudioModeChanged(int mode) {
        boolean enabled = AudioModeProvider.AudioMode.isMode(mode, 4);
        boolean isMute = AudioModeProvider.AudioMode.isMode(mode, 1);
        boolean isSpeaker = AudioModeProvider.AudioMode.isMode(mode, 2);

        if (enabled != mPhoneMuteBtn.isEnabled()) {
            mPhoneMuteBtn.setEnabled(enabled);
        }

        // While mute is disabled its checked state is left as it is, so for example mode 1, which
        // has the mute flag but not enable flag 4, disables the toggle without checking it.
        if (enabled && isMute != mPhoneMuteBtn.isChecked()) {
            mPhoneMuteBtn.setChecked(isMute);
        }

        // Hands-free is synced for every mode, whether or not the enable flag is set.
        if (isSpeaker != mPhoneHandsFreeBtn.isChecked()) {
            mPhoneHandsFreeBtn.setChecked(isSpeaker);
        }

        Log.i(TAG, "onAudioModeChanged: muteEnable = " + enabled + "\t mute = " + isMute + "\t speaker = " + isSpeaker + "\t mode =" + mode);
    }

    @Override
    public void onCameraModeChanged(int mode) {
        boolean enabled = CameraModeProvider.CameraMode.isMode(mode, 16);
        boolean isSwitched = CameraModeProvider.CameraMode.isMode(mode, 32);

        if (enabled != mPhoneSwitchCameraBtn.isEnabled()) {
            mPhoneSwitchCameraBtn.setEnabled(enabled);
        }

        Log.i(TAG, "onCameraModeChanged: cameraSwitchable = " + enabled + "\t switched = " + isSwitched + "\t mode=" + mode);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }
}
