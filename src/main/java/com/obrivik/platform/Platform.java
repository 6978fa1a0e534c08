package com.obrivik.platform;

import com.obrivik.update.OsType;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;

/**
 * Per-OS paths and splash handling. The base path and run mode are derived once, from where
 * Platform.class was loaded.
 */
public abstract class Platform {
	private static final Logger sLogger = Logger.getLogger(Platform.class);
	
	
	private OsType fType;
	private String fOsName;
	private String fOsVersion;
	private boolean fIs64Bit;
	private boolean fApplicationInJar = false;
	private boolean fInGitWorkingDirectory = false;
	private String fApplicationBasePath = null;
	
	/**
	 * Creates a new {@link Platform} object.
	 * 
	 * @param type {@link OsType} of platform.
	 * @param nameAndVersion platform name and version.  If no version is passed, it
	 * will be obtained from Java's {@code os.version} property.
	 */
	protected Platform(OsType type, String... nameAndVersion) {
		fType = type;
		// nameAndVersion must hold at least a name. With only one entry, the version comes from
		// os.version, or "unknown".
		fOsName = nameAndVersion[0];
		fOsVersion = nameAndVersion.length >= 2 ? nameAndVersion[1] : null;
		fIs64Bit = is64BitArchitecture();
		
		if (fOsVersion == null) {
			fOsVersion = System.getProperty("os.version", "unknown");
		}
		
		try {
			// A path of ".../app/lib/x.jar" gives ".../app", and ".../Contents/Java/x.jar" gives
			// ".../Contents". A path of ".../repo/classes" gives ".../repo" and marks a Git run.
			// Each step climbs at most one level.
			final URL location = Platform.class.getProtectionDomain().getCodeSource().getLocation();
			File file = new File(location.toURI());
			if (file.getName().endsWith(".jar")) {
				// ObriVik is running from within a JAR file (either the app
				// bundle on macOS or a regular releases):
				file = file.getParentFile();
				fApplicationInJar = true;
				final String parentName = file.getName();
				// "java" is matched ignoring case to cover the bundle's "Java" directory, while
				// "lib" must match exactly.
				if (parentName.equalsIgnoreCase("java") || parentName.equals("lib")) {
					// The JAR is located in the java/ directory (macOS app
					// bundle) or lib/ directory (Windows and Linux release):
					file = file.getParentFile();
				}
			}
			if (file.getName().equals("classes")) {
				// ObriVik's classes/ directory is next to the src/
				// directory, so we are very likely running from the Git
				// working directory inside Eclipse:
				file = file.getParentFile();
				fInGitWorkingDirectory = true;
			}
			else if (file.getName().equals("package")) {
				// ObriVik is running from the package/ directory in the Git
				// working directory on a local development machine:
				file = file.getParentFile();
				fInGitWorkingDirectory = true;
			}
			// This check runs after the ones above, so it strips a bin directory reached by any of
			// them or loaded directly.
			if (file.getName().equals("bin")) {
				// ObriVik is running from the bin/ directory inside Eclipse
				// (i.e. in case of plug-in code):
				file = file.getParentFile();
			}
			fApplicationBasePath = file.getAbsolutePath();
		}
		catch (Exception e) {
			sLogger.warn("Unable to locate Platform.class in file system.", e);
			// Any failure while locating the class leaves both flags false and uses the current
			// directory.
			fApplicationBasePath = ".";
		}
		sLogger.debug("application base path: " + fApplicationBasePath +
			", in jar: " + fApplicationInJar);
	}

	/**
	 * Creates a new instance of {@link Platform}.
	 * 
	 * @return a new instance of {@link Platform}.
	 */
	public static Platform create() {
		// Matched by os.name prefix in this order. Any other OS throws, so callers get either a
		// Platform or an exception.
		String osName = System.getProperty("os.name");

		if (osName.startsWith("Mac")) return new MacOSXPlatform();
		if (osName.startsWith("Win")) return new WindowsPlatform();
		if (osName.startsWith("Lin")) return new LinuxPlatform();
		
		throw new RuntimeException("Unsupported OS: "+osName);
	}
	
	
	/**
	 * Get operating system type.
	 * 
	 * @return operating system type
	 */
	public OsType getType() {
		return fType;
	}
	
	/**
	 * Get operating system name.
	 * 
	 * @return operating system name
	 */
	public String getOsName() {
		return fOsName;
	}
	
	/**
	 * Get operating system version.
	 * 
	 * @return operating system version
	 */
	public String getOsVersion() {
		return fOsVersion;
	}
	
	/**
	 * Tells if platform is 64-bit.
	 * 
	 * @return {@code true} if platform is 64-bit.
	 */
	public boolean is64Bit() {
		return fIs64Bit;
	}


	/**
	 * Gets the application's temporary directory, a "ObriVik" directory
	 * inside Java's {@code java.io.tmpdir}.
	 * 
	 * @return the application's temporary directory.
	 */
	public String getAppTempDirectory() {
		String tmpDir = System.getProperty("java.io.tmpdir");
		// A separator is appended only when missing, so "/tmp" and "/tmp/" both give
		// "/tmp/ObriVik". The directory is not created here.
		if (! tmpDir.endsWith(File.separator)) {
			tmpDir += File.separator;
		}
		
		return tmpDir + "ObriVik";
	}
	
	/**
	 * Gets the application's autosave directory.
	 * 
	 * @return the application's autosave directory.
	 */
	public abstract String getAutosaveDirectory();
	
	/**
	 * Gets the application's cache directory.
	 * 
	 * @return the application's cache directory.
	 */
	public abstract String getAppCacheDirectory();
	
	/**
	 * Get list of system and user font directories.
	 * 
	 * @return list of system and user font directories.
	 */
	public abstract List<String> getFontDirectories();
	
	/**
	 * Get base path to bundled fonts directory.
	 * 
	 * @return base path to bundled fonts directory.
	 */
	public String getBundledFontsParentDirectory() {
		// Fonts and licenses share the base path, and MacOSXPlatform redirects both into the
		// bundle's Resources directory.
		return fApplicationBasePath;
	}

	/**
	 * Gets the directory containing the plug-in classes.
	 * 
	 * @return the directory containing the plug-in classes.
	 */
	public String getPlugInsDirectory() {
		return fApplicationBasePath + File.separator + "plugins";
	}

	/**
	 * Gets the directory containing the licenses.
	 * 
	 * @return the directory containing the licenses.
	 */
	public String getLicensesDirectory() {
		return fApplicationBasePath;
	}


	/**
	 * Gets the 2D position of the splash screen on its display if the program
	 * was launched with a splash screen, or {@code null} if no splash screen
	 * is shown or it cannot be obtained.
	 * 
	 * @return the 2D position of the splash screen on its display
	 */
	public Point getSplashScreenPosition() {
		// Throwable is caught so a missing SplashScreen class or a failing call never reaches the
		// caller. Failures show only at trace level.
		try {
			return internalGetSplashScreenPosition();
		}
		catch (Throwable e) {
			if (sLogger.isTraceEnabled())
				sLogger.trace("failed to get splash screen position", e);
		}
		return null;
	}

	/**
	 * Closes the splash screen.
	 */
	public void closeSplashScreen() {
		// As with the position, any failure is swallowed and logged only at trace level.
		try {
			internalCloseSplashScreen();
		}
		catch (Throwable e) {
			if (sLogger.isTraceEnabled())
				sLogger.trace("failed to close splash screen", e);
		}
	}

	/**
	 * Tells if ObriVik is running as Java archive (disregarding the plug-ins
	 * that may be either in the JAR or in the plug-in directory returned by the
	 * {@code getPlugInsDirectory} method, depending on the platform).
	 * 
	 * @return {@code true} if ObriVik is running as JAR.
	 */
	protected final boolean isApplicationInJar() {
		return fApplicationInJar;
	}

	/**
	 * Tells if ObriVik is running from inside the Git working directory.
	 * 
	 * @return {@code true} if ObriVik is running from inside the Git working
	 * 		directory.
	 */
	protected boolean isInGitWorkingDirectory() {
		// Set when the base path was reached via a classes or package directory.
		return fInGitWorkingDirectory;
	}

	/**
	 * The base path is useful to compute the paths to different directories
	 * that ObriVik needs to run.  The method returns {@code "."} if the base
	 * path cannot be computed.
	 * 
	 * @return the base path.
	 */
	protected final String getApplicationBasePath() {
		return fApplicationBasePath;
	}

	/**
	 * Gets the 2D position of the splash screen on its display if there is a
	 * splash screen that is still running, or {@code null} otherwise.
	 * 
	 * <p>This default implementation tries to obtain the splash screen via
	 * reflection on {@code java.awt.SplashScreen} (JRE 1.6 and higher).</p>
	 * 
	 * <p>Subclasses may override this method if their Java version does not
	 * support the {@code SplashScreen} class (such as OS X with a 64-bit Java
	 * implementation).</p>
	 * 
	 * @return the 2D position of the splash screen on its display
	 * @throws ClassNotFoundException If Java version is pre 1.6. 
	 * @throws NoSuchMethodException If Java version is pre 1.6. 
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	protected Point internalGetSplashScreenPosition()
	throws	ClassNotFoundException,
			NoSuchMethodException,
			SecurityException,
			IllegalAccessException,
			IllegalArgumentException,
			InvocationTargetException {
		// Loaded by reflection so this class still links on runtimes without
		// java.awt.SplashScreen.
		final Class<?> splashScreenClass = Class.forName("java.awt.SplashScreen");

		//SplashScreen.getSplashScreen()
		final Object splashScreen = splashScreenClass.getDeclaredMethod(
				"getSplashScreen").invoke(null, (Object[]) null);
		// getSplashScreen yields null when the program was started without a splash image.
		if (splashScreen == null)
			return null;

		//splashScreen.getBounds().getX(), splashScreen.getBounds().getY()
		final Rectangle bounds = (Rectangle) splashScreenClass.getDeclaredMethod(
				"getBounds").invoke(splashScreen,(Object[]) null);
		return new Point(bounds.x, bounds.y);
	}

	/**
	 * Closes the splash screen.
	 * 
	 * <p>This default implementation tries to obtain the splash screen via
	 * reflection on {@code java.awt.SplashScreen} (JRE 1.6 and higher).</p>
	 * 
	 * <p>Subclasses may override this method if their Java version does not
	 * support the {@code SplashScreen} class (such as OS X with a 64-bit Java
	 * implementation).</p>
	 * 
	 * @throws ClassNotFoundException If Java version is pre 1.6. 
	 * @throws NoSuchMethodException If Java version is pre 1.6. 
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	protected void internalCloseSplashScreen()
	throws	ClassNotFoundException,
			NoSuchMethodException,
			SecurityException,
			IllegalAccessException,
			IllegalArgumentException,
			InvocationTargetException {
		final Class<?> splashScreenClass = Class.forName("java.awt.SplashScreen");

		//SplashScreen.getSplashScreen()
		final Object splashScreen = splashScreenClass.getDeclaredMethod(
			"getSplashScreen").invoke(null, (Object[]) null);
		if (splashScreen != null) {
			//splashScreen.close()
			splashScreenClass.getDeclaredMethod("close").invoke(
				splashScreen, (Object[]) null); 
		}
	}

	
	private static boolean is64BitArchitecture() {
		final String arch = System.getProperty("os.arch");
		
		// Only the listed names count as 64-bit. Any other os.arch value reports false.
		if (arch.equals("i386")   ||
			arch.equals("i686"))    return false; // 32-bit Intel  
		if (arch.equals("amd64")  ||
			arch.equals("x86_64"))  return true;  // 64-bit Intel  
		if (arch.equals("IA64N")) return false; // 32-bit Itanium  
		if (arch.equals("IA64W")) return true;  // 64-bit Itanium
		
		return false;
	}
	
}
