/*
 * Holds a version number and a string-to-string map, filled either from a protocol buffer by
 * unmarshall() or from an Android Parcel. writeToParcel() and the Parcel constructor share one
 * layout: version, entry count, then key and value strings alternating. A change to one of them
 * must be matched in the other. Protocol encoding and size are unsupported and throw.
 */
package com.yy.sdk.protocol.userinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class AppUserInfoMap implements Marshallable, Parcelable {
    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<AppUserInfoMap> CREATOR = new MapCreator();
    public HashMap<String, String> infos = new HashMap();
    public int version;

    static class MapCreator implements Creator<AppUserInfoMap> {
        MapCreator() {
        }

        public AppUserInfoMap[] newArray(int size) {
            return new AppUserInfoMap[size];
        }

        public AppUserInfoMap createFromParcel(Parcel source) {
            return new AppUserInfoMap(source);
        }
    }

    public AppUserInfoMap() {
    }

    public int size() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.version = in.getInt();
            // version comes first, then the map, decoded by the helper with String keys and
            // values. A truncated buffer becomes InvalidProtocolData.
            IProtoHelper.unMarshall(in, this.infos, String.class, String.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Output looks like [version:3,infos:[k:v, ]], with ", " after every entry including the
        // last. Entry order follows HashMap iteration.
        builder.append("[version:" + this.version + ",infos:[");
        for (Map.Entry<String, String> entry : this.infos.entrySet()) {
            builder.append(entry.getKey()).append(":").append(entry.getValue()).append(", ");
        }
        builder.append("]]");
        return builder.toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.version);
        // The count is written before the entries so the Parcel constructor knows how many
        // key/value pairs to read.
        dest.writeInt(this.infos.size());
        for (Map.Entry<String, String> entry : this.infos.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public AppUserInfoMap(Parcel in) {
        this.version = in.readInt();
        int size = in.readInt();
        // Reads a key, then a value, for each entry, matching writeToParcel. A count of 0 leaves
        // the map empty, and a repeated key keeps the later value.
        for (int i = 0; i < size; i++) {
            this.infos.put(in.readString(), in.readString());
        }
    }
}
