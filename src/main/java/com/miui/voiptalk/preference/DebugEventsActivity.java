/*
 * Shows one list row per debug message type and opens DebugEventActivity for the tapped row,
 * passing its title and type as extras. TYPES and TITLES are parallel arrays indexed by list
 * position. The adapter and the click handler stay in step only while both arrays keep the same
 * length and order.
 */
package com.miui.voiptalk.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.utils.DebugUtils;

import miui.app.Activity;

/**
 * Lists the kinds of stored debug messages; a click opens DebugEventActivity with the messages
 * of that kind.
 */
public class DebugEventsActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * The message types of DebugUtils.DebugMsgType, by index, and their titles.
     */
    private static final int[] TYPES = {
            DebugUtils.DebugMsgType.PERFORMANCE, DebugUtils.DebugMsgType.ENGINE
    };
    /**
     * TITLES[i] names TYPES[i], and getCount uses TYPES.length, so each new type needs a title at
     * the same index or the list reads past the end of TITLES.
     */
    private static final String[] TITLES = {
            "PERFORMANCE", "ENGINE"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug_events);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new EventsAdapter(this));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, DebugEventActivity.class);
        // The position indexes both arrays directly, because no header views are added to the
        // list; for example, position 1 sends the title ENGINE with DebugMsgType.ENGINE as the
        // type.
        intent.putExtra("title", TITLES[position]);
        intent.putExtra("type", TYPES[position]);
        startActivity(intent);
    }

    static class EventsAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        EventsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return TYPES.length;
        }

        @Override
        public String getItem(int position) {
            return TITLES[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is its position, which is also the index that onItemClick uses.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when the list has none to reuse, and its
            // text is set again every time.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_debug_events_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position));
            return convertView;
        }
    }
}
