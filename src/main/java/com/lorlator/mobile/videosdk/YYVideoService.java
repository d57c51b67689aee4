/*
 * Android service that hosts the video module. On create it initialises CPU feature detection, the
 * video module and the hardware codec config of the shared proxy from Env. On destroy it clears
 * that config and turns debug logging off. Binding returns a LocalBinder whose getService gives
 * back the service itself. Below API 18 it first looks up the foreground-service methods by
 * reflection and calls them through invokeMethod, falling back to setForeground when
 * startForeground is absent.
 */
package com.lorlator.mobile.videosdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Env;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class YYVideoService extends Service {

	/**
	 * One binder per service instance, and every onBind returns this same object.
	 */
	private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
    	YYVideoService getService() {
			return YYVideoService.this;
		}
	}

	@Override
	public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT < 18) {
        	initForeground();
            startForegroundCompat();
        }
        
        // A failed native library load is only logged, so onCreate still goes on to
        // initHardwareCodec, whose only guard is the MediaCodec check.
        try {
        	CPUFeatures.init(this);
			YYVideo.initModule(this);
		} catch (UnsatisfiedLinkError e) {
			Log.e("yy-media", "### load library failed in YYVideoService!!!", e);
		}
		Env.yyvideoJniProxy().initHardwareCodec();
	}

	@Override
	public void onDestroy() {
		Log.i("yy-video", "### YYVideoService onDestroy()");
        super.onDestroy();
        
        // Runs after super.onDestroy(), so the proxy keeps its codec config until the base class
        // has finished.
        Env.yyvideoJniProxy().unInitHardwareCodec();
        Log.enableDebug(false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("yy-video", "### YYVideoService onBind()");
		return mBinder;
	}

	
	/*
     * ========================================================================
     *  For API compatible
     * ========================================================================
     */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	/**
	 * This is a wrapper around the new startForeground method, using the older APIs if it is not available.
	 */
	protected void startForegroundCompat() {
        // mStartForeground is non-null only when initForeground found it. Otherwise the older
        // setForeground(true) path is taken.
        if (mStartForeground != null) {
        	// The notification id is 1024, and an empty Notification object is used.
        	mStartForegroundArgs[0] = Integer.valueOf(1024);
        	mStartForegroundArgs[1] = new Notification();
            invokeMethod(mStartForeground, mStartForegroundArgs);
            
        } else {
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
	}
	
	/**
	 * This is a wrapper around the new stopForeground method, using the older APIs if it is not available.
	 */
	protected void stopForegroundCompat() {
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
		} else {
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}
	
	/**
	 * Looks up the public startForeground and stopForeground by exact signature. If either is
	 * missing, both are nulled and setForeground(boolean) is looked up instead, which also stays
	 * null if absent.
	 */
	private void initForeground() {
		try {
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
			
		} catch (NoSuchMethodException e) {
			// running on an older platform.
			mStartForeground = mStopForeground = null;
			Log.e("yy-biz", "", e);

			try {
				mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
			} catch (NoSuchMethodException ex) {
				Log.e("yy-biz", "", ex);
			}
		}
	}
	
	/**
	 * Reflection failures are logged rather than thrown, so a failing foreground call does not
	 * abort onCreate.
	 */
	private void invokeMethod(Method method, Object[] args) {
        try {
        	method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.e("yy-biz", "invokeMethod", e);
        } catch (IllegalAccessException e) {
        	Log.e("yy-biz", "invokeMethod", e);
        }
	}

}
