/*
 * Keeps the process-wide list of linkd servers parsed from IpInfo records and hands out their TCP
 * addresses one at a time. parseIpInfo replaces the list and keeps only servers with at least one
 * TCP address. getNextTcpAddr moves round-robin to the next server that still has an unused TCP
 * port and advances that server's tcpIndex. All state is static, and every public method holds the
 * class lock.
 */
package com.yy.sdk.linkd;

import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class LinkdAddr {
	private static final String TAG = "lorlator-linkd";
	
	private static class LinkdServerAddr {
		public final LinkedList<InetSocketAddress> tcpAddrList = new LinkedList<InetSocketAddress>();
		public final LinkedList<InetSocketAddress> udpAddrList = new LinkedList<InetSocketAddress>();
		
		/**
		 * -1 means none of this server's TCP addresses has been handed out; the value reaches
		 * tcpAddrList.size() once all are used.
		 */
		public int tcpIndex = -1;
	}
	
	private static final ArrayList<LinkdServerAddr> sLinkdServerAddrList = new ArrayList<LinkdServerAddr>();
	/**
	 * parseIpInfo sets this and clear does not reset it, so it stays true after the first parse.
	 */
	private static boolean sInitiated = false;
	/**
	 * Server whose address was handed out last; -1 makes the next search start at server 0.
	 */
	private static int sListIndex = -1;
	
	public synchronized static void clear() {
		sLinkdServerAddrList.clear();
		sListIndex = -1;
	}
	
	public synchronized static boolean haveInitited() {
		return sInitiated;
	}
	
	/**
	 * Runs the same search as getNextTcpAddr but moves no index, so it can be asked repeatedly.
	 */
	public synchronized static boolean haveNext() {
		return checkNext(sListIndex, false);
	}
	
	private static boolean checkNext(int currentIndex, boolean resetCurrent) {
		if (sLinkdServerAddrList.size() == 0) {
			return false;
		}
		
		int nserver = 0;
		int index = currentIndex;
		
		// Visits each server at most once, starting after currentIndex and wrapping to 0. With two
		// servers holding 2 and 1 ports, successive getNextTcpAddr calls give server0 port0,
		// server1 port0, server0 port1, then null.
		do {
			index++;
			if (index >= sLinkdServerAddrList.size()) {
				index = 0;
			}
			
			LinkdServerAddr linkdAddr = sLinkdServerAddrList.get(index);
			
			if (linkdAddr.tcpIndex + 1 < linkdAddr.tcpAddrList.size()) {
				if (resetCurrent) {
					sListIndex = index;
					linkdAddr.tcpIndex++;
				}
								
				return true;
			} else {
				if (resetCurrent) {
					linkdAddr.tcpIndex = linkdAddr.tcpAddrList.size();	//the next call will go to next server
				}
			}
			
			nserver++;
		} while (nserver < sLinkdServerAddrList.size());
		
		return false;
	}
	
	public synchronized static InetSocketAddress getNextTcpAddr() {
		boolean ok = checkNext(sListIndex, true);
		
		InetSocketAddress addr = null;
		
		if(ok && sListIndex >=0 && sListIndex < sLinkdServerAddrList.size()) {
			LinkdServerAddr linkdAddr = sLinkdServerAddrList.get(sListIndex);
			if (linkdAddr.tcpIndex < linkdAddr.tcpAddrList.size()) {
				addr = linkdAddr.tcpAddrList.get(linkdAddr.tcpIndex);
			}
		}
		
		// null once every server's TCP list is used up, or when no server was parsed.
		return addr;
	}
	
	public synchronized static void parseIpInfo(List<IpInfo> linkdAddrList) {
		// A null list leaves the previous addresses and sInitiated untouched.
		if (linkdAddrList == null)
			return;
		
		clear();
		sInitiated = true;
		
		for (IpInfo resLinkd : linkdAddrList) {
			LinkdServerAddr linkdAddr = new LinkdServerAddr();
			
			int ip = resLinkd.ip;
			List<Short> tcpPorts = resLinkd.tcpPorts;
			List<Short> udpPorts = resLinkd.udpPorts;
			
			InetAddress address = null;
			
			for (Short port : tcpPorts) {
				try {
					// Masking turns the signed short into an unsigned port: a stored -1 becomes
					// 65535, and -25536 becomes 40000.
					int intPort = (port & 0xffff);
					// The address is rebuilt from the same ip for each port, and a failure skips
					// only that port.
					address = InetAddress.getByAddress(Utils.getIPArray(ip));
					InetSocketAddress servAddr = new InetSocketAddress(address, intPort);
					
					linkdAddr.tcpAddrList.add(servAddr);
				} catch (UnknownHostException e) {
					Log.e(TAG, "parse tcp addr", e);
				}
			}
			
			// UDP addresses are stored and logged, but getNextTcpAddr hands out only TCP
			// addresses.
			for (Short port : udpPorts) {
				try {
					int intPort = (port & 0xffff);
					address = InetAddress.getByAddress(Utils.getIPArray(ip));
					InetSocketAddress servAddr = new InetSocketAddress(address, intPort);
					
					linkdAddr.udpAddrList.add(servAddr);
				} catch (UnknownHostException e) {
					Log.e(TAG, "parse ucp addr", e);
				}
			}
			
			// Dropping servers with no TCP address means checkNext never meets an empty
			// tcpAddrList.
			if (!linkdAddr.tcpAddrList.isEmpty()) {
				sLinkdServerAddrList.add(linkdAddr);
			}
		}
		
		for (LinkdServerAddr linkdAddr : sLinkdServerAddrList) {
			Log.d(TAG, "parse linkd TCP IPs: " + linkdAddr.tcpAddrList + " UDP IPs:" + linkdAddr.udpAddrList);
		}
	}
}
