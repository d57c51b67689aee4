package com.lorlator.mobile.video.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.videosdk.YYVideoJniProxy;
import com.lorlator.mobile.videosdk.YYVideoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The video service probes the phone's hardware codecs as a video call starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaCodecConfigTest {

    private static void addCodec(String name, boolean encoder, String type, int... colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, type);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(encoder).setColorFormats(colorFormats).build()).build());
    }

    @Test
    public void theServiceFindsTheHardwareCodecsThatTheConfigAsksFor() {
        // the phone: a software and a hardware H.264 encoder, a hardware H.264 decoder, no H.265
        addCodec("OMX.google.h264.encoder", true, VideoEncoder.TYPE_H264,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        addCodec("OMX.vendor.h264.encoder", true, VideoEncoder.TYPE_H264,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        addCodec("OMX.vendor.h264.decoder", false, VideoEncoder.TYPE_H264,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // the server's call config, stored as onCallConfig stores it, asks for H.264 and H.265
        // hardware encoding and H.264 decoding
        SdkEnvironment.CONFIG.videoEncodecConfig = 1 | 4;
        SdkEnvironment.CONFIG.videoDecodecConfig = 1;
        SdkEnvironment.CONFIG.save();

        ServiceController<YYVideoService> service = Robolectric.buildService(YYVideoService.class).create();
        YYVideoJniProxy proxy = Env.yyvideoJniProxy();
        assertTrue(proxy.isSupportAVCHardWareEncode());
        // no H.265 encoder: its bit is cleared
        assertFalse(proxy.isSupportHEVCHardWareEncode());
        assertEquals(1, proxy.getDecoderCfg());

        MediaCodecConfig config = new MediaCodecConfig();
        assertEquals(1, config.getEncoderCfgEntry().length);
        // the software encoder is passed over, and the first format that the converter knows is taken
        assertEquals("OMX.vendor.h264.encoder", config.getEncoderCfgEntry()[0].encoderName);
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                config.getEncoderCfgEntry()[0].encoderColorFormat);
        assertEquals("OMX.vendor.h264.decoder", config.getDecoderCfgEntry()[0].decoderName);
        // the top bit of the server's config turns hardware decoding off
        SdkEnvironment.CONFIG.videoDecodecConfig = Integer.MIN_VALUE;
        assertEquals(0, new MediaCodecConfig().getDecoderCfg());

        service.destroy();
        assertFalse(proxy.isSupportAVCHardWareEncode());
    }
}
