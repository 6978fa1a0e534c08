/*
 * Runs ValidationJobThread against local LicenseServer and TimeServer instances, whose address and
 * port reach the code through system properties set before the thread is built. A listener copies
 * licence errors and trial states into synchronized lists, because it is called from the
 * validation thread while the test thread reads them. Each test pumps the SWT display until the
 * expected prompt shell or state appears, then checks the shell's controls and the requests the
 * server received. tearDown stops and joins the thread before it disposes the shell, closes the
 * servers and clears the properties and the static settings.
 */
package com.obrivik.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.stubs.LicenseServer;
import com.obrivik.stubs.TimeServer;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.settings.VolatileSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J30: a key entered in the unlock dialog goes through ValidateJob and Validator to the licence-server
 * stand-in; its refusal is shown with the mapped message and the program stays in trial mode.
 */
public class LicenseValidationTest {

	/**
	 * Expected texts are formatted through this same I18n, so they match whatever the message
	 * resources give.
	 */
	private final I18n fI18n = new I18nManager(Locale.US, new HashMap<String, Object>()).getDefaultI18n();
	private Display fDisplay;
	private Shell fShell;
	private LicenseServer fLicenseServer;
	private TimeServer fTimeServer;
	private ValidationJobThread fThread;
	private final List<String> fLicenseErrors = Collections.synchronizedList(new ArrayList<String>());
	private final List<Boolean> fTestModeStates = Collections.synchronizedList(new ArrayList<Boolean>());

	@Before
	public void setUp() throws Exception {
		fDisplay = Display.getDefault();
		fShell = new Shell(fDisplay);
		// Both servers are created with port 0 and report their actual address through getUrl and
		// getPort.
		fLicenseServer = new LicenseServer(0);
		fTimeServer = new TimeServer(0);
		System.setProperty(Validator.kValidationUrlProperty, fLicenseServer.getUrl());
		System.setProperty(TrustedTime.kTimePortProperty, Integer.toString(fTimeServer.getPort()));
		TestPeriodInfo[] periods = new TestPeriodInfo[] {
				new TestPeriodInfo("dq.tp.rtp", 30, 90, "regular", "started", "started info", "ended", "ended info") };
		// 90 days is 7,776,000,000 ms, more than the int maximum of 2,147,483,647, so the L makes
		// the product long.
		Date testModeStart = new Date(System.currentTimeMillis() + 90L * 24 * 60 * 60 * 1000);
		// as ObriVik.startValidation builds it; prompts go straight to the display instead of the
		// idle queue of the program's main loop
		VolatileSettings settings = new VolatileSettings();
		// The static settings are cleared again in tearDown so that they do not carry over into
		// other tests.
		OneTimeInfos.sGlobalSettings = settings;
		fThread = new ValidationJobThread(fI18n, fDisplay, fShell, settings, "http://app.example/",
				testModeStart, periods, new String[] { "127.0.0.1" }) {
			@Override
			protected boolean scheduleIdleRunnable(Runnable runnable) {
				return false;
			}
		};
		// Only non-null errors are kept, so an empty list means no refusal was reported.
		fThread.addListener(new ValidationJobThread.Listener() {
			public void validationStartet() {
			}

			public void validationFinished(LicenseInfo licenseInfo, String licenseError) {
				if (licenseError != null) {
					fLicenseErrors.add(licenseError);
				}
			}

			public void testModeStatusChanged(boolean inTestPeriod, String title, String message, String checkboxLabel,
					boolean defaultValue) {
				fTestModeStates.add(inTestPeriod);
			}

			public void betaPhaseStatusChanged(boolean inBetaPhase, String message) {
			}

			public void errorStatusChanged(boolean hasError) {
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// The thread ends and is joined, for at most 5 seconds, before the shell it was given is
		// disposed and the servers close.
		fThread.quit();
		fThread.join(5000);
		fShell.dispose();
		fLicenseServer.close();
		fTimeServer.close();
		System.clearProperty(Validator.kValidationUrlProperty);
		System.clearProperty(TrustedTime.kTimePortProperty);
		OneTimeInfos.sGlobalSettings = null;
	}

	@Test
	public void unlockKeyIsRefusedAndTrialStays() throws Exception {
		// ObriVik.setLicenseKey after the unlock dialog
		fThread.setLicenseKey("ABCD-EFGH-1234", null, null, true);
		// The key is set before start, so the first validation checks it.
		fThread.start();

		Shell prompt = waitForShell(fI18n.format(Messages.VALIDATION_ACTIVATION_FAILED_TITLE));
		String refusal = fI18n.format(Messages.VALIDATION_ERROR_INVALID_KEY);
		assertEquals(Collections.singletonList(refusal), fLicenseErrors);
		// Any Link in the prompt will do; null text skips the text check.
		assertTrue(find(prompt, Link.class, null).getText().contains(refusal));
		// The first request the server recorded carries the command and the key as sent.
		assertEquals("check", fLicenseServer.getRequests().get(0).get("command"));
		assertEquals("ABCD-EFGH-1234", fLicenseServer.getRequests().get(0).get("key"));

		// Cancel drops the key; the trial check follows
		find(prompt, Button.class, fI18n.format(Messages.VALIDATION_CANCEL)).notifyListeners(SWT.Selection, null);
		// The trial state reaches the listener later, from the validation thread, so the display
		// is pumped until it arrives.
		pumpUntil(() -> !fTestModeStates.isEmpty());
		assertEquals(Boolean.TRUE, fTestModeStates.get(0));
		assertTrue(fThread.isTestPhase());
		assertNull(fThread.getLicenseKey());
	}

	@Test
	public void malformedKeyNeverReachesServer() throws Exception {
		// The key does not have the expected format, so it is refused before any request is sent,
		// and the server's request list stays empty.
		fThread.setLicenseKey("no key!", null, null, true);
		fThread.start();
		waitForShell(fI18n.format(Messages.VALIDATION_ACTIVATION_FAILED_TITLE));
		assertEquals(Collections.singletonList(fI18n.format(Messages.VALIDATOR_INVALID_LICENSE_CODE_FORMAT)), fLicenseErrors);
		assertTrue(fLicenseServer.getRequests().isEmpty());
	}

	/**
	 * The shell is handed out of the lambda through an array; disposed shells are skipped, and the
	 * title must match exactly.
	 */
	private Shell waitForShell(String title) {
		Shell[] found = new Shell[1];
		pumpUntil(() -> {
			for (Shell shell : fDisplay.getShells()) {
				if (!shell.isDisposed() && title.equals(shell.getText())) {
					found[0] = shell;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private void pumpUntil(BooleanSupplier condition) {
		// 30 * 1000 ms gives a 30-second deadline, after which the assert fails with "timed out".
		long end = System.currentTimeMillis() + 30 * 1000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// When no event is waiting, a 20 ms sleep lets the loop check again for changes made
			// by other threads; an interrupt is restored, not lost.
			if (!fDisplay.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Depth-first search that returns the first match in child order, or null; a text match casts
	 * the child to Button, so text is given only when searching for buttons.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
