/*
 * Runs one hardware MediaCodec decoder in synchronous, non-blocking mode. open picks the codec
 * name for a media type from the MyConfigEntry array and starts it. putFrame has the native proxy
 * fill one input buffer. getFrame drains one output event, either caching the new size and crop or
 * passing the output buffer to the proxy for conversion. All codec access happens under
 * decodeLock, which serializes putFrame, getFrame and close. The frame sequence number travels
 * through the codec as the presentation time, seq × 10000 µs, and is divided back out into
 * decodeSeq.
 */
package com.lorlator.mobile.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.videosdk.YYVideoJniProxy;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(16)
public class MediaCodecDecoder2 {
    /**
     * Error codes from putFrame: -21 when there is no decoder or it threw IllegalStateException,
     * -20 when no input buffer is free at the moment.
     */
    static final int S_DECODE_ERR_FATAL = -21;
    static final int S_DECODE_ERR_SHOULD_TRY_LATER = -20;
    MediaCodec decoder;
    MediaCodec.BufferInfo decodeInfo;
    ByteBuffer[] decodeInputBuffers;
    Object decodeLock;
    ByteBuffer[] decodeOutputBuffers;
    /**
     * Sequence number of the last decoded frame, recovered from its presentation time.
     */
    long decodeSeq;
    /**
     * -1 until the first output-format change, then the inclusive crop height.
     */
    int decodedHeight;
    ByteBuffer decodedBytes;
    int decodedWidth;
    String mDecoderName;
    String mType;
    MediaCodecConfig.MyConfigEntry[] mConfig;
    YYVideoJniProxy mProxy;
    /**
     * Null until the first format-change event; formatInteger reads it, so it is called only in
     * that branch.
     */
    MediaFormat outputFormat;
    private BufferedFormatValues mBufferedFormatValues;

    /**
     * Snapshot of the output format taken at each format change, so frames are converted without
     * re-reading MediaFormat; fields are 0 until the first change.
     */
    class BufferedFormatValues {
        int cropBottom;
        int cropLeft;
        int cropRight;
        int cropTop;
        int colorFormat;
        int stride;
        int height;
        int width;
        int sliceHeight;

        BufferedFormatValues() {
        }
    }

    public native void setJniObject();

    /**
     * Replaces the entries the next open reads; a codec that is already open keeps running
     * unchanged.
     */
    public void setConfig(MediaCodecConfig.MyConfigEntry[] pConfig) {
        synchronized (this.decodeLock) {
            this.mConfig = pConfig;
        }
    }

    /**
     * Returns 0 once a codec has started and -1 otherwise: when the config is null or empty, the
     * type is not one of the two hardware types, no entry has a decoder name for the type, or
     * creating, configuring or starting fails. If several entries share the type, the last one
     * wins because the loop doesn't break.
     */
    public int open(int type) {
        int error = -1;
        synchronized (this.decodeLock) {
            if (this.mConfig != null) {
                if (this.mConfig.length == 0) {
                } else {
                    if (type == VideoEncoder.EncoderType_H264HW) {
                        this.mType = VideoEncoder.TYPE_H264;
                    } else if (type != VideoEncoder.EncoderType_H265_HARDWARE) {
                        return error;
                    } else {
                        this.mType = VideoEncoder.TYPE_H265;
                    }
                    for (int i = 0; i < this.mConfig.length; i++) {
                        if (this.mConfig[i].type.equals(this.mType)) {
                            this.mDecoderName = this.mConfig[i].decoderName;
                        }
                    }
                    Log.e("yy-videodecoder", "hardware decoder name " + this.mDecoderName);
                    if (this.mDecoderName != null) {
                        try {
                            this.decoder = MediaCodec.createByCodecName(this.mDecoderName);
                            // The 1280x720 size is only a starting hint; the real size arrives
                            // through the format-change event in getFrame.
                            MediaFormat format = MediaFormat.createVideoFormat(this.mType, 1280, 720);
                            // A null surface makes the codec write output into ByteBuffers, which
                            // getFrame reads and converts.
                            this.decoder.configure(format, null, null, 0);
                            this.decoder.start();
                        } catch (Exception e) {
                            Log.e("yy-videodecoder", "failed to start hardware decoder: " + this.mDecoderName + " message: " + e.getMessage(), e);
                            // Releases a codec that was created before configure or start threw,
                            // so isDecoderValid reports false.
                            if (this.decoder != null) {
                                this.decoder.release();
                                this.decoder = null;
                            }
                            return error;
                        }
                        // These arrays are indexed by the indices the dequeue calls return;
                        // getFrame refreshes the output array when the codec reports a change.
                        this.decodeInputBuffers = this.decoder.getInputBuffers();
                        this.decodeOutputBuffers = this.decoder.getOutputBuffers();
                        this.decodedBytes = ByteBuffer.allocateDirect(1382400);
                        error = 0;
                    }
                }
            }
        }
        return error;
    }

    /**
     * True from a successful open until close.
     */
    public boolean isDecoderValid() {
        boolean z;
        synchronized (this.decodeLock) {
            if (this.decoder != null) {
                z = true;
            } else {
                z = false;
            }
        }
        return z;
    }

    /**
     * Only stores the proxy and config; no codec exists until open.
     */
    public MediaCodecDecoder2(YYVideoJniProxy proxy, MediaCodecConfig.MyConfigEntry[] pConfig) {
        this.decoder = null;
        this.decodeInputBuffers = null;
        this.decodeOutputBuffers = null;
        this.outputFormat = null;
        this.decodeLock = new Object();
        this.decodedWidth = -1;
        this.decodedHeight = -1;
        this.decodeSeq = 0;
        this.decodedBytes = null;
        this.mProxy = null;
        this.mConfig = null;
        this.mDecoderName = null;
        this.mType = null;
        this.decodeInfo = new MediaCodec.BufferInfo();
        this.mBufferedFormatValues = new BufferedFormatValues();
        this.mProxy = proxy;
        this.mConfig = pConfig;
    }

    /**
     * flush and stop can throw IllegalStateException when the codec is in a bad state; the finally
     * block still releases it and nulls the field, so later calls see no decoder.
     */
    public void close() {
        synchronized (this.decodeLock) {
            if (this.decoder != null) {
                try {
                    this.decoder.flush();
                    this.decoder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    this.decoder.release();
                    this.decoder = null;
                }
            }
        }
        // Cleared outside the lock; the next open looks the name up again from mConfig.
        this.mDecoderName = null;
        this.mType = null;
    }

    /**
     * Returns the input buffer index on success. A dequeue timeout of 0 never blocks, so when no
     * buffer is free the result is -20 and the caller should retry. The proxy writes the bitstream
     * into the buffer and returns its length, which becomes both the limit and the queued size.
     * Example: seq 7 is queued at 70000 µs and comes back from getFrame as decodeSeq 7.
     */
    public int putFrame(int isKeyFrame, int timestamp, int seq) {
        synchronized (this.decodeLock) {
            int index;
            if (this.decoder != null) {
                try {
                    index = this.decoder.dequeueInputBuffer(0);
                    if (index >= 0) {
                        ((Buffer) this.decodeInputBuffers[index]).clear();
                        int pLen = this.mProxy.yyvideo_hardware_decoder_put_frame(this.decodeInputBuffers[index]);
                        ((Buffer) this.decodeInputBuffers[index]).limit(pLen);
                        // An isKeyFrame of 1 maps to flag 1; any other value maps to 0.
                        this.decoder.queueInputBuffer(index, 0, pLen, seq * 10000L, isKeyFrame == 1 ? 1 : 0);
                    } else {
                        Log.e("yy-videodecoder", "get media decoder input buffer failed!");
                        index = S_DECODE_ERR_SHOULD_TRY_LATER;
                    }
                } catch (IllegalStateException e) {
                    index = S_DECODE_ERR_FATAL;
                    e.printStackTrace();
                }
            } else {
                Log.e("yy-videodecoder", "no media decoder instance!");
                index = S_DECODE_ERR_FATAL;
            }
            return index;
        }
    }

    public void stopDecodeThread() {
        close();
    }

    /**
     * Reads an optional integer key and falls back when the codec omits it; outputFormat must
     * already be set.
     */
    private int formatInteger(String key, int fallback) {
        return this.outputFormat.containsKey(key) ? this.outputFormat.getInteger(key) : fallback;
    }

    /**
     * Drains at most one output event without blocking. Returns -1 when there is no decoder, the
     * index is -1, or bit 4 of the buffer flags is set. Returns 0 after an output-buffers or
     * format change, so the caller should simply call again. Otherwise it returns the proxy's
     * conversion result.
     */
    public int getFrame() {
        int ret = -1;
        synchronized (this.decodeLock) {
            if (this.decoder != null) {
                int decodeIndex = this.decoder.dequeueOutputBuffer(this.decodeInfo, 0);
                if (decodeIndex == -1 || (this.decodeInfo.flags & 4) == 4) {
                } else if (decodeIndex == -3) {
                    Log.e("yy-videodecoder", "decoder output buffers changed");
                    this.decodeOutputBuffers = this.decoder.getOutputBuffers();
                    ret = 0;
                } else if (decodeIndex == -2) {
                    this.outputFormat = this.decoder.getOutputFormat();
                    Log.e("yy-videodecoder", "decoder output format changed: " + this.outputFormat);
                    int fmtWidth = this.outputFormat.getInteger("width");
                    int fmtHeight = this.outputFormat.getInteger("height");
                    // Crop bounds are inclusive, hence the +1: crop-left 0 and crop-right 1279
                    // give a width of 1280. Without crop keys the full format width is used.
                    this.decodedWidth = (formatInteger("crop-right", fmtWidth - 1) - formatInteger("crop-left", 0)) + 1;
                    this.decodedHeight = (formatInteger("crop-bottom", fmtHeight - 1) - formatInteger("crop-top", 0)) + 1;
                    this.mBufferedFormatValues.cropLeft = formatInteger("crop-left", 0);
                    this.mBufferedFormatValues.cropRight = formatInteger("crop-right", fmtWidth - 1);
                    this.mBufferedFormatValues.cropTop = formatInteger("crop-top", 0);
                    this.mBufferedFormatValues.cropBottom = formatInteger("crop-bottom", fmtHeight - 1);
                    // Stride falls back to the format width and slice height to the format height
                    // when the codec omits them.
                    this.mBufferedFormatValues.stride = formatInteger("stride", fmtWidth);
                    this.mBufferedFormatValues.sliceHeight = formatInteger("slice-height", fmtHeight);
                    this.mBufferedFormatValues.colorFormat = this.outputFormat.getInteger("color-format");
                    this.mBufferedFormatValues.width = this.outputFormat.getInteger("width");
                    this.mBufferedFormatValues.height = this.outputFormat.getInteger("height");
                    ret = 0;
                } else {
                    SystemClock.uptimeMillis();
                    long presentationUs = this.decodeInfo.presentationTimeUs;
                    // Reverses the seq × 10000 mapping done in putFrame; for example, 70000 µs
                    // gives 7.
                    this.decodeSeq = presentationUs / 10000;
                    ((Buffer) this.decodeOutputBuffers[decodeIndex]).clear();
                    int cropleft = this.mBufferedFormatValues.cropLeft;
                    int cropright = this.mBufferedFormatValues.cropRight;
                    int croptop = this.mBufferedFormatValues.cropTop;
                    int cropbottom = this.mBufferedFormatValues.cropBottom;
                    int stride = this.mBufferedFormatValues.stride;
                    int sliceheight = this.mBufferedFormatValues.sliceHeight;
                    int colorformat = this.mBufferedFormatValues.colorFormat;
                    if (Build.MODEL.startsWith("MI 3")) {
                        // these devices report 1280x720 buffers; align stride to 16 and slice height to 32 instead
                        int realw = (cropright - cropleft) + 1;
                        int realh = (cropbottom - croptop) + 1;
                        // Rounds up to a multiple: (n - 1) | 15, then + 1, gives a multiple of 16,
                        // and | 31 gives a multiple of 32. Example: crop width 1000 gives 1008 and
                        // crop height 720 gives 736. The reported value is replaced only when it
                        // is exactly 1280 or 720.
                        int newstride = ((realw - 1) | 15) + 1;
                        int newsliceheight = ((realh - 1) | 31) + 1;
                        if (stride != newstride && stride == 1280) {
                            stride = newstride;
                        }
                        if (newsliceheight != sliceheight && sliceheight == 720) {
                            sliceheight = newsliceheight;
                        }
                    } else if (Build.MODEL.startsWith("MI NOTE Pro")) {
                        // For this model prefix, the full format width and height are used as
                        // stride and slice height.
                        stride = this.mBufferedFormatValues.width;
                        sliceheight = this.mBufferedFormatValues.height;
                    }
                    ret = this.mProxy.yyvideo_convert2YV12(colorformat, this.decodeOutputBuffers[decodeIndex], this.decodeOutputBuffers[decodeIndex].position(), cropleft, cropright, croptop, cropbottom, stride, sliceheight);
                    // Released only after the proxy call returns, since the proxy reads this
                    // buffer; false because there is no surface to render to.
                    this.decoder.releaseOutputBuffer(decodeIndex, false);
                }
            }
        }
        return ret;
    }
}
