/*
 * Backs a single-choice list of phone numbers, one radio button per row. The constructor picks the
 * starting row once: the position of the activated number, else the previous voice SIM index,
 * forced to 0 when outside 0..1. That row also stays marked as the current activated number.
 * getView draws each row's label, check state and colour from these two indices. A row click moves
 * the selection and refreshes the list, and callers read the choice back through getSelectedIndex.
 */
package com.miui.voip.engine.activate;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.engine.manager.SimStatusUtils;
import com.miui.voip.utils.MiuiVoipSettings;

import java.util.List;

public class MultiNumberAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mNumberList;
    /**
     * Changed only by row clicks after construction.
     */
    private int mSelectedIndex = 0;
    /**
     * Fixed after construction; decides which row gets the "current activated number" label.
     */
    private int mDefaultSimIndex = -1;

    public MultiNumberAdapter(Context context, List<String> numbers) {
        mContext = context;
        mNumberList = numbers;
        initSelectedIndex();
    }

    public int getSelectedIndex(){
        return mSelectedIndex;
    }

    /**
     * The list must be non-null here because it is iterated. indexOf returns the first occurrence,
     * so duplicate numbers resolve to the earliest position. Only 0 or 1 survive the clamp: a
     * match at position 2, or a SIM index of -1, both become 0.
     */
    private void initSelectedIndex(){
        int index=-1;
        String phone_number = MiuiVoipSettings.EngineSettings.getActivatedNumber();
        for(String number:mNumberList){
            if(number.equals(phone_number)){
                index = mNumberList.indexOf(number);
            }
        }
        if(index<0){
            index = SimStatusUtils.getPreVoiceSimIndex();
        }

        if(index<0||index>1){
            index=0;
        }
        mSelectedIndex = index;
        mDefaultSimIndex = index;
    }

    @Override
    public int getCount() {
        return (mNumberList == null) ? 0 : mNumberList.size();
    }

    @Override
    public Object getItem(int position) {
        return (mNumberList == null) ? null : mNumberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An empty or missing list yields no row view.
        if ((mNumberList == null) || (getCount() == 0)) {
            return null;
        }

        ViewHolder viewHolder = null;
        // A recycled view already carries its holder in the tag, so its children are not looked up
        // again.
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.voip_call_alert_dialog_item, null);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.voip_call_alert_dialog_list_item_title);
            viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.voip_call_alert_dialog_list_item_radio_button);
            convertView.setTag(viewHolder);
        }

        // Only the default row is wrapped in the formatted activated-number string.
        if(mDefaultSimIndex == position){
            viewHolder.textView.setText(mContext.getString(R.string.cur_activated_number_tag, mNumberList.get(position)));
        }else{
            viewHolder.textView.setText(mNumberList.get(position));
        }

        // Both branches set check state and colour, because a recycled view keeps whatever the
        // previous row left on it.
        if (position != mSelectedIndex) {
            viewHolder.radioButton.setChecked(false);
            viewHolder.textView.setTextColor(Color.BLACK);
        } else {
            viewHolder.radioButton.setChecked(true);
            viewHolder.textView.setTextColor(mContext.getResources().getColor(R.color.voip_call_alert_dialog_list_item_selected));
        }

        final int curPositon = position;
        // The listener is rebound on every call so the captured position matches this row, not the
        // one the recycled view last showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedIndex != curPositon) {
                    mSelectedIndex = curPositon;
                    notifyDataSetChanged();
                }
            }

        });
        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        RadioButton radioButton;
    }
}
