/*
 * Wraps the native video engine. bind connects YYVideoService, registers mMessenger and creates
 * the engine instance; unbind reverses this after stopping the camera. Engine events arrive on the
 * main looper through onEngineMessage, which sets fault flags, switches the display filter,
 * restarts capture or forwards a status. The preview callback sends each camera frame either
 * straight to yyvideo_encode or through GpuPreProcessor's worker thread, and keeps a YV12 copy for
 * display; onImage copies decoded frames. Both copies are guarded by the YYVideo monitor and read
 * by FrameRenderer on the GL threads, which draw only after requestRender.
 */
package com.lorlator.mobile.videosdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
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
import com.lorlator.mobile.video.proc.AEFilterY;
import com.lorlator.mobile.video.proc.AssemblyFilter;
import com.lorlator.mobile.video.proc.DenoiseFilter;
import com.lorlator.mobile.video.proc.DispAutoFleshFullFilter;
import com.lorlator.mobile.video.proc.DispFilterBase;
import com.lorlator.mobile.video.proc.DispNormalFilter;
import com.lorlator.mobile.video.proc.EglCore;
import com.lorlator.mobile.video.proc.FilterGroup;
import com.lorlator.mobile.video.proc.GlInfoBase;
import com.lorlator.mobile.video.proc.GlOffScreenSurface;
import com.lorlator.mobile.video.proc.GlUtils;
import com.lorlator.mobile.video.proc.SharpenYFilter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The app's face of the native video engine. It binds YYVideoService, receives the engine's
 * events through a Messenger on the main thread, owns the camera that feeds the encoder, and draws
 * the local camera picture and the latest decoded frame into the app's two GLSurfaceViews.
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
    /**
     * These fault flags are set to true by events 5013 to 5018 in onEngineMessage, and nothing in
     * this class sets them back to false.
     */
    public boolean mEncodeASMDisabled = false;
    public boolean mEncodeOutputDelayed = false;
    public boolean mDecodeOutputDelayed = false;
    public boolean mSWEncoderOversized = false;
    public boolean mEncodeInvalidCodec = false;
    public boolean mAudioLibNotLoaded = false;

    private final Context mContext;
    private ServiceConnection mConnection = null;
    /**
     * Volatile so reportStatus on any thread sees the latest listener; reportStatus reads it once
     * into a local.
     */
    private volatile OnVideoStatusListener mStatusListener = null;
    /**
     * Bound to the main looper, so every engine event is handled on the main thread, whichever
     * thread the engine sent it from.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onEngineMessage(msg.what);
        }
    };
    /**
     * Wraps mHandler; bind registers it with the JNI proxy so that engine events reach
     * onEngineMessage.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    private Camera mCamera = null;
    /**
     * Index passed to Camera.open. setCameraIndex and switchCamera accept only values from 0 to
     * the device's camera count minus one.
     */
    private int mCameraIndex = 0;
    private String mFocusMode = null;
    private boolean mVideoMuted = false;
    /**
     * Holds the size read back from the camera after setParameters. It is 0 until a camera opens,
     * which getEncodeWidth and getEncodeHeight treat as no camera size yet. stopCamera does not
     * reset it.
     */
    private int mCameraOpenWidth = 0;
    private int mCameraOpenHeight = 0;
    // capture limit and preferred encode size, longer side first
    private int mMaxCaptureLong = 640;
    private int mMaxCaptureShort = 480;
    private int mPreferLong = 320;
    private int mPreferShort = 180;
    private int mSelectionMode = 0;
    /**
     * When true, FrameRenderer swaps the U and V plane offsets at draw time.
     */
    private boolean mFixUV = false;
    private int mLocalFleshMode = 0;
    private int mRemoteFleshMode = 0;
    /**
     * Set by event 11000. Once true, each FrameRenderer switches to DispAutoFleshFullFilter at its
     * next draw, and nothing sets it back.
     */
    private boolean mAutoFleshFull = false;
    /**
     * Percent of the view size, divided by 100 in onDrawFrame; it applies only to mBorderView.
     */
    private int mBorderWidth = 0;

    private SurfaceView mPreviewView = null;
    private GLSurfaceView mLocalView = null;
    private GLSurfaceView mRemoteView = null;
    private GLSurfaceView mBorderView = null;
    // views that already have a FrameRenderer
    private final Set<GLSurfaceView> mRenderedViews = Collections.newSetFromMap(new WeakHashMap<GLSurfaceView, Boolean>());
    /**
     * When false, mLocalView shows the camera picture and mRemoteView shows the peer; true swaps
     * them. onImage sets it on the first decoded frame and switchViews toggles it.
     */
    private boolean mPreviewInFront = false;
    /**
     * False until the first decoded frame, and false again after clearPlayingFlag, so the next
     * frame reports 5002 once more.
     */
    private boolean mPlaying = false;
    private int mRemoteWidth = 0;
    private int mRemoteHeight = 0;
    // the pictures to draw, YV12, guarded by this
    private byte[] mRemoteFrame = null;
    private byte[] mLocalFrame = null;
    private GpuPreProcessor mPreProcessor = null;
    /**
     * elapsedRealtime at startVideo; 0 means startVideo has not run.
     */
    private long mStartTime = 0;

    /**
     * Loads the native video library and the stored device tuning; YYVideoService calls it when
     * it starts.
     */
    public static void initModule(Context context) {
        // Filled only when empty, so a directory set before the service starts is kept.
        if (SdkEnvironment.appFilesDir.length() == 0) {
            SdkEnvironment.appFilesDir = context.getFilesDir().getPath();
        }
        SdkEnvironment.CONFIG.init();
        System.loadLibrary(LIBRARY);
    }

    public YYVideo(Context context) {
        // The application context is kept when there is one, so the service binding is not tied to
        // the caller's own context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Binds YYVideoService, then creates the engine instance and registers for its events.
     */
    public void bind(final OnServiceBoundListener listener) {
        // Releasing any earlier binding first keeps one connection and one engine instance per
        // YYVideo.
        unbind();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The messenger is registered before the instance is created, so events sent from
                // then on are not dropped by MsgSender for lack of a messenger.
                Env.yyvideoJniProxy().registerMessenger(mMessenger);
                Env.yyvideoJniProxy().yyvideo_createVideoSdkIns();
                Log.i(TAG, "video service bound");
                // Only success is ever reported. A binding that never connects calls no listener,
                // and false is never passed.
                if (listener != null) {
                    listener.onServiceBound(true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only logged: mConnection stays set, so unbind still releases the instance and
                // unbinds.
                Log.w(TAG, "video service disconnected");
            }
        };
        mContext.bindService(new Intent(mContext, YYVideoService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (mConnection != null) {
            // The camera stops first, so no preview frame reaches yyvideo_encode after the engine
            // instance is released.
            stopCamera();
            // Unregistering before release means events sent during teardown are dropped rather
            // than delivered here.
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
        // Read once into a local, so a concurrent setVideoStatusListener(null) cannot clear it
        // between the check and the call.
        OnVideoStatusListener listener = mStatusListener;
        if (listener != null) {
            listener.onVideoStatusChange(status);
        }
    }

    /**
     * The engine's events as YYVideoJniProxy sends them. A decoded frame (MsgSender.CMD_IMAGE)
     * becomes the frame on display; the first one after clearPlayingFlag reports 5002, a new size
     * 5005. 5013-5018 set the fault flags, 11000 the auto-flesh display filter; the others go to
     * the status listener.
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
        case 11000:
            mAutoFleshFull = true;
            break;
        case 12000:
            // The camera orientation setting changed: a running capture restarts with it.
            if (mCamera != null) {
                stopCamera();
                startCamera();
            }
            break;
        default:
            // Any value not matched above, including ones this class does not know, is forwarded
            // unchanged.
            reportStatus(what);
            break;
        }
    }

    /**
     * Copies the decoded frame (YV12) for drawing and hands its buffer back to the decoder.
     */
    private void onImage() {
        // Null means the decoder has no frame waiting; the event is then ignored.
        CodecBufferManager.CodecBuffer frame = RawVideoMemory.inst().getBufferForDisplaying();
        if (frame == null) {
            return;
        }
        // Compared with the previous frame's size before the fields are updated. The first frame
        // counts as a change from 0x0 and reports 5005 as well.
        boolean sizeChanged = frame.width != mRemoteWidth || frame.height != mRemoteHeight;
        synchronized (this) {
            // YV12 size is the Y plane plus two quarter-size chroma planes: 640x480 gives 307200 +
            // 2 x 76800 = 460800 bytes. The array is reused while the size stays the same.
            int size = frame.width * frame.height * 3 / 2;
            if (mRemoteFrame == null || mRemoteFrame.length != size) {
                mRemoteFrame = new byte[size];
            }
            // A duplicate has its own position, so rewinding and reading here leave the codec
            // buffer's position and limit untouched.
            ByteBuffer src = frame.byteBuffer().duplicate();
            src.position(0);
            // Copies at most size bytes, and fewer if the buffer holds less from position 0.
            src.get(mRemoteFrame, 0, Math.min(size, src.remaining()));
            mRemoteWidth = frame.width;
            mRemoteHeight = frame.height;
        }
        // The buffer is handed back only after the copy has finished.
        RawVideoMemory.inst().putBufferForDecoding(frame);
        if (!mPlaying) {
            mPlaying = true;
            // The first frame brings the peer's picture into mLocalView, as the choice of picture
            // in FrameRenderer shows.
            mPreviewInFront = true;
            reportStatus(5002);
        }
        // With mPreviewInFront true, mLocalView shows the decoded frame, so that is the view to
        // redraw.
        GLSurfaceView view = mPreviewInFront ? mLocalView : mRemoteView;
        if (view != null) {
            view.requestRender();
        }
        if (sizeChanged) {
            reportStatus(5005);
        }
    }

    public void clearPlayingFlag() {
        // The next decoded frame takes onImage's first-frame path again.
        mPlaying = false;
        Env.yyvideoJniProxy().yyvideo_clearIFrameFlag();
    }

    public void setCallAccepted(boolean accepted) {
        Env.yyvideoJniProxy().yyvideo_setCallAccepted(accepted);
    }

    public void setLogLevel(int level) {
        // Levels 3 and lower turn debug logging on; any higher level turns it off.
        Log.enableDebug(level <= 3);
    }

    public int getDecoderConfig() {
        return Env.yyvideoJniProxy().getDecoderCfg();
    }

    @Override
    public void startVideo() {
        // Recorded before super.startVideo, so getVideoDuration counts from this call.
        mStartTime = SystemClock.elapsedRealtime();
        super.startVideo();
    }

    /**
     * Seconds since startVideo; 0 before it.
     */
    @Override
    public int getVideoDuration() {
        // Whole seconds, truncated: 2999 ms gives 2.
        return mStartTime == 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
    }

    // ---- camera

    /**
     * An index the device has no camera for is refused with status 6002.
     */
    public void setCameraIndex(int index) {
        // Unlike switchCamera, this only stores the index; a running camera keeps its current one
        // until the next startCamera.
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
        // A camera that is not running just keeps the new index for its next start; a running one
        // restarts on it.
        if (mCamera != null) {
            stopCamera();
            startCamera();
        }
        return true;
    }

    @Override
    public void resumeCapture() {
        // Native capture is unpaused before the camera restarts; a camera that is already running
        // is left alone.
        Env.yyvideoJniProxy().yyvideo_setCapturePaused(false);
        if (mCamera == null) {
            startCamera();
        }
    }

    @Override
    public void pauseCapture() {
        // The camera stops before native capture is marked paused, the reverse order of
        // resumeCapture.
        stopCamera();
        Env.yyvideoJniProxy().yyvideo_setCapturePaused(true);
    }

    public boolean isCapturePaused() {
        // True whenever no camera is held, including before the first start and after an open
        // failure.
        return mCamera == null;
    }

    /**
     * While muted the camera keeps running and its frames are counted, but none is encoded.
     */
    public void muteVideo(boolean mute) {
        // Read in the preview callback for each frame, so it takes effect from the next frame.
        mVideoMuted = mute;
    }

    /**
     * Opens the camera at the largest preview size within the capture limit, reports 5006, and
     * hands each preview frame to the encoder; a camera that fails to open reports 5007.
     */
    private void startCamera() {
        try {
            // A camera that cannot be opened throws a RuntimeException, which the catch below
            // handles.
            mCamera = Camera.open(mCameraIndex);
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size s : sizes) {
                    // Sizes are matched regardless of orientation by comparing the longer and
                    // shorter sides, and the largest area wins. Example: with limits 640 and 480
                    // and sizes 1280x720, 640x480 and 352x288, the result is 640x480, since 1280
                    // exceeds 640.
                    if (Math.max(s.width, s.height) <= mMaxCaptureLong && Math.min(s.width, s.height) <= mMaxCaptureShort
                            && (best == null || s.width * s.height > best.width * best.height)) {
                        best = s;
                    }
                }
            }
            // When no supported size fits, the camera's default preview size stays.
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
            }
            // A focus mode that is unset or unsupported leaves the camera's default.
            if (mFocusMode != null && params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(mFocusMode)) {
                params.setFocusMode(mFocusMode);
            }
            mCamera.setParameters(params);
            if (SdkEnvironment.CONFIG.videoCameraOrientation >= 0) {
                // The setting counts quarter turns: 1 gives 90 degrees, 3 gives 270 and 4 wraps to
                // 0. A negative value leaves the display orientation alone.
                mCamera.setDisplayOrientation(SdkEnvironment.CONFIG.videoCameraOrientation * 90 % 360);
            }
            // Read back from the camera rather than taken from best, so the fields hold the size
            // actually in use even when no size was chosen.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mCameraOpenWidth = size.width;
            mCameraOpenHeight = size.height;
            if (mPreviewView != null) {
                // Without a preview view the callbacks are still set; setSurfaceView attaches a
                // view later if the camera is already running.
                mCamera.setPreviewDisplay(mPreviewView.getHolder());
            }
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Every frame is counted, including muted ones and ones the pre-processor
                    // drops.
                    Env.yyvideoJniProxy().yyvideo_incCameraFrameCount();
                    if (!mVideoMuted && data != null) {
                        if (mPreProcessor != null) {
                            // The pre-processor encodes the frame itself, or drops it while
                            // another is in work.
                            mPreProcessor.post(data, mCameraOpenWidth, mCameraOpenHeight);
                        } else {
                            // The timestamp is in microseconds, derived from System.nanoTime.
                            Env.yyvideoJniProxy().yyvideo_encode(data, data.length, System.nanoTime() / 1000);
                        }
                    }
                    if (data != null) {
                        // The local picture keeps updating while video is muted.
                        keepLocalFrame(data, mCameraOpenWidth, mCameraOpenHeight);
                    }
                }
            });
            // Created after the callback is set but before the preview starts. stopCamera quits
            // it, so each camera start makes a new one when the config enables it.
            if (SdkEnvironment.CONFIG.videoPreProcessCap != 0 && mPreProcessor == null) {
                mPreProcessor = new GpuPreProcessor();
            }
            mCamera.startPreview();
            // Reported only after the preview has started.
            reportStatus(5006);
        } catch (RuntimeException | IOException e) {
            Log.e(TAG, "open camera " + mCameraIndex + " failed", e);
            // stopCamera releases a camera that opened before the failure, and any pre-processor,
            // leaving mCamera null.
            stopCamera();
            reportStatus(5007);
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            // The callback is removed first so that no frame arrives for a camera being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mPreProcessor != null) {
            // quit tears down the GL state on the worker thread; the reference is dropped at once.
            mPreProcessor.quit();
            mPreProcessor = null;
        }
    }

    /**
     * GPU pre-processing of the camera's luma before encoding, on its own thread with its own EGL
     * context: three-frame denoise, sharpen, then packing for the read-back (a FilterGroup in a
     * GlOffScreenSurface); with SdkEnvironment.CONFIG.videoUseFaceDetectMetering, AEFilterY before
     * the packing, metered on the face YYFaceDetect finds, or on the whole frame when it finds
     * none. It runs while
     * SdkEnvironment.CONFIG.videoPreProcessCap is nonzero;
     * where the filters cannot be set up (they need OpenGL ES 3) frames are encoded as they come
     * and mGPUPreProcessWaitTime stays negative. A frame that arrives while one is in work is
     * dropped.
     */
    private class GpuPreProcessor {
        private final HandlerThread mThread = new HandlerThread("yy-video-preproc");
        /**
         * All GL work runs on this handler's thread, which creates and uses the EGL context in
         * setUp.
         */
        private final Handler mWorker;
        private EglCore mEglCore = null;
        private GlOffScreenSurface mSurface = null;
        private ByteBuffer mPacked = null;
        private YYFaceDetect mFaceDetect = null;
        private AEFilterY mAEFilter = null;
        /**
         * Never cleared once set; from then on post encodes each frame directly on the caller's
         * thread.
         */
        private boolean mFailed = false;
        /**
         * True from post until the worker has finished the frame. Frames posted meanwhile are
         * dropped rather than queued, so at most one frame waits.
         */
        private boolean mBusy = false;
        private int mWidth = 0;
        private int mHeight = 0;

        GpuPreProcessor() {
            mThread.start();
            mWorker = new Handler(mThread.getLooper());
        }

        /**
         * Synchronized with the worker's reset of mBusy, so checking and setting the flag cannot
         * interleave with it.
         */
        synchronized void post(final byte[] frame, final int width, final int height) {
            if (mFailed) {
                Env.yyvideoJniProxy().yyvideo_encode(frame, frame.length, System.nanoTime() / 1000);
                return;
            }
            if (mBusy) {
                return;
            }
            mBusy = true;
            // Copied so the worker owns its frame while the camera's callback goes on with the
            // original array.
            final byte[] copy = frame.clone();
            mWorker.post(new Runnable() {
                @Override
                public void run() {
                    process(copy, width, height);
                    // Cleared only after process, which also encodes, so the next frame is
                    // accepted only once this one has been sent to the encoder.
                    synchronized (GpuPreProcessor.this) {
                        mBusy = false;
                    }
                }
            });
        }

        private void process(byte[] frame, int width, int height) {
            long start = SystemClock.elapsedRealtime();
            try {
                // The filters are rebuilt on the first frame and whenever the frame size changes.
                if (mSurface == null || width != mWidth || height != mHeight) {
                    setUp(width, height);
                }
                // Frames for which setOneChannelData or isDataReady returns false are not drawn
                // but are still encoded below.
                if (!mFailed && mSurface.setOneChannelData(frame, width, height) && mSurface.isDataReady()) {
                    if (mFaceDetect != null) {
                        // The detector's array is used only when it has at least four values,
                        // taken as left, top, right and bottom of a Rect; otherwise the fixed
                        // rectangle is used.
                        int[] face = mFaceDetect.AndroidClassDetectFaces(frame);
                        Rect area = face != null && face.length >= 4 ? new Rect(face[0], face[1], face[2], face[3])
                                : new Rect(-1000, -1000, 1000, 1000);
                        mAEFilter.setAvgLum(AEFilterY.calcAvgLuma(area, frame, width, height));
                    }
                    mSurface.drawAndUnPackYS2L(mPacked, frame);
                    // Updated only when a frame was drawn; a failure sets it to -1.
                    mGPUPreProcessWaitTime = SystemClock.elapsedRealtime() - start;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "gpu pre-processing failed", e);
                mFailed = true;
                mGPUPreProcessWaitTime = -1;
            }
            // Every frame that reaches the worker is encoded, whether it was processed, skipped or
            // failed.
            Env.yyvideoJniProxy().yyvideo_encode(frame, frame.length, System.nanoTime() / 1000);
        }

        private void setUp(int width, int height) {
            // The old surface is released on a size change, while the EGL context is kept across
            // sizes.
            tearDown();
            mWidth = width;
            mHeight = height;
            if (mEglCore == null) {
                mEglCore = new EglCore();
            }
            mSurface = new GlOffScreenSurface(mEglCore, width, height, true);
            // Three textures, matching the three frames the denoise step works over.
            mSurface.setMaximumTexture(3);
            // Filters run in the order they are added: denoise, sharpen, the optional AE filter,
            // and AssemblyFilter last, which packs for the read-back.
            FilterGroup group = new FilterGroup();
            group.addFilter(new DenoiseFilter());
            group.addFilter(new SharpenYFilter());
            mFaceDetect = SdkEnvironment.CONFIG.videoUseFaceDetectMetering ? new YYFaceDetect() : null;
            if (mFaceDetect != null) {
                // The buffer size is that of a YV12 frame, width*height*3/2, for example 460800
                // for 640x480.
                mFaceDetect.AndroidClassInitFaceEngine(width, height, width * height * 3 / 2);
                mAEFilter = new AEFilterY();
                group.addFilter(mAEFilter);
            }
            group.addFilter(new AssemblyFilter());
            // A false setFilter marks the processor failed, so later frames go straight to the
            // encoder from post.
            if (!mSurface.setFilter(group)) {
                Log.w(TAG, "gpu pre-processing not available");
                mFailed = true;
                mGPUPreProcessWaitTime = -1;
            }
            // the packed read-back: four luma samples per RGBA texel of the half-size surface
            mPacked = ByteBuffer.allocate(width * height);
        }

        private void tearDown() {
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }

        void quit() {
            // Posted rather than run here because the EGL context belongs to the worker thread,
            // and EglCore.release must run on the thread that used it.
            mWorker.post(new Runnable() {
                @Override
                public void run() {
                    tearDown();
                    if (mEglCore != null) {
                        mEglCore.release();
                    }
                }
            });
            // quitSafely still runs the messages already queued, including this teardown and any
            // frame in flight, before the thread ends.
            mThread.quitSafely();
        }
    }

    // ---- resolutions; sizes are taken longer side first whichever order they come in

    @Override
    public void setCaptureMaxResolution(int height, int width) {
        // Example: (480, 640) and (640, 480) both store 640 as the long side and 480 as the short
        // side.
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
        // Values outside 0 to 2 are still stored by the setter; getEncodeWidth treats any value
        // other than 0 and 1 like 2.
        return mSelectionMode >= 0 && mSelectionMode <= 2;
    }

    /**
     * True when the encode size is the camera's size or half of it, the two sizes the encoder
     * takes without scaling.
     */
    public boolean CheckResampleHalf() {
        int w = getCameraOpenWidthAfterResample();
        // Only widths are compared: a camera 640 wide passes with an encode width of 320 or 640
        // and fails with 480.
        return w == getEncodeWidth() || w == getEncodeWidth() * 2;
    }

    /**
     * Keeps the preferred size within the capture limit.
     */
    @Override
    public void checkCaptureSizeIntent() {
        // Each side is clamped on its own: a preferred 1280x720 under a 640x480 limit becomes
        // 640x480.
        if (mPreferLong > mMaxCaptureLong || mPreferShort > mMaxCaptureShort) {
            Log.w(TAG, "prefer size " + mPreferLong + "x" + mPreferShort + " over the capture limit");
            mPreferLong = Math.min(mPreferLong, mMaxCaptureLong);
            mPreferShort = Math.min(mPreferShort, mMaxCaptureShort);
        }
    }

    @Override
    public int getEncodeWidth() {
        // Before a camera opens the open width is 0, so modes 1 and 2 also fall back to the
        // preferred size. Example, mode 2 with camera 1280x720 and limit 640x480: min(1280, 640) =
        // 640.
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
        // Same rule on the short side: a camera height of 720 under a 480 limit gives 480.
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
        // No resampling happens here, so this is the camera's open size.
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

    /**
     * previewView takes the camera preview; the local picture is drawn into localView and the
     * peer's into remoteView until the peer's first frame, then they swap (as with switchViews).
     * Each GLSurfaceView gets its renderer once.
     */
    @Override
    public void setSurfaceView(SurfaceView previewView, GLSurfaceView remoteView, GLSurfaceView localView) {
        mPreviewView = previewView;
        // A running camera gets the new preview display at once; otherwise startCamera attaches
        // it.
        if (mCamera != null && previewView != null) {
            try {
                mCamera.setPreviewDisplay(previewView.getHolder());
            } catch (IOException e) {
                Log.e(TAG, "set preview display failed", e);
            }
        }
        // Set.add returns false for a view already seen, so setRenderer, which GLSurfaceView
        // allows only once per view, is not called twice. The weak set does not keep views alive.
        if (localView != null && mRenderedViews.add(localView)) {
            attachRenderer(localView, true);
        }
        if (remoteView != null && mRenderedViews.add(remoteView)) {
            attachRenderer(remoteView, false);
        }
        // The fields are replaced even for views that were already rendered; FrameRenderer
        // compares its view with mLocalView at each draw to choose its picture.
        mLocalView = localView;
        mRemoteView = remoteView;
    }

    private void attachRenderer(GLSurfaceView view, boolean local) {
        // set before the renderer, as GLSurfaceView requires
        view.setEGLContextClientVersion(2);
        view.setRenderer(new FrameRenderer(view, local));
        // Drawing happens only on requestRender, which onImage, keepLocalFrame and switchViews
        // call.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * The view drawn with a border of width percent of its size on each side.
     */
    public void setViewBorderWidth(GLSurfaceView view, int width) {
        // Only one view has a border at a time; a second call moves the border to the new view.
        mBorderView = view;
        mBorderWidth = width;
    }

    /**
     * Swaps which of the two views shows the local picture.
     */
    @Override
    public void switchViews() {
        // Both views redraw because each now shows the other picture.
        mPreviewInFront = !mPreviewInFront;
        if (mLocalView != null) {
            mLocalView.requestRender();
        }
        if (mRemoteView != null) {
            mRemoteView.requestRender();
        }
    }

    @Override
    public boolean IsPreviewInFront() {
        return mPreviewInFront;
    }

    /**
     * Keeps a camera frame (NV21: Y, then V and U interleaved) as YV12 for the local view.
     */
    private void keepLocalFrame(byte[] nv21, int width, int height) {
        int ySize = width * height;
        int cSize = ySize / 4;
        // Shorter buffers are ignored; 640x480 needs at least 460800 bytes.
        if (nv21.length < ySize + 2 * cSize) {
            return;
        }
        synchronized (this) {
            if (mLocalFrame == null || mLocalFrame.length != ySize + 2 * cSize) {
                mLocalFrame = new byte[ySize + 2 * cSize];
            }
            // Y is copied as is, and the loop splits the interleaved chroma. At i = 0, nv21[ySize]
            // (V) goes to the V plane at ySize and nv21[ySize + 1] (U) goes to the U plane at
            // ySize + cSize.
            System.arraycopy(nv21, 0, mLocalFrame, 0, ySize);
            for (int i = 0; i < cSize; i++) {
                mLocalFrame[ySize + i] = nv21[ySize + 2 * i];
                mLocalFrame[ySize + cSize + i] = nv21[ySize + 2 * i + 1];
            }
        }
        // While the peer's picture is in front, the local picture is in mRemoteView.
        GLSurfaceView view = mPreviewInFront ? mRemoteView : mLocalView;
        if (view != null) {
            view.requestRender();
        }
    }

    /**
     * Draws one of the pictures with DispNormalFilter, or DispAutoFleshFullFilter once the engine
     * has sent 11000: the Y, U and V planes go to three single-channel textures (U and V swapped
     * while fixUVPlanePosition is set).
     */
    private class FrameRenderer implements GLSurfaceView.Renderer {
        private final GLSurfaceView mView;
        private final boolean mLocal;
        private DispFilterBase mFilter = null;
        /**
         * -1 tells GlUtils.loadSingleChannelTexture to create a new texture; indexes 0, 1 and 2
         * hold Y, U and V.
         */
        private final int[] mTextures = { -1, -1, -1 };
        private int mFrameWidth = 0;
        private int mFrameHeight = 0;

        FrameRenderer(GLSurfaceView view, boolean local) {
            mView = view;
            mLocal = local;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            mFilter = new DispNormalFilter();
            mFilter.init(new GlInfoBase(mContext));
            // A newly created GL context has none of an earlier context's textures, so the ids are
            // reset and recreated on the next draw.
            mTextures[0] = mTextures[1] = mTextures[2] = -1;
            mFrameWidth = mFrameHeight = 0;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mFilter.setViewport(0, 0, width, height);
            mFilter.onOutputSizeChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Switched on the GL thread, where the context is current. The new filter copies the
            // old one's output size because onSurfaceChanged does not run again for it.
            if (mAutoFleshFull && !(mFilter instanceof DispAutoFleshFullFilter)) {
                DispFilterBase filter = new DispAutoFleshFullFilter();
                filter.init(new GlInfoBase(mContext));
                filter.setViewport(0, 0, mFilter.getOutputWidth(), mFilter.getOutputHeight());
                filter.onOutputSizeChanged(mFilter.getOutputWidth(), mFilter.getOutputHeight());
                mFilter.destroy();
                mFilter = filter;
            }
            if (!mFilter.isInitialized()) {
                return;
            }
            byte[] frame;
            int width;
            int height;
            synchronized (YYVideo.this) {
                // This view shows the local picture when it is mLocalView and the peer is not in
                // front, or when it is mRemoteView and the peer is; for example, mLocalView with
                // mPreviewInFront true shows the remote frame.
                boolean local = (mView == mLocalView) != mPreviewInFront;
                frame = local ? mLocalFrame : mRemoteFrame;
                width = local ? mCameraOpenWidth : mRemoteWidth;
                height = local ? mCameraOpenHeight : mRemoteHeight;
                // Needs Y plus two quarter planes, 460800 bytes for 640x480; a shorter array is
                // treated as no frame and drawn black.
                if (frame != null && frame.length < width * height + width * height / 4 * 2) {
                    frame = null;
                } else if (frame != null) {
                    // Cloned inside the lock, so the upload below runs without holding it while
                    // onImage or keepLocalFrame rewrite the arrays.
                    frame = frame.clone();
                }
            }
            if (frame == null || width == 0 || height == 0) {
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                return;
            }
            if (width != mFrameWidth || height != mFrameHeight) {
                // glTexSubImage2D cannot change a texture's size, so on a new size all three
                // textures are deleted and then recreated at the new size.
                for (int i = 0; i < 3; i++) {
                    if (mTextures[i] != -1) {
                        GLES20.glDeleteTextures(1, mTextures, i);
                        mTextures[i] = -1;
                    }
                }
                mFrameWidth = width;
                mFrameHeight = height;
                mFilter.updateTextureCoordinate(width, height, width, height);
            }
            int ySize = width * height;
            int cSize = ySize / 4;
            byte[] v = new byte[cSize];
            byte[] u = new byte[cSize];
            // YV12 holds V, then U, and mFixUV swaps the two offsets. For 640x480, ySize is 307200
            // and cSize 76800, so v normally starts at 307200 and u at 384000.
            System.arraycopy(frame, mFixUV ? ySize + cSize : ySize, v, 0, cSize);
            System.arraycopy(frame, mFixUV ? ySize : ySize + cSize, u, 0, cSize);
            // The filter receives the textures in the order Y, U, V; the chroma textures are half
            // size in each direction.
            mTextures[0] = GlUtils.loadSingleChannelTexture(frame, width, height, mTextures[0]);
            mTextures[1] = GlUtils.loadSingleChannelTexture(u, width / 2, height / 2, mTextures[1]);
            mTextures[2] = GlUtils.loadSingleChannelTexture(v, width / 2, height / 2, mTextures[2]);
            // Percent becomes a fraction, so 10 gives 0.1 for both directions; every other view is
            // drawn with no border.
            float border = mView == mBorderView ? mBorderWidth / 100f : 0f;
            mFilter.setPercentage(border, border);
            mFilter.onDraw(mTextures, 0);
        }
    }

    @Override
    public int getRemoteWidth() {
        // Size of the last decoded frame; 0 before the first one arrives.
        return mRemoteWidth;
    }

    @Override
    public int getRemoteHeight() {
        return mRemoteHeight;
    }
}
