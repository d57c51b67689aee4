/*
 * Filters repeated incoming messages in two independent ways, each under its own lock. Per URI,
 * once addDuplicateCheck has registered it, isDuplicateMsg keeps a bounded oldest-first list of
 * uid/seq pairs and reports a pair it has already seen; for an unregistered URI it always returns
 * false. Separately, addSeqByUid remembers the last accepted sequence for each uid and rejects a
 * sequence slightly behind it.
 */
package com.yy.sdk.protocol;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.yy.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DuplicateCleaner {

	final SparseArray<SeqRecorder> mSeqRecorder = new SparseArray<SeqRecorder>();
	final SparseIntArray mMaxSeqByUids = new SparseIntArray();

	/**
	 * Calling this again with a smaller limit trims the oldest entries: with 120 recorded and a
	 * limit of 100, the first 20 are removed.
	 */
	public void addDuplicateCheck(int uri, int maxlimit) {
		synchronized (mSeqRecorder) {
			SeqRecorder rec = mSeqRecorder.get(uri);
			if (null == rec) {
				rec = new SeqRecorder();
				rec.capacity = maxlimit;
				mSeqRecorder.put(uri, rec);
			}
			rec.capacity = maxlimit;
			int xs = rec.uidSeqArray.size() - maxlimit;
			while (xs > 0) {
				rec.uidSeqArray.remove(0);
				xs--;
			}
		}
	}

	public boolean addSeqByUid(int uid, int seq) {
		synchronized (mMaxSeqByUids) {
			boolean found = mMaxSeqByUids.indexOfKey(uid) >= 0;
			if (found) {
				int curMaxSeq = mMaxSeqByUids.get(uid);
				// Once more than 50 uids are tracked the whole map is cleared, but the current
				// check still uses the curMaxSeq already read.
				if (mMaxSeqByUids.size() > 50) {
					mMaxSeqByUids.clear();
				}
				int offset = curMaxSeq - seq;
				// Only sequences 1 to 9 behind the stored one are rejected: with 105 stored, 100
				// is rejected, while 90 and 106 are accepted.
				if (offset > 0 && Math.abs(offset) < 10) {
					Log.e("lorlator-call", "addSeqByUid recv uid = " + uid + ", curMaxSeq = " + curMaxSeq + ", seq = " + seq);
					return false;
				}

			}
			// Stores the latest accepted sequence, so an accepted older one (90 after 105)
			// replaces the larger value.
			mMaxSeqByUids.put(uid, seq);
		}
		return true;
	}

	public void resetMaxSeqByUid(int uid) {
		synchronized (mMaxSeqByUids) {
			mMaxSeqByUids.delete(uid);
		}
	}

	public boolean isDuplicateMsg(int uri, int seq, int uid) {
		synchronized (mSeqRecorder) {
			// The uid goes in the upper 32 bits, and the seq is zero-extended so that a negative
			// seq cannot overwrite them.
			long uidSeq = (((long)uid << 32) | (seq & 0xFFFFFFFFL));
			boolean dup = false;
			SeqRecorder rec = mSeqRecorder.get(uri);
			if (null == rec) { // not found, not recorder, not duplicate
				dup = false;
			} else if (rec.uidSeqArray.contains(uidSeq)) { // found, is duplicate
				dup = true;
			} else if (rec.uidSeqArray.size() >= rec.capacity) {
				// When the list is full, the oldest pair is evicted before the new one is added.
				rec.uidSeqArray.remove(0); // remove first seq recorder.
			}
			if (!dup && null != rec) { // add to recorder.
				rec.uidSeqArray.add(uidSeq);
			}
			return dup;
		}
	}
	
	public void resetDuplicateMsgSeq(int uri, int seq, int uid) {
		synchronized (mSeqRecorder) {
			SeqRecorder rec = mSeqRecorder.get(uri);
			if (null != rec) { // found
				long uidSeq = (((long)uid << 32) | (seq & 0xFFFFFFFFL));
				// The long boxes to Long, so this calls remove(Object) and deletes a matching
				// pair, not an index.
				rec.uidSeqArray.remove(uidSeq);
			}
		}
	}
	
	static class SeqRecorder {
		int capacity = 100;
		List<Long> uidSeqArray = new ArrayList<Long>();
	}
}
