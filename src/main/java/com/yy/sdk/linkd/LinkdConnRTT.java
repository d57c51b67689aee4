/*
 * Measures round-trip time by storing ping request timestamps keyed by sequence id and matching
 * each response to its request. Each positive difference becomes a sample in a three-sample moving
 * average. A sequence id of 0 is ignored on both sides. Pending requests are capped, and the
 * oldest is dropped first.
 */
package com.yy.sdk.linkd;

import com.yy.sdk.util.Log;

import java.util.ArrayList;

class LinkdConnRTT {
    private static final String TAG = "lorlator-linkd";

    /**
     * A ring buffer of the last mAvgSize values with a running sum. Integer division truncates the
     * average.
     */
    private static class IntAverage {
        private int[] mHistory;
        private int mAvgSize;
        private int mSum;
        private int mPos;
        private boolean mFull;
        private int mAvg;

        public IntAverage(int size) {
            super();
            mAvgSize = size;
            mHistory = new int[size];
        }

        public int avg() {
            return mAvg;
        }

        public void push(int val) {
            if (mFull) {
                mSum -= mHistory[mPos];
            }
            mHistory[mPos] = val;
            mSum += val;
            mPos = (mPos + 1) % mAvgSize;
            if (! mFull && 0 == mPos) {
                mFull = true;
            }
            // Before the buffer fills, the average is taken over the samples so far. Trace:
            // pushing 30 then 60 gives 45. Pushing 90 wraps mPos to 0, sets full, and gives 60.
            // Pushing 120 then subtracts the 30 it overwrites, giving 270/3 = 90.
            if (mFull) {
                mAvg = mSum / mAvgSize;
            } else {
                mAvg = mSum / mPos;
            }
        }
    }

    private static final int AVG_SIZE = 3;
    private final IntAverage mIntAverage = new IntAverage(AVG_SIZE);
    private final ArrayList<Integer> mRequestSeqIds = new ArrayList<Integer>();
    private final ArrayList<Integer> mRequestTimes = new ArrayList<Integer>();

    public LinkdConnRTT() {
    }

    public synchronized void addPingReq(int seqId, int ts) {
        if (0 == seqId) {
            return;
        }

        // The check runs before the add, so at most AVG_SIZE + 1 = 4 requests stay pending. At
        // size 4, one is removed and one is added.
        if (mRequestSeqIds.size() > AVG_SIZE) {
            mRequestSeqIds.remove(0);
            mRequestTimes.remove(0);
        }
        mRequestSeqIds.add(seqId);
        mRequestTimes.add(ts);
    }

    public synchronized void addPingRes(int seqId, int ts) {
        if (0 == seqId) {
            return;
        }

        // indexOf boxes seqId and searches by value. remove(int) on both lists removes by
        // position, which keeps the two parallel lists aligned. A response with no matching
        // request is ignored.
        int index = mRequestSeqIds.indexOf(seqId);
        if (index >= 0) {
            mRequestSeqIds.remove(index);
            int duringTs = ts - mRequestTimes.remove(index);
            // Durations of zero or less are dropped, so they never lower the average.
            if (duringTs > 0) {
                mIntAverage.push(duringTs);
                if (Log.IS_OPEN_ALL) {
                    Log.v(TAG, "ping ts=" + duringTs + " avgTs=" + mIntAverage.avg());
                }
            }
        }
    }

    public int getRTT() {
        return mIntAverage.avg();
    }
}
