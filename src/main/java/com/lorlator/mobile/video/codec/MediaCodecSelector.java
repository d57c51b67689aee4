/*
 * Holds process-wide switches for hardware encoding and decoding; both start false and change
 * through the setters or by writing the public fields directly.
 */
package com.lorlator.mobile.video.codec;

public class MediaCodecSelector {
    public static void setUseHardwareEncoder(boolean useMediaCodecEncoder) {
        MediaCodecSelector.useMediaCodecEncoder = useMediaCodecEncoder;
    }

    public static void setUseHardwareDecoder(boolean useMediaCodecDecoder) {
        MediaCodecSelector.useMediaCodecDecoder = useMediaCodecDecoder;
    }

    public static boolean useMediaCodecEncoder = false;
    public static boolean useMediaCodecDecoder = false;
}
