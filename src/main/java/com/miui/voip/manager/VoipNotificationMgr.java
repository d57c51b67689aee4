/*
 * Shows and clears the app's status-bar notifications and toggles parts of the status bar. The
 * activation, URL and missed-call notifications each use their own notification id; missed calls
 * also carry the "missed_call" tag. A missed call takes an asynchronous path: startQueryMissedCall
 * queries the call log, QueryHandler.onQueryComplete turns the cursor into an id and a count, and
 * notifyMissedCall posts the notification and records its id in shared preferences. The static
 * clear methods read those recorded ids back to cancel the notifications, then ask
 * CallLogNotificationsService to mark the calls as read. StatusBarHelper keeps three enable flags
 * and pushes their combined disable mask to StatusBarManager after each change.
 */
package com.miui.voip.manager;

import android.app.MiuiNotification;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.app.TaskStackBuilder;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.call.manager.CallLogNotificationsService;
import com.miui.voip.call.service.MakeCallService;
import com.miui.voip.utils.PhoneNumberUtils;

import java.util.HashSet;
import java.util.Set;

import miui.util.ArraySet;

public class VoipNotificationMgr {
	private static final String TAG = VoipNotificationMgr.class.getSimpleName();
	
	/**
	 * Name of the shared-preferences file that holds the ids of posted missed-call notifications,
	 * stored as decimal strings under MISSED_CALL_NOTIFICATION_ID_SET.
	 */
	private static final String MISSED_CALL_NOTIFICATION_NAME = "VoipNotificationMgr";
    private static final String MISSED_CALL_NOTIFICATION_TAG = "missed_call";
	private static final String MISSED_CALL_NOTIFICATION_ID_SET = "MissedCallNotificationIdSet";
	
	/**
	 * Fixed ids, so a new notification of the same kind replaces the one already shown.
	 * Missed-call notifications use call-log row ids under their own tag, so these ids do not
	 * clash with them.
	 */
	public static final int VOIP_INCALL_NOTIFICATION_ID  = 1001;
	public static final int ACTIVATE_FAILED_NOTIFICATION_ID  = 1002;
	public static final int ACTIVATE_ROUTER_NOTIFICATION_ID  = 1003;
	public static final int VIEW_URL_NOTIFICATION_ID  = 1004;

	private static final String[] CALL_LOG_PROJECTION = new String[] {
		CallLog.Calls._ID
	};
	
	private static final int CALL_LOG_TOKEN = 1;
	/**
	 * Selects unread rows (new=1) of call type 3 for one number; the number is bound through the
	 * "?" argument, not pasted into the SQL.
	 */
	private static final String QUERY_MISSED_CALL_LOG = "type=3 AND phone_call_type=1 AND number =? AND new=1";

	private Context mContext;
	private StatusBarHelper mStatusBarHelper;
	private QueryHandler mQueryHandler;
	private NotificationManager mNotificationManager;
	private StatusBarManager mStatusBarManager;
	
	/**
	 * Lazily created singleton. Only the Context passed on the first getInstance call is kept, and
	 * later contexts are ignored.
	 */
	private static VoipNotificationMgr INSTANCE = null;

	public static synchronized VoipNotificationMgr getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new VoipNotificationMgr(context);
		}
		return INSTANCE;
	}
	
	/**
	 * Runs once, under the class lock taken by getInstance. The system services and the query
	 * handler created here are reused for the life of the process.
	 */
	private VoipNotificationMgr(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mStatusBarHelper = new StatusBarHelper();
		mQueryHandler = new QueryHandler(mContext.getContentResolver());
        mStatusBarManager = (StatusBarManager)context.getSystemService(Context.STATUS_BAR_SERVICE);
	}
	
	@SuppressWarnings("deprecation")
	public void showActivateFailedNotification() {
		// Reports to analytics first, then builds an intent that opens the activation flow with
		// source code 3 and a fixed message.
		AnalyticsManager.COMMAND.doReportNotificationMsg("Activate Failed Notification");
		Intent activateVoipIntent = new Intent("com.miui.voip.action.ACTIVATE_VOIP_ROUTER");
		activateVoipIntent.putExtra("extra_turn_on_voip_msg", "Activate Failed Notification");
		activateVoipIntent.putExtra("extra_turn_on_voip_from", 3);
		// Same action as showActivateRouterNotification, and extras do not count in PendingIntent
		// matching, so a distinct request code keeps this PendingIntent and its extras separate.
		PendingIntent activateVoip = PendingIntent.getActivity(mContext, ACTIVATE_FAILED_NOTIFICATION_ID, activateVoipIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n  = new Notification.Builder(GlobalManager.getAppContext())
	        .setSmallIcon(R.drawable.logo)
	        .setContentIntent(activateVoip)
	        .setShowWhen(false)
            .setContentTitle(GlobalManager.getString(R.string.notification_activate_failed))
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND)
            .build();

        mNotificationManager.notify(ACTIVATE_FAILED_NOTIFICATION_ID, n);
	}
	
	@SuppressWarnings("deprecation")
	public void showActivateRouterNotification(String title, String content, String pushMessageId) {
		// Does nothing when the title is empty or null, so no analytics report and no notification
		// happen. The content is optional and only becomes the body text when it is not empty.
		if (!TextUtils.isEmpty(title)) {
			AnalyticsManager.COMMAND.doReportNotificationMsg("ActivateRouter: " + title + "#" + content);
			Intent activateVoipIntent = new Intent("com.miui.voip.action.ACTIVATE_VOIP_ROUTER");
			activateVoipIntent.putExtra("extra_turn_on_voip_msg", title + "#" + content);
			activateVoipIntent.putExtra("extra_turn_on_voip_from", 3);
			activateVoipIntent.putExtra("extra_push_message_id", pushMessageId);
			// Uses a different request code from showActivateFailedNotification, so this message id
			// does not overwrite the extras there.
			PendingIntent activateVoip = PendingIntent.getActivity(mContext, 0, activateVoipIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			Notification.Builder builder = new Notification.Builder(GlobalManager.getAppContext())
		        .setSmallIcon(R.drawable.logo)
		        .setContentIntent(activateVoip)
		        .setShowWhen(false)
	            .setContentTitle(title)
	            .setAutoCancel(true)
	            .setDefaults(Notification.DEFAULT_SOUND);
	        
	        if (!TextUtils.isEmpty(content)) {
	        	builder.setContentText(content);
	        }
	        
	        Notification n = builder.build();
	        mNotificationManager.notify(ACTIVATE_ROUTER_NOTIFICATION_ID, n);
		}
    }
	
	@SuppressWarnings("deprecation")
	public void showViewUrlNotification(String title, String content, String pushMessageId, String url) {
		// Like the router notification, it is skipped when the title is empty. The URL is parsed
		// as given, and tapping opens whatever activity handles ACTION_VIEW for it, in a new task.
		if (!TextUtils.isEmpty(title)) {
			AnalyticsManager.COMMAND.doReportNotificationMsg("ViewUrl: " + url);
			Intent viewUrlIntent = new Intent();
			viewUrlIntent.setAction(Intent.ACTION_VIEW);
			viewUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			viewUrlIntent.setData(Uri.parse(url));
			// Request code 0 is shared with the router notification, but the action differs, so
			// the two PendingIntents do not match and neither overwrites the other.
			PendingIntent viewUrlPendingIntent = PendingIntent.getActivity(mContext, 0, viewUrlIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			Notification.Builder builder = new Notification.Builder(GlobalManager.getAppContext())
		        .setSmallIcon(R.drawable.logo)
		        .setContentIntent(viewUrlPendingIntent)
		        .setShowWhen(false)
	            .setContentTitle(title)
	            .setAutoCancel(true)
	            .setDefaults(Notification.DEFAULT_SOUND);
	        
	        if (!TextUtils.isEmpty(content)) {
	        	builder.setContentText(content);
	        }
	        
	        Notification n = builder.build();
	        mNotificationManager.notify(VIEW_URL_NOTIFICATION_ID, n);
		}
    }

	/**
	 * Only starts the lookup; the notification is posted later from onQueryComplete, on the thread
	 * that created the handler. The caller's details ride along as the query cookie, because the
	 * cursor returns only call-log ids.
	 */
	public void startQueryMissedCall(long contactId, String contactName, String number, boolean isVideoCall, long date) {
		Log.i(TAG, "startQueryMissedCall... ");
        
		QueryHandler.NotificationInfo cookie = mQueryHandler.new NotificationInfo();
        cookie.contactId = contactId;
        cookie.contactName = contactName;
        cookie.number = number;
        cookie.isVideoCall = isVideoCall;
        cookie.date = date;

        // Sorting by _ID ascending makes the first row the oldest unread missed call from this
        // number, and that id becomes the notification id.
        mQueryHandler.startQuery(CALL_LOG_TOKEN, cookie,
        		CallLog.Calls.CONTENT_URI,
                CALL_LOG_PROJECTION, QUERY_MISSED_CALL_LOG, new String[] { number }, CallLog.Calls._ID + " ASC");
	}
	
	@SuppressWarnings("deprecation")
	private void notifyMissedCall(long contactId, String contactName, String number, boolean isVideoCall, long date, int callId, int count) {
        Log.i(TAG, "notifyMissedCall(). contactName: " + contactName
                + ", number: " + PhoneNumberUtils.maskPhoneNumber(number)
                + ", isVideoCall: " + isVideoCall
                + ", data: " + date);

        String title = null;
        String subject = null;
        String tickerText = null;

        // Title choice, the same for audio and video: use the contact name when it has visible
        // characters and differs from the number; else use the number; else use the "unknown"
        // string. In the first case only, the subject also shows the number.
        if (!isVideoCall) {
            if (contactName != null && TextUtils.isGraphic(contactName) && !contactName.equals(number)) {
                title = contactName;
                subject = mContext.getString(R.string.notification_missed_audio_call_msg_with_number, number, count);
                tickerText = mContext.getString(R.string.notification_missed_audio_call_ticker, title);
            } else if (!TextUtils.isEmpty(number)) {
                title = number;
                subject = mContext.getString(R.string.notification_missed_audio_call_msg, count);
                tickerText = mContext.getString(R.string.notification_missed_audio_call_ticker, title);
            } else {
                title = mContext.getString(R.string.unknown);
                subject = mContext.getString(R.string.notification_missed_audio_call_msg, count);
                tickerText = mContext.getString(R.string.notification_missed_audio_call_ticker, title);
            }
        } else {
        	if (contactName != null && TextUtils.isGraphic(contactName) && !contactName.equals(number)) {
        		title = contactName;
        		subject = mContext.getString(R.string.notification_missed_video_call_msg_with_number, number, count);
        		tickerText = mContext.getString(R.string.notification_missed_video_call_ticker, title);
        	} else if (!TextUtils.isEmpty(number)) {
        		title = number;
        		subject = mContext.getString(R.string.notification_missed_video_call_msg, count);
        		tickerText = mContext.getString(R.string.notification_missed_video_call_ticker, title);
        	} else {
        		title = mContext.getString(R.string.unknown);
        		subject = mContext.getString(R.string.notification_missed_video_call_msg, count);
        		tickerText = mContext.getString(R.string.notification_missed_video_call_ticker, title);
        	}
        }

        // Tapping opens the call log. Swiping the notification away fires the delete intent, which
        // marks missed calls as read.
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.logo)
        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.logo))
        .setWhen(date)
        .setContentTitle(title)
        .setContentText(subject)
        .setTicker(tickerText)
                .setContentIntent(createPendingCallLogIntent(mContext))
                .setAutoCancel(true)
                .setDeleteIntent(createClearMissedCallsIntent(mContext));
        
        // The callback action redials the same number, with the same audio or video type, through
        // MakeCallService. It passes the missed-call id and number so the service can tell which
        // missed call this is.
        int isVideoCallInt = (isVideoCall) ? 1 : 0;
        Intent makeCallIntent = new Intent(mContext, MakeCallService.class);
        makeCallIntent.setAction("com.miui.voip.action.MAKE_VOIP_CALL");
        makeCallIntent.putExtra("extra_contact_id", contactId);
        makeCallIntent.putExtra("extra_contact_name", contactName);
        makeCallIntent.putExtra("extra_numbers", new String[] { number });
        makeCallIntent.putExtra("extra_call_type", isVideoCallInt);
        makeCallIntent.putExtra("extra_make_voip_call_from", 1);
        makeCallIntent.putExtra("extra_missed_call_id", callId);
        makeCallIntent.putExtra("extra_missed_call_number", number);
        // callId doubles as the request code, so missed calls from different numbers each get
        // their own callback PendingIntent instead of overwriting one another's extras.
        PendingIntent makeCallPendingIntent = PendingIntent.getService(mContext, callId, makeCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(
        		R.drawable.logo,
        		mContext.getString(R.string.notification_missed_callback),
        		makeCallPendingIntent);
        
        Bundle extra = new Bundle();
        // Extra flag read by the system UI; it is set so the callback action button is shown.
        extra.putBoolean("miui.showAction", true); 
        builder.setExtras(extra);
        
        Notification note = builder.build();
        // Set on the built Notification. The message count equals the unread missed-call count.
        note.number = count;

        // Turns on the LED settings only after build(), because they are set straight on the
        // Notification fields.
        configureLedNotification(note);

        // Posted with the tag and callId, which is the same pair the clear methods cancel with.
        mNotificationManager.notify(MISSED_CALL_NOTIFICATION_TAG, callId, note);
        
        String callIdStr = String.valueOf(callId);
        // The set returned by getStringSet must not be changed in place, so it is copied into a
        // new set before the id is added. A duplicate id adds nothing because it is a set.
        final SharedPreferences prefs = mContext.getSharedPreferences(MISSED_CALL_NOTIFICATION_NAME, Context.MODE_MULTI_PROCESS);
        Set<String> missedCallIdSet= prefs.getStringSet(MISSED_CALL_NOTIFICATION_ID_SET, new HashSet<String>());
        Set<String> newIdSet = new HashSet<String>();
        newIdSet.addAll(missedCallIdSet);
        newIdSet.add(callIdStr);
        
		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet(MISSED_CALL_NOTIFICATION_ID_SET, newIdSet);
		// commit writes synchronously, so the id is on disk before another process reads the file
		// in MODE_MULTI_PROCESS.
		editor.commit();
	}
	
	/**
	 * Cancels the single notification for callId, then asks the service to mark that number's
	 * missed calls as read. The id stays in the stored set; clearAllMissedCallNotifications
	 * cancels it again later, which is harmless.
	 */
	public static void clearMissedCallNotification(Context context, int callId, String number) {
		Log.i(TAG, "clearMissedCallNotification... ");
        NotificationManager nm = (NotificationManager) GlobalManager.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(MISSED_CALL_NOTIFICATION_TAG, callId);
		
		Intent intent = new Intent(context, CallLogNotificationsService.class);
        intent.setAction("com.miui.voip.calllog.ACTION_MARK_MISSED_CALL_AS_READ");
        intent.putExtra("extra_missed_call_number", number);
        context.startService(intent);
	}
	
	/**
	 * Cancels every missed-call notification whose id was recorded by notifyMissedCall, then
	 * clears the record.
	 */
	public static void clearAllMissedCallNotifications(Context context) {
		Log.i(TAG, "clearAllMissedCallNotifications... ");
		NotificationManager nm = (NotificationManager) GlobalManager.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		final SharedPreferences prefs = context.getSharedPreferences(MISSED_CALL_NOTIFICATION_NAME, Context.MODE_MULTI_PROCESS);
		Set<String> missedCallIdSet =  prefs.getStringSet(MISSED_CALL_NOTIFICATION_ID_SET, new ArraySet<String>());
		// Putting null removes the key, so the record is emptied before the loop. The local set
		// read above still holds the ids to cancel.
		prefs.edit().putStringSet(MISSED_CALL_NOTIFICATION_ID_SET, null).commit();
		for (String callIdStr : missedCallIdSet) {
			int callId = 0;
			try {
				// Entries that do not parse as an int are logged and skipped, so one bad entry
				// cannot stop the rest from being cancelled.
				callId = Integer.valueOf(callIdStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				continue;
			}
			nm.cancel(MISSED_CALL_NOTIFICATION_TAG, callId);
		}
		
		// The service is started only when at least one id was recorded; with an empty set nothing
		// is marked as read.
		if (!missedCallIdSet.isEmpty()) {
			Intent intent = new Intent(context, CallLogNotificationsService.class);
			intent.setAction("com.miui.voip.calllog.ACTION_MARK_MISSED_CALL_AS_READ");
	        context.startService(intent);
		}
		
	}

	/**
	 * Reads the user's call-light color and frequency option from system settings and falls back
	 * to the platform defaults. MiuiNotification.getLedPwmOffOn maps the frequency option to an
	 * array, read here as off time at index 0 and on time at index 1.
	 */
	protected void configureLedNotification(Notification note) {
		note.flags |= Notification.FLAG_SHOW_LIGHTS;
		note.ledARGB = Settings.System.getInt(mContext.getContentResolver(),
				"call_breathing_light_color", MiuiSettings.System.CALL_BREATHING_LIGHT_COLOR_DEFAULT);
		int freqOption = Settings.System.getInt(mContext.getContentResolver(),
				"call_breathing_light_freq", MiuiSettings.System.CALL_BREATHING_LIGHT_FREQ_DEFAULT);
		int[] ledPWMOffOn = MiuiNotification.getLedPwmOffOn(freqOption);
		note.ledOffMS = ledPWMOffOn[0];
		note.ledOnMS = ledPWMOffOn[1];
	}
	
	private static PendingIntent createPendingCallLogIntent(Context context) {
        Intent callLogIntent = createCallLogIntent();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(callLogIntent);

        // Request code 0 with no flags. The call-log intent never changes, so an existing matching
        // PendingIntent can be reused as is.
        return stackBuilder.getPendingIntent(0, 0);
    }

    /**
     * An implicit VIEW intent for the calls directory type, limited to the contacts package so
     * that app's call-log screen handles it.
     */
    private static Intent createCallLogIntent() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, null);
        final String callsUri = "vnd.android.cursor.dir/calls";
        intent.setPackage("com.android.contacts");
        intent.setType(callsUri);
        return intent;
    }

    private static PendingIntent createClearMissedCallsIntent(Context context) {
        Intent intent = new Intent(context, CallLogNotificationsService.class);
        intent.setAction("com.miui.voip.calllog.ACTION_MARK_MISSED_CALL_AS_READ");
        // Carries no number extra, unlike clearMissedCallNotification. The service therefore
        // receives the mark-as-read action without a number.
        return PendingIntent.getService(context, 0, intent, 0);
    }
    
    /**
     * Inner (non-static) class, so onQueryComplete can call notifyMissedCall on the owning
     * manager.
     */
    private class QueryHandler extends AsyncQueryHandler {
    	public QueryHandler(ContentResolver cr) {
            super(cr);
        }
    	
    	 /**
    	  * Holds the caller's details from startQueryMissedCall until the query finishes.
    	  */
    	 public class NotificationInfo {
    		public long contactId;
    	    public String contactName;
    	    public String number;
    	    public boolean isVideoCall;
    	    public long date;
         }
    	 
    	 @Override
         protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
             switch (token) {
                 case CALL_LOG_TOKEN:
                     Log.i(TAG, "call log query complete for notification");
                     // With no cookie, no cursor or no matching rows, no notification is posted.
                     // The cursor is still closed when it exists.
                     if (cookie == null || cursor == null || !cursor.moveToFirst()) {
                         if (cursor != null) {
                             cursor.close();
                         }
                         break;
                     }

                     // Both values are read before the cursor is closed. getCount gives the number
                     // of unread matches, and column 0 of the first row, _ID, is the oldest match.
                     int count = cursor.getCount();
                     int id = cursor.getInt(0);
                     cursor.close();
                     NotificationInfo info = (NotificationInfo) cookie;
                     notifyMissedCall(info.contactId, info.contactName, info.number, info.isVideoCall, info.date, id, count);
                     break;
             }
         }
    }
    
    /**
     * Keeps the three enable flags and rebuilds the full disable mask on each change.
     * StatusBarManager.disable takes the whole state every time, so one flag cannot be sent alone.
     */
    private class StatusBarHelper {
        private boolean mIsNotificationEnabled = true;
        private boolean mIsExpandedViewEnabled = true;
        private boolean mIsSystemBarNavigationEnabled = true;

        public void enableNotificationAlerts(boolean enable) {
            // Calls the system only when the value actually changes, so repeated calls with the
            // same value do nothing.
            if (mIsNotificationEnabled != enable) {
                mIsNotificationEnabled = enable;
                updateStatusBar();
            }
        }

        /**
         * Enables or disables the window shade from being expanded. The user will be able to pull down the
         * window shade but only see the status bar itself.
         */
        public void enableExpandedView(boolean enable) {
            if (mIsExpandedViewEnabled != enable) {
                mIsExpandedViewEnabled = enable;
                updateStatusBar();
            }
        }

        /**
         * Enables or disables the back, home, recent and search buttons on the navigation bar.
         */
        public void enableSystemBarNavigation(boolean enable) {
            if (mIsSystemBarNavigationEnabled != enable) {
                mIsSystemBarNavigationEnabled = enable;
                updateStatusBar();
            }
        }

        /**
         * Starts from DISABLE_NONE and ORs in a bit group for each flag that is off. Example: with
         * expanded view and navigation off, the mask is DISABLE_EXPAND | DISABLE_BACK |
         * DISABLE_HOME | DISABLE_RECENT | DISABLE_SEARCH.
         */
        private void updateStatusBar() {
            int state = StatusBarManager.DISABLE_NONE;
            if (!mIsExpandedViewEnabled) {
                state |= StatusBarManager.DISABLE_EXPAND;
            }

            if (!mIsNotificationEnabled) {
                state |= StatusBarManager.DISABLE_NOTIFICATION_ALERTS;
            }

            if (!mIsSystemBarNavigationEnabled) {
                state |= StatusBarManager.DISABLE_BACK
                        | StatusBarManager.DISABLE_HOME
                        | StatusBarManager.DISABLE_RECENT
                        | StatusBarManager.DISABLE_SEARCH;
            }

            Log.i(TAG, "updateStatusBar: state = 0x" + Integer.toHexString(state));
            mStatusBarManager.disable(state);
        }
    }

	/**
	 * Public wrappers catch and log any exception from the status-bar call, so callers never
	 * receive one. The helper's flag may already have changed even when the call fails.
	 */
	public void enableNotificationAlerts(boolean enable) {
		try {
			mStatusBarHelper.enableNotificationAlerts(enable);
		} catch (Exception e) {
			Log.e(TAG, "Error enabling or disabling system alerts.", e);
		}
	}

	public void enableExpandedView(boolean enable) {
		try {
			mStatusBarHelper.enableExpandedView(enable);
		} catch (Exception e) {
			Log.e(TAG, "Error enabling or disabling expand view.", e);
		}
	}
	
	public void enableSystemBarNavigation(boolean enable) {
		try {
			mStatusBarHelper.enableSystemBarNavigation(enable);
		} catch (Exception e) {
			Log.e(TAG, "Error enabling or disabling statusbar navigation.", e);
		}
	}

}
