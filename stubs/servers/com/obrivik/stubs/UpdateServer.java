/*
 * Stand-in for the update server (J31). Over HTTPS (certificate from stubs/servers/localhost.jks,
 * signed by the CA in the program's dq-ca-truststore.jks; the program's client certificate is
 * asked for but not required) it answers the program's POST /update-check with an
 * updateCheckReply: the offered update when one is configured and its version is newer than the
 * request's productVersion, else empty lists ("no update"). Over plain HTTP it serves the
 * offered file under /download/<name> (its SHA-256 checksum is in the reply), its release
 * notes under /release-notes.html and, while an update is offered, the feature showcase under
 * /download/feature-showcase-<language>.txt.
 *
 * Run:  java stubs/servers/com/obrivik/stubs/UpdateServer.java [httpsPort [httpPort [file version]]]
 * then start the program with -Dobrivik.update.check.url=https://localhost:<httpsPort>/update-check
 *   -Dobrivik.download.url=http://127.0.0.1:<httpPort>/download/
 * Without file and version it never offers an update.
 */
package com.obrivik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UpdateServer implements Closeable {

	private final HttpsServer fHttpsServer;
	private final HttpServer fHttpServer;
	private final List<String> fRequestedVersions = Collections.synchronizedList(new ArrayList<>());
	private File fUpdateFile;
	private String fUpdateVersion;
	private String fChecksum;

	public UpdateServer(int httpsPort, int httpPort) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		fHttpsServer = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		final SSLContext sslContext = createServerContext();
		fHttpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
				sslParameters.setWantClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		fHttpsServer.createContext("/update-check", this::handleCheck);
		fHttpsServer.start();
		fHttpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		fHttpServer.createContext("/download/", this::handleDownload);
		fHttpServer.createContext("/release-notes.html", this::handleReleaseNotes);
		fHttpServer.start();
	}

	static SSLContext createServerContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("obrivik.stubs.keystore", "stubs/servers/localhost.jks"))) {
			keyStore.load(in, "stand-in".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "stand-in".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/** Offers the file as update of the given version; null offers none. */
	public synchronized void offer(File updateFile, String version) throws Exception {
		fUpdateFile = updateFile;
		fUpdateVersion = version;
		fChecksum = updateFile == null ? null
				: HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(updateFile.toPath())));
	}

	public String getCheckUrl() {
		return "https://localhost:" + fHttpsServer.getAddress().getPort() + "/update-check";
	}

	public String getHttpBase() {
		return "http://127.0.0.1:" + fHttpServer.getAddress().getPort();
	}

	/** The productVersion of each update check received so far. */
	public List<String> getRequestedVersions() {
		return new ArrayList<>(fRequestedVersions);
	}

	private void handleCheck(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String productVersion;
			try {
				Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
				NodeList nodes = request.getElementsByTagName("productVersion");
				productVersion = nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "0";
			} catch (Exception e) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			fRequestedVersions.add(productVersion);
			StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<updateCheckReply>\n");
			synchronized (this) {
				if (fUpdateFile != null && compareVersions(fUpdateVersion, productVersion) > 0) {
					reply.append("  <finalUpdates>\n    <update>\n")
							.append("      <checksum>").append(fChecksum).append("</checksum>\n")
							.append("      <checksumType>SHA-256</checksumType>\n")
							.append("      <prettyVersion>").append(fUpdateVersion).append("</prettyVersion>\n")
							.append("      <releaseNotesUri>").append(getHttpBase()).append("/release-notes.html</releaseNotesUri>\n")
							.append("      <updateUri>").append(getHttpBase()).append("/download/").append(fUpdateFile.getName()).append("</updateUri>\n")
							.append("      <version>").append(fUpdateVersion).append("</version>\n")
							.append("    </update>\n  </finalUpdates>\n");
				} else {
					reply.append("  <finalUpdates/>\n");
				}
			}
			reply.append("  <betaUpdates/>\n</updateCheckReply>\n");
			System.out.println("update check from " + productVersion + ": " + (reply.indexOf("<update>") > 0 ? "offering " + fUpdateVersion : "no update"));
			send(exchange, "application/xml", reply.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handleDownload(HttpExchange exchange) throws IOException {
		try (exchange) {
			File file;
			String version;
			synchronized (this) {
				file = fUpdateFile;
				version = fUpdateVersion;
			}
			String name = exchange.getRequestURI().getPath().substring("/download/".length());
			if (file != null && name.matches("feature-showcase-[a-z]+\\.txt")) {
				send(exchange, "text/html; charset=UTF-8", ("<html><body><p>New in version " + version
						+ ": the stand-in update.</p></body></html>").getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (file == null || !file.getName().equals(name)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			send(exchange, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	private void handleReleaseNotes(HttpExchange exchange) throws IOException {
		try (exchange) {
			String version;
			synchronized (this) {
				version = fUpdateVersion;
			}
			send(exchange, "text/html; charset=UTF-8", ("<html><body><h1>Version " + version
					+ "</h1><p>Release notes of the stand-in update.</p></body></html>").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Compares dotted versions part by part, numbers as numbers. */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("[.\\-]");
		String[] pb = b.split("[.\\-]");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c;
			if (x.matches("\\d+") && y.matches("\\d+")) {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} else {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public void close() {
		fHttpsServer.stop(0);
		fHttpServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		UpdateServer server = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
				args.length > 1 ? Integer.parseInt(args[1]) : 8082);
		if (args.length > 3) {
			server.offer(new File(args[2]), args[3]);
		}
		System.out.println("Update server stand-in: -Dobrivik.update.check.url=" + server.getCheckUrl()
				+ " -Dobrivik.download.url=" + server.getHttpBase() + "/download/");
	}
}
