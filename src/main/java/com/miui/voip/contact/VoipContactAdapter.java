/*
 * Binds rows of a contacts cursor to list items with a section header, photo, name, label and
 * audio and video dial buttons. configureLoader sets the CursorLoader's URI, projection and sort
 * order. When a cursor arrives through changeCursor, updateIndexer reads its index extras to find
 * where the starred group and the remaining contacts start, and bindView uses those positions for
 * headers. Each dial button carries its row position as a tag, so a click moves the shared cursor
 * back to that row before dialling.
 */
package com.miui.voip.contact;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.call.utils.CallUtils;
import com.miui.voip.manager.ContactPhotoManager;
import com.miui.voip.utils.ContactUtils;
import com.miui.voip.utils.ContactsPrefUtils;
import com.miui.voip.utils.LogUtils;

import java.util.List;

public class VoipContactAdapter extends CursorAdapter {
    private static final String TAG = LogUtils.getCallTag(VoipContactAdapter.class);

    /**
     * Column indexes shared by both projections; each constant must match the array order, and the
     * two arrays differ only at index 1.
     */
    public static class VoipContactQuery {
        public static final int CONTACT_ID = 0;
        public static final int CONTACT_DISPLAY_NAME = 1;
        public static final int CONTACT_PHOTO_ID = 2;
        public static final int CONTACT_PHOTO_URI = 3;
        public static final int CONTACT_LOOKUP_KEY = 4;
        public static final int CONTACT_COMPANY = 5;
        public static final int CONTACT_NICKNAME = 6;
        public static final int CONTACT_STARRED = 7;
        private static final String[] CONTACT_PROJECTION_PRIMARY = {
            "_id",
            "display_name",
            "photo_id",
            "photo_thumb_uri",
            "lookup",
            "company",
            "nickname",
            "starred",
        };
        private static final String[] CONTACT_PROJECTION_ALTERNATIVE = {
            "_id",
            "display_name_alt",
            "photo_id",
            "photo_thumb_uri",
            "lookup",
            "company",
            "nickname",
            "starred",
        };
    }

    /**
     * Shown in place of an empty or null display name.
     */
    private final String mUnKnowName;

    /**
     * Must be set through setPhotoLoader before rows are bound while photos are displayed, because
     * bindPhoto uses it directly.
     */
    private ContactPhotoManager mPhotoLoader;

    public VoipContactAdapter(Context context) {
        // Starts with no cursor and auto-requery off; data arrives later through changeCursor.
        super(context, null, false);
        mUnKnowName = context.getString(R.string.missing_name);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(
                R.layout.contact_list_item, parent, false);
        // Caching the holder in the view tag lets bindView reuse the looked-up child views when a
        // row is recycled.
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        // call type 0: audio
        holder.mAudioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialVoipPhone(v, 0);
            }
        });
        // call type 1: video
        holder.mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialVoipPhone(v, 1);
            }
        });

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter has already moved the cursor to this row, so its position is the list
        // position.
        int position = cursor.getPosition();
        ViewHolder holder = (ViewHolder) view.getTag();
        bindHeaderView(holder, position);
        bindPhoto(holder, cursor);
        bindName(holder, cursor);
        bindDialView(position, holder, cursor);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Section positions are recomputed on every cursor change; a null cursor leaves both at
        // -1.
        updateIndexer(cursor);
    }

    /**
     * -1 means there is no starred section. Otherwise the starred group starts at 0 and
     * mOtherPostion is the first row after it.
     */
    private int mStarredPostion = -1;
    private int mOtherPostion = -1;

    private void updateIndexer(Cursor cursor) {
        mStarredPostion = -1;
        mOtherPostion = -1;
        if (cursor != null) {
            Bundle bundle = cursor.getExtras();
            if (bundle != null && bundle.containsKey(ContactsPrefUtils.EXTRA_ADDRESS_BOOK_INDEX_TITLES)) {
                String[] sections = bundle.getStringArray(
                        ContactsPrefUtils.EXTRA_ADDRESS_BOOK_INDEX_TITLES);
                int[] counts = bundle.getIntArray(ContactsPrefUtils.EXTRA_ADDRESS_BOOK_INDEX_COUNTS);
                if (sections != null && sections.length > 0
                        && counts != null && counts.length > 0) {
                    // Only a first section titled "!" is treated as the starred group, and its
                    // count marks where the other contacts begin. For example, sections ["!", "A"]
                    // with counts [3, 5] give starred at 0 and others at 3.
                    if (TextUtils.equals("!", sections[0])) {
                        mStarredPostion = 0;
                        mOtherPostion = counts[0];
                    }
                }
            }
            Log.i(TAG, "updateIndexer starredPosition = " + mStarredPostion + "\t otherPostion: " + mOtherPostion);
        }
    }

    public void setPhotoLoader(ContactPhotoManager loader) {
        mPhotoLoader = loader;
    }

    /**
     * Both query parameters are set to "true": one places starred contacts first, the other
     * requests the address-book index extras.
     */
    public void configureLoader(CursorLoader loader) {
        Uri contactUri = ContactUtils.VOIP_URI;
        Uri uri = contactUri.buildUpon()
            .appendQueryParameter("extras_starred_top",
                    Boolean.TRUE.toString())
            .appendQueryParameter(ContactsPrefUtils.ADDRESS_BOOK_INDEX_EXTRAS,
                    Boolean.TRUE.toString())
            .build();
        loader.setUri(uri);

        int order = ContactsPrefUtils.getDisplayOrder();
        String[] projection;
        // Display order 1 picks display_name and any other value picks display_name_alt. Both
        // arrays keep the same column positions, so the VoipContactQuery indexes stay valid either
        // way.
        if (order == 1) {
            projection = VoipContactQuery.CONTACT_PROJECTION_PRIMARY;
        } else {
            projection = VoipContactQuery.CONTACT_PROJECTION_ALTERNATIVE;
        }
        loader.setProjection(projection);

        int sort = ContactsPrefUtils.getSortOrder();
        String sortOrder;
        // Sort value 1 sorts by sort_key; any other value sorts by sort_key_alt.
        if (sort == 1) {
            sortOrder = "sort_key";
        } else {
            sortOrder = "sort_key_alt";
        }
        loader.setSortOrder(sortOrder);
    }

    /**
     * A header appears only on the first row of each section, and only when a starred group
     * exists. With mOtherPostion = 3, row 0 gets the starred title, row 3 the other title, and
     * every other row none. Both branches set visibility explicitly because rows are recycled.
     */
    void bindHeaderView(ViewHolder holder, int postion) {
        String headerTitle = null;
        if (mStarredPostion != -1) {
            if (postion == mStarredPostion) {
                headerTitle = mContext.getString(R.string.starred_contacts);
            } else if (postion == mOtherPostion) {
                headerTitle = mContext.getString(R.string.other_contacts);
            }
        }
        if (TextUtils.isEmpty(headerTitle)) {
            holder.mHeaderLayoutView.setVisibility(View.GONE);
            holder.mHeaderView.setVisibility(View.GONE);
        } else {
            holder.mHeaderLayoutView.setVisibility(View.VISIBLE);
            holder.mHeaderView.setVisibility(View.VISIBLE);
            holder.mHeaderView.setText(headerTitle);
        }

        // The divider marks the last starred row, which is row 2 when the other contacts start at
        // 3.
        if (mStarredPostion != -1 && postion + 1 == mOtherPostion) {
            holder.mHeaderDividerView.setVisibility(View.VISIBLE);
        } else {
            holder.mHeaderDividerView.setVisibility(View.GONE);
        }
    }

    void bindName(ViewHolder holder, Cursor cursor) {
        String name = cursor.getString(VoipContactQuery.CONTACT_DISPLAY_NAME);
        if (TextUtils.isEmpty(name)) {
            name = mUnKnowName;
        }
        holder.mNameView.setText(name);
        // A label is built only while list photos are on. Company C and nickname N give "C, N",
        // one alone is shown by itself, and neither hides the label.
        if (ContactsPrefUtils.isDisplayListPhoto(mContext)) {
            StringBuilder label = new StringBuilder();
            String company = cursor.getString(VoipContactQuery.CONTACT_COMPANY);
            String nickName = cursor.getString(VoipContactQuery.CONTACT_NICKNAME);
            if (!TextUtils.isEmpty(company)) {
                label.append(company);
            }
            if (!TextUtils.isEmpty(nickName)) {
                if (label.length() > 0) {
                    label.append(", ");
                }
                label.append(nickName);
            }
            if (!TextUtils.isEmpty(label)) {
                holder.mLabelView.setText(label.toString());
                holder.mLabelView.setVisibility(View.VISIBLE);
            } else {
                holder.mLabelView.setVisibility(View.GONE);
            }
        } else {
            holder.mLabelView.setVisibility(View.GONE);
        }
    }

    void bindDialView(int position, ViewHolder holder, Cursor cursor) {
        // dialVoipPhone reads these position tags when a button is clicked.
        holder.mAudioView.setTag(position);
        holder.mVideoView.setTag(position);
        long contactId = cursor.getLong(VoipContactQuery.CONTACT_ID);
        // A new status holder wrapping this row's two buttons is passed to loadStatus with the
        // contact id on every bind.
        VoipContactStatusManager.StatusViewHolder statusHolder =
                new VoipContactStatusManager.StatusViewHolder(holder.mAudioView, holder.mVideoView);
        VoipContactStatusManager.getInstance().loadStatus(contactId, statusHolder);
    }

    /**
     * A null photo id column becomes 0. A non-zero id loads a thumbnail by id; otherwise the
     * loader gets the thumbnail URI, or null when that column is null, together with the display
     * name.
     */
    void bindPhoto(ViewHolder holder, Cursor cursor) {
        if (!ContactsPrefUtils.isDisplayListPhoto(mContext)) {
            holder.mPhotoView.setVisibility(View.GONE);
        } else {
            long photoId = 0;
            if (!cursor.isNull(VoipContactQuery.CONTACT_PHOTO_ID)) {
                photoId = cursor.getLong(VoipContactQuery.CONTACT_PHOTO_ID);
            }
            String name = null;
            if (!cursor.isNull(VoipContactQuery.CONTACT_DISPLAY_NAME)) {
                name = cursor.getString(VoipContactQuery.CONTACT_DISPLAY_NAME);
            }
            if (photoId != 0) {
                mPhotoLoader.loadThumbnail(holder.mPhotoView, photoId, false, null);
            } else {
                String photoUriStr = cursor.getString(VoipContactQuery.CONTACT_PHOTO_URI);
                final Uri thumbnailUri = photoUriStr == null ? null : Uri.parse(photoUriStr);
                mPhotoLoader.loadDirectoryPhoto(holder.mPhotoView, thumbnailUri, false, name);
            }
            holder.mPhotoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the adapter's cursor to the tagged row. If that position no longer exists in the
     * current cursor, nothing is dialled. The contact's numbers are looked up by id at click time
     * rather than read from the row.
     */
    void dialVoipPhone(View view, int callType) {
        int position = (Integer)view.getTag();
        if (mCursor.moveToPosition(position)) {
            String name = mCursor.getString(VoipContactQuery.CONTACT_DISPLAY_NAME);
            long contactId = mCursor.getLong(VoipContactQuery.CONTACT_ID);
            List<String> numbers = ContactUtils.getNormalizedNumbersByContactId(contactId);
            CallUtils.dialVoipPhone(contactId, name, numbers, callType, 7);
        }
    }

    /**
     * Child views of one row, looked up once in newView and reused through the view tag.
     */
    private class ViewHolder {
        TextView mNameView;
        TextView mLabelView;
        TextView mHeaderView;
        ImageView mPhotoView;
        ImageView mAudioView;
        ImageView mVideoView;
        View mHeaderLayoutView;
        View mHeaderDividerView;

        ViewHolder(View rootView) {
            mNameView = (TextView) rootView.findViewById(R.id.name);
            mLabelView = (TextView) rootView.findViewById(R.id.label);
            mHeaderView = (TextView) rootView.findViewById(R.id.header_text);
            mPhotoView = (ImageView) rootView.findViewById(R.id.photo);
            mAudioView = (ImageView) rootView.findViewById(R.id.dial_audio_action);
            mVideoView = (ImageView) rootView.findViewById(R.id.dial_video_action);
            mHeaderLayoutView = rootView.findViewById(R.id.header_layout);
            mHeaderDividerView = rootView.findViewById(R.id.list_divider_foot);
        }
    }
}
