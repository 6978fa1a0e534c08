/*
 * Posts one email address to a newsletter sign-up form over HTTP, either through an instance bound
 * to an account ID and a form ID or through the static method given both. The request is a
 * form-encoded POST with five-second connect and read timeouts. Any status outside 200–299 is
 * raised as an IOException.
 */
package com.obrivik.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CleverReachSubmit {

	private final String fAccountID, fFormID;

	public CleverReachSubmit(String accountID, String formID) {
		fAccountID = accountID;
		fFormID = formID;
	}

	public void submitAddress(String email) throws IOException {
		submitAddress(email, fAccountID, fFormID);
	}

	public static void submitAddress(String email, String fAccountID, String fFormID) throws IOException {
		// Open the page for writing
		// The system property obrivik.newsletter.url replaces the form server's base URL.
		URL url = new URL(System.getProperty("obrivik.newsletter.url", "https://seu.cleverreach.com/f/") + fAccountID + "-" + fFormID + "/wcs/");
		URLConnection o = url.openConnection();

		// Setup the call
		o.setConnectTimeout(5000);
		o.setReadTimeout(5000);
		// The cast requires the URL to use HTTP or HTTPS, so another scheme supplied through the
		// system property fails here with ClassCastException.
		HttpURLConnection connection = (HttpURLConnection) o;
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);

		Map<String, String> arguments = new HashMap<>();
		arguments.put("email", email);
		StringBuilder sb = new StringBuilder();
		// The map holds only the email entry, so the body is a single email=value pair. URLEncoder
		// turns spaces into '+' and throws on a null email.
		for (Map.Entry<String, String> entry : arguments.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		
		byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
		
		// Fixed-length mode must be set before connect and needs the exact byte count, which is
		// why the body is encoded to bytes first.
		connection.setFixedLengthStreamingMode(out.length);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try {
			connection.connect();
			try (OutputStream outStream = connection.getOutputStream()) {
				outStream.write(out);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("Form submission failed with HTTP status " + code);
			}
		} finally {
			// Runs on both success and failure, so the connection is released either way.
			connection.disconnect();
		}
	}
}
