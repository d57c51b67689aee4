package com.yy.sdk.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.VideoController;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.util.CpuInfo;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;
import com.lorlator.mobile.mediasdk.IPInfo;
import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.videosdk.YYVideo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaSdkManager implements AudioController, VideoController{
    private static final String TAG = "lorlator-call";
    /**
     * Age limit in days for files in the external debug folder. stopMedia deletes regular files
     * older than this, which is 3 * 24 * 3600 * 1000 = 259,200,000 ms and fits in an int.
     */
    private static final int LOG_KEEP_DAY = 3;

    //media server connection status
    public static final int MS_CONNECTING = 0;
    public static final int MS_DISCONNECTED = 1;
    public static final int MS_SERVER_CONNECTED = 2;
    public static final int MS_PEER_CONNECTED = 3;
    public static final int MS_RECONNECTING = 4;
    /**
     * MS_PEER_NOT_ALIVE is set only by the peer-timeout status, and it is reported again only when
     * the state was not already this value.
     */
    public static final int MS_PEER_NOT_ALIVE = 5;

    //special event
    public static final int EVENT_NONE = 0;
    /**
     * These are passed as the third argument of onMSSDKStatusChange. RECORD_LOGINMS_TS goes out
     * only when the server connects before the peer ever has, and FIRST_VOICE_RECEIVED only on the
     * first peer-connected status of a call.
     */
    public static final int EVENT_MEDIA_REGET_MS_LIST = 1;
    public static final int EVENT_MEDIA_RECORDER_DEVICE_ERROR = 2;
    public static final int EVENT_MEDIA_RECORD_LOGINMS_TS = 3;
    public static final int EVENT_MEDIA_FIRST_VOICE_RECEIVED = 4;

    //video status connection status
    public static final int VS_CONNECTING = 10;
    /**
     * These values are held in mVSState and changed only in handleVideoStatus. They are reported
     * with isMSStatusChage false, so the listener can tell them apart from audio states, which
     * share the same callback.
     */
    public static final int VS_CONNECTED = 11;
    public static final int VS_RECONNECTING = 12;
    public static final int VS_DISCONNECTED = 13;
    public static final int VS_P2PCONNECTED = 14;
    public static final int VS_P2PDISCONNECTED = 15;

    /**
     * The video event codes 21 to 27 do not overlap any state value. handleVideoStatus sends each
     * one together with the current mVSState, which it leaves unchanged.
     */
    public static final int EVENT_VIDEO_OP_FIRST_IFRAME_ARRIVE    = 21;
    public static final int EVENT_VIDEO_OP_INVALID_CAMERA_INDEX    = 22;
    public static final int EVENT_VIDEO_OP_REMOTE_VIDEO_RESOLUTION_CHANGED = 23;
    public static final int EVENT_VIDEO_OP_LOW_VIDEO_QUALITY = 24;
    public static final int EVENT_VIDEO_OP_NORMAL_VIDEO_QUALITY = 25;
    public static final int EVENT_VIDEO_OP_CAMERA_RESOLUTION_SET = 26;
    public static final int EVENT_VIDEO_OP_CAMERRA_OPEN_ERROR = 27;

    /**
     * onMSSDKBound fires once per bindMSSDK, carrying the video bind result for audio-video calls
     * and the audio result otherwise. onMSSDKStatusChange gets true as its first argument for
     * audio and false for video. onCaptureStatusChanged comes from pauseCapture and resumeCapture.
     */
    public interface OnMediaSDKStatusListener {
        public void onMSSDKBound(boolean success, int ssrcId);
        public void onMSSDKStatusChange(boolean isMSStatusChage, int status, int event);
        public void onCaptureStatusChanged();
    }

    /**
     * One-shot internal callback that lets bindMSSDK chain the video bind onto the end of the
     * audio bind.
     */
    private interface OnMSSDKBoundListener {
        public void onMSSDKBound(boolean success);
    }

    protected final Context mContext;
    /**
     * Engine status callbacks and deferred speaker switches are posted here, so listener calls and
     * the state fields they change run on this handler's thread.
     */
    private final Handler mUIHandler;
    private final OnMediaSDKStatusListener mOnMediaSDKStatusListener;
    /**
     * Only stored here. startMedia hands it to YYMedia, so it must be set before startMSSDK to
     * apply to that call.
     */
    private YYMedia.StatEventListener mStatEventListener;

    private YYMedia mMedia;
    /**
     * The width is kept as the shorter side. The defaults of 180x320 are restored by resetState
     * and stay in use until setPeerInfo gets two nonzero sizes.
     */
    private int mPeerScreenWidth = 180;
    private int mPeerScreenHeight = 320;
    // 5: peer network type not available
    private int mPeerNetworkType =  5;
    private boolean mIsIncoming =  false;
    /**
     * Becomes true on the first peer-connected status. It decides whether a server connect starts
     * recording and whether a connecting status maps to CONNECTING or RECONNECTING.
     */
    private boolean mMSPeerHasConnected = false;
    /**
     * Bit flags from the peer: setPeerDecoderCfgAndUpdateMaxCapRes reads bit 0 (value 1) as AVC
     * hardware decode and bit 2 (value 4) as HEVC hardware decode.
     */
    private int mPeerDecoderCfg = 0;
	/**
	 * When this is 1, setPeerDecoderCfg passes 0 to the video engine in place of any nonzero peer
	 * config. It is not reset between calls.
	 */
	private int mPeerPlatform = 0;
	private boolean mRecorderMuted = false;
    private boolean mSpeaker = false;
    /**
     * Records that capture was asked for, even before video is bound or configured, so configVideo
     * can replay resumeCapture later.
     */
    private boolean mCaptureResumed = false;
    /**
     * elapsedRealtime of the first resumeCapture that reached a bound video engine in this call; 0
     * until then.
     */
    private long mCaptureStartTime = 0;
    /**
     * Last front view handed to the engine. setSurfaceView compares against it by reference to
     * skip repeating the same setup.
     */
    private GLSurfaceView mFrontGLSurfaceView = null;

	private YYVideo mVideo;
	/**
	 * One helper is kept across calls and cleared by initVideo, so caps from an earlier call do
	 * not carry over.
	 */
	private VideoMaxCapResHelper mVideoMaxCapResHelper = new VideoMaxCapResHelper();

    /**
     * Set only through setMediaSDKBounded and setVideoSDKBounded and cleared in resetState. They
     * are atomic because resumeCapture reads the video flag without holding the lock.
     */
    private final AtomicBoolean mHasMediaSDKBounded = new AtomicBoolean(false);
    private final AtomicBoolean mHasVideoSDKBounded = new AtomicBoolean(false);

    /**
     * Only logs focus changes. The same instance is used for requestAudioFocus in startMedia and
     * abandonAudioFocus in stopMedia, which is how AudioManager pairs the two calls.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            Log.trace(TAG, "audio focus changed after request:" + i);
        }
    };

    private int mMSState = MS_CONNECTING;
    private int mVSState = VS_CONNECTING;
    /**
     * Byte counts saved just before each engine is stopped, so getNetworkAudioTraffic and
     * getNetworkVideoTraffic can still report after the engine is gone. startMSSDK sets them back
     * to zero.
     */
    private int mLastNetworkAudioTraffic = 0;
    private int mLastNetowrkVideoTraffic = 0;

    /**
     * Camera indexes are found here once per manager. resetState only picks among them again and
     * never probes the cameras a second time.
     */
    public MediaSdkManager(Context context, Handler uiHandler, OnMediaSDKStatusListener listener) {
        mContext = context;
        mUIHandler = uiHandler;
        mOnMediaSDKStatusListener = listener;
        initCameraIndex();
    }

    public void setStatEventListener(YYMedia.StatEventListener statEventListener) {
        mStatEventListener = statEventListener;
    }

    /**
     * The network type is always stored, but a zero in either size leaves the old size unchanged.
     * Otherwise the pair is made width ≤ height: 1280x720 becomes width 720 and height 1280, and
     * the engine gets (1280, 720), longer side first.
     */
    public synchronized void setPeerInfo(int netType, int screenWidth, int screenHeight) {
    	Log.v(TAG, "setPeerInfo peerNetType=" + netType + ", peerWidth=" + screenWidth + ", peerHeight=" + screenHeight);
    	mPeerNetworkType = netType;
    	if (screenWidth != 0 && screenHeight != 0) {
    		//keep the width as the shorter side
    		if (screenWidth > screenHeight) {
    			int temp = screenWidth;
    			screenWidth = screenHeight;
    			screenHeight = temp;
    		}
    		mPeerScreenWidth = screenWidth;
    		mPeerScreenHeight = screenHeight;
    		
    		if (mVideo!=null) {
    			mVideo.setPreferEncodeResolution(mPeerScreenHeight, mPeerScreenWidth);
    		}
    	}
    }

    public int getPeerDecoderCfg() {
        return mPeerDecoderCfg;
    }

    /**
     * The value is stored even when there is no video yet; configVideo and startVideo call this
     * again to apply it later. mPeerPlatform is read now, so setPeerPlatForm must come first.
     * Example: platform 1 with cfg 5 sends 0, while platform 0 with cfg 5 sends 5.
     */
    public synchronized void setPeerDecoderCfg(int peerDecoderCfg) {
        Log.v(TAG, "setPeerDecoderCfg:" + peerDecoderCfg + " mPeerPlatform:"+mPeerPlatform);
        mPeerDecoderCfg = peerDecoderCfg;
    	if (mVideo!=null) {
            if (peerDecoderCfg != 0 && mPeerPlatform == 1)
                mVideo.setPeerDecoderCfg(0);
            else
                mVideo.setPeerDecoderCfg(peerDecoderCfg);
    	}
	}

    public void setPeerPlatForm(int peerPlatform) {
        mPeerPlatform = peerPlatform;
    }
	
    /**
     * Forwards the config through setPeerDecoderCfg and then sets the decode-side cap. Bit 2 set
     * gives 1280x720, otherwise bit 0 set gives 800x600, otherwise 640x480. Example: cfg 5 gives
     * 1280x720, cfg 1 gives 800x600 and cfg 0 gives 640x480. The helper then merges this with the
     * encode-side cap.
     */
    public synchronized void setPeerDecoderCfgAndUpdateMaxCapRes(int peerDecoderCfg) {
        Log.v(TAG, "setPeerDecoderCfgAndUpdateMaxCapRes:"+peerDecoderCfg);
        mPeerDecoderCfg = peerDecoderCfg;
		setPeerDecoderCfg(peerDecoderCfg);
		
		boolean bSupportHw_AVC_Decode = ((mPeerDecoderCfg&1) != 0);
		boolean bSupportHw_HEVC_Decode = ((mPeerDecoderCfg&(1<<2)) != 0);
	if (bSupportHw_HEVC_Decode)
		{
		mVideoMaxCapResHelper.SetMaxCapRes(1280, 720, VideoMaxCapResHelper.limitFofDecodeAbility);
		android.util.Log.e(TAG, "mVideoMaxCapResHelper.SetMaxCapRes(1280, 720)"+peerDecoderCfg);
		}
	else if (bSupportHw_AVC_Decode)
		{
		mVideoMaxCapResHelper.SetMaxCapRes(800, 600, VideoMaxCapResHelper.limitFofDecodeAbility);
		android.util.Log.e(TAG, "mVideoMaxCapResHelper.SetMaxCapRes(800, 600)"+peerDecoderCfg);
		}
	else
		{
		mVideoMaxCapResHelper.SetMaxCapRes(640, 480, VideoMaxCapResHelper.limitFofDecodeAbility);
		android.util.Log.e(TAG, "mVideoMaxCapResHelper.SetMaxCapRes(640, 480)"+peerDecoderCfg);
		}
	}
	
    /**
     * The local engine's own decoder config, or 0 when there is no video engine.
     */
    public synchronized int getDecoderCfg() {
        return (mVideo == null ? 0 : mVideo.getDecoderConfig());
    }

    public int getPeerNetworkType() {
    	return mPeerNetworkType;
    }
    
    public void setPeerNetworkType(int peerNetType) {
    	Log.v(TAG, "setPeerNetworkType type=" + peerNetType);
    	mPeerNetworkType = peerNetType;
    }

    /**
     * Restores the per-call defaults. The camera goes back to front if one exists, else to back.
     * The camera indexes, mPeerPlatform and the saved traffic counts are kept.
     */
    private void resetState() {
    	mIsIncoming = false;
        mPeerScreenWidth = 180;
        mPeerScreenHeight = 320;
        mPeerNetworkType =  5;
        mPeerDecoderCfg = 0;

	    mMSState = MS_CONNECTING;
	    mVSState = VS_CONNECTING;
        mMSPeerHasConnected = false;
        mRecorderMuted = false;
        mSpeaker = false;
        mCaptureResumed = false;
        mHasMediaSDKBounded.set(false);
        mHasVideoSDKBounded.set(false);
        mFrontGLSurfaceView = null;
        mIsVideoFirstFrameArrived = false;
        if (mFrontCameraIndex != -1) {
            mCurrentCameraIndex = mFrontCameraIndex;
        } else if (mBackCameraIndex != -1) {
            mCurrentCameraIndex = mBackCameraIndex;
        }
        mCaptureStartTime = 0;
    }

    public int getMSState() {
        return mMSState;
    }
    
    public int getVSState() {
    	return mVSState;
    }

    public YYMedia getYYMedia() {
        return mMedia;
    }
    
    public YYVideo getYYVideo() {
        return mVideo;
    }

    /**
     * Must run before bindMSSDK and startMSSDK for each call. The video engine is created only for
     * AUDIO_VIDEO, and both engines have proxy use set to false.
     */
    public void prepareMSSDK(boolean isIncoming, CallType callType) {
    	mIsIncoming = isIncoming;
        long st = System.currentTimeMillis();
        Log.e(TAG, "[init time check]prepareMSSDK start time:" + st);
	    initMedia();
	    YYMedia.setProxy(false, 0, (short)0);

	    if (callType == CallType.AUDIO_VIDEO) {
	    	initVideo();
	    	YYVideo.setProxy(false, 0, (short)0);
	    }
        long et = System.currentTimeMillis();
        Log.e(TAG, "[init time check]prepareMSSDK end time:" + et + " time spend:" + (et-st));
    }

    /**
     * Audio is stopped before video, then the state is reset. Holding the lock keeps control calls
     * from running in between and seeing an engine that is half torn down.
     */
    public synchronized void unprepareMSSDK() {
	    stopMedia();
	    stopVideo();
	    resetState();
    }
    
    public boolean hasMediaSDKBounded() {
        return mHasMediaSDKBounded.get();
    }
    
    /**
     * Nothing in this class sets the bound flags itself; the caller marks binding as done after it
     * gets onMSSDKBound.
     */
    public void setMediaSDKBounded() {
    	mHasMediaSDKBounded.set(true);
    }
    
    public boolean hasVideoSDKBounded() {
        return mHasVideoSDKBounded.get();
    }
    
    public void setVideoSDKBounded() {
    	mHasVideoSDKBounded.set(true);
    }
    
    /**
     * Audio binds first. When that fails or the call is audio-only, the listener gets the audio
     * result at once; otherwise it gets the video bind result. bindMedia reports only success, and
     * it does nothing when mMedia is null, so in that case the listener is not called.
     */
    public void bindMSSDK(final int ssrcId, final CallType callType) {
        Log.e(TAG, "[init time check]bindMSSDK calltype = "+ callType + " SSrcId = " + ssrcId);
        bindMedia(new OnMSSDKBoundListener() {

            @Override
            public void onMSSDKBound(boolean success) {
                if (!mIsIncoming) {
                    // The bind callback arrives on the engine's thread, so the lock keeps
                    // stopMedia from nulling mMedia between the check and the call.
                    synchronized (MediaSdkManager.this) {
                        if (mMedia != null) {
                            Log.v(TAG, "switchToCallMode");
                            mMedia.switchToCallMode(true);
                        }
                    }
                }
                
                Log.v(TAG, "onbindMedia success=" + success + ", ssrcId=" + ssrcId);
                if (success && callType == CallType.AUDIO_VIDEO) {
                    bindVideo(new OnMSSDKBoundListener() {

                        @Override
                        public void onMSSDKBound(boolean success) {
                            Log.v(TAG, "bindVideo success=" + success + ", ssrcId=" + ssrcId);
                            mOnMediaSDKStatusListener.onMSSDKBound(success, ssrcId);
                        }
                        
                    });
                } else {
                    mOnMediaSDKStatusListener.onMSSDKBound(success, ssrcId);                    
                }
            }
            
        });
    }

    /**
     * Both traffic counts start again from zero. Video is tried only after audio starts, and the
     * result is false if either fails; audio that has started keeps running even if video fails.
     */
    public boolean startMSSDK(int SrcID, PYYMediaServerInfo msInfo, CallType callType) {
    	Log.v(TAG, "startMSSDK");

        mLastNetworkAudioTraffic = 0;
        mLastNetowrkVideoTraffic = 0;
    	boolean ret = startMedia(SrcID, msInfo);
	    if (ret && callType == CallType.AUDIO_VIDEO) {
			ret = startVideo(SrcID, msInfo);
	    }
    	return ret;
    }
    
    /**
     * Two output folders named yymeet are set, index 1 in app-private storage and index 0 in
     * external storage. The external one is the folder stopMedia prunes of old files.
     */
    private synchronized void initMedia() {
    	Log.v(TAG, "initMedia");
        mMedia = new YYMedia(mContext);
        mMedia.setFileOutputDir(1, new File(mContext.getFilesDir(), "yymeet").getPath());
        mMedia.setFileOutputDir(0, new File(Environment.getExternalStorageDirectory(), "yymeet").getPath());
    }

    private synchronized void bindMedia(final OnMSSDKBoundListener listener) {
    	Log.v(TAG, "bindMedia");
        if (mMedia != null) {
            mMedia.bind(new YYMedia.OnMediaServiceBoundListener() {

                @Override
                public void onMediaServiceBound() {
                    Log.i(TAG, "bindMedia onMediaServiceBound");
                    listener.onMSSDKBound(true);
                }
                
            });
        }
    }

    /**
     * Also clears the helper's caps and the pending capture request, since a new engine starts
     * with neither.
     */
    private synchronized void initVideo() {
        long st = System.currentTimeMillis();
        Log.e(TAG, "[init time check]initVideo start time:" + st);
	    mVideo = new YYVideo(mContext);
	    mVideoMaxCapResHelper.Reset();
        mCaptureResumed = false;
        long et = System.currentTimeMillis();
        Log.e(TAG, "[init time check]initVideo end time:" + et + " time spend:" + (et-st));
    }
    
    /**
     * Applies the default video setup under the lock. Then, outside it, it resets the statistics
     * baselines and replays a pending resumeCapture. The default rate range of 1,000 to 1,000,000
     * with a start of 50,000 matches the last branch of configVideoParams, which may later narrow
     * it. Exceptions are logged and not thrown on.
     */
    public void configVideo() {
        try {
            synchronized(this) {
                if (mVideo == null) {
                    Log.w(TAG, "mVideo is null");
                    return;
                }
                mVideo.checkCaptureSizeIntent();
                mVideo.setCodeRateRange(1*1000, 1000*1000);
                mVideo.setInitCodeRate(50*1000);
                mVideo.setEncodeType(0);
                // Passes the longer side first, the same order setPeerInfo uses.
                mVideo.setPreferEncodeResolution(mPeerScreenHeight, mPeerScreenWidth);
                // Sends the stored peer config again now that mVideo exists, because an earlier
                // setPeerDecoderCfg may have found it null.
                setPeerDecoderCfg(mPeerDecoderCfg);
                mVideo.enableP2pVideo(true);
                mVideo.fixUVPlanePosition(true);
                mVideo.enableVideoInterleave(true);
                
                mVideo.setCameraIndex(mCurrentCameraIndex);
                updateMaxResolutionOnCpuInfo();
                // The focus mode string depends on the API level: continuous-video at 9 and above,
                // auto below.
                if (Build.VERSION.SDK_INT >= 9) {
                    mVideo.setFocusMode("continuous-video");
                } else {
                    mVideo.setFocusMode("auto");
                }
                mVideo.setVideoStatusListener(new YYVideo.OnVideoStatusListener() {

                    @Override
                    public void onVideoStatusChange(int yy_Video_Status_Event) {
                        Log.d(TAG, "onVideoStatusChange: " + yy_Video_Status_Event);
                        handleVideoStatus(yy_Video_Status_Event);
                    }
                    
                });
            }
            mLastCameraCapCount = 0;
            mLastEncodeCount = 0;
            lastStatTime = 0;
            mLastVideoEncodeBytes = 0;
            mIsVideoFirstFrameArrived = false;
            // Runs only when capture was asked for before configuration. resumeCapture still calls
            // the engine only once the video bound flag is set.
            if (mCaptureResumed) {
                resumeCapture();
            }
        } catch (Exception e) {
            Log.w(TAG, "config video throws exception", e);
        }
    }

    /**
     * If prepareMSSDK did not create the engine, it is created here, so binding does not fail on a
     * null engine. The engine's success flag is passed straight on.
     */
    private synchronized void bindVideo(final OnMSSDKBoundListener listener) {
        Log.e(TAG, "[init time check]bindVideo time:" + System.currentTimeMillis());
        if (mVideo == null) {
            Log.w(TAG, "bind video but mVideo is not inited");
            initVideo();
        }
        mVideo.bind(new YYVideo.OnServiceBoundListener() {

            @Override
            public void onServiceBound(boolean bSuccess) {
                Log.e(TAG, "[init time check]bindVideo onVideoServiceBound");
                listener.onMSSDKBound(bSuccess);
            }
            
        });
        Log.e(TAG, "[init time check]bindVideo end time:" + System.currentTimeMillis());
    }
    
    @SuppressLint("NewApi")
    private synchronized boolean startMedia(int SrcID, PYYMediaServerInfo msinfo) {
    	if (mMedia == null) {
    		Log.w(TAG, "mMedia is null");
    		return false;
    	}
    	if (Build.VERSION.SDK_INT >= 8) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int ret = am.requestAudioFocus(audioFocusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Log.i(TAG, "request audio focus for voice call, ret=" + ret);
    	}
        try {
        	if (msinfo == null || msinfo.mMediaProxyInfo == null || msinfo.mCookie == null || SrcID == 0) {
        		Log.i(TAG, "invalid msinfo" + msinfo);
        		return false;
        	}

            YYMedia.OnMediaConnectionStatusListener mediainterface = new YYMedia.OnMediaConnectionStatusListener() {
                @Override
                public void onMediaConnectionStatusChange(int error) {
                	handleMediaConnectStatus(error);
                }
            };
            mMedia.setMediaReadyListener(mediainterface);
            mMedia.prepare(msinfo.mSrcId, SrcID, SrcID, msinfo.mCookie, msinfo.mTimestamp, 220090707);
            ArrayList<IPInfo> serverList = vector2MediaArray(msinfo.mMediaProxyInfo);
            Log.v(TAG, "MeidaService mSrcId:" + msinfo.mSrcId + " mSid:" + SrcID);
            Log.v(TAG, "msinfo.mCookielen:" + msinfo.mCookie.length);
            for (int i = 0; i < serverList.size(); i++) {
                Log.v(TAG, "MeidaService i:" + i + " ipinfo:" + serverList.get(i).getLog());
            }

            mMedia.networkOP(305, serverList);
            mMedia.setVadConfig(1200, 400);
            mMedia.enableAGC(true, 255);
            mMedia.enableCompactVoiceHeader(true);
            mMedia.setBufferSize(120, 8000);
            mMedia.setJBMaxDelay(5000);
            mMedia.setJBMinDelay(80);
            if (YYMedia.MODELS_STEREO_ONLY.contains(Build.MODEL)) {
                Log.trace(TAG, "[audiosdk]use stereo player.");
                mMedia.setStereoPlayer(true);
            }
            
            // The microphone starts muted and media starts paused. unmuteAudio and resumeMedia are
            // the methods here that undo these.
            mMedia.muteMe(true);
            mMedia.mutePlayer(false);
            mMedia.pauseMedia();
            if (!mIsIncoming) {
                mMedia.switchToCallMode(true);
            }
            // AEC is turned on only if the system speakerphone is already on at start.
            // switchSpeakerProc works this out again on each speaker switch.
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			boolean speaker = am.isSpeakerphoneOn();
			mMedia.enableAEC(speaker);
            Log.i(TAG, "[audiosdk]startMedia, enable AEC:" + speaker);
            mMedia.changeSpeakerType();
            updateAecmRoutingMode();
            mMedia.setIsCaller(!mIsIncoming);
            mMedia.setIsGroupCall(false);
            mMedia.enableVoipCall(false);
            mMedia.setDebugMode(YYDebug.DEBUG);
            mMedia.enableRecordToFile(YYDebug.DEBUG);
            mMedia.setStatEventListener(mStatEventListener);

            mMedia.startMedia();
            mMedia.connect();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "start media failed", e);
        }
        return false;
    }
    
    @SuppressLint("NewApi")
    private synchronized boolean stopMedia() {
        try {
            if (mMedia != null) {
                if (!mSpeaker) {
                    AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    if (am.isSpeakerphoneOn()) {
                        disableAudioSpeaker();
                    }
                }
                if (mMedia.IsServiceOK()) {
                    // The byte count is saved before disconnecting, so getNetworkAudioTraffic can
                    // still give the call's total after mMedia is gone.
                    mLastNetworkAudioTraffic = mMedia.getBytesRead() + mMedia.getBytesWrite();
                    mMedia.setCallAccepted(false);
                    mMedia.switchToCallMode(false);
                    mMedia.stopAudioStatusCheck();
                    mMedia.setMediaReadyListener(null);
                    mMedia.setOnSpeakerChangeListener(null);
                    mMedia.enableAGC(false, 0);
                    mMedia.setSoundTouchEffect(false, 0.0f);
                    mMedia.stopRecord();
                    Log.trace(TAG, "[call-control]stopRecord.");
                    mMedia.disconnect();
                    mMedia.stopMedia();
                }
                mMedia.release();
                mMedia = null;
                if (Build.VERSION.SDK_INT >= 8) {
                    AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    int ret = am.abandonAudioFocus(audioFocusChangeListener);
                    Log.i(TAG, "abandon audio focus, ret=" + ret);
                }
                // Old debug files are pruned on the Daemon handler, so the file work does not run
                // on the caller's thread while the lock is held.
                Daemon.handler().post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            final long now = System.currentTimeMillis();
                            File debugFolder = new File(Environment.getExternalStorageDirectory(), "yymeet");
                            File[] oldFiles = debugFolder.listFiles(new FilenameFilter() {

                                @Override
                                public boolean accept(File dir, String filename) {
                                    try {
                                        // Example: with now at 1,000,000,000 ms, a file last
                                        // changed at 700,000,000 is 300,000,000 ms old. That is
                                        // more than 259,200,000, so it is deleted. A file whose
                                        // time can't be read is kept.
                                        return (now - new File(dir, filename).lastModified() > LOG_KEEP_DAY * 24 * 3600 * 1000);
                                    } catch (Exception e) {
                                        Log.w(TAG, "get file last modified time failed", e);
                                    }
                                    return false;
                                }
                                
                            });
                            if (oldFiles != null) {
                                for (File file : oldFiles) {
                                    // Only regular files directly in the folder are removed.
                                    // Subfolders are skipped, not walked.
                                    if (file.isDirectory()) {
                                        continue;
                                    }
                                    Log.d(TAG, "delete old log file " + file.getPath());
                                    file.delete();
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "delete old file failed", e);
                        }
                    }
                });
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "stop media failed", e);
        }
        return false;
    }

    /**
     * The data argument is cast to PYYMediaServerInfo, and a video proxy list and a cookie are
     * required; unlike startMedia, SrcID is not checked for zero. The log level is 2 in debug
     * builds and 5 otherwise. The peer decoder config is sent again after prepare, before the
     * stream starts.
     */
    private synchronized boolean startVideo(int SrcID, Object data){
    	if(mVideo == null) {
    		Log.w(TAG, "mVideo is null");
    		return false;
    	}
    	
    	try {
	    	PYYMediaServerInfo msinfo = (PYYMediaServerInfo)data;
	        if (msinfo == null || msinfo.mVideoProxyInfo == null || msinfo.mCookie == null) {
				return false;
			}
	        
	        mVideo.enableDebug(YYDebug.DEBUG);
	    	mVideo.setIsCaller(!mIsIncoming);
	    	mVideo.enableP2pInServer(true);
	    	mVideo.enableCongestionControl((true));
	    	mVideo.enableModifiedCongestionControl(true);
	    	mVideo.setLogLevel(YYDebug.DEBUG ? 2 : 5);
	    	mVideo.setCongestionControlMod(1);
	        List<com.lorlator.mobile.videosdk.IPInfo> serverList = null;
	        
	        serverList = vector2VideoArray(msinfo.mVideoProxyInfo);
	        Log.v(TAG, "VideoService mSrcId:" + msinfo.mSrcId + " mSid:" + SrcID + " msinfo.mCookielen:" + msinfo.mCookie.length);
	        for(int i = 0; i < serverList.size(); i++) {
	        	Log.v(TAG, "VideoService i:" + i + " ipinfo:" + serverList.get(i).toString());
	        }
	
	        mVideo.prepare(msinfo.mSrcId, SrcID, msinfo.mSrcId, msinfo.mPipUid, msinfo.mTimestamp, msinfo.mCookie);
	        mVideo.networkOP(1201, serverList);
            setPeerDecoderCfg(mPeerDecoderCfg);
	        
	        mVideo.startVideo();
	        return true;
    	} catch (Exception e) {
    		Log.w(TAG, "start video failed", e);
    	}
    	return false;
    }
    
    /**
     * Saves the byte count, then removes the status listener before pausing and unbinding, so no
     * more video statuses get posted for this call.
     */
    private synchronized boolean stopVideo() {
    	if(mVideo != null) {
            mLastNetowrkVideoTraffic = mVideo.getBytesRecv() + mVideo.getBytesSend();
    		mVideo.setCallAccepted(false);
            mVideo.setVideoStatusListener(null);
    		mVideo.pauseCapture();
    		mVideo.unbind();
            mVideo = null;
            return true;
    	}
    	return false;
    }

    public long getCaptureStartTime() {
        return mCaptureStartTime;
    }
    
    public synchronized void setNewEncoderType(int newEncoder) {
    	if (mMedia != null) {
    		mMedia.setNewEncoderType(newEncoder);
    	}
    }

    /**
     * The timeout depends on Utils.getMyNetworkType: 1 uses the Wi-Fi value, 3 the 3G value and
     * any other value the 2G value. The check is then turned on. It runs on every server-connected
     * status of an incoming call.
     */
    public synchronized void enablePeerAliveCheck() {
	    if (mMedia != null) {
	        int networkType = Utils.getMyNetworkType(mContext);
	        if (networkType == 1) {
	            mMedia.setPeerAliveThreshold(CallConfigs.PACKET_TIMEOUT_WIFI);
	        } else if (networkType == 3) {
	            mMedia.setPeerAliveThreshold(CallConfigs.PACKET_TIMEOUT_3G);
	        } else {
	            mMedia.setPeerAliveThreshold(CallConfigs.PACKET_TIMEOUT_2G);
	        }
	        mMedia.enablePeerAliveCheck(true);
	    }
	}

	/**
	 * Enabling also turns off double-voice sending. Disabling leaves that setting as it was.
	 */
	public synchronized void enableAudioRS(boolean enable) {
    	Log.i(TAG, "enableAudioRS:" + enable);
    	if (mMedia != null) {
		mMedia.enableYYCallAudioRS(enable);
		if (enable) {
		    mMedia.enableSendDoubleVoice(false);
		}
    	}
    }
    
    public synchronized void enableSupportFastMode(boolean fastModel) {
    	Log.i(TAG, "enableSupportFastMode:" + fastModel);
    	if (mMedia != null) {
    		mMedia.enableSupportFastMode(fastModel);
    	}
    }
    
    public synchronized void enableAudioMultiFrame(boolean enable) {
    	Log.i(TAG, "enableAudioMultiFrame:" + enable);
    	if (mMedia != null) {
    		mMedia.enableMultiFrameSwitch(enable);
    	}
    }
    
    public synchronized void enableAudioCongAvoid(boolean enable) {
    	Log.i(TAG, "enableAudioCongAvoid:" + enable);
    	if (mMedia != null) {
    		mMedia.enableCongAvoid(enable);
    	}
	}
    
    /**
     * There is no matching disable here; the engine always gets (true, false).
     */
    public synchronized void enableAudioP2p() {
    	Log.i(TAG, "enableAudioP2p");
    	if (mMedia != null) {
            mMedia.enableP2p(true, false);
    	}
    }

	public synchronized void enableVideoP2pModified(boolean enabled) {
    	Log.i(TAG, "enableVideoP2pModified:" + enabled);
    	if (mVideo != null) {
    		mVideo.enableVideoP2pModify(enabled);
    	}
    }

    public synchronized void enableVideoDataWithAck(boolean enabled) {
        Log.i(TAG, "enableVideoDataWithAck:" + enabled);
        if (mVideo != null) {
            mVideo.enableVideoDataWithAck(enabled);
        }
    }

    public synchronized void enableVideoNewAlgorithm(boolean support) {
        Log.i(TAG, "enableVideoNewAlgorithm:" + support);
        if (mVideo != null) {
            mVideo.setPeerSupportNewAlgo(support);
        }
    }

    public synchronized void enableVideoLongGop(boolean support) {
        Log.i(TAG, "enableVideoLongGop:" + support);
        if (mVideo != null) {
            mVideo.setPeerSupportLongGop(support);
        }
    }

    /**
     * True for an outgoing call, from the flag set in prepareMSSDK.
     */
    public boolean getCallDirection() {
        return !mIsIncoming;
    }
    
    public synchronized void addSpeakerChangeListener(YYMedia.OnSpeakerChangeListener listener) {
        if (mMedia != null) {
            mMedia.setOnSpeakerChangeListener(listener);
        }
    }

    public synchronized void setLocalSpeakChangeListener(YYMedia.LocalSpeakChangeListener listener) {
        if (mMedia != null) {
            mMedia.setLocalSpeakChangeListener(listener);
        }
    }

    /**
     * Posts to the UI handler and drops the status if audio has already been stopped by then. Only
     * the engine calls in the server-connected branch run under the lock; the other branches
     * change mMSState and call the listener without it. Unlisted codes are ignored, and exceptions
     * are logged.
     */
    private void handleMediaConnectStatus(final int state) {
        mUIHandler.post(new Runnable() {
        	@Override
        	public void run() {
        		synchronized(MediaSdkManager.this) {
        			if(mMedia == null) {
        				Log.w(TAG, "mMedia = null");
        				return; 
        			}
        		}
        		
        		Log.i("YYMedia", "handleMediaConnectStatus state:" + state);
        		
        		try {
	        		// 901/902: connected to the media server
	        		if(901 == state || 902 == state) {
                		boolean bneedStartRecord;
                		synchronized(MediaSdkManager.this) {
                			if (mMedia == null) {
                				Log.w(TAG, "mMedia == null");
                				return;
                			}
                			// If the server connects before any peer, recording starts and the
                			// report carries RECORD_LOGINMS_TS. If the peer has already connected,
                			// this is a reconnect, so the state goes straight to PEER_CONNECTED
                			// and recording is not started again.
                			if(!mMSPeerHasConnected) {
			                    Log.i(TAG, "[mediasdk]start record after ms connected.");
                				mMedia.startRecord();
                				bneedStartRecord = true;
                				mMSState = MS_SERVER_CONNECTED;
                			} else {
                				bneedStartRecord = false;
                				mMSState = MS_PEER_CONNECTED;
                			}
                			
                			if(mIsIncoming) {
                    			enablePeerAliveCheck();
                			}
                			
                			mMedia.startAudioStatusCheck();
                		}
            			
            			// configAudioParams is called after the lock is released; it takes the
            			// lock itself and checks mMedia again.
            			configAudioParams();
            			
            			int extraStatus = 0;
                        if(bneedStartRecord) {
							extraStatus = EVENT_MEDIA_RECORD_LOGINMS_TS;
        					mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, extraStatus);
        				} else {
        					mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, extraStatus);
        				}
                	} else if(909 == state){ // peer connected
                		mMSState = MS_PEER_CONNECTED;
                		// On the first peer connect the listener gets two calls: the first-voice
                		// event and then the plain state report. Later peer-connected statuses
                		// send only the plain report.
                		if(!mMSPeerHasConnected) {
                			mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_MEDIA_FIRST_VOICE_RECEIVED);
                		}
                		mMSPeerHasConnected = true;
                		mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, 0);
                	} else if(903 == state) { // connecting
                		if(mMSPeerHasConnected) {
                			mMSState = MS_RECONNECTING;
                		} else {
                			mMSState = MS_CONNECTING;
                		}
                		mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, 0);
	        		} else if(904 == state) { // disconnected
	        			mMSState = MS_DISCONNECTED;
	        			mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, 0);
	        		} else if(920 == state) { // media server list needs to be fetched again
	        			mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_MEDIA_REGET_MS_LIST);
	            	} else if(910 == state) { // peer timeout
	            		if(mMSState != MS_PEER_NOT_ALIVE) {
	                		mMSState = MS_PEER_NOT_ALIVE;
	                		mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, 0);
	            		}
	            	} else if(911 == state) {
	            		mMSState = MS_PEER_CONNECTED;
	        			mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, 0);
	            	} else if(912 == state) { // recorder error
	        			mOnMediaSDKStatusListener.onMSSDKStatusChange(true, mMSState, EVENT_MEDIA_RECORDER_DEVICE_ERROR);
	        		}
                } catch (Exception e) {
                	Log.w(TAG, "handle media connect status failed", e);
                }
            }
        });
    }
    
    /**
     * Runs on the UI handler with no lock and no null check. Codes that change connection state
     * update mVSState; event codes send the current mVSState along with the event. Unlisted codes
     * are ignored.
     */
    private void handleVideoStatus(final int state) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                switch(state) {
                case 5003:
                    Log.i("YYVideo", "OnVideoStatusListener OP_NETWORK_CONNECTED");
                    mVSState = VS_CONNECTED;
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, 0);
                    break;
                case 5004:
                    Log.i("YYVideo", "OnVideoStatusListener OP_NETWORK_DISCONNECTED");
                    mVSState = VS_DISCONNECTED;
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, 0);
                    break;
                case 5010:
                    Log.i("YYVideo", "OnVideoStatusListener OP_NETWORK_RECONNECTING");
                    mVSState = VS_RECONNECTING;
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, 0);
                    break;
                case 6002:
                    Log.i("YYVideo", "OnVideoStatusListener OP_INVALID_CAMERA_INDEX");
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_INVALID_CAMERA_INDEX);
                    break;
                case 5002://视频第一帧到达
                    Log.i("YYVideo", "OnVideoStatusListener OP_FIRST_IFRAME_ARRIVE");
                    // IsFirstFrameArrived reads this flag. configVideo and resetState clear it.
                    mIsVideoFirstFrameArrived = true;
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_FIRST_IFRAME_ARRIVE);
                    break;
                case 9000:// p2p connected
                    mVSState = VS_P2PCONNECTED;
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, 0);
                    break;
                case 9001:// p2p disconnected
                    mVSState = VS_P2PDISCONNECTED;
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, 0);
                    break;
                case 5011:// 启动重新获取MS
                    android.util.Log.d("mark", "reget video VS.");
                    // Uses the audio EVENT_MEDIA_REGET_MS_LIST code with isMSStatusChage false, so
                    // the listener can tell that video asked for it.
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_MEDIA_REGET_MS_LIST);
                    break;
                case 5005:
                    Log.i("YYVideo", "Video Resolution changed");
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_REMOTE_VIDEO_RESOLUTION_CHANGED);
                    break;
                case 10000:// low video quality
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_LOW_VIDEO_QUALITY);
                    break;
                case 10001:// normal video quality
                    mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_NORMAL_VIDEO_QUALITY);
                    break;
                case 5006:
                	Log.i("YYVideo", "Camera resolution set.");
                	mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_CAMERA_RESOLUTION_SET);
                	break;
                case 5007:// camera open error
                	mOnMediaSDKStatusListener.onMSSDKStatusChange(false, mVSState, EVENT_VIDEO_OP_CAMERRA_OPEN_ERROR);
                	break;
                }
            }
            
        });
    }
    
    /**
     * Copies each entry, keeping order, into the audio SDK's IPInfo with new port lists. An empty
     * input gives an empty list.
     */
    private ArrayList<IPInfo> vector2MediaArray(List<IpInfo> vec) {
    	ArrayList<IPInfo> serverList = new ArrayList<IPInfo>();
		for (IpInfo aVec : vec) {
			IPInfo one = new IPInfo();
			List<Integer> tcpPorts = new ArrayList<Integer>();
			List<Integer> udpPorts = new ArrayList<Integer>();
	
			int portvalue;
			int tcpsize = aVec.tcpPorts.size();
			int udpsize = aVec.udpPorts.size();
			for (int num = 0; num < tcpsize; num++) {
				portvalue = aVec.tcpPorts.get(num);
				tcpPorts.add(portvalue);
			}
	
			for (int num = 0; num < udpsize; num++) {
				portvalue = aVec.udpPorts.get(num);
				udpPorts.add(portvalue);
			}
			one.setIP(aVec.ip);
			one.setTcpPorts(tcpPorts);
			one.setUdpPorts(udpPorts);
			serverList.add(one);
		}
		return serverList;
    }

	/**
	 * Speaker is checked first, so speakerphone on together with a wired headset still gives mode
	 * 3. A wired headset or A2DP gives 0, and anything else gives 1. Nothing is set while the
	 * service is not OK.
	 */
	public synchronized void updateAecmRoutingMode() {
        if (mMedia == null) {
            return;
        }
        if (!mMedia.IsServiceOK()) {
            Log.i(TAG, "[call_control] mMedia is not service OK");
        } else {
            AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            if (am.isSpeakerphoneOn()) {
                mMedia.setAecMRoutingMode(3);
                Log.i(TAG, "[call_control]set AECM mode=3 for speaker");
            } else if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()) {
                mMedia.setAecMRoutingMode(0);
                Log.i(TAG, "[call_control]set AECM mode=0 for headset");
            } else {
                mMedia.setAecMRoutingMode(1);
                Log.i(TAG, "[call_control]set AECM mode=1 for earphone");
            }
        }
    }

	/**
	 * Does nothing until the peer network type is known, the service is OK and the local network
	 * type string is not empty. The local string is turned into a number by Utils.translateNetType
	 * and passed with the peer's value.
	 */
	public synchronized void configAudioParams() {
        if (mPeerNetworkType == 5) {
            Log.e(TAG, "[configAudioParam]YYMedia/PeerNetworkType not available.");
            return;
        }

	    if (mMedia == null) {
	        return;
	    }
	    if (!mMedia.IsServiceOK()) {
	        Log.e(TAG, "[configAudioParam]YYMedia not bind.");
	    } else {
	        String myNetworkType = Utils.getNetworkType(mContext);
	        if (myNetworkType.equals("")) {
	            Log.e(TAG, "[configAudioParam]my network type not available.");
	        }
	        else {
	            int myNetType = Utils.translateNetType(myNetworkType);
	            int hisNetType = mPeerNetworkType;
	            mMedia.updatePeersNetworkType(myNetType, hisNetType);
	            Log.trace(TAG, "[configAudioParam]my net:" + myNetworkType + ", peer net:" + mPeerNetworkType);
	        }
	    }
	}
	
    /**
     * Peer type 2 or local ",2" gives start 1,000, range 1,000 to 200,000 and monitor arguments
     * (1000, 80, 8). Type 3 or ",3" gives start 50,000 and an upper bound of 600,000. Anything
     * else allows up to 1,000,000. Peer 2 is tested first, so peer 2 with local ",3" gets the
     * first profile.
     */
    public synchronized void configVideoParams() {
    	if (mVideo == null) {
    		return;
    	}
    	if (mPeerNetworkType == 5) {
    		Log.e(TAG, "[configVideoParams]YYVideo/PeerNetworkType not available.");
    		return;
    	}
    	
        String myNetworkType =  Utils.getNetworkType(mContext);
        if (myNetworkType.equals("")) {
        	Log.e(TAG, "[configVideoParams]my network type is not available.");
        	return;
        } else if (mPeerNetworkType == 2 || myNetworkType.equals(",2")) {
            mVideo.setInitCodeRate(1000);
            mVideo.setCodeRateRange(1*1000, 200*1000);
            mVideo.setCongestionControlMod(1);
            mVideo.setLowQualityMonitor(1000, 80, 8);
            Log.i(TAG, "[video-config]1k, 1k~200k, mode1 for 2G");
        } else if (mPeerNetworkType == 3 || myNetworkType.equals(",3")) {
            mVideo.setInitCodeRate(50*1000);
            mVideo.setCodeRateRange(1*1000, 600*1000);
            mVideo.setCongestionControlMod(1);
            mVideo.setLowQualityMonitor(10*1000, 80, 8);
            Log.i(TAG, "[video-config]100k, 1k~600k, mode1 for 3G");
        } else {
            mVideo.setInitCodeRate(50*1000);
            mVideo.setCodeRateRange(1*1000, 1000*1000);
            mVideo.setCongestionControlMod(1);
            mVideo.setLowQualityMonitor(10*1000, 80, 8);
            Log.i(TAG, "[video-config]100k, 1k~1000k, mode1 for WIFI");
        }
    }

    /**
     * The audio list is applied only when the service is OK and the list is not empty. The video
     * list needs only to be non-empty.
     */
    public synchronized void handleRegetMSRes(int mySrcId, PYYMediaServerInfo msListInfo) {
        Log.v(TAG, "CallController.handleRegetMSRes");
        if (mMedia != null) {
            if (mMedia.IsServiceOK() && msListInfo.mMediaProxyInfo != null && msListInfo.mMediaProxyInfo.size() > 0) {
                ArrayList<IPInfo> serverList = vector2MediaArray(msListInfo.mMediaProxyInfo);
                mMedia.networkOP(301, serverList);
            }
        }
    
        if (mVideo != null) {
        	if (msListInfo.mVideoProxyInfo != null && msListInfo.mVideoProxyInfo.size() > 0) {
	        	List<com.lorlator.mobile.videosdk.IPInfo> serverList = vector2VideoArray(msListInfo.mVideoProxyInfo);
	        	mVideo.handleReget(serverList);
        	}
        }
    }


    /**
     * update max resolution by cpu info. this will set resolution to video engine
     */
    private synchronized void updateMaxResolutionOnCpuInfo() {
        Log.v(TAG, "[ccc]updateMaxResolutionOnCpuInfo:"+mVideo);
        if(mVideo == null) {
            return;
        }

        // CPU info is loaded only when the count is not yet positive.
        if(CpuInfo.CPU_COUNT <= 0) {
        	CpuInfo.initCpuInfo();
        }

        if (mVideo == null) {
			return;
		}

        // Hardware encoding wins: HEVC gives 1280x720 and AVC gives 800x600. Otherwise, one core
        // (or a count still ≤ 0) gives 320x240 at a frequency ≤ 1,000,000 and 480x360 above. Two
        // cores give 480x360 at ≤ 1,500,000 and 640x480 above. More cores give 640x480. Example:
        // two cores at 1,800,000 give 640x480.
        if (mVideo.isSupportHEVCHardWareEncode()) {
        	mVideoMaxCapResHelper.SetMaxCapRes(1280, 720, VideoMaxCapResHelper.limitForEncodeAbility);
		} else if (mVideo.isSupportAVCHardWareEncode()) {
			mVideoMaxCapResHelper.SetMaxCapRes(800, 600, VideoMaxCapResHelper.limitForEncodeAbility);
		} else {
            if(CpuInfo.CPU_COUNT <= 1) {
                if(CpuInfo.CPU_FREQ <= 1000000) {
                	mVideoMaxCapResHelper.SetMaxCapRes(320, 240, VideoMaxCapResHelper.limitForEncodeAbility);
                } else {
                	mVideoMaxCapResHelper.SetMaxCapRes(480, 360, VideoMaxCapResHelper.limitForEncodeAbility);
                }
            } else if(CpuInfo.CPU_COUNT == 2) {
                if(CpuInfo.CPU_FREQ <= 1500000) {
                	mVideoMaxCapResHelper.SetMaxCapRes(480, 360, VideoMaxCapResHelper.limitForEncodeAbility);
                } else {
                	mVideoMaxCapResHelper.SetMaxCapRes(640, 480, VideoMaxCapResHelper.limitForEncodeAbility);
                }
            } else {
            	mVideoMaxCapResHelper.SetMaxCapRes(640, 480, VideoMaxCapResHelper.limitForEncodeAbility);
            }
		}
    }
    

    /**
     * video interface override
     */
    @Override
    public synchronized void setSurfaceView(SurfaceView surfaceView, GLSurfaceView glSurfaceViewFront,
                                            GLSurfaceView glSurfaceViewBack) {
        // Runs only when the front view is a different object. The same front view with a new back
        // view or surface is ignored. The front view gets a 1-pixel border.
        if (mVideo != null && mFrontGLSurfaceView != glSurfaceViewFront) {
            mVideo.setSurfaceView(surfaceView, glSurfaceViewFront, glSurfaceViewBack);
            mFrontGLSurfaceView = glSurfaceViewFront;
            mVideo.setViewBorderWidth(mFrontGLSurfaceView, 1);
        }
    }
    
    @Override
    public void pauseCapture() {
        pauseCapture(true);
    }
    
    /**
     * The capture request is cleared before taking the lock. The listener is told even when there
     * is no engine to pause.
     */
    public void pauseCapture(boolean notifyStateChanged) {
        mCaptureResumed = false;
        synchronized(this) {
            if (mVideo != null) {
                mVideo.pauseCapture();
            }
        }
        if (notifyStateChanged) {
            mOnMediaSDKStatusListener.onCaptureStatusChanged();
        }
    }
    
    @Override
    public void resumeCapture() {
        resumeCapture(true);
    }
    
    /**
     * The request is always recorded. The engine call, the start timestamp and the notice happen
     * only after setVideoSDKBounded; otherwise configVideo replays this later. The timestamp is
     * set only on the first such resume of a call.
     */
    public void resumeCapture(boolean notifyStateChanged) {
        mCaptureResumed = true;
        if (mHasVideoSDKBounded.get()) {
            synchronized(this) {
                if (mVideo != null) {
                    mVideo.resumeCapture();
                }
            }
            if (mCaptureStartTime == 0) {
                mCaptureStartTime = SystemClock.elapsedRealtime();
            }
            if (notifyStateChanged) {
                mOnMediaSDKStatusListener.onCaptureStatusChanged();
            }
        }
    }

    @Override
    public synchronized boolean isCapturePaused() {
        // No engine counts as paused.
        return mVideo != null ? mVideo.isCapturePaused() : true;
    }

    @Override
    public synchronized void muteVideo() {
        if (mVideo != null)
            mVideo.muteVideo(true);
    }

    @Override
    public synchronized void unmuteVideo() {
        if (mVideo != null)
            mVideo.muteVideo(false);
    }

    @Override
    public synchronized void checkConnect() {
        if (mVideo != null)
            mVideo.checkConnect();
    }
    
    @Override
    public synchronized boolean switchCamera() {
        // From front it moves to back; from any other index it moves to front. Example: front 1,
        // back 0 and current 1 gives new 0. It returns false when there is no video, the target is
        // -1 or the target equals the current index. The index changes before the engine is asked.
        if (mVideo != null) {
            final int oldCameraIndex = mCurrentCameraIndex;
            int newCameraIndex = oldCameraIndex == mFrontCameraIndex ? mBackCameraIndex : mFrontCameraIndex;
            if (newCameraIndex != oldCameraIndex && newCameraIndex != -1) {
                mCurrentCameraIndex = newCameraIndex;
                return mVideo.switchCamera(newCameraIndex);
            }
        }
        return false;
    }
    
    @Override
    public boolean isFrontCamera() {
        return mFrontCameraIndex != -1 && mCurrentCameraIndex == mFrontCameraIndex;
    }

    @Override
    public synchronized void switchViews() {
        if (mVideo != null)
            mVideo.switchViews();
    }

    @Override
    public synchronized boolean IsPreviewInFront() {
        return mVideo != null ? mVideo.IsPreviewInFront() : false;
    }

    /**
     * Stores the user's choice and sets the system speakerphone. Then it reads back the real
     * speaker state to set AEC and routing, but only while the service is OK.
     */
    private synchronized void switchSpeakerProc(boolean enable) {
    	mSpeaker = enable;
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(enable);
		if (mMedia != null && mMedia.IsServiceOK()) {	
			boolean speaker = am.isSpeakerphoneOn();
			mMedia.enableAEC(speaker);
			mMedia.changeSpeakerType();
			updateAecmRoutingMode();
		}
    }
    /**
     * Static, so it is shared by every instance: the uptime of the last speaker switch request on
     * the throttled models.
     */
    private static long lastTime = 0;
    // on these models with newer systems, speaker switches closer than 1s apart are deferred
    private void switchSpeaker(final boolean enable) {
        // Example: a switch at 5,000 ms, 400 ms after the last one, is posted for 1,050 ms later
        // and lastTime becomes 5,000. If another switch comes at 5,500, the first run at 6,050
        // sees 550 and is dropped, while the second run at 6,550 sees 1,050 and applies. So the
        // latest request wins.
        if(((Build.MODEL.equals("MI 4W")) || (Build.MODEL.equals("MI 4LTE")) || (Build.MODEL.equals("MI 4C")))
            && (Build.VERSION.SDK_INT > 22)) {
            Log.v(TAG, "Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+",Build.MODEL="+Build.MODEL);
            final boolean SpeakertypeFlag = enable;
            long timeInterval = SystemClock.uptimeMillis() - lastTime;
            if(timeInterval > 1000) {
                switchSpeakerProc(SpeakertypeFlag);
                Log.v(TAG, "normal switchSpeaker,timeInterval ="+timeInterval +",lastTime ="+lastTime+",SpeakertypeFlag="+SpeakertypeFlag);
            }
            else {
                // With no UI handler, a request made too soon after the last one is dropped.
                if(mUIHandler != null) {
                    mUIHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long InnertimeInterval = SystemClock.uptimeMillis() - lastTime;
                            if(InnertimeInterval > 1000) {
                                switchSpeakerProc(SpeakertypeFlag);
                                Log.v(TAG, "post delay switchSpeaker,timeInterval ="+InnertimeInterval +",lastTime ="+lastTime+",SpeakertypeFlag="+SpeakertypeFlag);
                            }
                        }
                    },1050);
                }
            }
            lastTime = SystemClock.uptimeMillis();
        }
        else{
            switchSpeakerProc(enable);
            Log.v(TAG, "original,Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+",Build.MODEL="+Build.MODEL);
        }
    }
    
    @Override
    public synchronized void setBluetoothManagementEnabled(boolean enable) {
        // The Bluetooth calls do nothing until the audio service is OK.
        // isBluetoothManagementEnabled reports false in that case.
        if (mMedia != null && mMedia.IsServiceOK()) {
            mMedia.setBluetoothManagementEnabled(enable);
        }
    }

    @Override
    public synchronized void notifyBluetoothScoOn(boolean isStart) {
        if (mMedia != null && mMedia.IsServiceOK()) {
            mMedia.notifyBluetoothScoOn(isStart);
        }
    }
    
    @Override
    public synchronized boolean isBluetoothManagementEnabled() {
        return mMedia != null && mMedia.IsServiceOK() ? mMedia.isBluetoothManagementEnabled() : false;
    }

    @Override
    public void disableAudioSpeaker() {
        switchSpeaker(false);
    }

    @Override
    public void enableAudioSpeaker() {
        switchSpeaker(true);
    }

    @Override
    public synchronized void muteAudio() {
        // mRecorderMuted changes only when the engine call is actually made.
        if (mMedia != null && mMedia.IsServiceOK()) {
            mMedia.muteMe(true);
            mRecorderMuted = true;
        }
    }

    @Override
    public synchronized void unmuteAudio() {
        if (mMedia != null && mMedia.IsServiceOK()) {
            mMedia.muteMe(false);
            mRecorderMuted = false;
        }
    }
    
    @Override
	public boolean isRecorderMuted() {
	    // Read without the lock; it shows the last muteAudio or unmuteAudio that reached the
	    // engine.
	    return mRecorderMuted;
	}
    
    public boolean isSpeaker() {
        return mSpeaker;
    }

    @Override
    public synchronized void mutePlayer() {
        if (mMedia != null && mMedia.IsServiceOK()) {
            mMedia.mutePlayer(true);
        }
    }

    @Override
    public synchronized void unmutePlayer() {
        if (mMedia != null && mMedia.IsServiceOK()) {
            mMedia.mutePlayer(false);
        }
    }
    
    /**
     * pauseMediaFromServer and pauseAudioFromServer make the same engine call, and so do the two
     * resume methods.
     */
    @Override
	public synchronized void pauseMediaFromServer() {
		if(mMedia != null && mMedia.IsServiceOK()) {
			mMedia.pauseMediaFromServer();
		}
	}

    @Override
	public synchronized void resumeMediaFromServer() {
		if(mMedia != null && mMedia.IsServiceOK()) {
			mMedia.resumeMediaFromServer();
		}
	}
    
    /**
     * -1 means no camera of that kind. initCameraIndex sets these, and mIsCameraUsable is false
     * when probing throws.
     */
    private boolean mIsCameraUsable = false;
    private int mFrontCameraIndex = -1;
    private int mBackCameraIndex = -1;
    private int mCurrentCameraIndex = -1;
    
    @Override
    public boolean isCameraUsable() {
        return mIsCameraUsable && mCurrentCameraIndex != -1;
    }
    
    @Override
    public boolean isCameraSwitchable() {
        return mFrontCameraIndex != -1 && mBackCameraIndex != -1;
    }
    
    /**
     * From API 9 it walks every camera, and the highest index of each facing wins. For example,
     * [back, front, front] gives back 0 and front 2. Below API 9 it assumes one back camera at
     * index 0. If probing throws partway, the indexes found so far are kept.
     */
    private void initCameraIndex() {
        try {
            if (Build.VERSION.SDK_INT >= 9) {
                int numberOfCameras = Camera.getNumberOfCameras();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < numberOfCameras; ++i) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        mFrontCameraIndex = i;
                    } else {
                        mBackCameraIndex = i;
                    }
                }
            } else {
                mBackCameraIndex = 0;
            }
            mIsCameraUsable = true;
        } catch (Exception e) {
            Log.e(TAG, "[MediaSdkMgr]failed to get camera info", e);
            mIsCameraUsable = false;
        }
        if (mFrontCameraIndex != -1) {
            mCurrentCameraIndex = mFrontCameraIndex;
        } else if (mBackCameraIndex != -1) {
            mCurrentCameraIndex = mBackCameraIndex;
        }
    }

    /**
     * Baselines for the rates in getVideoStatusInfo. configVideo sets them to zero when a call's
     * video is set up.
     */
    private int mLastCameraCapCount;
    private int mLastEncodeCount;
    private long lastStatTime;
    private long mLastVideoEncodeBytes;
	private boolean mIsVideoFirstFrameArrived = false;

	@Override
	public synchronized void getVideoStatusInfo(StringBuilder sb) {
		if (mVideo == null) {
			return;
		}

		long nowTime = System.currentTimeMillis();
		int cameraCapRate=0, sendFrameRate=0, videoEncodeRate=0;
		int videoWriteCodeRate = 0;
		int videoReadCodeRate = 0;
		
		if(lastStatTime > 0) {
			int timediff = (int)(nowTime - lastStatTime);
			if(timediff == 0)
				;
			else
			{
				int cameraCapCount = mVideo.getCameraCapCount();
				// Integer division cuts off the fraction: 44 frames in 3,000 ms gives 14, not
				// 14.67.
				cameraCapRate = (cameraCapCount - mLastCameraCapCount) * 1000 / timediff;

				int encodeCount = mVideo.getEncodeCount();
				sendFrameRate = (encodeCount - mLastEncodeCount) * 1000 / timediff;

				// The multiply runs in long and the cast applies to the final rate. For
				// example, 62,500 bytes over 1000 ms gives 62500*8*1000/1000 = 500,000 bps.
				videoEncodeRate = (int)((mVideo.getVideoEncodeBytes() - mLastVideoEncodeBytes) * 8 * 1000 / timediff);
			}
		}

		lastStatTime = nowTime;
		mLastCameraCapCount = mVideo.getCameraCapCount();
		mLastEncodeCount = mVideo.getEncodeCount();
		mLastVideoEncodeBytes = mVideo.getVideoEncodeBytes();

		videoWriteCodeRate = mVideo.getWriteCodeRate();
		videoReadCodeRate = mVideo.getReadCodeRate();

		sb.append("\n\nVideo statistics:\n");
		sb.append(String.format("Camera width:%d, height:%d \n", mVideo.getCameraOpenWidth(), mVideo.getCameraOpenHeight()));
		sb.append(String.format("Remote width:%d, height:%d \n", mVideo.getRemoteWidth(), mVideo.getRemoteHeight()));
		sb.append(String.format("CodeRate:%d, CodecType:%d FrameRate:%d \n", mVideo.getCodeRate(), mVideo.getCodecType(), mVideo.getFrameRate()));
		sb.append(String.format("CapFrameRate:%d, sendFrameRate:%d, videoEncodeRate:%d\n", cameraCapRate, sendFrameRate, videoEncodeRate));
		sb.append(String.format("video Bandwidth:%d\n", mVideo.getBandwidth()));
		sb.append(String.format("readBytes:%d, writeBytes:%d \n", mVideo.getBytesRecv(), mVideo.getBytesSend()));
		sb.append(String.format("LossRate:%d, LossRateCount:%d rtt:%d \n", mVideo.getLossRate(), mVideo.getLossPackageCount(), mVideo.getRtt()));
		sb.append(String.format("DataFlow: read %d bps, write %d bps\n", videoReadCodeRate, videoWriteCodeRate));

		long GPUPreProcessWaitTime = mVideo.mGPUPreProcessWaitTime;

		sb.append(String.format("ResMode %s\n", mVideo.CheckSelectionMode() ? "OK" : "ERROR"));
		sb.append(String.format("ReSamp %s\n", mVideo.CheckResampleHalf() ? "OK" : "ERROR"));
		sb.append(String.format("EncDelay %s\n", mVideo.mEncodeOutputDelayed ? "ERROR" : "OK"));
		sb.append(String.format("DecDelay %s\n", mVideo.mDecodeOutputDelayed ? "ERROR" : "OK"));
		sb.append(String.format("ASM %s\n", mVideo.mEncodeASMDisabled ? "ERROR" : "OK"));
		// A GPU wait time above 10 shows SLOW, a negative value OFF, and anything else OK.
		sb.append(String.format("GPU %s\n", GPUPreProcessWaitTime > 10 ? "SLOW" : (GPUPreProcessWaitTime < 0 ? "OFF" : "OK")));
		sb.append(String.format("CODEC %s\n", mVideo.mEncodeInvalidCodec ? "ERROR" : "OK"));
		sb.append(String.format("EncSize %s\n", mVideo.mSWEncoderOversized ? "ERROR" : "OK"));
		sb.append(String.format("AudioLib %s\n", mVideo.mAudioLibNotLoaded ? "ERROR" : "OK"));
	}

	@Override
    public synchronized void getAudioStatusInfo(StringBuilder msg) {
		if (mMedia == null || !mMedia.IsServiceOK()) {
			return;
		}
		// The engine gives bytes per second, and the report multiplies by 8: 2,000 B/s is shown as
		// 16,000 bps.
		int writeRate = mMedia.getBytesWritePerSecond();
		int readRate = mMedia.getBytesReadPerSecond();

		msg.append("Audio statistics:\n");
		msg.append(String.format("DataFlow: read %d bps, write %d bps\n", readRate * 8, writeRate * 8));

		msg.append(String.format("rttP2p: %d, rttMS: %d\n", mMedia.getRTT(), mMedia.getRTTMS()));
		msg.append("P2P: ").append(mMedia.isInP2pMode()).append(", RS: ").append(mMedia.isAudioRSEnable());
    }

    @Override
    public boolean IsFirstFrameArrived() {
        return mIsVideoFirstFrameArrived;
    }

    @Override
	public int getRemoteWidth() {
		return mPeerScreenWidth;
	}

	@Override
	public int getRemoteHeight() {
		return mPeerScreenHeight;
	}
    
    @Override
    public synchronized int getNetworkVideoTraffic() {
        // Gives the live count while the engine exists, else the count saved at the last stop. The
        // sum is an int.
        return mVideo != null ? mVideo.getBytesRecv() + mVideo.getBytesSend() : mLastNetowrkVideoTraffic;
    }
    
    @Override
    public synchronized int getNetworkAudioTraffic() {
        return mMedia != null && mMedia.IsServiceOK() ? mMedia.getBytesRead() + mMedia.getBytesWrite()
                : mLastNetworkAudioTraffic;
    }

    @Override
    public synchronized int getAudioRTT(boolean displayRtt) {
        int outputRtt = 0;
        if (mMedia != null && mMedia.IsServiceOK()) {
            outputRtt = mMedia.getRTTMS();
            if (!displayRtt) {
                outputRtt = mMedia.getRTTRS();
            }
            if (Log.IS_OPEN_ALL) {
                Log.v(TAG, "getAudioRTT local(" + displayRtt + ") outputRtt(" + outputRtt + ")");
            }
        }
        return outputRtt;
    }
    
    @Override
    public synchronized int getVideoRTT() {
        return mVideo != null ? mVideo.getRtt() : 0;
    }
    
    @Override
    public synchronized void clearFirstIFrameFlag() {
        if (mVideo != null) {
            mVideo.clearPlayingFlag();
        }
    }

    @Override
    public synchronized int getLossRate() {
        return mMedia != null && mMedia.IsServiceOK() ? mMedia.getMissingRate() : 0;
    }

    @Override
    public synchronized void changeSystemVol(int delta) {
        if (mMedia!=null && mMedia.IsServiceOK()) {
            mMedia.changeSystemVol(delta);
        }
    }

    @Override
    public synchronized int adjustSystemVol(boolean autoVolEnable, boolean debugVolEnable) {
        return mMedia != null && mMedia.IsServiceOK() ? mMedia.adjustSystemVol(autoVolEnable, debugVolEnable) : 0;
    }

    @Override
    public synchronized void setViewBorderWidth(GLSurfaceView surfaceView, int width) {
        if (mVideo != null) {
            mVideo.setViewBorderWidth(surfaceView, width);
        }
    }

	@Override
	public synchronized void pauseAudioFromServer() {
		if (mMedia != null && mMedia.IsServiceOK()) {
	        mMedia.pauseMediaFromServer();
		}
	}

	@Override
	public synchronized void resumeAudioFromServer() {
		if (mMedia != null && mMedia.IsServiceOK()) {
	        mMedia.resumeMediaFromServer();
		}
    }
	
	public synchronized void resumeMedia() {
		if (mMedia != null && mMedia.IsServiceOK()) {
			mMedia.resumeMedia();
		}
	}

	@Override
	public synchronized boolean setVolLevel(int vadAdjust) {
		// Accepts -9 to 9 only. For example, 10 or -10 returns false without calling the engine.
		if (mMedia == null || vadAdjust <= -10 || vadAdjust >= 10 || !mMedia.IsServiceOK()) {
			return false;
		}
		mMedia.setVolLevel(vadAdjust);
		return true;
	}

    /**
     * Uses the engine's total counters, unlike getNetworkAudioTraffic, and there is no saved
     * value, so it gives 0 once audio has stopped.
     */
    public synchronized long getMediaTrafficTotal() {
        return mMedia != null ? mMedia.getTotalBytesRead()+mMedia.getTotalBytesWrite() : 0;
    }

    public synchronized long getVideoTrafficTotal() {
        // The cast to long comes before the addition, so the sum is done in long and does not wrap
        // at the int limit.
        return mVideo != null ? (long)mVideo.getBytesRecv()+mVideo.getBytesSend() : 0;
    }

    /**
     * Does the same copy as vector2MediaArray, but into the video SDK's IPInfo type.
     */
    private ArrayList<com.lorlator.mobile.videosdk.IPInfo> vector2VideoArray(List<IpInfo> vec) {
        ArrayList<com.lorlator.mobile.videosdk.IPInfo> serverList = new ArrayList<com.lorlator.mobile.videosdk.IPInfo>();
        for (IpInfo aVec : vec) {
            com.lorlator.mobile.videosdk.IPInfo one = new com.lorlator.mobile.videosdk.IPInfo();
            List<Integer> tcpPorts = new ArrayList<Integer>();
            List<Integer> udpPorts = new ArrayList<Integer>();

            int portvalue;
            int tcpsize = aVec.tcpPorts.size();
            int udpsize = aVec.udpPorts.size();
            for (int num = 0; num < tcpsize; num++) {
                portvalue = aVec.tcpPorts.get(num);
                tcpPorts.add(portvalue);
            }

            for (int num = 0; num < udpsize; num++) {
                portvalue = aVec.udpPorts.get(num);
                udpPorts.add(portvalue);
            }
            one.setIP(aVec.ip);
            one.setTcpPorts(tcpPorts);
            one.setUdpPorts(udpPorts);
            serverList.add(one);
        }
        return serverList;
    }

    @Override
	public synchronized float getRealEncodeFrameRate() {
		// Both frame-rate methods give -1 when there is no video engine, which tells that case
		// apart from a real rate of zero.
		return (mVideo != null ? mVideo.getRealEncodeFrameRate() : -1);
	}

    @Override
	public synchronized float getRealPlayFrameRate() {
		return (mVideo != null ? mVideo.getRealPlayFrameRate() : -1);
	}

	/**
	 * Keeps the last cap set from encode ability and the last from decode ability. The cap in use
	 * is the only one that is set, or the smaller width and smaller height when both are set. Each
	 * change is sent to the engine at once.
	 */
	private class VideoMaxCapResHelper
	{
		public static final int limitForEncodeAbility = 0;
		public static final int limitFofDecodeAbility = 1;

		int mWidth = 0;
		int mHeight= 0;

		int mWidthLimitForEncodeAbility = 0;
		int mHeightLimitForEncodeAbility= 0;
		int mWidthLimitForDecodeAbility = 0;
		int mHeightLimitForDecodeAbility= 0;

		synchronized public void Reset(){
			mWidth=0;
			mHeight=0;
			mWidthLimitForEncodeAbility =0;
			mHeightLimitForEncodeAbility=0;
			mWidthLimitForDecodeAbility =0;
			mHeightLimitForDecodeAbility=0;
		}

		/**
		 * Example: encode 1280x720 with decode 800x600 gives 800x600, and encode 800x600 with
		 * decode 640x480 gives 640x480. A reason other than the two constants changes no cap but
		 * still works out the values again and sends them.
		 */
		synchronized public void SetMaxCapRes(int w, int h, int reason ){

		Log.v(TAG, "VideoMaxCapResHelper::SetMaxCapRes:"+w+"x"+h+"old:"+mWidth+"x"+mHeight);
			int width, height;
		if (reason==limitForEncodeAbility){
			mWidthLimitForEncodeAbility = w;
			mHeightLimitForEncodeAbility= h;
			}
		else if (reason==limitFofDecodeAbility)
			{
			mWidthLimitForDecodeAbility = w;
			mHeightLimitForDecodeAbility= h;
			}

		if (mWidthLimitForEncodeAbility==0 || mHeightLimitForEncodeAbility==0){
			width =mWidthLimitForDecodeAbility;
			height=mHeightLimitForDecodeAbility;
			}
		else if (mWidthLimitForDecodeAbility==0 || mHeightLimitForDecodeAbility==0){
			width =mWidthLimitForEncodeAbility;
			height=mHeightLimitForEncodeAbility;
			}
		else
			{
			width = (mWidthLimitForEncodeAbility<mWidthLimitForDecodeAbility)?mWidthLimitForEncodeAbility:mWidthLimitForDecodeAbility;
			height = (mHeightLimitForEncodeAbility<mHeightLimitForDecodeAbility)?mHeightLimitForEncodeAbility:mHeightLimitForDecodeAbility;
			}

		mWidth=width;
		mHeight=height;

		// Takes the manager lock to read mVideo, so the cap cannot reach an engine that stopVideo
		// is clearing at the same time.
		synchronized (MediaSdkManager.this){
				if (mVideo != null ) {
					mVideo.setPreviewEncodeResolutionSelectionMode(2);
					mVideo.setCaptureMaxResolution(mWidth, mHeight);
				}
			}
		}
	}


}
