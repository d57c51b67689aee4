package com.lorlator.mobile.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {
    private static final String TAG = "yy-media";
    private static volatile int sLocalIp = 0;

    /**
     * Looks up the first IPv4 address of an interface that is up and not a loopback, and returns
     * it with the first octet in the low byte (192.168.1.2 gives 0x0201A8C0), the order
     * media.utils.Utils.getIpString reads. 0 when there is none.
     */
    public static int refreshAndGetLocalIp() {
        int ip = 0;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        byte[] b = addr.getAddress();
                        ip = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
                        break;
                    }
                }
                if (ip != 0) {
                    break;
                }
            }
        } catch (SocketException | NullPointerException e) {
            Log.w(TAG, "cannot list network interfaces: " + e);
        }
        sLocalIp = ip;
        return sLocalIp;
    }
}
