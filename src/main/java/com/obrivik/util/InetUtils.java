/*
 * Tests whether a TCP connection to a host and port can be opened within a time limit. isReachable
 * starts a thread that resolves the name, then opens and closes a socket, and sets a flag on
 * success. It waits for that thread at most timeout milliseconds and then reads the flag.
 * Synchronized accessors guard the flag because two threads touch it.
 */
package com.obrivik.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class InetUtils {

	// -----------------------------------------------------------------------------------------------------------------
	// ConnectionTest Implementation
	// -----------------------------------------------------------------------------------------------------------------

	private static class ConnectionTest implements Runnable {
		private final String fDomain;
		private final int fPort;
		private boolean fReachable = false;

		public ConnectionTest(String domain, int port) {
			fDomain = domain;
			fPort = port;
		}

		@Override
		public void run() {
			{
				// STEP 1 - Get the DNS IP address.
				DNSResolver resolver = new DNSResolver(fDomain);
				// The resolver runs on this same thread, not a new one. A failed lookup leaves its
				// address null and ends the test as unreachable.
				resolver.run();
				InetAddress address = resolver.get();
				if (address == null) return;

				// STEP 2 - ATTEMPT TO CONNECT TO HOST
				Socket connection = null;
				try {
					// Reaching the next line means the connect succeeded; the socket is closed
					// right away because only the outcome matters.
					connection = new Socket(address, fPort);
					setReachable(true);
				} catch (UnknownHostException e) {
				} catch (IOException e) {
				} finally {
					if (connection != null) {
						try {
							connection.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		public synchronized void setReachable(boolean reachable) {
			fReachable = reachable;
		}

		public synchronized boolean isReachable() {
			return fReachable;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// DNSResolver Implementation
	// -----------------------------------------------------------------------------------------------------------------

	private static class DNSResolver implements Runnable {
		private String fDomain;
		private InetAddress fInetAddress;

		public DNSResolver(String domain) {
			fDomain = domain;
		}

		@Override
		public void run() {
			try {
				InetAddress address = InetAddress.getByName(fDomain);
				set(address);
			} catch (UnknownHostException e) {
			}
		}

		public synchronized void set(InetAddress inetAddress) {
			fInetAddress = inetAddress;
		}

		public synchronized InetAddress get() {
			return fInetAddress;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Public
	// -----------------------------------------------------------------------------------------------------------------

	public static boolean isReachable(String domain, int port, long timeout) {
		ConnectionTest connectionTest = new ConnectionTest(domain, port);
		Thread connectThread = new Thread(connectionTest);
		connectThread.start();
		try {
			// A timeout of 0 makes join wait until the thread ends. If time runs out, the thread
			// keeps running in the background and false is returned unless it has already
			// succeeded. An interrupt is swallowed and the flag is read as it stands.
			connectThread.join(timeout);
		} catch (InterruptedException e) {
		}
		return connectionTest.isReachable();
	}
}
