/*
 * Bridges a native video engine and the Java side. The constructor registers a config listener
 * and, when MediaCodec is usable, creates hardware encoder and decoder objects bound to this
 * proxy. Native code reports events through onMsgCallBack, which maps each event code to a command
 * sent through the shared MsgSender. It delivers decoded frames by filling the buffer that
 * prepareDecodedByteBuffer obtained, then calling onVideoDecodeCallBack. Codec capability queries
 * and setPeerDecoderCfg read mCodecConfig, so they need initHardwareCodec to have run first;
 * unInitHardwareCodec clears it again. The remaining methods are native declarations for
 * connection setup, encoding, statistics and tuning.
 */
package com.lorlator.mobile.videosdk;

import android.os.Debug;
import android.os.Messenger;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.MsgSender;
import com.lorlator.mobile.video.codec.MediaCodecConfig;
import com.lorlator.mobile.video.codec.MediaCodecDecoder2;
import com.lorlator.mobile.video.codec.MediaCodecEncoder2;
import com.lorlator.mobile.video.env.Env;

import java.nio.ByteBuffer;

public class YYVideoJniProxy {
    private static final String TAG = "yy-video";

    // codes reported by the native layer through onMsgCallBack
    public class YYVideoMsg {
        /**
         * These integers must equal what the native layer passes to onMsgCallBack, because the
         * switch there compares against them directly.
         */
        public class VideoMsgCode {
        	static final int kVideoSdkServerConnected = 0;
        	static final int kVideoSdkServerDisconnected = 1;
        	static final int kVideoSdkFirstIFrameArrived = 2;
        	static final int kVideoSdkP2pConnected = 3;
        	static final int kVideoSdkP2pDisconnected = 4;
        	static final int kVideoSdkLowVideoQuality = 5;
        	static final int kVideoSdkNormalVideoQuality = 6;
        	static final int kVideoSdkServerReconnecting = 7;
        	static final int kVideoSdkServerReget = 8;
        	static final int kVideoSdkUserChangeJoin = 9;
        	static final int kVideoSdkUserChangeDrop = 10;    
        	static final int kVideoSdkOutsideNum = 11;    
        	static final int kVideoSdkDisplayAutoFleshFull = 12;
        	static final int kVideoSdkNotifyPlayerThreadStop = 13;
        	static final int kVideoSdkEncodeSizeChanged = 14;    
        	static final int kVideoSdkEncodeASMDisabled = 15;
        	static final int kVideoSdkEncodeOutputDelayed = 16;
        	static final int kVideoSdkDecodeOutputDelayed = 17;
            static final int kVideoSdkSWEncoderOversized = 18;   
            static final int kVideoSdkEncodeInvalidCodec = 19;
            static final int kVideoSdkAudioLibNotLoaded = 20;
        }
        public class RCMethodType {
        	static final int kVideoSdkRCMethodTypeCRF = 1;
        	static final int kVideoSdkRCMethodTypeABR = 2;

        }
        public class CongesionControlMode {
        	public static final int kVideoSdkModeDisabled = 0;
        	public static final int kVideoSdkMode1 = 1;
        	public static final int kVideoSdkMode2 = 2;    
        	public static final int kVideoSdkSlops = 3;
        }
    }
    
    /* default size of yuv buffers */
    public static final int DecoderBufSize = 1383424; 

	private long			  native_videoHandler = 0;
	private long 			  native_videoSdkHelper = 0;
	/**
	 * The single outlet for every notification this proxy raises; it has no Messenger until
	 * registerMessenger supplies one.
	 */
	private MsgSender		  mMsgSender = new MsgSender();

	/**
	 * Holds the buffer lent for the next decoded frame between prepareDecodedByteBuffer and
	 * onVideoDecodeCallBack, and is null outside that window.
	 */
	private ByteBuffer decodedBytes = null;
	/**
	 * Both stay null when MediaCodec is unusable; initHardwareCodec and unInitHardwareCodec test
	 * the same condition before touching them.
	 */
	private MediaCodecEncoder2 encoder2 = null;
	private MediaCodecDecoder2 decoder2 = null;
    /**
     * Created by initHardwareCodec and cleared by unInitHardwareCodec. While it is null, every
     * capability query logs an error and returns its default.
     */
    private MediaCodecConfig mCodecConfig = null;
    
    /**
     * An instance of a non-static inner class, so its onConfigChanged can reach mMsgSender.
     */
    private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();
    	
	public YYVideoJniProxy() {
        SdkEnvironment.CONFIG.addConfigChangeListener(mConfigChangeListenr);
		if (MediaCodecConfig.isMediaCodecUsable()) {
		    encoder2 = new MediaCodecEncoder2(this, null);
		    // setJniObject runs right after construction, before any config is set. The config
		    // arrives later, from initHardwareCodec.
		    encoder2.setJniObject();

		    decoder2 = new MediaCodecDecoder2(this, null);
		    decoder2.setJniObject();
		}
	}

	// Message

	public void registerMessenger(Messenger msgr) {
		mMsgSender.setMessenger(msgr);
	}

	public void unregisterMessenger() {
		mMsgSender.setMessenger(null);
	}

	/**
	 * Translates a native event code into a command number and sends it. For example, code 7 sends
	 * 5010 and code 20 sends 5018. Despite its name, the parameter carries a VideoMsgCode value.
	 */
	public void onMsgCallBack(int datachannel) {
		switch(datachannel) {
			case YYVideoMsg.VideoMsgCode.kVideoSdkServerConnected:
				mMsgSender.sendSimpleCmd(5003);
				break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkServerDisconnected:
				mMsgSender.sendSimpleCmd(5004);
				break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkP2pConnected:
				mMsgSender.sendSimpleCmd(9000);
				break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkP2pDisconnected:
				mMsgSender.sendSimpleCmd(9001);
				break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkLowVideoQuality:
				mMsgSender.sendSimpleCmd(10000);
				break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkNormalVideoQuality:
				mMsgSender.sendSimpleCmd(10001);
				break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkServerReconnecting:
				mMsgSender.sendSimpleCmd(5010);
				break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkServerReget:
				mMsgSender.sendSimpleCmd(5011);
				break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkDisplayAutoFleshFull:
			    mMsgSender.sendSimpleCmd(11000);
			    break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeSizeChanged:
			    mMsgSender.sendSimpleCmd(5012);
			    break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeASMDisabled:
			    mMsgSender.sendSimpleCmd(5013);
			    break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeOutputDelayed:
			    mMsgSender.sendSimpleCmd(5014);
			    break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkDecodeOutputDelayed:
			    mMsgSender.sendSimpleCmd(5015);
			    break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkSWEncoderOversized:
			    mMsgSender.sendSimpleCmd(5016);
			    break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeInvalidCodec:
			    mMsgSender.sendSimpleCmd(5017);
			    break;
			case YYVideoMsg.VideoMsgCode.kVideoSdkAudioLibNotLoaded:
			    mMsgSender.sendSimpleCmd(5018);
			    break;
			 // Codes 2, 9, 10, 11 and 13 have no case, so they are ignored here, as are any
			 // unknown values.
			 default:
			    break;
		}
	}

	/**
	 * Takes a buffer of DecoderBufSize bytes from the shared RawVideoMemory and parks it in
	 * decodedBytes. It must run before each onVideoDecodeCallBack, which hands the buffer off and
	 * nulls the field.
	 */
	public void prepareDecodedByteBuffer() {
		decodedBytes = RawVideoMemory.inst().getBufferForDecoding(DecoderBufSize);
	}

	/**
	 * Passes the filled buffer, with its width, height and fingerprint, to RawVideoMemory for
	 * display. It then nulls decodedBytes so the same buffer is not handed over twice, and tells
	 * the messenger an image is ready. uid is not used.
	 */
	public void onVideoDecodeCallBack(int uid, int width, int height, int fingerprint) {
		RawVideoMemory.inst().putBufferForDisplaying(decodedBytes, width, height, fingerprint);
		decodedBytes = null;	
		mMsgSender.sendImage();
	}

	/**
	 * Returns the total proportional set size of this process in kilobytes, from Debug.MemoryInfo.
	 * It is static, so it needs no proxy instance.
	 */
	public static int getUsedMemory() {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        return memInfo.getTotalPss();
	}

    /**
     * Guarded by the same MediaCodec check as the constructor, so encoder2 and decoder2 exist
     * whenever it proceeds. Each call builds a fresh MediaCodecConfig and pushes its encoder and
     * decoder entries to the two codec objects.
     */
    public void initHardwareCodec() {
        if (!MediaCodecConfig.isMediaCodecUsable()) {
            return;
        }
        
        mCodecConfig = new MediaCodecConfig();
        encoder2.setConfig(mCodecConfig.getEncoderCfgEntry());
        decoder2.setConfig(mCodecConfig.getDecoderCfgEntry());
    }
    
    /**
     * Reverses initHardwareCodec. Afterwards the capability queries return false or 0 until
     * initHardwareCodec is called again.
     */
    public void unInitHardwareCodec() {
        if (!MediaCodecConfig.isMediaCodecUsable()) {
            return;
        }
        
        mCodecConfig = null;
        encoder2.setConfig(null);
        decoder2.setConfig(null);
    }
    
    /**
     * Tests bit value 1 of the local encoder config: encodeCfg 5 gives true, and 4 gives false. It
     * returns false without reading anything when initHardwareCodec has not run.
     */
    public boolean isSupportAVCHardWareEncode() {
        boolean supportHardWareEncode = false;
        
        if (mCodecConfig == null) {
            Log.e(TAG, "isSupportHardWareEncode error! codecConfig not init yet");
            
        } else {
            int encodeCfg = mCodecConfig.getEncoderCfg();
            if (((encodeCfg & 1) > 0)) {
                supportHardWareEncode = true;
            }
            
            Log.i(TAG, " isSupportAVCHardWareEncode  supportHardWareEncode = " + supportHardWareEncode);
        }
        
        return supportHardWareEncode;
    }
    /**
     * Same pattern as the method above, but tests bit value 4: encodeCfg 5 or 4 gives true, and 1
     * gives false.
     */
    public boolean isSupportHEVCHardWareEncode() {
        boolean supportHardWareEncode = false;

        if (mCodecConfig == null) {
            Log.e(TAG, "isSupportHardWareEncode error! codecConfig not init yet");

        } else {
            int encodeCfg = mCodecConfig.getEncoderCfg();
            if (((encodeCfg & 4) > 0)) {
                supportHardWareEncode = true;
            }

            Log.i(TAG, " isSupportHEVCHardWareEncode  supportHardWareEncode = " + supportHardWareEncode);
        }

        return supportHardWareEncode;
    }

    /**
     * The OR of the two checks above: encodeCfg 2 gives false, while 4 or 6 gives true.
     */
    public boolean isSupportHardWareEncode() {
    	boolean supportHardWareEncode = false;
        
        if (mCodecConfig == null) {
            Log.e(TAG, "isSupportHardWareEncode error! codecConfig not init yet");
            
        } else {
            int encodeCfg = mCodecConfig.getEncoderCfg();
            if (((encodeCfg & 1) > 0) 
                    || ((encodeCfg & 4) > 0)) {
                supportHardWareEncode = true;
            }
            
            Log.e(TAG, "isSupportHardWareEncode = " + supportHardWareEncode);
        }
        
        return supportHardWareEncode;
    }
    
    /**
     * Intersects the local encoder capabilities with the peer's decoder capabilities and hands the
     * result to native code as the allowed codec types. Example: with local encoderCfg 5 and peer
     * decoderCfg 0x40000004, the flag adds 1 to make 0x40000005, and 5 & 0x40000005 = 5. Nothing
     * reaches native code when the config is not initialised.
     */
    public void setPeerDecoderCfg(int decoderCfg) {
        if (mCodecConfig == null) {
            Log.e(TAG, "setPeerDecoderCfg error! codecConfig not init yet");
            
        } else {    
            // the 0x40000000 flag implies support for codec bit 1 as well
            if ((decoderCfg & 0x40000000) != 0) {
                decoderCfg |= 1;
            }
            Log.e(TAG, "setPeerDecoderCfg decoderCfg = " + decoderCfg + ", encoderCfg = " + mCodecConfig.getEncoderCfg());

            int peerSupportEncodeType = (mCodecConfig.getEncoderCfg() & decoderCfg);
            yyvideo_setSupportCodecType(peerSupportEncodeType);
        }
    }

    /**
     * Returns this side's decoder capability mask. Before initHardwareCodec it returns 0, which a
     * caller cannot tell apart from a config with no bits set.
     */
    public int getDecoderCfg() {
        int decoderCfg = 0;
        
        if (mCodecConfig == null) {
            Log.e(TAG, "getDecoderCfg error! codecConfig not init yet");
        } else {
            decoderCfg = mCodecConfig.getDecoderCfg();
            Log.e(TAG, "getDecoderCfg = " + decoderCfg);
        }
        
        return decoderCfg;
    }
    
    /**
     * Sets the priority of the calling thread through android.os.Process. It returns false only
     * when the platform throws SecurityException; other runtime exceptions propagate.
     */
    public boolean setThreadPriority(int priority) {
		boolean ret = false;

		try {
			android.os.Process.setThreadPriority(priority);
			ret = true;
		} catch ( SecurityException se ) {
			Log.e(TAG, "permission denied.");
			ret = false;
		}

		return ret;
	}

	// api
	public native void yyvideo_createVideoSdkIns();

	public native void yyvideo_releaseVideoSdkIns();

	/**
	 * Declared static, as are the auth and timestamp calls, so these can be called without a proxy
	 * instance.
	 */
	public native static void yyvideo_set_proxy_info(boolean use, int type, short port);

	public native static void yyvideo_set_proxy_auth_name(boolean use, String name, String password);
	
	public native void yyvideo_setIsCaller(boolean isCaller);
	
	public native void yyvideo_setCapturePaused(boolean paused);

	public native void yyvideo_setLongGopEnabled(boolean enable);
	
	public native void yyvideo_remoteVideoIsClosed(boolean val);

    public native void yyvideo_enableVideoDataWithAck(boolean enable);
    
    public native void yyvideo_enableFec(boolean enable);
    
	/**
	 * @ingroup preconnect
	 * prepare connecting
	 */
	public native void yyvideo_connectVS(int remote_ip, int remote_port, int appId, int uin, int svid, int resolution, int clientType);
	
	public native void yyvideo_setLocalLoopTestMode(boolean testMode);
	
	public native void yyvideo_setNetworkLoopTestMode(boolean testMode);
	
	public native static long yyvideo_get_millisecond_timestamp();
	
	public native void yyvideo_prepare(int width, int height, int frameRate,
			int codeRate, int codecType, byte[] ctx, int luidArray[],
			short arrayRegetLossLen[][], short arrayRegetAckLen[][]);
	
	public native void yyvideo_handleRegetRes(int luidArray[],
			short arrayRegetLossLen[][], short arrayRegetAckLen[][]);
	
	public native void yyvideo_mark_image_rendered(int len);
	
	/**
	 * @ingroup postconnect
	 * check whether connected
	 */
	public native void yyvideo_checkConnect();
	
	public native void yyvideo_clearIFrameFlag();
	
	public native void yyvideo_encode(byte[] data, int len, long presentationTimeUs);
	
	public native void yyvideo_setCodeRateRange(int minCodeRate, int maxCodeRate);
	
	public native void yyvideo_setInitFrameRate(int initFrameRate);
	
	public native void yyvideo_setInitCodeRate(int initCodeRate);
	
	public native void yyvideo_setCallAccepted(boolean isCallAccepted);
	
	public native int yyvideo_getCameraFrameCount();

	public native int yyvideo_getEncodeFrameCount();
	
	public native int yyvideo_getPlayedFrameCount();
	
	public native int yyvideo_getRtt();
	
	public native int yyvideo_getCodeRate();
	
	public native int yyvideo_getBandwidth();
	public native int yyvideo_getVideoEncodeBytes();
	public native int yyvideo_getFrameRate();
	
	public native int yyvideo_getLossRate();
	
	public native int yyvideo_getLossPackageCount();
	
	public native void yyvideo_setCongestionControlMode(int congestionMode);
	
	public native void yyvideo_enableCongestionExtrafun1(boolean enable);
	
	public native void yyvideo_enableCongestionExtrafun2(boolean enable);
	
	public native void yyvideo_enableDebug(boolean debug);
	/**
	 * Both take a caller-allocated int array rather than returning a value, so the caller decides
	 * its size.
	 */
	public native void yyvideo_getEncodeSizes(int[] params);
	public native void yyvideo_getEncodePictSizes(int[] params);
	
	public native void yyvideo_setSize(int i, int i2, int dpi, int layoutdpi);
	
	public native void yyvideo_setSupportCodecType(int codecType);

	/**
	 *	enable auto flesh mode
	 */
	public native void yyvideo_enableAutoFleshMode(boolean enable);
    
    public native void yyvideo_enableNewAck(boolean enable);
    
    public native void yyvideo_enableGroup(boolean enable);
    
    public native void yyvideo_enableVideoInterleave(boolean enable);
    
    public native void yyvideo_enableModifiedCongestionControl(boolean enable);
    
    public native void yyvideo_enableVideoModifiedP2p(boolean enable);
    
    public native void yyvideo_enableP2pPunch(boolean isEnable, int p2pPort);
    
    public native void yyvideo_enableP2pInServer(boolean enable);
    
    public native void yyvideo_setLowQualityMonitor(int disableVideoTime,
            int detectVideoTime, int quality);
    
    public native void yyvideo_incCameraFrameCount();
    
    public native void yyvideo_stopStat();
	
	public native int yyvideo_getWriteCodeRate();
	
	public native int yyvideo_getReadCodeRate();
	
	public native int yyvideo_getBytesSend();
	
	public native int yyvideo_getBytesRecv();
	
	public native int yyvideo_getCodecType();
	
	public native float yyvideo_getRealPlayFrameRate();
	
	public native float yyvideo_getRealEncodeFrameRate();
	
	public native int yyvideo_hardware_encoder_setconfig(ByteBuffer cfgbuf, int fd, int cfgbytes);
	public native int yyvideo_hardware_encoder_put_frame(ByteBuffer frame);
	public native int yyvideo_hardware_decoder_put_frame(ByteBuffer frame);
	public native void yyvideo_hardware_encoder_reset_done();
	public native void yyvideo_hardware_encoder_putframe_succeed();
	public native int yyvideo_hardware_encoder_frame_ready(ByteBuffer frame, int first, int len, byte frame_type);
	
	public native int yyvideo_getLastEncodeTime();
	
	/**
	 * 获取最近一次下采样的时间。
     */
	public native int yyvideo_getLastDownsamplingTime();
	
    public native int yyvideo_getCongestionControlMode(); 

    public native int yyvideo_convert2YV12(int shmfd, ByteBuffer buffer, int dataw, int datah, int srcw, int srch, int angle, int is_mirror, int fmt);
    
    class VideoConfigChangeListener implements SdkEnvironment.ConfigList.IConfigChangeListener {
        
        VideoConfigChangeListener() {

        }
        
        @Override
        public void onConfigChanged() {
        	// Always forwards the current auto-flesh flag to native code. It goes through the
        	// proxy that Env returns rather than through the enclosing instance.
        	Env.yyvideoJniProxy().yyvideo_enableAutoFleshMode(SdkEnvironment.CONFIG.videoUseAutoFlesh);
            
        	// Command 12000 is sent on every config change while the camera orientation setting is
        	// zero or more. A negative value suppresses it.
        	if (SdkEnvironment.CONFIG.videoCameraOrientation >= 0) {
        	    mMsgSender.sendSimpleCmd(12000);
        	}
        }
        
    }
}
