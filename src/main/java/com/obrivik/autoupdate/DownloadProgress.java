package com.obrivik.autoupdate;

import com.obrivik.util.ListenerList;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Simple download helper class that resumes partial downloads and reports
 * its progress to listeners.
 *
 */
public class DownloadProgress implements Closeable {

	/**
	 * Both callbacks run on the thread that calls start(). copyProgressChanged fires once per
	 * buffer written.
	 */
	public static interface Listener {
		void copyProgressChanged(DownloadProgress p);

		void copyProgressDone(DownloadProgress p);
	}

	/**
	 * This class logger
	 */
	private static final Logger sLogger = Logger
			.getLogger(DownloadProgress.class);

	private final ListenerList<Listener> fListeners = new ListenerList<Listener>();

	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

	private static final String LAST_MODIFED_EXTENSION = "-last-modified";

	/** Number of bytes written so far */
	private long fBytesWritten;

	/** Number of bytes to write */
	private final long fSize;

	/** Last-Modified header of the download */
	private String fLastModified;
	
	/** Destination file to which the underlying stream is written */
	private final File fDestination;

	/** Stream from which to read */
	private final InputStream fInput;

	/** Stream to which to write */
	private final FileOutputStream fOutput;

	private boolean fWasCanceled = false;

	public DownloadProgress(URL url, File destinationFile, int connectTimeout,
			int readTimeout) throws IOException {
		fDestination = destinationFile;
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);

		FileOutputStream output = null;

		long alreadyWritten = 0;

		boolean resume = false;

		// if the file exists and can be written
		if (destinationFile.exists() && destinationFile.canWrite()) {
			// get file length
			alreadyWritten = destinationFile.length();

			// if a connection to a webserver
			if (conn instanceof HttpURLConnection) {
				// range starts with the file length
				conn.setRequestProperty("Range", "bytes=" + alreadyWritten
						+ "-");
				// in case the file has changed on the server
				String ifRange;
				// The If-Range value comes from the Last-Modified header saved for the earlier
				// download. If it is missing, the file's own modification time in HTTP date format
				// is used, which the shutdown hook sets from that header.
				try {
					ifRange = FileUtils.readFileToString(new File(
							destinationFile.getAbsolutePath()
									+ LAST_MODIFED_EXTENSION), "UTF-8");
				} catch (Exception e) {
					SimpleDateFormat dfDate = new SimpleDateFormat(
							"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
					dfDate.setTimeZone(TimeZone.getTimeZone("GMT"));
					ifRange = dfDate
							.format(new Date(destinationFile.lastModified()));
				}
				conn.setRequestProperty("If-Range", ifRange);
				// the server answers with a partial response only if the
				// file is unchanged
				conn.connect();
				// Only a 206 reply lets the download resume. Any other status means the server
				// sends the whole file.
				resume = ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_PARTIAL;

				// A fresh connection is needed because the first one is already connected and
				// carries the Range headers.
				if (!resume) {
					sLogger.info("Partial download not supported or download already complete");
					((HttpURLConnection) conn).disconnect();
					// re open the connection without range
					conn = url.openConnection();
					// cannot call connect twice
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
				}
			}

			// Checks done, try to resume download
			if (resume) {
				sLogger.info("Skipping " + alreadyWritten + " bytes.");
				output = FileUtils.openOutputStream(
						destinationFile, true);
				fBytesWritten = alreadyWritten;
			}
		}

		// open stream
		fInput = conn.getInputStream();

		// get file size
		if (resume) {
			// A 206 reply's Content-Length covers only the remainder. For example, 3,000 bytes on
			// disk plus 7,000 remaining gives 10,000. An unknown length (-1) makes these sums
			// inexact.
			fSize = conn.getContentLength() + alreadyWritten;
		} else {
			fSize = conn.getContentLength();
		}

		// storing Last-Modified header
		fLastModified = conn.getHeaderField("Last-Modified");
		// The header file is written before copying, so an interrupted download can still send
		// If-Range next time.
		writeLastModifiedFile();

		if (alreadyWritten == fSize) {
			fOutput = FileUtils.openOutputStream(
					destinationFile, true);
		} else {
			// decide stream	
			if (output != null) {
				fOutput = output;
			} else {
				// Without a resumed stream, the file is truncated and written from the start.
				fOutput = FileUtils
						.openOutputStream(destinationFile);
			}
		}

	}

	public final long getBytesWritten() {
		return fBytesWritten;
	}

	public final long getSize() {
		return fSize;
	}

	public void start() throws IOException {
		// Add hook
		Runtime.getRuntime().addShutdownHook(fShutDownHook);

		try {
			try {

				copy(fInput, fOutput, new byte[DEFAULT_BUFFER_SIZE]);
				fOutput.close();

				// On success the hook's work runs directly and the hook is then removed, so it
				// does not run a second time at exit.
				fShutDownHook.run();
				// Download finished => removing hook
				Runtime.getRuntime().removeShutdownHook(fShutDownHook);

			} finally {
				IOUtils.closeQuietly(fOutput);
			}
		} finally {
			IOUtils.closeQuietly(fInput);
		}
	}

	/**
	 * Copies the given streams, informing the listeners about the progress of
	 * the operation.
	 * 
	 * @param input
	 * @param output
	 * @param buffer
	 * @return The total bytes written
	 * @throws IOException
	 */
	private long copy(InputStream input, OutputStream output, byte[] buffer)
			throws IOException {
		int n = 0;
		try {

			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
				fBytesWritten += n;

				notifyListenersProgress();
			}
		} finally {
			// copyProgressDone is sent from finally, so listeners also get it after a failure or a
			// cancel.
			notifyListenersDone();
		}

		return fBytesWritten;
	}

	public void addListener(Listener l) {
		fListeners.addListener(l);
	}
	
	public void removeListener(Listener l) {
		fListeners.removeListener(l);
	}

	private void notifyListenersProgress() {
		for (Listener l : fListeners) {
			l.copyProgressChanged(this);
		}
	}

	private void notifyListenersDone() {
		for (Listener l : fListeners) {
			l.copyProgressDone(this);
		}
	}

	/**
	 * Closing the streams makes the copy loop's next read or write fail, which ends start() with
	 * an exception.
	 */
	public void cancel() {
		fWasCanceled = true;
		try {
			close();
		} catch (Exception e) {
			// no big deal, but better you know
			sLogger.info("Error closing download streams", e);
		}
	}

	public boolean wasCanceled() {
		return fWasCanceled;
	}

	@Override
	public void close() throws IOException {
		try {
			IOUtils.closeQuietly(fOutput);
		} finally {
			IOUtils.closeQuietly(fInput);
		}
	}
	
    /**
     * Thread that writes Last-Modifed header at the end of the download.
     */
    private Thread fShutDownHook = new Thread() {
    	@Override
    	public void run() {
    		try {
				close();
				// writing Last-Modified header to the file "<File name>-last-modified" next to the destination File.
				if (fLastModified != null) {
					writeLastModifiedFile();
					// new file attributes
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
					Date date;
					try {
						// Setting the file time from the header keeps the fallback If-Range value
						// in line with the server's date.
						date = dateFormat.parse(fLastModified);
						long lastModified = date.getTime();
						fDestination.setLastModified(lastModified);
					} catch (ParseException e1) {
						// keep the file's own modification time
					}
				}
			} catch (IOException e) {
				// should not happen, but catch and ignore it	 
			}
    	}		
	};
	
	/**
	 * Writes Last-Modifed header to the file .
	 */
	private void writeLastModifiedFile() {
		if (fLastModified != null) {
			try {
				FileUtils.writeStringToFile(
						new File(fDestination + LAST_MODIFED_EXTENSION),
						fLastModified);
			} catch (IOException e) {
				sLogger.warn("Failed to write last modified file: ", e);
			}
		}
	}
}
