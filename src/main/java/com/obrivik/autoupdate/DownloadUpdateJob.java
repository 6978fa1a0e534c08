package com.obrivik.autoupdate;

import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.update.UpdateDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * Download specified file that contains a software update.
 *
 */
class DownloadUpdateJob extends Job {
	/** Configured logger. */
	private static final Logger sLogger = Logger.getLogger(DownloadUpdateJob.class);

	/** Description of the update to download. */
	private final UpdateDescription fUpdateDescription;

	/** The path on the local file system, where the downloaded file will be stored. */
	private File fLocalFilePath;

	/**
	 * Construktor.
	 * @param jobThread The current JobThread.
	 * @param updateDesc An UpdateDescription instance, containing the update's
	 * 		download URI and the file's checksum.
	 */
	DownloadUpdateJob(final JobThread jobThread,
					  final UpdateDescription updateDesc){
		super(jobThread, 60 * 1000);

		fUpdateDescription = updateDesc;

		final String updateUri = fUpdateDescription.getUpdateUri();

		/* Extract filename and use it to create local file to extract to. */
		String fileName = updateUri.substring(updateUri.lastIndexOf('/'), updateUri.length());
		fLocalFilePath = new File(ObriVik.getAppTempDirectory() + File.separator + fileName);
		sLogger.info("Path to update file: " + fLocalFilePath);
	}

	/**
	 * Checks if the downloaded update file already exists.
	 * @return true if the downloaded file already exists, false if not.
	 */
	final boolean downloadFileExists(){
		boolean result;
		try {
			result = fLocalFilePath.exists();
		} catch (Exception e){
			sLogger.error("Unable to check if update file already exists.", e);
			result = false;
		}

		return result;
	}

	/*
	 * @see com.obrivik.jobthread.Job#perform()
	 */
	public void perform() throws UpdateException{
		/* First download the update. */
		try {
			DownloadProgress downloadProgress = null;
			try {
				downloadProgress = new DownloadProgress(
						new URL(fUpdateDescription.getUpdateUri()),
						fLocalFilePath,
						30 * 1000,
						30 * 1000);
				if( ! downloadFileExists() || (fLocalFilePath.length() < downloadProgress.getSize())){
					/* Download file does not exist or is incomplete, do it. */
					sLogger.info("Starting download: " + fUpdateDescription.getUpdateUri());

					final DownloadProgressDialog dialog = new DownloadProgressDialog(fI18n,
																					 getJobThread(),
																					 downloadProgress);
					/* Shows the dialog. This does not block. */
					getJobThread().runOnDisplayThread(new Runnable(){
							@Override
							public void run(){
								dialog.open();
							}
					}, true);
					/* Blocks until download is done. */
					downloadProgress.start();

					if (downloadProgress.wasCanceled()){
						sLogger.info("Download cancelled.");
						setNextJob(null);
						return;
					} else {
						sLogger.info("Download complete.");
					}
				}
			} finally {
				if(null != downloadProgress)
					downloadProgress.close();
			}

			/* Check downloaded file’s integrity. */
			FileInputStream inputStream = null;
			try {
				sLogger.info("Checking MD5 hash of file: " + fLocalFilePath);
				inputStream = new FileInputStream(fLocalFilePath);
				checkFileChecksum(inputStream);
				/* At this point file is downloaded and the checksum matches. */
				sLogger.info("Checking MD5 hash successful.");
			} finally {
				if(null != inputStream)
					inputStream.close();
			}
		} catch (MalformedURLException e) {
			sLogger.error("Invalid update URL: '" + fUpdateDescription.getUpdateUri() + "'.", e);
			throw new UpdateException(fI18n.format(Messages.DOWNLOAD_URL), true);
		} catch (IOException e) {
			sLogger.error("Downloading update failed: ", e);
			throw new UpdateException(fI18n.format(Messages.DOWNLOAD_FAILED));
		}

		/* Next perform is: Extract update immediately. */
		setNextJob(new ExtractUpdateJob(getJobThread(), fLocalFilePath));
	}

	/**
	 * Computes a checksum (SHA-256 or MD5, depending on the update
	 * description) on a downloaded packet and compares it with the server
	 * side checksum. <br/>
	 * If the two checksums do not match, the downloaded file is corrupted
	 * and cannot be used.
	 * @param inputStream The downloaded update file's inputstream. Stream
	 * 		is closed internally on mismatch.
	 * @throws IOException
	 * @throws UpdateException If the checksums do not match.
	 */
	private void checkFileChecksum(InputStream inputStream) throws IOException, UpdateException {
		String computedChecksum;
		if (fUpdateDescription.getChecksumType().equals("SHA-256"))
			computedChecksum = DigestUtils.sha256Hex(inputStream);
		else
			computedChecksum = DigestUtils.md5Hex(inputStream);

		String expectedChecksum = fUpdateDescription.getChecksum();
		if(!computedChecksum.equals(expectedChecksum)){
			sLogger.error("checksum check on downloaded update failed, found '" + computedChecksum +
						  "' expected '" + expectedChecksum + "(" +
						  fUpdateDescription.getChecksumType() + "').");
			inputStream.close();
			if (fLocalFilePath.delete()){
				sLogger.error("Deleted corrupt download '" + fLocalFilePath.getAbsolutePath() + "'.");
			} else {
				/* Delete failed, let’s create a new filename, so we’re not having
				 * any file clashes. */
				int i=0;
				while (fLocalFilePath.exists()){
					fLocalFilePath = new File(fLocalFilePath.getPath() + Integer.toString(++i));		
				}
			}
			throw new UpdateException(fI18n.format(Messages.DOWNLOAD_MD5));
		}
	}
}
