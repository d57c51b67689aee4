/*
 * Moves events onto a dedicated HandlerThread and delivers them to registered listeners there.
 * sendMessage packs a command id and its varargs into a Message and sends it through a Messenger
 * that wraps EventHandler. handleMessage then unpacks the arguments by position on the looper
 * thread and calls the matching listener. The listener fields are volatile because setters may run
 * on any thread while the handler thread reads them. After shutdown, sendMessage refuses new
 * messages and every listener is cleared.
 */
package com.lorlator.mobile.mediasdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorlator.mobile.mediasdk.YYMedia.CallerFeeUseoutListener;
import com.lorlator.mobile.mediasdk.YYMedia.LocalSpeakChangeListener;
import com.lorlator.mobile.mediasdk.YYMedia.LocalSpeakVolListener;
import com.lorlator.mobile.mediasdk.YYMedia.OnMediaConnectionStatusListener;
import com.lorlator.mobile.mediasdk.YYMedia.OnSpeakerChangeListener;
import com.lorlator.mobile.mediasdk.YYMedia.StatEvent;
import com.lorlator.mobile.mediasdk.YYMedia.StatEventListener;
import com.lorlator.mobile.mediasdk.YYMedia.onKaraokePlayerStatusListener;
import com.lorlator.mobile.mediasdk.YYMedia.onRingtoneCompletionListener;
import com.lorlator.mobile.util.Log;

public class MediaMessageHandler {

	private static final String TAG = "MediaMessageHandler";	
	/**
	 * Because this is a compile-time false, logd never logs. The caller-fee case calls Log.d
	 * directly, so it logs regardless.
	 */
	public static final boolean Debug = false;

	/**
	 * Each MSG_OF_ id becomes Message.what and selects one case in handleMessage. That case fixes
	 * the order and boxed types that sendMessage's args must have.
	 */
	static final public int MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER = 1;
	static final public int MSG_OF_SPEAKER_CHANGE_LISTENER = 2;

	static final public int MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER = 3;
	static final public int MSG_OF_LOCAL_SPEAK_VOL_LISTENER = 4;
	static final public int MSG_OF_RINGTONE_COMPLETION_LISTENER = 5;

	static final public int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART = 6;
	static final public int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP = 7;

	static final public int MSG_OF_STAT_EVENT_LISTENER = 8;

	static final public int MSG_OF_VOICE_DETECT_LISTENER = 9;

	static final public int MSG_OF_CALLER_FEE_USEOUT_LISTENER=10;

	/**
	 * Wraps mEventHandler, so send posts each message onto the handler thread's queue.
	 */
	private Messenger mMessager = null;

	private HandlerThread mEventHandlerThread = null;
	private Handler mEventHandler = null;
	/**
	 * Volatile so a sendMessage running on another thread sees a completed shutdown.
	 */
	private volatile boolean mShuteddown = false;

	private volatile OnMediaConnectionStatusListener mMediaConnectionStatusListener = null;
	private volatile OnSpeakerChangeListener mOnSpeakerChangeListener = null;
	private volatile LocalSpeakChangeListener mLocalSpeakChangeListener = null;
	private volatile LocalSpeakVolListener mLocalSpeakVolListener = null;

	private volatile onRingtoneCompletionListener mRingtoneCompletingListener = null;

	private volatile onKaraokePlayerStatusListener mKaraokePlayerStatusListener = null;

	private volatile StatEventListener mStatEventListener = null;

	private volatile CallerFeeUseoutListener mCallerFeeUseoutListener = null;
	
	/**
	 * The thread must be started before getLooper, because getLooper waits for a started thread's
	 * looper and returns null if the thread was never started.
	 */
	MediaMessageHandler()
	{
		mShuteddown = false;

		mEventHandlerThread = new HandlerThread("YYMedia Handler Thread");
		mEventHandlerThread.start();
		mEventHandler = new EventHandler(mEventHandlerThread.getLooper());

		mMessager = new Messenger(mEventHandler);
	}

	private void logd(String msg)
	{

		if(Debug){
			Log.i(TAG, msg);
		}
	}

	/**
	 * Returns false only after shutdown; a RemoteException is logged and still yields true.
	 * Arguments must match the case's layout: MSG_OF_SPEAKER_CHANGE_LISTENER needs (int[] uids,
	 * Integer len), and MSG_OF_STAT_EVENT_LISTENER needs (Integer, Float). A mismatch throws
	 * ClassCastException on the handler thread, not here.
	 */
	public boolean sendMessage(int cmd, Object... args)
	{
		boolean rt = true;
		if(mShuteddown) {
			Log.e(TAG, "already shuted down");
			return !rt;
		}

		// The varargs array becomes msg.obj, so it is always an Object[], possibly empty, as
		// handleMessage expects. Messenger.send sets the target, so none is passed here.
		Message msg = Message.obtain(null, cmd, args);
		try {
			mMessager.send(msg);
		} catch (RemoteException e) {
			Log.e(TAG, String.format("send event failed, cmd=%d, args=%s", cmd, args));
			e.printStackTrace();
		}

		return rt;
	}

	public void shutdown()
	{
		if(!mShuteddown) {
			logd("shutdown +");
			mShuteddown = true;

			// Looper.quit drops messages still queued, so events sent just before shutdown may
			// never reach a listener.
			mEventHandlerThread.quit();
			try {
				// Joining first lets any dispatch in progress finish before the listeners are
				// nulled. If the join is interrupted, the fields may be cleared while the loop is
				// still running.
				mEventHandlerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			setMediaReadyListener(null);
			setOnSpeakerChangeListener(null);
			setLocalSpeakChangeListener(null);
			setLocalSpeakVolListener(null);
			setRingtoneCompletingListener(null);
			setKaraokePlayerStatusListener(null);
			setStatEventListener(null);
			setCallerFeeUseoutListener(null);

			logd("shutdown -");
		}
	}

	void setMediaReadyListener(OnMediaConnectionStatusListener l)
	{
		mMediaConnectionStatusListener = l;
	}
	void setOnSpeakerChangeListener(OnSpeakerChangeListener l)
	{
		mOnSpeakerChangeListener = l;
	}
	void setLocalSpeakChangeListener(LocalSpeakChangeListener l)
	{
		mLocalSpeakChangeListener = l;
	}
	void setLocalSpeakVolListener(LocalSpeakVolListener l)
	{
		mLocalSpeakVolListener = l;
	}
	void setRingtoneCompletingListener(onRingtoneCompletionListener l)
	{
		mRingtoneCompletingListener = l;
	}
	void setKaraokePlayerStatusListener(onKaraokePlayerStatusListener l){
		mKaraokePlayerStatusListener = l;
	}
	void setStatEventListener(StatEventListener l) {
		mStatEventListener = l;
	}
	void setCallerFeeUseoutListener(CallerFeeUseoutListener l) {
		mCallerFeeUseoutListener = l;
	}

	/**
	 * Reads the int as unsigned 32-bit, e.g. -1 becomes 4294967295, so large uids log as positive
	 * numbers.
	 */
	private static long toUnsigned(int i) {
		return i & 0xffffffffL;
	}

	private static String intArr2Str(int[] uids, int uidsLen)
	{
		String rt = "";

		// Takes min(uids.length, uidsLen): a length of 5 with uidsLen 3 gives "u0,u1,u2," with a
		// trailing comma. A negative uidsLen gives "". The string is built even when Debug is
		// false, because it is concatenated before logd is called.
		int size = uids.length > uidsLen ? uidsLen : uids.length;

		for(int i = 0; i < size; i++)
			rt = rt + toUnsigned(uids[i]) + ",";

		return rt;
	}

	private class EventHandler extends Handler
	{
		EventHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			int cmd = msg.what;
			Object[] args = (Object[])msg.obj;

			// Each listener field is read once so a concurrent reset cannot null it between check and call.
			switch (cmd) {
			case MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER:
			{
				int connStatus = (Integer)args[0];
				logd("MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER connStatus:" + connStatus);

				OnMediaConnectionStatusListener listener = mMediaConnectionStatusListener;
				if(listener != null)
					listener.onMediaConnectionStatusChange(connStatus);
			}
			break;

			case MSG_OF_SPEAKER_CHANGE_LISTENER:
			{
				int[] uids = (int[])args[0];
				int uidsLen = (Integer)args[1];

				logd("MSG_OF_SPEAKER_CHANGE_LISTENER uids:" + intArr2Str(uids, uidsLen));

				OnSpeakerChangeListener listener = mOnSpeakerChangeListener;
				if(listener != null)
					listener.onSpeakerChange(uids, uidsLen);
			}
			break;

			case MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER:
			{
				int speaking = (Integer)args[0];
				logd("MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER  speaking:" + speaking);

				LocalSpeakChangeListener listener = mLocalSpeakChangeListener;
				if(listener != null)
					listener.onLocalSpeakChange(speaking);
			}
			break;

			case MSG_OF_LOCAL_SPEAK_VOL_LISTENER:
			{
				int vol = (Integer)args[0];
				logd("MSG_OF_LOCAL_SPEAK_VOL_LISTENER  vol:" + vol);

				LocalSpeakVolListener listener = mLocalSpeakVolListener;
				if(listener != null)
					listener.onLocalSpeakVol(vol);
			}
			break;
			case MSG_OF_RINGTONE_COMPLETION_LISTENER:
			{
				logd("MSG_OF_RINGTONE_COMPLETION_LISTENER");
				onRingtoneCompletionListener listener = mRingtoneCompletingListener;
				if(listener != null)
					listener.onCompletion();
			}
			break;
			case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART:
			{
				int fileLengthInMs = (Integer)args[0];
				logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART fileLengthInMs:" + fileLengthInMs);
				onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
				if(listener != null)
					listener.onStart(fileLengthInMs);
			}
			break;
			case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP:
			{
				int reason = (Integer)args[0];
				logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP reason:" + reason);
				onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
				if(listener != null)
					listener.onStop(reason);
			}
			break;
			case MSG_OF_STAT_EVENT_LISTENER:
			{

				// The time is taken when the handler thread dispatches the event, so it includes
				// any queueing delay after sendMessage.
				StatEvent evt = new StatEvent();
				evt.time = System.currentTimeMillis();
				evt.type = (Integer)args[0];
				evt.value = (Float)args[1];
				logd("MSG_OF_STAT_EVENT_LISTENER time:" + evt.time + " type:" + evt.type + " value:" + evt.value);
				StatEventListener listener = mStatEventListener;
				if(listener != null)
					listener.onStatEvent(evt);
			}
			break;
			case MSG_OF_CALLER_FEE_USEOUT_LISTENER:
			{
				int callerUid = (Integer)args[0];
				int callerSid = (Integer)args[1];
				Log.d(TAG, "MSG_OF_CALLER_FEE_USEOUT_LISTENER,uid:"+callerUid+",sid:"+callerSid);
				CallerFeeUseoutListener listener = mCallerFeeUseoutListener;
				if(listener != null)
					listener.onCallerFeeUseout(callerUid, callerSid);
			}
			break;
			default:
				// An unknown cmd is logged and the message is dropped without reaching any
				// listener.
				Log.e(TAG, "unrecognized cmd=" + cmd);
			break;
			}

			super.handleMessage(msg);
		}
	}
}
