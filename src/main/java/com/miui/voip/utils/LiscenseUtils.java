/*
 * Fills a TextView with the provision text and makes part of it clickable. The clickable part runs
 * from where the user-agreement string occurs inside the provision string to the end. A tap fires
 * an implicit intent with the VOIP_LICENSE action from a softly held context.
 */
package com.miui.voip.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.miui.voip.R;
import com.miui.voip.base.GlobalManager;

import java.lang.ref.SoftReference;

public class LiscenseUtils {
    public static void setLicense(Context context, TextView tv) {
        String mx = GlobalManager.getString(R.string.mx_dspt_provision);
        String youneeds = GlobalManager.getString(R.string.user_agreement);

        SpannableStringBuilder style = new SpannableStringBuilder();
        //设置文字
        style.append(mx);
        //设置部分文字点击事件
        ClickableSpan clickableSpan = new IntentSpan(context);
        // The user-agreement string must occur inside the provision string. Otherwise indexOf
        // returns -1, and setSpan rejects the negative start.
        style.setSpan(clickableSpan, mx.indexOf(youneeds), mx.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        tv.setText(style);
        // Make the link clickable
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    static class IntentSpan extends ClickableSpan {

        /**
         * A SoftReference can be cleared under memory pressure. In that case onClick starts
         * nothing.
         */
        SoftReference<Context> mContext;

        public IntentSpan(Context context) {
            mContext = new SoftReference<Context>(context);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true); // 显示超链接的下划线
        }

        @Override
        public void onClick(View widget) {
            // Resolved by action alone, so whichever activity declares this action handles it.
            Intent i = new Intent("com.miui.voip.action.VOIP_LICENSE");
            if (mContext.get() != null) {
                mContext.get().startActivity(i);
            }
        }

    }
}
