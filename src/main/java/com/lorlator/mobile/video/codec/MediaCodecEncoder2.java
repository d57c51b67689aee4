/*
 * Wraps an Android MediaCodec video encoder whose raw input frames and encoded output are
 * exchanged with native code through mProxy. open() looks up the codec name, MIME type and color
 * format for an encoder type in the config entries, then configures and starts the codec.
 * putFrame() first applies any changes staged by resetParams() or resetEncodeSize(), then fills
 * one input buffer; getFrame() drains one output buffer and hands it to mProxy. Every codec access
 * happens under encoderLock, and a restart may queue end-of-stream and wait on that lock until
 * getFrame() sees it. On a fixed list of device models, either firmware flag switches to a scaled
 * bitrate with stretched timestamps and, for type 5, a helper that tracks I-frame size ratios.
 */
package com.lorlator.mobile.video.codec;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.videosdk.YYVideoJniProxy;

import java.nio.ByteBuffer;

@TargetApi(16)
public class MediaCodecEncoder2 {
	public static final int MAX_INPUT_SIZE = 1920*720;
	public static final int MAX_OUTPUT_SIZE = 1280*720;
	/**
	 * Returned by putFrame() when there is no codec, a restart failed, or the codec threw
	 * IllegalStateException; callers can tell it apart from -1, which only means no input buffer
	 * became free.
	 */
	static final int K_ENCODE_ERR_FATAL = -2;
    public final String PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL = "i-frame-interval";
    public boolean isGroupVideo = false;
    
	int mColorFormat = -1;
	String mEncoderName = null;
	String mType = null;
	int mEncType = 0;

    MediaCodec encoder;
    /**
     * Guards encoder and its buffer arrays across open, close, putFrame and getFrame; it is also
     * the monitor that ReSetParamsIfNeeded waits on and that getFrame notifies when end-of-stream
     * comes out.
     */
    Object encoderLock = new Object();
    int encWidth = 0;
    int encHeight = 0;
    /**
     * Bitrate the running codec was configured with, before mBRFactor scaling; aimCodeRate is the
     * latest requested rate, which on the firmware paths may differ from it without a codec
     * restart.
     */
    int codeRatePass2Encoder = 0;
    int aimCodeRate = 0;
    int frameRate = 0;
    int iFramesInterval = 0;
    /**
     * Key-frame interval as a frame count, used on the firmware paths in place of iFramesInterval
     * when the interval is sent through setParameters.
     */
    int iFramesInterval_f = 0;

    /**
     * Wall-clock time of the last IllegalStateException while queueing end-of-stream in PutEOS;
     * volatile, so reads from other threads see the latest write.
     */
    volatile long lastFailTs = 0;
    final static boolean qcomNewFirwareIsAvailable = true;
    boolean usingQcomNew265Firware = false;
    boolean usingQcomNew264Firware = false;
    
    /**
     * Staged values set by open, resetParams and resetEncodeSize; they take effect only when
     * putFrame calls ReSetParamsIfNeeded, which compares them with the live fields.
     */
    int nextEncWidth;
    int nextEncHeight;
    int nextCodeRate;
    int nextFrameRate;
    int nextIFramesInterval;
    int nextIFramesInterval_f;

    /**
     * Timestamp of the last queued input frame in microseconds; it restarts at zero in open but
     * not in resetEncoder.
     */
    long IpresentationTimeUs;
	MediaFormat format;
	ByteBuffer[] encodeInputBuffers;
	ByteBuffer[] encodeOutputBuffers;
    YYVideoJniProxy mProxy = null;
    
    /**
     * Multiplier applied to every bitrate written into the codec format: 0.2 on the firmware
     * paths, otherwise 1.
     */
    float mBRFactor = 1.0f;
    int mFramesUntilNextI = 0;
    
    MediaCodecConfig.MyConfigEntry[] mConfigEntry;
    /**
     * Reused by every dequeueOutputBuffer call in getFrame, so its fields describe only the most
     * recent dequeue.
     */
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    
    public native void setJniObject();
    
    /**
     * Stores the proxy used for all frame exchange and the codec table that open searches; no
     * codec is created until open.
     */
    public MediaCodecEncoder2(final YYVideoJniProxy proxy, final MediaCodecConfig.MyConfigEntry[] config_entry) {
    	Log.e("yy-audio", "MediaCodecEncoder2 init");
    	
        mProxy = proxy;
        this.mConfigEntry = config_entry;
    }
    
    /**
     * A new table takes effect only on the next open, which is where the entries are searched.
     */
    public void setConfig(final MediaCodecConfig.MyConfigEntry[] config_entry) {
        this.mConfigEntry = config_entry;
    }
    
    /**
     * Returns 0 once the codec is started, or -1 if no config entry matches type, the matching
     * entry has no encoder name, or codec creation or configuration throws.
     */
    public int open(int type, int width, int height, int dw1, int dh1, int bitrate, int framerate) {
    	IpresentationTimeUs = 0;
        nextEncWidth = width;
        encWidth = width;
        nextEncHeight = height;
        encHeight = height;
        nextFrameRate = framerate;
        frameRate = framerate;
        nextCodeRate = bitrate;
        codeRatePass2Encoder = bitrate;
        aimCodeRate = bitrate;
        nextIFramesInterval = 1;
        iFramesInterval = 1;
        newRequestCodeRate = 0;
        ptsStepFactor = 1.0f;
        
        mEncType = type;
        int ret = -1;

        // Computed after mEncType and frameRate are set because getFixFrameRate reads both; with
        // iFramesInterval 1 and 15 fps this gives 15, so iFramesInterval_f starts at 14.
        int htambl_fps = getFixFrameRate();
        iFramesInterval_f = nextIFramesInterval_f = htambl_fps - 1;

        // When several entries share the codec type, the last one wins because the loop keeps
        // overwriting the fields.
        if (mConfigEntry == null || mConfigEntry.length == 0) return ret;
        for(int i=0; i<mConfigEntry.length; i++) {
            if(mConfigEntry[i].codecType == mEncType) {
                mType = mConfigEntry[i].type;
                mEncoderName = mConfigEntry[i].encoderName;
                mColorFormat = mConfigEntry[i].encoderColorFormat;
            }
        }
        
        Log.e("yy-videoencoder", "hardware encoder name:" + mEncoderName);
        Log.e("yy-videoencoder", "open:[" + width + ", " + height + "]");
        Log.e("yy-videoencoder", "open:[BR:" + bitrate + ", Format: " + mColorFormat + "]");
        Log.e("yy-videoencoder", "open:[FR:" + framerate + "(" + htambl_fps + "), IFrameval: " + iFramesInterval + "]");
        
        if (mEncoderName == null) {
            return ret;
        }
        
        // encoder type 5: H.265 hardware
        usingQcomNew265Firware = mEncType == 5 
        		&&	("MI NOTE Pro".equals(android.os.Build.MODEL) 
        			|| "MI 5".equals(android.os.Build.MODEL) )
        		&& android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
        
        // encoder type 2: H.264 hardware
        usingQcomNew264Firware = mEncType == 2
        		&& ("MI NOTE LTE".equals(android.os.Build.MODEL) 
					|| "MI 4W".equals(android.os.Build.MODEL) 
					|| "MI 4C".equals(android.os.Build.MODEL) 
					|| "MI 4LTE".equals(android.os.Build.MODEL)
					|| "MI NOTE Pro".equals(android.os.Build.MODEL) 
					|| "MI 3C".equals(android.os.Build.MODEL) 
					|| "MI 3W".equals(android.os.Build.MODEL)
					|| "Mi-4c".equals(android.os.Build.MODEL)
					|| "MI 5".equals(android.os.Build.MODEL))
        		&& android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
        
        // Group video never takes the firmware paths, so the bitrate factor below stays 1 and no
        // helper is created.
        if (isGroupVideo) {
        	usingQcomNew264Firware = false;
        	usingQcomNew265Firware = false;
        }
        
        if (usingQcomNew265Firware) {
        	mBRFactor = 0.2f;
        	Log.w("yy-video", "[ccc]using new Qcom firware!");
        	// Only the H.265 firmware path gets a helper; getFrame and ReSetParamsIfNeeded skip it
        	// when it is null.
        	switchLowIFrameSizeModeHelper = new SwitchLowIFrameSizeModeHelper();
        	Log.w("yy-video", "[ccc]Set BR factor: " + mBRFactor);
        }
        else if(usingQcomNew264Firware) {
        	mBRFactor = 0.2f;
        	Log.w("yy-video", "[ccc]Set BR factor: " + mBRFactor);
        }
        else {
        	mBRFactor = 1.0f;
        	Log.w("yy-video", "[ccc]Set BR factor: 1");
        }
        
        // Any codec left from a previous open is stopped and released under the lock before a new
        // one is created, so putFrame and getFrame never see a half-configured instance.
        synchronized (encoderLock) {
            try {
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }
                
            	encoder = MediaCodec.createByCodecName(mEncoderName);
            	format = MediaFormat.createVideoFormat(mType, width, height);
            	
                // The configured bitrate is scaled: a request of 1000000 with factor 0.2 is
                // written as 200000.
                format.setInteger("bitrate", (int)(bitrate * mBRFactor));
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, htambl_fps);
                format.setInteger(PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL, iFramesInterval);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                // Clearing iItvlRst makes the first putFrame resend the key-frame interval through
                // setParameters on the listed models.
                iItvlRst = false;
                mFramesUntilNextI = 0;
            } catch (Exception e) {
                Log.i("yy-videodecoder", "failed to start hardware encoder: "
                        + mEncoderName + " message: " + e.getMessage(), e);
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                return ret;
            }
            
            Log.e("yy-videoencoder", "open:" + encoder + ", format:" + format);
            
            // These arrays are indexed by the buffer indices MediaCodec returns; getFrame
            // refreshes the output array on INFO_OUTPUT_BUFFERS_CHANGED.
            encodeInputBuffers = encoder.getInputBuffers();
            encodeOutputBuffers = encoder.getOutputBuffers();
        }
        
        stride = width;
        gap = 0;
        ret = 0;
        
        return ret;
    }

    public boolean isEncoderValid() {
        synchronized (encoderLock) {
            return encoder != null;
        }
    }
    
    /**
     * Stops and releases the codec, then clears the encoder name, color format, MIME type and
     * type, so resetEncoder cannot recreate a codec and open must be called again.
     */
    public void close() {
        synchronized (encoderLock) {
            if (encoder != null) {
                try {
                    // If flush or stop throws IllegalStateException, the exception is only printed
                    // and release still runs.
                    encoder.flush();
                    encoder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                encoder.release();
                encoder = null;
            }
        }
        mEncoderName = null;
        mColorFormat = -1;
        mType = null;
        mEncType = 0;
    }
    
    public void requseNewCodeRate(int new_bitrate) {
    }
    
    /**
     * Only sets a flag; the sync frame is requested on the next putFrame through
     * ReSetParamsIfNeeded.
     */
    public void requseIFrame() {
        requestIframe = true;
    }

    /**
     * Stages new rate and key-frame spacing for the next putFrame. iframesinterval is a frame
     * count: 30 frames at 15 fps gives nextIFramesInterval 2, and on the firmware paths
     * nextIFramesInterval_f 29. A framerate of 0 throws ArithmeticException from the integer
     * division.
     */
    public void resetParams(int framerate, int bitrate, int iframesinterval) {
        nextCodeRate = bitrate;
        nextFrameRate = framerate;
        if (usingQcomNew265Firware || usingQcomNew264Firware){
            nextIFramesInterval_f = iframesinterval - 1;
            if (nextIFramesInterval_f < 1)      //at least 1
                nextIFramesInterval_f = 1;
        }

        // Integer division rounds down and the result is raised to 1, so 20 frames at 30 fps
        // becomes 1.
        int i_func = iframesinterval / framerate;
        if (i_func < 1)
            i_func = 1;
        nextIFramesInterval = getFixedIFrameIval(i_func);
    }

    /** Returns true when the encoder has been recreated. */
    @SuppressLint("NewApi")
    private boolean ReSetParamsIfNeeded() {
    	// Called with encoderLock held from putFrame. On the firmware paths it restarts the codec
    	// only for a size change or a large bitrate move, and otherwise pushes frame rate,
    	// interval or a sync request through setParameters; elsewhere any staged change drains and
    	// recreates the codec, and a lone I-frame request uses setParameters.
    	boolean bReset = false;
    	
        if (usingQcomNew265Firware || usingQcomNew264Firware) {
        	
            boolean switchIRatioMode = false;
            boolean resetCodec = true;
            if (usingQcomNew265Firware) {
            	
            	smallIFrameModeAim = false;
            	smallIFrameModeNow = false;
            	if (smallIFrameModeNow != smallIFrameModeAim)
            		switchIRatioMode = true;
            	else
            		switchIRatioMode = false;
            	
	            // In normal mode the codec is kept when the new rate exceeds 40% of the old target
	            // and stays within three times the configured rate: aim 1000000, configured
	            // 1000000, next 500000 gives 1250000 > 1000000 and 500000 <= 3000000, so no
	            // restart; next 300000 fails the first test.
	            if (!switchIRatioMode && 
	            		((!smallIFrameModeNow) ? ((nextCodeRate*2.5 > aimCodeRate) && (nextCodeRate <= codeRatePass2Encoder*3)) : (nextCodeRate == aimCodeRate))
	            		&& nextEncWidth == encWidth && nextEncHeight == encHeight)
	            	resetCodec = false;
	            else
	            	resetCodec = true;
            }
            else if (usingQcomNew264Firware) {
                // The H.264 firmware path keeps the codec only if the new rate is above half the
                // old target and not above the configured rate: next 600000 against 1000000 and
                // 1000000 keeps it, next 1200000 restarts.
                if (nextEncWidth == encWidth 
                		&& nextEncHeight == encHeight 
                		&& (nextCodeRate*2 > aimCodeRate) 
                		&& (nextCodeRate <= codeRatePass2Encoder)) {
                    resetCodec = false;
                }
                else {
                    resetCodec = true;
                }
                
                smallIFrameModeAim = false;
                smallIFrameModeNow = false;
            }
            
        	// The target is updated even when the codec is kept, so updatePtsStepFactor then
        	// scales timestamps by aimCodeRate over the configured rate times mBRFactor instead of
        	// reconfiguring the bitrate.
        	aimCodeRate = nextCodeRate;
            
            if (resetCodec) {
                // Size or Resolution changed, reset.
                smallIFrameModeNow = smallIFrameModeAim;
                // In small I-frame mode the codec is configured with 70% of the target, e.g.
                // 700000 for a 1000000 target.
                codeRatePass2Encoder = smallIFrameModeNow ? (int)(0.7f*aimCodeRate) : aimCodeRate;
                frameRate = nextFrameRate;
                iFramesInterval = nextIFramesInterval;
                iFramesInterval_f = nextIFramesInterval_f;
                encWidth = nextEncWidth;
                encHeight = nextEncHeight;
                // The pending request is cleared here, so no separate sync request follows the
                // restart.
                requestIframe = false;
                resetEncoder();
                
                if (switchIRatioMode && (switchLowIFrameSizeModeHelper != null)) {
                	switchLowIFrameSizeModeHelper.OnEncoderSwitchIRatioMode();
                }
                bReset = true;
            }
            else {
            	// A bitrate change alone never reaches this setParameters call; only frame rate,
            	// the frame-count interval or a pending sync request do.
            	if (nextFrameRate != frameRate 
		            	|| nextIFramesInterval_f != iFramesInterval_f
		            	|| requestIframe) {
	                // Small change
	                frameRate = nextFrameRate;
	                iFramesInterval = nextIFramesInterval;
	                iFramesInterval_f = nextIFramesInterval_f;
	                if (encoder != null) {
	                    Bundle params = new Bundle();
	                    // On this path the interval is sent as a frame count, e.g. 29, not as the
	                    // value used in the format.
	                    params.putInt(PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL, iFramesInterval_f);
	                    params.putInt(MediaFormat.KEY_FRAME_RATE, getFixFrameRate());
	                    if (requestIframe) {
	                    	if (mEncType != 5) {
	                    		params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0); // reqest a key frame.
	                    	}
	                    	else {
	                    		Log.i("yy-video", "when using h265hw codec, should not set PARAMETER_KEY_REQUEST_SYNC_FRAME param(it may cause unexpect frame size due to a bug of h265hw codec), and the codec will still produce a sync frame soon since the param PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL is set");
	                    	}
	                    	
		                    if (switchLowIFrameSizeModeHelper != null) {
		                    	switchLowIFrameSizeModeHelper.OnRequsetIFrame();
		                    }
		                    Log.i("yy-video", "[ccc] requestIframe in mediaCodec2");
	                    }
	                    encoder.setParameters(params);
	                    Log.i("yy-video", "[ccc]  softReset encode seting" +
	                    		", frameRate:" + getFixFrameRate() +
	                    		", i_frame_interval:" + nextIFramesInterval_f +
	                    		", requestIframe:" + requestIframe
	                    		);
	                    
	                    requestIframe = false;
	                    mFramesUntilNextI = 0;
	                }
	                // Setting iItvlRst stops putFrame from overwriting the interval just pushed.
	                iItvlRst = true;
            	}
            }
        }
        else {
        	// Outside the firmware paths every staged difference, including bitrate alone, costs a
        	// full codec restart.
        	if (nextCodeRate != codeRatePass2Encoder
		            	|| nextFrameRate != frameRate 
		            	|| nextIFramesInterval != iFramesInterval
		            	|| nextEncWidth != encWidth
		            	|| nextEncHeight != encHeight) {
        		codeRatePass2Encoder = nextCodeRate;
		        frameRate = nextFrameRate;
		        iFramesInterval = nextIFramesInterval;
		        encWidth = nextEncWidth;
		        encHeight = nextEncHeight;
		        requestIframe = false;
		        
		    	// wait releases encoderLock, letting getFrame on another thread drain until it
		    	// sees end-of-stream and calls notifyAll; after 100 ms the restart proceeds
		    	// regardless. wait is legal here because putFrame holds the lock.
		    	if(PutEOS() >= 0) {
		    		try {
						encoderLock.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		        } 
		    	
		    	if(encoder != null) {
	        		try {
	        			// Flushing discards output still queued, so buffers from the old session
	        			// are not delivered after the restart.
	        			encoder.flush();
	        		} catch(Exception e) {
	        			e.printStackTrace();
	        		}
		    	}
		    	resetEncoder();
		    	bReset = true;
        	}
        	else if (requestIframe && encoder != null
        			&& android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        		// PARAMETER_KEY_REQUEST_SYNC_FRAME needs API 19, hence the version check on this
        		// branch.
        		Bundle params = new Bundle();
        		params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0); // reqest a key frame.
        		encoder.setParameters(params);
        		requestIframe = false;
        	}
        }                                         
        
        return bReset;
    }

    int stride = 0, gap = 0;

    /**
     * Only stages the size; the restart happens on the next putFrame when ReSetParamsIfNeeded sees
     * the difference.
     */
    public void resetEncodeSize(int encWidth, int encHeight,
    		int picWidth, int picHeight) {
        nextEncWidth = encWidth;
        nextEncHeight = encHeight;
        stride = encWidth;
        gap = 0;
    }

    /**
     * Queues an empty end-of-stream input buffer without blocking and returns its index, or -1
     * when no buffer is free, no codec exists, or the codec throws IllegalStateException;
     * ReSetParamsIfNeeded waits only when the result is 0 or more.
     */
    private int PutEOS() {
        int inIdx = -1;
        try {
            if (encoder != null) {
                inIdx = encoder.dequeueInputBuffer(0);  // do not block
                if (inIdx >= 0) {
                    encodeInputBuffers[inIdx].clear();
                    encoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Log.d("yy-videoencoder", "EOS put");
                } else
                    Log.d("yy-videoencoder", "get media encoder input buffer failed!");
            } else
                Log.d("yy-videoencoder", "no media encoder instance!");
        } catch (IllegalStateException e) {
            lastFailTs = System.currentTimeMillis();
            inIdx = -1;
            Log.e("yy-videoencoder", "Something wrong happend in HW encoder resetting.");
        }
        return inIdx;
    }

    /**
     * Releases the current codec and builds a new one from the live fields set by
     * ReSetParamsIfNeeded. On any failure encoder is left null, which putFrame reports as
     * K_ENCODE_ERR_FATAL. Nothing is recreated after close because mEncoderName is then null.
     */
    private void resetEncoder() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            encoder.release();
            encoder = null;
        }

        if(mEncoderName != null){
            int htambl_fps = getFixFrameRate(); 
            Log.e("yy-videoencoder", "resetEncoder:[" + encWidth + ", " + encHeight + "]"
            		+ ", [BR:" + codeRatePass2Encoder
            		+ ", BR SET:" + (int)(codeRatePass2Encoder * mBRFactor)
            		+ ", Format: " + mColorFormat + "]" + ", [FR:" + frameRate + "(" + htambl_fps + ")" + ", IFrameval: " + iFramesInterval + "]"
            		);
            
            long beginCreateCodecTs = SystemClock.uptimeMillis();
            // The pts scaling restarts at 1; the next putFrame recomputes it from the rates.
            newRequestCodeRate = 0;
            ptsStepFactor = 1.0f;
            try {
            	encoder = MediaCodec.createByCodecName(mEncoderName);
            	format = MediaFormat.createVideoFormat(mType, encWidth, encHeight);
            	
	            format.setInteger("bitrate", (int)(codeRatePass2Encoder * mBRFactor));
	            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
	            format.setInteger(MediaFormat.KEY_FRAME_RATE, htambl_fps);
	            format.setInteger(PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL, iFramesInterval);
	            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	            encoder.start();
	            
	            // Native code is told only after start succeeds, and the flags below make the next
	            // putFrame resend the interval.
	            mProxy.yyvideo_hardware_encoder_reset_done();
                iItvlRst = false;
                requestIframe = false;
                mFramesUntilNextI = 0;
            } catch (Exception exp) {
                Log.e("yy-videoencoder", "ex" + exp);
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                return;
            }
            
            long endCreateCodecTs = SystemClock.uptimeMillis();
            Log.e("yy-videoencoder", "resetEncoder: " + encoder + ", format:" + format + ", time cost:" + (endCreateCodecTs - beginCreateCodecTs));
            
            
            try {
                encodeInputBuffers = encoder.getInputBuffers();
                encodeOutputBuffers = encoder.getOutputBuffers();
            } catch (Exception exp) {
                Log.e("yy-videoencoder", "ex" + exp);
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
            }
        }
    }
    
    /**
     * Raises frame rates too low for the key-frame interval: for type 2, interval 1 at 2 fps gives
     * product 2, so 3 is returned; for other types interval 1 at 1 fps returns 2. A zero interval
     * leaves the rate untouched.
     */
    private int getFixFrameRate(){
        int framerate = frameRate;
        if(mEncType == 2){
            if (iFramesInterval > 0 && iFramesInterval * framerate <= 2) {
                framerate = 3;
                Log.e("yy-videoencoder", "error hardware codec parameter framerate = " + frameRate );
            }
        }
        else{
            if (iFramesInterval > 0 && iFramesInterval * framerate <= 1) {
                framerate = 2;
                Log.e("yy-videoencoder", "error hardware codec parameter framerate = " + frameRate );
            }
        }
        return framerate;
    }
    
    /**
     * Only a zero interval on type 2 for two listed device models becomes 1; every other value
     * passes through unchanged.
     */
    private int getFixedIFrameIval(int i_iframeIval){
    	if (i_iframeIval == 0) {
    		if (mEncType == 2) {
    			if ("MI NOTE Pro".equals(android.os.Build.MODEL) || "MI 5".equals(android.os.Build.MODEL)) {
    				Log.w("yy-videoencoder", "fix iFrameInterval from 0 to 1 for MI NOTE Pro hardware avc encoder");
    				i_iframeIval = 1;
    			}
    		}
    		
    	}
    	return i_iframeIval;
    }
    
    /**
     * Same as close; no thread is stopped here.
     */
    public void stopEncodeThread() {
        close();
    }
    
    final int preAdjustment = 3;
    int newRequestCodeRate = 0;  //request codec session to set new codeRate value
    float ptsStepFactor = 1.0f;
    /**
     * Current and wanted small I-frame mode; on the H.265 firmware path a difference between them
     * forces a restart and sets the configured rate.
     */
    boolean smallIFrameModeNow;
    boolean smallIFrameModeAim;
    /**
     * True once the key-frame interval has been pushed through setParameters for the current
     * codec; cleared on every codec start.
     */
    boolean iItvlRst = false;
    boolean requestIframe = false;
    SwitchLowIFrameSizeModeHelper switchLowIFrameSizeModeHelper = null;
    class SwitchLowIFrameSizeModeHelper {
    	final int statusNormalModeInit = 0;
    	final int statusNormalModeCalc = 1;
    	final int statusNormalModeJustAfterRequestIframe = 2;
    	
    	final int statusSmallIModeInit = 3;
    	final int statusSmallIModeCalc = 4;
    	final int statusSmallIModeJustAfterRequestIframe = 5;
    	
    	private int status = statusNormalModeInit;
    	private int calCircleCount = 0;
    	private int lastIFrameSize = 0;
    	private int frameSizeSum = 0;
    	/**
    	 * Ring of the last three ratios, written at IRatioIdx, which wraps back to 0 after 2.
    	 */
    	private float[] IRatio = new float[]{0.f,0.f,0.f};
    	private int IRatioIdx = 0;

    	/**
    	 * Called after a restart that switched mode: clears the counters and starts over in the
    	 * Init status of the new mode.
    	 */
    	void OnEncoderSwitchIRatioMode() {
    		lastIFrameSize = 0;
    		frameSizeSum = 0;
    		calCircleCount = 0;
    		IRatioIdx = 0;
    		
    		if (smallIFrameModeNow)
    			status = statusSmallIModeInit;
    		else
    			status = statusNormalModeInit;
    	}
    	
    	void OnRequsetIFrame() {
    		if (smallIFrameModeNow)
    			status = statusSmallIModeJustAfterRequestIframe;
    		else
    			status = statusNormalModeJustAfterRequestIframe;
    	}
    	
    	// frameType 1 is an I frame
    	void OnFrame(byte frameType, int size) {
    		if (status == statusNormalModeInit) {
    			if (frameType == 1) {
    				status = statusNormalModeCalc;
    				frameSizeSum = 0;
    			}
    		}
    		else if(status == statusNormalModeCalc) {
    			if (frameType == 1) {
    				frameSizeSum+=size;
    				IRatio[IRatioIdx] = size*1.f/frameSizeSum;
    	    		Log.i("yy-video", "[ccc]IFrame Ratio:"+IRatio[IRatioIdx]);
    				IRatioIdx = (IRatioIdx+1)%IRatio.length;
    				
    				calCircleCount++;
    				if(calCircleCount>3 
    						&& IRatio[0] > 0.5 
    						&& IRatio[1] > 0.5
    						&& IRatio[2] > 0.5) {
    					smallIFrameModeAim = true;
    					Log.i("yy-video", "[ccc]switch to smallIFrameMode!");
    				}
    				
    				frameSizeSum = 0;
    			}
    			else {
    				frameSizeSum+=size;
    			}
    		}
    		else if(status == statusNormalModeJustAfterRequestIframe) {
    			if (frameType == 1) {
    				status = statusNormalModeInit;
    				frameSizeSum = 0;
    			}
    		}
    		else if(status == statusSmallIModeInit) {
    			if (frameType == 1) {
    				lastIFrameSize = size;
    				frameSizeSum = size;
    				status = statusSmallIModeCalc;
    			}
    		}
    		else if(status == statusSmallIModeCalc){
    			if (frameType == 1) {
    				IRatio[IRatioIdx] = lastIFrameSize*1.0f/frameSizeSum;
    	    		Log.i("yy-video", "[ccc]IFrame Ratio:"+IRatio[IRatioIdx]);
    				IRatioIdx = (IRatioIdx+1)%IRatio.length;
    				
    				calCircleCount++;
    				// More than three measured ratios, all below 0.35, mark normal mode as wanted.
    				if(calCircleCount>3
    						&& IRatio[0] < 0.35 
    						&& IRatio[1] < 0.35
    						&& IRatio[2] < 0.35) {
    					smallIFrameModeAim = false;
    					Log.i("yy-video", "[ccc]switch to normalIFrameMode!");
    				}
    				else {
    					frameSizeSum = 0;
    				}
    				
    				lastIFrameSize = size;
    				frameSizeSum = size;
    			}
    			else {
    				frameSizeSum += size;
    			}
    		}
    		else if(status == statusSmallIModeJustAfterRequestIframe) {
    			if (frameType == 1) {
    				status = statusSmallIModeInit;
    				frameSizeSum = 0;
    			}
    		}
    	}
    }
    
    /**
     * Feeds one raw frame from native code to the codec. Returns the input buffer index used, -1
     * if none became free within about 100 ms, or K_ENCODE_ERR_FATAL when there is no codec, a
     * restart failed, or the codec throws IllegalStateException.
     */
    @SuppressLint("NewApi")
    public int putFrame() {
        synchronized(encoderLock) {
            if (encoder == null) 
            	return K_ENCODE_ERR_FATAL;

            // Staged changes are applied before dequeueing, so the frame is encoded with the new
            // settings and buffer indices come from the current codec.
            boolean encoderIsReset = ReSetParamsIfNeeded();
            if(encoderIsReset) {
            	// the encoder could not be recreated
                if(encoder == null) {
    				return K_ENCODE_ERR_FATAL;
                }
            }

            // Computed once per frame; on the H.265 firmware path this also counts down
            // mFramesUntilNextI.
            updatePtsStepFactor();
            long startTS = System.currentTimeMillis();
            int inIdx = -1;
            try {
                // Polls without blocking, sleeping 10 ms between tries, for about 100 ms in total
                // while holding encoderLock.
                do {
                    inIdx = encoder.dequeueInputBuffer(0);  // do not block
                    if (inIdx < 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (inIdx < 0 && (System.currentTimeMillis() - startTS) < 100);
                if (inIdx < 0) {
                    Log.d("yy-videoencoder", "Got negative index");
                }

                if (inIdx >= 0) {
                	boolean isSupportQcomHWEnc = "MI NOTE LTE".equals(android.os.Build.MODEL) 
    						|| "MI 4W".equals(android.os.Build.MODEL) 
    						|| "MI 4C".equals(android.os.Build.MODEL) 
    						|| "MI 4LTE".equals(android.os.Build.MODEL)
    						|| "MI NOTE Pro".equals(android.os.Build.MODEL) 
    						|| "MI 3C".equals(android.os.Build.MODEL) 
    						|| "MI 3W".equals(android.os.Build.MODEL)
    						|| "Mi-4c".equals(android.os.Build.MODEL)
    						|| "MI 5".equals(android.os.Build.MODEL);
                    // Sent once per codec start on the listed models with API 19 or later. With
                    // iFramesInterval 1 at 15 fps the interval is 1*15-1 = 14 frames; the firmware
                    // paths send iFramesInterval_f instead.
                    if(!iItvlRst && isSupportQcomHWEnc && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        				iItvlRst = true;
        				Bundle params1 = new Bundle();
        				int i_iframeItvl = 0;
        				if (iFramesInterval != 0) {
        					i_iframeItvl = iFramesInterval * getFixFrameRate() - 1;
        				}
        				if(usingQcomNew265Firware || usingQcomNew264Firware) {
        					i_iframeItvl = iFramesInterval_f;
        				}
        				params1.putInt(PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL, i_iframeItvl);
        				encoder.setParameters(params1);
                        Log.i("yy-videoencoder", "I interval setting " + i_iframeItvl);
                    }
                    encodeInputBuffers[inIdx].clear();
                    // Native code fills the buffer and returns the byte count, which becomes both
                    // the buffer limit and the queued size.
                    int mEachFrameSize = mProxy.yyvideo_hardware_encoder_put_frame(encodeInputBuffers[inIdx]);
                    encodeInputBuffers[inIdx].limit(mEachFrameSize);
                    // The step is 1000000/frameRate in integer microseconds, then scaled: at 15
                    // fps it is 66666, and with ptsStepFactor 5 each frame advances 333330. A zero
                    // frame rate steps by 1 times the factor.
                    IpresentationTimeUs = (long) (IpresentationTimeUs
        					+ (frameRate == 0 ? 1 : 1000000 / frameRate) * ptsStepFactor);
                    encoder.queueInputBuffer( inIdx, 0, mEachFrameSize,
                    		IpresentationTimeUs, 0);
                    
                    mProxy.yyvideo_hardware_encoder_putframe_succeed();
                }
            } catch (IllegalStateException e) {
                Log.e("yy-videoencoder", "Something wrong happend in HW encoder.");
        		return K_ENCODE_ERR_FATAL;
            }
            return inIdx;
        }
    }
    
    /**
     * On the firmware paths the factor is the target rate over the bitrate actually given to the
     * codec: aim 600000, configured 1000000, factor 0.2 gives 600000/200000 = 3. Every other case
     * uses 1.
     */
    private void updatePtsStepFactor(){
        float realCodeRate =(float) aimCodeRate;
        if ((usingQcomNew265Firware || usingQcomNew264Firware) && realCodeRate > 0.f){
            ptsStepFactor = aimCodeRate*1.0f / (codeRatePass2Encoder*mBRFactor);
            if (usingQcomNew265Firware) {
	            // On H.265, when mFramesUntilNextI is 2 or 3 the factor is cut to a fifth, e.g.
	            // 5.0 becomes 1.0; the counter then drops by one and, below zero, restarts at
	            // iFramesInterval_f, so from 0 it jumps to e.g. 14.
	            if (mFramesUntilNextI <= preAdjustment && mFramesUntilNextI > 1)
	                ptsStepFactor = (float) (ptsStepFactor * 0.2);
	            mFramesUntilNextI--;
	            if (mFramesUntilNextI < 0)
	            	mFramesUntilNextI = iFramesInterval_f;
            }
        }
        else
        	ptsStepFactor = 1.0f;
    }

    /**
     * Drains at most one output buffer without blocking. Returns -1 for no output, end-of-stream,
     * a buffer or format change, codec-config data or an exception; otherwise returns what mProxy
     * reports for the delivered frame.
     */
    public int getFrame() {
        synchronized (encoderLock) {
            if (encoder == null) {
                return -1;
            }

            try {
                int outIdx = encoder.dequeueOutputBuffer(info, 0);
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return -1;
                }

                // Seeing end-of-stream wakes the wait in ReSetParamsIfNeeded; this buffer is not
                // released here, and the flush that follows there reclaims it.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    Log.d("yy-videoencoder", "EOS got");
                    encoderLock.notifyAll();
                    return -1;
                }

                int ret = -1;
                if (outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.d("yy-videoencoder", "encode output buffer changed");
                    encodeOutputBuffers = encoder.getOutputBuffers();
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.e("yy-videoencoder", "encode output format changed:" + encoder.getOutputFormat());
                } else {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 
                    		MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        Log.e("yy-videoencoder", "info.offset " + info.offset + " size " + info.size);
                        // Codec-config data goes to native code separately and is not counted by
                        // the size helper.
                        mProxy.yyvideo_hardware_encoder_setconfig(
                        		encodeOutputBuffers[outIdx],
                        		info.offset, info.size);
                    } else {
                        // 2: P frame, 1: I frame
                        byte frameType = 2;
                        if ((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                            frameType = 1;
                        }
                        ret = mProxy.yyvideo_hardware_encoder_frame_ready(
                        		encodeOutputBuffers[outIdx],
                        		info.offset, info.size,
                        		frameType);
                        if (switchLowIFrameSizeModeHelper != null) {
                        	switchLowIFrameSizeModeHelper.OnFrame(frameType, info.size);
                        }
                    }
                    // Released without rendering once native code has consumed the data, since the
                    // codec was configured without an output surface.
                    encoder.releaseOutputBuffer(outIdx, false);
                }
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }
    }
    
}
