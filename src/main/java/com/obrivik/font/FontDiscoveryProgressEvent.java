/*
 * Carries one progress report: the current phase, the total file count and the number processed,
 * with the source finder also kept as a FontFinder. All values are fixed at construction.
 */
package com.obrivik.font;

import java.util.EventObject;

/**
 * This event is fired from the font finder to report the current progress of
 * the font discovery.
 */
public class FontDiscoveryProgressEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
	private FontFinder fFontFinder;
	private Phase fPhase;
	private int fTotalFiles;
	private int fFilesProcessed;

	public enum Phase
	{
		READING_CACHE_FILE, SCANNING_DIRECTORIES, READING_FONT_INFOS, WRITING_CACHE_FILE
	}

	/**
	 * The counts are stored as given, without checking that filesProcessed stays within
	 * totalFiles.
	 */
	public FontDiscoveryProgressEvent(FontFinder source, Phase phase,
			int totalFiles, int filesProcessed)
	{
		super(source);
		fFontFinder = source;
		fPhase = phase;
		fTotalFiles = totalFiles;
		fFilesProcessed = filesProcessed;
	}

	public FontFinder getFontFinder()
	{
		return fFontFinder;
	}

	public Phase getPhase()
	{
		return fPhase;
	}

	public int getTotalFiles()
	{
		return fTotalFiles;
	}

	public int getFilesProcessed()
	{
		return fFilesProcessed;
	}
}
