/*
 * Packs and unpacks a 32-bit client version word: the protocol version in the upper 16 bits, a
 * 4-bit network type at bits 12-15, a 4-bit platform at bits 8-11 and feature flags in the low
 * bits. composeClientVer builds the word for the Android platform from a network type, which a
 * caller can get by mapping a util network code through utilNetTypeToClientNetType. The get
 * methods recover each field with a shift and a mask.
 */
package com.yy.sdk.protocol;

public class ClientVerUtil {

	private static final int CLIENT_PROTOCOL_VER = 11;
	private static final int CLIENT_PROTOCOL_VER_NEW = 3;

	// 客户端类型
	public final static int ENUM_CLIENT_PC = 0;
	public final static int ENUM_CLIENT_MOBILE = 1;
	public final static int ENUM_CLIENT_WEBYY = 2;

	// 手机移动平台类型
	public final static int ENUM_MOBILE_UNKNOW = 0;
	public final static int ENUM_MOBILE_IPHONE = 1;
	public final static int ENUM_MOBILE_ANDORID = 2;
	public final static int ENUM_MOBILE_S60 = 3;
	public final static int ENUM_MOBILE_WINPHONE = 4;

	// 网络类型
	public final static int ENUM_MOBILE_NET_UNKNOW = 0;
	public final static int ENUM_MOBILE_NET_WIFI = 1;
	public final static int ENUM_MOBILE_NET_3G = 2;
	public final static int ENUM_MOBILE_NET_2G = 3;

	public final static int PROTO_VIDEO_NEW_ALGO = 1;
	public final static int PROTO_VIDEO_LONG_GOP = 2;
	public final static int PROTO_VIDEO_P2P_MODIFY = 4;
	/**
	 * This is the only feature flag that composeClientVer puts into the low bits.
	 */
	public final static int PROTO_1BYTE_COMPACTHEADER = 1;
	public final static int PROTO_VIDEO_WITH_ACK = 8;// video重传特性
	public final static int PROTO_AUDIO_P2P = 2;
	public final static int PROTO_AUDIO_RS = 3;// RS特性
	public final static int PROTO_AUDIO_MULTIFRAME = 6; // audio多帧发送优化
	public final static int PROTO_NEW_GROUPCHAT = 5; // NewGroupChat
	public final static int PROTO_AUDIO_CONG_AVOID = 7;// audio拥塞控制
	public final static int PROTO_VIDEO_CODEC_HANDSHAKE = 10;// video codec handshake
	public final static int PROTO_FIX_REGET_PROBLEM = 9;
	public final static int PROTO_AUDIO_WITH_ACK = 11; // audio retransmission

	/**
	 * The util codes 2 and 3 map crosswise: 2 becomes ENUM_MOBILE_NET_2G (3) and 3 becomes
	 * ENUM_MOBILE_NET_3G (2). Any other input gives ENUM_MOBILE_NET_UNKNOW.
	 */
	public static int utilNetTypeToClientNetType(int n) {
		int ret = 0;
		if (n == 1) {		
			ret = ENUM_MOBILE_NET_WIFI;
		} else if (n == 2) {		
			ret = ENUM_MOBILE_NET_2G;
		} else if (n == 3) {
			ret = ENUM_MOBILE_NET_3G;
		} else {
			ret = ENUM_MOBILE_NET_UNKNOW;
		}
		return ret;
	}
	
	// layout: bits 16+ protocol version, bits 12-15 net type, bits 8-11 platform, low bits feature mask
	public static int composeClientVer(int netType) {
		int uVersion = 0;
		int mask = PROTO_1BYTE_COMPACTHEADER;
		// Shifts bind tighter than & and & tighter than |, so each field is shifted and then
		// masked, and a netType above 15 keeps only its low 4 bits; netType 1 gives 0x1 | 0x1000 |
		// 0x200 | 0xB0000 = 0xB1201.
		uVersion |= mask | netType << 12 & 0xf000 | ENUM_MOBILE_ANDORID << 8
				& 0xf00 | CLIENT_PROTOCOL_VER << 16;
		return uVersion;
	}

	public static int getNetType(int uVersion) {
		// For 0xB1201 this returns 1.
		return (uVersion >> 12 & 0xf);
	}

	public static int getProtoVer(int uVersion) {
		// The 0xffff mask drops the sign bits that >> copies in when the top bit is set.
		return (uVersion >> 16 & 0xffff);
	}

	public static int getPlatform(int uVersion) {
		return (uVersion >> 8 & 0xf);
	}

	/**
	 * A fixed value that does not depend on the mask composeClientVer writes.
	 */
	public static int getLocalMediaFeatureMask() {
		return 3;
	}
}
