/*
 * Stand-in for the newsletter form service (J32). It takes the program's form post
 * "email=<address>" to /<list>-<group>/wcs/, keeps the addresses (see getSubscriptions) and
 * answers with a short confirmation page. It sends no mail.
 *
 * Run:  java stubs/servers/com/obrivik/stubs/NewsletterServer.java [port]
 * then start the program with -Dobrivik.newsletter.url=http://127.0.0.1:<port>/
 */
package com.obrivik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsletterServer implements Closeable {

	private final HttpServer fServer;
	private final List<String> fSubscriptions = Collections.synchronizedList(new ArrayList<>());

	public NewsletterServer(int port) throws IOException {
		fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		fServer.createContext("/", this::handle);
		fServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + fServer.getAddress().getPort() + "/";
	}

	/** "list-group: address" for each form received. */
	public List<String> getSubscriptions() {
		return new ArrayList<>(fSubscriptions);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			if (!"POST".equals(exchange.getRequestMethod()) || !path.matches("/[^/]+-[^/]+/wcs/?")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String email = null;
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				if (pair.startsWith("email=")) {
					email = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
				}
			}
			if (email == null || !email.contains("@")) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			String form = path.substring(1, path.indexOf('/', 1));
			fSubscriptions.add(form + ": " + email);
			System.out.println("newsletter " + form + ": " + email);
			byte[] reply = "<html><body>Thank you.</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		}
	}

	@Override
	public void close() {
		fServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		NewsletterServer server = new NewsletterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
		System.out.println("Newsletter form stand-in: -Dobrivik.newsletter.url=" + server.getUrl());
	}
}
