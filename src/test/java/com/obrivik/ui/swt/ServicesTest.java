/*
 * Tests three program services without the full program running: feedback mail to a local
 * MailServer, the socket through which a second start hands its arguments to the first, and
 * loading classes from jars in the plug-ins directory. Settings reach the program through system
 * properties, which each test sets and clears again in finally so that later tests start without
 * them. Private methods and statics of ObriVik are reached by reflection through getStatic,
 * setStatic and the two private helpers. initProgram runs once first, and it sets up the platform
 * whose plug-ins directory pluginJarIsLoaded uses.
 */
package com.obrivik.ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.stubs.MailServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Services of the program shell: feedback mail through the mail stand-in (J32), the single instance
 * socket (J33) and plug-in jars (J35).
 */
public class ServicesTest {

	@BeforeClass
	public static void initProgram() {
		ObriVik.initPlatform();
		// the stand-in's certificate is signed by the CA of the program's trust store
		System.setProperty("javax.net.ssl.trustStore", "src/main/resources/com/obrivik/keystores/dq-ca-truststore.jks");
		// The standard TLS classes read both properties when they first build their default trust
		// manager, so they are set before any test sends mail.
		System.setProperty("javax.net.ssl.trustStorePassword", "<KEYSTORE_PASSWORD>");
	}

	@Test
	public void feedbackArrivesAtMailServer() throws Exception {
		// Port 0 lets the system pick a free port, and getPort reports it to the program through
		// the properties below.
		try (MailServer server = new MailServer(0)) {
			System.setProperty("obrivik.smtp.host", "localhost");
			System.setProperty("obrivik.smtp.port", Integer.toString(server.getPort()));
			System.setProperty("obrivik.smtp.password", "stand-in");
			ObriVik.sendFeedback("Great program", "writer@example.org", "The outline panel helps a lot.", false, false, false);
			// Delivery may finish after sendFeedback returns, so the loop polls for up to 30
			// seconds before the count is checked.
			long end = System.currentTimeMillis() + 30 * 1000;
			while (server.getMessages().isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals(1, server.getMessages().size());
			MailServer.Message message = server.getMessages().get(0);
			// user is the name the client logged in with, which differs from the sender address
			// the writer typed.
			assertEquals("feedback@app.example", message.user);
			assertEquals("writer@example.org", message.from);
			assertEquals(Collections.singletonList("feedback@app.example"), message.recipients);
			assertTrue(message.data.contains("Subject: Great program"));
			assertTrue(message.data.contains("The outline panel helps a lot."));
		} finally {
			// Cleared even when an assertion fails, so the next test starts without these
			// settings.
			System.clearProperty("obrivik.smtp.host");
			System.clearProperty("obrivik.smtp.port");
			System.clearProperty("obrivik.smtp.password");
		}
	}

	/** The program holds no mail password of its own: without the setting the server refuses the login. */
	@Test
	public void feedbackWithoutPasswordSettingIsNotSent() throws Exception {
		try (MailServer server = new MailServer(0)) {
			System.setProperty("obrivik.smtp.host", "localhost");
			System.setProperty("obrivik.smtp.port", Integer.toString(server.getPort()));
			// The private five-argument overload is called by reflection because it reports
			// success as a Boolean. Here the sender is empty and no password property is set.
			Method send = ObriVik.class.getDeclaredMethod("sendFeedback", String.class, String.class, String.class, boolean.class, boolean.class);
			send.setAccessible(true);
			assertEquals(Boolean.FALSE, send.invoke(null, "Great program", "", "The outline panel helps a lot.", false, false));
			// Not a single message reached the server.
			assertTrue(server.getMessages().isEmpty());
		} finally {
			System.clearProperty("obrivik.smtp.host");
			System.clearProperty("obrivik.smtp.port");
		}
	}

	@Test
	public void secondStartHandsItsFileToRunningProgram() throws Exception {
		Display display = Display.getDefault();
		Shell parentShell = new Shell(display);
		// The socket thread is stopped later by disposing this shell (see stopSocketThread).
		setStatic("sParentShell", parentShell);
		// Clears any thread left by an earlier run, so the lookup at 740 finds the one made here.
		setStatic("sSingleInstanceSocketThread", null);
		List<String> received = Collections.synchronizedList(new ArrayList<String>());
		// The test sees what the socket thread received only through ObriVik's log: each message
		// that starts with the prefix contributes the text after it.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				String text = String.valueOf(event.getMessage());
				if (text.startsWith("Received argument: ")) {
					received.add(text.substring("Received argument: ".length()));
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(ObriVik.class).addAppender(appender);
		File document = File.createTempFile("story", ".dq");
		try {
			// this program is the first instance
			initSingleInstanceSocket(new String[0], display);
			// The thread comes back created but not started. setDaemon has to precede start, or
			// Java throws IllegalThreadStateException. As a daemon it cannot keep the test JVM
			// alive.
			Thread socketThread = (Thread) getStatic("sSingleInstanceSocketThread");
			assertNotNull(socketThread);
			socketThread.setDaemon(true);
			socketThread.start();

			// a second start of the program with a document
			Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), Main.class.getName(), document.getAbsolutePath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// A fresh JVM start can be slow, so up to 120 seconds are allowed; the second start is
			// expected to exit with 0.
			assertTrue(second.waitFor(120, TimeUnit.SECONDS));
			assertEquals(0, second.exitValue());
			long end = System.currentTimeMillis() + 10 * 1000;
			while (received.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			// Exactly one argument must arrive, and it is the absolute path given on the second
			// command line.
			assertEquals(Collections.singletonList(document.getAbsolutePath()), received);
		} finally {
			Logger.getLogger(ObriVik.class).removeAppender(appender);
			document.delete();
			// Runs even after a failure so the socket port and the thread do not outlive the test.
			stopSocketThread(parentShell);
		}
	}

	@Test
	public void pluginJarIsLoaded() throws Exception {
		File sources = Files.createTempDirectory("plugin").toFile();
		File source = new File(sources, "greeting/Greeting.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(),
				"package greeting; public class Greeting { public String toString() { return \"hello from plug-in\"; } }"
						.getBytes(StandardCharsets.UTF_8));
		// getSystemJavaCompiler is null on a runtime without a compiler, so this test needs a full
		// JDK. run returns 0 on success and writes Greeting.class next to the source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		File pluginDirectory = new File(ObriVik.getPlatform().getPlugInsDirectory());
		pluginDirectory.mkdirs();
		File jar = new File(pluginDirectory, "greeting-plugin.jar");
		// A jar with a single class entry, placed in the platform's plug-ins directory.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
			out.putNextEntry(new JarEntry("greeting/Greeting.class"));
			out.write(Files.readAllBytes(new File(sources, "greeting/Greeting.class").toPath()));
			out.closeEntry();
		}
		// initPlugins replaces the context class loader, as the loadClass call on it shows, so the
		// old one is saved here and put back in finally.
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		try {
			ObriVik.initPlugins();
			Class<?> greeting = Thread.currentThread().getContextClassLoader().loadClass("greeting.Greeting");
			assertEquals("hello from plug-in", greeting.getDeclaredConstructor().newInstance().toString());
		} finally {
			Thread.currentThread().setContextClassLoader(before);
			jar.delete();
		}
	}

	private static void initSingleInstanceSocket(String[] args, Display display) throws Exception {
		Method method = ObriVik.class.getDeclaredMethod("initSingleInstanceSocket", String[].class, Display.class);
		method.setAccessible(true);
		// The String array and the display are passed as the two separate arguments of the private
		// method.
		method.invoke(null, args, display);
	}

	/** Ends the socket thread the way the program does: the parent shell is gone when the next caller connects. */
	private static void stopSocketThread(Shell parentShell) throws Exception {
		Thread socketThread = (Thread) getStatic("sSingleInstanceSocketThread");
		// The server socket is taken from the thread so that its port is known and it can be
		// closed afterwards.
		Field serverField = socketThread.getClass().getDeclaredField("fServerSocket");
		serverField.setAccessible(true);
		ServerSocket serverSocket = (ServerSocket) serverField.get(socketThread);
		parentShell.dispose();
		// Connecting wakes the thread from waiting for a caller; it then finds the shell disposed
		// and ends. join waits at most 5 seconds.
		try (Socket wake = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort())) {
			socketThread.join(5000);
		}
		serverSocket.close();
		// drop what the socket thread handed to the display (opening the forwarded path needs the whole program)
		Display display = Display.getDefault();
		// Runs pending display work until none is left, so nothing queued by this test runs during
		// a later one.
		while (true) {
			try {
				if (!display.readAndDispatch()) {
					break;
				}
			} catch (RuntimeException expected) {
				// openDocument without a started program
			}
		}
		// Clears the field so a later test starts without this stopped thread.
		setStatic("sSingleInstanceSocketThread", null);
	}

	private static Object getStatic(String name) throws Exception {
		// getStatic and setStatic read and write ObriVik's private static fields by name; a wrong
		// name throws NoSuchFieldException.
		Field field = ObriVik.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field field = ObriVik.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
