/*
 * Checks that the MI account activation messages survive IProtoHelper's framing in both
 * directions. The request is framed by protoToByteBuffer and read back with the helper's own
 * readers in marshalling order. The reply is written by hand in the layout that
 * PCS_ActivateMIAccountRes.unmarshall reads and is parsed by it. A field added, dropped or
 * reordered on either side shifts every later read and fails the test.
 */
package com.yy.sdk.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.yy.sdk.proto.lbs.MIRegInfo;
import com.yy.sdk.proto.lbs.PCS_ActivateMIAccount;
import com.yy.sdk.proto.lbs.PCS_ActivateMIAccountRes;
import com.yy.sdk.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activation request as the LBS server reads it, and its reply as the SDK reads it, both in
 * the channel's framing: u32 length with the header, u32 uri, u16 service id, little-endian body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IProtoHelperTest {

    @Test
    public void activationRequestAndReplyReadBack() throws Exception {
        PCS_ActivateMIAccount req = new PCS_ActivateMIAccount();
        req.seqId = 77;
        req.appId = "28";
        req.signature = "com.miui.voip robolectric";
        req.deviceId = "dev-1";
        req.phoneNos = Arrays.asList(13800138000L, 13900139000L);
        // The returned buffer is ready to read: its limit is the frame's end, which the next
        // assertion compares with the length field.
        ByteBuffer bb = IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_ActivateMIAccountURI, req);

        assertEquals(bb.limit(), IProtoHelper.peekLength(bb));
        assertEquals(IProtoHelper.PCS_ActivateMIAccountURI, IProtoHelper.peekUri(bb));
        // Absolute read at offset 8, just after the u32 length and the u32 uri; an absolute get
        // leaves the buffer's position unchanged for skipHeader.
        assertEquals(IProtoHelper.AUDIO_SVID, bb.getShort(8));
        IProtoHelper.skipHeader(bb);
        assertEquals(77, bb.getInt());
        assertEquals("28", IProtoHelper.unMarshallShortString(bb));
        assertEquals("com.miui.voip robolectric", IProtoHelper.unMarshallShortString(bb));
        assertEquals("dev-1", IProtoHelper.unMarshallShortString(bb));
        List<Long> phones = new ArrayList<Long>();
        // The element class is passed because a List's element type is erased at run time.
        IProtoHelper.unMarshall(bb, phones, Long.class);
        assertEquals(req.phoneNos, phones);
        // Nothing left over: the request has no field after the phone numbers.
        assertEquals(0, bb.remaining());

        // The reply: one linkd with two ports, one registration for the first number.
        byte[] cookie = {1, 2, 3};
        // (short) -5536 is port 60000 as an unsigned 16-bit value (60000 - 65536), so the list
        // also covers a port above Short.MAX_VALUE.
        List<Short> ports = Arrays.asList((short) 4001, (short) -5536);
        // The body size is summed in the order the fields are written below, and the buffer is
        // allocated to exactly this size. A sum that is too small makes a put throw
        // BufferOverflowException; one that is too large leaves the written length above the
        // flipped limit, which fails the first check.
        int body = 4 * 3 + IProtoHelper.calcMarshallSize("dev-1") + 4 * 2
                + 4 + IProtoHelper.calcMarshallSize("127.0.0.1") + 4 + IProtoHelper.calcMarshallSize(ports, Short.class)
                + 4 + 4 + 8 + IProtoHelper.calcMarshallSize(cookie);
        ByteBuffer res = ByteBuffer.allocate(IProtoHelper.HEAD_LEN + body).order(ByteOrder.LITTLE_ENDIAN);
        res.putInt(IProtoHelper.HEAD_LEN + body).putInt(IProtoHelper.PCS_ActivateMIAccountResURI).putShort((short) 1);
        res.putInt(200).putInt(77).putInt(28);
        IProtoHelper.marshall(res, "dev-1");
        res.putInt(1700000000).putInt(0x0100007F);
        res.putInt(1);
        IProtoHelper.marshall(res, "127.0.0.1");
        res.putInt(3);
        IProtoHelper.marshall(res, ports, Short.class);
        res.putInt(1).putInt(1001).putLong(13800138000L);
        IProtoHelper.marshall(res, cookie);
        // Sets the limit to the bytes written and the position back to 0 for reading.
        res.flip();

        assertEquals(res.limit(), IProtoHelper.peekLength(res));
        IProtoHelper.skipHeader(res);
        PCS_ActivateMIAccountRes reply = new PCS_ActivateMIAccountRes();
        reply.unmarshall(res);
        assertEquals(200, reply.resCode);
        assertEquals(77, reply.seqId);
        assertEquals("dev-1", reply.deviceId);
        IpInfo linkd = Utils.convertIp(reply.linkds).get(0);
        assertEquals("127.0.0.1", Utils.getIpString(linkd.ip));
        assertEquals(ports, linkd.tcpPorts);
        MIRegInfo reg = reply.regInfos.get(0);
        assertEquals(1001, reg.uid);
        assertEquals(13800138000L, reg.phone);
        assertArrayEquals(cookie, reg.cookie);
    }
}
