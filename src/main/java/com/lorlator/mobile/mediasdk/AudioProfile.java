/*
 * Assigns the four named audio codecs consecutive integer ids from 0 to 3.
 */
package com.lorlator.mobile.mediasdk;

public class AudioProfile {

	public static final int kSdkNewCodecSpeex = 0;
	public static final int kSdkNewCodecSilk = 1;
	public static final int kSdkNewCodecG729 = 2;
	public static final int kSdkNewCodecAAC = 3;
}
