/*
 * Stand-in for the licence validation server (jobs J30). It is no licence server: it knows no keys
 * and refuses every request. A form post of command ("check" or "activation"), key and device
 * is answered with "error=..." and "code=101" (unknown key), which the program maps to its
 * "invalid key" message. Requests are kept for tests.
 *
 * Run:  java stubs/servers/com/obrivik/stubs/LicenseServer.java [port]
 * then start the program with -Dobrivik.validation.url=http://127.0.0.1:<port>/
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseServer implements Closeable {

	private final HttpServer fServer;
	private final List<Map<String, String>> fRequests = Collections.synchronizedList(new ArrayList<>());

	public LicenseServer(int port) throws IOException {
		fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		fServer.createContext("/", this::handle);
		fServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + fServer.getAddress().getPort() + "/";
	}

	/** The forms received so far, each as name/value map. */
	public List<Map<String, String>> getRequests() {
		return new ArrayList<>(fRequests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!form.containsKey("command") || !form.containsKey("key") || !form.containsKey("device")) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			fRequests.add(form);
			System.out.println("licence " + form.get("command") + " for key " + form.get("key") + ": refused");
			byte[] reply = ("error=Unknown licence key\ncode=101\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		}
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	@Override
	public void close() {
		fServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("Licence server stand-in (refuses every key): -Dobrivik.validation.url=" + server.getUrl());
	}
}
