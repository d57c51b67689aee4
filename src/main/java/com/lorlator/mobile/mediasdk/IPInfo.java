/*
 * Holds one IP as an int plus lists of TCP and UDP ports, with accessors and two text forms.
 * getLog and toString both format the IP through Utils.getIpString and read both lists, so both
 * lists must be set before either is called. equals and hashCode compare the IP and both lists by
 * value, and they count two null lists as equal.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.media.utils.Utils;

import java.util.List;

public class IPInfo {

	private int IP = 0;

	private List<Integer> tcpPorts;
	private List<Integer> udpPorts;

	public void setIP(int iP) {
		IP = iP;
	}

	public void setTcpPorts(List<Integer> tcpPorts) {
		this.tcpPorts = tcpPorts;
	}
	public void setUdpPorts(List<Integer> udpPorts) {
		this.udpPorts = udpPorts;
	}

	public int getIP() {
		return IP;
	}

	public List<Integer> getTcpPorts() {
		return tcpPorts;
	}

	public List<Integer> getUdpPorts() {
		return udpPorts;
	}
	public String getLog() {
		String log = "";

		log += Utils.getIpString(IP);
		log += "|";
		log += "Tcp Ports ";
		// A null tcpPorts or udpPorts throws NullPointerException here. Ports [80, 443] and [5000]
		// give "<ip>|Tcp Ports 80 443 Udp Ports 5000 ", ending in a space.
		for (Integer integer : tcpPorts) {
			log += integer;
			log += " ";
		}

		log += "Udp Ports ";
		for (Integer integer : udpPorts) {
			log += integer;
			log += " ";
		}
		return log;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + IP;
		// A null list hashes as 0, which matches equals treating two null lists as equal.
		result = prime * result + ((tcpPorts == null) ? 0 : tcpPorts.hashCode());
		result = prime * result + ((udpPorts == null) ? 0 : udpPorts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IPInfo other = (IPInfo) obj;
		if (IP != other.IP)
			return false;
		if (tcpPorts == null) {
			if (other.tcpPorts != null)
				return false;
		} else if (!tcpPorts.equals(other.tcpPorts))
			return false;
		if (udpPorts == null) {
			if (other.udpPorts != null)
				return false;
		} else if (!udpPorts.equals(other.udpPorts))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("[MS:");
		strBuilder.append(Utils.getIpString(this.IP));
		strBuilder.append(",tcp ports:");
		// Uses List.toString, so ports appear in bracketed form such as "[80, 443]", unlike the
		// space-separated form in getLog.
		strBuilder.append(this.tcpPorts.toString());
		strBuilder.append(",udp ports:");
		strBuilder.append(this.udpPorts.toString());
		strBuilder.append("]");
		return strBuilder.toString();
	}
}
