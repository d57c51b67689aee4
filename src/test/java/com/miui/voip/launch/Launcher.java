package com.miui.voip.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** `mvn -q test-compile exec:java`: runs the app under Robolectric as a person would open it. */
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("launch FAILED: " + failure.getTrace());
        }
        // Robolectric's main thread is not a daemon: exit, or exec:java would wait forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
