package com.miui.voip.call.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.call.model.ICall;
import com.miui.voip.call.service.LocalVoipService;
import com.miui.voip.call.utils.CallStateUtils;
import com.miui.voip.call.utils.CallUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voiptalk.activity.InCallPresenter;
import com.miui.voiptalk.activity.InCallPresenter.InCallState;
import com.miui.voiptalk.activity.InCallPresenter.InCallStateListener;

public class StatusBarNotifier implements InCallStateListener{

	private static final String TAG = LogUtils.getCallTag(StatusBarNotifier.class);

	private static final int REQUEST_CODE = 101;
	private static final int IN_CALL_NOTIFICATION = 2001;
	private static final String NOTIFICATION_TAG = "voip_incall";

	private final NotificationManager mNotificationManager;
	private final Context mContext;

	private boolean mIsShowingNotification = false;

	private int mSavedIcon = 0;
	private int mSavedContent = 0;
	private String mSavedContentTitle;
	private int mCallState;

	private static final int IN_CALL_TIMEOUT = 1000;

	public StatusBarNotifier(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStateChanged(InCallState state, ICall call) {
		Log.d(TAG, "onStateChanged");
		// The notification is updated first. If it gets cancelled, cancelInCall sends the
		// enter-screen broadcast, and the next line then sends the broadcast that matches the
		// current state last.
		updateNotification(state);
		updateInCallNotificationToStatusBar(state);
	}

	/**
	 * Return a PendingIntent to launch Activity for the ongoing call. (This is the
	 * Intent used for the in-call notification.)
	 *
	 */
	private PendingIntent createLaunchPendingIntent() {
		final Intent intent = InCallPresenter.getInstance().getInCallIntent();
		// With flags 0, an existing PendingIntent with the same request code and a matching intent
		// is returned unchanged.
		PendingIntent inCallPendingIntent = PendingIntent
				.getActivity(mContext, REQUEST_CODE, intent, 0);
		return inCallPendingIntent;
	}

	/**
	 * Creates a PendingIntent to be used as the onClick Intent for the
	 * HangUp Call notification.
	 *
	 */
	private static PendingIntent createHangUpOngoingCallPendingIntent(Context context) {
		final Intent intent = new Intent(LocalVoipService.ACTION_END_CALL).setClass(context, LocalVoipService.class);
		return PendingIntent.getService(context, REQUEST_CODE, intent, 0);
	}

	private void cancelInCall() {
		Log.d(TAG, "cancelInCall()");
		mNotificationManager.cancel(NOTIFICATION_TAG, IN_CALL_NOTIFICATION);
		mIsShowingNotification = false;
		// Every cancel also sends the enter-in-call-screen broadcast.
		updateInCallNotificationToStatusBar(false);
	}

	/**
	 * This is static so it can run without an instance. It removes only the posted notification
	 * and leaves every instance's mIsShowingNotification unchanged.
	 */
	public static void clearIncallNotification(Context context) {
		Log.i(TAG, "Clear all incall notification");
		NotificationManager mgr = (NotificationManager)context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(NOTIFICATION_TAG, IN_CALL_NOTIFICATION);
	}

	public void showNotification(boolean allowFullScreenIntent) {
		final ICall call = getCallToShow();
		if (call == null) {
			Log.d(TAG, "showNotification: call is null or session id is not equal");
			return;
		}
		int state = call.getCallState();

		final Bitmap largeIcon = getLargeIconToDisplay();
		int icon = R.drawable.logo;
		int content = getContentString(call);
		String contentTitle = getContentTitle(call);

		// Check if data has changed; if nothing is different, don't issue another notification.
		boolean retval = checkForChangeAndSaveData(icon, content, contentTitle, state,
				allowFullScreenIntent);
		if (!retval) {
			Log.d(TAG, "The notification not changed, and don't show it");
			return;
		}
		// Every issued notification is ongoing and high priority, so the user cannot swipe it
		// away.
		Notification.Builder builder = getNotificationBuilder();

		// Set up the main intent to send the user to the in-call screen
		PendingIntent inCallPendingIntent = createLaunchPendingIntent();
		builder.setContentIntent(inCallPendingIntent);

		// make full screen intent if it as a high priority notification
		if (allowFullScreenIntent) {
			configureFullScreenIntent(builder, inCallPendingIntent);
		}

		builder.setContentText(mContext.getString(content));
		builder.setSmallIcon(R.drawable.logo);
		builder.setContentTitle(contentTitle);
		builder.setLargeIcon(largeIcon);

		if (state == 4) {
			builder.setUsesChronometer(true);
			// The connect time is treated as an elapsedRealtime stamp and moved onto the wall
			// clock that the chronometer expects. Example: wall clock 1,000,000 ms,
			// elapsedRealtime 50,000 ms and connect time 20,000 ms give when = 970,000 ms, so the
			// chronometer starts at 0:30.
			builder.setWhen(System.currentTimeMillis() - SystemClock.elapsedRealtime()
					+ call.getConnectTime());
		} else {
			builder.setUsesChronometer(false);
		}

		// The hang-up action appears only in state 4 or an outgoing state; incoming calls get
		// none.
		if (state == 4 || CallStateUtils.isOutgoing(state)) {
			addHangupAction(builder);
		}

		Notification notification = builder.build();
		Log.d(TAG, "Notifying IN_CALL_NOTIFICATION: " + notification);
		mNotificationManager.notify(
				NOTIFICATION_TAG, IN_CALL_NOTIFICATION, notification);

		// The flag is set only after notify, so an update skipped by the change check keeps the
		// previous value.
		mIsShowingNotification = true;
	}

	public void updateNotification(InCallState state) {
		Log.d(TAG, "updateNotification");
		updateInCallNotification(false, state);
	}

	public void updateNotificationAndLaunchIncomingCallUi(InCallState state) {
		updateInCallNotification(true, state);
	}

	/**
	 * Shows or takes down the in-call notification depending on the call state.
	 */
	private void updateInCallNotification(boolean allowFullScreenIntent, InCallState state) {
		Log.d(TAG, "updateInCallNotification(allowFullScreenIntent = " +
				allowFullScreenIntent + ")...");
		final ICall call = getCallToShow();
		// Block types 1 and 2 never get a full-screen intent, even when called through
		// updateNotificationAndLaunchIncomingCallUi.
		if (null != call && ((call.getBlockType() == 1) || (call.getBlockType() == 2))) {
			Log.d(TAG, "QuietMode then set allowFullScreenIntent to false");
			allowFullScreenIntent = false;
		}
		boolean isOutgoingWithoutIncallUi = state == InCallState.OUTGOING
				&& !InCallPresenter.getInstance().isActivityPreviousStarted();

		// The notification shows only when all of these hold: the call is connecting or connected
		// and not in state 5 or 6; the in-call UI is hidden, unless the call is incoming; and, for
		// an outgoing call whose activity never started, the delay timer has fired.
		boolean showNow = (call != null)
				&& (state.isConnectingOrConnected()
						&& (!InCallPresenter.getInstance().isShowingInCallUi() || state.isIncoming())
						&& (!isOutgoingWithoutIncallUi || (mNotificationTimer.getState() == NotificationTimer.State.FIRED)))
						&& ((call.getCallState() != 5)
								&& (call.getCallState() != 6));
		Log.i(TAG, "updateInCallNotification: showNow = " + showNow
				+ "\t isOutgoingWithoutUi: " + isOutgoingWithoutIncallUi);
		if (showNow) {
			showNotification(allowFullScreenIntent);
		} else {
			// Take down our notification.
			cancelInCall();

			// The timer is scheduled only from CLEAR, so repeated state changes during the delay
			// don't restart it. After 1000 ms, fire() re-runs this method with the timer FIRED.
			if (isOutgoingWithoutIncallUi
					&& mNotificationTimer.getState() == NotificationTimer.State.CLEAR) {
				// if it's an outgoing call and we have not shown an in-call UI
				mNotificationTimer.schedule();
			}
		}
		// This runs after the show or cancel decision, so a FIRED timer can still show the
		// notification in this pass before it is reset.
		if (InCallPresenter.getInstance().isShowingInCallUi() || call == null) {
			mNotificationTimer.clear();
		}
	}

	/**
	 * Tells the system whether the in-call screen has been left during a call,
	 * so the ongoing call can be shown in the status bar.
	 */
	public void updateInCallNotificationToStatusBar(InCallState state) {
		final ICall call = getCallToShow();
		// Unlike updateInCallNotification, this also treats INCOMING as having no UI, so no
		// leave-screen broadcast is sent before the in-call activity has started.
		boolean isOutgoingWithoutIncallUi = (state == InCallState.OUTGOING || state == InCallState.INCOMING)
				&& !InCallPresenter.getInstance().isActivityPreviousStarted();
		boolean isManualChooseSimCard = call != null
				&& call.getDisconnectCause() == 213
				&& CallUtils.needManualChooseSim(call.getLastSimId());
		boolean show = (call != null) && !isOutgoingWithoutIncallUi && !isManualChooseSimCard
				&& state.isConnectingOrConnected()
				&& !InCallPresenter.getInstance().isShowingInCallUi();
		Log.d(TAG, "updateIncallNotificationToStatusBar isOutgoingWithUi: " + isOutgoingWithoutIncallUi
				+ " isManualChooseSimCard: " + isManualChooseSimCard + " show: " + show);
		updateInCallNotificationToStatusBar(show);
	}

	public void updateInCallNotificationToStatusBar(boolean show) {
		Log.i(TAG, "updateInCallNotificationToStatusBar show = " + show);

		if (show) {
			// Nothing is sent when there is no live call or no current call. The enter-screen
			// broadcast in the else branch has no such check.
			if (InCallPresenter.getInstance().existLiveCall()) {
				ICall c = InCallPresenter.getInstance().getCall();
				if (c != null) {
					int state = c.getCallState();
					Intent intent = new Intent("android.intent.action.LEAVE_INCALL_SCREEN_DURING_CALL");
					// State 4 reports the connect time as the base time; every other state reports
					// the start time.
					intent.putExtra("base_time", state == 4 ?
							c.getConnectTime() : c.getStartTime());
					intent.putExtra("call_state", CallStateUtils.translateCallStateToString(c, state));
					Log.i(TAG, "sendBroadCast ");
					mContext.sendBroadcast(intent);
				}
			}
		} else {
			Intent intent = new Intent("android.intent.action.ENTER_INCALL_SCREEN_DURING_CALL");
			mContext.sendBroadcast(intent);
		}
	}

	private Notification.Builder getNotificationBuilder() {
		Notification.Builder builder = new Notification.Builder(mContext);
		builder.setOngoing(true);
		builder.setPriority(Notification.PRIORITY_HIGH);
		return builder;
	}

	/**
	 * Returns the most relevant ICall to display in the notification.
	 */
	ICall getCallToShow() {
		final ICall call = InCallPresenter.getInstance().getCall();
		// States 0 and 6 yield no call, which makes callers skip or cancel the notification.
		return (call == null || call.getCallState() == 0
				|| call.getCallState() == 6) ? null : call;
	}

	/**
	 * Gets the most relevant large icon to display in the notification.
	 */
	Bitmap getLargeIconToDisplay() {
		return null;
	}

	/**
	 * Adds the "hang-up" action to the ongoing call notification.
	 */
	private void addHangupAction(Notification.Builder builder) {
		Log.i(TAG, "Will show \"hang-up\" action in the ongoing active notification");
		final PendingIntent hangUpPendingIntent = createHangUpOngoingCallPendingIntent(mContext);
		builder.addAction(R.drawable.stat_sys_phone_call_end,
				mContext.getText(R.string.statusbar_notification_action_end_call),
				hangUpPendingIntent);
	}

	/**
	 * Configures a notification to emit the full screen intent.
	 *
	 */
	private void configureFullScreenIntent(Notification.Builder builder, PendingIntent intent) {
		// Ok, we actually want to launch the full screen in-call UI.
		Log.d(TAG, "- Setting fullScreenIntent: " + intent);
		builder.setFullScreenIntent(intent, true);
	}

	/**
	 * Checks for changes to the data that we are interested in for the in-call notification.
	 *  If something has changed, we need to issue a new Notification; otherwise, we do not.
	 *  Note: The new data is always saved.
	 *
	 */
	private boolean checkForChangeAndSaveData(int icon, int content, String contentTitle, int state,
			boolean highPriority) {
		// A null title differs from a saved non-null title; two nulls count as equal.
		boolean contentDiff =
				((contentTitle != null) && !contentTitle.equals(mSavedContentTitle))
				|| ((contentTitle == null) && (mSavedContentTitle != null))
				;
		boolean retval = (mSavedIcon != icon) || (mSavedContent != content) || (mCallState != state)
				|| contentDiff;

		// force treatment as new notification if this supercedes the last.
		if (highPriority) {
			Log.d(TAG, "Forcing full screen intent");
			retval = true;
		}

		// If we aren't showing a notification right now then we must be due for one.
		if (!mIsShowingNotification) {
			Log.d(TAG, "Showing notification for first time");
			retval = true;
		}

		// The new data is stored even when nothing is issued. The next check therefore compares
		// against what was last seen, not what was last shown.
		mSavedIcon = icon;
		mSavedContent = content;
		mSavedContentTitle = contentTitle;
		mCallState = state;

		if (retval) {
			Log.d(TAG, "Data changed. Show notification");
		}

		return retval;
	}

	private String getContentTitle(ICall call) {
		return call.getName();
	}

	private int getContentString(ICall call) {
		int resId = R.string.statusbar_notification_ongoning_call;
		int callState = call.getCallState();

		if (callState == 5) {
			// if the call is disconnecting then use the last state;
			Log.i(TAG, "getContentTitle: call state is "
					+ "disconnecting then use the last state");
			// State 5 is replaced by the last state, so the text keeps describing the call while
			// it ends.
			callState = call.getLastCallState();
		}

		// State 1 shows the incoming text, states 2 and 3 the dialing text, and any other state
		// the ongoing-call text.
		if (callState == 1) {
			resId = R.string.statusbar_notification_incoming_call;
		} else if (callState == 2
				|| callState == 3) {
			resId = R.string.statusbar_notification_dialing;
		}
		return resId;
	}

	/**
	 * Timer that delays the notification for an outgoing call started without the in-call UI.
	 */
	private interface NotificationTimer {
		enum State {
			SCHEDULED, FIRED, CLEAR
		}

		/**
		 * @return current {@link State} of this timer.
		 */
		State getState();

		/**
		 * Schedules the timer to fire after some delay.
		 */
		void schedule();

		/**
		 * Stops any pending operations scheduled previously via schedule();
		 */
		void clear();

	}

	/**
	 * NotificationTimer object.
	 */
	private NotificationTimer mNotificationTimer = new NotificationTimer() {
		// The no-argument Handler binds to the looper of the thread that built this object, so
		// fire() and the notification update run on that thread.
		private final Handler mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				fire();
				return true;
			}
		});

		// The timer starts CLEAR. schedule moves it to SCHEDULED, fire to FIRED, and clear back to
		// CLEAR.
		private NotificationTimer.State mState = State.CLEAR;

		@Override
		public State getState() {
			return mState;
		}

		@Override
		public void schedule() {
			if (mState == State.CLEAR) {
				Log.d(TAG, "updateInCallNotification: timer scheduled");
				mHandler.sendEmptyMessageDelayed(0, IN_CALL_TIMEOUT);
				mState = State.SCHEDULED;
			}
		}

		@Override
		public void clear() {
			Log.d(TAG, "updateInCallNotification: timer cleared");
			// This removes a pending fire, so a cleared timer cannot later force the notification.
			mHandler.removeMessages(0);
			mState = State.CLEAR;
		}

		/**
		 * Calls updateNotification(), allowing the notification to finally
		 * appear if it hasn't already been displayed due to some other event.
		 */
		private void fire() {
			Log.d(TAG, "updateInCallNotification: timer fired");
			mState = State.FIRED;
			updateNotification(InCallPresenter.getInstance().getInCallState());
		}
	}

	;
}
