/*
 * Shows the user agreement page in a WebView, using a URL built from the current locale, and falls
 * back to an error dialog when no network is active. WebView page-start and page-finish callbacks
 * show and dismiss a loading dialog, and progress reaching 100 also dismisses it. Dialogs are
 * shown as DialogFragments only while instance state is not saved; a dialog requested in between
 * stays in mDialog and is shown from onPostResume. After the first page, links open in an external
 * viewer on provisioned devices, and Back walks the WebView history before leaving.
 */
package com.miui.voiptalk.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miui.voip.R;
import com.miui.voip.utils.DebugUtils;

import miui.app.Activity;
import miui.app.AlertDialog;
import miui.app.ProgressDialog;

public class LicenseActivity extends Activity {

    /**
     * The single %s is filled with the current configuration locale's toString(), for example
     * en_US.
     */
    private static final String URL_PRIVACY_POLICY = "https://api.callservice.example/voip/protocol?lang=%s";
    private WebView mWebView;
    private String mUrl;
    private String mTitle;
    private DialogFragment mDialog;
    /**
     * True between onSaveInstanceState and onPostResume; showDialog waits during that span, since
     * fragment transactions then would fail.
     */
    private boolean mIsStateSaved;
    /**
     * Combined with the dialog type in showLoadingDialog so that a second loading dialog is not
     * stacked on one already showing.
     */
    private boolean mIsDialogShowing;
    private String mCachePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);
        mWebView = (WebView)findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                if (progress == 100) {
                    dismissLoadingDialog();
                }
            }
        });
        String language = getResources().getConfiguration().locale.toString();
        mUrl = String.format(URL_PRIVACY_POLICY, language);
        mTitle = getResources().getString(R.string.user_agreement);
        mIsStateSaved = false;
        mDialog = null;
        // Without an active network the page is not requested; an empty mCachePath leads straight
        // to the error dialog.
        if (isConnectivityActive()) {
            mWebView.loadUrl(mUrl);
        } else {
            if (TextUtils.isEmpty(mCachePath)) {
                onReceivedError();
            } else {
                mWebView.loadUrl(mCachePath);
            }
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
        }
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // show the pending dialog once the state is no longer saved
        mIsStateSaved = false;
        // A dialog requested while state was saved is still held in mDialog and is shown now;
        // dismissLoadingDialog nulls mDialog, so a dismissed loading dialog is not revived.
        if (mDialog != null) {
            showDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mIsStateSaved = true;
    }

    private void showDialog() {
        if (!mIsStateSaved && !mIsDialogShowing) {
            // If the fragment manager throws IllegalStateException, mIsDialogShowing stays false,
            // so a later call can try again.
            try {
                mDialog.show(getFragmentManager(), null);
                mIsDialogShowing = true;
            } catch (IllegalStateException e) {

            }
        }
    }

    private void showLoadingDialog() {
        if (mIsDialogShowing && mDialog instanceof LoadingDialogFragment) {
            return;
        }
        mDialog = new LoadingDialogFragment();
        showDialog();
    }

    private void dismissLoadingDialog() {
        // isAdded() keeps an unattached fragment from being dismissed. mDialog is cleared in every
        // case, which also drops any pending dialog.
        if (mDialog != null && mIsDialogShowing && mDialog.isAdded()) {
            mDialog.dismissAllowingStateLoss();
            mIsDialogShowing = false;
        }
        mDialog = null;
    }

    private void showHostErrDialog() {
        mDialog = new HostErrDialogFragment();
        showDialog();
    }

    private boolean isDeviceProvisioned() {
        // Settings.Secure is read with a default of 0, so a missing value counts as not
        // provisioned.
        int isDeviceProvisioned = Settings.Secure.getInt(
                getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        return isDeviceProvisioned != 0;
    }

    private boolean isConnectivityActive() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any non-null active network counts, whether or not it is connected.
        return  cm != null && cm.getActiveNetworkInfo() != null;
    }

    private void onReceivedError() {
        mWebView.setVisibility(View.GONE);
        // Must run before showHostErrDialog because it nulls mDialog; in the other order the error
        // dialog just created would be dropped.
        dismissLoadingDialog();
        showHostErrDialog();
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        private boolean mHasLoadFirstPage;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overrideUrlLoading = false;
            // The first URL request is let through to the WebView and marks the first page as
            // loaded. Later requests load in place on unprovisioned devices. Otherwise they go to
            // an external ACTION_VIEW activity, and a missing handler is ignored.
            if (!isDeviceProvisioned() && mHasLoadFirstPage) {
                view.loadUrl(url);
            } else if (mHasLoadFirstPage) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                overrideUrlLoading = true;
            } else {
                mHasLoadFirstPage = true;
            }
            return  overrideUrlLoading;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoadingDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissLoadingDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

        }

    };

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // The action bar home button closes the screen instead of walking back through web
        // history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugUtils.watch(this);
    }

    public static class LoadingDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return progressDialog;
        }
    }

    // Public and static, or the fragment manager refuses to show it (it must be recreatable).
    public static class HostErrDialogFragment extends DialogFragment {
        private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming and cancelling the error dialog both finish the activity, since there
                // is no page to show.
                getActivity().finish();
            }
        };

        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // mUrl and mTitle are read straight from the host, so this fragment works only inside
            // a LicenseActivity; the URL is formatted into the message string.
            LicenseActivity activity = (LicenseActivity) getActivity();
            String msg = String.format(activity.getString(R.string.license_host_unreachable), activity.mUrl);
            builder.setMessage(msg)
                    .setTitle(activity.mTitle)
                    .setPositiveButton(android.R.string.ok, mOnClickListener);
            return builder.create();
        }
    }

}
