/*
 * Shows short messages to the user, either as a Toast on the main thread or by starting
 * ToastActivity with the text in an intent extra. Every method does nothing when the context is
 * null.
 */
package com.miui.voip.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.miui.log.Log;
import com.miui.voiptalk.activity.ToastActivity;

public class ToastUtils {
    public static final String EXTRA_TOAST_MSG = "extra_toast_msg";

    public static void showToast(final Context activity, int resId){
        if(activity!=null){
            // Resolves the resource id to its text and passes it to the String overload.
            showToast(activity, activity.getResources().getString(resId));
        }
    }

    public static void showToast(final Context activity, final String tips){
        if(activity!=null){
            // Going through postOnUI lets callers on any thread show a toast. Any exception from
            // building or showing it is only logged at verbose level.
            ThreadUtils.postOnUI(new Runnable(){
                @Override
                public void run() {
                    try{
                        Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e){
                        Log.v("ToastUtils", e.getMessage());
                    }
                }
            });
        }
    }

    public static void showToastActivity(Context context, int resId){
        if(context!=null){
            showToastActivity(context, context.getResources().getString(resId));
        }
    }

    public static void showToastActivity(Context context, String tips){
        if(context!=null){
            Intent intent = new Intent(context, ToastActivity.class);
            intent.putExtra(EXTRA_TOAST_MSG, tips);
            // NEW_TASK lets this start an activity from a context that is not an Activity, such as
            // the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
