/*
 * Shows the callee name and a status line for the current call, writing the same text into both a
 * voice and a video TextView, and updates them from presenter state events through onStateChanged.
 * In call state 4 a CallTimer refreshes the elapsed time each second. In state 5 setDisconnectInfo
 * picks an end message; for cause 213 it either dials the phone network at once and polls the top
 * activity through mHandler, or runs an on-screen countdown from 8 that dials the phone network
 * and drops the VoIP call when it reaches 0. Pending handler messages are removed on any state
 * other than 5 and in destroyUI, which stops both the countdown and the polling.
 */
package com.miui.voip.call.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.base.GlobalUIManager;
import com.miui.voip.call.manager.CallCommand;
import com.miui.voip.call.model.ICall;
import com.miui.voip.call.utils.CallStateUtils;
import com.miui.voip.call.utils.CallUtils;
import com.miui.voip.utils.BuildModeUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.activity.InCallPresenter;
import com.miui.voiptalk.activity.VoipCallActivity;

import java.util.List;
import java.util.Locale;

public class CallContentFragment extends BaseCallFragment implements InCallPresenter.IncomingCallListener, InCallPresenter.InCallStateListener {
    private static final String TAG = LogUtils.getCallUITag(CallContentFragment.class);

    /**
     * Period handed to CallTimer.start in state 4, so the elapsed time changes once per second.
     */
    private static final long CALL_TIME_UPDATE_INTERVAL = 1 * 1000;

    /**
     * The countdown starts at 8 and drops by one every WAITING_TIME_INTERVAL ms, so the tip shows
     * 8 down to 1 and the switch to the phone network happens about 8 seconds after cause 213.
     */
    private static final int TOTAL_WAITING_TIME = 8;
    private static final int WAITING_TIME_INTERVAL = 1 * 1000;
    /**
     * Polling period for checkTopActivity, 500 ms.
     */
    private static final int CHECK_TIME_INTERVAL = 1 * 500;

    private static final int EVENT_COUNT_DOWN = 101;
    private static final int EVENT_CHECK_TOP_ACTIVITY = 102;

    private View mLayout;
    private TextView mVoipNameTv;
    private TextView mVoiceCallStatusTv;
    private TextView mVideoCallStatusTv;

    /**
     * Created on the first countdown tip and reused for every later tip.
     */
    private ForegroundColorSpan mHighLightSpan = null;
    private boolean mIsVideoCall = false;

    /**
     * Set from every event that arrives while the UI is ready with a non-null call; it is never
     * cleared back to null.
     */
    private ICall mCall = null;
    private CallTimer mCallTimer = null;

    public CallContentFragment() {
        // Each timer tick calls updateCallTime, which cancels this timer once the state is no
        // longer 4 or the UI is not ready.
        mCallTimer = new CallTimer(new Runnable() {
            @Override
            public void run() {
                updateCallTime();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_call_content, container, false);
        mLayout = view.findViewById(R.id.call_content_layout);
        mVoipNameTv = (TextView) view.findViewById(R.id.voip_callee_name);
        mVoiceCallStatusTv = (TextView) view.findViewById(R.id.voip_call_status);
        mVideoCallStatusTv = (TextView) view.findViewById(R.id.video_call_status);

        return view;
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void initUI() {
        super.initUI();
        initInCall();
        InCallPresenter.getInstance().addListener(this);
        InCallPresenter.getInstance().addIncomingCallListener(this);
    }

    @Override
    public void destroyUI() {
        super.destroyUI();
        InCallPresenter.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeIncomingCallListener(this);
        // Removing both message types stops a running countdown from dialing, and a running poll
        // from dropping the call, after the UI is torn down.
        mHandler.removeMessages(EVENT_COUNT_DOWN);
        mHandler.removeMessages(EVENT_CHECK_TOP_ACTIVITY);
    }

    @Override
    public void initInCall() {
        super.initInCall();
        onStateChanged(InCallPresenter.getInstance().getInCallState(),
                InCallPresenter.getInstance().getCall());
    }


    public void showUI(boolean show) {
        // Uses INVISIBLE rather than GONE, so the content keeps its place in the layout while
        // hidden.
        mLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void setCallStatus(CharSequence msg) {
        // Both views get the same text so the voice and video layouts stay in step whichever of
        // them is visible.
        mVoiceCallStatusTv.setText(msg);
        mVideoCallStatusTv.setText(msg);
    }

    private void setPhoneNumber(boolean isVoip, String phoneNumber) {

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * countdown and polling steps run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case EVENT_CHECK_TOP_ACTIVITY:
                    checkTopActivity();
                    break;
                case EVENT_COUNT_DOWN:
                    updateOffLineTips(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    private void setDisconnectInfo(int reason, long simId) {
        Context context = GlobalManager.getAppContext();
        String msg;
        // 213: the callee did not respond (offline)
        if (reason != 213) {
            mHandler.removeMessages(EVENT_CHECK_TOP_ACTIVITY);
            mHandler.removeMessages(EVENT_COUNT_DOWN);
        }
        switch (reason) {
            case 202:
            case 203:
                msg = context.getString(R.string.voip_the_other_is_on_the_phone);
                break;
            case 213:
                // While a countdown or poll is pending, a repeated 213 event returns without
                // touching the status text, so the offline handling starts only once.
                if (!mHandler.hasMessages(EVENT_COUNT_DOWN) && !mHandler.hasMessages(EVENT_CHECK_TOP_ACTIVITY)) {
                    // When a SIM choice dialog is needed, dials the phone network at once and
                    // starts polling the top activity; otherwise starts the countdown at 8 and
                    // returns, because updateOffLineTips writes its own status text.
                    if (CallUtils.needShowChooseSimDialog()) {
                        msg = context.getString(R.string.voip_callee_offline);
                        CallCommand.getInstance().dialGSMPhone(InCallPresenter.getInstance().getCall());
                        mHandler.sendEmptyMessageDelayed(EVENT_CHECK_TOP_ACTIVITY, CHECK_TIME_INTERVAL);
                    } else {
                        updateOffLineTips(TOTAL_WAITING_TIME);
                        return;
                    }
                } else {
                    Log.i(TAG, "setDisconnectInfo return in case of has count_down or check_top msg");
                    return;
                }
                break;
            default:
                // Shows how long the call lasted: for example a connect time of 10000 with
                // elapsedRealtime at 75000 gives 65 seconds, which formats as 01:05.
                if (mCall != null && mCall.getConnectTime() > 0) {
                    String tickTime = DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - mCall.getConnectTime()) / 1000);
                    msg = context.getString(R.string.voip_droped_call, tickTime);
                } else {
                    msg = context.getString(R.string.voip_ending_call);
                }
                break;
        }
        setCallStatus(msg);
    }

    //UI operation
    private void updateCallTime() {
        // The time is shown only while the UI is ready and the stored call is in state 4; any
        // other case cancels the timer.
        if (isUIReady() && mCall != null && mCall.getCallState() == 4) {
            String time = DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - mCall.getConnectTime()) / 1000);
            Log.i(TAG, "show time: " + time);
            setCallStatus(time);
            //Show debug info if in debug mode
            if (GlobalManager.isDebug()) {
               Log.v("DEBUGINFO", GlobalUIManager.getVoipDebugInfo(mCall.getSessionId()));
            }
        } else {
            Log.i(TAG, "cancel timer case of state or ui dismiss");
            mCallTimer.cancel();
        }
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState inCallState, ICall call) {

        Log.d(TAG, "onStateChanged() InCallState = " + inCallState + " " + System.currentTimeMillis());
        if (isUIReady() && call != null) {
            int callState;
            // Three states: null leaves the visibility unchanged, which is what happens for state
            // 5 and for states that match no branch.
            Boolean show = null;

            mCall = call;
            // call type 1 is a video call
            mIsVideoCall = call.getCallType() == 1;
            callState = mCall.getCallState();

            // State 1 hides the content and clears the status line.
            if (callState == 1) {
                show = false;
                setPhoneNumber(true, mCall.getPhoneNumber());
                setCallStatus("");
            } else if (CallStateUtils.isOutgoing(callState)) {
                show = true;
                setPhoneNumber(false, mCall.getPhoneNumber());
                setCallStatus(getString(R.string.voip_call_outgoing));
            } else if (callState == 4) {
                show = true;
                setPhoneNumber(true, mCall.getPhoneNumber());
                mCallTimer.start(CALL_TIME_UPDATE_INTERVAL);
                if (mIsVideoCall) {
                    getView().findViewById(R.id.voice_call_content_layout).setVisibility(View.GONE);
                   mVideoCallStatusTv.setVisibility(View.VISIBLE);
                }
            } else if (callState == 5) {
                setDisconnectInfo(mCall.getDisconnectCause(), mCall.getLastSimId());
            }

            // Any state other than 5 means the call is not ending, so pending countdown and
            // polling messages are removed.
            if (callState != 5) {
                mHandler.removeMessages(EVENT_CHECK_TOP_ACTIVITY);
                mHandler.removeMessages(EVENT_COUNT_DOWN);
            }


            if (show != null) {
                // As in the button row, a video call is shown only when the host activity asks for
                // details.
                if (mIsVideoCall && show) {
                    VoipCallActivity activity = (VoipCallActivity) getActivity();
                    showUI(activity != null
                            && activity.shouldShowDetails());
                } else {
                    showUI(show);
                }
            }

            // The name is refreshed on every ready event, including state 5.
            mVoipNameTv.setText(mCall.getName());
        } else {
            Log.i(TAG, "onStateChanged ui is not ready or call is null");
        }
    }

    @Override
    public void onIncomingCall(InCallPresenter.InCallState inCallState, ICall call) {
        onStateChanged(inCallState, call);
    }

    /**
     * Returns without doing anything once the activity is gone or finishing, which also ends the
     * countdown because no further message is posted. At 0 it dials the phone network and then
     * drops the VoIP call; for a larger value it shows the tip and posts the next step with arg1
     * one lower, so starting at 8 the tip shows 8 down to 1 and the message carrying 0 performs
     * the switch.
     */
    private void updateOffLineTips(int waitingTime) {
        Log.i(TAG, "updateOffLineTips " + waitingTime );
        Activity ac = getActivity();
        if (ac == null || ac.isFinishing() || ac.isDestroyed()) {
            return;
        }
        if (waitingTime <= 0) {
            CallCommand.getInstance().dialGSMPhone(InCallPresenter.getInstance().getCall());
            CallCommand.getInstance().dropCall();
        } else {
            String tips = getString(R.string.voip_callee_offline_and_dial_phone, waitingTime);

            CharSequence msg = getHighLightText(tips);

            setCallStatus(msg);

            Message message = mHandler.obtainMessage(EVENT_COUNT_DOWN);
            message.arg1 = waitingTime - 1;
            mHandler.sendMessageDelayed(message, WAITING_TIME_INTERVAL);
        }
    }

    /**
     * Colors the text from just after the start marker through the end of the end marker; for a
     * text such as "Dial in 5 sec" with the default markers, the start index is 4 + 4 = 8, the end
     * index is 10 + 3 = 13, and "5 sec" is highlighted. If either marker is missing the plain text
     * is returned.
     */
    private CharSequence getHighLightText(String text) {
        if (mHighLightSpan == null) {
            mHighLightSpan = new ForegroundColorSpan(getResources().getColor(R.color.high_light_text_color));
        }
        CharSequence msg = text;
        String start = " in ";
        String end = "sec";

        String language = Locale.getDefault().toString();
        // Only an exact zh_CN locale string switches the markers; every other locale uses the
        // default ones.
        if (language.equals("zh_CN")) {
            start = "\n";
            end = "秒";
        }

        int start_index = text.indexOf(start);
        if (start_index != -1) {
            start_index += start.length();
        }
        int end_index = start_index == -1 ? -1 : text.indexOf(end, start_index);
        if (end_index != -1) {
            end_index += end.length();
        }

        // The end marker is searched only after the start marker, and the span is applied only
        // when both are found.
        if (start_index != -1 && end_index != -1 && start_index < end_index) {
            SpannableString span = new SpannableString(text);
            span.setSpan(mHighLightSpan, start_index, end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            msg = span;
        }
        return msg;
    }

    private static final String PACKAGE_NAME_INCALLUI = "com.android.incallui";
    private static final String PACKAGE_NAME_PHONE = "com.android.phone";

    private static final String INCALL_ACTIVITY_CLASS_NAME = "InCallActivity";
    private static final String OUTGOING_ACTIVITY_CLASS_NAME = "OutgoingCallBroadcaster";
    /**
     * Checks the single top running task: on Android L it looks for InCallActivity in the incallui
     * package, otherwise for OutgoingCallBroadcaster in the phone package, with a contains match
     * on the class name. On L it also requires that the phone is not off-hook, so the result turns
     * false once the phone call is off-hook.
     */
    private boolean isOutgoingActivityTop() {
        boolean activityTop = false;
        boolean isAndroidL = BuildModeUtils.isAndroidL();
        String pckName = isAndroidL ? PACKAGE_NAME_INCALLUI : PACKAGE_NAME_PHONE;
        String clsName =  isAndroidL ? INCALL_ACTIVITY_CLASS_NAME : OUTGOING_ACTIVITY_CLASS_NAME;

        ActivityManager am = (ActivityManager) GlobalManager.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);//获得当前运行的activity
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo ac = task.get(0);
        ComponentName activity = ac.topActivity;//获得activity名称
        if (activity != null && pckName.equals(activity.getPackageName()) && activity.getClassName().contains(clsName)) {
            activityTop = true;
        }

        if (isAndroidL) {
            Log.i(TAG, "isOutgoingActivityTop   activityTop: " + activityTop + "\t offhook: " + CallUtils.isOffhook());
            activityTop = activityTop && !CallUtils.isOffhook();
        }

        return activityTop;
    }


    /**
     * Keeps polling every 500 ms while the phone's outgoing screen is on top; once it is not,
     * drops the VoIP call and posts no new message, which ends the loop. A null activity also
     * stops the polling without dropping the call.
     */
    private void checkTopActivity() {
        Log.d(TAG, "checkTopActivity");
        if (getActivity() == null) {
            Log.i(TAG, "checkTopActivity: activity is null");
            return;
        }

        if (isOutgoingActivityTop()) {
            Log.i(TAG, "top acitivty is outgoing activity");
            mHandler.sendEmptyMessageDelayed(EVENT_CHECK_TOP_ACTIVITY, CHECK_TIME_INTERVAL);
        } else {
            CallCommand.getInstance().dropCall();
        }
    }
}
