/*
 * Holds call-related timeout values, both as fixed defaults and as public static copies that start
 * equal to those defaults and can be reassigned at run time. The command and media-packet timeouts
 * are kept separately for 2G, 3G and Wi-Fi.
 */
package com.yy.sdk.call;

/**
 * CallConfigs.java: 通话相关配置项
 */
public class CallConfigs {
    public static final int DEFAULT_CALL_TIMEOUT = 30;       // 默认通话超时时长
    public static final int DEFAULT_RING_TIMEOUT = 45;       // 默认振铃超时时长
    public static final int DEFAULT_COMMAND_TIMEOUT_2G = 20; // 2G网络命令交互超时时长
    public static final int DEFAULT_COMMAND_TIMEOUT_3G = 15; // 3G网络命令交互超时时长
    public static final int DEFAULT_COMMAND_TIMEOUT_WIFI = 10;// WIFI网络命令交互超时时长
    public static final int DEFAULT_PACKET_TIMEOUT_2G = 25;  // 2G网络媒体包超时时长
    public static final int DEFAULT_PACKET_TIMEOUT_3G = 15;  // 3G网络媒体包超时时长
    public static final int DEFAULT_PACKET_TIMEOUT_WIFI = 12;// WIFI网络媒体包超时时长

    /**
     * These fields are static and mutable, so a change here is seen by all code reading them; the
     * DEFAULT_ constants keep the starting values.
     */
    public static int CALL_TIMEOUT = DEFAULT_CALL_TIMEOUT; // 通话超时时长
    public static int RING_TIMEOUT = DEFAULT_RING_TIMEOUT; // 振铃超时时长
    public static int COMMAND_TIMEOUT_2G = DEFAULT_COMMAND_TIMEOUT_2G; // 2G网络命令交互超时时长
    public static int COMMAND_TIMEOUT_3G = DEFAULT_COMMAND_TIMEOUT_3G; // 3G网络命令交互超时时长
    public static int COMMAND_TIMEOUT_WIFI = DEFAULT_COMMAND_TIMEOUT_WIFI; // WIFI网络命令交互超时时长
    public static int PACKET_TIMEOUT_2G = DEFAULT_PACKET_TIMEOUT_2G; // 2G网络媒体包超时时长
    public static int PACKET_TIMEOUT_3G = DEFAULT_PACKET_TIMEOUT_3G; // 3G网络媒体包超时时长
    public static int PACKET_TIMEOUT_WIFI = DEFAULT_PACKET_TIMEOUT_WIFI; // WIFI网络媒体包超时时长
    /**
     * The screen size fields start at -1 rather than a real size.
     */
    public static int screenWidth = -1;
    public static int screenHeight = -1;
}
