/*
 * Base class for fragments that writes one info log line per lifecycle callback under the shared
 * tag Fragment_Lifecycle, prefixed with the name each subclass supplies. Each override calls the
 * framework method before logging, except onCreateView, which logs first and returns the framework
 * default.
 */
package com.miui.voip.base;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.log.Log;

public abstract class BaseFragment extends Fragment {

    private static final String FRAGMENT_LIFE_CYCLE_TAG = "Fragment_Lifecycle";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onCreate");
    }

    /**
     * The framework default returns null, so a subclass that needs a view must override this and
     * may call super only for the log line.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(FRAGMENT_LIFE_CYCLE_TAG, getFragmentTag() + " onDetach");
    }

    /**
     * Called on every lifecycle log; the result is concatenated directly, so a null return shows
     * up as the word null rather than failing.
     */
    protected abstract String getFragmentTag();
}
