/*
 * Gives activities a shared lifecycle base: every lifecycle callback logs under one common tag,
 * prefixed by the subclass's getTag(). onCreate also reports a page start to analytics, and
 * onDestroy runs the input-method leak helper. isShowing() is true only between onResume and
 * onPause.
 */
package com.miui.voiptalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.miui.log.Log;
import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.utils.ActivityLeakUtils;

public abstract class BaseActivity extends Activity {
    private final static String ACTIVITY_LIFE_CYCLE_TAG = "Activity_Lifecycle";
    /**
     * Set in onResume and cleared in onPause, so a started but not resumed activity reports false;
     * it stays false until the first resume.
     */
    private boolean mIsShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getClass() resolves to the concrete subclass, so each screen is reported under its own
        // simple name rather than BaseActivity.
        AnalyticsManager.COMMAND.doAppReportPageStart(getClass().getSimpleName());
        Log.i(ACTIVITY_LIFE_CYCLE_TAG, getTag() + " onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(ACTIVITY_LIFE_CYCLE_TAG, getTag() + " onNewIntent");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(ACTIVITY_LIFE_CYCLE_TAG, getTag() + " onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(ACTIVITY_LIFE_CYCLE_TAG, getTag() + " onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsShowing = true;
        Log.i(ACTIVITY_LIFE_CYCLE_TAG, getTag() + " onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsShowing = false;
        Log.i(ACTIVITY_LIFE_CYCLE_TAG, getTag() + " onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(ACTIVITY_LIFE_CYCLE_TAG, getTag() + " onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(ACTIVITY_LIFE_CYCLE_TAG, getTag() + " onDestroy");
        ActivityLeakUtils.fixInputMethodManagerLeak(this);
    }

    protected boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Called from every callback, including onCreate right after super.onCreate, so it must not
     * rely on fields the subclass sets later in its own onCreate.
     */
    protected abstract String getTag();
}
