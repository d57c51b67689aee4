/*
 * Logger contract: a settable tag and text logged at an integer level, optionally with a
 * throwable.
 */
package com.miui.log;

public interface LoggerInterface {
    public void setTag(String tag);
    public void log(int lever,String content);
    public void log(int lever,String content, Throwable t);
}
