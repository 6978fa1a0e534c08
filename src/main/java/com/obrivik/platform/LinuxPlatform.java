/*
 * Supplies Linux locations for the application's cache, autosave and font directories, and the
 * distribution name and version passed to the base platform. The constructor reads the name and
 * version from /etc/os-release by parsing its KEY=value lines into a map, preferring NAME over ID.
 * Cache and autosave directories sit under .ObriVik in the user's home and are created on first
 * request.
 */
package com.obrivik.platform;

import com.obrivik.update.OsType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class provides platform specific methods for Linux systems.
 */
public class LinuxPlatform extends Platform
{
	private static final Logger sLogger = Logger.getLogger(LinuxPlatform.class);

	
	protected LinuxPlatform()
	{
		// The lookup is static because it has to run before the superclass constructor.
		super(OsType.LINUX, getDistroNameAndVersion());
	}

	
	@Override
	public String getAppCacheDirectory()
	{
		return getAppSubDirectory("cache");
	}

	
	@Override
	public String getAutosaveDirectory()
	{
		return getAppSubDirectory("autosave");
	}

	
	@Override
	public List<String> getFontDirectories()
	{
		String home = System.getProperty("user.home");
		return Arrays.asList(
			home + "/.fonts",
			home + "/.local/share/fonts",
			"/usr/local/share/fonts",
			"/usr/share/fonts");
	}

	
	private String getAppSubDirectory(String subDirectory)
	{
		File dir = new File(System.getProperty("user.home"),
			".ObriVik/" + subDirectory);
		
		// Creation failure is only logged, so the returned path may name a directory that does not
		// exist.
		if (!dir.exists() && !dir.mkdirs())
			sLogger.warn("Failed to create directory \"" + dir.getAbsolutePath() + '"');
		
		return dir.getAbsolutePath();
	}

	
	private static String[] getDistroNameAndVersion()
	{
		return getDistroNameAndVersion("/etc/os-release");
	}

	
	static String[] getDistroNameAndVersion(String osReleaseFile)
	{
		String[] nameAndVersion;
		try
		{
			nameAndVersion = getDistroNameAndVersionFromOsReleaseFile(osReleaseFile);
		} catch (FileNotFoundException e)
		{
			sLogger.warn("no \"" + osReleaseFile + "\"");
			// A missing file gives two null entries, so the version stays null.
			nameAndVersion = new String[2];
		}
		
		// A file without NAME or ID also lands here; the name then comes from the os.name
		// property, or "Linux" if that is unset.
		if (nameAndVersion[0] == null)
		{
			nameAndVersion[0] = System.getProperty("os.name", "Linux");
		}
		return nameAndVersion;
	}
	
	
	static String[] getDistroNameAndVersionFromOsReleaseFile(String osReleaseFile)
		throws FileNotFoundException
	{
		Map<String, String> releaseInfo = parseOsReleaseFile(osReleaseFile);
		
		String name = releaseInfo.get("NAME");
		if (name == null) name = releaseInfo.get("ID");
		return new String[] { name, releaseInfo.get("VERSION_ID") };
	}

	
	private static Map<String, String> parseOsReleaseFile(String osReleaseFile)
		throws FileNotFoundException
	{
		Map<String, String> result = new HashMap<String, String>();
		
		FileReader fr = new FileReader(osReleaseFile);
		BufferedReader br = new BufferedReader(fr);
		try
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				// Lines without '=' are skipped, e.g. blank lines.
				int equals = line.indexOf('='); 
				if (equals < 0) continue;
				
				String key = line.substring(0, equals).trim();
				String value = line.substring(equals + 1).trim();
				// For example, VERSION_ID="1.2" stores the key VERSION_ID with the value 1.2.
				if (value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				// A key repeated later in the file overwrites the earlier value.
				result.put(key, value);
			}
		} catch (IOException e)
		{
			// A read error ends parsing, and the keys read so far are still returned.
			sLogger.warn(e);
		} finally
		{
			try { br.close(); } catch (IOException e1) {}
		}
		
		return result;
	}
}
