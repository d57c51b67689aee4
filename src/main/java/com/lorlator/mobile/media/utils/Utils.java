package com.lorlator.mobile.media.utils;

public class Utils {
    /**
     * The first octet is in the low byte: 0x0201A8C0 gives "192.168.1.2".
     */
    public static String getIpString(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }
}
