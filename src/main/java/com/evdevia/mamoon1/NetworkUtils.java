/*
 * Checks only that some non-loopback interface is up, which says nothing of reaching any server.
 */
package com.evdevia.mamoon1;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
	private NetworkUtils() {
	}

	/** True when a network interface other than loopback is up. */
	static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when the device has none, and that counts as
			// offline.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces to read: offline
		}
		return false;
	}
}
