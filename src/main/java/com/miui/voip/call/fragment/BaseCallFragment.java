/*
 * Keeps a ready flag that follows the view lifecycle: initUI sets it once the activity is created
 * and destroyUI clears it once the view is destroyed; subclasses extend both hooks.
 */
package com.miui.voip.call.fragment;

import android.os.Bundle;

import com.miui.voip.base.BaseFragment;

public abstract class BaseCallFragment extends BaseFragment {
    private boolean mUIReady = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyUI();
    }

    public void initUI() {
        mUIReady = true;
    }

    public void destroyUI() {
        mUIReady = false;
    }

    public void initInCall() {}

    public boolean isUIReady() { return mUIReady; }
}
