package com.obrivik.autoupdate;

import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.ui.swt.ObriVik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

class ExtractUpdateJob extends Job {
	/** Configured logger. */
	private static final Logger sLogger = Logger.getLogger(ExtractUpdateJob.class);

	/** The local path of the downloaded update. */
	private final File fDownloadedFile;

	/** Whether the downloaded file has been extracted successfully. */
	private boolean fDownloadExtracted = false;

	/** Number of tries to extract the downloaded update successfully. */
	private int fExtractTryCount = 0;

	/** The path, where the downloaded file has been extracted to. */
	private File fExtractRoot;

	/**
	 * Construktor.
	 * @param jobThread The current JobThread.
	 * @param downloadedFile The local file path, where the download has
	 * 		been stored.
	 */
	ExtractUpdateJob(final JobThread jobThread,
					 final File downloadedFile){
		super(jobThread, 1000);

		fDownloadedFile = downloadedFile;
		fExtractRoot = new File(fDownloadedFile.getPath() + "_extracted");
	}

	@Override
	public void perform() throws UpdateException {
		if(!fDownloadExtracted){
			/* Extract the downloaded update. */
			++fExtractTryCount;
			try {
				/* Make sure nothing is in the way of the extraction path. */
				fExtractRoot = prepareExtractRoot(fExtractRoot);

				sLogger.info("Extracting download.");
				extractZipFile(fDownloadedFile, fExtractRoot.getAbsolutePath());
				sLogger.info("Download extracted.");
				fDownloadExtracted = true;
			} catch (Throwable e){
				sLogger.error("Failed to extract downloaded software update.", e);

				/* Give up after repeated failures. */
				if(5 < fExtractTryCount)
					throw new UpdateException(fI18n.format(Messages.EXTRACT_UNPACK_PERMANENT), true);
				throw new UpdateException(fI18n.format(Messages.EXTRACT_UNPACK));
			}
		}

		/* Construct the command-line expression for the update installation. */
		final String updateCommand = getUpdateCommand(fExtractRoot.getAbsolutePath());

		/* Next perform is: Prompt user to install update (to proceed with
		 * the update). */
		setNextJob(new PromptToInstallJob(getJobThread(), updateCommand));
	}

	/**
	 * Checks if the path, to which the update will be extracted is
	 * clear. This means it checks if there is
	 * 1. no file in the way of extracting the archive files and
	 * 2. no folder in the way of extracting the archive files.
	 * @param extractRoot
	 * @return A path that does not exist yet.
	 */
	private File prepareExtractRoot(File extractRoot){
		int tries=0;
		while (true) {
			/* No file or folder must be in the way of extracting the update files into. */
			try {
				if(extractRoot.isFile()){
					if(extractRoot.delete())
						sLogger.info("The file '" + extractRoot + "' was in the way of extracting the update and was successfully deleted.");
					else
						sLogger.error("The file '" + extractRoot + "' was in the way of extracting the update, but could not be deleted.");
				}

				if(extractRoot.isDirectory()){
					if(deleteDirectory(extractRoot))
						sLogger.info("The folder '" + extractRoot + "' was in the way of extracting the update and was successfully deleted.");
					else
						sLogger.error("The folder '" + extractRoot + "' was in the way of extracting the update, but could not be deleted.");
				}

				if(! extractRoot.exists()){
					/* Neither file nor folder exists, we can
					 * extract to this path. */
					return extractRoot;
				}
			} catch (Exception e){
				/* Ignore, try the next path. */
			}

			/* Path is still blocked, try another one. */
			extractRoot = new File(extractRoot.getAbsoluteFile() + Integer.toString(++tries));
		}
	}

	/**
	 * Deletes a folder, including all subfolders and files.
	 * Used to clear the folder the update is extracted to.
	 * @param directory The path to be deleted.
	 * @return True if deleting successful, false if not.
	 */
	private boolean deleteDirectory(File directory) {
		for (File file : directory.listFiles()) {
			if(file.isDirectory()){
				if (!deleteDirectory(file))
					/* In case folder could not be deleted, return failure. */
					return false;
			} else {
				/* In case file could not be deleted, delete() fails silently. */
				file.delete();
			}
		}
		return directory.delete();
	}

	/**
	 * @param extractRoot The path, to which the update has been extracted.
	 * @return The command, which starts the update installation (as OS dependent process).
	 * @throws UpdateException In case the internal (MacOSX and Windows) installer
	 * 		in the update package has not been found. 
	 */
	private String getUpdateCommand(String extractRoot) throws UpdateException {
		if(null == getApplicationPath()){
			/* The installation location could not be determined.
			 * Tell the user. */
			throw new UpdateException(fI18n.format(Messages.EXTRACT_INSTALL_NOT_FOUND), true);
		}
		
		/* Path to the installer inside the extracted update. */
		final String updateCommand;
		if(ObriVik.runsOnWindows()){
		    updateCommand = extractRoot + "\\contents\\" + "InstallObriVik.exe";
		} else if(ObriVik.runsOnMacOSX()){
		    updateCommand = extractRoot + "/ObriVik.pkg";
		} else {
		    throw new UpdateException(fI18n.format(Messages.EXTRACT_NOT_IMPLEMENTED), true);
		}

		/* Verify that the extracted path to the update files exists. */
		boolean updateCommandExists = false;
		try {
			updateCommandExists = new File(updateCommand).exists();
		} catch(Exception e){
			/* Ignore error, updateCommandExists is false
			 * and that's what we're interested in. */
		}
		if(! updateCommandExists)
			throw new UpdateException(fI18n.format(Messages.EXTRACT_INVALID_UPDATE), true);

		return updateCommand;
	}


	/**
	 * Return the application's installation or deployment location.
	 * @return Absolute path to the installation directory (or .app bundle on MacOSX).
	 * @throws UpdateException
	 * @throws NullPointerException
	 * @throws SecurityException
	 */
	private String getApplicationPath() throws UpdateException, NullPointerException, SecurityException{
		if(null != ObriVik.sFakeInstallPath)
			/* Fake installation location. */
			return ObriVik.sFakeInstallPath;

		/* Get absolute path of currently running application. */
		String applicationDir = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		applicationDir = new File(applicationDir).getAbsolutePath();

		if (applicationDir.contains("workspace")){
			throw new UpdateException(fI18n.format(Messages.EXTRACT_RUNS_IN_ECLIPSE), true);
		}

		sLogger.debug("applicationDir: '" + applicationDir + "'");

		if (ObriVik.runsOnWindows()){
			/* Remove the executable file itself, and get its directory. */
			if (applicationDir.endsWith(".exe"))
				applicationDir = new File(applicationDir).getParent();
			if (applicationDir.endsWith("\\."))
				/* Sometimes applicationDir ends with "\.", so remove these two characters. */
				applicationDir = applicationDir.substring(0, applicationDir.length() - 2);
		} else if (ObriVik.runsOnMacOSX()){
			/* Can be located inside ObriVik.app/Contents/MacOS/: */
			while ((null != applicationDir) && (!applicationDir.endsWith(".app")))
				applicationDir = new File(applicationDir).getParent();
		}

		return applicationDir;
	}


	/**
	 * Extracts the update ZIP file. Tries the unzip command first.
	 * If that fails, extracts using the ZIP functions of the java API.
	 * @param zipFile
	 * @param path
	 * @throws ZipException
	 * @throws IOException
	 */
	private void extractZipFile(File zipFile, String path) throws ZipException, IOException {
		/* First attempt: command line function. */
		boolean success;
		try {
			/* In all Unix environments (including MacOSX), try using the unzip command,
			 * which restores file permissions. */
			final Process p = Runtime.getRuntime().exec(new String[]{"unzip", "-o", "-q", zipFile.getAbsolutePath(), "-d", path});

			/* Wait at most 2 minutes for the update to finish ... */
			final Class<?> processClass = Class.forName("java.lang.Process");
			try {
				final Object timeSuccess = processClass
						.getDeclaredMethod("waitFor", long.class, TimeUnit.class)
						.invoke(p, 2 * 60L, TimeUnit.SECONDS);

				success = (null != timeSuccess) && (Boolean.TRUE.equals(timeSuccess)) && (p.exitValue() == 0);
			} catch (Exception e) {
				/* Unable to use time based waitFor ... waiting indefinitely :( */
				success = (p.waitFor() == 0);
			}

			if(success)
				return;
		} catch (final Throwable e) {
			/* Well, I guess we're stuck with the built-in unzip ... */
			sLogger.debug("Unable to use unzip command, unzipping from Java (does not restore permissions).", e);
		}

		/* Second attempt: use the built-in unzip function: */
		final ZipFile file = new ZipFile(zipFile);
		try {
			final Enumeration<? extends ZipEntry> entries = file.entries();
			while (entries.hasMoreElements()) {
				extractEntry(file, (ZipEntry)entries.nextElement(), path);
			}
		} finally {
			file.close();
		}
	}

	/**
	 * Extracts an entry from the downloaded ZIP compressed archive.
	 * @param file
	 * @param entry
	 * @param path
	 * @throws IOException
	 */
	private void extractEntry(final ZipFile file, final ZipEntry entry, final String path) throws IOException{
		final File entryPath = new File(path, entry.getName());
		final String basePath = new File(path).getCanonicalPath();
		final String entryCanonicalPath = entryPath.getCanonicalPath();
		if (!entryCanonicalPath.equals(basePath)
				&& !entryCanonicalPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry '" + entry.getName() + "' is outside of the extraction folder.");
		}
		final byte[] buffer = new byte[0xffff];

		if (entry.isDirectory()) {
			entryPath.mkdirs();
		} else {
			(new File(entryPath.getParent())).mkdirs();

			InputStream input = null;
			OutputStream output = null;
			try {
				input = file.getInputStream(entry);
				output = new FileOutputStream(entryPath);
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} finally {
				if(null != output)
					output.close();
				if(null != input)
					input.close();
			}
		}
	}
}
