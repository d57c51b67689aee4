package com.lorlator.mobile.audio.mictest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a microphone test found, filled by AudioRecordThread: 0 record source, 1 sample rate,
 * 2 channel config, 3 sample bits, 4 buffer size, 5 recorder created (1) or not (0), 7 attempts,
 * 8 all-zero input seen (1) or not (0).
 */
public class MicTestReport {
    public static Map<Integer, Integer> mMap = new ConcurrentHashMap<Integer, Integer>();
}
