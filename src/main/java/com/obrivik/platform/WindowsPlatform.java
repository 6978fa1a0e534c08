/*
 * Supplies the Windows paths and splash-screen handling for the Platform base. Cache and autosave
 * directories live under APPDATA\ObriVik and are created when first asked for. Fonts come from
 * WINDIR\Fonts. The splash screen goes through the application's SplashScreen helper, except when
 * running from the Git working directory.
 */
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

public class WindowsPlatform extends Platform {
	private static final Logger sLogger = Logger.getLogger(WindowsPlatform.class);


	protected WindowsPlatform() {
		// Only the name is passed, so the base constructor takes the version from the os.version
		// property.
		super(OsType.WINDOWS, System.getProperty("os.name", "Windows"));
	}


	@Override
	public String getAppCacheDirectory() {
		return getAppSubDirectory("Cache");
	}

	@Override
	public String getAutosaveDirectory() {
		return getAppSubDirectory("Autosave");
	}

	@Override
	public List<String> getFontDirectories() {
		String systemRoot = System.getenv("WINDIR");
		if (systemRoot == null) {
			systemRoot = "C:\\Windows";
		}
		return Arrays.asList(
			systemRoot + "\\Fonts"
		);
	}

	/**
	 * The cache and autosave paths are both built here. With APPDATA unset and user.home
	 * C:\Users\x, "Cache" gives C:\Users\x\AppData\Roaming\ObriVik\Cache. A failed mkdirs is only
	 * logged, and the path is still returned.
	 */
	private String getAppSubDirectory(String subDirectory) {
		String appFolder = System.getenv("APPDATA");
		if (appFolder == null) {
			appFolder = System.getProperty("user.home") + "\\AppData\\Roaming";
		}

		final File file = new File(appFolder, "ObriVik\\"+subDirectory);
		if (!file.exists() && !file.mkdirs()) {
			sLogger.warn("Failed to create directory \"" + file.getAbsolutePath() + '"');
		}
		return file.getAbsolutePath();
	}

	@Override
	protected Point internalGetSplashScreenPosition()
	throws	ClassNotFoundException,
			NoSuchMethodException,
			SecurityException,
			IllegalAccessException,
			IllegalArgumentException,
			InvocationTargetException {
				// In the Git working directory, the base class's reflective java.awt.SplashScreen
				// lookup is used instead.
				if (isInGitWorkingDirectory())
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
		if (isInGitWorkingDirectory())
			super.internalCloseSplashScreen();
		else
			SplashScreen.close();
	}

}
