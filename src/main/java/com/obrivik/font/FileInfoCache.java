/*
 * Serializable container of DirectoryInfo objects keyed by their paths. Adding a directory whose
 * path is already present replaces the stored one. getDirectoryInfos returns a read-only view that
 * reflects later additions and removals.
 */
package com.obrivik.font;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the directory and font file information which is stored
 * in the file cache.
 */
public class FileInfoCache
implements Serializable
{
	private Map<String, DirectoryInfo> fDirectoryInfos;
	private static final long serialVersionUID = 1L;

	public FileInfoCache()
	{
		fDirectoryInfos = new HashMap<String, DirectoryInfo>();
	}

	public DirectoryInfo getDirectoryInfo(String path)
	{
		return fDirectoryInfos.get(path);
	}

	public Map<String, DirectoryInfo> getDirectoryInfos()
	{
		return Collections.unmodifiableMap(fDirectoryInfos);
	}

	public void addDirectoryInfo(DirectoryInfo directoryInfo)
	{
		fDirectoryInfos.put(directoryInfo.getPath(), directoryInfo);
	}

	public void removeDirectoryInfo(DirectoryInfo directoryInfo)
	{
		removeDirectoryInfo(directoryInfo.getPath());
	}

	public void removeDirectoryInfo(String path)
	{
		fDirectoryInfos.remove(path);
	}
}
