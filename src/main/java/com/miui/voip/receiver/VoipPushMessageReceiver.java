/*
 * Receives MiPush pass-through messages and parses their JSON content into a PushMsg. For three
 * message types it decides whether to show a notification built from the push title, description
 * and message id. Activation prompts appear only while VoIP is not activated. View-users prompts,
 * and view-URL prompts for activated payloads, require VoIP enabled and at least five entries in
 * UserManager. They also require a payload flag to match whether this month has any calls. Each
 * parsed message is reported to analytics before its type is checked, and any exception while
 * parsing or handling is logged and swallowed.
 */
package com.miui.voip.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.miui.log.Log;
import com.miui.voip.base.GlobalManager;
import com.miui.voip.manager.AnalyticsManager;
import com.miui.voip.manager.UserManager;
import com.miui.voip.utils.MiuiVoipSettings;
import com.miui.voip.utils.ThreadUtils;
import com.miui.voip.utils.VoipUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class VoipPushMessageReceiver extends PushMessageReceiver {
    private static final String TAG = VoipPushMessageReceiver.class.getSimpleName();

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.i(TAG, "onCommandResult: " + message);
    }


    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        Log.i(TAG, "onReceiveMessage: " + message.getContent() + "  " + message);
        // Catches everything, so malformed JSON or a failure in any manager is logged and the push
        // is dropped instead of escaping the receiver.
        try{
            PushMsg msg = fromJson(message.getContent());
            if(msg != null){
                String title = message.getTitle();
                String desc = message.getDescription();
                String messageId = message.getMessageId();
                Log.i(TAG, "onReceiveMessage title: " + title);
                Log.i(TAG, "onReceiveMessage desc: " + desc);
                Log.i(TAG, "onReceiveMessage pushMessage: " + msg);

                // Reported for every message that parses, including types that processMessage
                // ignores.
                AnalyticsManager.COMMAND.doReportPushMsg(message.getContent());
                processMessage(title, desc, messageId, msg);
            }else{
                Log.e("TAG", "pushMsg is null");
            }
        }catch (Exception e){
            Log.e("TAG", "onReceiveMessage", e);
        }

    }

    /**
     * A type matching none of the MsgType values falls through every branch and shows nothing.
     */
    private void processMessage(String title, String desc, String messageId, PushMsg msg){
        if(MsgType.ACTIVATE_VOIP.equals(msg.type)){
            if(!MiuiVoipSettings.isVoipActivated()){
                GlobalManager.getNotificationMgr().showActivateRouterNotification(title, desc, messageId);
            }
        }else if(MsgType.VIEW_USERS.equals(msg.type)){
            if(MiuiVoipSettings.isVoipEnabled()
                    && UserManager.getInstance().getCount() >= 5){
                // The monthly call count is read on a worker thread here, while VIEW_URL reads it
                // on the calling thread. The runnable captures msg, title, desc and messageId.
                ThreadUtils.postOnWorker(new Runnable() {
                    @Override
                    public void run() {
                        // Boolean.valueOf yields true only for "true" in any letter case, so a
                        // missing or other value counts as false.
                        boolean calledViewUsers = Boolean.valueOf(msg.called).booleanValue();
                        long call_times_month = VoipUtils.getCallTimesMonth();

                        Log.i(TAG, "call_times_month: " + call_times_month);

                        // Shows the notice only when the flag matches whether calls happened this
                        // month. For example, called "true" with 3 calls shows it, "true" with 0
                        // calls does not, and "false" with 0 calls shows it.
                        if (calledViewUsers && call_times_month > 0) {
                            GlobalManager.getNotificationMgr().showActivateRouterNotification(title, desc, messageId);
                        } else if (!calledViewUsers && call_times_month <= 0) {
                            GlobalManager.getNotificationMgr().showActivateRouterNotification(title, desc, messageId);
                        }
                    }
                });


            }
        }
        else if(MsgType.VIEW_URL.equals(msg.type)){
            if(!TextUtils.isEmpty(msg.url)){
                boolean activated = Boolean.valueOf(msg.activated).booleanValue();

                //已经激活Voip
                if(activated && MiuiVoipSettings.isVoipEnabled() && UserManager.getInstance().getCount() >= 5){
                    boolean calledViewUrl = Boolean.valueOf(msg.called).booleanValue();
                    long call_times_month = VoipUtils.getCallTimesMonth();

                    Log.i(TAG, "call_times_month: " + call_times_month);

                    if (calledViewUrl && call_times_month > 0) {
                        GlobalManager.getNotificationMgr().showViewUrlNotification(title, desc, messageId, msg.url);
                    } else if (!calledViewUrl && call_times_month <= 0) {
                        GlobalManager.getNotificationMgr().showViewUrlNotification(title, desc, messageId, msg.url);
                    }
                }else if(!activated){ //未激活VoIP
                    GlobalManager.getNotificationMgr().showViewUrlNotification(title, desc, messageId, msg.url);
                }

            }
        }

    }

    /**
     * Gson returns null for null content, which onReceiveMessage logs and drops. Malformed JSON
     * throws and is caught there.
     */
    PushMsg fromJson(String json){
        return new Gson().fromJson(json, PushMsg.class);
    }

    //传递消息格式
    class PushMsg{
        /**
         * Every field is kept as text from the JSON. activated and called hold boolean words read
         * with Boolean.valueOf.
         */
        String type;
        String activated;
        String called;
        String url;

        public String getCalled() {
            return called;
        }

        public void setCalled(String called) {
            this.called = called;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getActivated() {
            return activated;
        }

        public void setActivated(String activated) {
            this.activated = activated;
        }

        @Override
        public String toString() {
            return "type: " + type + " activated: " + activated +
                    " called : " + called + " url : "+ url;
        }
    }

    /**
     * Matched against PushMsg.type with equals, so case and spelling must be exact.
     */
    public interface MsgType{
        String ACTIVATE_VOIP = "activate_voip";
        String VIEW_USERS = "view_users";
        String VIEW_URL = "view_url";
    }

}
