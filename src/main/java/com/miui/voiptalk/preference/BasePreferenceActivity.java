/*
 * Base preference screen whose onCreate reports a page start to the analytics manager, naming the
 * page by the runtime subclass's simple name.
 */
package com.miui.voiptalk.preference;

import android.os.Bundle;

import com.miui.voip.manager.AnalyticsManager;

import miui.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsManager.COMMAND.doAppReportPageStart(this.getClass().getSimpleName());
    }
}
