/*
 * Lists the stored debug messages of one type, which comes from the launching intent's "type"
 * extra (default 0), and takes its title from the "title" extra. onCreate installs an adapter over
 * the empty list. A worker thread then queries the DAO for that type in ascending time order. The
 * UI thread swaps the result into mMsgList, which the adapter reads for count, items and rows.
 * Each row shows the formatted message time and the message content, and rows are recycled through
 * a holder kept in the view's tag.
 */
package com.miui.voiptalk.preference;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.dao.DebugMsg;
import com.miui.voip.dao.DebugMsgDao;
import com.miui.voip.database.DBManager;
import com.miui.voip.utils.DateUtils;
import com.miui.voip.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import miui.app.Activity;

public class DebugEventActivity extends Activity {
    UsersAdapter mAdapter;
    ListView mListView;

    /**
     * Starts empty, so the adapter reports zero rows until the query result replaces this
     * reference; the list is replaced, never filled in place.
     */
    List<DebugMsg> mMsgList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug_event);

        final String title = getIntent().getStringExtra("title");
        final int type = getIntent().getIntExtra("type", 0);
        setTitle(title);

        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new UsersAdapter(this);
        mListView.setAdapter(mAdapter);

        // The database is queried off the main thread, and the list swap and notify call go back
        // to the UI thread.
        ThreadUtils.postOnWorker(new Runnable() {
            @Override
            public void run() {
                final List<DebugMsg> list = DBManager.getDebugMsgDao().queryBuilder()
                        .where(DebugMsgDao.Properties.MsgType.eq(type))
                        .orderAsc(DebugMsgDao.Properties.MsgTime)
                        .build()
                        .list();
                ThreadUtils.postOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // The reference is swapped on the UI thread, where the adapter reads it;
                        // an empty result sends no notify, leaving the screen as it was since the
                        // replaced list was empty too.
                        mMsgList = list;
                        if (mMsgList.size() > 0) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Caches the two row text views and stores itself as the row's tag, so a recycled row is bound
     * without repeating the view lookups.
     */
    static class ViewHolder {
        TextView number;
        TextView name;

        public ViewHolder(View view) {
            number = (TextView) view.findViewById(R.id.number);
            name = (TextView) view.findViewById(R.id.name);

            view.setTag(this);
        }
    }

    public class UsersAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public UsersAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mMsgList.size();
        }

        @Override
        public DebugMsg getItem(int position) {
            return mMsgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated and given a holder only when no recycled view is offered; a
            // recycled row already carries its holder as its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_debug_event_item, parent, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DebugMsg msg = getItem(position);
            // Mind the field names: the "name" view shows the message time and the "number" view
            // shows the message content.
            holder.name.setText(DateUtils.formatDate(new Date(msg.getMsgTime())));
            holder.number.setText(msg.getMsgContent());
            return convertView;
        }
    }
}
