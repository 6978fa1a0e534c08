/*
 * Stand-in for the mail server the program sends feedback, support requests and crash reports
 * to (J32). It speaks the part of SMTP the program uses: EHLO/HELO, STARTTLS (with the stand-in
 * certificate from stubs/servers/localhost.jks), AUTH LOGIN (only after STARTTLS; any user and
 * password are taken), MAIL FROM, RCPT TO, DATA, RSET, NOOP and QUIT. Mail is only accepted over
 * TLS and after AUTH; each message received is kept (see getMessages) and printed.
 *
 * Run:  java stubs/servers/com/obrivik/stubs/MailServer.java [port]
 * then start the program with -Dobrivik.smtp.host=localhost -Dobrivik.smtp.port=<port>
 *   -Dobrivik.smtp.password=<any non-empty password>
 *   -Djavax.net.ssl.trustStore=src/main/resources/com/obrivik/keystores/dq-ca-truststore.jks
 *   -Djavax.net.ssl.trustStorePassword=<the password written in UpdateUtils>
 * (the trust store holds the CA of the stand-in certificate). The key store can be changed with
 * -Dobrivik.stubs.keystore=<file> (password "stand-in").
 */
package com.obrivik.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class MailServer implements Closeable {

	/** One message as received. */
	public static class Message {
		public final String user;
		public final String from;
		public final List<String> recipients;
		public final String data;

		Message(String user, String from, List<String> recipients, String data) {
			this.user = user;
			this.from = from;
			this.recipients = recipients;
			this.data = data;
		}
	}

	private final ServerSocket fServerSocket;
	private final SSLContext fSslContext;
	private final List<Message> fMessages = Collections.synchronizedList(new ArrayList<>());

	public MailServer(int port) throws Exception {
		fSslContext = createServerContext();
		fServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "mail stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	static SSLContext createServerContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("obrivik.stubs.keystore", "stubs/servers/localhost.jks"))) {
			keyStore.load(in, "stand-in".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "stand-in".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public int getPort() {
		return fServerSocket.getLocalPort();
	}

	public List<Message> getMessages() {
		return new ArrayList<>(fMessages);
	}

	private void serve() {
		while (!fServerSocket.isClosed()) {
			try {
				Socket socket = fServerSocket.accept();
				Thread session = new Thread(() -> session(socket), "mail stand-in session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void session(Socket plainSocket) {
		Socket socket = plainSocket;
		try {
			BufferedReader in = reader(socket);
			OutputStream out = socket.getOutputStream();
			reply(out, "220 localhost ESMTP stand-in");
			boolean tls = false;
			String user = null;
			String from = null;
			List<String> recipients = new ArrayList<>();
			String line;
			while ((line = in.readLine()) != null) {
				// The command is picked by its first four letters alone, so a MAIL or RCPT line
				// without its FROM: or TO: part is still taken here (a bare "MAIL" yields the
				// sender "MAIL" through address); an SMTP server following RFC 5321 rejects such a
				// line as a syntax error (501).
				String command = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
				if (command.equals("EHLO")) {
					reply(out, tls ? "250-localhost\r\n250 AUTH LOGIN" : "250-localhost\r\n250 STARTTLS");
				} else if (command.equals("HELO")) {
					reply(out, "250 localhost");
				} else if (line.equalsIgnoreCase("STARTTLS")) {
					if (tls) {
						reply(out, "503 TLS already active");
						continue;
					}
					reply(out, "220 Ready to start TLS");
					SSLSocket sslSocket = (SSLSocket) fSslContext.getSocketFactory().createSocket(socket,
							socket.getInetAddress().getHostAddress(), socket.getPort(), true);
					sslSocket.setUseClientMode(false);
					sslSocket.startHandshake();
					socket = sslSocket;
					in = reader(socket);
					out = socket.getOutputStream();
					tls = true;
					user = null;
				} else if (line.equalsIgnoreCase("AUTH LOGIN")) {
					if (!tls) {
						reply(out, "530 Must issue a STARTTLS command first");
						continue;
					}
					reply(out, "334 " + base64("Username:"));
					String name = decode(in.readLine());
					reply(out, "334 " + base64("Password:"));
					String password = decode(in.readLine());
					if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
						reply(out, "535 Authentication failed");
					} else {
						user = name;
						reply(out, "235 Authentication successful");
					}
				} else if (command.equals("MAIL")) {
					if (user == null) {
						reply(out, "530 Authentication required");
						continue;
					}
					from = address(line);
					recipients = new ArrayList<>();
					reply(out, "250 OK");
				} else if (command.equals("RCPT")) {
					if (from == null) {
						reply(out, "503 MAIL first");
						continue;
					}
					recipients.add(address(line));
					reply(out, "250 OK");
				} else if (command.equals("DATA")) {
					if (recipients.isEmpty()) {
						reply(out, "503 RCPT first");
						continue;
					}
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					String dataLine;
					while ((dataLine = in.readLine()) != null && !dataLine.equals(".")) {
						data.append(dataLine.startsWith(".") ? dataLine.substring(1) : dataLine).append('\n');
					}
					// A stream that ends before the lone dot still has its text kept here as a
					// message; RFC 5321 has a server treat a connection closed in the middle of a
					// transaction like RSET and drop that message.
					fMessages.add(new Message(user, from, recipients, data.toString()));
					System.out.println("mail from " + from + " to " + recipients + ":\n" + data);
					from = null;
					recipients = new ArrayList<>();
					reply(out, "250 OK");
				} else if (command.equals("RSET")) {
					from = null;
					recipients = new ArrayList<>();
					reply(out, "250 OK");
				} else if (command.equals("NOOP")) {
					reply(out, "250 OK");
				} else if (command.equals("QUIT")) {
					reply(out, "221 Bye");
					break;
				} else {
					reply(out, "502 Command not implemented");
				}
			}
		} catch (Exception e) {
			System.out.println("mail session ended: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static BufferedReader reader(Socket socket) throws IOException {
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String decode(String line) {
		try {
			return line == null ? null : new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String address(String line) {
		int start = line.indexOf('<');
		int end = line.indexOf('>', start + 1);
		return start >= 0 && end > start ? line.substring(start + 1, end) : line.substring(line.indexOf(':') + 1).trim();
	}

	@Override
	public void close() throws IOException {
		fServerSocket.close();
	}

	public static void main(String[] args) throws Exception {
		MailServer server = new MailServer(args.length > 0 ? Integer.parseInt(args[0]) : 2525);
		System.out.println("Mail server stand-in: -Dobrivik.smtp.host=localhost -Dobrivik.smtp.port=" + server.getPort()
				+ " -Dobrivik.smtp.password=stand-in");
		Thread.currentThread().join();
	}
}
