/*
 * Shared codec constants: numeric encoder type codes and media type strings. MediaCodecConfig and
 * MediaCodecDecoder2 pair EncoderType_H264HW with TYPE_H264 and EncoderType_H265_HARDWARE with
 * TYPE_H265, while TYPE_H265SW only sets mask bit 2.
 */
package com.lorlator.mobile.video.codec;

public class VideoEncoder {
    public static final int EncoderType_H264 = 0;
    public static final int EncoderType_H264HW = 2;
    public static final int EncoderType_H264HW_IOS = 3;
    public static final int EncoderType_H265_HARDWARE = 5;
    public static final int EncoderType_H265_SOFTWARE = 4;
    public static final int EncoderType_VP8 = 1;
    public static final int RC_MethodType_ABR = 2;
    public static final int RC_MethodType_CRF = 1;
    public static final String TYPE_H264 = "video/avc";
    public static final String TYPE_H265 = "video/hevc";
    public static final String TYPE_H265SW = "video/sw_h265";
}
