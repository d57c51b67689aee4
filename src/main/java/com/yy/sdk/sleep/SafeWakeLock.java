/*
 * Wraps a PowerManager wake lock and pairs each acquire with one release through the mAcquired
 * flag, which is guarded by the instance monitor. A release, direct or delayed, only undoes an
 * acquire that this wrapper made itself. In debug builds, a static map shared by all instances
 * records every lock acquired through a wrapper. It logs all of them whenever two or more are held
 * at once.
 */
package com.yy.sdk.sleep;

import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseArray;

import com.yy.sdk.util.Log;
import com.yy.sdk.util.YYDebug;

public class SafeWakeLock
{
	private final PowerManager.WakeLock mLock;
	private final String mInfo;
	private boolean mAcquired;
	private static final SparseArray<String> sPendingWakelocks = new SparseArray<String>();

	public SafeWakeLock(PowerManager.WakeLock wlock, String info)
	{
		mLock = wlock;
		mInfo = info;
		mAcquired = false;
		Log.d("lorlator-push", "[wakelock]created : " + wlock);
	}

	public synchronized void acquire()
	{
		if (mAcquired) return;
		// If the wrapped lock already reports held, nothing happens and mAcquired stays false, so
		// release() on this wrapper will also do nothing.
		if (mLock.isHeld()) return;
		
		mLock.acquire();
		mAcquired = true;
		
		if (YYDebug.DEBUG)
		{
			synchronized(sPendingWakelocks)
			{
				// The entry is keyed by the lock object's identity hash so that release() removes
				// the same entry.
				int key = System.identityHashCode(mLock);
				sPendingWakelocks.put(key, mInfo + mLock.toString());
				
				if (sPendingWakelocks.size() >= 2)
				{
					StringBuilder sb = new StringBuilder();
					sb.append("dumping wakelocks for suspected leak:\n");
					for (int i = 0; i < sPendingWakelocks.size(); ++i)
					{
						sb.append(sPendingWakelocks.valueAt(i)).append("\n");
					}
					
					Log.d("lorlator-push", sb.toString());
				}
			}
		}
		
		Log.d("lorlator-push", "[wakelock]acquired : " + mLock);
	}

	public synchronized void release()
	{
		if (!mAcquired) return;
		if (!mLock.isHeld()) return;
		
		mLock.release();
		mAcquired = false;
		
		if (YYDebug.DEBUG)
		{
			synchronized(sPendingWakelocks)
			{
				int key = System.identityHashCode(mLock);
				sPendingWakelocks.remove(key);
			}
		}
		
		Log.d("lorlator-push", "[wakelock]released : " + mLock);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one. The posted release() checks the flags again and does nothing if the lock was
	 * already released by then.
	 */
	public synchronized void releaseDelayed(final long delayMills)
	{
		if (!mAcquired) return;
		if (!mLock.isHeld()) return;
		
		Log.d("lorlator-push", "[wakelock]delay release in " + delayMills + "ms :" + mLock);
		Handler h = new Handler();
		h.postDelayed(new Runnable(){

			@Override
			public void run()
			{
				release();
			}
		}, delayMills);
	}
}
