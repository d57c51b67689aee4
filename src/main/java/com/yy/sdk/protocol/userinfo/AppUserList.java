/*
 * Wraps a list of AppUserInfo records decoded from a buffer, with count, emptiness and indexed
 * access. size() returns the number of entries, not a byte length.
 * PCS_GetAppUserInfoAndCallOptionRes prints that count in its toString.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AppUserList implements Marshallable {
    public ArrayList<AppUserInfo> mAppUserInfoRes = new ArrayList();

    public int size() {
        return this.mAppUserInfoRes.size();
    }

    public boolean isEmpty() {
        return this.mAppUserInfoRes.isEmpty();
    }

    public AppUserInfo get(int index) {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException from ArrayList.
        return this.mAppUserInfoRes.get(index);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The helper builds the AppUserInfo elements from the buffer, and an underflow becomes
            // InvalidProtocolData.
            IProtoHelper.unMarshall(in, this.mAppUserInfoRes, AppUserInfo.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
