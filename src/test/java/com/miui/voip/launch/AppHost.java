package com.miui.voip.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.providers.calllog.CallLogStandInProvider;
import com.android.providers.contacts.ContactsStandInProvider;
import com.miui.firewall.FirewallStandInProvider;
import com.miui.voip.R;
import com.yy.sdk.lbs.LbsLinkManager;
import com.yy.sdk.standin.AlertCollector;
import com.yy.sdk.standin.StandInServer;
import com.yy.sdk.util.HttpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the Android host's part for the launcher and the tests, and no more: the network, the
 * stand-in server that the SDK reaches, the UI process's start, and the launcher's tap.
 */
public class AppHost {
    /** The stand-in peer user's number. */
    public static final long PEER_NUMBER = 13900139000L;

    private static StandInServer sServer;
    private static AlertCollector sAlerts;

    /**
     * Starts the stand-in LBS/linkd server and the alert collector and points the SDK at them; call
     * before the app starts.
     */
    public static StandInServer startServer() throws Exception {
        if (sServer == null) {
            sServer = new StandInServer(0, PEER_NUMBER);
            System.setProperty(LbsLinkManager.LBS_ADDRESS_PROPERTY, sServer.getAddress());
            sAlerts = new AlertCollector();
            System.setProperty(HttpUtils.ALERT_URL_PROPERTY, sAlerts.getUrl());
        }
        return sServer;
    }

    /** The alert collector that startServer started. */
    public static AlertCollector alerts() {
        return sAlerts;
    }

    public static void stopServer() throws Exception {
        if (sServer != null) {
            sServer.close();
            sServer = null;
            sAlerts.close();
        }
    }

    /** The phone is on wifi. */
    public static void connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Robolectric has created VoipApp from the manifest and started it in the main process's role;
     * this starts it again as the UI process (the name ending in R.string.process_ui), as Android
     * starts the app's second process.
     */
    public static void startUiProcess() {
        startUiRole();
        idle();
    }

    /** The UI process's start, as Android runs it before the first of its components. */
    static void startUiRole() {
        Application app = app();
        setProcessName(app.getPackageName() + app.getString(R.string.process_ui));
        app.onCreate();
    }

    private static void setProcessName(String name) {
        ShadowApplication.setProcessName(name);
        ShadowProcess.setProcessName(name);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                name, android.os.Process.myPid(), new String[] {app().getPackageName()})));
    }

    /** Taps the app's icon: opens the MAIN/LAUNCHER activity, then each screen it starts. */
    public static Activity openLauncher() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app(), info.activityInfo.name);
        return open(intent);
    }

    /** Opens the activity of the intent, then follows the screens it starts while it finishes. */
    public static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        idle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        while (next != null && activity.isFinishing() && next.getComponent() != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            idle();
            next = shadowOf(app()).getNextStartedActivity();
        }
        return activity;
    }

    /** What the screen shows: the activity, its title and each visible text and button. */
    public static List<String> describe(Activity activity) {
        List<String> lines = new ArrayList<>();
        lines.add("activity: " + activity.getClass().getName());
        lines.add("title: " + activity.getTitle());
        describe(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add((view instanceof Button ? "  button " : "  text ") + '"' + ((TextView) view).getText() + '"'
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    /** Runs what the main looper has due, letting the app's background threads answer first. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** This phone's number, the SIM's in slot 0. */
    public static final String MY_NUMBER = "+8613800138000";

    /**
     * A SIM with this number is in the slot (0 or 1), with its subscription (id slot + 1); the
     * phone has at least slot + 1 slots.
     */
    public static void insertSim(int slot, String number) {
        TelephonyManager phone = app().getSystemService(TelephonyManager.class);
        if (phone.getPhoneCount() <= slot) {
            shadowOf(phone).setPhoneCount(slot + 1);
        }
        shadowOf(phone).setSimState(slot, TelephonyManager.SIM_STATE_READY);
        if (slot == 0) {
            shadowOf(phone).setLine1Number(number);
        }
        SubscriptionManager subscriptions = app().getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (SubscriptionInfo info : subscriptions.getActiveSubscriptionInfoList()) {
            if (info.getSimSlotIndex() != slot) {
                infos.add(info);
            }
        }
        infos.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(slot + 1)
                .setSimSlotIndex(slot).setNumber(number).setCountryIso("cn").buildSubscriptionInfo());
        shadowOf(subscriptions).setActiveSubscriptionInfoList(infos);
    }

    /** Adds a contact with this mobile number to the phone's contacts; returns its id. */
    public static long addContact(String name, String number) {
        ContactsStandInProvider contacts =
                (ContactsStandInProvider) ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI);
        if (contacts == null) {
            contacts = Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        }
        return contacts.addContact(name, false, number);
    }

    /** Runs the main looper until the condition holds, while the app's threads and the server work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            passTime(Duration.ofMillis(10));
        }
    }

    /**
     * Lets this much time pass on the app's clock, in short steps, while the app's threads and the
     * server work; due alarms fire and started services get their intents, as on Android.
     */
    public static void passTime(Duration time) throws Exception {
        for (long left = time.toMillis(); left > 0; left -= 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 500)));
            ((HostedVoipApp) app()).deliverStartedServices();
            Thread.sleep(10);
        }
    }

    /**
     * The phone as the app finds it at its start: up for some minutes (Robolectric's clock starts
     * near 0), its alarms fire when due, and with one SIM, with this phone's number.
     */
    public static void bootPhone() {
        long upTime = Duration.ofMinutes(5).toMillis();
        if (SystemClock.uptimeMillis() < upTime) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(upTime - SystemClock.uptimeMillis()));
        }
        ShadowAlarmManager.setAutoSchedule(true);
        insertSim(0, MY_NUMBER);
    }

    /** The phone's call log and its firewall app, whose providers the app reads and writes. */
    public static void installPhoneProviders() {
        if (ShadowContentResolver.getProvider(CallLog.CONTENT_URI) == null) {
            Robolectric.setupContentProvider(CallLogStandInProvider.class, CallLog.AUTHORITY);
            Robolectric.setupContentProvider(FirewallStandInProvider.class, "firewall");
        }
    }
}
