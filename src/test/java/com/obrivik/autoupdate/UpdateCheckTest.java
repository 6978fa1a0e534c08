/*
 * Exercises the update check end to end against a local UpdateServer. setUp points the check and
 * download URLs at the server through system properties and builds an UpdateJobThread whose idle
 * scheduling is turned off; each test then fetches the queued jobs and performs them itself. The
 * tests cover a check with nothing offered, the browser content of the update prompt, a download
 * whose checksum matches and one whose checksum was altered. tearDown reverses every global change
 * (properties, shells, the static settings and the temporary files) so that tests do not affect
 * one another.
 */
package com.obrivik.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.jobthread.Job;
import com.obrivik.stubs.UpdateServer;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.dialogs.FileMenuImportExportTest;
import com.obrivik.ui.swt.mainpanels.help.HelpPanelTest;
import com.obrivik.ui.swt.settings.VolatileSettings;
import com.obrivik.update.UpdateDescription;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J31: the update check against the update-server stand-in, without and with an update; an offered
 * update is downloaded and its checksum verified, and its prompt shows the served feature showcase.
 */
public class UpdateCheckTest {

	private final I18n fI18n = new I18nManager(Locale.US, new HashMap<String, Object>()).getDefaultI18n();
	private final VolatileSettings fSettings = new VolatileSettings();
	private Display fDisplay;
	private Shell fShell;
	private UpdateServer fServer;
	private UpdateJobThread fThread;
	private File fUpdateFile;

	/**
	 * Runs once per class, before any setUp creates the Display and Shell.
	 */
	@BeforeClass
	public static void initProgram() {
		ObriVik.initPlatform();
		ObriVik.initFeatureSet();
	}

	@Before
	public void setUp() throws Exception {
		// A global static, set for each test and reset to null in tearDown so that later tests do
		// not see these settings.
		OneTimeInfos.sGlobalSettings = fSettings;
		fDisplay = Display.getDefault();
		fShell = new Shell(fDisplay);
		// A new server for each test, closed again in tearDown.
		fServer = new UpdateServer(0, 0);
		// The check URL is passed by system property, so it must be set before any job runs and
		// cleared afterwards.
		System.setProperty(CheckUpdatesJob.kUpdateCheckUrlProperty, fServer.getCheckUrl());
		System.setProperty("obrivik.download.url", fServer.getHttpBase() + "/download/");
		// prompts go straight to the display instead of the idle queue of the program's main loop
		fThread = new UpdateJobThread(fI18n, fDisplay, fShell, fSettings) {
			@Override
			protected boolean scheduleIdleRunnable(Runnable runnable) {
				return false;
			}
		};
		// Known payload: the download test compares the downloaded bytes with it, and its file
		// name is the name the download is stored under.
		fUpdateFile = File.createTempFile("obrivik-update-", ".zip");
		Files.write(fUpdateFile.toPath(), "update payload".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		fServer.close();
		System.clearProperty(CheckUpdatesJob.kUpdateCheckUrlProperty);
		System.clearProperty("obrivik.download.url");
		for (Shell shell : fDisplay.getShells()) {
			shell.dispose();
		}
		fUpdateFile.delete();
		// Removes the downloaded copy from the app temp directory even when a test failed halfway.
		new File(ObriVik.getAppTempDirectory(), fUpdateFile.getName()).delete();
		OneTimeInfos.sGlobalSettings = null;
	}

	@Test
	public void checkReportsNoUpdate() throws Exception {
		// Help > Check for update
		fThread.checkForUpdatesNow(true);
		// checkForUpdatesNow only queues the check; the test takes the job and performs it on this
		// thread.
		Job job = fThread.getNextJob();
		assertTrue(job instanceof CheckUpdatesJob);
		job.perform();
		// Exactly one request reached the server, so the check ran once.
		assertEquals(1, fServer.getRequestedVersions().size());
		// With nothing offered, the check ends by opening a shell titled with the no-update
		// message.
		assertTrue(hasShell(fI18n.format(Messages.NO_UPDATE_AVAILABLE_TITLE)));
	}

	@Test
	public void promptShowsServedShowcase() throws Exception {
		// The offered version 99.0.0 is newer than the running one, so the check produces a
		// prompt.
		fServer.offer(fUpdateFile, "99.0.0");
		fThread.checkForUpdatesNow(true);
		fThread.getNextJob().perform();
		// The prompt is taken to be the newest shell, the last one in getShells().
		Browser browser = FileMenuImportExportTest.findControl(fDisplay.getShells()[fDisplay.getShells().length - 1], Browser.class);
		String text = HelpPanelTest.pageText(browser, "stand-in update");
		assertEquals("New in version 99.0.0: the stand-in update.", text.trim());
	}

	@Test
	public void offeredUpdateIsDownloadedAndVerified() throws Exception {
		fServer.offer(fUpdateFile, "99.0.0");
		// Calls the check directly, without the job thread, to get the parsed list of newer
		// updates.
		List<UpdateDescription> updates = CheckUpdatesJob.retrieveNewerUpdates(fServer.getCheckUrl(),
				CheckUpdatesJob.prepareUpdateCheckRequest(fSettings), null);
		assertEquals(1, updates.size());
		assertEquals("99.0.0", updates.get(0).getPrettyVersion());

		// A successful download leaves the file in the app temp directory and queues an extraction
		// job, and both are asserted below.
		new DownloadUpdateJob(fThread, updates.get(0)).perform();
		File downloaded = new File(ObriVik.getAppTempDirectory(), fUpdateFile.getName());
		assertArrayEquals(Files.readAllBytes(fUpdateFile.toPath()), Files.readAllBytes(downloaded.toPath()));
		assertTrue(fThread.getNextJob() instanceof ExtractUpdateJob);
	}

	@Test
	public void downloadWithWrongChecksumIsDiscarded() throws Exception {
		fServer.offer(fUpdateFile, "99.0.0");
		UpdateDescription update = CheckUpdatesJob.retrieveNewerUpdates(fServer.getCheckUrl(),
				CheckUpdatesJob.prepareUpdateCheckRequest(fSettings), null).get(0);
		// Reversing the checksum string makes it differ from the real checksum, so verification of
		// the download has to fail.
		update.setChecksum(new StringBuilder(update.getChecksum()).reverse().toString());
		try {
			new DownloadUpdateJob(fThread, update).perform();
			fail("corrupt download accepted");
		} catch (UpdateException expected) {
			assertEquals(fI18n.format(Messages.DOWNLOAD_MD5), expected.getMessage());
		}
		// The rejected download must not stay in the temp directory where extraction would find
		// it.
		assertFalse(new File(ObriVik.getAppTempDirectory(), fUpdateFile.getName()).exists());
	}

	private boolean hasShell(String title) {
		for (Shell shell : fDisplay.getShells()) {
			// Disposed shells can still be listed, so they are skipped.
			if (!shell.isDisposed() && title.equals(shell.getText())) {
				return true;
			}
		}
		return false;
	}
}
