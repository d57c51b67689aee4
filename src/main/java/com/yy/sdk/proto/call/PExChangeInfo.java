/*
 * Message with URI 8136 carrying two uids, a timestamp and an int-keyed map of strings. On the
 * wire the map is a count followed by entries of int key, one separator byte and an IProtoHelper
 * string, and size() adds up the same pieces so that it matches marshall().
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PExChangeInfo implements Marshallable {
    public static final int mUri = 8136;
    public Map<Integer, String> mExChangeInfo;
    public int mSrcUid;
    public int mTarUid;
    public int mTimestamp;

    /**
     * Prints only the two uids and leaves out the timestamp and the map.
     */
    public String toString() {
        String result = "";
        return ((result + "mSrcUid:" + this.mSrcUid) + " mTarUid:" + this.mTarUid);
    }

    public int size() {
        // 16 covers the three header ints plus the map count. Each entry adds 5 (the int key and
        // the separator) plus its string size, so a one-entry map whose string takes s bytes gives
        // 21 + s.
        int size = 16;
        if (!(this.mExChangeInfo == null || this.mExChangeInfo.size() <= 0)) {
            Iterator<Integer> it = this.mExChangeInfo.keySet().iterator();
            while (it.hasNext()) {
                int key = ((Integer) it.next()).intValue();
                size = (size + 5) + IProtoHelper.calcMarshallSize((String) this.mExChangeInfo.get(Integer.valueOf(key)));
            }
        }
        return size;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mSrcUid);
        out.putInt(this.mTarUid);
        out.putInt(this.mTimestamp);
        // A null map is written the same way as an empty one, as count 0, matching the 16 bytes
        // that size() reports in both cases.
        if (this.mExChangeInfo == null || this.mExChangeInfo.size() <= 0) {
            out.putInt(0);
        } else {
            out.putInt(this.mExChangeInfo.size());
            Iterator<Integer> it = this.mExChangeInfo.keySet().iterator();
            while (it.hasNext()) {
                int key = ((Integer) it.next()).intValue();
                out.putInt(key);
                // '=' separator between key and value
                out.put((byte) 61);
                IProtoHelper.marshall(out, (String) this.mExChangeInfo.get(Integer.valueOf(key)));
            }
        }
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mSrcUid = in.getInt();
            this.mTarUid = in.getInt();
            this.mTimestamp = in.getInt();
            // A fresh HashMap replaces any existing map. A zero or negative count leaves it empty,
            // and a repeated key keeps the last value read.
            this.mExChangeInfo = new HashMap();
            int mapSize = in.getInt();
            for (int i = 0; i < mapSize; i++) {
                int key = in.getInt();
                // The separator byte is consumed without its value being checked.
                in.get();
                this.mExChangeInfo.put(Integer.valueOf(key), IProtoHelper.unMarshallShortString(in));
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
