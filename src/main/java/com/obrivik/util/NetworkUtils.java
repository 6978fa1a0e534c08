package com.obrivik.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utilities for using the network instead of only the local filesystem.
 *
 */
public class NetworkUtils {
	
	/**
	 * Loads a string from the server into memory as UTF-8, or throws an
	 * exception if it fails to be read (because it does not exist, or because
	 * of network troubles). Each line is terminated by <code>"\n"</code>.
	 * 
	 * @param urlString A URL readable by classes in the <code>java.net</code> package
	 * @return A string with the contents of the file, may be empty, but never
	 * <code>null</code>
	 * @throws IOException If there is no file at the requested location
	 * @throws MalformedURLException If the string provided as <code>urlString</code>
	 * argument cannot be interpreted as a URL
	 */
	public static String getFileContentFromServer (String urlString) throws IOException, MalformedURLException {
		// Reads UTF-8 and ends every line with "\n".
		return getFileContentFromServer(urlString, "UTF-8", "\n");
	}

	/**
	 * Loads a string from the server into memory, or throws an exception if it
	 * fails to be read (because it does not exist, or because of network 
	 * troubles). Each line is terminated by <code>saveLineEnding</code>.
	 * 
	 * @param urlString A URL readable by classes in the <code>java.net</code> package
	 * @param inputCharset The character set expected, or <code>null</code> if the
	 * default character set should be used
	 * @param saveLineEnding The string to use to terminate lines
	 * @return A string with the contents of the file, may be empty, but never
	 * <code>null</code>
	 * @throws IOException If there is no file at the requested location
	 * @throws MalformedURLException If the string provided as <code>urlString</code>
	 * argument cannot be interpreted as a URL
	 */
	public static String getFileContentFromServer (String urlString, String inputCharset, String saveLineEnding) throws IOException, MalformedURLException {
		// Opened before the try block, so a failure here leaves nothing to close.
		BufferedReader reader = getReader(urlString, inputCharset);
		String line;
		StringBuilder fileContent = new StringBuilder();
		try {
			// readLine strips "\n", "\r" and "\r\n", so the source's line endings are replaced,
			// and the last line is terminated even if the source had no final line break.
			while ((line = reader.readLine()) != null) {
				fileContent.append(line);
				fileContent.append(saveLineEnding);
			}
		} finally {
			// Closing the BufferedReader also closes the underlying URL stream.
			reader.close();
		}
		return fileContent.toString();
	}

	
	/**
	 * Retrieves a buffered <code>BufferedReader</code> of a stream from a URL.
	 * 
	 * @param urlString A URL readable by classes in the <code>java.net</code> package
	 * @param inputCharset The character set expected, or <code>null</code> if the
	 * default character set should be used
	 * @return A reader to the stream at the requested URL (never <code>null</code>)
	 * @throws IOException If there is no file at the requested location, or the
	 * requested charset is not supported
	 * @throws MalformedURLException If the string provided as <code>urlString</code>
	 * argument cannot be interpreted as a URL
	 */
	public static BufferedReader getReader (String urlString, String inputCharset)
			throws MalformedURLException, IOException {
		URL url = new URL(urlString);
		BufferedInputStream inputStream = new BufferedInputStream(url.openStream());
		InputStreamReader reader;
		if (inputCharset != null) {
			// An unknown charset name throws UnsupportedEncodingException, a kind of IOException.
			reader = new InputStreamReader(inputStream, inputCharset);
		} else {
			// Without a charset, the platform default is used.
			reader = new InputStreamReader(inputStream);
		}
		return new BufferedReader(reader);
	}

}
