/*
 * Drives the agreement screen through the hosted app. openAgreement taps the first clickable span
 * in the activation screen's description and checks that the started intent has the license
 * action. It then resolves that intent to an activity class and opens it. One test runs with Wi-Fi
 * connected and checks the page URL, the title and the loading dialog. The other clears the active
 * network and checks the unreachable-host dialog and that OK finishes the screen.
 */
package com.miui.voiptalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.launch.AppHost;
import com.miui.voip.launch.HostedAppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The activation screen's agreement link opens the agreement. */
public class LicenseActivityTest extends HostedAppTest {

    @Before
    public void startUi() {
        AppHost.startUiProcess();
    }

    /** Taps the agreement link on the turn-on screen and opens the screen it asks for. */
    private static Activity openAgreement() throws Exception {
        Activity activate = AppHost.openLauncher();
        TextView desc = (TextView) activate.findViewById(R.id.desc);
        Spanned text = (Spanned) desc.getText();
        // Only the first span is tapped, so the agreement link has to be the first clickable span
        // in the description.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(desc);
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("com.miui.voip.action.VOIP_LICENSE", intent.getAction());
        // The intent carries only an action, so it is resolved through the package manager and
        // given an explicit class before it is opened.
        ResolveInfo info = AppHost.app().getPackageManager().resolveActivity(intent, 0);
        return AppHost.open(intent.setClassName(AppHost.app(), info.activityInfo.name));
    }

    @Test
    public void onlineTheAgreementLoads() throws Exception {
        AppHost.connectWifi();
        Activity activity = openAgreement();
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The loaded URL must end with the language query built from the current locale; a locale
        // of zh_CN, for example, gives a URL ending in ?lang=zh_CN.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("?lang=" + activity.getResources()
                .getConfiguration().locale));
        assertEquals(activity.getString(R.string.user_agreement), activity.getActionBar().getTitle());

        // the page redirects once while it loads: its loading dialog closes when it finishes
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Two starts before one finish: the loading dialog shown after the first start must be the
        // same one that is closed after the second start and the finish.
        client.onPageStarted(webView, "https://api.callservice.example/a", null);
        AppHost.idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageStarted(webView, "https://api.callservice.example/b", null);
        client.onPageFinished(webView, "https://api.callservice.example/b");
        AppHost.idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void offlineTheHostUnreachableMessageShowsAndOkCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen shows the unreachable dialog rather than loading the
        // page.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity activity = openAgreement();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String url = "https://" + shadowOf(dialog).getMessage().toString().split("https://")[1].split(" ")[0];
        assertTrue(url.contains("?lang=" + activity.getResources().getConfiguration().locale));
        assertEquals(activity.getString(R.string.license_host_unreachable, url),
                shadowOf(dialog).getMessage().toString());
        // Pressing OK must finish the activity; idle lets the click's handling run before
        // isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }
}
