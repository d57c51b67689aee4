/*
 * Holds the PhoneUserInfo records decoded from a buffer; PCS_MiPhoneUserInfoRes uses it as its map
 * value type. Callers get count, emptiness and indexed access only, since the list is private.
 * size() returns the element count rather than a byte length, and marshall() throws.
 */
package com.yy.sdk.protocol.userinfo;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PhoneUserList implements Marshallable {
    private ArrayList<PhoneUserInfo> phoneUserInfos = new ArrayList();

    public int size() {
        return this.phoneUserInfos.size();
    }

    public boolean isEmpty() {
        return this.phoneUserInfos.isEmpty();
    }

    public PhoneUserInfo get(int index) {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException.
        return this.phoneUserInfos.get(index);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The helper fills the list with PhoneUserInfo elements, each 12 bytes. An underflow
            // becomes InvalidProtocolData.
            IProtoHelper.unMarshall(in, this.phoneUserInfos, PhoneUserInfo.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        // Delegates to ArrayList.toString, so each record prints through PhoneUserInfo.toString
        // inside square brackets.
        return this.phoneUserInfos.toString();
    }
}
