/*
 * Describes one protocol alert to report: event type, error type and URI, with an optional text
 * payload. It also packs those three numbers into one long key, which groups repeats of the same
 * alert.
 */
package com.yy.sdk.alert;

/**
 * AlertEvent.java: 对应一个上报事件的数据结构
 */
public class AlertEvent {
    public static final int EVENT_TYPE_MI_LINKD_EVENT = 0xC;
    public static final int EVENT_TYPE_MI_HTTP_EVENT = 0xD;

    // 错误类型
    public static final int EVENT_ERROR_MISSED_ACK = 1; // 没有回包
    public static final int EVENT_ERROR_OTHER = 2; // 其他错误
    public static final int EVENT_ERROR_CONNECT_LBS_FAIL = 3; // 连接lbs出错
    public static final int EVENT_ERROR_CONNECT_LINKD_FAIL = 4; // 连接linkd失败

    public final int mEventType; // 事件类型
    public final int mErrorType; // 错误类型，missed_ack是1
    public final int mUri; // 错误uri
    public String mPayload;

    public AlertEvent(int eventType, int errorType, int uri) {
        mEventType = eventType;
        mErrorType = errorType;
        mUri = uri;
    }

    /**
     * Stores the error code as its decimal text in mPayload; the three-argument constructor leaves
     * mPayload null.
     */
    public AlertEvent(int eventType, int errorType, int uri, int errorCode) {
        mEventType = eventType;
        mErrorType = errorType;
        mUri = uri;
        mPayload = String.valueOf(errorCode);
    }

    /**
     * Bits 48-63 hold the low 16 bits of the event type, bits 32-47 the low 16 bits of the error
     * type and bits 0-31 the URI, masked so a negative URI cannot sign-extend over the others;
     * e.g. type 0xC, error 1, URI 0x1234 gives 0x000C000100001234.
     */
    public long getAlertEventKey() {
        return (mEventType & 0xffffL) << 48 | (mErrorType & 0xffffL) << 32 | (mUri & 0xffff_ffffL);
    }
}
