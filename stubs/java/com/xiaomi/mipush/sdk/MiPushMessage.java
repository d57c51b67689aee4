/*
 * Copies four string extras once, when it is built; toString leaves out the content.
 */
package com.xiaomi.mipush.sdk;

import android.content.Intent;

/**
 * Stand-in for the Xiaomi push SDK's MiPushMessage: one pushed message, as PushMessageReceiver
 * reads it from the broadcast's extras.
 */
public class MiPushMessage {
    private final String mMessageId;
    private final String mTitle;
    private final String mDescription;
    private final String mContent;

    MiPushMessage(Intent intent) {
        mMessageId = intent.getStringExtra(PushMessageReceiver.EXTRA_MESSAGE_ID);
        mTitle = intent.getStringExtra(PushMessageReceiver.EXTRA_TITLE);
        mDescription = intent.getStringExtra(PushMessageReceiver.EXTRA_DESCRIPTION);
        mContent = intent.getStringExtra(PushMessageReceiver.EXTRA_CONTENT);
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getContent() {
        return mContent;
    }

    @Override
    public String toString() {
        return "messageId: " + mMessageId + " title: " + mTitle + " description: " + mDescription;
    }
}
