/*
 * Keeps outgoing call-signalling packets, keyed by request uri, and resends them on a fixed tick
 * until the matching response removes them or the retries run out; at that point the call session
 * is told of the timeout. Each request uri has a QAConfig (response uri, per-attempt timeout in
 * 500 ms ticks, retry limit) built from the local network type, and a QAElem holds one queued
 * packet and its counters. Callers add a packet with addToQAList after sending it and remove it
 * with removeDataFromQAList when the response arrives, while CallQAThread runs onCheckQaMap every
 * tick. Queued element state is changed only while holding the lock on mQAElemMap.
 */
package com.yy.sdk.call;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.yy.sdk.alert.AlertEvent;
import com.yy.sdk.alert.AlertEventManager;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;

class CallQualityAssurance {
	
	//check period in ms, the timeout vectors count in these ticks
	final static int KQACheckTimeInterval = 500;

	/**
	 * With three retries a timeout vector needs four entries, because index mRetryTimes runs from
	 * 0 up to mMaxRetryTimes.
	 */
	final static int KMaxRetry_3_Times = 3;
	final static int KMaxRetry_0_Times = 0;
	
	/////////////////////////////////////////////////////////////////////
	//just used for fake uri
	final static int FAKE_RING_WAIT_URI = 1;
	final static int FAKE_RING_WAIT_RES_URI = 2;
	
	/**
	 * Paired by index with FAKE_PSTARTCALLRES_URI: each odd request value from 3 to 31 has the
	 * next even value as its response uri.
	 */
	final static int[] FAKE_PSTARTCALL_URI = { 3,5,7,9,11,13,15,17,19,21,23,25,27,29,31 };
	final static int[] FAKE_PSTARTCALLRES_URI = { 4,6,8,10,12,14,16,18,20,22,24,26,28,30,32 };
	
	private final static String TAG = "lorlator-call";
	
	/**
	 * Only 1, 2 or 3 are stored (see refreshNetworkType); 1 selects the Wi-Fi timeout, 3 the 3G
	 * timeout and anything else the 2G timeout.
	 */
	private int mLocalNetworkType = 2;
	private int mPeerNetworkType = 2;
	
	final CallSession mCallSession;
    final AlertEventManager mAlertEventManager;

	CallQAThread mCallQAThread;
	
	/**
	 * Queued packets by request uri, at most one per uri; this map is also the lock for every read
	 * and write of the queue.
	 */
	final SparseArray<QAElem> mQAElemMap = new SparseArray<QAElem>();
	/**
	 * Request uri to its config; entries are updated in place, so queued elements holding the same
	 * QAConfig pick up new timeouts on the next tick.
	 */
	final SparseArray<QAConfig> mQAConfigMap = new SparseArray<QAConfig>();
	/**
	 * Response uri to request uri, so a response can dequeue its request when the caller passes
	 * reqUri 0.
	 */
	final SparseIntArray mQaRes2ReqConfig = new SparseIntArray();

    
    /**
     * Configs must exist before the reverse map is built, because updateQARes2ReqConfig only
     * copies what mQAConfigMap already holds; the thread starts ticking at once even with an empty
     * queue.
     */
    public CallQualityAssurance(CallSession session, AlertEventManager alertEventManager) {
        mCallSession = session;
        mAlertEventManager = alertEventManager;
        mCallQAThread = new CallQAThread();
        updateQAConfig();
        updateQARes2ReqConfig();
        mCallQAThread.startCallQAThread();
    }
	
	/**
	 * Values other than 1, 2 and 3 are ignored and the previous type is kept; the configs are then
	 * rebuilt so a new local network changes the timeouts of queued packets too.
	 */
	void refreshNetworkType(int localNet, int remoteNet) {
		Log.i(TAG, "refreshNetworkType localNet:" + localNet + " remoteNet:" + remoteNet);	

		 if (localNet == 2 || 
				localNet == 3 ||
				localNet == 1) {
			 mLocalNetworkType = localNet;
		}
		
		 if (remoteNet == 2 || 
				remoteNet == 3 ||
				remoteNet == 1) {
			mPeerNetworkType = remoteNet;
		}
		
		updateQAConfig();
	}
	
	 /**
	  * Splits CALL_TIMEOUT into 2*(((CALL_TIMEOUT-1)/8)+1) near-equal pieces, each doubled into
	  * ticks. For CALL_TIMEOUT 20: 6 pieces and maxRetry 5, seconds 3,3,3,3,4,4, ticks
	  * {6,6,6,6,8,8}. The last piece divides the remainder by 1, so the seconds add up to
	  * CALL_TIMEOUT.
	  */
	 void initPStartCallQAConfig() {
		int timeCount = CallConfigs.CALL_TIMEOUT;
		int maxTimesCount = ((CallConfigs.CALL_TIMEOUT - 1) / 8) + 1;
		int maxRetryTimes = maxTimesCount * 2 - 1;
		int[] timeoutVec = new int[maxTimesCount * 2];
		
		int totalTimePrv = 0;
		int pstartCallTimeout = 0;
		
		for (int i = 0; i < timeoutVec.length; ++i) {
			pstartCallTimeout = (timeCount - totalTimePrv) / (timeoutVec.length - i);
			timeoutVec[i] = pstartCallTimeout * 2; //seconds to 500ms check ticks
			
			//next iterator
			totalTimePrv += pstartCallTimeout;
		}
			
		// The real start-call request and the 15 fake ones share one vector array and one retry
		// limit.
		addQAConfig(6088, 7112, timeoutVec, maxRetryTimes);
		for (int i = 0; i < FAKE_PSTARTCALL_URI.length; ++i) {
			addQAConfig(FAKE_PSTARTCALL_URI[i], FAKE_PSTARTCALLRES_URI[i], timeoutVec, maxRetryTimes);
		}
	}
	
	/**
	 * Called once from the constructor; if two configs shared a response uri, put would keep only
	 * the last request seen.
	 */
	void updateQARes2ReqConfig() {
		for (int i = 0; i < mQAConfigMap.size(); i++) {
			int reqUri = mQAConfigMap.valueAt(i).mReqUri;
			int resUri = mQAConfigMap.valueAt(i).mResUri;
			mQaRes2ReqConfig.put(resUri, reqUri);
		}
	 }
	
	void updateQAConfig() {
		int timeoutSec;
	
		if (mLocalNetworkType == 1) {
			timeoutSec = CallConfigs.COMMAND_TIMEOUT_WIFI;
		} 
		else if (mLocalNetworkType == 3) {
			timeoutSec = CallConfigs.COMMAND_TIMEOUT_3G;
		} 
		else {
			timeoutSec = CallConfigs.COMMAND_TIMEOUT_2G;
		}
		
		// For timeoutSec 5, firstDumpSec is 2 and secondSec is 3, giving {2,2,3,3}; for even
		// values both halves are equal. The four entries match KMaxRetry_3_Times.
		int firstDumpSec = timeoutSec / 2;
		int secondSec = (timeoutSec + 1) / 2;
		int[] timeoutVec = {firstDumpSec, firstDumpSec, secondSec, secondSec};
		
		addQAConfig(4552, 4808, timeoutVec, KMaxRetry_3_Times);
		addQAConfig(5064, 1224, timeoutVec, KMaxRetry_3_Times);
		addQAConfig(5576, 5832, timeoutVec, KMaxRetry_3_Times);
		
		// Placed between the other entries, so 6088 gets the call-timeout vector while 7112, added
		// next as a request, uses timeoutVec.
		initPStartCallQAConfig();
			
		addQAConfig(7112, 8648, timeoutVec, KMaxRetry_3_Times);
		addQAConfig(8648, 8904, timeoutVec, KMaxRetry_3_Times);
		addQAConfig(6600, 7368, timeoutVec, KMaxRetry_3_Times);
		addQAConfig(6344, 9160, timeoutVec, KMaxRetry_3_Times);
		addQAConfig(8136, 8392, timeoutVec, KMaxRetry_3_Times);
		
		// One entry and zero retries: the ring wait is never resent and fails after RING_TIMEOUT*2
		// ticks.
		addQAConfig(FAKE_RING_WAIT_URI, FAKE_RING_WAIT_RES_URI, new int[] { CallConfigs.RING_TIMEOUT*2 },KMaxRetry_0_Times);
	}
	
	void addToQAList(int reqUri, ByteBuffer cachedData) {
		Log.i(TAG, "addToQAList reqUri:" + reqUri);	
	
		synchronized (mQAElemMap) {
			// A second add for a uri already queued is dropped, so the first packet keeps its
			// retry state.
			QAConfig qaConfig = checkAddValid(reqUri);
			if (qaConfig == null) {
				Log.i(TAG, "addToQAList fail:qaConfig == null");
				return;
			}
			Log.v(TAG, "addToQAList reqUri:" + reqUri);	
		
			QAElem elem = new QAElem();
			elem.mPackData = cachedData;
			elem.mCheckTimes = -1; //-1 make sure first call check is zero
			elem.mRetryTimes = 0;
			elem.mAckCheckTimes = 0;
			elem.mQaConfig = qaConfig;
			mQAElemMap.put(reqUri, elem);
			
			// release() nulls the thread once the queue empties; a new Thread object is needed
			// because a finished Thread cannot be started again.
			if (mCallQAThread == null) {
				mCallQAThread = new CallQAThread();
				mCallQAThread.startCallQAThread();
			}	
		}
	}
	
	void removeDataFromQAList(int resUri, int reqUri) {
		Log.i(TAG, "removeDataFromQAList resUri:" + resUri + " reqUri:" + reqUri);	
		
		synchronized (mQAElemMap) {	
			if (mQAElemMap.size() == 0) {
				return; 
			}
			
			// A reqUri of 0 means the request is found through its response uri.
			QAElem cachedElem = checkRemoveValid(resUri, reqUri);
			if (cachedElem == null) {
				Log.e(TAG, "removeStringDataFromQAList not find:cachedElem == null");	
				return;
			}
			
			// Removes by the config's request uri, which is reqUri itself or the one mapped from
			// resUri.
			mQAElemMap.remove(cachedElem.mQaConfig.mReqUri);
		}
	}
	
	void resetAckCheckTimesFromQAList(int reqUri) {
		Log.i(TAG, "resetAckCheckTimesFromQAList reqUri:" + reqUri);	
		
		synchronized (mQAElemMap) {	
			if (mQAElemMap.size() == 0) {
				return; 
			}
			
			QAElem cachedElem = checkResetValid(reqUri);
			if (cachedElem == null) {
				Log.e(TAG, "resetAckCheckTimesFromQAList not find:cachedElem == null");	
				return;
			}
			
			// Only the ack counter is reset; the retry index and tick count keep running.
			cachedElem.mAckCheckTimes = 0;
		}	
	}
		
	/**
	 * Runs on the QA thread every tick. Trace for {2,2,3,3} with 3 retries: ticks 1 to 3 raise
	 * mCheckTimes from -1 to 2, giving the first resend; further resends come on ticks 5 and 8; on
	 * tick 11 the count reaches 3 with mRetryTimes 3 and the element fails. So a packet is resent
	 * three times before the error handler runs, and at most one element fails per tick.
	 */
	void onCheckQaMap() {	
		synchronized (mQAElemMap) {	
			if (mQAElemMap.size() == 0) {
				return; 
			}
			
			QAElem errorElem = null;
			for (int i = 0; i < mQAElemMap.size(); i++) {
				QAElem elem = mQAElemMap.valueAt(i);
				QAConfig qaConfig = elem.mQaConfig;
								
				++elem.mCheckTimes;
				if (elem.mCheckTimes >= qaConfig.mTimeoutVec[elem.mRetryTimes]) {
					if (elem.mRetryTimes == qaConfig.mMaxRetryTimes) {
						//handled after the loop, the map is not changed while iterating
						errorElem = elem;
						break;
					}

					elem.mRetryTimes++;
					elem.mCheckTimes = 0;
					
					// Only 6088 counts acks: after three resends without
					// resetAckCheckTimesFromQAList, the next non-resend tick calls
					// timeoutAckHandler, which notifies the session and resets the counter.
					if (qaConfig.mReqUri == 6088) {
						elem.mAckCheckTimes++;
					}
					
					Log.v(TAG, "onCheckQaMap msg resend req uri:" + elem.mQaConfig.mReqUri + " res uri:" + elem.mQaConfig.mResUri 
							+ " retry times:" + elem.mRetryTimes + " ack times:" + elem.mAckCheckTimes);

					mCallSession.mVCMgr.dispatchToLinkd(elem.mPackData);
					
				} 
				else if (qaConfig.mReqUri == 6088
						&& elem.mAckCheckTimes >= KMaxRetry_3_Times) {
					timeoutAckHandler(elem);
				}
			}
			
			if (errorElem != null) {
				timeoutErrorHandler(errorElem);
			}
			
			// Stops the thread once nothing is queued; addToQAList starts a new one later. release
			// takes the same lock again, which Java monitors allow.
			if (mQAElemMap.size() == 0) {
				release();
			}	
		}
	}

	/**
	 * A non-zero reqUri is used as is, and resUri then only appears in the log.
	 */
	QAElem checkRemoveValid(int resUri, int reqUri) {
		int reqUriHash = reqUri;
		if (reqUri == 0) {
			if (mQaRes2ReqConfig.indexOfKey(resUri) < 0) {
				Log.i(TAG, "checkRemoveValid mQaRes2ReqConfig not find for res uri =" + resUri);	
				return null;
			}
			
			reqUriHash = mQaRes2ReqConfig.get(resUri);
		}
		
		QAElem elem = mQAElemMap.get(reqUriHash);
		if (elem == null) {
			Log.i(TAG, "checkRemoveValid mQAElemMap not find for res uri =" + resUri);	
			return null;
		}
		return elem;
	}
	
	
	QAElem checkResetValid(int reqUri) {
		QAElem elem = mQAElemMap.get(reqUri);
		if (elem == null) {
			Log.i(TAG, "checkResetValid mQAElemMap not find for req uri =" + reqUri);	
			return null;
		}
		
		return elem;
	}
	
	/**
	 * returns null if the req uri has no config or is already queued
	 * */
	QAConfig checkAddValid(int reqUri) {
		QAConfig qaConfig = mQAConfigMap.get(reqUri);
		if (qaConfig == null) {
			Log.i(TAG, "checkAddValid mQAConfigMap no contains reqUri:" + reqUri);	
			return null;
		}
				
		if (mQAElemMap.indexOfKey(reqUri) >= 0) {
			Log.i(TAG, "checkAddValid mQAElemMap contains reqUri:" + reqUri);	
			return null;
		}
		
		return qaConfig;
	}
	
	/**
	 * An existing config keeps its request and response uris; only the vector and retry limit are
	 * replaced.
	 */
	void addQAConfig(int startCallUri, int startCallResUri, int[] timeoutVec, int maxRetryTimes) {
		QAConfig item = mQAConfigMap.get(startCallUri);
		if (item != null) {
			item.mTimeoutVec = timeoutVec;
			item.mMaxRetryTimes = maxRetryTimes;
		} 
		else {
			mQAConfigMap.put(startCallUri, new QAConfig(startCallUri, startCallResUri, timeoutVec, maxRetryTimes));
		}
	}
	
	void clear() {
		if (mQAElemMap != null) {
			mQAElemMap.clear();
		}
	}
	
	/**
	 * Empties the whole queue, not just elem, before telling the session synchronously.
	 */
	void stopCall(QAElem elem) {
		Log.v(TAG, "timeoutErrorHandler stopCall");
		clear();
		
		int reqUri = elem.mQaConfig.mReqUri;
		mCallSession.onCallMsgTimeOut(reqUri);
	}
	
	/**
	 * Only 6088 leads to a session callback; other uris just get their counter reset.
	 */
	void timeoutAckHandler(QAElem elem) {
		Log.v(TAG, "timeoutAckHandler msg timeout req uri:" + elem.mQaConfig.mReqUri + " res uri:" + elem.mQaConfig.mResUri 
				+ " retry times:" + elem.mRetryTimes + " ack times:" + elem.mAckCheckTimes);
		
		int reqUri = elem.mQaConfig.mReqUri;
		elem.mAckCheckTimes = 0;
				
		switch (reqUri) {
        	case 6088:{
        		mCallSession.onCallMsgAckTimeout(reqUri);
        	} 
        	break;
		}
	}
	 
	/**
	 * Called with mQAElemMap locked; each branch removes the failed element, and 6344 clears
	 * everything. Session callbacks for the first and default groups are posted to the Daemon
	 * handler, so they run later and outside this lock; the 5576, 6600, 8136 and 8648 group drops
	 * the packet with no callback.
	 */
	void timeoutErrorHandler(QAElem elem) {			
		Log.v(TAG, "timeoutErrorHandler msg timeout req uri:" + elem.mQaConfig.mReqUri + " res uri:" + elem.mQaConfig.mResUri 
		    + " retry times:" + elem.mRetryTimes);	

		final int reqUri = elem.mQaConfig.mReqUri;
		switch (reqUri) {
			case FAKE_RING_WAIT_URI:
			case 4552:
			case 5064:
			case 6088:
			case 7112: {
				mQAElemMap.remove(reqUri);
		
				Daemon.handler().post(new Runnable() {
					@Override
                    public void run() {
						mCallSession.onCallMsgTimeOut(reqUri);			
                    }		
				});
				
			    if(reqUri == 5064
			    		|| reqUri == 4552){
			    	doReportAlert(reqUri);
			    }
			} 
			break;
				
			case 5576:
			case 6600:
			case 8136:
			case 8648: {
				mQAElemMap.remove(reqUri);	
			} 
			break;
			
			case 6344: {
				stopCall(elem);		
				// stopCall has already cleared the queue; this stops the thread.
				release();
			}
			break;
			
			default://FAKE_PSTARTCALL_URI
			{	
				mQAElemMap.remove(reqUri);	
				
				// The range test spans 3 to 31, which also covers the even response values, but
				// only the odd request values are ever keys in the queue.
				if (FAKE_PSTARTCALL_URI[0] <= reqUri && reqUri <= FAKE_PSTARTCALL_URI[FAKE_PSTARTCALL_URI.length - 1])   {					
					Daemon.handler().post(new Runnable() {
						@Override
	                    public void run() {
							mCallSession.onCallMsgTimeOut(reqUri);
	                    }		
					});
				} 
			} 
			break;
		}
	}

	
    /**
     * Adds an alert event only when the manager reports that alerts are enabled; called for 4552
     * and 5064.
     */
    public void doReportAlert( int uri) {
    	if (mAlertEventManager.shouldReportAlert()) {
    		AlertEvent event = new AlertEvent(12, 1, uri);
        	mAlertEventManager.addAlertEvent(event);
    	}
    }	

	/**
	 * Acts only while a thread exists, so a second call does nothing.
	 */
	public void release() {
		synchronized (mQAElemMap) {	
			if (mCallQAThread != null) {
				mCallQAThread.stopCallQAThread();
				mCallQAThread = null;
				clear();
			}	
		}
	}
	
	/**
	 * Wakes every KQACheckTimeInterval ms; mEvent is only waited on, so the wait works as a sleep
	 * that interrupt can cut short.
	 */
	class CallQAThread extends Thread {
		boolean mRunning = false;
		final Object mEvent = new Object();
		
		@Override
		public void run() {
			while(mRunning) {
				synchronized(mEvent) {
					try {
						mEvent.wait(KQACheckTimeInterval);
					} 
					catch (InterruptedException e) {
					}
				}
				
				// When stopCallQAThread cuts the wait short, this still runs once before the loop
				// sees mRunning false; with an empty queue it returns at once.
				onCheckQaMap();
			}
		}
		
		/**
		 * Guards against starting the same Thread twice, which would throw
		 * IllegalThreadStateException.
		 */
		public void startCallQAThread() {
			if (mRunning == false) {
				mRunning = true;
				start();
			}
		}

		public void stopCallQAThread() {
			mRunning = false;
			try {
				interrupt();
			} catch (Exception e) {
				Log.w(TAG, "interrupt call qa thread failed", e);	
			}
		}		
	}
	
	/**
	 * mCheckTimes counts ticks within the current attempt, mRetryTimes indexes
	 * mQaConfig.mTimeoutVec, and mAckCheckTimes counts resends of 6088 since the last reset.
	 */
	static class QAElem {
		ByteBuffer mPackData;
		int mCheckTimes;
		int mRetryTimes;	
		int mAckCheckTimes;	
		QAConfig mQaConfig;
	}
	
	/**
	 * mTimeoutVec must hold mMaxRetryTimes + 1 entries, one tick count per attempt.
	 */
	static class QAConfig {
		int mReqUri;
		int mResUri;
		int[] mTimeoutVec;
		int mMaxRetryTimes;
				
		public QAConfig(int reqUri, int resUri, int[] timeoutVec, int maxRetryTimes) {
			mReqUri = reqUri;
			mResUri = resUri;
			mTimeoutVec = timeoutVec;
			mMaxRetryTimes = maxRetryTimes;
		}
	}
	
	/**
	 * Returns -1 for uris with no mapped reason. Local lookups use request uris; the remote side
	 * looks up FAKE_RING_WAIT_RES_URI instead of FAKE_RING_WAIT_URI and has no case for 4552.
	 */
	public int getCallEndReasonByTimer(int reqUri, boolean local) {
		int callEndReason = -1;
		if (local) {
			switch (reqUri) {
				case FAKE_RING_WAIT_URI:
					callEndReason = CallResult.CallEndReason.CALLEND_REASON_LOCAL_NO_PSTARTCALLRES;
					break;
		
				case 4552:
					callEndReason = CallResult.CallEndReason.CALLEND_REASON_LOCAL_REQUEST_CHANNEL_FAIL;
					break;
	
				case 5064:
					callEndReason = CallResult.CallEndReason.CALLEND_REASON_LOCAL_JOIN_CHANNEL_FAIL;
					break;
	
				case 6088:
					callEndReason = CallResult.CallEndReason.CALLEND_REASON_LOCAL_NO_PALTERING;
					break;
	
				case 7112:
					callEndReason = CallResult.CallEndReason.CALLEND_REASON_LOCAL_NO_PSTARTCALLCONFIRM;
					break;
					
				default:
			}	
		}
		else {
			switch (reqUri) {				
				case FAKE_RING_WAIT_RES_URI:
					callEndReason = CallResult.CallEndReason.CALLEND_REASON_REMOTE_NO_PSTARTCALLRES;
					break;
	
				case 5064:
					callEndReason = CallResult.CallEndReason.CALLEND_REASON_REMOTE_JOIN_CHANNEL_FAIL;
					break;
	
				case 6088:
					callEndReason = CallResult.CallEndReason.CALLEND_REASON_REMOTE_NO_PALTERING;
					break;
	
				case 7112:
					callEndReason = CallResult.CallEndReason.CALLEND_REASON_REMOTE_NO_PSTARTCALLCONFIRM;
					break;
					
				default:
			}
		}
		
		return callEndReason;	
	}

	/**
	 * Linear scan over the 15 fake request values; response values and FAKE_RING_WAIT_URI return
	 * false.
	 */
	public static boolean isFakePStartCallUri(int reqUri) {
		for (int i = 0; i < FAKE_PSTARTCALL_URI.length; ++i) {
			if (reqUri == FAKE_PSTARTCALL_URI[i]) {
				return true;
			}
		}

		return false;
	}
}
