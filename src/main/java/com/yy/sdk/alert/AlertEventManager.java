/*
 * Collects protocol alert events and batches them into one report request sent over the linkd
 * connection, no sooner than 30 seconds after the previous send. addAlertEvent hands each event to
 * the Daemon handler, where one map keeps the latest event per key and a second map counts its
 * repeats. Each arrival re-posts a single delayed report task aimed at 30 seconds after the last
 * send. That task turns every counted key into an EventInfo, clears those keys and sends the
 * batch, but only while linkd is connected. Both maps are touched only from tasks running on that
 * handler.
 */
package com.yy.sdk.alert;

import android.os.Handler;
import android.os.SystemClock;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.protocol.alert.EventInfo;
import com.yy.sdk.protocol.alert.PCS_ClientAlertReportReq;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AlertEventManager.java: 协议事件上报，每隔30秒上报一次, 一个周期内同一个事件只上报一次
 */
public class AlertEventManager {
    private static final String TAG = "lorlator-alert";
    /**
     * With a limit of 1, any key present in the count map already qualifies both for triggering
     * and for reporting.
     */
    private static final int ALERT_LIMIT = 1; // 同一个类型告警的上报阀值
    private static final int REPORT_ALERT_INTERVAL = 30 * 1000;

    private final LinkdManager mLinkdManager;
    private final YYConfig mConfig;
    private final Handler mHandler;

    /**
     * Latest event per key; a later event with the same key replaces the earlier one, so only its
     * payload is reported.
     */
    private final Map<Long, AlertEvent> mCacheAlertEvent = new HashMap<>();
    /**
     * Number of events seen per key since that key was last reported; the count becomes the
     * report's description.
     */
    private final Map<Long, Integer> mAlertEventCount = new HashMap<>();
    /**
     * Elapsed-realtime millisecond of the last send; it is 0 before any send, which makes the
     * first delay 0 once the device has been up 30 seconds.
     */
    private long mLastReportTime;

    public AlertEventManager(LinkdManager linkdManager, YYConfig config) {
        mLinkdManager = linkdManager;
        mConfig = config;
        mHandler = Daemon.handler();
    }

    /**
     * Only reports the linkd connection state, the same check the report task makes before
     * sending.
     */
    public boolean shouldReportAlert() {
        return mLinkdManager.isConnected();
    }

    /**
     * May be called from any thread; the work runs later on the Daemon handler, so the maps change
     * in arrival order on one thread.
     */
    public void addAlertEvent(final AlertEvent event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doAddAlertEventInCurrentThread(event);
            }
        });
    }

    private void doAddAlertEventInCurrentThread(AlertEvent event) {
        long eventKey = event.getAlertEventKey();

        // 缓存这个事件的详细信息
        mCacheAlertEvent.put(eventKey, event);

        // 增加这个事件的次数
        int eventCount = 0;
        if (mAlertEventCount.containsKey(eventKey)) {
            eventCount = mAlertEventCount.get(eventKey);
        }
        mAlertEventCount.put(eventKey, ++eventCount);

        Log.d(TAG, "addAlertEvent : eventKey = " + eventKey + ", eventCount = " + eventCount +
                ", mCacheAlertEvent.size = " + mCacheAlertEvent.size() +
                ", mAlertEventCount.size = " + mAlertEventCount.size());

        if (shouldTriggerAlert()) {
            doAlert();
        }
    }

    /**
     * True as soon as any key's count reaches ALERT_LIMIT; with an empty count map it returns
     * false and no report is scheduled.
     */
    private boolean shouldTriggerAlert() {
        boolean alert = false;
        for (Long eventKey : mAlertEventCount.keySet()) {
            int count = mAlertEventCount.get(eventKey);

            if (count >= ALERT_LIMIT) {
                alert = true;
                break;
            }
        }

        return alert;
    }

    /**
     * Keeps at most one pending report task; because the delay is measured from the last send,
     * re-posting on each event keeps the same target time rather than pushing it back.
     */
    private void doAlert() {
        // 先去掉之前的任务
        mHandler.removeCallbacks(mDoReportRunnable);

        // 再执行一个延时任务
        mHandler.postDelayed(mDoReportRunnable, getReportDelay());
    }

    private final Runnable mDoReportRunnable = new Runnable() {
        @Override
        public void run() {
            doReportProtocolAlertEvent();
        }
    };

    private long getReportDelay() {
        long now = SystemClock.elapsedRealtime();
        // Example: last send at 100000 ms and now 110000 ms gives 30000 - 10000 = 20000 ms; once
        // more than 30 seconds have passed the result is clamped to 0.
        return Math.max(0, REPORT_ALERT_INTERVAL - (now - mLastReportTime));
    }

    // 上报协议错误
    private void doReportProtocolAlertEvent() {
        // 上报所有协议错误
        if (mLinkdManager.isConnected()) {
            // When linkd is down nothing is built or cleared and no task is re-posted, so the
            // events wait in the maps until the next addAlertEvent schedules another attempt.
            List<EventInfo> eventInfos = buildEventInfos();

            if (eventInfos == null || eventInfos.isEmpty()) {
                // 如果数据为空，那么不要上传
                return;
            }

            PCS_ClientAlertReportReq req = genPcsClientAlertReportReq(eventInfos);
            Log.d(TAG, "PCS_ClientAlertReportReq req = " + req);
            mLinkdManager.send(IProtoHelper.protoToByteBuffer(533533, req));
            // Set only after a send; getReportDelay measures the next 30-second window from this
            // value.
            mLastReportTime = SystemClock.elapsedRealtime();
        }
    }

    private List<EventInfo> buildEventInfos() {
        List<EventInfo> eventInfos = new ArrayList<>();

        // 不管用什么线程触发的告警处理，都在这个类的线程里面处理
        Map<Long, AlertEvent> tempAlertEvent = new HashMap<>(mCacheAlertEvent);
        // Iterating the copies lets the loop remove reported keys from the live maps without a
        // ConcurrentModificationException.
        Map<Long, Integer> tempAlertEventCount = new HashMap<>(mAlertEventCount);

        for (Long eventKey : tempAlertEventCount.keySet()) {
            if (tempAlertEventCount.get(eventKey) >= ALERT_LIMIT) {
                // 本周期，这个原因的告警被上报了
                AlertEvent event = tempAlertEvent.get(eventKey);
                EventInfo eventInfo = new EventInfo();
                eventInfo.mEventType = event.mEventType;
                eventInfo.mEventError = event.mErrorType;
                eventInfo.mUri = event.mUri;
                // The description carries the repeat count as text, e.g. three identical events in
                // one window give "3".
                eventInfo.mEventDesc = String.valueOf(tempAlertEventCount.get(eventKey));
                eventInfo.mPayload = event.mPayload;
                eventInfos.add(eventInfo);
                // 清空数据
                mCacheAlertEvent.remove(eventKey);
                mAlertEventCount.remove(eventKey);
            }
        }

        return eventInfos;
    }

    /**
     * Wraps the batch with this client's app id and uid and a fresh sequence id from linkd;
     * platform and version are fixed values.
     */
    private PCS_ClientAlertReportReq genPcsClientAlertReportReq(List<EventInfo> eventInfos) {
        PCS_ClientAlertReportReq req = new PCS_ClientAlertReportReq();
        req.appId = mConfig.appId();
        req.uid = mConfig.uid();
        req.seqId = mLinkdManager.getNextSeqId();
        req.mEventInfo.addAll(eventInfos);
        req.platform = 2;
        req.version = String.valueOf(1);
        return req;
    }
}
