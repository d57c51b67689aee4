/*
 * Syncs the Contact table with the phone numbers in the system contacts provider, and finds which
 * stored numbers belong to activated accounts. addContactsFromProvider diffs the provider against
 * the table and applies the diff in two transactions. queryActivatedUsers sends the numbers that
 * UserManager doesn't yet report as activated to the current engine in batches, one request after
 * the previous answer. It stores the positive results through UserManager and ends with a
 * notification on the users URI. Running the sync first lets new contacts be included in the
 * query.
 */
package com.miui.voip.manager;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.dao.Contact;
import com.miui.voip.dao.User;
import com.miui.voip.database.DBManager;
import com.miui.voip.engine.manager.EngineFactory;
import com.miui.voip.utils.IOUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.PhoneNumberUtils;
import com.miui.voip.utils.VoipContract;
import com.miui.voiptalk.engine.Account;
import com.miui.voiptalk.engine.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the mobile numbers of the phone's contacts in the Contact table, and asks the server which
 * of them have activated VoIP; those become users (UserManager). Runs on the caller's thread.
 */
public class ContactManager {
    private static final String TAG = LogUtils.getDataTag(ContactManager.class);

    /**
     * Most numbers per server request; e.g. 120 numbers go out as 50, 50 and 20.
     */
    private static final int PATCH_SIZE = 50;

    private ContactManager() {
    }

    /**
     * The holder class is loaded on the first call, so the instance is created lazily and once.
     */
    public static ContactManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Brings the Contact table in line with the numbers in the contacts provider: new numbers are
     * added and numbers no longer there are removed.
     */
    public void addContactsFromProvider() {
        Set<String> numbers = queryProviderNumbers();
        Map<String, Contact> stored = new HashMap<>();
        // Keyed by number so that each provider number can be matched in constant time.
        for (Contact contact : DBManager.getContactDao().loadAll()) {
            stored.put(contact.getPhoneNumber(), contact);
        }

        List<Contact> added = new ArrayList<>();
        for (String number : numbers) {
            // Removing the matches leaves in the map only the numbers the provider no longer has.
            // E.g. with table {A, B} and provider {B, C}, C is inserted and A deleted.
            if (stored.remove(number) == null) {
                added.add(new Contact(null, number));
            }
        }
        List<Contact> removed = new ArrayList<>(stored.values());
        if (!added.isEmpty()) {
            DBManager.getContactDao().insertInTx(added);
        }
        if (!removed.isEmpty()) {
            DBManager.getContactDao().deleteInTx(removed);
        }
        Log.i(TAG, "addContactsFromProvider added: " + added.size() + " removed: " + removed.size());
    }

    /**
     * Asks the server about every contact number that is not a user yet, in batches of
     * PATCH_SIZE, then notifies observers of the users.
     */
    public void queryActivatedUsers() {
        List<String> numbers = new ArrayList<>();
        for (Contact contact : DBManager.getContactDao().loadAll()) {
            // Numbers already activated are not asked about again.
            if (!UserManager.getInstance().isActivated(contact.getPhoneNumber())) {
                numbers.add(contact.getPhoneNumber());
            }
        }
        Log.i(TAG, "queryActivatedUsers size: " + numbers.size());
        queryActivatedUsers(numbers, 0);
    }

    private void queryActivatedUsers(final List<String> reqNumbers, int index) {
        final List<String> queryList = new ArrayList<>();
        // Takes up to PATCH_SIZE numbers starting at index; currentIndex is where the next batch
        // starts.
        while (index < reqNumbers.size() && queryList.size() < PATCH_SIZE) {
            queryList.add(reqNumbers.get(index));
            index++;
        }
        final int currentIndex = index;

        Engine engine = EngineFactory.getInstance().getCurrentEngine();
        // With no engine or no numbers left, observers are notified now and the chain ends.
        if (engine == null || queryList.isEmpty()) {
            notifyUsersChanged();
            return;
        }
        engine.getAccount().isAccountActivated(queryList, new Account.IAccountResultCallback() {

            @Override
            public void onResult(List<String> numbers, List<Long> results) {
                Log.i(TAG, "queryActivatedUsers complete: " + currentIndex + "/" + reqNumbers.size());
                if (numbers != null && results != null) {
                    List<User> activatedUsers = new ArrayList<>();
                    // Results pair with numbers by position, up to the shorter list, and only
                    // RESULT_TRUE makes a user.
                    for (int i = 0; i < results.size() && i < numbers.size(); i++) {
                        if (results.get(i) == Account.RESULT_TRUE) {
                            activatedUsers.add(new User(numbers.get(i), EngineFactory.ENGINE_WEIHUI));
                        }
                    }
                    UserManager.getInstance().addUsersToCache(activatedUsers);
                    UserManager.getInstance().addUsersToDB(activatedUsers);
                }
                // The next batch is requested only from this callback, so batches run one at a
                // time and in order, and the last one notifies. A null answer skips storing but
                // the chain goes on.
                if (currentIndex < reqNumbers.size()) {
                    queryActivatedUsers(reqNumbers, currentIndex);
                } else {
                    notifyUsersChanged();
                }
            }
        });
    }

    private void notifyUsersChanged() {
        Log.i(TAG, "notifyChange");
        // Observers of the users URI are told to reload; no observer is excluded.
        GlobalManager.getAppContext().getContentResolver().notifyChange(VoipContract.USERS_URI, null);
    }

    private Set<String> queryProviderNumbers() {
        // Keeps the provider's order and drops numbers that normalize to the same value.
        Set<String> numbers = new LinkedHashSet<>();
        Cursor cursor = GlobalManager.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                // Only normal mobile numbers are kept, in normalized form; others and empty
                // results are skipped.
                if (PhoneNumberUtils.isNormalMobileNumber(number)) {
                    String normalized = PhoneNumberUtils.getNormalizedNumber(number);
                    if (!TextUtils.isEmpty(normalized)) {
                        numbers.add(normalized);
                    }
                }
            }
        }
        IOUtils.closeQuietley(cursor);
        return numbers;
    }

    private static class Holder {
        static final ContactManager INSTANCE = new ContactManager();
    }
}
