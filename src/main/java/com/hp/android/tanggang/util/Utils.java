/*
 * Scans every network interface for the first non-loopback address of the requested family.
 */
package com.hp.android.tanggang.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * 网络工具
 */
public class Utils {

	/**
	 * 本机 IP 地址 (非回环), 无则返回 ""
	 * @param useIPv4 true 取 IPv4, false 取 IPv6
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (addr.isLoopbackAddress())
						continue;
					String sAddr = addr.getHostAddress();
					// Only IPv6 host text contains a colon, so its absence marks IPv4.
					boolean isIPv4 = sAddr.indexOf(':') < 0;
					if (useIPv4) {
						if (isIPv4)
							return sAddr;
					} else if (!isIPv4) {
						int delim = sAddr.indexOf('%'); // 去掉区域后缀
						// IPv6 text is upper-cased after any zone suffix is dropped. Any exception
						// falls through to the empty result.
						return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}
