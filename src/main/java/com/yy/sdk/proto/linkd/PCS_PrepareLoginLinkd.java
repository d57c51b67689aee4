/*
 * Builds the pre-login request sent to linkd: fixed-size numbers interleaved with a
 * length-prefixed cookie and strings whose encoding IProtoHelper handles. Only the send direction
 * exists, and toString masks the secret, device id and password hash so the object can be logged.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_PrepareLoginLinkd implements Marshallable {

    public static final int uri = 0x7D117;

    public int uid;
    public byte[] cookie;
    public String secret;
    public String userName;
    public String deviceId;
    public int userFlag;
    public short status;
    public String passwordMd5;

    public int sdkVersion;
    public byte displayType;
    public int pbVersion;
    public short lang;

    @Override
    public int size() {

        // 21 is the fixed part: uid 4, userFlag 4, status 2, sdkVersion 4, displayType 1,
        // pbVersion 4 and lang 2. Each variable field adds whatever IProtoHelper.calcMarshallSize
        // reports for it.
        int eachSize = 21;
        eachSize += IProtoHelper.calcMarshallSize(cookie);
        eachSize += IProtoHelper.calcMarshallSize(secret);
        eachSize += IProtoHelper.calcMarshallSize(userName);
        eachSize += IProtoHelper.calcMarshallSize(deviceId);
        eachSize += IProtoHelper.calcMarshallSize(passwordMd5);
        return eachSize;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {

        // Field order here is the wire order; moving a line changes the message, and any change
        // must stay in step with size() and with the receiver.
        out.putInt(uid);
        IProtoHelper.marshall(out, cookie);
        IProtoHelper.marshall(out, secret);
        IProtoHelper.marshall(out, userName);
        IProtoHelper.marshall(out, deviceId);
        out.putInt(userFlag);
        out.putShort(status);
        IProtoHelper.marshall(out, passwordMd5);

        out.putInt(sdkVersion);
        out.put(displayType);
        out.putInt(pbVersion);
        out.putShort(lang);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) {

        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "PCS_PrepareLoginLinkd uid=" + uid
                + ", cookie.length=" + (cookie == null ? 0 : cookie.length)
                + ", secret=" + "***"
                + ", userName=" + userName
                + ", deviceId=" + "***"
                + ", userFlag=" + userFlag
                + ", status=" + status
                + ", passwordMd5=" + "***"
                + ", sdkVersion=" + sdkVersion
                + ", displayType=" + displayType
                + ", pbVersion=" + pbVersion
                + ", lang=" + lang;
    }
}
