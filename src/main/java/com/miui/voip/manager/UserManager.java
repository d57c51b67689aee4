/*
 * Keeps an in-memory, thread-shared cache of activated VoIP users keyed by phone number, filled
 * from the user DAO by init and by callers, and mirrored to the database through tasks posted with
 * ThreadUtils.postOnDbSerial. Lookups such as isActivated and getCount read only the cache.
 * queryUnActivatedUsers is gated by a timestamp in the default SharedPreferences. It asks the
 * current engine, batch by batch, which cached numbers are no longer active, removes those from
 * both cache and database, and then notifies observers of VoipContract.USERS_URI.
 */
package com.miui.voip.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.dao.User;
import com.miui.voip.database.DBManager;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.engine.manager.VoipStatusManager;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.PhoneNumberUtils;
import com.miui.voip.utils.ThreadUtils;
import com.miui.voip.utils.VoipContract;
import com.miui.voiptalk.engine.Account;
import com.miui.voiptalk.engine.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
	private static final String TAG = LogUtils.getDataTag(UserManager.class);

	private static final int PATCH_SIZE = 50;

	public static final String PREFERENCE_LAST_QUERY_UNACTIVATED = "preference_last_query_unactivated";
	/**
	 * Seven days in milliseconds: 7*24*3600*1000 = 604,800,000, which still fits in int arithmetic
	 * before being widened to long.
	 */
	private static final long TIME_INTERVAL = 7 * 24 * 3600 * 1000;

	/**
	 * Keyed by the phone number as stored on each User; the init thread and callers reach it from
	 * different threads.
	 */
	private final Map<String, User> mUserCache = new ConcurrentHashMap<>();

	private UserManager() {
	}

	public void init() {
		// Loads every stored user off the calling thread; until this finishes the cache is empty
		// and isActivated answers false.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<User> users = DBManager.getUserDao().loadAll();
				addUsersToCache(users);

			}
		}, "UserManagerInit").start();
	}

	/**
	 * Add users to cache
	 */
	public void addUsersToCache(final List<User> users) {
		if (users == null) {
			return;
		}

		if (!users.isEmpty()) {
			for (User user : users) {
				// Users without a phone number are skipped, since the number is the cache key.
				if (user != null && !TextUtils.isEmpty(user.getPhoneNumber())) {
					User hitUser = mUserCache.get(user.getPhoneNumber());
					if (hitUser == null) {
						mUserCache.put(user.getPhoneNumber(), user);
					} else {
						// A second record for an already cached number is merged into the existing
						// User through addEngineId instead of replacing it.
						hitUser.addEngineId(user.getEngineId());
						mUserCache.put(hitUser.getPhoneNumber(), hitUser);
					}
				}
			}
		}
	}

	/**
	 * Add users to DB
	 */
	public void addUsersToDB(final List<User> users) {
		if (users == null) {
			return;
		}

		if (!users.isEmpty()) {
			// The write happens later in the posted task, so cache and database can briefly
			// differ; an empty list posts nothing.
			ThreadUtils.postOnDbSerial(new Runnable() {

				@Override
				public void run() {
					Log.i(TAG, "addActivatedUsers  : " + users.size());
					DBManager.getUserDao().insertOrReplaceInTx(users);
				}
			});
		}
	}

	private void deleteUsersFromCache(final List<User> users) {
		for (User user : users) {
			mUserCache.remove(user.getPhoneNumber());
		}
	}

	private void deleteUsersFromDB(final List<User> users) {
		ThreadUtils.postOnDbSerial(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "deleteUnActivatedUsers  : " + users.size());
				DBManager.getUserDao().deleteInTx(users);
			}
		});
	}

	public int getCount() {
		return mUserCache.size();
	}

	/**
	 * Get all activated phone numbers
	 * 
	 * @return user phone numers list
	 */
	public List<String> getActivatedNumbers() {
		List<String> numbers = new ArrayList<>();
		// Copies the keys into a new list, so the caller gets a snapshot that later cache changes
		// don't alter.
		for (String number : mUserCache.keySet()) {
			numbers.add(number);
		}
		return numbers;
	}

	/**
	 * Check whether the target contact is activated
	 * 
	 * @param phoneNumber number to check, normalized before lookup
	 * @return true if the number is activated.
	 */
	public boolean isActivated(final String phoneNumber) {
		// Only the argument is normalized; cache keys are used as stored, so a hit needs the
		// stored number to equal the normalized form.
		return mUserCache.containsKey(PhoneNumberUtils.getNormalizedNumber(phoneNumber));
	}

	public boolean isActivated(final List<String> numbers) {
		if (null != numbers && !numbers.isEmpty()) {
			for (String number : numbers) {
				if (isActivated(number)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Query whether cached numbers have been deactivated, at most once per TIME_INTERVAL.
	 */
	public void queryUnActivatedUsers() {
		List<String> needQueryNumbers = getNeedQueryNumbers();
		if (needQueryNumbers != null && !needQueryNumbers.isEmpty()) {
			Log.i(TAG, "queryUnActivatedUsers size: " + needQueryNumbers.size());
			// Starts the batch chain at index 0; each later batch is requested from the previous
			// batch's result callback.
			queryUnActivatedUsers(needQueryNumbers, 0);
		} else {
			Log.i(TAG, "notifyChange");
			// Inside the interval nothing is queried, but observers are still notified.
			GlobalManager.getAppContext().getContentResolver().notifyChange(VoipContract.USERS_URI, null);
		}
	}

	/**
	 * Queries reqNumbers in batches of PATCH_SIZE starting at index, continuing with the next batch on result.
	 */
	private void queryUnActivatedUsers(final List<String> reqNumbers, int index) {
		final int currentIndex;
		final List<String> queryList = new ArrayList<>();
		// Takes up to PATCH_SIZE numbers from index; with 120 numbers the batches are 0–49, 50–99
		// and 100–119, leaving currentIndex at 50, 100 and 120.
		while (index < reqNumbers.size() && queryList.size() < PATCH_SIZE) {
			String number = reqNumbers.get(index);
			queryList.add(number);
			index++;
		}
		currentIndex = index;

		Engine engine = EngineFactory.getInstance().getCurrentEngine();
		// With no engine or an empty batch no query is sent, and neither a further batch nor
		// notifyChange follows.
		if (engine != null && !queryList.isEmpty()) {
			Log.i(TAG, "queryUnActivatedUsers patch: " + queryList.size());
			engine.getAccount().isAccountUnActive(queryList, new Account.IAccountResultCallback() {

				@Override
				public void onResult(List<String> numbers, List<Long> results) {
					Log.i(TAG, "queryUnActivatedUsers complete: " + currentIndex + "/" + reqNumbers.size());
					List<User> unActivatedUsers = new ArrayList<>();
					if (results != null) {
						Log.i(TAG, "queryUnActivatedUsers onResult numbers.size(): " + numbers.size());
						for (int i = 0; i < results.size(); i++) {
							// results and numbers are paired by position; a RESULT_TRUE entry
							// marks that number inactive, and the User built for it carries the
							// number used for removal.
							if (results.get(i) == Account.RESULT_TRUE) {
								User user = new User(numbers.get(i), 1);
								unActivatedUsers.add(user);
							}
						}

						if (!unActivatedUsers.isEmpty()) {
							deleteUsersFromCache(unActivatedUsers);
							deleteUsersFromDB(unActivatedUsers);
							VoipStatusManager.getInstance().clearStatusCache();
						}

						// The timestamp is refreshed after every batch whose results are non-null,
						// not only after the last one.
						UserManager.this.updateQueryTime();
					}

					// The next batch is sent only from this callback, so batches run one after
					// another and notifyChange fires once, after the last.
					if (currentIndex < reqNumbers.size()) {
						queryUnActivatedUsers(reqNumbers, currentIndex);
					} else {
						Log.i(TAG, "notifyChange");
						GlobalManager.getAppContext().getContentResolver().notifyChange(VoipContract.USERS_URI, null);
					}
				}
			});
		}
	}

	private List<String> getNeedQueryNumbers() {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalManager.getAppContext());
		long lastQueryTime = sp.getLong(PREFERENCE_LAST_QUERY_UNACTIVATED, 0);
		List<String> needQueryNumbers = null;

		// Math.abs also treats a stored time more than seven days in the future as expired; with
		// nothing stored, the default 0 makes the call query.
		if (Math.abs(System.currentTimeMillis() - lastQueryTime) >= TIME_INTERVAL) {
			needQueryNumbers = new ArrayList<>();
			needQueryNumbers.addAll(mUserCache.keySet());
			Log.i(TAG, "needQueryNumbers  : " + needQueryNumbers.size());
		}

		// null means the interval has not yet passed.
		return needQueryNumbers;
	}

	private void updateQueryTime() {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalManager.getAppContext());
		sp.edit().putLong(PREFERENCE_LAST_QUERY_UNACTIVATED, System.currentTimeMillis()).apply();
	}

	public static UserManager getInstance() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		/**
		 * Created on the first getInstance call, when the holder class is initialized.
		 */
		static final UserManager INSTANCE = new UserManager();
	}
}
