/*
 * Decodes a header of myUid, appId and seqId, in the same order PCS_AppGetUserInfoReq writes its
 * header. A map from Integer keys to AppUserInfoMap values follows. Only decoding is supported,
 * and a truncated buffer becomes InvalidProtocolData.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class PCS_AppGetUserInfoRes implements Marshallable {
    public static final int URI = 518941;
    public int appId;
    public int myUid;
    public int seqId;
    public HashMap<Integer, AppUserInfoMap> userInfos = new HashMap();

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The order must stay myUid, appId, seqId. All three are ints, so swapping reads would
            // mix the values without any error.
            this.myUid = in.getInt();
            this.appId = in.getInt();
            this.seqId = in.getInt();
            IProtoHelper.unMarshall(in, this.userInfos, Integer.class, AppUserInfoMap.class);
        } catch (BufferUnderflowException ex) {
            throw new InvalidProtocolData(ex);
        }
    }

    public String toString() {
        // Prints the whole map, and HashMap.toString renders each value through
        // AppUserInfoMap.toString.
        return "PCS_AppGetUserInfoRes myUid:" + this.myUid + ",size:" + this.userInfos.size() + ",infos:" + this.userInfos;
    }
}
