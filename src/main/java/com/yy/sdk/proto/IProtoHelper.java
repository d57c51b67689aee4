/*
 * Frames and decodes little-endian binary protocol messages, and holds the table of message type
 * codes and service ids those messages carry. protoToByteBuffer writes a 10-byte header (total
 * length, type code, service id) and then lets a Marshallable write its payload. skipHeader,
 * peekUri and peekLength read that header back from a received buffer. The marshall, unMarshall
 * and calcMarshallSize overloads share one wire layout and must stay in step: byte arrays and
 * strings carry a 2-byte length prefix, while collections and maps carry a 4-byte count followed
 * by their elements. Decoding problems surface as InvalidProtocolData.
 */
package com.yy.sdk.proto;

import android.annotation.SuppressLint;

import com.yy.sdk.util.Log;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Map;

public class IProtoHelper {

    /**
     * Written as the 2-byte service id of every frame that protoToByteBuffer builds, whatever the
     * type code.
     */
    public static final int AUDIO_SVID = 200;

    public static final int LBS_SVID = 1;
    public static final int LINKD_SVID = 4;
    public static final int IMLINKD_SVID = 23;
    public static final int IMDB_SVID = 29;
    public static final int IMTRANS_SVID = 36;

    /**
     * 4-byte length plus 4-byte type plus 2-byte service id gives 10. protoToByteBuffer adds it to
     * the payload size, and skipHeader jumps past it.
     */
    public static final int HEAD_LEN = 10;

    /**
     * Matches the absolute offset 0 that peekLength reads.
     */
    public static final int PACKET_LEN_POSITION = 0;
    public final static int PROTOBUF_VERSION = 0;

    /**
     * Message type codes. protoToByteBuffer writes them as the int at header offset 4, and peekUri
     * reads them back from there.
     */
    public static final int PJoinChannel2URI = 0x000013C8;
    public static final int PJoinChannelResURI = 0x000004C8;
    public static final int PLeaveChannelURI = 0x000005C8;
    public static final int PLeaveChannelResURI = 0x000006C8;
    public static final int PExchangeKeyURI = 0x00001104;
    public static final int PExchangeKeyResURI = 0x00001504;
    public static final int PReGetMediaServerURI = 0x000015c8;
    /**
     * Defined as the request code plus 256, which is 0x16C8. PRequestChannel2ResURI below is built
     * the same way and comes to 0x12C8.
     */
    public static final int PReGetMediaServerResURI = 0x000015C8 + 256;
    public static final int PRequestChannel2URI = 0x000011c8;
    public static final int PRequestChannel2ResURI = 0x000011c8 + 256;
    public static final int PStartCallURI = 0x17c8;
    public static final int PStartCallResURI = 0x19c8;
    public static final int PStopCallURI = 0x18c8;
    public static final int PStopCallAckURI = 0x23c8;
    public static final int PStartCallConfirmURI = 0x21c8;
    public static final int PStartCallConfirmAckURI = 0x22c8;
    public static final int PCheckConnectionURI = 0x24c8;
    public static final int PCheckConnectionAckURI = 0x25c8;
    public static final int PChangeInfoURI = 0x1fc8;
    public static final int PChangeInfoAckURI = 0x20c8;
    public static final int PStartCallRefusedURI = 0x2dc8;
    public static final int PStartCallAckURI = 0x2ec8;

    public static final int PContractAckURI = 0x1cc8;
    public static final int PAlertingURI = 0x1bc8;

    public static final int PTransparentTrasmitMsgURI = 0x29c8;
    public static final int PTransparentTrasmitMsgAckURI = 0x2ac8;

    public static final int PCS_GlobalKickURI = 0x8817;
    public static final int PCS_ClientAlertReportReqURI = 0x0008241D;
    public static final int PCS_ActivateMIAccountURI = 0x00100501;
    public static final int PCS_ActivateMIAccountResURI = 0x00100601;
    public static final int PCS_DeactivateMIAccountURI = 0x00100701;
    public static final int PCS_DeactivateMIAcountResURI = 0x00100801;
    public static final int PCS_MILoginLbsURI = 0x100901;
    public static final int PCS_MILoginLbsResURI = 0x100A01;

    public static final int PCS_QueryAccountStatusByPhoneURI = 0x100B01;
    public static final int PCS_QueryAccountStatusByPhoneResURI = 0x100C01;

    public static final int PCS_AppGetUserInfoReqURI = 0x7EA1D;
    public static final int PCS_AppGetUserInfoResURI = 0x7EB1D;
    public static final int PCS_GetAppUidTypeByPhoneNumURI = 0x8991D;
    public static final int PCS_GetAppUidTypeByPhoneNumResURI = 0x89A1D;
    public static final int PCS_GetAppUserInfoAndCallOptionURI = 0x837C8;
    public static final int PCS_GetAppUserInfoAndCallOptionResURI = 0x838C8;
    public static final int PCS_IMSleepPingURI = 0x2E17;
    public static final int PCS_IMSleepPingResURI = 0x2F17;
    public static final int PCS_WeiHuiNormalStatsURI = 0x7DEC8;
    public static final int PCS_WeiHuiNormalStatsResURI = 0x7DFC8;
    public static final int PCS_ImKickURI = 0x0417;

    public static final int PCS_PrepareLoginLinkdURI = 0x7D117;
    public static final int PCS_PrepareLoginLinkdResURI = 0x7D217;

    public static final int PCS_LoginLinkdURI = 0x7D317;
    public static final int PCS_LoginLinkdResURI = 0x7D417;

    public static final int PCS_LogoutURI = 0x1317;
    public static final int PCS_LogoutResURI = 0x1417;

    public static final int PCS_ForwardToPeerURI = 0x924;
    public static final int PCS_ForwardToPeerResURI = 0xA24;

    public static final int PCS_MiPhoneUserInfoReqURI = 0xB8A1D;
    public static final int PCS_MiPhoneUserInfoResURI = 0xB8B1D;

    public static final int PCS_MiUpdateVideoStatusReqURI = 0xB8C1D;
    public static final int PCS_MiUpdateVideoStatusResURI = 0xB8D1D;

    public static final int PCS_GetMIUserConfigReqURI = 0xA8F1D;
    public static final int PCS_GetMIUserConfigResURI = 0xA901D;
    public static final int PCS_UpdateMIUserConfigReqURI = 0xA8C1D;
    public static final int PCS_UpdateMIUserConfigResURI = 0xA8D1D;

    /**
     * Allocates exactly size() + HEAD_LEN bytes, so msg.marshall must write exactly size() bytes.
     * Writing more throws BufferOverflowException. Writing fewer returns a frame whose length
     * field is larger than the bytes it holds. Example: a payload of size 6 gives a 16-byte buffer
     * whose first int is 16.
     */
    public static ByteBuffer protoToByteBuffer(int type, Marshallable msg) {
        int size = msg.size();
        ByteBuffer bb = ByteBuffer.allocate(size + HEAD_LEN);
        // always use LITTLE_ENDIAN
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The length field counts the header as well as the payload.
        bb.putInt(size + HEAD_LEN);
        bb.putInt(type);
        bb.putShort((short) AUDIO_SVID);

        // marshall may hand back a different buffer, so the result is reassigned. The flip that
        // follows sets the limit to the bytes written and the position to 0, leaving the frame
        // ready to be read or sent.
        bb = msg.marshall(bb);
        ((Buffer) bb).flip();
        return bb;
    }

    /**
     * Moves the position to byte 10, the first payload byte, and does not touch the byte order.
     * Little-endian payload reads therefore rely on the order having been set, for example by
     * peekUri.
     */
    public static void skipHeader(ByteBuffer message) {
        ((Buffer) message).position(HEAD_LEN);
    }

    /**
     * Switches the buffer to little-endian as a side effect, then reads the type field at absolute
     * offset 4 without moving the position.
     */
    public static int peekUri(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        return message.getInt(4);
    }

    /**
     * Reads at absolute offset 0, so the position does not move. It uses the buffer's current byte
     * order, and a new ByteBuffer is big-endian. It returns the written length only once the order
     * is little-endian, for instance after peekUri.
     */
    public static int peekLength(ByteBuffer message) {
        return message.getInt(0);
    }

    /**
     * Writes a 2-byte length and then the raw bytes. A null array writes only a zero length, which
     * unMarshallByteArray reads back as null. The length is cast to short, so only arrays of up to
     * 32767 bytes read back intact.
     */
    public static void marshall(ByteBuffer bb, byte[] data) {
        if (data != null) {
            bb.putShort((short) (data.length));
            bb.put(data);
        } else {
            bb.putShort((short) 0);
        }
    }

    // empty strings are written as a zero length, like null
    public static void marshall(ByteBuffer bb, String string) {
        if (string != null && string.length() > 0) {
            // getBytes uses the platform default charset, and so do calcMarshallSize and
            // unMarshallShortString. The prefix counts encoded bytes, not characters: "é" in UTF-8
            // gives a prefix of 2.
            final byte[] data = string.getBytes();
            bb.putShort((short) (data.length));
            bb.put(data);
        } else {
            bb.putShort((short) 0);
        }
    }

    /**
     * Reads a 2-byte length, then that many bytes. A zero length returns null rather than an empty
     * array. A negative length throws ERROR_LEN. Too few remaining bytes is logged and rethrown as
     * InvalidProtocolData.
     */
    public static byte[] unMarshallByteArray(ByteBuffer bb) throws InvalidProtocolData {
        byte[] bs = null;
        try {
            short byteLen = bb.getShort();
            if (byteLen < 0) {
                throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
            }
            if (byteLen > 0) {
                bs = new byte[byteLen];
                bb.get(bs);
            }
        } catch (BufferUnderflowException ex) {
            Log.w("lorlator-network", "unmarshal failed", ex);
            // not enough bytes
            throw new InvalidProtocolData(ex);
        }
        return bs;
    }

    /**
     * Two bytes of prefix plus the encoded length. Null and "" both give 2, matching the lone zero
     * prefix that marshall writes for them. Example: "abc" gives 5.
     */
    public static int calcMarshallSize(String string) {
        return string != null ? (string.getBytes().length + 2) : 2;
    }

    /**
     * Null gives 2, and a 4-byte array gives 6.
     */
    public static int calcMarshallSize(byte[] byteArray) {
        return byteArray != null ? (byteArray.length + 2) : 2;
    }

    // marshall any collection of marshallable object
    public static <T> ByteBuffer marshall(ByteBuffer bb, Collection<T> data,
                                          Class<T> elemClass) {
        // Writes a 4-byte count, then each element. Null and empty collections both write a count
        // of 0, so both read back as nothing added. Integer, Short, Long, String and byte[] are
        // chosen by elemClass, while other types are chosen by whether the element itself is
        // Marshallable. Anything else throws RuntimeException after earlier elements are already
        // in the buffer. Example: two Shorts take 4 + 2 + 2 = 8 bytes.
        if (data != null && data.size() != 0) {
            bb.putInt(data.size());
            for (T elem : data) {
                if (elemClass == Integer.class) {
                    Integer o = (Integer) elem;
                    bb.putInt(o.intValue());
                } else if (elemClass == Short.class) {
                    Short s = (Short) elem;
                    bb.putShort(s.shortValue());
                } else if (elemClass == Long.class) {
                    Long l = (Long) elem;
                    bb.putLong(l.longValue());
                } else if (elemClass == String.class) {
                    String s = (String) elem;
                    IProtoHelper.marshall(bb, s);
                } else if (elemClass == byte[].class) {
                    byte[] data2 = (byte[]) elem;
                    IProtoHelper.marshall(bb, data2);
                } else if (elem instanceof Marshallable) {
                    // Reassigned because marshall may return a different buffer, and that buffer
                    // is the one returned.
                    bb = ((Marshallable) elem).marshall(bb);
                } else {
                    throw new RuntimeException("unable to marshal element of class "
                            + elemClass.getName());
                }
            }
            return bb;
        } else {
            bb.putInt(0);
            return bb;
        }
    }

    // unmarshall any collection of marshallable object
    // notice that invalid item is just skipped

    public static <T> void unMarshall(ByteBuffer bb, Collection<T> data, Class<T> elemClass)
            throws InvalidProtocolData {

        // Decoded elements are appended to data, so anything already in it stays.
        try {
            int size = bb.getInt();
            // Catches a corrupt count before looping: a count of 100000 with 50 bytes left throws
            // ERROR_LEN. A negative count passes this check and the loop does not run. A count
            // that passes can still underflow later, which the catch below reports.
            if (size > bb.remaining()) {
                throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
            }
            for (int i = 0; i < size; ++i) {
                // An underflow or invalid data while reading one element aborts the whole read.
                // Any other exception drops the element and reading goes on.
                try {
                    Object o = null;
                    if (elemClass == Integer.class) {
                        o = bb.getInt();
                    } else if (elemClass == Short.class) {
                        o = bb.getShort();
                    } else if (elemClass == Long.class) {
                        o = bb.getLong();
                    } else if (elemClass == String.class) {
                        // A zero-length string comes back as null and is added as a null element.
                        o = IProtoHelper.unMarshallShortString(bb);
                    } else if (elemClass == byte[].class) {
                        o = IProtoHelper.unMarshallByteArray(bb);
                    } else {
                        // Needs elemClass to have an accessible no-argument constructor. Failures
                        // here reach the generic catch below.
                        o = elemClass.newInstance();
                        if (o instanceof Marshallable) {
                            ((Marshallable) o).unmarshall(bb);
                        } else {
                            Log.e("lorlator-lbs", "IProtoHelper::unMarshall invalid elemClass type "
                                    + elemClass.getName());
                        }
                    }
                    data.add((T) o);
                } catch (BufferUnderflowException | InvalidProtocolData e) {
                    // Underflow is rethrown so that the outer catch turns it into
                    // InvalidProtocolData. InvalidProtocolData leaves the method unchanged.
                    throw e;
                } catch (Exception e) {
                    Log.w("lorlator-network", "unmarshal failed", e);
                    continue;
                }
            }
        } catch (BufferUnderflowException ex) {
            Log.w("lorlator-network", "unmarshal failed", ex);
            // not enough bytes
            throw new InvalidProtocolData(ex);
        }
    }

    @SuppressWarnings("null")
    public static <T> int calcMarshallSize(Collection<T> data, Class<T> elemClass) {
        // 4 bytes of count plus each element's size. A null collection gives 4, matching the count
        // 0 that marshall writes. Example: Strings "a" and "bc" give 4 + 3 + 4 = 11, and three
        // Shorts give 4 + 6 = 10.
        int pkgSize = 4;
        if (data != null) {
            for (T elem : data) {
                if (elemClass == Integer.class) {
                    pkgSize += 4;
                } else if (elemClass == Short.class) {
                    pkgSize += 2;
                } else if (elemClass == Long.class) {
                    pkgSize += 8;
                } else if (elem instanceof Marshallable) {
                    pkgSize += ((Marshallable) elem).size();
                } else if (elemClass == String.class) {
                    pkgSize += IProtoHelper.calcMarshallSize((String) elem);
                } else if (elemClass == byte[].class) {
                    pkgSize += IProtoHelper.calcMarshallSize((byte[]) elem);
                } else {
                    // An unsupported type is logged and the partial size is returned. marshall
                    // throws for the same case.
                    Log.e("lorlator-lbs", "IProtoHelper::calcMarshallSize invalid T type.");
                    return pkgSize;
                }

            }
        }
        return pkgSize;
    }


    public static <K, T> int calcMarshallSize(Map<K, T> data, Class<T> elemClass) {
        // Keys are sized by their runtime type. Values are sized by elemClass, or by their own
        // size() when they are Marshallable. Example: {7: "ab"} with Integer keys and String
        // values gives 4 + 4 + (2 + 2) = 12. Unsupported key or value types throw
        // IllegalStateException.
        int pkgSize = 4;
        if (data != null) {
            for (Map.Entry<K, T> entry : data.entrySet()) {

                K key = entry.getKey();
                if (key instanceof Short) {
                    pkgSize += 2;
                } else if (key instanceof Integer) {
                    pkgSize += 4;
                } else if (key instanceof Long) {
                    pkgSize += 8;
                } else if (key instanceof byte[]) {
                    pkgSize += calcMarshallSize((byte[]) key);
                } else if (key instanceof String) {
                    pkgSize += calcMarshallSize((String) key);
                } else {
                    throw new IllegalStateException("calcMarshallSize Map but unknown key type: " + key.getClass().getName());
                }

                T value = entry.getValue();
                if (elemClass == Integer.class) {
                    pkgSize += 4;
                } else if (elemClass == Short.class) {
                    pkgSize += 2;
                } else if (elemClass == Long.class) {
                    pkgSize += 8;
                } else if (value instanceof Marshallable) {
                    pkgSize += ((Marshallable) value).size();
                } else if (elemClass == String.class) {
                    pkgSize += calcMarshallSize((String) value);
                } else if (elemClass == byte[].class) {
                    pkgSize += calcMarshallSize((byte[]) value);
                } else {
                    throw new IllegalStateException("calcMarshallSize Map but unknown value type: " + value.getClass().getName());
                }
            }
        }
        return pkgSize;
    }

    public static <K, T> ByteBuffer marshall(ByteBuffer bb, Map<K, T> data, Class<T> elemClass) {
        // Writes a 4-byte count, then each key followed by its value, in entrySet iteration order.
        // Null and empty maps write a count of 0. Keys are encoded by their runtime type and
        // values by elemClass, with Marshallable values written by themselves.
        if (data != null && data.size() != 0) {
            bb.putInt(data.size());
            for (Map.Entry<K, T> entry : data.entrySet()) {

                // key type
                K key = entry.getKey();
                if (key instanceof Short) {
                    bb.putShort((Short) key);
                } else if (key instanceof Integer) {
                    bb.putInt((Integer) key);
                } else if (key instanceof Long) {
                    bb.putLong((Long) key);
                } else if (key instanceof String) {
                    IProtoHelper.marshall(bb, (String) key);
                } else if (key instanceof byte[]) {
                    IProtoHelper.marshall(bb, (byte[]) key);
                } else {
                    throw new IllegalStateException("marshall Map but unknown key type: " + key.getClass().getName());
                }

                // value type
                T elem = entry.getValue();
                if (elemClass == Integer.class) {
                    bb.putInt((Integer) elem);
                } else if (elemClass == Short.class) {
                    bb.putShort((Short) elem);
                } else if (elemClass == Long.class) {
                    bb.putLong((Long) elem);
                } else if (elem instanceof Marshallable) {
                    // Reassigned because marshall may return a different buffer.
                    bb = ((Marshallable) elem).marshall(bb);
                } else if (elemClass == String.class) {
                    IProtoHelper.marshall(bb, (String) elem);
                } else if (elemClass == byte[].class) {
                    IProtoHelper.marshall(bb, (byte[]) elem);
                } else {
                    throw new IllegalStateException("marshall Map but unknown value type: " + elem.getClass().getName());
                }
            }
            return bb;
        } else {
            bb.putInt(0);
            return bb;
        }
    }

    @SuppressLint("UseSparseArrays")
    public static <K, T> void unMarshall(ByteBuffer bb, Map<K, T> out, Class<K> keyClass, Class<T> elemClass) throws InvalidProtocolData {

        // Entries are put into out, so a key that appears twice keeps the last value read. The
        // count is checked against the remaining bytes just as the collection reader does. An
        // unsupported keyClass throws IllegalStateException, which the outer catch does not
        // convert.
        try {
            Object key;
            Object value;
            int size = bb.getInt();
            if (size > bb.remaining()) {
                throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
            }
            // Keys are read outside the per-entry catch, so a bad key ends the whole read. A
            // truncated or invalid value also ends it; any other failed value drops that entry.
            for (int i = 0; i < size; ++i) {
                key = null;
                if (keyClass == Short.class) {
                    key = bb.getShort();
                } else if (keyClass == Integer.class) {
                    key = bb.getInt();
                } else if (keyClass == Long.class) {
                    key = bb.getLong();
                } else if (keyClass == byte[].class) {
                    key = unMarshallByteArray(bb);
                } else if (keyClass == String.class) {
                    key = unMarshallShortString(bb);
                } else {
                    throw new IllegalStateException("unMarshall Map but unknown key type: " + keyClass.getName());
                }

                try {
                    value = null;
                    if (elemClass == Integer.class) {
                        value = bb.getInt();
                    } else if (elemClass == Short.class) {
                        value = bb.getShort();
                    } else if (elemClass == Long.class) {
                        value = bb.getLong();
                    } else if (elemClass == String.class) {
                        value = IProtoHelper.unMarshallShortString(bb);
                    } else if (elemClass == byte[].class) {
                        value = IProtoHelper.unMarshallByteArray(bb);
                    } else if (elemClass == String.class) {
                        value = IProtoHelper.unMarshallShortString(bb);
                    } else {
                        // The value class needs a no-argument constructor and must implement
                        // Marshallable.
                        value = elemClass.newInstance();
                        if (value instanceof Marshallable) {
                            ((Marshallable) value).unmarshall(bb);
                        } else {
                            throw new IllegalStateException("unMarshall Map but unknown value type: " + elemClass.getName());
                        }
                    }
                    out.put((K) key, (T) value);
                } catch (BufferUnderflowException | InvalidProtocolData e) {
                    throw e;
                } catch (Exception e) {
                    Log.w("lorlator-network", "unmarshal failed", e);
                    // skip to next item
                    continue;
                }
            }
        } catch (BufferUnderflowException ex) {
            Log.w("lorlator-network", "unmarshal failed", ex);
            // not enough bytes
            throw new InvalidProtocolData(ex);
        }
    }

    /**
     * Uses the same framing as unMarshallByteArray, so "" and null both read back as null. Bytes
     * are decoded with the platform default charset, matching the encoding used by marshall.
     */
    public static String unMarshallShortString(ByteBuffer bb) throws InvalidProtocolData {
        String str = null;
        try {
            short byteLen = bb.getShort();
            if (byteLen < 0) {
                throw new InvalidProtocolData(InvalidProtocolData.ERROR_LEN);
            }
            if (byteLen > 0) {
                byte[] bs = new byte[byteLen];
                bb.get(bs);
                str = new String(bs);
            }
        } catch (BufferUnderflowException ex) {
            Log.w("lorlator-network", "unmarshal failed", ex);
            // not enough bytes
            throw new InvalidProtocolData(ex);
        }
        return str;
    }

}
