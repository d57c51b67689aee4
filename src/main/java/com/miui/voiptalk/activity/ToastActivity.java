package com.miui.voiptalk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.miui.voip.utils.ToastUtils;

/**
 * Has no UI of its own: it shows the toast that a service asked for (ToastUtils.showToastActivity,
 * extra_toast_msg) from the foreground, and finishes inside onCreate.
 */
public class ToastActivity extends BaseActivity {

    @Override
    protected String getTag() {
        return ToastActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String msg = getIntent().getStringExtra(ToastUtils.EXTRA_TOAST_MSG);
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
