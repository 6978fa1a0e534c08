package com.obrivik.font;

import com.obrivik.textengine.FontAccessor;
import com.obrivik.textengine.FontFamilyInfo;
import com.obrivik.textengine.FontFileInfo;
import com.obrivik.textengine.FontInfo;
import com.obrivik.textengine.TextEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Finds fonts by recursively scanning directories.
 * 
 * <p>Font family information is gathered by scanning font files. Font file paths
 * are organized in a cache file. For each font file it holds a last modified
 * time stamp, so that font files that haven't been modified need not be scanned,
 * if their last modified time stamp is still the same as in the cache.</p>
 * 
 * <p>Font finding involves several phases, that are accompanied by reporting
 * progress:</p>
 * <ul>
 *   <li>loading of the font cache</li>
 *   <li>scanning of font directories</li>
 *   <li>scanning of previously unknown font files</li>
 *   <li>saving of the font cache</li>
 * </ul>
 */

public class FontFinder
{
	// constants
	private static final Logger sLogger = Logger.getLogger (FontFinder.class);
	
	
	/** Creates a font finder.
	 *  @param cachePath the file path of the font cache file
	 *  @param directoryPaths the directory paths
	 *  @param listener a font discovery listener
	 */
	public FontFinder
	(
		String cachePath,
		List<String> directoryPaths,
		FontDiscoveryListener listener
	)
	{
		// Keeps a private copy, so later changes to the caller's list do not affect the scan.
		fCachePath = cachePath;
		fDirectoryPaths = new ArrayList<> (directoryPaths);
		// Holds canonical paths and is used to skip a directory that is reached a second time.
		fDirectoryPathsVisited = new HashSet<> ();
		// Same paths in visiting order, so that the later passes over the cache run in scan order.
		fDirectoryPathsVisitedOrdered = new ArrayList<> ();
		// Stays null until findFonts loads or creates the cache, so the scanning methods may only
		// run from findFonts.
		fCache = null;
		fFontAccessor = TextEngine.createFontAccessor ();
		fFontInfos = new HashMap<> ();
		fListener = listener;
		fFontStyleParser = new FontStyleParser ();
	}
	
	/** Disposes any resources allocated by this font finder.
	 */
	public void dispose
	()
	{
		if (fFontAccessor != null)
		{
			fFontAccessor.dispose ();
			fFontAccessor = null;
		}
	}
	
	/** Searches recursively for fonts in the font directories and reports each font family found
	 *  to the listener.
	 */
	public void findFonts
	()
	{
		// read cache file
		reportProgress (FontDiscoveryProgressEvent.Phase.READING_CACHE_FILE, 1, 0);
		// A missing or unreadable cache file leads to an empty cache, so every font file gets
		// scanned.
		if (! loadFontCache (fCachePath)) fCache = new FileInfoCache ();
		reportProgress (FontDiscoveryProgressEvent.Phase.READING_CACHE_FILE, 1, 1);
		
		// scan directories for font files
		int maxProgress = fDirectoryPaths.size ();
		for (int i = 0; i < maxProgress; i++)
		{
			// Reported before each directory, so the progress value counts the directories already
			// finished.
			reportProgress (FontDiscoveryProgressEvent.Phase.SCANNING_DIRECTORIES, maxProgress, i);
			String directoryPath = fDirectoryPaths.get (i);
			File fontDirectory = new File (directoryPath);
			scanFontDirectory (fontDirectory);
		}
		reportProgress (FontDiscoveryProgressEvent.Phase.SCANNING_DIRECTORIES, maxProgress, maxProgress);
		
		// remove cached directory info objects of directories that were not visited
		for (DirectoryInfo cachedDirectoryInfo : new ArrayList<> (fCache.getDirectoryInfos ().values ()))
		{
			// Drops cached directories that were not reached in this run, so the saved cache holds
			// only visited directories.
			if (! fDirectoryPathsVisited.contains (cachedDirectoryInfo.getPath ())) fCache.removeDirectoryInfo (cachedDirectoryInfo);
		}
		
		// count the file entries that need scanning
		int fontFiles2ScanCount = 0;
		// Counted in advance so that the font scanning phase can report progress against a known
		// maximum.
		for (String path : fDirectoryPathsVisitedOrdered)
		{
			// ignore font directories without entries
			DirectoryInfo directoryInfo = fCache.getDirectoryInfo (path);
			if (directoryInfo == null) continue;
			
			// check entries
			for (FileEntry fileEntry : directoryInfo.getFileEntries ().values ())
			{
				// Entries that are not valid belong to new or modified files.
				if (! fileEntry.isValid ()) fontFiles2ScanCount++;
			}
		}
		
		// scan font files for font styles
		int scannerFinishedCount = 0;
		for (String path : fDirectoryPathsVisitedOrdered)
		{
			// ignore font directories without entries
			DirectoryInfo directoryInfo = fCache.getDirectoryInfo (path);
			if (directoryInfo == null) continue;
			
			// scan entry files
			for (FileEntry fileEntry : directoryInfo.getFileEntries ().values ())
			{
				String filePath = path + File.separator + fileEntry.getName ();
				// Valid entries reuse the cached font infos without opening the file.
				if (fileEntry.isValid ())
				{
					List<FontInfo> fontInfos = fileEntry.getFontInfos ();
					// A null list from an earlier scan means the file yielded no fonts, and the
					// file is not scanned again until its time stamp changes.
					if (fontInfos != null) addFontInfos (filePath, fontInfos);
					continue;
				}
				
				// Reported before scanning, so the value counts the files already finished.
				reportProgress (FontDiscoveryProgressEvent.Phase.READING_FONT_INFOS, fontFiles2ScanCount, scannerFinishedCount);
				
				List<FontInfo> fontInfos = fFontAccessor.getFontInfos (filePath);
				fileEntry.setFontInfos (fontInfos);
				// Marked valid so that the saved cache lets later runs skip this file.
				fileEntry.setValid (true);
				
				if (fontInfos != null) addFontInfos (filePath, fontInfos);
				
				scannerFinishedCount++;
			}
		}
		// Families are analyzed only after all files are collected, because the styles of one
		// family may come from several files and directories.
		analyzeFontFamilies ();
		reportProgress (FontDiscoveryProgressEvent.Phase.READING_FONT_INFOS, fontFiles2ScanCount, fontFiles2ScanCount);
		
		// write cache file
		reportProgress (FontDiscoveryProgressEvent.Phase.WRITING_CACHE_FILE, 1, 0);
		saveFontCache (fCachePath);
		reportProgress (FontDiscoveryProgressEvent.Phase.WRITING_CACHE_FILE, 1, 1);
		
		// notify the font loader finished event listener
		loaderFinished ();
		
		// The font accessor is released here, so findFonts can run only once per instance.
		dispose ();
	}
	
	/** Adds a list of font infos that has been determined for a file.
	 *  @param filePath the file path
	 *  @param fontInfos a list of font infos
	 */
	private void addFontInfos
	(
		String filePath,
		List<FontInfo> fontInfos
	)
	{
		int numberOfStyles = fontInfos.size ();
		for (int i = 0; i < numberOfStyles; i++)
		{
			FontInfo fontInfo = fontInfos.get (i);
			// The face index is the position in the list and, together with the path, identifies a
			// face within a file that holds several fonts.
			FontFileInfo fontFileInfo = new FontFileInfo (filePath, i, fontInfo);
			addFontInfo (fontFileInfo);
		}
	}
	
	/** Adds font info.
	 *  @param fontFileInfo font info
	 */
	private void addFontInfo
	(
		FontFileInfo fontFileInfo
	)
	{
		FontInfo fontInfo = fontFileInfo.getFontInfo ();
		
		String familyName = fontInfo.getFamilyAndStyle ().getName ();
		
		// Groups faces by family name; faces with equal names from different files end up in the
		// same list.
		List<FontFileInfo> fontInfoList = fFontInfos.get (familyName);
		if (fontInfoList == null)
		{
			fontInfoList = new ArrayList<> ();
			fFontInfos.put (familyName, fontInfoList);
		}
		fontInfoList.add (fontFileInfo);
	}
	
	/** Analyzes the font families.
	 */
	private void analyzeFontFamilies
	()
	{
		for (Map.Entry<String, List<FontFileInfo>> fontInfoListEntry : fFontInfos.entrySet ())
		{
			String familyName = fontInfoListEntry.getKey ();
			analyzeFontFamily (familyName, fontInfoListEntry.getValue ());
		}
		// Each family is reported once; the grouped faces are then dropped.
		fFontInfos.clear ();
	}
	
	/** Analyzes a font family.
	 *  @param familyName font family name
	 *  @param fontInfos a list of font infos
	 */
	private void analyzeFontFamily
	(
		String familyName,
		List<FontFileInfo> fontInfos
	)
	{
		if (sLogger.isTraceEnabled ()) sLogger.trace ("font family " + familyName);

		// avoid the following code in the trivial case of exactly one font info
		if (fontInfos.size () == 1)
		{
			FontFileInfo fontInfo = fontInfos.get (0);
			if (sLogger.isTraceEnabled ()) sLogger.trace (String.format ("  %s @ %d: %s (%d)", fontInfo.getFilePath (), fontInfo.getFaceIndex (), fontInfo.getFontInfo ().getStyleName ().toLowerCase (), fontInfo.getFontInfo ().getFamilyAndStyle ().getStyle ()));
			
			// A lone face fills the plain slot whatever its weight or slope, and the other three
			// slots stay empty.
			fontFamilyFound (new FontFamilyInfo (fontInfo, null, null, null));
			return;
		}
		
		// find the fonts with the wanted style, based on the parsed style names
		int numberOfFonts = fontInfos.size ();
		FontStyle[] fontStyles = new FontStyle[numberOfFonts];
		for (int indexOfFont = 0; indexOfFont < numberOfFonts; indexOfFont++)
		{
			FontFileInfo fontInfo = fontInfos.get (indexOfFont);
			if (sLogger.isTraceEnabled ()) sLogger.trace (String.format ("  %s @ %d: %s (%d)", fontInfo.getFilePath (), fontInfo.getFaceIndex (), fontInfo.getFontInfo ().getStyleName ().toLowerCase (), fontInfo.getFontInfo ().getFamilyAndStyle ().getStyle ()));

			fontStyles [indexOfFont] = fFontStyleParser.parse (fontInfo.getFontInfo ().getStyleName ());
		}
		
		// Slots are 0 plain, 1 bold, 2 italic and 3 bold italic; -1 marks an empty slot.
		int [] indicesOfFonts = new int [4];
		Arrays.fill (indicesOfFonts, -1);
		// First pass: plain up to medium weight and closest to regular, bold from semi bold upward
		// and closest to bold.
		analyzeFontStyles (fontStyles, indicesOfFonts, FontStyle.REGULAR_WEIGHT, FontStyle.MEDIUM_WEIGHT, 0, FontStyle.BOLD_WEIGHT, FontStyle.SEMI_BOLD_WEIGHT, 0);
		// Retried when no bold face was found or the plain face is lighter than regular. Plain
		// must then be at most regular, and bold is anything heavier than that, closest to medium.
		// With weights 300, 400 and 500, the first pass finds no bold, and the retry gives plain
		// 400 and bold 500.
		if (indicesOfFonts [1] < 0 || (indicesOfFonts [0] >= 0 && fontStyles [indicesOfFonts [0]].getWeight () < FontStyle.REGULAR_WEIGHT)) analyzeFontStyles (fontStyles, indicesOfFonts, FontStyle.REGULAR_WEIGHT, FontStyle.REGULAR_WEIGHT, FontStyle.REGULAR_WEIGHT, FontStyle.MEDIUM_WEIGHT, FontStyle.REGULAR_WEIGHT + 1, 0);
		// Only heavy faces are present. The found bold face becomes the plain weight, and bold is
		// searched about 200 heavier. With weights 600 and 800, the result is plain 600 and bold
		// 800.
		if (indicesOfFonts [0] < 0 && indicesOfFonts [1] >= 0)
		{
			int boldWeight = fontStyles [indicesOfFonts [1]].getWeight (); // bold weight
			analyzeFontStyles (fontStyles, indicesOfFonts, boldWeight, boldWeight, 0, boldWeight + 200, boldWeight + 1, 600);
		}
		FontFileInfo [] fonts = new FontFileInfo [4];
		// Slots without a match stay null.
		for (int i = 0; i < 4; i++) if (indicesOfFonts [i] >= 0) fonts [i] = fontInfos.get (indicesOfFonts [i]);
		
		// the plain font is required to be present
		if (fonts [0] == null)
		{
			sLogger.debug ("Skipping font family \"" + familyName + "\" -- no plain font found");
			return;
		}
		
		FontFamilyInfo fontFamilyInfo = new FontFamilyInfo (fonts);
		fontFamilyFound (fontFamilyInfo);
	}
	
	/** Finds the best normal and bold style for a family of fonts.
	 *  @param styles the font styles to be investigated
	 *  @param x an array that receives the indices of the best matching font styles
	 *  	(for the normal, bold, italic normal, and italic bold style), or -1 if there is none
	 *  @param preferredNormalWeight the preferred weight of the normal style
	 *  @param maxNormalWeight the maximum weight of the normal style
	 *  @param normalWeightPenalty the penalty for weights above the preferred normal weight
	 *  @param preferredBoldWeight the preferred weight of the bold style
	 *  @param minBoldWeight the minimum weight of the bold style
	 *  @param boldWeightPenalty the penalty for weights below the preferred bold weight
	 */
	private void analyzeFontStyles
	(
		FontStyle[] styles,
		int [] x,
		int preferredNormalWeight,
		int maxNormalWeight,
		int normalWeightPenalty,
		int preferredBoldWeight,
		int minBoldWeight,
		int boldWeightPenalty
	)
	{
		// used internally
		int [] xScore = new int [] {0, 0, 0, 0};
		
		// initialize
		Arrays.fill (x, -1);
		
		// explore all styles
		for (int i = 0, n = styles.length; i < n; i++)
		{
			// Lower scores are better.
			FontStyle panose = styles [i];
			
			// width
			int score = Math.abs (FontStyle.BASIC_WIDTH - panose.getWidth ()) * 2048;
			
			// prefer italic over oblique
			if (panose.isOblique ()) score += 1;
			
			// number of design styles
			score += panose.getDesignStyles ().size () * 2;
			
			// font index
			int italicFlags = panose.isItalicOrOblique () ? 2 : 0;
			// The bold slot is always the normal slot plus one.
			int italicBoldFlags = panose.isItalicOrOblique () ? 3 : 1;
			int weight = panose.getWeight ();
			
			// normal
			if (weight <= maxNormalWeight)
			{
				// For example, in the first pass a weight of 450 scores 50 for the normal slot.
				int scoreN = score + Math.abs (preferredNormalWeight - weight);
				if (weight > preferredNormalWeight) scoreN += normalWeightPenalty;
				// With equal scores the face that comes earlier in the list keeps the slot.
				if ((x [italicFlags] < 0) || (xScore [italicFlags] > scoreN))
				{
					x [italicFlags] = i;
					xScore [italicFlags] = scoreN;
				}
			}
			
			// bold
			if (weight >= minBoldWeight)
			{
				int scoreB = score + Math.abs (weight - preferredBoldWeight);
				if (weight < preferredBoldWeight) scoreB += boldWeightPenalty;
				if ((x [italicBoldFlags] < 0) || (xScore [italicBoldFlags] > scoreB))
				{
					x [italicBoldFlags] = i;
					xScore [italicBoldFlags] = scoreB;
				}
			}
		}
	}
	
	/** Notifies the event listeners that a font family has been found.
	 *  @param fontFamilyInfo a FontFamilyInfo object
	 */
	private void fontFamilyFound
	(
		FontFamilyInfo fontFamilyInfo
	)
	{
		if (sLogger.isTraceEnabled ())
		{
			sLogger.trace ("  =");
			for (FontFileInfo fontInfo : fontFamilyInfo.getFonts ())
			{
				if (fontInfo != null)
					sLogger.trace (String.format ("  %s @ %d", fontInfo.getFilePath (), fontInfo.getFaceIndex ()));
				else
					sLogger.trace ("  -");
			}
		}
		
		// Without a listener, found families are discarded.
		if (fListener != null)
		{
			FontFoundEvent event = new FontFoundEvent (this, fontFamilyInfo);
			fListener.fontFound (event);
		}
	}
	
	/** Notifies the font discovery progress event listeners of the current discovery progress.
	 *  @param phase a font discovery phase
	 *  @param maxProgress the maximum progress value
	 *  @param progress the current progress value
	 */
	private void reportProgress (FontDiscoveryProgressEvent.Phase phase, int maxProgress, int progress)
	{
		if (fListener != null)
		{
			FontDiscoveryProgressEvent event = new FontDiscoveryProgressEvent (this, phase, maxProgress, progress);
			fListener.fontDiscoveryProgress (event);
		}
	}
	
	/** Notifies the event listeners that the font finding has been finished.
	 */
	private void loaderFinished
	()
	{
		if (fListener != null)
		{
			FontDiscoveryFinishedEvent event = new FontDiscoveryFinishedEvent (this);
			fListener.fontDiscoveryFinished (event);
		}
	}

	/** Loads the font cache from a file.
	 * @param cachePath the font cache file path
	 * @return true, if the font cache could be loaded, otherwise false
	 */
	private boolean loadFontCache
	(
		String cachePath
	)
	{
		InputStream fileInputStream = null;
		try
		{
			fileInputStream = new FileInputStream (cachePath);
			// On success, the object stream closes the file stream. The finally block closes the
			// file stream again, which has no effect on an already closed FileInputStream.
			ObjectInputStream objectInputStream = new ObjectInputStream (fileInputStream);
			fCache = (FileInfoCache) objectInputStream.readObject ();
			objectInputStream.close ();
			return true;
		}
		catch (FileNotFoundException fnfe)
		{
			sLogger.debug ("font cache file not found");
		}
		catch (IOException ioe)
		{
			sLogger.warn ("failed to read font cache", ioe);
		}
		catch (ClassNotFoundException cnfe)
		{
			sLogger.warn ("failed to read font cache", cnfe);
		}
		finally
		{
			if (fileInputStream != null)
			{
				try
				{
					fileInputStream.close ();
				}
				catch (IOException e)
				{
					sLogger.warn ("failed to close font cache file", e);
				}
			}
		}
		
		// On failure fCache is left as it was, and findFonts then creates an empty cache.
		return false;
	}
	
	/** Saves a font cache to a file.
	 *  @param cachePath the font cache file path
	 *  @return true, if the font cache could be saved to a file, otherwise false
	 */
	private boolean saveFontCache
	(
		String cachePath
	)
	{
		OutputStream fileOutputStream = null;
		try
		{
			// Replaces any existing cache file; findFonts ignores the result, so a failure is only
			// logged.
			fileOutputStream = new FileOutputStream (cachePath);
			ObjectOutputStream outputStream = new ObjectOutputStream (fileOutputStream);
			outputStream.writeObject (fCache);
			outputStream.close ();
			return true;
		}
		catch (IOException e)
		{
			sLogger.warn ("failed to write font cache", e);
		}
		finally
		{
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close ();
				}
				catch (IOException e)
				{
					sLogger.warn ("failed to close font cache file", e);
				}
			}
		}
		
		return false;
	}
	
	/** Scans a font directory.
	 *  @param directory a font directory
	 */
	private void scanFontDirectory
	(
		File directory
	)
	{
		// check that directory is actually a directory
		if (! directory.isDirectory ()) return;
		
		// use canonical path to track visited directories
		String path;
		try
		{
			// The canonical path makes links and relative paths to the same directory count as
			// one, which also stops endless recursion through link cycles.
			path = directory.getCanonicalPath ();
		}
		catch (IOException ioe)
		{
			sLogger.warn ("failed to get canonical path for " + directory.getPath (), ioe);
			return;
		}
		if (fDirectoryPathsVisited.contains (path)) return;
		fDirectoryPathsVisited.add (path);
		fDirectoryPathsVisitedOrdered.add (path);
		
		// get directory info from cache
		DirectoryInfo directoryInfo = fCache.getDirectoryInfo (path);
		if (directoryInfo == null)
		{
			// directory info not found in cache -- add new directory info object
			directoryInfo = new DirectoryInfo (path);
			fCache.addDirectoryInfo (directoryInfo);
		}
		
		// visit directory entries and track all file entries
		Set<String> fileNames = new HashSet<> ();
		List<File> subdirectories = new ArrayList<> ();
		File [] files = directory.listFiles ();
		// When the listing fails, the directory keeps its cached entries as loaded.
		if (files == null) return;
		for (File file : files)
		{
			if (file.isDirectory ())
			{
				// memorize subdirectories, to find font files first
				subdirectories.add (file);
			}
			else if (file.isFile ())
			{
				fileNames.add (file.getName ());
				long lastModified = file.lastModified ();
				FileEntry fileEntry = directoryInfo.getFileEntry (file.getName ());
				if (fileEntry != null)
				{
					// file entry for file found -- check last modified time stamp
					if (fileEntry.getLastModified () == lastModified)
					{
						// still the same -- no need to scan that font file
						fileEntry.setValid (true);
					}
					else
					{
						// changed -- the font file needs scanning
						fileEntry.setFontInfos (null);
						fileEntry.setValid (false);
					}
				}
				else
				{
					// file entry for file not found -- add new file entry
					directoryInfo.addFileEntry (new FileEntry (file.getName (), lastModified));
				}
			}
		}
		
		// remove all remaining file entries (that exist in the cache, but not in the file system any longer)
		for (FileEntry fileEntry : new ArrayList<> (directoryInfo.getFileEntries ().values ()))
		{
			// Iterates over a copy so that entries can be removed during the loop.
			if (! fileNames.contains (fileEntry.getName ())) directoryInfo.removeFileEntry (fileEntry);
		}
		
		// recursively scan subdirectories
		for (File subdirectory : subdirectories) scanFontDirectory (subdirectory);
	}
	
	
	// typedefs
	/** Encodes how certain a font match is, from NONE (no match) to CERTAIN.
	 */
	enum MatchCertainty {NONE, POSSIBLE, GOOD, CERTAIN;
		
		boolean isBetterThan
		(
			MatchCertainty another
		)
		{
			// Depends on the declaration order, so reordering the constants changes every
			// comparison.
			return ordinal () > another.ordinal ();
		}
	};
	
	
	// instance variables
	private String fCachePath;
	private List<String> fDirectoryPaths;
	private Set<String> fDirectoryPathsVisited;
	private List<String> fDirectoryPathsVisitedOrdered;
	private FileInfoCache fCache;
	private FontAccessor fFontAccessor;
	private Map<String, List<FontFileInfo>> fFontInfos;
	private FontDiscoveryListener fListener;
	private FontStyleParser fFontStyleParser;
}
