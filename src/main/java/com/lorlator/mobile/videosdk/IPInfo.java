package com.lorlator.mobile.videosdk;

import com.lorlator.mobile.media.utils.Utils;

import java.util.List;

/**
 * A video server: its address, in an int with the first octet in the low byte, and its TCP and
 * UDP ports.
 */
public class IPInfo {

    private int IP = 0;

    private List<Integer> tcpPorts;
    private List<Integer> udpPorts;

    public void setIP(int iP) {
        IP = iP;
    }

    public int getIP() {
        return IP;
    }

    public void setTcpPorts(List<Integer> tcpPorts) {
        this.tcpPorts = tcpPorts;
    }

    public List<Integer> getTcpPorts() {
        return tcpPorts;
    }

    public void setUdpPorts(List<Integer> udpPorts) {
        this.udpPorts = udpPorts;
    }

    public List<Integer> getUdpPorts() {
        return udpPorts;
    }

    @Override
    public String toString() {
        return "[VS:" + Utils.getIpString(IP) + ",tcp ports:" + tcpPorts + ",udp ports:" + udpPorts + "]";
    }
}
