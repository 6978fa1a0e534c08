/*
 * Stand-in for the coupon list of the end-of-trial offer (CouponUtils). It serves the lines of a
 * text file (one coupon per line) at /end-of-trial-special-txt/; without a file the list is
 * empty, so the program offers no coupon.
 *
 * Run:  java stubs/servers/com/obrivik/stubs/CouponServer.java [port [file]]
 * then start the program with -Dobrivik.coupons.url=http://127.0.0.1:<port>/end-of-trial-special-txt/
 */
package com.obrivik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CouponServer implements Closeable {

	private final HttpServer fServer;
	private final File fCouponFile;

	public CouponServer(int port, File couponFile) throws IOException {
		fCouponFile = couponFile;
		fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		fServer.createContext("/end-of-trial-special-txt/", this::handle);
		fServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + fServer.getAddress().getPort() + "/end-of-trial-special-txt/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			byte[] list = fCouponFile != null && fCouponFile.isFile() ? Files.readAllBytes(fCouponFile.toPath()) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, list.length == 0 ? -1 : list.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(list);
			}
		}
	}

	@Override
	public void close() {
		fServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CouponServer server = new CouponServer(args.length > 0 ? Integer.parseInt(args[0]) : 8084,
				args.length > 1 ? new File(args[1]) : null);
		System.out.println("Coupon list stand-in: -Dobrivik.coupons.url=" + server.getUrl());
	}
}
