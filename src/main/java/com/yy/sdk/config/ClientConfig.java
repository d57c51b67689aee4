/*
 * Records whether the current value of supportVideo has already been reported, keeping that state
 * both in static fields and in private shared preferences. isNeedUploadVideoStatus reads the
 * stored values on its first call only and compares them with supportVideo. The two mark methods
 * update the fields and the preferences together.
 */
package com.yy.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

public class ClientConfig {
	private static final String WEIHUI_SDK_CONFIG = "WEIHUI_SDK_CONFIG";
	private static final String IS_VIDEO_STATUS_UPLOADED = "IS_VIDEO_STATUS_UPLOADED";
	private static final String SAVED_SUPPORT_VIDEO = "SAVED_SUPPORT_VIDEO";


	public static  boolean supportVideo;
	private static boolean sIsVideoStatusUploaded = false;
	private static boolean sSavedSupportVideo = false;
	private static boolean sIsVideoSupportRead = false;
	
	/**
	 * Returns false only when an upload was marked and the stored value equals the current
	 * supportVideo. For example, stored uploaded=true and saved=true with supportVideo now false
	 * returns true, so a changed flag is reported again.
	 */
	public static boolean isNeedUploadVideoStatus(Context ctx){
		if (!sIsVideoSupportRead) {        // read the stored values only once, then keep them in memory
        	SharedPreferences prefs = ctx.getSharedPreferences(WEIHUI_SDK_CONFIG, Context.MODE_PRIVATE);

        	sIsVideoStatusUploaded = prefs.getBoolean(IS_VIDEO_STATUS_UPLOADED, false);
        	sSavedSupportVideo = prefs.getBoolean(SAVED_SUPPORT_VIDEO, false);
        	sIsVideoSupportRead = true;
        }
		
		if(true == sIsVideoStatusUploaded && sSavedSupportVideo == supportVideo){
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Stores the supportVideo value that was just reported, so later checks return false until
	 * that value changes. apply writes to disk in the background.
	 */
	public static void markUploadVideoSuccess(Context ctx){
		sIsVideoStatusUploaded = true;
		sSavedSupportVideo = supportVideo;
        SharedPreferences prefs = ctx.getSharedPreferences(WEIHUI_SDK_CONFIG, Context.MODE_PRIVATE);
    	prefs.edit()
	    	 .putBoolean(IS_VIDEO_STATUS_UPLOADED, sIsVideoStatusUploaded)
	    	 .putBoolean(SAVED_SUPPORT_VIDEO, sSavedSupportVideo).apply();
	}
	
	/**
	 * Clears only the uploaded flag and leaves the saved value as it is, so the next check returns
	 * true whatever supportVideo holds.
	 */
	public static void markNeedUploadVideoStatus(Context ctx){
		sIsVideoStatusUploaded = false;
        SharedPreferences prefs = ctx.getSharedPreferences(WEIHUI_SDK_CONFIG, Context.MODE_PRIVATE);
    	prefs.edit()
	    	 .putBoolean(IS_VIDEO_STATUS_UPLOADED, sIsVideoStatusUploaded).apply();
	}
}
