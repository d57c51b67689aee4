/*
 * Shows the list of contacts reachable by VoIP and keeps it in step with the server. On first
 * entry, if no contacts were counted before and the network is reachable, it broadcasts a server
 * fetch and registers an observer on the users table. Otherwise it refreshes locally at once. Each
 * refresh posts QueryContactRunnable to a worker, which writes to the VoIP URI and then signals
 * the main-thread handler to restart the cursor loader. The loader result feeds the adapter, the
 * empty view and the stored contact count. Pull-to-refresh, the observer and the options menu all
 * feed back into this same chain.
 */
package com.miui.voip.contact;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.miui.log.Log;
import com.miui.voip.R;
import com.miui.voip.manager.ContactPhotoManager;
import com.miui.voip.utils.ContactUtils;
import com.miui.voip.utils.IOUtils;
import com.miui.voip.utils.LogUtils;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.NetworkUtils;
import com.miui.voip.utils.ThreadUtils;
import com.miui.voip.utils.VoipContract;

public class VoipContactListFragment extends ContactListFragment implements
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    static final String TAG = LogUtils.getContactTag(VoipContactListFragment.class);

    /**
     * Loader id used with restartLoader; the fragment runs only this one loader.
     */
    static final int LOAD_VOIP_CONTACT_ID = 1001;

    /**
     * Sent from the worker thread once the local VoIP table is updated, so the loader restart
     * happens on the main thread.
     */
    static final int MSG_RELOAD_CONTACT = 1;
    static final int MSG_SHOW_LOAD_EFFECT = 2;

    /**
     * The spinner appears only if loading takes longer than this many milliseconds; a load that
     * finishes in under 500 ms removes the message before it fires, so the spinner never flashes.
     */
    static final long LOADING_EFFECT_DELAY = 500;

    Context mContext;
    ContactPhotoManager mPhotoManager;

    VOIPRefreshListView mListView;
    View mLoadingView;
    View mEmptyView;
    /*package*/ VoipContactAdapter mAdapter;
    /**
     * Non-null exactly while registered; the null check in register/unregister keeps it from being
     * registered twice.
     */
    ContentObserver mVoipStatusObserver;

    /**
     * Created once and reused for every refresh; cleared in onDestroy together with mContext.
     */
    QueryContactRunnable mQueryContactRunnable;

    /**
     * Bound to the main thread, so both messages touch views and the LoaderManager only from the
     * UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELOAD_CONTACT:
                    reloadVoipContacts();
                    break;
                case MSG_SHOW_LOAD_EFFECT:
                    mLoadingView.setVisibility(View.VISIBLE);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The adapter fills in the URI, projection and selection, so the query shape is owned
            // by VoipContactAdapter and not by this fragment.
            CursorLoader loader = new CursorLoader(mContext);
            if (mAdapter != null) {
                mAdapter.configureLoader(loader);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Log.d(TAG, "onLoadFinished");
            // A result can arrive after the fragment has started leaving; views are not touched
            // then.
            if (isRemoving()) {
                Log.d(TAG, "fragment removed, then return");
                return;
            }
            // Cancels a spinner still pending from onCreateView, so it cannot appear after the
            // data is already shown.
            mHandler.removeMessages(MSG_SHOW_LOAD_EFFECT);
            mLoadingView.setVisibility(View.GONE);
            // Pull-to-refresh stays enabled from here on, and an in-progress pull is closed
            // whatever triggered this load.
            mListView.setPullRefreshEnable(true);
            if (mListView.isRefreshing()) {
                mListView.onRefreshComplete();
            }
            // A null cursor counts as empty: the count of 0 is saved, the empty view is shown and
            // a null cursor is passed to the adapter.
            int count = data == null ? 0 : data.getCount();
            // This saved count drives the first-entry choice in onCreateView the next time the
            // list is opened.
            MiuiVoipSettings.setVoipContactCount(count);
            boolean isDataEmpty = count == 0;
            mEmptyView.setVisibility(isDataEmpty ? View.VISIBLE : View.GONE);
            mAdapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the Activity; every helper that outlives the fragment takes
        // getApplicationContext() from it instead.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        View rootView = inflater.inflate(R.layout.voip_contact_list_content, null);

        mListView = (VOIPRefreshListView)rootView.findViewById(android.R.id.list);
        mLoadingView = rootView.findViewById(R.id.progress_view);
        mEmptyView = rootView.findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout while the delayed
        // message decides whether to show it.
        mLoadingView.setVisibility(View.INVISIBLE);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_LOAD_EFFECT, LOADING_EFFECT_DELAY);

        mAdapter = new VoipContactAdapter(mContext);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(mAdapter);
        // A manual pull fetches from the server; the local reload follows only when the observer
        // sees the users table change.
        mListView.setOnRefreshListener(new VOIPRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh");
                registerVoipStatusObserver(mContext);
                startQueryVoipDataFromServer(mContext);
            }
        });

        mPhotoManager = ContactPhotoManager.getInstance(mContext);
        mAdapter.setPhotoLoader(mPhotoManager);

        // The flag is set before the branch, so only the very first open can trigger an automatic
        // server fetch.
        boolean enterContactListAtFirst = !MiuiVoipSettings.BasicSettings.hasEnteredContactList();
        if (enterContactListAtFirst) {
            Log.d(TAG, "first enter voip contact list");
            MiuiVoipSettings.BasicSettings.setHasEnterContactList(true);
            // A server fetch is started only when nothing was ever counted and the network is up;
            // with a cached count or no network, the local data is shown at once.
            if (MiuiVoipSettings.getVoipContactCount() != 0
                    || !NetworkUtils.isNetAccessible()) {
                startLoadVoipContacts();
            } else {
                registerVoipStatusObserver(mContext);
                startQueryVoipDataFromServer(mContext);
            }
        } else {
            startLoadVoipContacts();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.voip_contact_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_send:
                // The toast is shown right after the broadcast, without any reply from the
                // launcher.
                ShortcutHelper.createShortcut(mContext);
                Toast.makeText(mContext, R.string.create_voip_shortcut_success,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needs mContext, so it must run before mContext is cleared below.
        unregisterVoipStatusObserver(mContext);
        // Drops pending messages so that no spinner or loader restart runs on a destroyed
        // fragment.
        mHandler.removeMessages(MSG_SHOW_LOAD_EFFECT);
        mHandler.removeMessages(MSG_RELOAD_CONTACT);
        mQueryContactRunnable = null;
        mContext = null;
    }

    void registerVoipStatusObserver(Context context) {
        if (mVoipStatusObserver == null) {
            mVoipStatusObserver = new VoipContentObserver();
            // Registered on the application resolver, so it keeps firing until unregistered,
            // independent of the activity.
            context.getApplicationContext().getContentResolver()
                    .registerContentObserver(VoipContract.USERS_URI, false, mVoipStatusObserver);
        }
    }

    void unregisterVoipStatusObserver(Context context) {
        if (mVoipStatusObserver != null) {
            context.getApplicationContext().getContentResolver()
                    .unregisterContentObserver(mVoipStatusObserver);
            mVoipStatusObserver = null;
        }
    }

    /**
     * Broadcast limited to this app's own package; the actual fetch is done by whatever receiver
     * handles the action.
     */
    void startQueryVoipDataFromServer(Context context) {
        Log.i(TAG, "startQueryVoipDataFromServer");
        Intent intent = new Intent("com.miui.voip.action.LOAD_USER_DATA_IMMEDIATELY");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    void startLoadVoipContacts() {
        Log.i(TAG, "startLoadVoipContacts");
        if (mQueryContactRunnable == null) {
            mQueryContactRunnable = new QueryContactRunnable(mContext);
        }
        // The insert in QueryContactRunnable is blocking provider work, so it runs on the worker
        // thread and not in the caller's thread.
        ThreadUtils.postOnWorker(mQueryContactRunnable);
    }

    void reloadVoipContacts() {
        Log.i(TAG, "reloadVoipContacts");
        // Can be reached from a delayed message after detach, when getLoaderManager would no
        // longer be valid.
        if (mAdapter == null || !isAdded() || isDetached()) {
            Log.d(TAG, "adapter is null or not added or isDetached, then return");
            return;
        }
        // restartLoader discards any existing loader for this id, so a fresh query runs even when
        // the loader already holds data.
        getLoaderManager().restartLoader(LOAD_VOIP_CONTACT_ID, null, mLoaderCallbacks);
    }

    @Override
    protected void invalidateListItem() {
        if (mAdapter != null) {
            // Reattach the adapter so that every visible item is rebuilt
            mListView.setAdapter(null);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        Log.d(TAG, "onItemClick " + position + "\t header count " + listView.getHeaderViewsCount());
        // ListView positions include header views, such as the pull-refresh header; for example,
        // position 3 with 1 header maps to cursor row 2.
        position -= listView.getHeaderViewsCount();
        Cursor cursor = mAdapter.getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            Log.d(TAG, "cursor is null or can't move to position");
            return;
        }
        // Column 0 of the adapter's cursor is read as the contact id and appended to the system
        // contacts URI.
        long contactId = cursor.getLong(0);
        Uri selectedContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Intent intent = new Intent(Intent.ACTION_VIEW, selectedContactUri);
        intent.putExtra("ignoreDefaultUpBehavior", true);
        mContext.startActivity(intent);
    }

    @Override
    protected String getFragmentTag() {
        return VoipContactListFragment.class.getSimpleName();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Photo loading and status queries both pause only during a fling, and resume when the
        // list is idle or being dragged.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mPhotoManager.resume();
                VoipContactStatusManager.getInstance().setPauseWork(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mPhotoManager.resume();
                VoipContactStatusManager.getInstance().setPauseWork(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mPhotoManager.pause();
                VoipContactStatusManager.getInstance().setPauseWork(true);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * Holds only the application context, so a worker run pending after onDestroy does not keep
     * the activity alive.
     */
    class QueryContactRunnable implements Runnable {
        Context mAppContext;

        QueryContactRunnable(Context context) {
            mAppContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            // The empty insert is what triggers the provider to rebuild its VoIP contact data; the
            // reload message is sent only after it returns.
            mAppContext.getContentResolver().insert(ContactUtils.VOIP_URI, new ContentValues());
            mHandler.sendEmptyMessage(MSG_RELOAD_CONTACT);
            Log.i(TAG, "query voip contacts " + (System.currentTimeMillis() - startTime));
        }
    }

    class VoipContentObserver extends ContentObserver {

        public VoipContentObserver() {
            // A null handler means onChange is called on an arbitrary binder thread, which is fine
            // because startLoadVoipContacts only posts to the worker.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "VoipContentObserver onChange");
            // Uses the fragment's mContext only if the runnable has not been created yet.
            startLoadVoipContacts();
        }
    }

    static class ShortcutHelper {
        public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
        public static final String ACTION_UNINSTALL_SHORTCUT = "com.miui.home.launcher.action.UNINSTALL_SHORTCUT";
        private static final String URI_SHORTCUT = "content://com.miui.home.launcher.settings/favorites?notify=true";

        /**
         * When the launcher already holds an entry from this package under a different title, for
         * example after a language change, that entry is removed first, so only one shortcut
         * remains.
         */
        static void createShortcut(Context context) {
            String oldShortcutName = getShortcutName(context);
            if (!TextUtils.isEmpty(oldShortcutName)
                    && !TextUtils.equals(oldShortcutName, context.getString(R.string.voip_shortcut_name))) {
                deleteShortcut(context, oldShortcutName); // remove old shortcut
            }

            Intent addIntent = createShortcutIntent(context);
            context.sendBroadcast(addIntent);
        }

        static String getShortcutName(Context context) {
            String voipShortcutName = null;
            // Reads the launcher's favorites table for rows whose icon package is this app; the
            // first row's title is taken, and null is returned when there is no row or no cursor.
            Cursor cursor = context.getContentResolver().query(Uri.parse(URI_SHORTCUT),
                    new String[] { "_id", "title" },
                    "iconPackage=?",
                    new String[] { context.getPackageName() }, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    voipShortcutName = cursor.getString(1);
                }
                IOUtils.closeQuietley(cursor);
            }
            return voipShortcutName;
        }

        static Intent createShortcutIntent(Context context) {
            // The wrapped intent must match the one used in deleteShortcut, since the launcher
            // pairs the intent with the name to find the entry to remove.
            Intent shortcutActionIntent = new Intent("com.miui.voip.action.ACTIVATE_VOIP_ROUTER");
            shortcutActionIntent.putExtra("extra_turn_on_voip_from", 6);
            shortcutActionIntent.addCategory(Intent.CATEGORY_DEFAULT);
            shortcutActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent addShortcutIntent = new Intent(ACTION_INSTALL_SHORTCUT);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutActionIntent);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.voip_shortcut_name));

            Intent.ShortcutIconResource shortcutIcon = Intent.ShortcutIconResource.fromContext(
                    context, R.drawable.logo);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcon);
            return addShortcutIntent;
        }

        static void deleteShortcut(Context context, String shortcutName) {
            Intent shortcutActionIntent = new Intent("com.miui.voip.action.ACTIVATE_VOIP_ROUTER");
            shortcutActionIntent.putExtra("extra_turn_on_voip_from", 6);
            shortcutActionIntent.addCategory(Intent.CATEGORY_DEFAULT);
            shortcutActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent deleteShortcutIntent = new Intent(ACTION_UNINSTALL_SHORTCUT);
            deleteShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutActionIntent);
            deleteShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

            Intent.ShortcutIconResource shortcutIcon = Intent.ShortcutIconResource.fromContext(
                    context, R.drawable.logo);
            deleteShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcon);

            context.sendBroadcast(deleteShortcutIntent);
        }
    }
}
