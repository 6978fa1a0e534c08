/*
 * Tests TrustedTime against a local TimeServer, whose port reaches TrustedTime only through the
 * system property named by kTimePortProperty. The @After method clears that property so neither
 * test sees the other's port. One test checks that a served time lies near the local clock and
 * what gets stored in the settings. The other points at a closed port and checks that local time
 * is accepted at first but refused once the stored first-failure time is older than the allowed
 * window.
 */
package com.obrivik.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.stubs.TimeServer;
import com.obrivik.ui.swt.settings.VolatileSettings;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * J35: the trusted time comes from the time-server stand-in (RFC 868) on the port the property names.
 */
public class TrustedTimeTest {

	/**
	 * Built with the US locale and an empty map so the expected refusal text can be formatted the
	 * same way TrustedTime formats it.
	 */
	private final I18n fI18n = new I18nManager(Locale.US, new HashMap<String, Object>()).getDefaultI18n();

	@After
	public void clearPort() {
		System.clearProperty(TrustedTime.kTimePortProperty);
	}

	@Test
	public void readsTimeFromTimeServer() throws Exception {
		// Port 0 is passed and the real port is read back with getPort, so the test needs no fixed
		// free port.
		try (TimeServer server = new TimeServer(0)) {
			System.setProperty(TrustedTime.kTimePortProperty, Integer.toString(server.getPort()));
			VolatileSettings settings = new VolatileSettings();
			long before = System.currentTimeMillis();
			Date time = new TrustedTime(fI18n, new String[] { "127.0.0.1" }, settings).getTime(60 * 1000L);
			// the protocol carries whole seconds
			assertTrue(time.getTime() >= before - 2000 && time.getTime() <= System.currentTimeMillis() + 2000);
			assertTrue(server.getAnswered() >= 1);
			// After a successful read, trtm.lfd must hold -1 and trtm.lsd at least the start time
			// of the test.
			assertEquals(-1L, settings.getLong("trtm.lfd", 0));
			assertTrue(settings.getLong("trtm.lsd", -1) >= before);
		}
	}

	@Test
	public void withoutTimeServerLocalTimeIsRefusedOnceTheFirstFailureIsTooOld() throws Exception {
		int port;
		// The server is closed as soon as its port is known, so TrustedTime is expected to fail to
		// connect to it.
		try (TimeServer closed = new TimeServer(0)) {
			port = closed.getPort();
		}
		System.setProperty(TrustedTime.kTimePortProperty, Integer.toString(port));
		VolatileSettings settings = new VolatileSettings();
		// With a one-minute window the first failure still gives local time, and trtm.lsd is then
		// stored as -1.
		Date local = new TrustedTime(fI18n, new String[] { "127.0.0.1" }, settings).getTime(60 * 1000L);
		assertTrue(Math.abs(local.getTime() - System.currentTimeMillis()) < 5000);
		assertEquals(-1L, settings.getLong("trtm.lsd", 0));

		// the first failure was three days ago, two days are allowed
		settings.putLong("trtm.lfd", System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L);
		try {
			// The window is 2 days, 172,800,000 ms, and the stored failure is 3 days, 259,200,000
			// ms, old, so getTime must throw.
			new TrustedTime(fI18n, new String[] { "127.0.0.1" }, settings).getTime(2 * 24 * 60 * 60 * 1000L);
			fail("local time accepted after the failure window");
		} catch (TrustedTime.TrustedTimeException expected) {
			assertEquals(fI18n.format(Messages.TRUSTED_TIME_NEEDS_INTERNET), expected.getMessage());
		}
	}
}
