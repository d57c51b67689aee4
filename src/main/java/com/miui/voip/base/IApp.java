/*
 * Per-process application lifecycle hooks, each given the app delegate.
 */
package com.miui.voip.base;

import miui.external.ApplicationDelegate;

public interface IApp {

    void onCreate(ApplicationDelegate applicationDelegate);

    void onTerminate(ApplicationDelegate applicationDelegate);
}
