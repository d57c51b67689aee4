/*
 * Sends every log call to Android's verbose log under a tag that setTag can change, and ignores
 * the level argument.
 */
package com.miui.log;

public class DefaultAndroidLogger implements LoggerInterface {
    private String mTag = "MiuiVoip";

    @Override
    public void setTag(String tag) {
        this.mTag = tag;
    }

    @Override
    public void log(int level, String content) {
        android.util.Log.v(mTag, content);
    }

    @Override
    public void log(int level, String content, Throwable t) {
        android.util.Log.v(mTag, content, t);        
    }
}
