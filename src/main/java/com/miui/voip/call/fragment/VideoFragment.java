/*
 * Shows the video call on three surfaces: a SurfaceView for the system preview and two
 * GLSurfaceViews, one stacked above the other. onCreateView inflates the layout and hands all
 * three surfaces to CallCommand.setupCamera. initUI and destroyUI register and unregister this
 * fragment with InCallPresenter for call-state and camera-mode callbacks. Those callbacks, and
 * onResume, all go through updateUi, which decides which GL view is visible and calls
 * switchVideoView to swap which stream each view shows.
 */
package com.miui.voip.call.fragment;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.call.manager.CallCommand;
import com.miui.voip.call.manager.CameraModeProvider;
import com.miui.voip.call.model.ICall;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.NetworkUtils;
import com.miui.voiptalk.activity.InCallPresenter;
import com.miui.voiptalk.activity.VoipCallActivity;

public class VideoFragment extends BaseCallFragment implements InCallPresenter.InCallStateListener,
        InCallPresenter.CameraModeListener {
    private static final String TAG = LogUtils.getCallUITag(VideoFragment.class);

    private VoipCallActivity mActivity;
    private RelativeLayout mVideoLayout;
    private View mRootView;
    /**
     * Drawn above mBackView because of the z-order set in onCreateView; in updateUi it is shown
     * only when both views are visible together.
     */
    private GLSurfaceView mFrontView;
    private GLSurfaceView mBackView;

    /**
     * Kept visible from creation on; onResume also raises it to the top of the z-order and brings
     * it to the front of the layout.
     */
    private SurfaceView mSystemPreviewView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_video, container, false);

        mActivity = (VoipCallActivity) getActivity();
        mVideoLayout = (RelativeLayout) mRootView.findViewById(R.id.video_layout);
        mSystemPreviewView = (SurfaceView) mRootView.findViewById(R.id.system_preview);
        mFrontView = (GLSurfaceView) mRootView.findViewById(R.id.preivew_view);
        mBackView = (GLSurfaceView) mRootView.findViewById(R.id.surface_view);

        // The front GL surface is put on top and the back one below it, so the front view overlays
        // the back view when both are visible.
        mFrontView.setZOrderOnTop(true);
        mBackView.setZOrderOnTop(false);
        // Taps reach only the back surface; mActivity is checked because onDestroy clears it while
        // the view can still get events.
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    Log.i(TAG, "back view click");
                    mActivity.onSurfaceViewClicked();
                }
            }
        });

        // Both GL views start hidden until a camera-mode update shows them through updateUi.
        mSystemPreviewView.setVisibility(View.VISIBLE);
        mFrontView.setVisibility(View.GONE);
        mBackView.setVisibility(View.GONE);
        // Uses the current InCallPresenter session id, so the surfaces are bound to the call that
        // is active when the view is created.
        CallCommand.getInstance().setupCamera(InCallPresenter.getInstance().getSessionId(),
                mSystemPreviewView, mFrontView, mBackView);

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that the click listener and onStateChanged stop calling into the activity
        // after destruction.
        mActivity = null;
    }

    @Override
    public void initUI() {
        super.initUI();

        // Called every time the UI is set up, before the camera is enabled or any camera-mode
        // callback arrives.
        CallCommand.getInstance().switchVideoView();

        ICall call = InCallPresenter.getInstance().getCall();
        // The camera is turned on only for an outgoing call, or for an incoming one while Wi-Fi is
        // accessible; otherwise it waits for onStateChanged to reach INCALL.
        if (call != null && (call.isCallingOut() || NetworkUtils.isWifiAccessible())) {
            CallCommand.getInstance().enableCamera(true);
        }
        // Both listeners are removed in destroyUI, so initUI and destroyUI must be called in
        // pairs.
        InCallPresenter.getInstance().addListener(this);
        InCallPresenter.getInstance().addCameraModeListener(this);
    }

    @Override
    public void destroyUI() {
        super.destroyUI();

        InCallPresenter.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeCameraModeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A NullPointerException is caught and logged so the rest of the fragment lifecycle
        // continues even if a surface is missing.
        try{
            mFrontView.onPause();
            mBackView.onPause();
        } catch (NullPointerException e) {
            Log.e(TAG, "surfaceView onPause exception: ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            mFrontView.onResume();
            mBackView.onResume();
            // The z-order is set again on resume, with the system preview placed above both GL
            // views.
            mBackView.setZOrderOnTop(false);
            mFrontView.setZOrderOnTop(true);
            mSystemPreviewView.setZOrderOnTop(true);
            mSystemPreviewView.setVisibility(View.VISIBLE);
            mSystemPreviewView.bringToFront();
            // Redraws visibility from the presenter's current camera mode, since mode changes may
            // have happened while the fragment was paused.
            updateUi(InCallPresenter.getInstance().getCameraMode());
        } catch (NullPointerException e) {
            Log.e(TAG, "surfaceView onResume exception: ", e);
        }
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState state, ICall call) {
        // The state argument is ignored; the presenter's current state is read instead, and only
        // INCALL has any effect.
        if (InCallPresenter.getInstance().getInCallState() == InCallPresenter.InCallState.INCALL) {
            if (mActivity != null) {
                mActivity.dismissCallDetailsWhenActive();
            }
            CallCommand.getInstance().enableCamera(true);
            try {
                updateUi(InCallPresenter.getInstance().getCameraMode());
            } catch (NullPointerException e) {
                Log.e(TAG, "surfaceView updateUi exception: ", e);
            }
        }
    }

    @Override
    public void onCameraModeChanged(int cameraMode) {
        try {
            updateUi(cameraMode);
        } catch (NullPointerException e) {
            Log.e(TAG, "surfaceView updateUi exception: ", e);
        }
    }

    /**
     * Reads four flags from cameraMode with CameraMode.isMode and, together with whether the call
     * is INCALL, picks the visible views. Every branch that shows both views, or only the back
     * view for remote video, first makes sure the preview-in-front flag is set. The other branches
     * that show a view make sure it is clear. switchVideoView is called only when the flag does
     * not match. Example: local and remote camera on, first video arrived, INCALL, flag clear:
     * switchVideoView runs once and both views become visible.
     */
    public void updateUi(int cameraMode) {
        boolean firstVideoArrival = CameraModeProvider.CameraMode.isMode(cameraMode, 2);
        boolean localCameraOn = CameraModeProvider.CameraMode.isMode(cameraMode, 8);
        boolean remoteCameraOn = CameraModeProvider.CameraMode.isMode(cameraMode, 4);
        boolean previewInFront = CameraModeProvider.CameraMode.isMode(cameraMode, 1);

        boolean isActive = InCallPresenter.getInstance().getInCallState() == InCallPresenter.InCallState.INCALL;

        Log.i(TAG, "updateUi: " + "firstVideo = " + firstVideoArrival
        		+ "\t local? " + localCameraOn
                + "\t previewInfront? " + previewInFront
                + "\t remote? " + remoteCameraOn
                + "\t isActive? " + isActive);

        if (localCameraOn) {
            // Before the call is active, only the back view is shown, with the preview-in-front
            // flag cleared.
            if (!isActive) {
                if (previewInFront) {
                    CallCommand.getInstance().switchVideoView();
                }
                mBackView.setVisibility(View.VISIBLE);
                mFrontView.setVisibility(View.GONE);
            } else {
                if (remoteCameraOn && firstVideoArrival) { // meanwhile turn front/back views
                    if (!previewInFront) {
                        CallCommand.getInstance().switchVideoView();
                    }
                    mBackView.setVisibility(View.VISIBLE);
                    mFrontView.setVisibility(View.VISIBLE);
                } else {
                    if (previewInFront) {
                        CallCommand.getInstance().switchVideoView();
                    }
                    mBackView.setVisibility(View.VISIBLE);
                    mFrontView.setVisibility(View.GONE);
                }
            }
        } else {
            // With the local camera off, nothing is shown unless the call is active and remote
            // video has arrived; in that case only the back view is shown.
            if (!isActive) {
                mBackView.setVisibility(View.GONE);
                mFrontView.setVisibility(View.GONE);
            } else {
                if (remoteCameraOn && firstVideoArrival) {
                    if (!previewInFront) {
                        CallCommand.getInstance().switchVideoView();
                    }
                    mBackView.setVisibility(View.VISIBLE);
                    mFrontView.setVisibility(View.GONE);
                } else {
                    mBackView.setVisibility(View.GONE);
                    mFrontView.setVisibility(View.GONE);
                }
            }
        }
    }
}
