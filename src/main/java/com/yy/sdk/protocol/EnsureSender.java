/*
 * Sends a buffer at once and keeps it queued for resending until onRes reports a matching response
 * or its total timeout runs out. A single check task, posted on a Handler every second, walks the
 * queue: it drops expired items and resends items whose next send time has passed. It stops itself
 * when the queue is empty, and each send starts it again. Items with seq 0 match on response URI
 * alone; other items need both the URI and the seq. The queue has its own lock, while the running
 * flag is guarded by the instance lock.
 */
package com.yy.sdk.protocol;

import android.os.Handler;
import android.os.SystemClock;

import com.yy.sdk.outlet.YYTimeouts;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class EnsureSender {
	
	private static final String TAG = "lorlator-sender";
	
	private static final int DEF_RESEND_COUNT = 2;
	private static final int CHECK_INTERNAL = 1000; // 1s;
	
	private final Handler mHandler;
	private final DataSource mDataSource;
	private boolean mCheckTaskRunning;
	final LinkedList<EnsureItem> mEnsureQueue;
	private Runnable mCheckTask = new Runnable() {
		@Override
		public void run() {
			final long now = SystemClock.elapsedRealtime();
			synchronized (mEnsureQueue) {
				Log.v(TAG, "checkTask count=" + mEnsureQueue.size());
				for (Iterator<EnsureItem> iterator = mEnsureQueue.iterator(); iterator.hasNext();) {
					EnsureItem item = iterator.next();
					// Expiry is checked before resending, so an item past its total timeout is
					// removed without another send.
					if (item.startTS + item.timeout < now) { // item.timeout ms total timeout.
						iterator.remove(); // timeout
						Log.v(TAG, "checkTask remove resUri=" + item.resUri);
					} else if (item.nextTS < now) {
						// send again
						((Buffer) item.msg).rewind();
						mDataSource.send(item.msg);
						// The next time advances from the scheduled time, not from now, so late
						// ticks do not add up. With timeout 6000 and resendCount 2, resends fall
						// due at about 2000 and 4000 ms and the item expires after 6000. Because
						// the check runs once a second, a send can come up to a second late.
						item.nextTS += (item.timeout / (item.resendCount + 1)); 
						Log.v(TAG, "checkTask send resUri=" + item.resUri + ", seq=" + item.seq);
					}
				}
				if (mEnsureQueue.isEmpty()) {
					stopCheckTask();
				} else {
					// The task reposts itself while items remain.
					mHandler.postDelayed(mCheckTask, CHECK_INTERNAL);
				}
			}
		}
	};
	
	public EnsureSender(DataSource ds) {
		mHandler = Daemon.reqHandler();
		mDataSource = ds;
		mEnsureQueue = new LinkedList<EnsureItem>();
	}
	
	public void send(ByteBuffer msg, int resUri) {
		send(msg, resUri, YYTimeouts.IP_READ_TIMEOUT, DEF_RESEND_COUNT);
	}
	
	// timeout in ms; the resends are spread evenly over the timeout
	public void send(ByteBuffer msg, int resUri, int timeout, int resendCount) {
		Log.v(TAG, "send: resUri=" + resUri);
		mDataSource.send(msg); // first send
		
		EnsureItem item = new EnsureItem();
		item.msg = msg;
		item.resUri = resUri;
		item.startTS = SystemClock.elapsedRealtime();
		item.timeout = timeout;
		item.resendCount = resendCount;
		// Integer division, so a resendCount of -1 throws ArithmeticException.
		item.nextTS = item.startTS + (item.timeout / (item.resendCount + 1));
		// Seq 0 means only onRes(resUri) or onRes(resUri, 0) can remove this item.
		item.seq = 0;
		
		synchronized (mEnsureQueue) {
			mEnsureQueue.add(item);
		}
		startCheckTask();
	}
	
	public void send(ByteBuffer msg, int resUri, int seq) {
		send(msg, resUri, seq, YYTimeouts.IP_READ_TIMEOUT, DEF_RESEND_COUNT);
	}
	
	public void send(ByteBuffer msg, int resUri, int seq, int timeout, int resendCount) {
		Log.v(TAG, "send: resUri=" + resUri);
		mDataSource.send(msg); // first send
		
		EnsureItem item = new EnsureItem();
		item.msg = msg;
		item.resUri = resUri;
		item.startTS = SystemClock.elapsedRealtime();
		item.timeout = timeout;
		item.resendCount = resendCount;
		item.nextTS = item.startTS + (item.timeout / (item.resendCount + 1));
		item.seq = seq;
		
		synchronized (mEnsureQueue) {
			mEnsureQueue.add(item);
		}
		startCheckTask();
	}
	
	
	/**
	 * Removes every seq-0 item waiting on resUri, not only the first; items with a nonzero seq
	 * stay.
	 */
	public void onRes(int resUri) {
		Log.v(TAG, "onRes: " + resUri);
		final long now = SystemClock.elapsedRealtime();
		synchronized (mEnsureQueue) {
			for (Iterator<EnsureItem> iterator = mEnsureQueue.iterator(); iterator.hasNext();) {
				EnsureItem item = iterator.next();
				if (item.resUri == resUri && item.seq == 0) {
					iterator.remove(); // remove resUri
					Log.v(TAG, "onRes remove, total time=" + (now - item.startTS));
				}
			}
		}
	}
	
	/**
	 * With seq 0 this behaves the same as onRes(resUri).
	 */
	public void onRes(int resUri, int seq) {
		Log.v(TAG, "onRes: " + resUri + ", seq:" + seq);
		final long now = SystemClock.elapsedRealtime();
		synchronized (mEnsureQueue) {
			for (Iterator<EnsureItem> iterator = mEnsureQueue.iterator(); iterator.hasNext();) {
				EnsureItem item = iterator.next();
				if (item.resUri == resUri && item.seq == seq) {
					iterator.remove(); // remove resUri
					Log.v(TAG, "onRes remove, total time=" + (now - item.startTS));
				}
			}
		}
	}

	public void reset() {
		Log.v(TAG, "reset");
		synchronized (mEnsureQueue) {
			mEnsureQueue.clear();
		}
		stopCheckTask();
	}
	
	/**
	 * Synchronized on the instance, not on mEnsureQueue; the flag stops a second post while one is
	 * already pending.
	 */
	private synchronized void startCheckTask() {
		Log.v(TAG, "startCheckTask mCheckTaskRunning=" + mCheckTaskRunning);
		if (!mCheckTaskRunning) {
			mHandler.postDelayed(mCheckTask, CHECK_INTERNAL);
			mCheckTaskRunning = true;
		}
	}
	
	private synchronized void stopCheckTask() {
		Log.v(TAG, "stopCheckTask mCheckTaskRunning=" + mCheckTaskRunning);
		// Drops any pending post, so the check task does not run again until startCheckTask posts
		// it anew.
		mHandler.removeCallbacks(mCheckTask);
		mCheckTaskRunning = false;
	}
	
	static class EnsureItem {
		public int seq; // == 0, not used; != 0, waiting for that sequence number
		public ByteBuffer msg;
		public int resUri;
		/**
		 * elapsedRealtime in ms; startTS plus timeout gives the expiry time.
		 */
		public long startTS;
		public int timeout;
		/**
		 * Absolute elapsedRealtime in ms when the next resend falls due.
		 */
		public long nextTS;
		public int resendCount;
	}
	
	
}
