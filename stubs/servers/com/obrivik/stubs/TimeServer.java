/*
 * Stand-in for the network time service (RFC 868 TIME protocol, normally TCP port 37), used by
 * the program's trusted time (J35). On each connection it sends this machine's clock as 32-bit
 * seconds since 1900-01-01 and closes.
 *
 * Run:  java stubs/servers/com/obrivik/stubs/TimeServer.java [port]
 * then start the program with -Dobrivik.time.hosts=127.0.0.1 -Dobrivik.time.port=<port>
 */
package com.obrivik.stubs;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeServer implements Closeable {

	/** Seconds from 1900-01-01 to 1970-01-01. */
	private static final long kSecondsTo1970 = 2208988800L;

	private final ServerSocket fServerSocket;
	private final AtomicInteger fAnswered = new AtomicInteger();

	public TimeServer(int port) throws IOException {
		fServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "time stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return fServerSocket.getLocalPort();
	}

	/** Number of connections answered so far. */
	public int getAnswered() {
		return fAnswered.get();
	}

	private void serve() {
		while (!fServerSocket.isClosed()) {
			try (Socket socket = fServerSocket.accept()) {
				long seconds = System.currentTimeMillis() / 1000L + kSecondsTo1970;
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeInt((int) seconds);
				out.flush();
				fAnswered.incrementAndGet();
			} catch (IOException e) {
				// closed or the client left early
			}
		}
	}

	@Override
	public void close() throws IOException {
		fServerSocket.close();
	}

	public static void main(String[] args) throws Exception {
		TimeServer server = new TimeServer(args.length > 0 ? Integer.parseInt(args[0]) : 3737);
		System.out.println("Time server stand-in: -Dobrivik.time.hosts=127.0.0.1 -Dobrivik.time.port=" + server.getPort());
		Thread.currentThread().join();
	}
}
