package com.obrivik.platform;

import com.obrivik.ui.splash.SplashScreen;
import com.obrivik.update.OsType;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;

public class MacOSXPlatform extends Platform {
	private static final Logger sLogger = Logger.getLogger(MacOSXPlatform.class);
		
	
	protected MacOSXPlatform() {
		// Only a name is passed, so the version comes from os.version.
		super(OsType.MAC_OS_X, System.getProperty("os.name", "Mac OS X"));
	}
	
	
	@Override
	public String getAppCacheDirectory() {
		final File file = new File(System.getProperty("user.home"),
				"Library/Caches/de.obrivik.obrivik");
		if (!file.exists() && !file.mkdirs()) {
			sLogger.warn("Failed to create app cache directory \"" + file.getAbsolutePath() + '"');
		}
		return file.getAbsolutePath();
	}

	@Override
	public String getAutosaveDirectory() {
		// Autosave lives inside the cache directory, so this call also creates the cache
		// directory.
		final File file = new File(getAppCacheDirectory(), "Autosave");
		if (!file.exists() && !file.mkdirs()) {
			sLogger.warn("Failed to create autosave directory \"" + file.getAbsolutePath() + '"');
		}
		return file.getAbsolutePath();
	}

	@Override
	public List<String> getFontDirectories() {
		final String userHome = System.getProperty("user.home");
		return Arrays.asList(
			userHome + "/Library/Fonts",
			"/Library/Fonts",
			"/System/Library/fonts"
		);
	}
	
	@Override
	public String getBundledFontsParentDirectory() {
		// In a Git working directory there is no app bundle, so the base-path defaults apply.
		if (isInGitWorkingDirectory())
			return super.getBundledFontsParentDirectory();

		// When ObriVik is running as a macOS app bundle, bundled fonts are
		// located in the app bundle's "Resources" directory:
		return getBundleResourcesDir();
	}

	@Override
	public String getPlugInsDirectory() {
		if (isInGitWorkingDirectory())
			return super.getPlugInsDirectory();

		// When ObriVik is running as a macOS app bundle, plug-ins are
		// located in the app bundle's "Contents/Java/plugins" directory:
		return getBundleContentsDir() + "/Java/plugins";
	}

	@Override
	public String getLicensesDirectory() {
		if (isInGitWorkingDirectory())
			return super.getLicensesDirectory();

		// When ObriVik is running as a macOS app bundle, all license and
		// copyright information is located in the app bundle's "Resources"
		// directory:
		return getBundleResourcesDir();
	}

	@Override
	protected Point internalGetSplashScreenPosition()
	throws	ClassNotFoundException,
			NoSuchMethodException,
			SecurityException,
			IllegalAccessException,
			IllegalArgumentException,
			InvocationTargetException {
		// The app's own SplashScreen is used only for 64-bit bundled runs. Otherwise the
		// reflective java.awt default applies.
		if (isInGitWorkingDirectory() || !is64Bit())
			return super.internalGetSplashScreenPosition();

		final Rectangle bounds = SplashScreen.getBounds();
		return bounds != null ? new Point(bounds.x, bounds.y) : null;
	}
	
	@Override
	protected void internalCloseSplashScreen()
	throws	ClassNotFoundException,
			NoSuchMethodException,
			SecurityException,
			IllegalAccessException,
			IllegalArgumentException,
			InvocationTargetException {
		// Same split as for the position, so opening and closing go through the same splash
		// mechanism.
		if (isInGitWorkingDirectory() || !is64Bit())
			super.internalCloseSplashScreen();
		else
			SplashScreen.close();
	}
	
	/**
	 * Relies on the Platform constructor stepping up from the JAR's "Java" directory, which it
	 * matches case-insensitively.
	 */
	private String getBundleContentsDir() {
		// The base path of the loaded application classes is the app bundle's
		// "Contents" directory:
		return getApplicationBasePath();
	}

	private String getBundleResourcesDir() {
		// A base path of ".../Contents" gives ".../Contents/Resources".
		return getBundleContentsDir() + "/Resources";
	}
}
