package com.lorlator.mobile.videosdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.MsgSender;
import com.lorlator.mobile.video.codec.CodecBufferManager;
import com.lorlator.mobile.video.env.Env;

import java.io.IOException;
import java.util.List;

/**
 * The app's face of the native video engine. It binds YYVideoService, receives the engine's
 * events through a Messenger on the main thread, owns the camera that feeds the encoder and keeps
 * the latest decoded frame for display.
 */
@SuppressWarnings("deprecation")
public class YYVideo extends YYVideoInterface {
    private static final String TAG = "yy-video";
    static final String LIBRARY = "yyvideo";

    public interface OnServiceBoundListener {
        void onServiceBound(boolean success);
    }

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int status);
    }

    /** Time the last GPU pre-processing waited, in ms; negative while it is off. */
    public long mGPUPreProcessWaitTime = -1;
    public boolean mEncodeASMDisabled = false;
    public boolean mEncodeOutputDelayed = false;
    public boolean mDecodeOutputDelayed = false;
    public boolean mSWEncoderOversized = false;
    public boolean mEncodeInvalidCodec = false;
    public boolean mAudioLibNotLoaded = false;

    private final Context mContext;
    private ServiceConnection mConnection = null;
    private volatile OnVideoStatusListener mStatusListener = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onEngineMessage(msg.what);
        }
    };
    private final Messenger mMessenger = new Messenger(mHandler);

    private Camera mCamera = null;
    private int mCameraIndex = 0;
    private String mFocusMode = null;
    private boolean mVideoMuted = false;
    private int mCameraOpenWidth = 0;
    private int mCameraOpenHeight = 0;
    // capture limit and preferred encode size, longer side first
    private int mMaxCaptureLong = 640;
    private int mMaxCaptureShort = 480;
    private int mPreferLong = 320;
    private int mPreferShort = 180;
    private int mSelectionMode = 0;
    private boolean mFixUV = false;
    private int mLocalFleshMode = 0;
    private int mRemoteFleshMode = 0;
    private int mBorderWidth = 0;

    private SurfaceView mPreviewView = null;
    private GLSurfaceView mRemoteView = null;
    private GLSurfaceView mLocalView = null;
    private boolean mPreviewInFront = false;
    private boolean mPlaying = false;
    private int mRemoteWidth = 0;
    private int mRemoteHeight = 0;
    private CodecBufferManager.CodecBuffer mDisplayFrame = null;
    private long mStartTime = 0;

    /**
     * Loads the native video library and the stored device tuning; YYVideoService calls it when
     * it starts.
     */
    public static void initModule(Context context) {
        if (SdkEnvironment.appFilesDir.length() == 0) {
            SdkEnvironment.appFilesDir = context.getFilesDir().getPath();
        }
        SdkEnvironment.CONFIG.init();
        System.loadLibrary(LIBRARY);
    }

    public YYVideo(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Binds YYVideoService, then creates the engine instance and registers for its events.
     */
    public void bind(final OnServiceBoundListener listener) {
        unbind();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Env.yyvideoJniProxy().registerMessenger(mMessenger);
                Env.yyvideoJniProxy().yyvideo_createVideoSdkIns();
                Log.i(TAG, "video service bound");
                if (listener != null) {
                    listener.onServiceBound(true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(TAG, "video service disconnected");
            }
        };
        mContext.bindService(new Intent(mContext, YYVideoService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (mConnection != null) {
            stopCamera();
            Env.yyvideoJniProxy().unregisterMessenger();
            Env.yyvideoJniProxy().yyvideo_releaseVideoSdkIns();
            mContext.unbindService(mConnection);
            mConnection = null;
        }
    }

    public void setVideoStatusListener(OnVideoStatusListener listener) {
        mStatusListener = listener;
    }

    private void reportStatus(int status) {
        OnVideoStatusListener listener = mStatusListener;
        if (listener != null) {
            listener.onVideoStatusChange(status);
        }
    }

    /**
     * The engine's events as YYVideoJniProxy sends them. A decoded frame (MsgSender.CMD_IMAGE)
     * becomes the frame on display; the first one after clearPlayingFlag reports 5002, a new size
     * 5005. 5013-5018 set the fault flags; the others go to the status listener.
     */
    private void onEngineMessage(int what) {
        switch (what) {
        case MsgSender.CMD_IMAGE:
            onImage();
            break;
        case 5013:
            mEncodeASMDisabled = true;
            break;
        case 5014:
            mEncodeOutputDelayed = true;
            break;
        case 5015:
            mDecodeOutputDelayed = true;
            break;
        case 5016:
            mSWEncoderOversized = true;
            break;
        case 5017:
            mEncodeInvalidCodec = true;
            break;
        case 5018:
            mAudioLibNotLoaded = true;
            break;
        case 12000:
            // The camera orientation setting changed: a running capture restarts with it.
            if (mCamera != null) {
                stopCamera();
                startCamera();
            }
            break;
        default:
            reportStatus(what);
            break;
        }
    }

    private void onImage() {
        CodecBufferManager.CodecBuffer frame = RawVideoMemory.inst().getBufferForDisplaying();
        if (frame == null) {
            return;
        }
        if (mDisplayFrame != null) {
            RawVideoMemory.inst().putBufferForDecoding(mDisplayFrame);
        }
        mDisplayFrame = frame;
        boolean sizeChanged = frame.width != mRemoteWidth || frame.height != mRemoteHeight;
        mRemoteWidth = frame.width;
        mRemoteHeight = frame.height;
        if (!mPlaying) {
            mPlaying = true;
            reportStatus(5002);
        }
        if (sizeChanged) {
            reportStatus(5005);
        }
    }

    public void clearPlayingFlag() {
        mPlaying = false;
        Env.yyvideoJniProxy().yyvideo_clearIFrameFlag();
    }

    public void setCallAccepted(boolean accepted) {
        Env.yyvideoJniProxy().yyvideo_setCallAccepted(accepted);
    }

    public void setLogLevel(int level) {
        Log.enableDebug(level <= 3);
    }

    public int getDecoderConfig() {
        return Env.yyvideoJniProxy().getDecoderCfg();
    }

    @Override
    public void startVideo() {
        mStartTime = SystemClock.elapsedRealtime();
        super.startVideo();
    }

    /**
     * Seconds since startVideo; 0 before it.
     */
    @Override
    public int getVideoDuration() {
        return mStartTime == 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
    }

    // ---- camera

    /**
     * An index the device has no camera for is refused with status 6002.
     */
    public void setCameraIndex(int index) {
        if (index < 0 || index >= Camera.getNumberOfCameras()) {
            reportStatus(6002);
            return;
        }
        mCameraIndex = index;
    }

    public void setFocusMode(String mode) {
        mFocusMode = mode;
    }

    @Override
    public boolean switchCamera(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            reportStatus(6002);
            return false;
        }
        mCameraIndex = cameraId;
        if (mCamera != null) {
            stopCamera();
            startCamera();
        }
        return true;
    }

    @Override
    public void resumeCapture() {
        Env.yyvideoJniProxy().yyvideo_setCapturePaused(false);
        if (mCamera == null) {
            startCamera();
        }
    }

    @Override
    public void pauseCapture() {
        stopCamera();
        Env.yyvideoJniProxy().yyvideo_setCapturePaused(true);
    }

    public boolean isCapturePaused() {
        return mCamera == null;
    }

    /**
     * While muted the camera keeps running and its frames are counted, but none is encoded.
     */
    public void muteVideo(boolean mute) {
        mVideoMuted = mute;
    }

    /**
     * Opens the camera at the largest preview size within the capture limit, reports 5006, and
     * hands each preview frame to the encoder; a camera that fails to open reports 5007.
     */
    private void startCamera() {
        try {
            mCamera = Camera.open(mCameraIndex);
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size s : sizes) {
                    if (Math.max(s.width, s.height) <= mMaxCaptureLong && Math.min(s.width, s.height) <= mMaxCaptureShort
                            && (best == null || s.width * s.height > best.width * best.height)) {
                        best = s;
                    }
                }
            }
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
            }
            if (mFocusMode != null && params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(mFocusMode)) {
                params.setFocusMode(mFocusMode);
            }
            mCamera.setParameters(params);
            if (SdkEnvironment.CONFIG.videoCameraOrientation >= 0) {
                mCamera.setDisplayOrientation(SdkEnvironment.CONFIG.videoCameraOrientation * 90 % 360);
            }
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mCameraOpenWidth = size.width;
            mCameraOpenHeight = size.height;
            if (mPreviewView != null) {
                mCamera.setPreviewDisplay(mPreviewView.getHolder());
            }
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Env.yyvideoJniProxy().yyvideo_incCameraFrameCount();
                    if (!mVideoMuted && data != null) {
                        Env.yyvideoJniProxy().yyvideo_encode(data, data.length, System.nanoTime() / 1000);
                    }
                }
            });
            mCamera.startPreview();
            reportStatus(5006);
        } catch (RuntimeException | IOException e) {
            Log.e(TAG, "open camera " + mCameraIndex + " failed", e);
            stopCamera();
            reportStatus(5007);
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    // ---- resolutions; sizes are taken longer side first whichever order they come in

    @Override
    public void setCaptureMaxResolution(int height, int width) {
        mMaxCaptureLong = Math.max(height, width);
        mMaxCaptureShort = Math.min(height, width);
    }

    @Override
    public void setPreferEncodeResolution(int preferResWidth, int preferResHeight) {
        mPreferLong = Math.max(preferResWidth, preferResHeight);
        mPreferShort = Math.min(preferResWidth, preferResHeight);
    }

    /**
     * 0 encodes at the preferred size, 1 at the camera's size, 2 at the camera's size within the
     * capture limit.
     */
    @Override
    public void setPreviewEncodeResolutionSelectionMode(int value) {
        mSelectionMode = value;
    }

    public boolean CheckSelectionMode() {
        return mSelectionMode >= 0 && mSelectionMode <= 2;
    }

    /**
     * True when the encode size is the camera's size or half of it, the two sizes the encoder
     * takes without scaling.
     */
    public boolean CheckResampleHalf() {
        int w = getCameraOpenWidthAfterResample();
        return w == getEncodeWidth() || w == getEncodeWidth() * 2;
    }

    /**
     * Keeps the preferred size within the capture limit.
     */
    @Override
    public void checkCaptureSizeIntent() {
        if (mPreferLong > mMaxCaptureLong || mPreferShort > mMaxCaptureShort) {
            Log.w(TAG, "prefer size " + mPreferLong + "x" + mPreferShort + " over the capture limit");
            mPreferLong = Math.min(mPreferLong, mMaxCaptureLong);
            mPreferShort = Math.min(mPreferShort, mMaxCaptureShort);
        }
    }

    @Override
    public int getEncodeWidth() {
        if (mSelectionMode == 0 || mCameraOpenWidth == 0) {
            return mPreferLong;
        }
        return mSelectionMode == 1 ? mCameraOpenWidth : Math.min(mCameraOpenWidth, mMaxCaptureLong);
    }

    @Override
    public int getEncodeHeight() {
        if (mSelectionMode == 0 || mCameraOpenHeight == 0) {
            return mPreferShort;
        }
        return mSelectionMode == 1 ? mCameraOpenHeight : Math.min(mCameraOpenHeight, mMaxCaptureShort);
    }

    @Override
    public int getCameraOpenWidth() {
        return mCameraOpenWidth;
    }

    @Override
    public int getCameraOpenHeight() {
        return mCameraOpenHeight;
    }

    @Override
    protected int getCameraOpenWidthAfterResample() {
        return mCameraOpenWidth;
    }

    @Override
    protected int getCameraOpenHeightAfterResample() {
        return mCameraOpenHeight;
    }

    /**
     * Two slices on a multi-core CPU, so two cores can encode one frame.
     */
    @Override
    public int getEncodeUse2SliceFlag() {
        return Runtime.getRuntime().availableProcessors() > 1 ? 1 : 0;
    }

    /**
     * 0 on one core, 1 on two or three, 2 on four or more.
     */
    @Override
    public int getCodcComplexityLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        return cores >= 4 ? 2 : (cores >= 2 ? 1 : 0);
    }

    @Override
    public void fixUVPlanePosition(boolean needFixUV) {
        mFixUV = needFixUV;
    }

    @Override
    public void setDisplayAutoFleshMode(int localParameter, int remoteParameter) {
        mLocalFleshMode = localParameter;
        mRemoteFleshMode = remoteParameter;
    }

    // ---- views

    @Override
    public void setSurfaceView(SurfaceView view, GLSurfaceView preViewRemote, GLSurfaceView preViewLocal) {
        mPreviewView = view;
        mRemoteView = preViewRemote;
        mLocalView = preViewLocal;
        if (mCamera != null && view != null) {
            try {
                mCamera.setPreviewDisplay(view.getHolder());
            } catch (IOException e) {
                Log.e(TAG, "set preview display failed", e);
            }
        }
    }

    public void setViewBorderWidth(GLSurfaceView view, int width) {
        mBorderWidth = width;
    }

    /**
     * Swaps which of the two views shows the local preview.
     */
    @Override
    public void switchViews() {
        mPreviewInFront = !mPreviewInFront;
    }

    @Override
    public boolean IsPreviewInFront() {
        return mPreviewInFront;
    }

    @Override
    public int getRemoteWidth() {
        return mRemoteWidth;
    }

    @Override
    public int getRemoteHeight() {
        return mRemoteHeight;
    }
}
