/*
 * Holds and releases the three device locks a VoIP call uses: a screen-on wake lock, a proximity
 * screen-off lock and a high-performance Wi-Fi lock. The locks are created once by init() in the
 * constructor, and callers reach the shared instance through getInstance(), pairing lockAll with
 * releaseAll. Each lock is guarded by its own monitor object, so work on one lock does not wait on
 * another. A wake lock whose creation failed stays null, and its hold and release calls then do
 * nothing.
 */
package com.miui.voip.call.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.utils.DebugUtils;

public class VoipLockUtils {
	private static final String TAG = VoipLockUtils.class.getSimpleName();
	/**
	 * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
	 * non-null reference also sees the fully initialised object.
	 */
	private static volatile VoipLockUtils lockUtils;
	private PowerManager.WakeLock mWakeLock;
	private PowerManager.WakeLock mProximityLock;
    private WifiManager.WifiLock mWifiLock;
    
    private Object mWifiLockObject = new Object();
    private Object mWakeLockObject = new Object();
    private Object mProximityLockObject = new Object();
    
	public static VoipLockUtils getInstance() {
		if (lockUtils == null) {
			synchronized (VoipLockUtils.class) {
				if (lockUtils == null) {
					lockUtils = new VoipLockUtils();
				}
			}
		}
		return lockUtils;
	}
	
    public VoipLockUtils() {
    	init();
    }
    
    public void holdWakeLock(){ 
    	Log.i(TAG, "holdWakeLock");
    	// The isHeld check keeps repeated hold calls from stacking: Android wake locks are
    	// reference counted by default, so two acquires would need two releases, whereas here a
    	// single release undoes any number of holds.
    	synchronized (mWakeLockObject) {
            try {
            	if (mWakeLock != null && !mWakeLock.isHeld()){
                    Log.i(TAG, "holdWakeLock acquire");
					DebugUtils.addMsg(0, "hold wakelock");
                    mWakeLock.acquire();
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    public void releaseWakeLock(){
    	Log.i(TAG, "releaseWakeLock");
    	
    	synchronized (mWakeLockObject) {    		
            try {
            	if(mWakeLock != null && mWakeLock.isHeld()){
            		Log.i(TAG, "releaseWakeLock release");
					DebugUtils.addMsg(0, "release wakelock");
                	mWakeLock.release();
                }  
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	    
    }
    
    public void holdProximityLock(){ 
    	Log.i(TAG, "holdProximityLock");
        synchronized (mProximityLockObject) {    	    		
            try {
            	if(mProximityLock != null && !mProximityLock.isHeld()){
                    Log.i(TAG, "holdProximityLock acquire");
					DebugUtils.addMsg(0, "hold proximity");
                    mProximityLock.acquire();
            	}     
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
     
    public void releaseProximityLock(){
    	Log.i(TAG, "releaseProximityLock");
    	synchronized (mProximityLockObject) {
            try {
            	if(mProximityLock != null && mProximityLock.isHeld()){
                	Log.i(TAG, "releaseProximityLock release");
					DebugUtils.addMsg(0, "release proximity");
                	mProximityLock.release();
                } 
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
    }
    
    public void holdWifiLock(){
        Log.i(TAG, "holdWifiLock");
       synchronized (mWifiLockObject) {   	    		
            try {
            	if(mWifiLock != null && mWifiLock.isHeld() == false){
            		Log.i(TAG, "holdWifiLock acquire");
					DebugUtils.addMsg(0, "hold wifilock");
                	mWifiLock.acquire();
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
        
    /**
     * Private, so the Wi-Fi lock is released only through releaseAll.
     */
    private void releaseWifiLock(){
    	Log.i(TAG, "releaseWifiLock");
    	synchronized (mWifiLockObject) {
            try {
            	if(mWifiLock != null && mWifiLock.isHeld()){
                    Log.i(TAG, "releaseWifiLock release");
					DebugUtils.addMsg(0, "release wifilock");
                	mWifiLock.release();
                } 
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
    }
    
    /**
     * Order is wake, proximity, Wi-Fi; each hold method catches its own exceptions, so a failure
     * in one still lets the later locks be taken.
     */
    public void lockAll() {
    	holdWakeLock();
    	holdProximityLock();
    	holdWifiLock();
    }
    
    public void releaseAll() {
    	Log.i(TAG, "release all");
    	releaseWakeLock();
    	releaseProximityLock();
    	releaseWifiLock();
    }
    
    private void init() {
    	PowerManager pm = (PowerManager) GlobalManager.getAppContext().getSystemService(Context.POWER_SERVICE);
		try {    	
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and
			// ON_AFTER_RELEASE keeps it lit briefly after release.
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
	                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "VoipLock");
		} catch (Exception e) {
			mWakeLock = null;
		}
		
		try {
	        // This lock switches the screen off while something covers the proximity sensor, for
	        // example the ear during a call.
	        mProximityLock= pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
		                "VoipProximityLock");
		} catch (Exception e) {
			mProximityLock = null;
		}
		
		WifiManager wm = (WifiManager) GlobalManager.getAppContext().getSystemService(Context.WIFI_SERVICE);
		// WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio fully active in high-performance mode
		// while the lock is held.
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VoipWifiLock");
    }
}
