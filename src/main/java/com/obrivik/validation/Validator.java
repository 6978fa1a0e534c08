/*
 * Validates a licence key with a remote server for one device. run() checks the key's form, turns
 * a device string into a hashed device id, posts the form and parses the reply into name/value
 * pairs that getResult() hands out. When the caller gives no device hash, the machine's MAC
 * address string is used instead, and getUniqueDeviceHash() returns whichever was used. A bad key,
 * a failed hash, a failed post or an unusable reply each end run() with an Exception carrying a
 * localized message, and fResult is then null.
 */
package com.obrivik.validation;

import com.obrivik.i18n.I18n;
import com.obrivik.util.HardwareId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Asks the validation server about a licence key for this device. The request is an HTTP form
 * post of command ("check" or "activation"), key and device id; the reply is a list of
 * "name=value" lines, either an "error" with its "code" or the licence's "name", "email",
 * "software_product_id" and "software_version". The system property obrivik.validation.url
 * replaces the server address given by the caller.
 */
class Validator {

	private static final Logger sLogger = Logger.getLogger(Validator.class);

	/**
	 * Read on every run(), so setting the property redirects the next request without building a
	 * new Validator.
	 */
	static final String kValidationUrlProperty = "obrivik.validation.url";

	/** Groups of letters and digits joined by dashes, 8 to 64 characters. */
	private static final Pattern kLicenseKeyPattern = Pattern.compile("[A-Za-z0-9]+(-[A-Za-z0-9]+)*");

	/**
	 * Milliseconds, used both for connecting and for reading, so each phase can hold run() for up
	 * to 15 seconds.
	 */
	private static final int kTimeout = 15 * 1000;
	private static final int kMaxReplySize = 64 * 1024;

	private final I18n fI18n;
	private final String fValidationServer;
	private final String fCommand;
	private final String fLicenseKey;
	/**
	 * Not final because run() fills it with the MAC address string when the caller passed null or
	 * an empty string.
	 */
	private String fUniqueDeviceHash;
	private HashMap<String, String> fResult;

	Validator(I18n i18n, String validationServer, String command, String licenseKey, String uniqueDeviceHash) {
		fI18n = i18n;
		fValidationServer = validationServer;
		fCommand = command;
		fLicenseKey = licenseKey;
		fUniqueDeviceHash = uniqueDeviceHash;
	}

	void run() throws Exception {
		// Cleared first so a failed run never leaves the result of an earlier run visible.
		fResult = null;
		// A null key becomes empty and fails the length check; surrounding whitespace is dropped
		// before both checking and sending.
		String key = fLicenseKey == null ? "" : fLicenseKey.trim();
		// Example: "ABCD-1234" has 9 characters and matches; "ABCD--1234" fails because the
		// pattern allows no empty group between dashes; "AB-12" is too short.
		if (key.length() < 8 || key.length() > 64 || !kLicenseKeyPattern.matcher(key).matches()) {
			throw new Exception(fI18n.format(Messages.VALIDATOR_INVALID_LICENSE_CODE_FORMAT));
		}
		if (fUniqueDeviceHash == null || fUniqueDeviceHash.length() == 0) {
			fUniqueDeviceHash = HardwareId.getMacAddressString();
		}
		// Only this hash goes into the form, never the raw device string, and a null hash stops
		// the run before any network use.
		String deviceId = HardwareId.hashMacAddressString(fUniqueDeviceHash);
		if (deviceId == null) {
			throw new Exception(fI18n.format(Messages.VALIDATOR_GENERATING_HASH_FAILED));
		}

		// Each value is URL-encoded so that characters such as & or = inside a value cannot split
		// the form.
		String form = "command=" + encode(fCommand) + "&key=" + encode(key) + "&device=" + encode(deviceId);
		byte[] reply;
		try {
			// When the system property is set, it wins over the server address given to the
			// constructor.
			reply = post(System.getProperty(kValidationUrlProperty, fValidationServer), form.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Connection failures and non-200 statuses are logged with their cause but shown to
			// the user as a reply that was not understood.
			sLogger.warn("No reply from validation server: " + e);
			throw new Exception(fI18n.format(Messages.VALIDATION_ERROR_REPLY_NOT_UNDERSTOOD));
		}
		fResult = parseReply(reply);
		if (fResult == null) {
			throw new Exception(fI18n.format(Messages.VALIDATION_ERROR_REPLY_NOT_UNDERSTOOD));
		}
	}

	HashMap<String, String> getResult() {
		return fResult;
	}

	String getUniqueDeviceHash() {
		return fUniqueDeviceHash;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static byte[] post(String urlString, byte[] content) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
		connection.setConnectTimeout(kTimeout);
		connection.setReadTimeout(kTimeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// Fixed-length mode sends the body with a known Content-Length instead of buffering it
		// first.
		connection.setFixedLengthStreamingMode(content.length);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try {
			try (OutputStream out = connection.getOutputStream()) {
				out.write(content);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				// Reads one byte past the limit, so a reply of exactly 65536 bytes is accepted and
				// one of 65537 is refused without reading the rest.
				byte[] reply = in.readNBytes(kMaxReplySize + 1);
				if (reply.length > kMaxReplySize) {
					throw new IOException("Reply too long");
				}
				return reply;
			}
		} finally {
			// Runs on every path, success or exception, so the connection is always released.
			connection.disconnect();
		}
	}

	/**
	 * Returns null unless the reply is a non-empty list of "name=value" lines.
	 */
	private static HashMap<String, String> parseReply(byte[] reply) throws IOException {
		String text = new String(reply, StandardCharsets.UTF_8);
		for (String line : text.split("\r?\n")) {
			// A non-blank line passes only if its first '=' comes after position 0: "code=42"
			// passes, while "=x" or a line of plain text rejects the whole reply.
			if (line.trim().length() > 0 && line.indexOf('=') <= 0) {
				return null;
			}
		}
		Properties properties = new Properties();
		// The accepted text is parsed again as Properties, which handles the separators and
		// escapes of that format.
		properties.load(new InputStreamReader(new ByteArrayInputStream(reply), StandardCharsets.UTF_8));
		HashMap<String, String> result = new HashMap<String, String>();
		for (String name : properties.stringPropertyNames()) {
			result.put(name, properties.getProperty(name).trim());
		}
		// A reply of only blank lines passes the line check but yields no entries, so it is
		// rejected here.
		return result.isEmpty() ? null : result;
	}
}
