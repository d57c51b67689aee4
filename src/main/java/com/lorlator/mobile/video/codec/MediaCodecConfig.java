/*
 * Chooses which hardware video encoders and decoders to use. First, a preset table keyed by
 * Build.MODEL builds bit masks (1 for TYPE_H264, 2 for TYPE_H265SW, 4 for TYPE_H265), which
 * SdkEnvironment.CONFIG may replace or zero. Then, for bits 1 and 4 only, MediaCodecList is
 * searched for a matching non-skipped codec, and each match is recorded in a MyConfigEntry. The
 * constructor runs these steps in a fixed order because each step reads what the previous one
 * wrote. A bit whose search finds nothing is cleared, so the masks and entry arrays agree for
 * those two types, and MyConfigEntry arrays are the form MediaCodecDecoder2 takes as its config.
 */
package com.lorlator.mobile.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.env.Env;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@TargetApi(16)
public class MediaCodecConfig {
    private static final String TAG = "HardwareCodec";

    /**
     * Size of the scratch array in the entry builders; at most two slots are filled (H264 then
     * H265), so the result is copied into an array of exact size.
     */
    public static final int MAX_CODEC_CHECKED = 5;
    public static final int MAX_HEIGHT = 720;
    public static final int MAX_WIDTH = 1280;
    /**
     * Lazily cached answer of isMediaCodecUsable; null means it has not been computed yet.
     */
    private static Boolean mediaCodecUsable;
    /**
     * Bit mask of decoder types, where 1 is H264, 2 is H265SW and 4 is H265; bits 1 and 4 are
     * cleared when no decoder is found for them.
     */
    private int mDecoderCfg;
    /**
     * Stays null when mDecoderCfg is 0 or MediaCodec isn't usable; otherwise holds one entry per
     * found decoder and may have length zero.
     */
    public MyConfigEntry[] mDecoderCfgEntry;
    private int mEncoderCfg;
    public MyConfigEntry[] mEncoderCfgEntry;
    private Map<String, PresetConfigEntry> mPresetConfigMap;

    /**
     * Describes one media type and the codec chosen for it. An encoderColorFormat of -1 means
     * accept any format ColorConversion supports; selectCodecConfig overwrites it with the format
     * actually found.
     */
    public static class MyConfigEntry {
        String decoderName;
        String encoderName;
        int codecType;
        int codecMask;
        int encoderColorFormat;
        String type;

        public MyConfigEntry() {
            encoderName = null;
            encoderColorFormat = -1;
            type = null;
            decoderName = null;
            codecType = -1;
            codecMask = 0;
        }
    }

    /**
     * types and encoderColorFormats are parallel arrays: the colour format at index i belongs to
     * the type at index i, which getColorFormatByType relies on, so their lengths must match.
     * enableEncoder and enableDecoder gate whether the listed types set mask bits.
     */
    private class PresetConfigEntry {
        int[] encoderColorFormats;
        String[] types;
        boolean enableEncoder;
        boolean enableDecoder;

        PresetConfigEntry(int[] colorFormats, String[] types, boolean enableEncoder, boolean enableDecoder) {
            this.encoderColorFormats = colorFormats;
            this.types = types;
            this.enableEncoder = enableEncoder;
            this.enableDecoder = enableDecoder;
        }
    }

    static {
        mediaCodecUsable = null;
    }

    /**
     * Computes once and caches; true only on API level 16 or later, the same level these classes
     * target.
     */
    public static boolean isMediaCodecUsable() {
        if (mediaCodecUsable != null) {
            return mediaCodecUsable.booleanValue();
        }
        boolean z;
        if (Build.VERSION.SDK_INT >= 16) {
            z = true;
        } else {
            z = false;
        }
        mediaCodecUsable = Boolean.valueOf(z);
        return mediaCodecUsable.booleanValue();
    }

    /**
     * Order matters: the init*Config methods read the preset map, and the entry builders read the
     * masks and clear bits for types with no codec. Both entry arrays start null and stay null
     * when their mask ends up 0.
     */
    public MediaCodecConfig() {
        this.mEncoderCfgEntry = null;
        this.mDecoderCfgEntry = null;
        this.mEncoderCfg = 0;
        this.mDecoderCfg = 0;
        this.mPresetConfigMap = new HashMap();
        initPresetConfigMap();
        initEncoderConfig();
        initDecoderConfig();
        initMediaEncodecCfgEntry();
        initMediaDecodecCfgEntry();
    }

    public int getEncoderCfg() {
        return this.mEncoderCfg;
    }

    public int getDecoderCfg() {
        return this.mDecoderCfg;
    }

    public MyConfigEntry[] getEncoderCfgEntry() {
        return this.mEncoderCfgEntry;
    }

    public MyConfigEntry[] getDecoderCfgEntry() {
        return this.mDecoderCfgEntry;
    }

    /**
     * Keys are matched against Build.MODEL exactly, case included. Every entry enables both
     * directions, and all entries but the last list TYPE_H265SW instead of TYPE_H265, so only the
     * last one sets bit 4.
     */
    private void initPresetConfigMap() {
        this.mPresetConfigMap.put("MI 4W", new PresetConfigEntry(new int[]{21, 21}, new String[]{VideoEncoder.TYPE_H264, VideoEncoder.TYPE_H265SW}, true, true));
        this.mPresetConfigMap.put("MI 4C", new PresetConfigEntry(new int[]{21, 21}, new String[]{VideoEncoder.TYPE_H264, VideoEncoder.TYPE_H265SW}, true, true));
        this.mPresetConfigMap.put("MI 4LTE", new PresetConfigEntry(new int[]{21, 21}, new String[]{VideoEncoder.TYPE_H264, VideoEncoder.TYPE_H265SW}, true, true));
        this.mPresetConfigMap.put("MI 3C", new PresetConfigEntry(new int[]{21, 21}, new String[]{VideoEncoder.TYPE_H264, VideoEncoder.TYPE_H265SW}, true, true));
        this.mPresetConfigMap.put("MI 3W", new PresetConfigEntry(new int[]{21, 21}, new String[]{VideoEncoder.TYPE_H264, VideoEncoder.TYPE_H265SW}, true, true));
        this.mPresetConfigMap.put("MI NOTE LTE", new PresetConfigEntry(new int[]{21, 21}, new String[]{VideoEncoder.TYPE_H264, VideoEncoder.TYPE_H265SW}, true, true));
        this.mPresetConfigMap.put("Mi-4c", new PresetConfigEntry(new int[]{21, 21}, new String[]{VideoEncoder.TYPE_H264, VideoEncoder.TYPE_H265SW}, true, true));
        this.mPresetConfigMap.put("MI NOTE Pro", new PresetConfigEntry(new int[]{21, 21}, new String[]{VideoEncoder.TYPE_H264, VideoEncoder.TYPE_H265}, true, true));
    }

    /**
     * ORs one bit per preset type when decoding is enabled, then applies videoDecodecConfig.
     * Example: a preset with TYPE_H264 and TYPE_H265SW gives 1 | 2 = 3; a config value of 4 then
     * replaces that with 4, while 0 keeps 3.
     */
    private void initDecoderConfig() {
        PresetConfigEntry pPresetCfg = this.mPresetConfigMap.get(Build.MODEL);
        if (pPresetCfg != null) {
            for (int i = 0; i < pPresetCfg.types.length; i++) {
                if (pPresetCfg.types[i].equals(VideoEncoder.TYPE_H264) && pPresetCfg.enableDecoder) {
                    this.mDecoderCfg |= 1;
                }
                if (pPresetCfg.types[i].equals(VideoEncoder.TYPE_H265) && pPresetCfg.enableDecoder) {
                    this.mDecoderCfg |= 4;
                }
                if (pPresetCfg.types[i].equals(VideoEncoder.TYPE_H265SW) && pPresetCfg.enableDecoder) {
                    this.mDecoderCfg |= 2;
                }
            }
        }
        // Masking with Integer.MIN_VALUE tests the sign bit, so any negative config value turns
        // hardware decoding off entirely, whatever the preset said.
        if ((SdkEnvironment.CONFIG.videoDecodecConfig & Integer.MIN_VALUE) != 0) {
            this.mDecoderCfg = 0;
        } else if (SdkEnvironment.CONFIG.videoDecodecConfig != 0) {
            this.mDecoderCfg = SdkEnvironment.CONFIG.videoDecodecConfig;
        }
        Log.e(TAG, "initDecoderConfig videoDecodecConfig=" + SdkEnvironment.CONFIG.videoDecodecConfig + ",decoderCfg=" + this.mDecoderCfg);
    }

    /**
     * Same steps as initDecoderConfig but gated by enableEncoder and overridden by
     * videoEncodecConfig; a negative value forces 0, other nonzero values replace the preset mask.
     */
    private void initEncoderConfig() {
        PresetConfigEntry pPresetCfg = this.mPresetConfigMap.get(Build.MODEL);
        if (pPresetCfg != null) {
            for (int i = 0; i < pPresetCfg.types.length; i++) {
                if (pPresetCfg.types[i].equals(VideoEncoder.TYPE_H264) && pPresetCfg.enableEncoder) {
                    this.mEncoderCfg |= 1;
                }
                if (pPresetCfg.types[i].equals(VideoEncoder.TYPE_H265) && pPresetCfg.enableEncoder) {
                    this.mEncoderCfg |= 4;
                }
                if (pPresetCfg.types[i].equals(VideoEncoder.TYPE_H265SW) && pPresetCfg.enableEncoder) {
                    this.mEncoderCfg |= 2;
                }
            }
        }
        if ((SdkEnvironment.CONFIG.videoEncodecConfig & Integer.MIN_VALUE) != 0) {
            this.mEncoderCfg = 0;
        } else if (SdkEnvironment.CONFIG.videoEncodecConfig != 0) {
            this.mEncoderCfg = SdkEnvironment.CONFIG.videoEncodecConfig;
        }
        Log.e(TAG, "initEncoderConfig videoEncodecConfig=" + SdkEnvironment.CONFIG.videoEncodecConfig + ",encoderCfg=" + this.mEncoderCfg);
    }

    /**
     * Takes the preset colour format at the index where types equals type, then lets a nonzero
     * SdkEnvironment hardware colour format for H264 or H265 override it. With neither it returns
     * -1, which selectCodecConfig treats as any supported format. Example: if a preset lists
     * TYPE_H265SW but not TYPE_H265, a TYPE_H265 lookup finds no index and yields -1 unless
     * videoHardwareH265Colorformat is set.
     */
    private int getColorFormatByType(String type) {
        int colorFormat = -1;
        PresetConfigEntry pEntry = this.mPresetConfigMap.get(Build.MODEL);
        if (pEntry != null) {
            for (int i = 0; i < pEntry.types.length; i++) {
                if (pEntry.types[i].equals(type)) {
                    colorFormat = pEntry.encoderColorFormats[i];
                    break;
                }
            }
        }
        if (VideoEncoder.TYPE_H264.equals(type)) {
            if (SdkEnvironment.CONFIG.videoHardwareH264Colorformat != 0) {
                colorFormat = SdkEnvironment.CONFIG.videoHardwareH264Colorformat;
            }
        } else if (VideoEncoder.TYPE_H265.equals(type) && SdkEnvironment.CONFIG.videoHardwareH265Colorformat != 0) {
            colorFormat = SdkEnvironment.CONFIG.videoHardwareH265Colorformat;
        }
        Log.e(TAG, "getColorFormat colorformat=" + colorFormat);
        return colorFormat;
    }

    /**
     * Builds entries for bits 1 and 4 only, H264 first; bit 2 neither gets an entry nor is
     * cleared. An entry is kept only if selectCodecConfig finds a codec for it; otherwise its bit
     * is removed from the mask.
     */
    private void initMediaEncodecCfgEntry() {
        if (this.mEncoderCfg != 0) {
            if (isMediaCodecUsable()) {
                int count = 0;
                MyConfigEntry[] configs = new MyConfigEntry[MAX_CODEC_CHECKED];
                if ((this.mEncoderCfg & 1) > 0) {
                    configs[count] = new MyConfigEntry();
                    configs[count].type = VideoEncoder.TYPE_H264;
                    configs[count].encoderColorFormat = getColorFormatByType(configs[count].type);
                    configs[count].codecType = VideoEncoder.EncoderType_H264HW;
                    configs[count].codecMask = 1;
                    if (selectCodecConfig(configs[count], true)) {
                        count++;
                    } else {
                        // -2 is ~1, clearing just the H264 bit; for example, mask 5 becomes 4.
                        this.mEncoderCfg &= -2;
                    }
                }
                if ((this.mEncoderCfg & 4) > 0) {
                    configs[count] = new MyConfigEntry();
                    configs[count].type = VideoEncoder.TYPE_H265;
                    configs[count].encoderColorFormat = getColorFormatByType(configs[count].type);
                    configs[count].codecType = VideoEncoder.EncoderType_H265_HARDWARE;
                    configs[count].codecMask = 4;
                    if (selectCodecConfig(configs[count], true)) {
                        count++;
                    } else {
                        // -5 is ~4, clearing just the H265 bit; for example, mask 5 becomes 1.
                        this.mEncoderCfg &= -5;
                    }
                }
                // count is 0, 1 or 2 here; the array has length zero when no codec matched or only
                // bit 2 was set.
                this.mEncoderCfgEntry = new MyConfigEntry[count];
                for (int i = 0; i < count; i++) {
                    this.mEncoderCfgEntry[i] = configs[i];
                }
                Log.e(TAG, "create encoder entries count=" + count + ",encoder cfg:" + this.mEncoderCfg);
            }
        }
    }

    /**
     * Walks MediaCodecList in index order and stops at the first codec that matches isEncoder in
     * direction and lists entry.type among its supported types, writing its name into entry. An
     * encoder must also offer a colour format equal to entry.encoderColorFormat, or, when that is
     * -1, any format in ColorConversion.supportedColorFormats. A codec that throws is logged and
     * skipped, and false means nothing matched.
     */
    private boolean selectCodecConfig(MyConfigEntry entry, boolean isEncoder) {
        int i = 0;
        while (i < MediaCodecList.getCodecCount()) {
            try {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                String name = codecInfo.getName();
                boolean isEncoderType = codecInfo.isEncoder();
                // software codecs are skipped
                if (!(name.startsWith("OMX.google") || name.startsWith("OMX.ittiam"))) {
                    if (Arrays.asList(codecInfo.getSupportedTypes()).contains(entry.type)) {
                        int j;
                        if (isEncoderType && isEncoder) {
                            j = -1;
                            for (int colorFormat : codecInfo.getCapabilitiesForType(entry.type).colorFormats) {
                                // With -1 the first capability the codec lists that
                                // ColorConversion supports wins, so the codec's capability order
                                // decides the chosen format.
                                if ((entry.encoderColorFormat == -1 && ColorConversion.supportedColorFormats.contains(colorFormat)) || colorFormat == entry.encoderColorFormat) {
                                    entry.encoderName = name;
                                    entry.encoderColorFormat = colorFormat;
                                    j = 1;
                                    break;
                                }
                            }
                            if (j == 1) {
                                Log.e(TAG, "encoder type:" + entry.type + ", encoder:" + entry.encoderName + "(ColorSpace:" + entry.encoderColorFormat + ")");
                                Log.e(TAG, "can create encoder type:" + entry.type + ", encoder:" + entry.encoderName + "(ColorSpace:" + entry.encoderColorFormat + ")");
                                return true;
                            }
                        } else if (!isEncoderType && !isEncoder) {
                            entry.decoderName = name;
                            Log.e(TAG, "decoder type:" + entry.type + ", decoder:" + entry.decoderName);
                            Log.e(TAG, "can create decoder type:" + entry.type + ", decoder:" + entry.decoderName);
                            return true;
                        }
                    }
                }
                // Both the normal path and the catch path advance i; without the increment in
                // catch, a codec that throws would be queried again forever.
                i++;
            } catch (Exception e) {
                e.printStackTrace();
                i++;
            }
        }
        return false;
    }

    /**
     * Mirrors initMediaEncodecCfgEntry but sets no colour format. Passing false makes
     * selectCodecConfig accept only decoders, and each failed search clears its bit the same way.
     */
    private void initMediaDecodecCfgEntry() {
        if (this.mDecoderCfg != 0) {
            if (isMediaCodecUsable()) {
                int count = 0;
                MyConfigEntry[] configs = new MyConfigEntry[MAX_CODEC_CHECKED];
                if ((this.mDecoderCfg & 1) > 0) {
                    configs[count] = new MyConfigEntry();
                    configs[count].type = VideoEncoder.TYPE_H264;
                    configs[count].codecType = VideoEncoder.EncoderType_H264HW;
                    configs[count].codecMask = 1;
                    if (selectCodecConfig(configs[count], false)) {
                        count++;
                    } else {
                        this.mDecoderCfg &= -2;
                    }
                }
                if ((this.mDecoderCfg & 4) > 0) {
                    configs[count] = new MyConfigEntry();
                    configs[count].type = VideoEncoder.TYPE_H265;
                    configs[count].codecType = VideoEncoder.EncoderType_H265_HARDWARE;
                    configs[count].codecMask = 4;
                    if (selectCodecConfig(configs[count], false)) {
                        count++;
                    } else {
                        this.mDecoderCfg &= -5;
                    }
                }
                this.mDecoderCfgEntry = new MyConfigEntry[count];
                for (int i = 0; i < count; i++) {
                    this.mDecoderCfgEntry[i] = configs[i];
                }
                Log.e(TAG, "decoder entries count=" + count + ",decoder cfg:" + this.mDecoderCfg);
            }
        }
    }

    private boolean canCreateValidDecoder(MyConfigEntry entry, int decoderType) {
        MyConfigEntry[] entries = new MyConfigEntry[]{entry};
        MediaCodecDecoder2 test = new MediaCodecDecoder2(Env.yyvideoJniProxy(), entries);
        test.open(decoderType);
        boolean ret = test.isDecoderValid();
        test.close();
        return ret;
    }

    private boolean canCreateValidEncoder(MyConfigEntry entry, int encoderType) {
        MyConfigEntry[] entries = new MyConfigEntry[]{entry};
        MediaCodecEncoder2 test = new MediaCodecEncoder2(Env.yyvideoJniProxy(), entries);
        test.open(encoderType, 320, 240, 320, 240, 100000, 10);
        boolean ret = test.isEncoderValid();
        test.close();
        return ret;
    }
}
