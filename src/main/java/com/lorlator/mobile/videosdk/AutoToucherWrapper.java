package com.lorlator.mobile.videosdk;

//
// wrapper for native functions for auto toucher function.
//
//
public class AutoToucherWrapper {
	/**
	 * Passes one frame's bytes to native code together with its pixel width and height.
	 */
	public static native void bigo_touchimage(byte[] frameData, 
			int width, int height);
}
