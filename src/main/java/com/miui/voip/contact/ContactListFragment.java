/*
 * Base for contact list fragments that caches two ContactsPrefUtils flags in onCreate and, on each
 * onResume, asks the subclass to redraw its list items only when those flags changed in a way that
 * affects the rows.
 */
package com.miui.voip.contact;

import android.os.Bundle;

import com.miui.voip.base.BaseFragment;
import com.miui.voip.utils.ContactsPrefUtils;

public abstract class ContactListFragment extends BaseFragment {

    protected boolean mDisplayPhoto = false;
    protected boolean mUseWordPhoto = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDisplayPhoto = ContactsPrefUtils.isDisplayListPhoto(getActivity());
        mUseWordPhoto = ContactsPrefUtils.useWordPhoto(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needInvalidateListItem()) {
            invalidateListItem();
        }
    }

    /**
     * Compares fresh values with the cached ones, then overwrites the cache so a change triggers
     * one redraw only. A change in mUseWordPhoto alone counts only while displayPhoto is true; for
     * example, going from false/false to false/true returns false.
     */
    private boolean needInvalidateListItem() {
        boolean displayPhoto = ContactsPrefUtils.isDisplayListPhoto(getActivity());
        boolean useWordPhoto = ContactsPrefUtils.useWordPhoto(getActivity());
        boolean needInvalidate = false;
        if (mDisplayPhoto != displayPhoto) {
            needInvalidate = true;
        } else if (displayPhoto && mUseWordPhoto != useWordPhoto) {
            needInvalidate = true;
        }

        mDisplayPhoto = displayPhoto;
        mUseWordPhoto = useWordPhoto;
        return needInvalidate;
    }

    /**
     * Called from onResume only when needInvalidateListItem reports a relevant change.
     */
    protected abstract void invalidateListItem();
}
