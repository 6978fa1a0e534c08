/*
 * Serializable record of one directory path and its file entries, keyed by each entry's name.
 * Adding an entry whose name is already present replaces the old one, and removal works by entry
 * or by name. Two instances are equal when both the path and the full entry map match.
 */
package com.obrivik.font;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a directory in the file system.
 */
public class DirectoryInfo
implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String fPath;
	private Map<String, FileEntry> fFileEntries;

	public DirectoryInfo()
	{
		this(null);
	}

	/**
	 * @param path
	 *           path of the directory
	 */
	public DirectoryInfo(String path)
	{
		fPath = path;
		fFileEntries = new HashMap<String, FileEntry>();
	}

	public String getPath()
	{
		return fPath;
	}

	public FileEntry getFileEntry(String name)
	{
		return fFileEntries.get(name);
	}

	public Map<String, FileEntry> getFileEntries()
	{
		// Read-only view over the live map, so later additions and removals show through it.
		return Collections.unmodifiableMap(fFileEntries);
	}

	public void addFileEntry(FileEntry fileEntry)
	{
		// Uses the entry's current name as key; renaming an entry after adding it leaves it under
		// the old key.
		fFileEntries.put(fileEntry.getName(), fileEntry);
	}

	public void removeFileEntry(FileEntry fileEntry)
	{
		removeFileEntry(fileEntry.getName());
	}

	public void removeFileEntry(String name)
	{
		fFileEntries.remove(name);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj == null || obj.getClass() != getClass())
		{
			return false;
		}
		DirectoryInfo other = (DirectoryInfo) obj;
		return ((fPath != null) ? fPath.equals(other.fPath) : other.fPath == null)
				&& fFileEntries.equals(other.fFileEntries);
	}

	@Override
	public int hashCode()
	{
		// With a null path the seed 37 stays, so a null path with no entries hashes to 17 * 37 + 0
		// = 629.
		int result = 37;
		if (fPath != null)
		{
			result = fPath.hashCode();
		}
		result = 17 * result + fFileEntries.hashCode();
		return result;
	}
}
