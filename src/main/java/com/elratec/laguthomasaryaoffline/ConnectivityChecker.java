/*
 * Walks the device's network interfaces and returns at the first one that is up and not loopback.
 * It does not check whether any remote host can be reached.
 */
package com.elratec.laguthomasaryaoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/*
 * Tells whether the device has a network: true while a network interface other than loopback is
 * up. It needs no Context, so it can be asked from anywhere.
 */
public final class ConnectivityChecker {

	private ConnectivityChecker() {
	}

	public static boolean isConnected() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when no interface exists, and the loop treats that
			// as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interface can be read, so there is no network to use
		}
		return false;
	}
}
