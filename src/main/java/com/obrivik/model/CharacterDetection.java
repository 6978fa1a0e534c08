/*
 * Detects character names in a script's steps, scenes and frames and keeps the document's
 * character list and each element's character references in line with them.
 * scanElementsForCharacters drives one run: collectAllDetectedCharacters fills a per-element cache
 * from character-name paragraphs and runs of uppercase words, processDetectedCharacters filters
 * those names and creates or updates character elements, addMentionedCharacters searches each
 * element's text for whole-word mentions of the names, aliases and full names found, and finally
 * undetected, unedited characters and dangling references are removed. Elements queued through
 * addToElementsToScanForCharacters are evaluated again on the next run, and the queue is emptied
 * at its end. The comparators rank names by usage, first appearance or dialog length, either over
 * the whole script from the set kept by the last run or over one element's subtree.
 */
package com.obrivik.model;

import com.obrivik.edit.ElementManager;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.util.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The character detection system analyses the script to detect characters
 * in the script. It looks mainly for uppercase names spread out over the
 * complete script but also generates characters out of the character name
 * paragraphs.
 * <p>
 * The class keeps a transient per-element cache of detected and mentioned
 * characters.
 */
class CharacterDetection
{
	/**
	 * Creates a new character detection system for the given document.
	 */
	CharacterDetection( ScriptDocument document,
			HashSet<String> manuallyDeletedCharacters )
	{
		// The step and character lists are taken from the document once and kept for the lifetime
		// of this object; scanElementsForCharacters later removes entries from fCharacters and
		// appends newly created character elements to it.
		fDocument = document;
		fSteps = document.getSteps();
		fCharacters = document.getCharacters();
		// Queue of elements whose cached detection and mention results must be rebuilt on the next
		// scan; contains() keeps it free of duplicates, and it is emptied only at the end of
		// scanElementsForCharacters.
		fElementsToScanForCharacters = new ArrayList<ScriptElement>();
		// Names the user removed; this class only reads the set, in processDetectedCharacters,
		// where its entries are taken out of each run's detection result by exact key.
		fManuallyDeletedCharacters = manuallyDeletedCharacters;
		// Per-element results of the last scan, holding the detected and the mentioned names of
		// one step, scene or frame; an entry is rebuilt when its element is queued or has no entry
		// yet.
		fDetectedCharactersCache = new HashMap<ScriptElement, DetectedCharacterCache>();
		// Collator for the default locale; every comparator in this class falls back to it when
		// the compared counts or positions are equal, so ties sort in locale-aware alphabetical
		// order.
		fDefaultComparator = Collator.getInstance();
		// These comparator instances are created once and handed out unchanged; the usage and
		// dialog comparators read fAllDetectedCharacters at compare time, so their ordering
		// follows the most recent scan.
		fByTotalUsageComparator = new ByTotalUsageComparator();
		fByOrderOfAppearanceComparator = new ByOrderOfAppearanceComparator();
		fByTotalDialogLengthComparator = new ByTotalDialogLengthComparator();
		// Keeps each distinct warning text already logged, so a repeated name conflict is reported
		// once per CharacterDetection instance.
		fGeneratedWarnings = new HashSet<String>();
		
		// The gendered keyword sets are merged into the combined surname and first-name sets that
		// trimWordNonLetters and addFoundFirstAppearance consult. Because they are HashSets,
		// constructing further instances adds nothing new; before the first instance exists the
		// combined sets hold only their own literal entries.
		sSurnamePrefixKeywords.addAll( sSurnamePrefixFemaleKeywords );
		sSurnamePrefixKeywords.addAll( sSurnamePrefixMaleKeywords );
		sFirstNamePrefixKeywords.addAll( sFirstNamePrefixFemaleKeywords );
		sFirstNamePrefixKeywords.addAll( sFirstNamePrefixMaleKeywords );
	}
	
	
	/**
	 * Returns a comparator that compares character strings by comparing
	 * their usage count.
	 */
	final Comparator<String> getComparatorByTotalUsage()
	{
		// The same instance is returned on every call; its order is not fixed at this point,
		// because it looks up fAllDetectedCharacters each time it compares.
		return fByTotalUsageComparator;
	}
	
	
	/**
	 * Returns a comparator that compares character strings by comparing
	 * their usage count in the given element and all its children.
	 */
	final Comparator<String> getComparatorByElementUsage( ScriptElement element )
	{
		// The subtree's cached results are merged into a fresh set now, so the returned comparator
		// is a snapshot: later scans do not change its ordering.
		final DetectedCharacterSet usedCharacters = new DetectedCharacterSet();
		// Starting at offset 0; the accumulated offset that mergeInfosIntoSet returns is not
		// needed here because only usage counts are compared.
		mergeInfosIntoSet( usedCharacters, element, 0 );
		
		return new Comparator<String>()
		{
			public int compare( String a, String b )
			{
				// We need the uppercase names as index
				DetectedCharacterInfo infoA = usedCharacters.get( a.toUpperCase() );
				DetectedCharacterInfo infoB = usedCharacters.get( b.toUpperCase() );
				// A name with no entry in the subtree counts as zero uses, so it sorts after every
				// name that was used there.
				int usageCountA = 0;
				int usageCountB = 0;
				if ( null != infoA )
					usageCountA = infoA.usageCount;
				if ( null != infoB )
					usageCountB = infoB.usageCount;
				
				// Higher usage sorts first. Example: A used 5 times and B twice gives -1, so A
				// precedes B; equal counts fall through to the collator.
				if ( usageCountA > usageCountB )
					return -1;
				if ( usageCountB > usageCountA )
					return 1;
				
				return fDefaultComparator.compare( a, b );
			}
		};
	}

	
	/**
	 * Returns a comparator that compares character strings by comparing
	 * their first appearance in the given element and all it's children.
	 */
	final Comparator<String> getComparatorByElementFirstAppearance( ScriptElement element )
	{
		// Snapshot of the subtree built once at call time; the first-appearance values in it are
		// already shifted by the element offsets that mergeInfosIntoSet adds.
		final DetectedCharacterSet usedCharacters = new DetectedCharacterSet();
		mergeInfosIntoSet( usedCharacters, element, 0 );

		return new Comparator<String>()
		{
			public int compare( String a, String b )
			{
				// We need the uppercase names as index
				DetectedCharacterInfo infoA = usedCharacters.get( a.toUpperCase() );
				DetectedCharacterInfo infoB = usedCharacters.get( b.toUpperCase() );
				// Names absent from the subtree get Long.MAX_VALUE and so sort after all present
				// names; present names without a recorded position keep the Long.MAX_VALUE / 2
				// default of DetectedCharacterInfo and still precede them.
				long firstAppearanceA = Long.MAX_VALUE;
				long firstAppearanceB = Long.MAX_VALUE;
				if ( null != infoA )
					firstAppearanceA = infoA.firstAppearance;
				if ( null != infoB )
					firstAppearanceB = infoB.firstAppearance;

				// Smaller positions sort first, giving ascending order of first appearance; equal
				// positions, including two absent names, are ordered by the collator.
				if ( firstAppearanceA < firstAppearanceB )
					return -1;
				if ( firstAppearanceA > firstAppearanceB )
					return 1;

				return fDefaultComparator.compare( a, b );
			}
		};
	}
	

	/**
	 * Returns a comparator that compares character strings by comparing
	 * their dialog length in the given element and all it's children.
	 */
	final Comparator<String> getComparatorByElementDialogLength( ScriptElement element )
	{
		// Snapshot of the subtree's cached results, built when the comparator is requested; dialog
		// lengths in it are the sums over all merged elements.
		final DetectedCharacterSet usedCharacters = new DetectedCharacterSet();
		mergeInfosIntoSet( usedCharacters, element, 0 );

		return new Comparator<String>()
		{
			public int compare( String a, String b )
			{
				// We need the uppercase names as index
				DetectedCharacterInfo infoA = usedCharacters.get( a.toUpperCase() );
				DetectedCharacterInfo infoB = usedCharacters.get( b.toUpperCase() );
				// Missing names count as zero dialog, so characters who speak in the subtree sort
				// ahead of those who do not.
				long dialogLengthA = 0;
				long dialogLengthB = 0;
				if ( null != infoA )
					dialogLengthA = infoA.dialogLength;
				if ( null != infoB )
					dialogLengthB = infoB.dialogLength;

				// Longer dialog sorts first. Example: A with 300 and B with 120 characters of
				// dialog gives -1, so A comes before B.
				if ( dialogLengthA > dialogLengthB )
					return -1;
				if ( dialogLengthB > dialogLengthA )
					return 1;

				return fDefaultComparator.compare( a, b );
			}
		};
	}
	

	/**
	 * Returns a comparator that compares character strings by comparing
	 * their first order of appearance.
	 */
	final Comparator<String> getComparatorByOrderOfAppearance()
	{
		// This comparator rebuilds its flattened step, scene and frame lists lazily;
		// scanElementsForCharacters invalidates them at the end of each run.
		return fByOrderOfAppearanceComparator;
	}
	
	
	/**
	 * Returns a comparator that compares character strings by comparing
	 * their rough length of dialog associated with that character.
	 */
	final Comparator<String> getComparatorByTotalDialogLength()
	{
		// Returned as a shared instance; it compares the dialog lengths held in
		// fAllDetectedCharacters at the moment of each comparison and falls back to the collator
		// before the first scan.
		return fByTotalDialogLengthComparator;
	}
	
	
	/**
	 * Merges the cached detected character information of the given
	 * element with the given character set
	 */
	private long mergeInfosIntoSet( DetectedCharacterSet mergeSet, ScriptElement element,
			long startOffset )
	{
		// Look up the information of the children first and add them up
		if ( element.hasChildren() )
			for ( ScriptElement child : element.getChildren() )
				startOffset = mergeInfosIntoSet( mergeSet, child, startOffset );
		
		// Make sure the frames come before the scenes and the scenes before
		// the steps in the document. Not only for the first appearance 
		// information but also for the dialog length information.
		if ( element instanceof Step )
			startOffset += 1000000000;
		else if ( element instanceof Scene )
			startOffset += 1000000;
		
		// Worked example: a scene with no children, no cache entry and a text length of 50,
		// entered with offset 0, first gets 1000000 added. Its entries would merge at 1000000, and
		// it returns 1000050. A step whose only child is that scene takes the returned 1000050 as
		// its running offset, then adds 1000000000, so its own entries merge at 1001000050. Frames
		// get no added base.
		DetectedCharacterCache cache = fDetectedCharactersCache.get( element );
		// An element that has never been scanned has no cache entry and contributes no names, but
		// its text length still advances the running offset below.
		if ( null != cache )
		{
			// Mentioned and detected names share one key space in the merge set, so a name found
			// both ways has both usage counts and both dialog lengths summed, and the smaller
			// shifted first appearance kept.
			Iterator<Entry<String, DetectedCharacterInfo>> entries = cache.mentionedCharacters.entrySet().iterator();
			while ( entries.hasNext() )
			{
				Entry<String, DetectedCharacterInfo> entry = entries.next();
				// merge adds startOffset only to the first-appearance value; usage count and
				// dialog length are summed unchanged, and the longer full name and age are kept.
				mergeSet.merge( entry.getKey(), entry.getValue(), startOffset );
			}
			
			entries = cache.detectedCharacters.entrySet().iterator();
			while ( entries.hasNext() )
			{
				Entry<String, DetectedCharacterInfo> entry = entries.next();
				mergeSet.merge( entry.getKey(), entry.getValue(), startOffset );
			}
		}
		
		// For the algorithm of sorting by document position (and dialog 
		// position), we need to make sure that the length of the given 
		// element is taken into consideration, too.
		TextProperty textProperty = (TextProperty)element.findProperty( PropertyIDs.TEXT );
		// The returned offset becomes the start for the next sibling, and because children were
		// processed before this element, a parent's own text is placed after all of its children.
		if ( null != textProperty )
			startOffset += textProperty.getValue().getTextLength();
		
		// Return the accumulated offset
		return startOffset;
	}
	
	
	/**
	 * Adds the given element to the list of elements to scan for
	 * characters the next time any of the characters scan functions
	 * are run analysing the elements to find new characters.
	 */
	final void addToElementsToScanForCharacters( ScriptElement element )
	{
		// Make sure a given element gets only once into the list so that
		// subsequent calls for the same element don't cost performance.
		if ( !fElementsToScanForCharacters.contains( element ) )
			fElementsToScanForCharacters.add( element );
	}
	
	
	/**
	 * Scans the elements contained in the text structure for other 
	 * characters mentioned and which haven't been mentioned before.
	 */
	final void scanElementsForCharacters()
	{
		// Fetch the information of all characters currently known to 
		// the document and the first/last usage count.
		DetectedCharacterSet detectedCharacters = new DetectedCharacterSet();
		// The names of these paragraph styles identify action, character-name and dialog
		// paragraphs; the scanning methods compare them with the style name found on each
		// paragraph.
		String actionParagraphName = ScriptTextSettings.kScriptSpec.name;
		String characterParagraphName = ScriptTextSettings.kDialogNameSpec.name;
		String dialogParagraphName = ScriptTextSettings.kDialogSpec.name;
		// Must run before the mention pass: it creates the cache entry of every step, scene and
		// frame, and addMentionedCharacters logs an error and skips any element that lacks one.
		// Only detected names are merged into the set here.
		collectAllDetectedCharacters( actionParagraphName, characterParagraphName,
				dialogParagraphName, detectedCharacters );

		// Create the list of known characters for later comparison. The
		// mapping in this list finds everything uppercase and compares it 
		// with all names, aliases, etc. of the character
		HashMap<String, ScriptElement> knownCharactersWithUppercaseNames = new HashMap<String, ScriptElement>();
		// Built with forEditScan set to false, so full names are registered even when they contain
		// the primary name; processDetectedCharacters needs them to find a known character by its
		// detected full name.
		for ( ScriptElement character : fCharacters )
			addCharacterToScanFor( character, knownCharactersWithUppercaseNames, false );
		
		// For every detected character, put it in the character list and
		// display it for adding.
		HashMap<String, ScriptElement> charactersToScanFor = new HashMap<String, ScriptElement>();
		// Removes manually deleted and prefix-shadowed names from detectedCharacters, creates or
		// updates the character elements, and registers each surviving character's names in
		// charactersToScanFor.
		processDetectedCharacters( detectedCharacters,
				knownCharactersWithUppercaseNames, charactersToScanFor );
		
		// Check whether the set of detected character names has changed.
		// If it has (or there was no previous detection), the whole
		// document is rescanned for mentions.
		boolean allKnownCharactersChanged = true;
		// The first run has no previous set, so it always counts as changed; afterwards only a
		// different set of names triggers a rescan of every element's mentions.
		if ( null != fAllDetectedCharacters )
			allKnownCharactersChanged = !fAllDetectedCharacters.keySet().equals( detectedCharacters.keySet() );
		// The same object is kept, so the mention counts merged into detectedCharacters during the
		// element loop below are also visible to the total-usage and dialog-length comparators.
		fAllDetectedCharacters = detectedCharacters;
		
		// Characters the user edited are scanned for as well.
		StringBuilder characterListStringBuilder = new StringBuilder();
		// Characters for which containsEditedProperties reports edits under sCharacterTester are
		// searched for as well, even when no name paragraph or uppercase run detected them in this
		// run.
		for ( ScriptElement character : fCharacters )
			if ( character.containsEditedProperties( sCharacterTester ) )
				addCharacterToScanFor( character, charactersToScanFor, true );

		// Scan all elements of the full script if they mention any of the
		// characters in the charactersToScanFor list. In the list we find
		// all names in uppercase letters to do fast compares.
		boolean considerAllElements = 
			allKnownCharactersChanged || fElementsToScanForCharacters.size() == 0;
		// Mentions are recomputed for every element when the detected names changed or nothing was
		// queued; otherwise only queued elements are rescanned and the others contribute their
		// cached mentions. Example: one edited frame queued and unchanged names means only that
		// frame's text is searched.
		for ( ScriptElement step : fSteps )
		{
			// Same fixed three-level walk as collectAllDetectedCharacters, so every element
			// visited here already received a cache entry in that pass.
			addMentionedCharacters( step, detectedCharacters,
					charactersToScanFor, considerAllElements,
					actionParagraphName, characterListStringBuilder );
			
			for ( ScriptElement scene : step.getChildren() )
			{
				addMentionedCharacters( scene, detectedCharacters,
						charactersToScanFor, considerAllElements, 
						actionParagraphName, characterListStringBuilder );
				
				for ( ScriptElement frame : scene.getChildren() )
				{
					addMentionedCharacters( frame, detectedCharacters,
							charactersToScanFor, considerAllElements,
							actionParagraphName, characterListStringBuilder );
				}
			}
		}
		
		// Cleared only after both passes, because addDetectedCharacters and addMentionedCharacters
		// each consult the queue to decide whether an element must be rescanned.
		fElementsToScanForCharacters.clear();
		
		// Go through all characters and delete all those which are no
		// longer detected and don't have any edit.
		for ( int i = fCharacters.size() - 1; i >= 0; i-- )
		{
			// Walking backwards lets remove(i) drop an entry without shifting the entries that
			// remain to be checked.
			ScriptElement character = fCharacters.get( i );
			// A character survives when its uppercase primary name is a key of this run's set,
			// which holds the filtered detected names plus the primary names of characters found
			// by mention, or when it has user edits.
			boolean delete = 
					!detectedCharacters.containsKey( character.getName().toUpperCase() );
			if ( delete && !character.containsEditedProperties( sCharacterTester ) )
				fCharacters.remove( i );
		}
		
		// Go through the full step, scene and frame lists and cleanup 
		// non-existing characters.
		for ( ScriptElement step : fSteps )
		{
			// Frames, scenes and steps are cleaned independently of each other, so the
			// inner-to-outer order has no effect on the result.
			for ( ScriptElement scene : step.getChildren() )
			{
				for ( ScriptElement frame : scene.getChildren() )
					cleanupNonExistingCharacters( frame );
				
				cleanupNonExistingCharacters( scene );
			}
			
			cleanupNonExistingCharacters( step );
		}
		
		// We might have introduced new characters into the character
		// list, so we'll have to clear the lists containing sorted
		// character names.
		fByOrderOfAppearanceComparator.invalidateLists();
	}
	
	
	/**
	 * Collects all detected characters in the element tree into the
	 * given set of detected character information.
	 */
	private void collectAllDetectedCharacters( String actionParagraphName, 
			String characterParagraphName, String dialogParagraphName,
			DetectedCharacterSet allDetectedCharacters )
	{
		// The walk covers steps, their child scenes and those scenes' child frames; children
		// nested deeper than frames are not visited.
		for ( ScriptElement step : fSteps )
		{
			// Each call may rebuild the element's cache entry and then adds its detected names to
			// the run-wide set, so usage counts accumulate across elements.
			addDetectedCharacters( step, allDetectedCharacters, 
				actionParagraphName, characterParagraphName, dialogParagraphName );
			
			for ( ScriptElement scene : step.getChildren() )
			{
				addDetectedCharacters( scene, allDetectedCharacters, 
					actionParagraphName, characterParagraphName, dialogParagraphName );
				
				for ( ScriptElement frame : scene.getChildren() )
				{
					addDetectedCharacters( frame, allDetectedCharacters, 
						actionParagraphName, characterParagraphName, dialogParagraphName );
				}
			}
		}
	}

	
	/**
	 * Adds the detected characters of the given element
	 */
	private void addDetectedCharacters( ScriptElement element, 
			DetectedCharacterSet allDetectedCharacters, String actionParagraphName, 
			String characterParagraphName, String dialogParagraphName )
	{
		// When the element is in the list of elements to scan for
		// characters or has no cache entry yet, the information is
		// recalculated.
		DetectedCharacterCache detectionCache = fDetectedCharactersCache.get( element );
		// The entry is rebuilt as a new object, which also discards the element's previous mention
		// results; those are filled again only when the mention pass rescans this element.
		if ( fElementsToScanForCharacters.contains( element ) || null == detectionCache )
		{
			// Scanning happens into the fresh cache, not into the run-wide set, so the element's
			// own results can be reused unchanged by later runs.
			detectionCache = new DetectedCharacterCache();
			
			// Scan the frame for mentioned characters and their first
			// and last appearance.
			if ( element instanceof Frame )
			{
				// Only frames carry character-name and dialog paragraphs, so only they count name
				// paragraphs as uses and sum the dialog text that follows them.
				scanFrameForCharacters( element, characterParagraphName,
						dialogParagraphName, detectionCache.detectedCharacters );
				
				// The first appearance scanning only looks at the action
				// paragraphs of the frame
				scanElementForCharacterFirstAppearance( element, 
						detectionCache.detectedCharacters, actionParagraphName );
			}
			else // No dialog mentioned in the action block
				scanElementForCharacterFirstAppearance( element, 
						detectionCache.detectedCharacters, null );
			
			// Stored before merging, so a failure in the merge below would still leave the rebuilt
			// entry in the cache.
			fDetectedCharactersCache.put( element, detectionCache );
		}
		
		// Merge the information of this element with the general
		// detected characters set
		Iterator<Entry<String, DetectedCharacterInfo>> entries;
		// Merged with offset 0. Example: JOHN with 3 name paragraphs in one frame and 2 in another
		// yields usage 5 in the run-wide set and the smaller of the two first appearances.
		entries = detectionCache.detectedCharacters.entrySet().iterator();
		while ( entries.hasNext() )
		{
			Entry<String, DetectedCharacterInfo> entry = entries.next();
			allDetectedCharacters.merge( entry.getKey(), entry.getValue() );
		}
	}

	
	/**
	 * Adds the mentioned characters of the given element.
	 */
	private void addMentionedCharacters( ScriptElement element, 
			DetectedCharacterSet allDetectedCharacters, 
			HashMap<String, ScriptElement> charactersToScanFor,
			boolean scanAllElements, String actionParagraphName,
			StringBuilder characterListStringBuilder )
	{
		// The detection cache will contain an entry at this point
		DetectedCharacterCache detectionCache = fDetectedCharactersCache.get( element );
		// Each element in the walk got a cache entry in collectAllDetectedCharacters, so a missing
		// entry is only logged and the element contributes nothing.
		if ( null == detectionCache )
		{
			Logger.getLogger( getClass() ).error( "Cache entry for " + 
					"'" + element + "' should exist!" );
			return;
		}
		
		// Scan all elements that are in the scan list for mentions if 
		// they contain characters in the character list
		if ( scanAllElements || fElementsToScanForCharacters.contains( element ) )
		{
			// Clear first the mentioned characters set
			detectionCache.mentionedCharacters.clear();

			// Cleared first so that repeated runs do not add the same mentions twice to this
			// element's counts.
			scanElementForCharacterMentions( element, actionParagraphName, 
					charactersToScanFor, detectionCache, characterListStringBuilder );
		}
		
		// Merge the information of this element with the general
		// detected characters set
		Iterator<Entry<String, DetectedCharacterInfo>> entries;
		// Whether freshly scanned or reused from an earlier run, the element's mentions are added
		// to the run-wide set under the characters' primary uppercase names.
		entries = detectionCache.mentionedCharacters.entrySet().iterator();
		while ( entries.hasNext() )
		{
			Entry<String, DetectedCharacterInfo> entry = entries.next();
			allDetectedCharacters.merge( entry.getKey(), entry.getValue() );
		}
	}
	

	/**
	 * Process detected characters and add new characters to the script.
	 */
	private void processDetectedCharacters( DetectedCharacterSet detectedCharacters,
			HashMap<String, ScriptElement> knownCharactersWithUppercaseNames,
			HashMap<String, ScriptElement> charactersToScanFor )
	{
		// Delete all characters that the user manually deleted from the
		// detection set.
		Iterator<String> iter = fManuallyDeletedCharacters.iterator();
		while ( iter.hasNext() )
			detectedCharacters.remove( iter.next() );
		
		// Usage at this point comes only from detection: each character-name paragraph adds 1,
		// while a name found as a run of uppercase words adds 1 and takes it back, so names seen
		// only in action text end up with usage 0 and land among the single detections.
		HashSet<String> usedForMultipleDetections = new HashSet<String>();
		HashSet<String> usedForSingleDetections = new HashSet<String>();
		iter = detectedCharacters.keySet().iterator();
		while ( iter.hasNext() )
		{
			String characterSetEntryName = iter.next();
			DetectedCharacterInfo dci = 
				detectedCharacters.get( characterSetEntryName );
			
			// Separate names detected more than once from those detected
			// only once
			if ( dci.usageCount > 1 )
				usedForMultipleDetections.add( characterSetEntryName );
			else
				usedForSingleDetections.add( characterSetEntryName );
		}
		
		// Go through the full name list once more and check whether a name
		// is the beginning of another name. A name that is not detected
		// multiple times is removed when a multiply detected name starts
		// with it, or when a longer singly detected name starts with it.
		HashSet<String> allCharacters = new HashSet<String>();
		// The names are copied, so detectedCharacters.remove can be called while iterating the
		// copy; removing through the live key set during this loop would throw
		// ConcurrentModificationException.
		allCharacters.addAll( detectedCharacters.keySet() );
		iter = allCharacters.iterator();
		while ( iter.hasNext() )
		{
			// Names detected more than once are never removed here; only names with usage 0 or 1
			// can be dropped in favour of a longer name.
			String singularName = iter.next();
			if ( usedForMultipleDetections.contains( singularName ) )
				continue;
			
			boolean removeMe = false;
			Iterator<String> multipleNames = usedForMultipleDetections.iterator();
			while ( multipleNames.hasNext() )
			{
				String multipleName = multipleNames.next();
				// indexOf == 0 is a plain prefix test without word boundaries. Example: with
				// JOHNNY detected three times, a single JOHN is dropped, and so is a single JOHN
				// when JOHN SMITH is frequent.
				if ( multipleName.indexOf( singularName ) == 0 )
				{
					removeMe = true;
					break;
				}
			}
			
			if ( !removeMe )
			{
				Iterator<String> singleNames = usedForSingleDetections.iterator();
				while ( singleNames.hasNext() )
				{
					String singleName = singleNames.next();
					// The length test keeps a name from removing itself. Example: single
					// detections ANNA and ANNA LENA remove ANNA and keep ANNA LENA; the two
					// grouping sets are not updated on removal, so removed names still shadow
					// shorter prefixes.
					if ( singleName.length() > singularName.length() &&
							singleName.indexOf( singularName ) == 0 )
					{
						removeMe = true;
						break;
					}
				}
			}
			
			if ( removeMe )
				detectedCharacters.remove( singularName );
		}

		// Now comes the process of creating a new character in the 
		// script character list. If a detected character exists in the 
		// list already, its age, full name and gender are updated.
		Iterator<Entry<String, DetectedCharacterInfo>> entryIterator =
			detectedCharacters.entrySet().iterator();
		// Each remaining entry is matched to an existing character or becomes a new one, and is
		// then registered for the mention pass.
		while ( entryIterator.hasNext() )
		{
			Entry<String, DetectedCharacterInfo> characterEntry = 
				entryIterator.next();
			String characterName = characterEntry.getKey();
			DetectedCharacterInfo characterInfo = characterEntry.getValue();
			// The lookup map holds the uppercase primary names, full names, internal full names
			// and aliases of the characters already in the document.
			ScriptElement existingCharacter = 
				knownCharactersWithUppercaseNames.get( characterName );
			
			// When we don't find the exact name, the character might be
			// known by its detected full name.
			if ( null == existingCharacter )
				existingCharacter = knownCharactersWithUppercaseNames.get( 
					characterInfo.fullName );
			
			// The display name of a new character is the detection key passed through
			// StringUtils.capitalizeName.
			String capitalizedName = StringUtils.capitalizeName( characterName );
			if ( null == existingCharacter )
			{
				// Created without a parent; it becomes part of fCharacters only through the
				// contains check further down.
				existingCharacter = ScriptElementFactory.createCharacter( 
						null, fDocument );
				existingCharacter.setName( capitalizedName );
			}

			// Age and full name go through setStringProperty, which overwrites the user-visible
			// value only while it still equals the previously detected value.
			if ( null != characterInfo.age && characterInfo.age.length() > 0 )
				setCharacterAge( existingCharacter, characterInfo.age );
			if ( null != characterInfo.fullName && characterInfo.fullName.length() > 0 )
			{
				String capitalizedFullName = StringUtils.capitalizeName( characterInfo.fullName );
				setCharacterFullName( existingCharacter, 
					capitalizedFullName );
			}
			// Gender is derived from the stored full name when there is one, otherwise from the
			// character name, so a detected title such as a prefix keyword can decide it.
			String twoNamesString = 
				existingCharacter.getValue( PropertyIDs.CHARACTER_FULL_NAME, "" );
			if ( null == twoNamesString || twoNamesString.length() == 0 )
				twoNamesString = capitalizedName;
			determineCharacterGender( 
				StringUtils.capitalizeName( twoNamesString ), 
				existingCharacter );
			
			// Characters found through the lookup map already belong to fCharacters, so only newly
			// created elements are appended here.
			if ( !fCharacters.contains( existingCharacter ) )
				fCharacters.add( existingCharacter );
			
			// Add the character to the map of characters to scan for
			addCharacterToScanFor( existingCharacter, charactersToScanFor, true );
		}
	}

	
	/**
	 * Extracts features such as aliases from the character and adds 
	 * the character to the given map with the different aliases.
	 */
	private void addCharacterToScanFor( ScriptElement character, 
			HashMap<String, ScriptElement> charactersToScanFor,
			boolean forEditScan )
	{
		// Keys are trimmed and uppercased; a character with an empty name is skipped entirely,
		// including its full names and aliases.
		String characterName = character.getName().toUpperCase().trim();
		if ( characterName.length() == 0 )
			return;
		
		// Warn once in case a name already resolves to another character.
		if ( charactersToScanFor.containsKey( characterName ) )
		{
			// A conflict is reported only when the key already belongs to a different character;
			// registering the same character twice, as happens for edited characters, stays
			// silent.
			ScriptElement earlierValue = charactersToScanFor.get( characterName );
			if ( null != earlierValue && earlierValue != character )
			{
				String warnText = "Name conflict for character detection of " +
						characterName + ". It already resolves to " +
						earlierValue.getName() + ".";
				// The exact message text is the deduplication key, so each conflicting name and
				// earlier character pair is logged at most once by this instance.
				if ( !fGeneratedWarnings.contains( warnText ) )
				{
					Logger.getLogger( getClass() ).warn( warnText );
					fGeneratedWarnings.add( warnText );
				}
			}
		}
		
		// The primary name is always written, so when two characters share a name the one
		// registered last wins the key, whereas full names and aliases never replace an existing
		// key.
		charactersToScanFor.put( characterName, character );
		
		// The character's two separate name strings go into the
		// detection map also.
		String shortUppercaseName = character.getValue( PropertyIDs.CHARACTER_FULL_NAME, "" );
		// getValue is given "" as default, and the result is still checked for null before use.
		if ( null != shortUppercaseName )
		{
			shortUppercaseName = shortUppercaseName.toUpperCase().trim();
			// In the edit scan a full name containing the primary name is skipped. Example: name
			// JEFF and full name JEFF EARL; the key JEFF already matches every JEFF EARL mention
			// as a whole word, so registering both keys would count each such mention twice for
			// the same character.
			if ( shortUppercaseName.length() > 0 && 
					( !forEditScan || 
						shortUppercaseName.indexOf( characterName ) < 0 ) )
			{
				// Make sure we don't overwrite an existing entry. This can be 
				// a case with characters like JEFF EARL and JEFF WALKER.
				if ( !charactersToScanFor.containsKey( shortUppercaseName ) )
					charactersToScanFor.put( shortUppercaseName, character );
			}
		}
		// The internal full name holds the automatically detected value and is registered under
		// the same rules as the user-visible full name.
		String fullUppercaseName = character.getValue( PropertyIDs.CHARACTER_FULL_NAME_INTERNAL, "" );
		if ( null != fullUppercaseName )
		{
			fullUppercaseName = fullUppercaseName.toUpperCase().trim();
			// Same containment test as above; it is a substring check, so a full name that
			// contains the primary name anywhere, not just as a whole word, is skipped in the edit
			// scan.
			if ( fullUppercaseName.length() > 0 && 
					( !forEditScan ||
						fullUppercaseName.indexOf( characterName ) < 0 ) )
			{
				// Make sure we don't overwrite an existing entry. This can be 
				// a case with characters like JEFF EARL and JEFF WALKER.
				if ( !charactersToScanFor.containsKey( fullUppercaseName ) )
					charactersToScanFor.put( fullUppercaseName, character );
			}
		}
		
		// Plus at any alias name, we also want the character to be found
		String aliasNames = character.getValue( PropertyIDs.CHARACTER_ALIAS_NAMES, "" );
		// Aliases are registered regardless of forEditScan; they are uppercased but not trimmed,
		// and a key already taken by another name is left unchanged.
		Iterator<String> names = StringUtils.separateAliasNameList( aliasNames ).iterator();
		while ( names.hasNext() )
		{
			String nextAliasName = names.next().toUpperCase();
			if ( !charactersToScanFor.containsKey( nextAliasName ) )
				charactersToScanFor.put( nextAliasName, character );
		}
	}
	
	
	/**
	 * Scans the character name paragraphs of a frame for characters and
	 * counts the dialog length following them.
	 */
	private void scanFrameForCharacters( ScriptElement scriptFrame,
			String characterParagraphName, String dialogParagraphName,
			DetectedCharacterSet detectedCharacters )
	{
		// Frames without a text property contribute no name paragraphs and no dialog lengths.
		TextProperty textProperty = 
			(TextProperty)scriptFrame.findProperty( PropertyIDs.TEXT );
		if ( null == textProperty ) 
			return;
		
		// Scan every paragraph of the frame
		Document frameText = textProperty.getValue();
		// Paragraphs are visited in document order, which the dialog attribution below relies on.
		int paragraphCount = frameText.countParagraphs();
		// Holds the name of the last character-name paragraph while dialog paragraphs follow it.
		// Example: name paragraph JOHN, dialog of 40 characters, dialog of 10, then an action
		// paragraph gives JOHN usage 1 and dialog length 50; the action paragraph clears the name,
		// so later dialog is not attributed to it.
		String characterMentioned = null;
		for ( int i = 0; i < paragraphCount; i++ )
		{
			// Within one paragraph the dialog test runs before the name test, so a name paragraph
			// first clears the previous speaker, being no dialog paragraph, and then becomes the
			// new speaker.
			Paragraph scriptParagraph = frameText.paragraphAt( i );
			
			// Get the name of the used paragraph style through the
			// complete ancestor chain.
			ParagraphStyle style = 
				scriptParagraph.getParagraphStyle().getNamedAncestor();
			// A paragraph without a named ancestor style keeps a null style name, which matches
			// neither the dialog nor the character-name style and so ends any running dialog.
			String paragraphStyleName = null;
			if ( null != style )
				paragraphStyleName = style.getName();
			
			// Dialog paragraphs following a character name count towards
			// that character's dialog length; any other paragraph ends it.
			if ( null == dialogParagraphName || 
					!dialogParagraphName.equals( paragraphStyleName ) )
				characterMentioned = null;
			else if ( null != characterMentioned )
				detectedCharacters.incrementDialog( characterMentioned, 
						scriptParagraph.getTextLength() );

			// Character name paragraphs count as a usage of the character
			if ( null == characterParagraphName || 
					characterParagraphName.equals( paragraphStyleName ) )
			{
				// StringUtils.getStrippedCharacterName turns the paragraph text into the name to
				// record; paragraphs for which it yields an empty string are not counted.
				String primaryName = StringUtils.getStrippedCharacterName( 
						scriptParagraph.getText() );
				if ( primaryName.length() != 0 )
				{
					primaryName = primaryName.toUpperCase();
					
					characterMentioned = primaryName;
					// The usage entry is created before any dialog is attributed, which matters
					// because incrementDialog ignores names without an entry; the paragraph's
					// document offset is the candidate first appearance.
					detectedCharacters.incrementUsage( primaryName, 1,
							scriptParagraph.getDocumentOffset() );
				}
			}
		}
	}
	
	
	/**
	 * Pairs an uppercase text with the base offset that is added to a match position found inside
	 * it when the first appearance of a mention is recorded.
	 */
	static class StringInfo
	{
		StringInfo( String string, long offset )
		{
			this.string = string;
			this.offset = offset;
		}
		
		/**
		 * Hashing uses the text alone, while equality also requires the same offset; equal objects
		 * therefore share a hash, as the hashCode contract demands.
		 */
		public final int hashCode()
		{
			return string.hashCode();
		}
		
		public final boolean equals( Object other )
		{
			if ( this == other )
				return true;
			if ( !( other instanceof StringInfo ) )
				return false;
			
			StringInfo otherStringInfo = (StringInfo)other;
			return otherStringInfo.offset == this.offset &&
				otherStringInfo.string.equals( this.string );
		}
		
		final String string;
		final long offset;
	}

	
	/**
	 * Scans the given element for mentions of the characters in the script.
	 */
	private void scanElementForCharacterMentions( ScriptElement element, 
			String actionParagraphName, HashMap<String, ScriptElement> charactersToScanFor,
			DetectedCharacterCache detectionCache, StringBuilder characterListStringBuilder )
	{
		if ( "f4ff01ca-03d6-4113-b8ba-929c93870d49".equals(element.getID().toString()))
			System.out.print("");
		
		// Detected names of this element decide its automatic references; mention results are
		// written into the same cache entry so later runs can reuse them.
		DetectedCharacterSet detectedCharacters = detectionCache.detectedCharacters;
		DetectedCharacterSet mentionedCharacters = detectionCache.mentionedCharacters;
		
		// The referenced character list indicates which characters are 
		// mentioned in this element. The list is written back to the
		// property once at the end of the method.
		ReferenceListProperty refCharactersProperty = 
			(ReferenceListProperty)element.findProperty( PropertyIDs.CHARACTER_LIST );
		// Elements without a character list property are left alone, and their mention set stays
		// empty after the caller cleared it.
		if ( null == refCharactersProperty )
			return;
		// The list is edited in place and written back once with setValueNoUndo at the end of the
		// method.
		List<ReferenceListProperty.Reference> refChars = 
			refCharactersProperty.getValue();
		
		// Go through the list and look up the characters
		for ( int i = refChars.size() - 1; i >= 0; i-- )
		{
			// The loop runs backwards so remove(i) and add(i, ...) only affect positions that were
			// already handled.
			ReferenceListProperty.Reference ref = refChars.get( i );
			// Only automatically included references are re-evaluated; references without that
			// flag are kept as they are.
			if ( !ref.isAutomaticInclusion() )
				continue;
			
			// When the character is not in the list of detected characters,
			// it has been deleted.
			ScriptElement character = fCharacters.find( ref.getValue() );
			// The test uses this element's own detected names, not the whole script, so an
			// automatic reference whose character was not detected here is dropped and is added
			// back below if the text still mentions the character.
			if ( null == character || !detectedCharacters.containsKey( 
					character.getName().toUpperCase() ) )
			{
				refChars.remove( i );
				
				// But, the reference might still have other flags attached.
				int allowedFlags = ref.getFlags() & ~ReferenceListProperty.AUTOMATIC_INCLUSION;
				// Flags other than the automatic bit survive. Example: a reference with the
				// automatic bit plus one other flag is replaced by a reference with only that
				// other flag; one with just the automatic bit is removed entirely.
				if ( allowedFlags != 0 )
					refChars.add( i, new ReferenceListProperty.Reference( 
							ref.getValue(), allowedFlags ) );
			}
		}
		
		// All detected characters are included automatically for this
		// element.
		Iterator<String> iter = detectedCharacters.keySet().iterator();
		// Detected names are resolved through charactersToScanFor, so names dropped in
		// processDetectedCharacters or not registered there add no reference.
		while ( iter.hasNext() )
		{
			String detectedCharacterName = iter.next();
			ScriptElement detectedCharacter = 
				charactersToScanFor.get( detectedCharacterName );
			if ( null == detectedCharacter )
				continue;
			
			// The character is added to the list through
			// ReferenceListProperty.includeReferenceInList with the automatic-inclusion flag.
			UUID detectedCharacterID = detectedCharacter.getID();
			ReferenceListProperty.includeReferenceInList( refChars, 
					detectedCharacterID, ReferenceListProperty.AUTOMATIC_INCLUSION );
		}
		
		// Fetch the name and the text of the element to check whether the 
		// element mentions any of the characters.
		List<StringInfo> elementTexts = new ArrayList<StringInfo>();
		StringInfo stringInfo; // Used multiple times for adding
		// The outline text is searched too, with base 1000000000 for its match positions; since it
		// is first in the list, a mention there fixes the first appearance at that base plus its
		// position even when the text mentions the name as well.
		String name = element.getValue( PropertyIDs.OUTLINE, "" );
		if ( null != name && name.length() > 0 )
		{
			stringInfo = new StringInfo( name.toUpperCase(), 1000000000L );
			elementTexts.add( stringInfo );
		}
		
		TextProperty textProperty = 
			(TextProperty)element.findProperty( PropertyIDs.TEXT );
		if ( null != textProperty )
		{
			Document elementText = textProperty.getValue();

			// For frames, where we find paragraph styles, we only search 
			// in the action paragraphs.
			if ( element instanceof Frame )
			{
				// Frames contribute only action paragraphs with at least two characters, each with
				// its document offset as base; other elements contribute their whole text with
				// base 0.
				int paragraphCount = elementText.countParagraphs();
				for ( int i = 0; i < paragraphCount; i++ )
				{
					Paragraph paragraph = elementText.paragraphAt( i );
					
					// Get the name of the used paragraph style through the
					// complete ancestor chain.
					ParagraphStyle style = 
						paragraph.getParagraphStyle().getNamedAncestor();
					String paragraphStyleName = null;
					if ( null != style )
						paragraphStyleName = style.getName();
					
					// Unlike scanElementForCharacterFirstAppearance, the style name here comes
					// from the named ancestor, so paragraphs whose own style derives from the
					// action style are searched as well.
					if ( null != actionParagraphName && 
							!actionParagraphName.equals( paragraphStyleName ) )
						continue;
					
					if ( paragraph.getTextLength() < 2 )
						continue;
					
					String paragraphText = paragraph.getText();
					stringInfo = new StringInfo( paragraphText.toUpperCase(), 
							paragraph.getDocumentOffset() );
					elementTexts.add( stringInfo );
				}
			}
			else
			{
				// For steps and scenes all paragraphs are searched as one text, so match positions
				// are relative to the start of that text.
				String upperElementText = elementText.getText().toUpperCase();
				stringInfo = new StringInfo( upperElementText, 0L );
				elementTexts.add( stringInfo );
			}
		}

		// Find the mentions of the characters in the element texts. If they
		// are mentioned, the character reference list of the element has to
		// know that the character is mentioned.
		int[] offsetHolder = new int[1];
		// Every registered key is searched on its own, but all results are recorded under the
		// character's primary name. Example: ROBERT matched twice and its alias BOB once gives
		// ROBERT usage 3, with the earliest of the recorded positions kept.
		Iterator<String> characterNames = charactersToScanFor.keySet().iterator();
		while ( characterNames.hasNext() )
		{
			String characterName = characterNames.next();
			if ( "ROBYN".equals( characterName ) )
				System.out.print("");
			
			// A key mapped to null is skipped.
			ScriptElement character = charactersToScanFor.get( characterName );
			if ( null == character )
				continue;
			
			// An element is considered to include a character when
			// it's text contains the characters name or when the element
			// name contains the character name.
			int usageCount = 0;
			// -1 marks that no position has been taken yet; usageCount accumulates over all texts,
			// so the position comes from the first text in the list that contains a match.
			long firstAppearance = -1;
			Iterator<StringInfo> strings = elementTexts.iterator();
			while ( strings.hasNext() )
			{
				stringInfo = strings.next();
				String upperText = stringInfo.string;
				usageCount += countWordMentions( upperText, characterName, 
						offsetHolder );
				// offsetHolder is read only once a match exists, so a value left behind by an
				// earlier key or text is never used.
				if ( firstAppearance == -1 && usageCount > 0 )
					firstAppearance = stringInfo.offset + offsetHolder[0];
			}
			if ( usageCount > 0 )
			{
				ReferenceListProperty.includeReferenceInList( refChars,
						character.getID(), ReferenceListProperty.AUTOMATIC_INCLUSION );
				// Usage is keyed by the character's current primary name rather than the matched
				// key, which is how scanElementsForCharacters recognises mentioned characters when
				// deciding which ones to keep.
				String characterUppercaseName = 
					character.getName().toUpperCase();
				mentionedCharacters.incrementUsage( characterUppercaseName,
						usageCount, firstAppearance );
			}
		}
		
		// Written without an undo entry, this detector passed as the source of the change.
		refCharactersProperty.setValueNoUndo( this, refChars );
	}
	

	/**
	 * Removes references to characters that no longer exist from the
	 * reference list of the given element, unless they were included
	 * or excluded manually.
	 */
	private void cleanupNonExistingCharacters( ScriptElement element )
	{
		// Elements without a character list property have nothing to clean.
		ReferenceListProperty refCharactersProperty = 
			(ReferenceListProperty)element.findProperty( PropertyIDs.CHARACTER_LIST );
		if ( null == refCharactersProperty )
			return;
		List<ReferenceListProperty.Reference> refChars = 
			refCharactersProperty.getValue();
		
		// Manual inclusions or exclusions are not to be modified since
		// the user edited them.
		for ( int i = refChars.size() - 1; i >= 0; i-- )
		{
			ReferenceListProperty.Reference ref = refChars.get( i );
			// References carrying a manual inclusion or exclusion are kept even when their
			// character is gone, because the user set them.
			if ( ref.isManualInclusion() || ref.isManualExclusion() )
				continue;
			
			// When the character can't be found, it has been deleted.
			ScriptElement character = fCharacters.find( ref.getValue() );
			if ( null == character )
				refChars.remove( i );
		}
		
		// Written back without an undo entry, as in the mention scan.
		refCharactersProperty.setValueNoUndo( this, refChars );
	}
	
	
	/**
	 * Counts how many times the given word is mentioned as a whole word
	 * in the given text. The offset of the first mention is stored in
	 * the given array.
	 */
	private int countWordMentions( String labelText, String word, int[] offset )
	{
		// Example: "ANN AND JOANN SAW ANN." and word ANN give 2, with offset 0: the match inside
		// JOANN follows a letter and is skipped, and the final ANN is followed by a period, which
		// counts as a boundary.
		int mentionCount = 0;
		int mentionIndex = 0;
		// A word longer than the text gives a negative bound, so the loop never runs and the count
		// is 0; offset[0] is left untouched whenever nothing is found.
		int lastPossibleStart = labelText.length() - word.length();
		boolean first = true;
		
		while ( mentionIndex >= 0 && mentionIndex <= lastPossibleStart )
		{
			mentionIndex = findNextMention( labelText, word, mentionIndex );
			if ( mentionIndex >= 0 )
			{
				if ( first )
				{
					offset[0] = mentionIndex;
					first = false;
				}
				
				mentionCount++;
				// The search continues after the whole match, so overlapping occurrences of the
				// word are not counted.
				mentionIndex += word.length();
			}
		}
		
		return mentionCount;
	}
	

	/**
	 * Finds the next legal mention of the given word in the given text
	 * and returns the offset in regard of the text or -1 if the word is 
	 * not mentioned anymore. The last parameter indicates where to start 
	 * the find operation.
	 */
	private int findNextMention( String text, String word, int start )
	{
		int offset;
		int wordLength = word.length();
		
		// An empty word never matches, which keeps the search from looping on zero-length matches.
		if ( wordLength == 0 )
			return -1;
		
		// Matches cannot start later than this position because the word would run past the end of
		// the text.
		int lastPossibleStart = text.length() - wordLength;
		
		while ( start<=lastPossibleStart )
		{
			// Find the occurrence of the word
			offset = text.indexOf( word, start );
			
			// A missing occurrence ends the search at once; later start positions cannot find one
			// either.
			if ( offset < 0 )
				return -1; // Not mentioned anymore
			
			// If there is a letter in front of or behind the found text,
			// it is part of another word.
			if ( offset > 0 && java.lang.Character.isLetter( text.charAt( offset-1 ) ) )
			{
				// A letter before the match marks it as the tail of a longer word; digits, spaces
				// and punctuation count as boundaries. Skipping by the whole word length means
				// occurrences overlapping this one are not examined.
				start = offset + wordLength;
				continue;
			}
			int wordEnd = offset + wordLength;
			// A letter right after the match marks it as the head of a longer word, so ANN does
			// not match inside ANNA.
			if ( text.length() > wordEnd && 
					java.lang.Character.isLetter( text.charAt( wordEnd ) ) )
			{
				start = offset + wordLength;
				continue;
			}
			
			// Offset relative to the start of the whole text, not to the start value passed in.
			return offset;
		}
		
		return -1;
	}


	
	/**
	 * Scans the given element for the appearance of a character at its
	 * first mention.
	 */
	private void scanElementForCharacterFirstAppearance( ScriptElement element, 
			DetectedCharacterSet detectedCharacters, String actionParagraphName )
	{
		// Elements without a text property contribute no uppercase-word findings.
		TextProperty textProperty = 
			(TextProperty)element.findProperty( PropertyIDs.TEXT );
		if ( null == textProperty )
			return;
		
		// Scan for every paragraph whether there is a word that appears
		// to be capital lettered only
		Document elementText = textProperty.getValue();
		// Every paragraph is checked; the style filter below is only applied when an action style
		// name is given, which the caller does for frames.
		int paragraphCount = elementText.countParagraphs();
		for ( int i = 0; i < paragraphCount; i++ )
		{
			Paragraph paragraph = elementText.paragraphAt( i );
			
			// Only look at action paragraphs of frames
			if ( paragraph.getTextLength() < 2 )
				continue;
			// This compares the paragraph style's own name, not its named ancestor, so frame
			// paragraphs in a style derived from the action style are not scanned here.
			if ( null != actionParagraphName && 
					!actionParagraphName.equals( paragraph.getParagraphStyle().getName() ) )
				continue; 

			String paragraphText = paragraph.getText();
			// Text shown in all caps through its character style counts as uppercase, so the
			// detection follows what the reader sees rather than the stored letters.
			paragraphText = getVisualCase( paragraphText, paragraph.getCharacterStyles() );
			// Object replacement characters are removed before splitting, so they do not keep a
			// word from being seen as uppercase.
			paragraphText = paragraphText.replace( "\uFFFC", "" );
			// Splitting on single spaces yields empty strings for runs of spaces;
			// scanWordsForCharacterFirstAppearance skips them.
			String[] words = paragraphText.split( " " );
			
			// Count the words that are not written in uppercase only
			int wordsCapitalized = 0;
			// Counts words that still contain lowercase letters. Example: "JOHN enters." has one
			// such word and is scanned, while "INT. HOUSE - NIGHT" has none and is skipped, so
			// paragraphs written wholly in uppercase yield no names.
			for ( String word : words )
				if ( !word.toUpperCase().equals( word ) )
					wordsCapitalized++;
			
			// Paragraphs written entirely in uppercase are not scanned
			if ( wordsCapitalized >= 1 )
				scanWordsForCharacterFirstAppearance( words, detectedCharacters );
		}
	}
	
	
	/**
	 * Returns the given text with the text of all character style runs
	 * that have the ALL_CAPS capitalization converted to uppercase.
	 */
	private static String getVisualCase( String text, CharacterStyleRunList runList )
	{
		// The builder is only created once an all-caps run is met, so text without such runs is
		// returned as the same string.
		StringBuilder fixedText = null;
		int textIndex = 0;
		
		// Runs are taken to cover the text consecutively from index 0, and their total length must
		// not exceed the text length or substring throws. Example: "Hello world" with runs of 5
		// plain and 6 all-caps characters becomes "Hello WORLD".
		Iterator<CharacterStyleRun> i = runList.iterator();
		while ( i.hasNext() )
		{
			CharacterStyleRun run = i.next();
			if ( run.getStyle().getCapsStyle() == CapsStyle.ALL_CAPS )
			{
				if ( fixedText == null )
					fixedText = new StringBuilder( text );
				
				String textToConvert = fixedText.substring( textIndex, textIndex + run.getLength() );
				fixedText.replace( textIndex, textIndex + run.getLength(), textToConvert.toUpperCase() );
			}
			// The index advances for every run, converted or not, so each run's range starts where
			// the previous one ended.
			textIndex += run.getLength();
		}
		
		if ( null == fixedText )
			return text;
		return fixedText.toString();
	}
	

	/**
	 * Scans the given array of words for the appearance of a character
	 * at its first mention.
	 */
	private void scanWordsForCharacterFirstAppearance( String[] words,
			DetectedCharacterSet detectedCharacters )
	{
		// Consecutive uppercase words are collected into one detected
		// character.
		DetectedCharacterInfo detectedCharacter = null;
		
		// Counts the uppercase words in the current run; reset whenever a mention ends, and runs
		// longer than four words are not reported.
		int capitalizedWords = 0;
		for ( String word : words )
		{
			if ( word.length() == 0 )
				continue;
			
			// Words that are not uppercase keep this default and therefore end the current run.
			boolean mentionEnded = true;
			
			// If the word is made of uppercase letters, we assume it is used
			// to mention an entity like a character. Any other word ends
			// the mention.
			String visualUppercase = word.toUpperCase();
			if ( visualUppercase.equals( word ) )
			{
				// Leading and trailing punctuation is removed so that "JOHN," and "JOHN" give the
				// same name part.
				String finalWord = trimWordNonLetters( word );
				// A one-character or empty word, such as A or a dash, is ignored when no run is
				// active, neither starting nor ending a mention; inside a run it is counted.
				if ( finalWord.length() <= 1 && capitalizedWords < 1 )
					continue;
				capitalizedWords++;
				
				// Set when punctuation was stripped; it is re-checked below to decide whether the
				// mention ends after this word.
				boolean finalWordWasTrimmed = !word.equals( finalWord );
				// True when leading characters were trimmed, so the word's letters start later in
				// the word; such a word starts a new entry, discarding the words collected so far.
				boolean compoundNoun = word.indexOf( finalWord ) > 0;
				
				// trimWordNonLetters keeps an opening and a closing parenthesis, so a word like
				// "(35)," reaches this test as "(35)".
				if ( finalWord.startsWith( "(" ) && finalWord.endsWith( ")" ) )
				{
					if ( null != detectedCharacter )
					{
						// The text between the parentheses becomes the age only when it parses as
						// an integer and a run is active; on success the word counts as trimmed,
						// so its parentheses end the mention. Example: "JOHN (35) enters" records
						// JOHN with age 35.
						String potentialAge = finalWord.substring( 
								1, finalWord.length() - 1 ); 
						try
						{
							Integer.parseInt( potentialAge );
							detectedCharacter.age = potentialAge;
							// A parenthesised word that is not a number, if it was not otherwise
							// trimmed, leaves the run open and adds nothing to the name.
							finalWordWasTrimmed = true;
						}
						catch ( NumberFormatException e )
						{
							// No age then.
						}
					}
				}
				else if ( finalWord.length() > 0 )
				{
					// Words of one run are joined with single spaces. Example: "DOCTOR JOHN SMITH,
					// tired" builds DOCTOR, then DOCTOR JOHN, then DOCTOR JOHN SMITH, and the
					// comma ends the run with three words.
					if ( compoundNoun || null == detectedCharacter )
					{
						detectedCharacter = new DetectedCharacterInfo( 1 );
						detectedCharacter.fullName = finalWord;
					}
					else
					{
						// Add word directly to the full name
						detectedCharacter.fullName += " " + finalWord; 
					}
				}
				// Stripping only letters and digits never ends a mention. Example: "JOHN2" trims
				// to JOHN, but the 2 is a digit, so the run continues; "JOHN," ends it because of
				// the comma.
				if ( finalWordWasTrimmed )
				{
					// A trimmed word ends the mention only when it contains
					// a character that is neither a letter, a digit nor
					// whitespace.
					finalWordWasTrimmed = false;
					for ( int i = visualUppercase.length() - 1; i >= 0; i-- )
					{
						char ch = visualUppercase.charAt( i );
						if ( !java.lang.Character.isLetter( ch ) && !java.lang.Character.isDigit( ch )
								&& !java.lang.Character.isWhitespace( ch ) )
						{
							finalWordWasTrimmed = true;
							break;
						}
					}
				}
				// An untrimmed uppercase word keeps the run open so the next uppercase word can
				// extend the name.
				mentionEnded = finalWordWasTrimmed;
			}
			
			// A name is only accepted when it consists of at most four
			// uppercase words.
			if ( mentionEnded )
			{
				// A run of five or more uppercase words is discarded as a whole rather than
				// reported as a name.
				if ( capitalizedWords <= 4 )
					addFoundFirstAppearance( detectedCharacters, detectedCharacter );
				detectedCharacter = null;
				capitalizedWords = 0;
			}
		}
		
		// A run still open at the end of the paragraph is reported under the same four-word limit;
		// a null entry is ignored by addFoundFirstAppearance.
		if ( capitalizedWords <= 4 )
			addFoundFirstAppearance( detectedCharacters, detectedCharacter );
	}

	
	/**
	 * Determines whether the combined name of the given detected character
	 * is considered as a character name to be added to the character list.
	 */
	private void addFoundFirstAppearance( DetectedCharacterSet detectedCharacters, 
			DetectedCharacterInfo detectedCharacter )
	{
		// Called with null whenever a non-uppercase word ends a stretch without an active run.
		if ( null == detectedCharacter )
			return;
		
		// Names of several words are shortened: a surname prefix keeps
		// the last word, a first name prefix keeps the second word,
		// otherwise only the first word is kept.
		String uppercaseName = StringUtils.capitalizeName( detectedCharacter.fullName );
		// The keyword and name sets hold capitalized forms, so the comparisons below work on the
		// words of the name as StringUtils.capitalizeName returns it.
		String[] words = uppercaseName.split( " " );
		if ( words.length > 1 )
		{
			String firstWord = words[0];
			String secondWord = words[1];
		
			// Example: if the capitalized name reads "Doctor John Smith", the first word is a
			// surname prefix and the key becomes DOCTOR SMITH; for "John Smith" only the first
			// word is kept and the key is JOHN.
			if ( sSurnamePrefixKeywords.contains( firstWord ) )
			{
				String lastWord = words[words.length - 1];
				uppercaseName = firstWord + " " + lastWord;
			}
			else if ( sFirstNamePrefixKeywords.contains( firstWord ) )
				uppercaseName = firstWord + " " + secondWord;
			else
				uppercaseName = firstWord;
		}
		
		// Only names containing at least one known prefix keyword or
		// known first name are considered.
		boolean nameKeywordsAvailable = false;
		// The acceptance test checks all words of the unshortened name, so a known first name
		// anywhere in the run is enough; a run such as a street or company name with no listed
		// word is dropped.
		for ( String word : words )
		{
			if ( sFirstNamePrefixKeywords.contains( word ) ||
					sSurnamePrefixKeywords.contains( word ) ||
					sKnownFemaleNames.contains( word ) ||
					sKnownMaleNames.contains( word ) )
			{
				nameKeywordsAvailable = true;
				break;
			}
		}
		if ( !nameKeywordsAvailable )
			return;
		
		// Keys of the detection set are uppercase, matching the keys produced from character-name
		// paragraphs.
		uppercaseName = uppercaseName.toUpperCase();
		
		// The first appearance itself doesn't count as a usage
		detectedCharacters.merge( uppercaseName, detectedCharacter );
		// merge adds the entry's usage of 1 and decrementUsage takes it back, so this finding
		// contributes existence, full name and age but no usage; its first appearance stays at the
		// default because no position is recorded here.
		detectedCharacters.decrementUsage( uppercaseName );
	}
	
	
	/**
	 * Removes non-letter characters from the given word. We only
	 * remove the characters from the beginning and the end of
	 * the word.
	 */
	private String trimWordNonLetters( String word )
	{
		// Remove non-letter characters from the beginning of the word
		while ( word.length() > 0 )
		{
			// Leading characters are removed one at a time until a letter or an opening
			// parenthesis is reached, or the rest of the word is itself a prefix keyword.
			char beginningLetter = word.charAt( 0 );
			// The keyword tests compare the remaining word as a whole, so they only stop trimming
			// when its exact spelling is in one of the combined sets.
			if ( beginningLetter == '(' || java.lang.Character.isLetter( beginningLetter ) || 
				sSurnamePrefixKeywords.contains( word ) ||
				sFirstNamePrefixKeywords.contains( word ) )
				break;
			word = word.substring( 1 );
		}
		
		// Remove non-letter characters from the end of the word
		while ( word.length() > 0 )
		{
			// Trailing characters are removed until a letter or a closing parenthesis ends the
			// word, with extra exceptions for initials and keywords.
			char endingLetter = word.charAt( word.length() - 1 );
			// A two-character word of a letter and a period is kept as is. Example: "J." stays
			// "J.", while "JOHN!" becomes "JOHN" and "\"ANN\"" becomes "ANN".
			if ( endingLetter == ')' || java.lang.Character.isLetter( endingLetter ) || 
					( word.length() == 2 && endingLetter == '.' && 
						java.lang.Character.isLetter( word.charAt( 0 ) ) ) ||
					sSurnamePrefixKeywords.contains( word ) ||
					sFirstNamePrefixKeywords.contains( word ) )
				break;
			word = word.substring( 0, word.length() - 1 );
		}
		
		return word;
	}
	
	
	/**
	 * Determines the gender of the character whose full name is given.
	 * The first word is checked, and when that doesn't tell the gender
	 * the second word is checked.
	 */
	private void determineCharacterGender( String fullCharacterName,
			ScriptElement characterElement )
	{
		// Stays false when the name is empty or neither of the first two words decides the gender,
		// in which case the properties are not touched.
		boolean characterRecognized = false;
		
		String[] words = fullCharacterName.split( " " );
		if ( words.length > 0 )
		{
			// The first word is tried first, so a title such as a gendered prefix keyword decides
			// before the following name.
			characterRecognized = determineCharacterGenderByNamePart( 
				words[0], characterElement );
			
			if ( !characterRecognized )
			{
				// Only the second word is tried as a fallback; later words of a longer name are
				// not considered.
				if ( words.length > 1 )
				{
					determineCharacterGenderByNamePart( 
						words[1], characterElement );
				}
			}
		}
	}


	/**
	 * Determines the gender of the character from the given name part
	 * and returns whether it could be determined.
	 */
	private boolean determineCharacterGenderByNamePart( String namePart, 
			ScriptElement characterElement )
	{
		// A name listed both as female and as male, such as Alex, decides nothing, so the caller
		// can try the next word; prefix keywords decide regardless of the name lists.
		if ( sFirstNamePrefixFemaleKeywords.contains( namePart ) ||
				sSurnamePrefixFemaleKeywords.contains( namePart ) ||
				( sKnownFemaleNames.contains( namePart ) &&
					!sKnownMaleNames.contains( namePart ) ) )
		{
			setCharacterGender( characterElement, 1 );
			return true;
		}
		else if ( sFirstNamePrefixMaleKeywords.contains( namePart ) ||
				sSurnamePrefixMaleKeywords.contains( namePart ) ||
				( sKnownMaleNames.contains( namePart ) &&
					!sKnownFemaleNames.contains( namePart ) ) )
		{
			// Female matches set the value 1 and male matches the value 0; returning true stops
			// the caller from examining further words.
			setCharacterGender( characterElement, 0 );
			return true;
		}
		else 
			return false;
	}
	
	
	/**
	 * Sets the full name of the character.
	 */
	private void setCharacterFullName( ScriptElement character, String fullName )
	{
		// The user-visible full name and its automatically detected counterpart are updated
		// together by setStringProperty.
		StringProperty fullNameProperty = 
				(StringProperty)character.findProperty( PropertyIDs.CHARACTER_FULL_NAME );
		StringProperty autoNameProperty = 
				(StringProperty)character.findProperty( PropertyIDs.CHARACTER_FULL_NAME_INTERNAL );
		
		setStringProperty( fullNameProperty, autoNameProperty, fullName );
	}
	
	
	/**
	 * Sets the gender of the character to the detected result. Updates
	 * also the automatic gender property.
	 */
	private void setCharacterGender( ScriptElement character, int value )
	{
		// Both the user-visible gender and the automatically detected one are looked up on the
		// character.
		OptionProperty fixedSexProperty = 
				(OptionProperty)character.findProperty( PropertyIDs.CHARACTER_GENDER );
		OptionProperty automaticSexProperty = 
				(OptionProperty)character.findProperty( PropertyIDs.CHARACTER_GENDER_INTERNAL );
		if ( null == fixedSexProperty && null == automaticSexProperty )
			return;
		
		// The user value is only updated when it still equals the
		// previously detected value.
		boolean updateFixed = false;
		// The user-visible gender follows detection only while it still equals the previous
		// automatic value. Example: automatic 0 and user 0 with a new detection of 1 set both to
		// 1; automatic 0 and user 1 with a new detection of 0 leave the user value at 1.
		if ( automaticSexProperty.getValue() == fixedSexProperty.getValue() )
			updateFixed = true;
		
		// The automatic value is written in every case, so it always reflects the latest detection
		// and serves as the comparison base on the next run.
		automaticSexProperty.setValueNoUndo( this, value );
		if ( updateFixed )
			fixedSexProperty.setValueNoUndo( this, value );
	}
	
	
	/**
	 * Sets the age of the character.
	 */
	private void setCharacterAge( ScriptElement character, String age )
	{
		// Age uses the same pair of user-visible and automatic properties as the full name.
		StringProperty fixedAgeProperty = 
				(StringProperty)character.findProperty( PropertyIDs.CHARACTER_AGE );
		StringProperty autoAgeProperty = 
				(StringProperty)character.findProperty( PropertyIDs.CHARACTER_AGE_INTERNAL );
		
		setStringProperty( fixedAgeProperty, autoAgeProperty, age );
	}
	
	
	/**
	 * Sets a value to a string property and it's automatic value property.
	 * The given value can be null
	 */
	private void setStringProperty( StringProperty property,
			StringProperty automaticProperty, String value )
	{
		// The value may be null; it is then stored as is into the automatic and possibly the user
		// property.
		if ( null == property && null == automaticProperty )
			return;
		
		// The user value is only updated when it still equals the
		// previously detected value.
		String autoValue = automaticProperty.getValue();
		// Null values are read as empty strings, so an unset user value and an unset automatic
		// value count as equal.
		if ( null == autoValue )
			autoValue = "";
		String manualValue = property.getValue();
		if ( null == manualValue )
			manualValue = "";

		// Example: automatic "" and user "" with a detected "35" set both to 35; automatic "35"
		// and user "40" with a new "36" change only the automatic value.
		boolean updateManual = false;
		if ( autoValue.equals( manualValue ) )
			updateManual = true;
		
		// The automatic value is replaced first; the decision about the user value was taken from
		// the values read before this write.
		automaticProperty.setValueNoUndo( this, value );
		if ( updateManual )
			property.setValueNoUndo( this, value );		
	}
	
	
	/**
	 * Debug method to print the detection results
	 */
	public void printDetectionResults( DetectedCharacterSet result )
	{
		// The keys are copied into a list so they can be sorted without touching the set.
		List<String> keys = new ArrayList<String>();
		keys.addAll( result.keySet() );
		// The order comes from fAllDetectedCharacters, the set of the last full scan, not from the
		// counts in the passed set.
		Collections.sort( keys, fByTotalUsageComparator );
		
		for ( String key : keys )
		{
			DetectedCharacterInfo dci = result.get( key );
			System.out.println( StringUtils.capitalizeName( key ) + ": " + 
					dci.usageCount + ", first offset: " + dci.firstAppearance + 
					", dialog length: " + dci.dialogLength );
		}
	}
	

	/**
	 * Tells whether a given name is either a male or a female known
	 * name that is included in the built-in name lists.
	 */
	static final boolean isKnownBuiltInName( String name )
	{
		// An empty name is rejected before charAt(0) is used below.
		if ( name.length() == 0 )
			return false;
		
		String capitalizedName = StringUtils.capitalizeName( name );
		// Names whose first character StringUtils.capitalizeName would change are rejected, so
		// only input already starting in the capitalized form is looked up.
		if ( capitalizedName.charAt( 0 ) != name.charAt( 0 ) )
			return false;
		
		// Only the built-in name lists are consulted; the prefix keywords do not make a word a
		// known name.
		return sKnownFemaleNames.contains( capitalizedName ) ||
				sKnownMaleNames.contains( capitalizedName );
	}
	

	/**
	 * Used to create new character elements and, in the appearance comparator, to read the
	 * activated levels and the flattened element lists.
	 */
	private final ScriptDocument fDocument;
	/**
	 * Top-level steps; scenes and frames are reached through their children during each scan.
	 */
	private final ScriptElementList fSteps;
	/**
	 * The document's character list, searched by UUID for references and edited in place during
	 * scans.
	 */
	private final ScriptElementList fCharacters;
	private final List<ScriptElement> fElementsToScanForCharacters;
	private final HashSet<String> fManuallyDeletedCharacters;
	/**
	 * Keys are the element objects, so each element maps to one cache entry holding its detected
	 * and mentioned name sets.
	 */
	private final HashMap<ScriptElement, DetectedCharacterCache> fDetectedCharactersCache;
	
	// The set of all detected characters of the last detection run, used
	// by the total usage and dialog length comparators.
	private DetectedCharacterSet fAllDetectedCharacters;


	/**
	 * Passed to containsEditedProperties to decide which characters count as edited by the user;
	 * such characters are kept even when no longer detected and are always searched for.
	 */
	static final PropertyDefaultTester sCharacterTester = 
			new CharacterIsAutomaticTester();

	/**
	 * Treats the name, bookkeeping timestamps and automatic values as unedited, and treats age,
	 * gender and full name as unedited while they match their automatically detected counterparts.
	 */
	private static class CharacterIsAutomaticTester implements PropertyDefaultTester 
	{
		/**
		 * Returns false, so this tester never asks for non-default properties to be printed.
		 */
		public boolean printNonDefaultProperties() 
		{
			return false;
		}
		
		/** 
		 * Returns true when the given property is not to be considered
		 * as edited by the user.
		 */
		public boolean isPropertyDefaultValue( Property property ) 
		{
			// Properties are classified by ID; anything not listed falls back to the property's
			// own default test.
			switch ( property.getID() )
			{
			// A changed name does not count as an edit on its own, so a character that was only
			// renamed can still be removed when no longer detected.
			case PropertyIDs.NAME:
				return true;
				
			// Properties paired with an automatically detected value
			case PropertyIDs.CHARACTER_AGE:
				// Age, gender and full name are compared against their automatic counterparts on
				// the same container.
				return ignoreNonDefault( property, property.getContainer().findProperty( PropertyIDs.CHARACTER_AGE_INTERNAL ) );
			case PropertyIDs.CHARACTER_GENDER:
				return ignoreNonDefault( property, property.getContainer().findProperty( PropertyIDs.CHARACTER_GENDER_INTERNAL ) );
			case PropertyIDs.CHARACTER_FULL_NAME:
				return ignoreNonDefault( property, property.getContainer().findProperty( PropertyIDs.CHARACTER_FULL_NAME_INTERNAL ) );

			// The automatic values and the creation and modification times never count as user
			// edits.
			case PropertyIDs.CHARACTER_FULL_NAME_INTERNAL:
			case PropertyIDs.CHARACTER_AGE_INTERNAL:
			case PropertyIDs.CHARACTER_GENDER_INTERNAL:
			case PropertyIDs.CREATION_TIME:
			case PropertyIDs.MODIFICATION_TIME:
				return true;

			default:
				return property.isDefaultValue();
			}
		}
		
		private boolean ignoreNonDefault( Property property, Property other )
		{
			// Without an automatic value, a non-default user value counts as an edit only when the
			// character carries CREATED_BY_USER set to true; otherwise it is treated as unedited.
			if ( null == other || other.isDefaultValue() )
			{
				if ( !property.isDefaultValue() )
					return !property.getContainer().getValue( PropertyIDs.CREATED_BY_USER, false );
				return true;
			}
			
			// The property counts as default while it equals the
			// automatically detected value
			String propertyString = property.valueAsString();
			String shortName = other.valueAsString();
			if ( propertyString.equals( shortName ) )
				return true;
			
			return false;
		}
	}
	
	
	/**
	 * A comparator which uses the default collator to compare two
	 * strings meant as character names.
	 */
	private final Collator fDefaultComparator;
	/**
	 * A cached comparator which compares the total usage count among all
	 * detected characters to return whether one character appears more often
	 * in the whole script.
	 */
	private final Comparator<String> fByTotalUsageComparator;
	/**
	 * A cached comparator which compares the first usage of the characters
	 * in the script to rank them by their order of appearance.
	 */
	private final ByOrderOfAppearanceComparator fByOrderOfAppearanceComparator;
	/**
	 * A cached comparator which compares the total dialog length 
	 * linked to the character.
	 */
	private final ByTotalDialogLengthComparator fByTotalDialogLengthComparator;
	/**
	 * A set to keep track of the warnings already logged, so that each
	 * warning is generated only once.
	 */
	private final HashSet<String> fGeneratedWarnings;
	
	
	/**
	 * Orders names by their total usage in the last scan's set, which holds both detected and
	 * mentioned counts, most used first.
	 */
	private class ByTotalUsageComparator implements Comparator<String>
	{
		public int compare( String a, String b)
		{
			// Before the first scan there is no set, so names are ordered by the collator alone.
			if ( null != fAllDetectedCharacters )
			{
				// We need the uppercase names as index
				DetectedCharacterInfo infoA = 
					fAllDetectedCharacters.get( a.toUpperCase() );
				DetectedCharacterInfo infoB = 
					fAllDetectedCharacters.get( b.toUpperCase() );
				int usageCountA = 0;
				int usageCountB = 0;
				if ( null != infoA )
					usageCountA = infoA.usageCount;
				if ( null != infoB )
					usageCountB = infoB.usageCount;
				
				// Example: A with 12 uses and B with 4 gives -1; names missing from the set count
				// as 0 uses and sort after used ones.
				if ( usageCountA > usageCountB )
					return -1;
				if ( usageCountB > usageCountA )
					return 1;
			}
			
			return fDefaultComparator.compare( a, b );
		}
	};
	
	
	/**
	 * Orders names by the dialog length summed in the last scan's set, longest first, with the
	 * collator breaking ties and covering the time before the first scan.
	 */
	private class ByTotalDialogLengthComparator implements Comparator<String>
	{
		public int compare( String a, String b)
		{
			if ( null != fAllDetectedCharacters )
			{
				// We need the uppercase names as index
				DetectedCharacterInfo infoA = 
					fAllDetectedCharacters.get( a.toUpperCase() );
				DetectedCharacterInfo infoB = 
					fAllDetectedCharacters.get( b.toUpperCase() );
				long dialogLengthA = 0;
				long dialogLengthB = 0;
				if ( null != infoA )
					dialogLengthA = infoA.dialogLength;
				if ( null != infoB )
					dialogLengthB = infoB.dialogLength;
				
				if ( dialogLengthA > dialogLengthB )
					return -1;
				if ( dialogLengthB > dialogLengthA )
					return 1;
			}
			
			return fDefaultComparator.compare( a, b );
		}
	};
	
	
	/**
	 * Orders character display names by where they first appear: first by frame, then by scene,
	 * then by step, using the character references of each element and the position of the name in
	 * its text.
	 */
	private class ByOrderOfAppearanceComparator implements Comparator<String>
	{
		/**
		 * These fields shadow the enclosing class's fSteps; inside this class the name refers to
		 * the flattened list built by refreshLists.
		 */
		private ScriptElementList fSteps;
		private ScriptElementList fScenes;
		private ScriptElementList fFrames;
		/**
		 * Starts invalid, so the first comparison builds the lists; scanElementsForCharacters
		 * resets the flag after each run.
		 */
		private boolean fListsAreValid = false;
		
		/**
		 * Integer.MAX_VALUE in a field means the character was not found at that level or its name
		 * was not found in the element's text.
		 */
		class TextLevelIndices
		{
			int stepIndex = Integer.MAX_VALUE;
			int stepTextOffset = Integer.MAX_VALUE;
			int sceneIndex = Integer.MAX_VALUE;
			int sceneTextOffset  = Integer.MAX_VALUE;
			int frameIndex = Integer.MAX_VALUE;
			int frameTextOffset  = Integer.MAX_VALUE;
		}
		
		/**
		 * All indices and offsets are non-negative, so the subtractions below cannot overflow.
		 * Example: A first referenced in frame 2 at text offset 10 and B in frame 2 at offset 40
		 * give -30, so A sorts first.
		 */
		public int compare( String a, String b )
		{
			// Lists are rebuilt only when invalidated, so a batch of comparisons during one sort
			// reuses the same lists.
			refreshLists();
			
			TextLevelIndices indicesA = getFirstAppearance( 
					a, fSteps, fScenes, fFrames );
			TextLevelIndices indicesB = getFirstAppearance( 
					b, fSteps, fScenes, fFrames );
			
			// Compare the three levels from frame to step.
			if ( indicesA.frameIndex != indicesB.frameIndex )
				return indicesA.frameIndex - indicesB.frameIndex;
			// When both names share a frame the text offsets decide, even if equal; scene and step
			// positions are compared only when neither name appears in any frame.
			if ( indicesA.frameIndex < Integer.MAX_VALUE && 
					indicesB.frameIndex < Integer.MAX_VALUE )
				return indicesA.frameTextOffset - indicesB.frameTextOffset;
			// Reached when both names are absent from all frames; the scene level is compared the
			// same way.
			if ( indicesA.sceneIndex != indicesB.sceneIndex )
				return indicesA.sceneIndex - indicesB.sceneIndex;
			if ( indicesA.sceneIndex < Integer.MAX_VALUE && 
				indicesB.sceneIndex < Integer.MAX_VALUE )
				return indicesA.sceneTextOffset - indicesB.sceneTextOffset;
			// The step level is the last to be compared; names absent from every level, or not
			// matching any character, compare equal.
			if ( indicesA.stepIndex != indicesB.stepIndex )
				return indicesA.stepIndex - indicesB.stepIndex;
			if ( indicesA.stepIndex < Integer.MAX_VALUE && 
				indicesB.stepIndex < Integer.MAX_VALUE )
				return indicesA.stepTextOffset - indicesB.stepTextOffset;
			
			// They are equal
			return 0;
		}
		


		/**
		 * Called after each scan, because new characters and references may have changed the first
		 * appearances.
		 */
		public void invalidateLists()
		{
			fListsAreValid = false;
		}
		
		/**
		 * The lists are rebuilt from the document, and deactivated levels become null, so their
		 * indices come out as Integer.MAX_VALUE.
		 */
		private void refreshLists()
		{
			if ( fListsAreValid )
				return;
			
			if ( fDocument.isLevelStepsActivated() )
				fSteps = ElementManager.getAllSteps( fDocument );
			else
				fSteps = null;
			if ( fDocument.isLevelScenesActivated() )
				fScenes = ElementManager.getAllScenes( fDocument );
			else
				fScenes = null;
			if ( fDocument.isLevelFramesActivated() )
				fFrames = ElementManager.getAllFrames( fDocument );
			else
				fFrames = null;
			
			fListsAreValid = true;
		}
		
		private TextLevelIndices getFirstAppearance( String characterName,
				ScriptElementList steps, ScriptElementList scenes, 
				ScriptElementList frames )
		{
			TextLevelIndices indices = new TextLevelIndices();
			
			// The characters are read from the document on every call rather than from a cache.
			ScriptElementList characters = fDocument.getCharacters();
			for ( ScriptElement character : characters )
			{
				String name = character.getName();
				// The name must equal the character's display name exactly, including case; an
				// unmatched name keeps all indices at Integer.MAX_VALUE.
				if ( characterName.equals( name ) )
				{
					UUID id = character.getID();
					
					// The text offset is searched only in the first element that references the
					// character, at each of the three levels.
					indices.stepIndex = getFirstAppearance( id, steps );
					indices.stepTextOffset = getFirstAppearanceTextOffset(
							characterName, steps, indices.stepIndex );
					indices.sceneIndex = getFirstAppearance( id, scenes );
					indices.sceneTextOffset = getFirstAppearanceTextOffset(
							characterName, scenes, indices.sceneIndex );
					indices.frameIndex = getFirstAppearance( id, frames );
					indices.frameTextOffset = getFirstAppearanceTextOffset(
							characterName, frames, indices.frameIndex );
					break;
				}
			}
			
			return indices;
		}
		
		private int getFirstAppearance( UUID id, ScriptElementList elements )
		{
			if ( null != elements )
			{
				// Linear scan in list order, returning the index of the first element whose
				// character list contains the UUID.
				for ( int i = 0; i < elements.size(); i++ )
				{
					ScriptElement element = elements.get( i );
					ReferenceListProperty characterReferenceList = 
							(ReferenceListProperty)element.findProperty( PropertyIDs.CHARACTER_LIST );
					if ( null != characterReferenceList )
						if ( characterReferenceList.containsReference( id ) )
							return i;
				}
			}
			
			return Integer.MAX_VALUE;
		}
		
		private int getFirstAppearanceTextOffset( 
				String characterName, 
				ScriptElementList elements, 
				int elementIndex )
		{
			// Covers the not-found index Integer.MAX_VALUE as well as a missing list.
			if ( null == elements || elementIndex < 0 || 
					elementIndex >= elements.size() )
				return Integer.MAX_VALUE;
			
			ScriptElement element = elements.get( elementIndex );
			TextProperty textProperty = (TextProperty)element.findProperty( PropertyIDs.TEXT );
			if ( null == textProperty )
				return Integer.MAX_VALUE;
			
			// The whole element text is searched, regardless of paragraph style.
			String text = textProperty.getValue().getText();
			text = text.toUpperCase();
			characterName = characterName.toUpperCase();
			
			// Plain substring search without word boundaries. Example: ANN is found at index 2 in
			// JOANNA.
			int firstAppearance = text.indexOf( characterName );
			if ( firstAppearance >= 0 )
				return firstAppearance;
			
			return Integer.MAX_VALUE;
		}
	};
	
	
	
	/**
	 * A helper class containing various information about a detected 
	 * character. Examples are: number of mentions, full phrase used 
	 * for this character, position of first appearance.
	 */
	private static class DetectedCharacterInfo
	{
		/**
		 * Sum of the uses merged into this entry; can be 0 for names seen only as uppercase runs.
		 */
		int usageCount;
		/**
		 * Longest uppercase word sequence seen for this name; empty for names from character-name
		 * paragraphs only.
		 */
		String fullName = "";
		/**
		 * Age text taken from a parenthesised number after the name; empty when none was found.
		 */
		String age = "";
		/**
		 * Smallest position seen, shifted by element offsets during subtree merges.
		 */
		long firstAppearance;
		/**
		 * Total length of dialog paragraphs attributed to this name.
		 */
		long dialogLength;
		
		DetectedCharacterInfo( int usageCount )
		{
			this.usageCount = usageCount;
			// Leaves room for offsets added while merging
			this.firstAppearance = Long.MAX_VALUE / 2;
		}
		
		/**
		 * Merges the given character information with this one. The
		 * longer full name and age are kept, the first appearance
		 * (shifted by the given offset) is minimized and dialog length
		 * and usage count are summed up.
		 */
		void merge( DetectedCharacterInfo detectedCharacter, long offset )
		{
			// Merging an entry into itself would double its counts and dialog length, so it is
			// skipped.
			if ( this == detectedCharacter )
				return;
			
			// Strictly longer values win, so on equal length the existing full name or age is
			// kept.
			if ( detectedCharacter.fullName.length() > this.fullName.length() )
			{
				this.fullName = detectedCharacter.fullName;
			}
			if ( detectedCharacter.age.length() > this.age.length() )
			{
				this.age = detectedCharacter.age;
			}
			
			// The offset shifts only the position; Long.MAX_VALUE / 2 as default leaves enough
			// room that adding element offsets does not overflow.
			long addedFirstAppearance = detectedCharacter.firstAppearance + offset;
			if ( addedFirstAppearance < this.firstAppearance )
			{
				this.firstAppearance = addedFirstAppearance;
			}
			// Dialog lengths and usage counts of merged entries simply add up.
			this.dialogLength += detectedCharacter.dialogLength;
			usageCount += detectedCharacter.usageCount;
		}
		
		void appearanceFound( long appearanceOffset )
		{
			// Always look for the *minimum* of the offset
			if ( appearanceOffset < this.firstAppearance )
				this.firstAppearance = appearanceOffset;
		}
		
		/**
		 * Adds the length of one dialog paragraph to the running total.
		 */
		void dialogFound( long dialogCount )
		{
			this.dialogLength += dialogCount;
		}
	}

	/**
	 * A small class extending HashMap with functions to increment or
	 * decrement usages of characters and to record first appearance and
	 * dialog length.
	 */
	private static class DetectedCharacterSet extends 
		HashMap<String, DetectedCharacterInfo>
	{
		void decrementUsage( String name )
		{
			// Long.MAX_VALUE as position can never be smaller than the stored value, so
			// decrementing leaves the first appearance unchanged.
			incrementUsage( name, -1, Long.MAX_VALUE );
		}
		
		void incrementUsage( String name, int amount, long offset )
		{
			DetectedCharacterInfo info = get( name );
			// A missing name starts with the given amount as its count, which would be -1 if
			// decrementUsage were called first.
			if ( null == info )
			{
				info = new DetectedCharacterInfo( amount );
				put( name, info );
			}
			else
				info.usageCount += amount;
			
			// Only the minimum offset is remembered, so decrements passing
			// Long.MAX_VALUE don't change the first appearance.
			info.appearanceFound( offset );
		}
		
		void incrementDialog( String name, long dialogCount )
		{
			DetectedCharacterInfo info = get( name );
			// Dialog for a name without an entry is ignored, so a usage must be recorded before
			// dialog can be attributed to it.
			if ( null != info )
				info.dialogFound( dialogCount );
		}
		
		void merge( String name, DetectedCharacterInfo detectedCharacter )
		{
			// Offset 0 is used for merges within one scan, where positions are compared without
			// element shifts.
			merge( name, detectedCharacter, 0 );
		}
		
		void merge( String name, DetectedCharacterInfo detectedCharacter, long offset )
		{
			// A present name has the incoming values folded into its entry.
			if ( containsKey( name ) )
			{
				get( name ).merge( detectedCharacter, offset );
			}
			else
			{
				// A new name gets a fresh entry that copies the incoming values, so the cached
				// per-element objects are never shared with the merged set and later merges do not
				// alter the cache.
				DetectedCharacterInfo newCharacterInfo = new DetectedCharacterInfo( 0 );
				newCharacterInfo.merge( detectedCharacter, offset );
				put( name, newCharacterInfo );
			}
		}
	};
	
	
	/**
	 * A cache object containing the detected and mentioned characters
	 * of one element.
	 */
	private static class DetectedCharacterCache
	{
		/**
		 * Names found in this element's character-name paragraphs and uppercase word runs.
		 */
		final DetectedCharacterSet detectedCharacters = new DetectedCharacterSet();
		/**
		 * Names of registered characters found as whole words in this element's outline and text,
		 * keyed by each character's primary uppercase name.
		 */
		final DetectedCharacterSet mentionedCharacters = new DetectedCharacterSet();
	}
	
	
	
	

	/**
	 * A set of words that can be placed in front of a person and 
	 * declare it as male.
	 */
	public static final HashSet<String> sSurnamePrefixMaleKeywords = 
			new HashSet<String>( Arrays.asList(
				new String[] { 
					"Herr", "Hr", "Hr.",
					"Polizist", "Hausmeister", "Wachmeister", "Oberinspektor", "Graf",
					"Inspektor", "Kommissar", "Pfarrer", "Pastor", "Priester", "Anwalt",
					"Richter", "Verteidiger", "Notar", "Kapit\u00e4n", "Baron", 
					"Freiherr", "Herzog", "Lehrer", "Oberstudienrat", "Studienrat", 
					"Schulrat", "Amtsrat", "Minister", "Kanzler", "Rat", 
					"Leutnant", "Oberst", "Generaloberst", "Oberstleutnant", 
					"Nachbar", "Proll", "Prolet", 
					"Mister", "Mr", "Mr.",
					"Duke", "Baron", "Earl", "Lord",
				}
			) );

	
	/**
	 * A set of words that can be placed in front of a person and 
	 * declare it as female.
	 */
	public static final HashSet<String> sSurnamePrefixFemaleKeywords = 
			new HashSet<String>( Arrays.asList(
				new String[] { 
					"Frau", "Fr", "Fr.", 
					"Fr\u00e4ulein", "Polizistin", "Kommissarin", "Anw\u00e4ltin", "Richterin",
					"Verteidigerin", "Baronin", "Herzogin", "Gr\u00e4fin", "Lehrerin",
					"Oberstudienr\u00e4tin", "Studienr\u00e4tin", "Schulr\u00e4tin", "Amtsr\u00e4tin", 
					"Professorin", "Ministerin", "Kanzlerin", "R\u00e4tin", "Nachbarin",
					"Pfarrerin", "Pastorin", "Priesterin",
					"Mrs", "Mrs.", "Ms", "Ms.", "Miss", "Madam", "Ma'am", "Duchess", 
					"Baroness", "Countess"
				}
			) );

	
	/**
	 * A set of words that can be placed in front of a person and 
	 * declare it as male or female. Those are the phrases usually
	 * found at the surname place.
	 */
	public static final HashSet<String> sSurnamePrefixKeywords = 
			new HashSet<String>( Arrays.asList(
				new String[] { 
					"Dr", "Dr.", "Doktor", "Trainer", "Professor", "Prof", 
					"Prof.", "Doctor", "Doc", "Cop", "Officer", "Marshal",
					"Colonel", "Lieutenant", "Sheriff", "Inspector", "Teacher",
					"Reverend", "Priest", "Lawyer", "Advocat", "Attorney", 
					"Coach", "Captain",
				}
			) );
	
	
	/**
	 * A set of words that can be placed in front of a first name and 
	 * declare it as female.
	 */
	public static final HashSet<String> sFirstNamePrefixFemaleKeywords = 
			new HashSet<String>( Arrays.asList(
				new String[] { 
					"Mutter", "Schwester", "Oma", "Gro\u00dfmutter", "Mama", "Ma", "Mutti",
					"Tante", "Gro\u00dftante", "Cousine", "\u00c4btissin", "Prinzessin",
					"K\u00f6nigin", "Kaiserin", "Prostituierte", "Hure", "Nutte",
					"Mother", "Mum", "Mom", "Mommy", "Sister", "Grandma", "Grandmother",
					"Aunt", "Abbess", "Princess", "Queen", "Prostitute", "Whore",
					"Bitch",
				}
			) );

	
	/**
	 * A set of words that can be placed in front of a first name and 
	 * declare it as male.
	 */
	public static final HashSet<String> sFirstNamePrefixMaleKeywords = 
			new HashSet<String>( Arrays.asList(
				new String[] { 
					"Vater", "Bruder", "Opa", "Gro\u00dfvater", "Onkel", "Papa", "Pa",
					"Paps", "Papi", "Gro\u00dfonkel", "Vetter", "Abt", "Prinz", "K\u00f6nig",
					"Kaiser",
					"Father", "Dad", "Daddy", "Brother", "Grandpa", "Grandfather", 
					"Uncle", "Abbot", "Prince", "King",
				}
			) );
	
	
	/**
	 * A set of words that can be placed in front of a person and 
	 * declare it as male or female. Those are the phrases usually
	 * found at the first name place.
	 */
	public static final HashSet<String> sFirstNamePrefixKeywords = 
			new HashSet<String>( Arrays.asList(
				new String[] { 
						"Emperor",
				}
			) );
	
	
	/**
	 * Known female first names.
	 */
	private static final HashSet<String> sKnownFemaleNames =
			new HashSet<String>( Arrays.asList(
				new String[] { "Aaliyah",
					"Abbie", "Abby", "Abigail", "Acelya", "Ada", "Adele", "Adelgunde", "Adelheid", "Adelina", "Adelinde",
					"Adeline", "Adina", "Adolfine", "Adriana", "Adriane", "Adrienne", "Aenne", "Agata", "Agatha", "Agathe",
					"Agnes", "Agnieszka", "Aileen", "Ailine", "Aimee", "Aim\u00e9e", "Aisha", "Alana", "Alara", "Alba",
					"Albertine", "Albina", "Alea", "Aleksandra", "Alena", "Alessa", "Alessandra", "Alessia", "Alex", "Alexa",
					"Alexander", "Alexandra", "Alexia", "Alexis", "Aleyna", "Ali", "Alia", "Alica", "Alice", "Alicia", "Alicja",
					"Alida", "Alina", "Aline", "Alisa", "Alisha", "Alisia", "Alissa", "Alissia", "Alix", "Aliyah", "Aliza",
					"Alla", "Allegra", "Alma", "Almina", "Almira", "Almut", "Almuth", "Aloisia", "Alva", "Alwina", "Alwine",
					"Alysha", "Alyssa", "Alyzee", "Amalia", "Amalie", "Amanda", "Amara", "Amber", "Amelia", "Amelie",
					"Am\u00e9lie", "Amely", "Amilia", "Amina", "Amira", "Amy", "Ana", "Anabel", "Anabell", "Anais", "Anastacia",
					"Anastasia", "Anastasija", "Andra", "Andrea", "Aneta", "Anett", "Anette", "Angela", "Angelica", "Angelie",
					"Angelika", "Angelina", "Angelique", "Angie", "Anica", "Anika", "Anike", "Anina", "Anisa", "Anita", "Anja",
					"Anka", "Anke", "Ann", "Anna", "Anna-Antonie", "Annabel", "Annabell", "Annabella", "Annabelle",
					"Anna-Laura", "Annalena", "Anna-Lena", "Annaliese", "Annalisa", "Anna-Luise", "Annamaria", "Anna-Maria",
					"Anna-Marie", "Anna-Sophie", "Ann-Christin", "Anne", "\u00c4nne", "Annedore", "Annegret", "Annegrete",
					"Anne-Kathrin", "Annekatrin", "Anne-Katrin", "Anneke", "Annelene", "Anneli", "Annelie", "Annelies",
					"Anneliese", "Annelise", "Annelore", "Annemarie", "Anne-Marie", "Annemie", "Annerose", "Anne-Rose",
					"Anne-Sophie", "Annett", "Annette", "Anni", "Annica", "Annie", "Annika", "Annina", "Annita", "Annkathrin",
					"Ann-Kathrin", "Ann-Katrin", "Ann-Kristin", "Ann-Marie", "Ann-Sophie", "Anny", "Anouk", "Anthea", "Antje",
					"Antoinette", "Antonella", "Antonia", "Antonie", "Antonietta", "Antonina", "Anya", "Apollonia", "April",
					"Aretia", "Ariana", "Ariane", "Arina", "Arwen", "Arzu", "Ashley", "Asmin", "Asta", "Astrid", "Asya",
					"Audrey", "Augusta", "Auguste", "Aurelia", "Aurelie", "Aurora", "Ava", "Ayla", "Ayleen", "Aylin", "Aynur",
					"Ayse", "Aysel", "Ayten", "Azra", "Babett", "Babette", "Barbara", "B\u00e4rbel", "Beata", "Beate",
					"Beatrice", "Beatrix", "Belinay", "Belinda", "Belinde", "Bella", "Benita", "Bente", "Beren", "Berenike",
					"Berfin", "Berit", "Bernadette", "Bernhardine", "Berra", "Berta", "Bertha", "Beth", "Betina", "Betti",
					"Bettina", "Betty", "Beyza", "Bianca", "Bianka", "Bibi", "Bibiana", "Bibiane", "Bine", "Birgid", "Birgit",
					"Birgitt", "Birgitta", "Birte", "Birthe", "Blanka", "Bozena", "Branka", "Brenda", "Brianna", "Bridget",
					"Brigite", "Brigitta", "Brigitte", "Brit", "Brita", "Britt", "Britta", "Brunhild", "Brunhilde", "Bruni",
					"C", "C\u00e4cilia", "C\u00e4cilie", "Caja", "Cameron", "Camilla", "CamillaCanan", "Canan", "Cara", "Caren",
					"Carin", "Carina", "Carla", "Carlotta", "Carmela", "Carmen", "Carmine", "Carola", "Carolin", "Carolina",
					"Caroline", "Carolyn", "Casey", "Cassandra", "Cataleya", "Catalina", "Catarina", "Caterina", "Catharina",
					"Catherina", "Catherine", "Cathleen", "Cathrin", "Cathy", "Catrin", "Cayenne", "Cecil", "Cecile", "Cecilia",
					"Celia", "Celin", "Celina", "Celine", "C\u00e9line", "Centa", "Ceren", "Ceyda", "Ceylin", "Chanel",
					"Chantal", "Charis", "Charleen", "Charlene", "Charlie", "Charline", "Charlize", "Charlott", "Charlotta",
					"Charlotte", "Charly", "Charlyn", "Charmayne", "Chayenne", "Chelsea", "Cheyenne", "Chiara", "Chloe",
					"Chlo\u00e9", "Christa", "Christa-Maria", "Christel", "Christiana", "Christiane", "Christin", "Christina",
					"Christine", "Christl", "Ciara", "Cilli", "Cilly", "Cindy", "Claire", "Clara", "Cl\u00e4re", "Clarissa",
					"Claudia", "Cleo", "Cloe", "Coco", "Coleen", "Colleen", "Collien", "Concetta", "Conny", "Constance",
					"Constanze", "Cora", "Coralie", "Cordula", "Corina", "Corinna", "Corinne", "Cornelia", "Cosima", "Cristina",
					"Cynthia", "Dagmar", "Dajana", "Dalia", "Damaris", "Damla", "Dana", "Dania", "Danica", "Daniel", "Daniela",
					"Danielle", "Danuta", "Dari", "Daria", "Darja", "Darleen", "Darlene", "David", "Davina", "Dayana", "Debora",
					"Deborah", "Defne", "Deike", "Delia", "Denies", "Denise", "Desideria", "Desiree", "Destiny", "Diana",
					"Diane", "Dietlind", "Dietlinde", "Dila", "Dilara", "Dilay", "Dina", "Dolores", "Dominique", "Donata",
					"Dora", "Doreen", "Dorina", "Doris", "Dorit", "Dorle", "Doro", "Dorota", "Dorothe", "Dorothea", "Dorothee",
					"D\u00f6rte", "D\u00f6rthe", "Dragica", "Dunja", "Ece", "Ecrin", "Eda", "Edda", "Edelgard", "Edeltraud",
					"Edeltraut", "Edeltrud", "Edit", "Edith", "Editha", "Ehrentraud", "Eileen", "Ekaterina", "Ela", "Elaina",
					"Elaine", "Elana", "Elanur", "Elea", "Eleanor", "Elena", "Eleni", "Elenor", "Elenore", "Eleonora",
					"Eleonore", "Elfi", "Elfie", "Elfriede", "Elia", "Eliana", "Elif", "Elin", "Elina", "Elisa", "Elisabet",
					"Elisabeth", "Elise", "Elisha", "Elissa", "Eliza", "Elizabeth", "Elizan", "Elke", "Ella", "Ellen", "Ellena",
					"Elli", "Ellie", "Ellinor", "Elly", "Elma", "Elmedina", "Eloise", "Elsa", "Elsbeth", "Else", "Elvira",
					"Elwira", "Elzbieta", "Emanuela", "Emeli", "Emelie", "Emely", "Emilia", "Emilie", "Emiliy", "Emily",
					"Emina", "Emine", "Emma", "Emmely", "Emmi", "Emmily", "Emmy", "Enie", "Enja", "Enna", "Enni", "Enola",
					"Enya", "Erdmute", "Erica", "Erika", "Erna", "Ernestine", "Erva", "Esila", "Eslem", "Esma", "Esmeralda",
					"Esra", "Estelle", "Ester", "Esther", "Etta", "Eugenia", "Eugenie", "Eva", "Evamaria", "Eva-Maria",
					"Eva-Marie", "Evangelia", "Evangeline", "Eve", "Evelin", "Evelina", "Eveline", "Evelyn", "Evelyne", "Evi",
					"Ewa", "Eyl\u00fcl", "Fabia", "Fabian", "Fabiana", "Fabien", "Fabienne", "Fadime", "Fanny", "Fatima",
					"Fatma", "Fay", "Fee", "Felia", "Felice", "Felicia", "Felicitas", "Felina", "Feline", "Felix", "Felizitas",
					"Femke", "Fenja", "Fenna", "Fernanda", "Filippa", "Filiz", "Filomena", "Fina", "Fine", "Finia", "Finja",
					"Finn", "Finnja", "Fiona", "Fiorella", "Flora", "Florence", "Florentin", "Florentina", "Florentine",
					"Floriane", "Franca", "Francesca", "Francoise", "Franka", "Franzi", "Franziska", "Frauke", "Frederike",
					"Freia", "Freya", "Frida", "Frieda", "Friedericke", "Friederike", "Friedhilde", "Friedl", "Friedlinde",
					"Gabi", "Gabriela", "Gabriele", "Gabriella", "Gaby", "Galina", "Gemma", "Genoveva", "Georgia", "Georgine",
					"Geraldine", "Gerda", "Gerdi", "Gerhild", "Gerlind", "Gerlinde", "Gerrit", "Gerta", "Gerti", "Gertraud",
					"Gertraude", "Gertraut", "Gertrud", "Gertrude", "Gesa", "Gesche", "Gesine", "Geza", "Giada", "Gianna",
					"Giesela", "Gilda", "Gina", "Gina-Marie", "Gioia", "Giordana", "Giovanna", "Gisa", "Gisela", "Gislinde",
					"Gitta", "Gitte", "Giulia", "Giuliana", "Giuseppina", "Gizem", "Gloria", "G\u00f6n\u00fcl", "Gordana",
					"Grace", "Gracia", "Grazyna", "Greta", "Gretchen", "Grete", "Gretel", "Gretl", "Grit", "Gudrun", "Gudula",
					"G\u00fclay", "Gulia", "G\u00fclsen", "G\u00fclten", "Gunda", "Gundel", "Gundi", "Gundula", "Gunhild",
					"Gusti", "Gwendolin", "Gwyneth", "Hailey", "Halina", "Hanife", "Hanna", "Hannah", "Hannchen", "Hanne",
					"Hannelore", "Hanne-Lore", "Hanny", "Harriet", "Hatice", "Havin", "Hayley", "Haylie", "Hedda", "Hedi",
					"Hedwig", "Hedy", "Heide", "Heidelinde", "Heidelore", "Heidemarie", "Heide-Marie", "Heiderose", "Heidi",
					"Heidrun", "Heike", "Helen", "Helena", "Helene", "Helga", "Helgard", "Helia", "Helin", "Helke", "Hella",
					"Helma", "Helmtrud", "Henni", "Henny", "Henri", "Henrieke", "Henriette", "Henrike", "Herlinde", "Herma",
					"Hermine", "Herta", "Hertha", "Hilda", "Hildburg", "Hilde", "Hildegard", "Hildegart", "Hildegund",
					"Hildegunde", "Hilka", "Hilma", "Hiltraud", "Hiltrud", "Hira", "Holly", "Hubertine", "Hulda", "H\u00fclya",
					"Ida", "Ilaria", "Ilayda", "Ildiko", "Iliana", "Ilka", "Ilona", "Ilonka", "Ilse", "Imelda", "Imke",
					"Imogen", "Ina", "India", "Indira", "Ines", "Inga", "Inge", "Ingeborg", "Ingeburg", "Ingelore", "Ingetraud",
					"Ingetraut", "Ingrid", "Ingried", "Inka", "Inken", "Inna", "Insa", "Ira", "Irem", "Irena", "Irene", "Irina",
					"Iris", "Irith", "Irma", "Irmela", "Irmengard", "Irmgard", "Irmhild", "Irmi", "Irmingard", "Irmtraud",
					"Irmtraut", "Irmtrud", "Isa", "Isabel", "Isabell", "Isabella", "Isabelle", "Isolde", "Iva", "Ivana",
					"Ivanka", "Ivonne", "Ivy", "Iwona", "Jacqueline", "Jade", "Jadwiga", "Jael", "Jaimee", "Jamie-Lee",
					"Jamila", "Jana", "Jane", "Janet", "Janett", "Janette", "Janice", "Janin", "Janina", "Janine", "Janna",
					"Janne", "Jannika", "Jaqueline", "Jaquline", "Jara", "Jasmin", "Jasmina", "Jasmine", "Jaynee", "Jaz",
					"Jeanette", "Jean-Marry", "Jeanne", "Jeannette", "Jeannine", "Jelena", "Jella", "Jenna", "Jenni",
					"Jennifer", "Jenny", "Jessi", "Jessica", "Jessie", "Jessika", "Jessy", "Jesta", "Jette", "Jil", "Jill",
					"Joana", "Joanna", "Joceline", "Jocelyn", "Jocelyne", "Jodie", "Jody", "Joelina", "Joeline", "Joelle",
					"Johanna", "Johanne", "Jola", "Jolanda", "Jolanta", "Jolanthe", "Joleen", "Jolie", "Jolien", "Jolin",
					"Jolina", "Joline", "Jona", "Jonah", "Jonas", "Jonna", "Jordan", "J\u00f6rdis", "Josefa", "Josefin",
					"Josefina", "Josefine", "Joseline", "Joselyn", "Josepha", "Josephin", "Josephina", "Josephine", "Josey",
					"Josi", "Josie", "Josy", "Joy", "Joyce", "Judie", "Judith", "Judi", "Judy", "Jula", "Jule", "Juli", "Julia",
					"Julian", "Juliana", "Juliane", "Julica", "Julie", "Julienne", "Juliette", "Julika", "Julina", "Juline",
					"July", "Juna", "June", "Juno", "Justina", "Justine", "Jutta", "Kaja", "Kara", "Karen", "Karin", "Karina",
					"Karla", "Karlotta", "Karola", "Karolin", "Karolina", "Karoline", "Kasandra", "Kassandra", "Kata",
					"Katalin", "Katarina", "Katarina-Sophie", "Katarzyna", "Kate", "K\u00e4te", "Katerina", "Katharina",
					"Katharine", "K\u00e4the", "Katherina", "Kathi", "K\u00e4thi", "Kathleen", "Kathrin", "Kathy", "Kati",
					"Katie", "Katinka", "Katja", "Katrin", "Katy", "Kaya", "Kayla", "Kayleigh", "Kayra", "Kendra", "Kerstin",
					"Kiana", "Kiara", "Kijara", "Kim", "Kimberley", "Kimberly", "Kir", "Kira", "Kirsten", "Kirstin", "Klara",
					"Kl\u00e4re", "Klaudia", "Klothilde", "Konstanze", "Kordula", "Korinna", "Kornelia", "Kreszentia",
					"Kreszenz", "Kreszenzia", "Kriemhild", "Krista", "Kristiane", "Kristin", "Kristina", "Kristine", "Krystyna",
					"Ksenia", "Kunigunda", "Kunigunde", "Kyara", "Kyra", "Ladina", "Laetitia", "Laetizia", "Laila", "Lale",
					"Lana", "Laney", "Lani", "Lara", "Lara-Marie", "Lara-Sophie", "Larina", "Larisa", "Larissa", "Laura",
					"Laura-Michelle", "Laura-Sophie", "Laureen", "Lauren", "Laurine", "Lavinia", "Layla", "Lea", "Leah",
					"Lea-Marie", "Leana", "Leandra", "Leann", "Lea-Sophie", "Lee", "Lee-Ann", "Leefke", "Leia", "Leila",
					"Lejla", "Lelaina", "Lena", "Lena-Marie", "Lena-Sophie", "Lene", "Leni", "Lenia", "Lenie", "Lenja", "Lenya",
					"Leokadia", "Leon", "Leona", "Leoni", "Leonie", "Leonie-Sophie", "Leonora", "Leonore", "Leopoldine",
					"Leslie", "Leticia", "Letitia", "Letizia", "Levke", "Leya", "Leyla", "Lia", "Liah", "Liana", "Liane",
					"Liara", "Lidia", "Lidija", "Lidwina", "Liesa", "Liesbeth", "Lieschen", "Liesel", "Lieselotte", "Lili",
					"Lilia", "Lilian", "Liliana", "Liliane", "Lilien", "Lilija", "Lilith", "Lilja", "Lilli", "Lillian",
					"Lilliana", "Lilliane", "Lillith", "Lilly", "Lilly-Marie", "Lilo", "Lilou", "Lily", "Lina", "Linda",
					"Lindsay", "Line", "Linea", "Linn", "Linnea", "Lioba", "Lisa", "Lisa-Marie", "Lisann", "Lisanne",
					"Lisa-Sofie", "Lisbeth", "Liselotte", "Lisette", "Lissi", "Lissy", "Liv", "Livia", "Liya", "Liz", "Liza",
					"Ljiljana", "Ljubica", "Ljudmila", "Lola", "Loni", "Lore", "Loredana", "Loreen", "Lorelai", "Lorena",
					"Loretta", "Lorin", "Lotta", "Lotte", "Lotti", "Lou", "Louisa", "Louise", "Luana", "Lucia", "Luciana",
					"Lucie", "Lucienne", "Lucy", "Ludmila", "Ludmilla", "Ludowika", "Ludwina", "Luisa", "Luise", "Luitgard",
					"Luka", "Luna", "Luna-Marie", "Luzi", "Luzia", "Luzie", "Lya", "Lydia", "Lynn", "Lysann", "Maat",
					"Mackenzie", "Madeleine", "Madison", "Madita", "Madleen", "Madlen", "Madlene", "Mae", "Magarete", "Magda",
					"Magdalena", "Magdalene", "Maggie", "Magret", "Magrit", "Maia", "Maike", "Maila", "Mailin", "Maira",
					"Maite", "Maja", "Majella", "Malak", "Malea", "Maleen", "Malena", "Malgorzata", "Malia", "Malin", "Malina",
					"Malou", "Mandy", "Manja", "Manon", "Manuela", "Mara", "Marah", "Marcella", "Mareen", "Marei", "Mareike",
					"Mareile", "Maren", "Maresa", "Marga", "Margaret", "Margareta", "Margarete", "Margaretha", "Margarethe",
					"Margarita", "Margit", "Margita", "Margitta", "Margot", "Margret", "Margrit", "Maria", "Maria-Luise",
					"Mariam", "Mariana", "Marianna", "Marianne", "Maria-Theresia", "Marica", "Marie", "Mariechen",
					"Marie-Claire", "Marieke", "Mariele", "Mariella", "Marielle", "Marie-Louise", "Marieluise", "Marie-Luise",
					"Marie-Sophie", "Marie-Theres", "Marie-Therese", "Marietta", "Marija", "Marijana", "Marijke", "Marika",
					"Marike", "Marina", "Mariola", "Marion", "Marisa", "Marisol", "Marissa", "Marit", "Marita", "Maritta",
					"Marja", "Marjan", "Marla", "Marleen", "Marlen", "Marlena", "Marlene", "Marlies", "Marliese", "Marlis",
					"Marta", "Martha", "Martina", "Martine", "Marva", "Mary", "Mary-Ann", "Maryam", "Marzena", "Mascha",
					"Matea", "Mathea", "Mathilda", "Mathilde", "Matilda", "Maureen", "Maurice", "Max", "Maxim", "Maxima",
					"Maxime", "Maximiliane", "Maxine", "Maya", "Mayla", "Mayleen", "Maylin", "Mayra", "Mechthild", "Mechthilde",
					"Mechtild", "Medina", "Medine", "Megan", "Meike", "Melanie", "Melek", "Melia", "Melike", "Melina",
					"Melinda", "Melis", "Melisa", "Melissa", "Melita", "Melitta", "Melody", "Meral", "Mercedes", "Meret",
					"Merit", "Merle", "Merve", "Meryem", "Meta", "Mette", "Meyra", "Mia", "Mia-sophie", "Michaela", "Michaele",
					"Michele", "Michelle", "Mieke", "Mila", "Milana", "Milane", "Milena", "Miley", "Milica", "Milina", "Milka",
					"Milla", "Milli", "Milly", "Mimi", "Mina", "Minna", "Minou", "Mira", "Miray", "Mirella", "Miriam", "Mirja",
					"Mirjam", "Mirjana", "Miroslawa", "Miya", "Moana", "Moesha", "Mona", "Monica", "Monika", "Monique", "Monja",
					"Morgan", "Muriel", "Mya", "Myriam", "Nada", "Nadeschda", "Nadeshda", "Nadia", "Nadin", "Nadine", "Nadja",
					"Naemi", "Nahla", "Naila", "Naima", "Naja", "Nala", "Nancy", "Naomi", "Narin", "Nastasja", "Natali",
					"Natalia", "Natalie", "Natalija", "Natalja", "Natascha", "Natasha", "Nathalia", "Nathalie", "Naya", "Nayla",
					"Nea", "Neela", "Neele", "Nela", "Nele", "Nelia", "Nelle", "Nelli", "Nelly", "Nena", "Nermin", "Nessaja",
					"Nevenka", "Neyla", "Nia", "Nica", "Nici", "Nicola", "Nicole", "Nika", "Nike", "Nikita", "Nikola", "Nila",
					"Nilay", "Nina", "Nisa", "Nisanur", "Noa", "Noelia", "Noelle", "Noemi", "Nora", "Norma", "Notburga", "Nova",
					"Novalee", "Novalie", "Nuran", "Nuray", "Nurten", "Oda", "Olav", "Olena", "Olga", "Olivia", "Ophelia",
					"Ortrud", "Ortrun", "Ottilie", "Oxana", "Paige", "Pamela", "Pamina", "Paola", "Paris", "Pascal", "Pascale",
					"Patricia", "Patrizia", "Paul", "Paula", "Paula-Lucia", "Paule", "Paulin", "Paulina", "Pauline", "Peggy",
					"Pelin", "Penelope", "Petra", "Phila", "Philine", "Philippa", "Phillip", "Philomena", "Phoebe", "Pia",
					"Pina", "Piper", "Pippa", "Pippi", "Polina", "Polly", "Priscilla", "Priska", "Rabea", "Rabia", "Rachel",
					"Radmila", "Rafaela", "Ragna", "Rahel", "Raisa", "Raissa", "Ramona", "Rana", "Rania", "Raphaela", "Raquel",
					"Rebecca", "Rebekka", "Regina", "Regine", "Reingard", "Reinhild", "Reinhilde", "Rena", "Renata", "Renate",
					"Ren\u00e9", "Renee", "Ren\u00e9e", "Reni", "Resi", "Rhea", "Ria", "Ricarda", "Riccarda", "Rieke", "Rika",
					"Rike", "Rita", "Robin", "Romana", "Romi", "Romina", "Romy", "Ronja", "Rosa", "Rosalia", "Rosalie",
					"Rosalinde", "Rosa-Maria", "Rose", "Rosel", "Roselinde", "Rosemarie", "Rose-Marie", "Rosi", "Rosie",
					"Rosina", "Rosita", "Rosl", "Rosmarie", "Roswita", "Roswitha", "Rotraud", "Rotraut", "Roxanne", "Ruby",
					"Runa", "Ruth", "Ruthild", "Sabina", "Sabine", "Sabrina", "Sahra", "Sahra-Michelle", "Salina", "Sally",
					"Salma", "Salome", "Samanta", "Samantha", "Samantha-Josephin", "Samara", "Samia", "Samira", "Samuel",
					"Sandra", "Sandrina", "Sandy", "Sanja", "Sanne", "Saphira", "Sara", "Sarah", "Sarah-Maria",
					"Sarah-Michelle", "Sarina", "Sascha", "Saskia", "Savannah", "Scarlett", "Selena", "Selin", "Selina",
					"Seline", "Selma", "Semra", "Sena", "Senta", "Serafina", "Seraphina", "Seraphine", "Serena", "Serpil",
					"Sevim", "Shakira", "Shalina", "Shana", "Shanaya", "Shania", "Shanice", "Shannon", "Shantal", "Shari",
					"Sharon", "Shayenne", "Sheila", "Sherly", "Shirin", "Shiva", "Shona", "Sibel", "Sibilla", "Sibille",
					"Sibylla", "Sibylle", "Sicilia", "Sidney", "Sieglinde", "Siegrid", "Siegried", "Siegrun", "Sienna",
					"Siglinde", "Sigrid", "Sigrun", "Sila", "Silja", "Silke", "Silva", "Silvana", "Silvia", "Simay", "Simona",
					"Simone", "Sina", "Sinah", "Sinaida", "Sinem", "Sinja", "Siri", "Sissi", "Sissy", "Slavica", "Smilla",
					"Soey", "Sofia", "Sofie", "Sol\u00e8ne", "Solveig", "Solveigh", "Song\u00fcl", "Sonia", "Sonja", "Sonngard",
					"Sonnhild", "Sophi", "Sophia", "Sophie", "Sophie-Luise", "Sophie-Marie", "Soraya", "Stacy", "Stefani",
					"Stefania", "Stefanie", "Steffi", "Stella", "Stella-Viktoria", "Stephanie", "Stevie", "Stilla", "Stina",
					"Stine", "Sude", "Sue", "Sumaja", "Summer", "Sunny", "Surya", "Susan", "Susana", "Susann", "Susanna",
					"Susanne", "Suse", "Susi", "Suzanne", "Svea", "Sveja", "Svenja", "Svetlana", "Swantje", "Swenja",
					"Swetlana", "Sybilla", "Sybille", "Sydney", "Sylke", "Sylvana", "Sylvia", "Sylvie", "Sylwia", "Tabea",
					"Tabita", "Tabitha", "Talea", "Talia", "Tamara", "Tamia", "Tamina", "Tamira", "Tammy", "Tania", "Tanja",
					"Tara", "Tarja", "Tatiana", "Tatjana", "Telse", "Teresa", "Tertia", "Tessa", "Thabea", "Thalea", "Thalia",
					"Thea", "Theda", "Thekla", "Theodora", "Theres", "Theresa", "Therese", "Theresia", "Thorgard", "Thyra",
					"Tia", "Tiana", "Tiara", "Tiffany", "Tilda", "Tilly", "Tim", "Timea", "Tina", "Tine", "Tiziana", "Tomke",
					"Tracy", "Traude", "Traudel", "Traudl", "Traute", "Trude", "Trudel", "Trudi", "Tuana", "T\u00fclay",
					"T\u00fcrkan", "Tyra", "Ulla", "Ulrike", "Undine", "Ursel", "Ursl", "Ursula", "Urszula", "Urte", "Uschi",
					"Uta", "Ute", "Vada", "Valentina", "Valentine", "Valeri", "Valeria", "Valerie", "Valeska", "Vanessa",
					"Vera", "Verena", "Veronica", "Veronika", "Veronique", "Vesela", "Vesi", "Vesna", "Vessi", "Vessy", "Vevi",
					"Vicky", "Victoria", "Viktoria", "Viola", "Violetta", "Virgenie", "Virginia", "Virginie", "Vivian",
					"Viviana", "Viviane", "Vivien", "Vivienne", "Vroni", "Walburga", "Waldtraut", "Walentina", "Walli", "Wally",
					"Waltraud", "Waltraut", "Waltrud", "Wanda", "Wencke", "Wenke", "Wera", "Wibke", "Wiebke", "Wilfriede",
					"Wilhelmine", "Wilma", "Wiltrud", "Wolke", "Xenia", "Yagmur", "Yana", "Yara", "Yaren", "Yasemin", "Yasmin",
					"Yasmina", "Yella", "Ylva", "Ylvi", "Ylvie", "Yola", "Yuna", "Yvette", "Yvonne", "Zahra", "Zara", "Zazou",
					"Zdenka", "Zehra", "Zenta", "Zenzi", "Zeynep", "Zita", "Ziva", "Zoe", "Zo\u00e9", "Zoey", "Zofi", "Zofia",
					"Zor", "Zora", "Z\u00fcmra", "Hilla", "Hillary", "Meggy", "Meggie", "Gernhild", "Miranda", "Sofi",
					"Cinthia", "Maryann", "Alison", "Lynette", "Raimunda", "Alanis", "Sonya", "Sheryl", "Sheryll", "Shirley",
					"Harmony", "Pam", "Linde", "Vessela", "Abigal", "Abigall", "Catinka", "Ranja", "Ranya", "Elfy", "Tini",
					"Korina", "Rapunzel", "Keira", "Carey", "Dyanne", "Maxi", "Luca", "Toni", "Tony", "Dani", "Dany", "Uli",
					"Marge", "Patti", "Patty", "Patsi", "Patsy", "Bree", "Nicola", "Nikola", "Aliana", "Tracey", "Tracee",
					"Lorraine", "Loraine", "Aida", "Persia", "Kesha", "Antoniette", "Maude", "Gabrielle", "Lynnie", "Pandora",
					"Francis", "Corabeth", "Livie", "Guda", "Bernadet", "Manu", "Manou", "Faye", "H\u00e9l\u00e8ne", "Elle",
					"Shelly", "Lara", "Tonka", "Mathild", "Ami", "Aimi", "Aimy", "Domenica", "Elie", "Carrie", "Kylie", "Shay",
					"Angele", "Ang\u00e8le", "Clotilde", "Sasha", "Ziska", "Nicolette", "Nikolette", "Nicoletta", "Nikoletta",
					"Doerte", "Doerthe", "Loreta ", "Lorella", "Swann", "Annkatrin", "Analia", "Anal\u00eda", "Ayin", "Leena",
					"Nanci", "L\u00e9a", "Marylin", "Manouk", "Danya", "Erin", "Christy", "Wendi", "Wendy", "Gritt", "Sigi",
					"Siggi", "Marly", "Ursi", "Annike", "Zelia", "Macy", "Macie", "Toja", "Inara", "Shaya", "Baigu", "Veva",
					"Aischa", "Josephin", "Josefin", "Ricky", "Fergie", "Fergy", "Stacie", "Staci", "Nira", "Mo", "Magdalene",
					"Lorna", "Velma", "Augustine", "Huberta", "Satu", "Pen\u00e9lope", "Svantje", "Svantie", "Swantie",
					"Svenia", "Swenia", "Rieka", "Gudi", "Lesslie", "Lessly", "Petronella", "Janis", "Paty", "Geli", "Noura",
					"Wendie", "Celeste", "Rashida", "Carole", "Kamilla", "Charli", "Trudl", "Marjetta", "Vivian", "Paulette",
					"M\u00e9lanie", "Georgina", "Ricki", "Graziella", "Grazia", "M\u00e1rta", "Madja", "Cristina", "Crista",
					"Ingvild", "Mirelle", "Marille", "Hellen", "Lissa", "Suzannah", "Sheela", "Sheelah", "Kristen", "Robyn",
					"Rihanna", "Giti", "Anna-Lara", "Sinead", "Cheryl", "Lorine", "Anjorka", "Julija", "Zelina", "Senna",
					"Sandrine", "Suzan", "Stephenie", "Elektra", "Electra", "Carol", "Tatum", "Kathryn", "Lynda", "Nuria",
					"Jurena", "Carlota", "M\u00edriam", "Alejandra", "Beatriz", "In\u00e9s", "Amaya", "Concha", "Conchita",
					"Hazel", "Menye", "Eugena", "Sybil", "Darya", "Laina", "Geesche", "Emmanuelle", "Stassi", "Fatma",
					"Beg\u00fcm", "Oprah", "Feodora", "Feo", "Taissa", "Jennie", "Debbie", "Dorothy", "Marjorie", "Wadja",
					"Wadjda", "Fritzi", "Liudmila", "Liudmilla", "Zuzana", "Zuzanna", "M\u00f3nica", "M\u00f3nika", "Leonida",
					"Ginevra", "B\u00e9atrice", "Val\u00e9rie", "Domenika", "Jytte", "Rodica", "Rodika", "Halfaa", "Shirlin",
					"Shirlyn", "Shirly", "Benedetta", "Olja", "Annerl", "Hannerl", "Sopherl", "Everl", "Kattascha", "Annekarin",
					"Deborra", "Daisy", "Sidse", "Jasemin", "Sug\u00e1rka", "Veselina", "Maryanne", "Laurie", "Jesmyn",
					"Evanesca", "Monia", "Jasmila", "Arielle", "Neelie", "Najat", "Evchen", "Gunilla", "Minu", "Shonda",
					"Maybrit", "Maybritt", "Anais", "Jenji", "Gracy", "\u00c1melie", "Camille", "G\u00fclcan", "Nergis",
					"Joanne", "Kleopatra", "Tineke", "Sabia", "Birgitte", "Suzanna", "Chieko", "Ter\u00e9zia", "Katherine",
					"Meridith", "Tatja", "Tati", "Helle", "Sladjana", "Ilsab\u00e9", "Marine", "Anjuna", "Pinar", "Ginetta",
					"Ruth-Maria", "Zarah", "Trine", "Kinga", "Myra", "Liska", "Dianne", "Karima", "Hafsia", "Aruma", "Zsuzsa",
					"Caitlin", "Talley", "Aydan", "Sigourney", "Erin", "Suha", "Aydan", "Sharona", "Katty", "Laria", "Lise",
					"Lisi", "Cleopatra", "Vanda", "Ad\u00e8le", "Hala", "Donia", "Schirin", "Rossane", "Tyla", "Sug\u00e1rka",
					"Violeta", "Deliana", "Abulena", "Miri", "Anjuka", "Ludovica", "Ludovika", "Rona", "Priska", "Irmeline",
					"Irmelinchen", "Lucky", "Susy", "Marietheres", "Neslihan", "Maxie", "Clarice", "Coryna", "Golshifteh",
					"Elen", "Gesina", "Lenka", "Chrissie", "Dilma", "Jacquie", "Malu", "Yolanda", "Elza", "Olfa", "Gana",
					"Mikolaivna", "Cordelia", "Kordelia", "Rosalind", "Linh", "Thao", "Thien", "Susmita", "Marian", "Katerine",
					"Geena", "Juanita", "Zadie", "Myrna", "Milenka", "Susa", "Nigella", "Enid", "Anamarija", "Henrika",
					"Vanuza", "Malala", "Donatella", "Donnatella", "Marotta", "Cristiana", "Katia", "Segol\u00e8ne", "Abbey",
					"Dian", "Minka", "Rosaria", "Ginger", "Suchitra", "Samaneh", "Dafne", "Nunzia", "Cheryll", "Arlene",
					"Joanie", "Joany", "Oleksandra", "Valseca", "Sabea", "Nanette", "Nannette", "Tami", "Tamie", "Tamy",
					"Tammie", "D\u00e9sir\u00e9\u00e9", "Elizabet", "Elfi", "Susn", "Vicky-Lynn", "Kirsi", "Caro", "Beki",
					"Janie", "Mindy", "Dara", "Yasmine", "Razieh", "Sareh", "Jasna", "Ineke", "Pernilla", "Kirsty", "Ariadne",
					"Ariadna", "Karoliina", "Merilav", "Ellis", "Termeh", "Deike", "Virgine", "Tricia", "Asal", "Marili",
					"B\u00e9r\u00e9nice", "Christie", "Cristie", "Kristie", "Heather", "Wieslawa", "Akido", "Rin", "Immaculata",
					"Immy", "Soraja", "Luminita", "Simin", "Razieh", "Sareh", "Seraina", "Roxana", "Mariejosephin", "Laure",
					"Marylise", "Ankie", "Jen", "Rosalyn", "Frances", "Gillian", "Felicity", "Dominika", "Dominica", "Lupita",
					"Djarida", "Lilith", "Reeva", "Moni", "Marile", "Anezka", "Alyson", "Aviva", "Renske", "Ev", "Ljudmilla",
					"Saga", "Amie", "Saoirse", "Lori", "Jenne", "Albena", "Alberta", "Karolyn", "Lebisa", "Liliann", "Meryl",
					"Meryll", "Colette", "Reka", "Anna-Sara", "Anna-Sarah", "Edyth", "Cressida", "Kl\u00e4ri", "Kl\u00e4rchen",
					"Suzi", "Suzy", "Suz", "Shailene", "Daliah", "Yesim", "Gunna", "Neve", "Stephie", "Dolly", "Nesrin", "Sema",
					"Jorgelina", "Peri", "Shahida", "May", "Safwan", "Madeline", "L\u00e9onie", "Isotta", "Aneta", "Sanna",
					"Val\u00e9ria", "Pernille", "Emmelie", "Mitja", "Oksana", "Gail", "Mariah", "Tanya", "Kyla", "Tanutscha",
					"Maria-Victoria", "Friderike", "Laimdota", "Daphne", "Golineh", "Heli", "Soad", "Um", "Gitti", "Gitty",
					"Nastasya", "Nastasa", "Ingrida", "S\u00fcheyla", "Gaelle", "Erni", "Shaileen", "Reta", "Desdemona",
					"C\u00e9cile", "Jattina", "Gewndoline", "Almaz", "Ska", "Aqueeta", "Mahnaz", "Ronee", "Roneeka", "Jotinka",
					"S\u00fcheyla", "Lorelei", "Athena", "Leonor", "Marucita", "Sofija", "Jela", "Jacobien", "Nastasya",
					"Ariadni", "Magalie", "Itziar", "Esmine", "Krassimira", "Martichka", "Mihaela", "Michaella", "Elitsa",
					"Anelia", "Gergana", "Sesede", "Sima", "Mariya", "Morena", "Lisa-Maria", "Bernadien", "Anabela", "Anabella",
					"Annabela", "Anabele", "Anabelle", "Annabele", "Golineh", "Genevieve", "Genevi\u00e8ve", "Vasilena",
					"Connie", "Connie", "Amrei", "Issabella", "Kateryna", "Lessya", "Stela", "Kaylene", "Eyla", "Eszter",
					"Ioana", "Bonilla", "Thokozile", "Ischta", "Josiane", "Agn\u00e8s", "No\u00e9mie", "No\u00e9mi", "Anuk",
					"Sushila", "Bruna", "Lone", "Anjelica", "Anjelika", "Mariken", "Ronit", "Mar\u00edlia", "Soia",
					"C\u00e9cile", "Eva-Lotta", "Sherin", "Jivka", "Radka", "Thomasine", "Taylor", "Tonina", "Peri", "Loise",
					"Ezra", "Irmhilde", "Irmhild", "Irmlinde", "Aziza", "Aruna", "Ileana", "Golineh", "Boryana", "Lencke",
					"Atika", "Nessa", "Cigdem", "Zhivka", "Raudhatul", "Derya", "Thandeka", "Selli", "Alwara", "Gizem",
					"Marsha", "Zelda", "Charlina", "Jemima", "Jemina", "Abhilasha", "Lynne", "Kaitlynn", "Deepica", "Juana",
					"Tiha", "Zdenka", "Krassimira", "Oana", "Rada", "Lejla", "Annick", "Rona", "Consuelo", "Breanna", "Dessy",
					"Alene", "Nikoletta", "Marie-Eve", "Meglena", "Corien", "Annefleur", "Malaika", "Eljana", "Julianna",
					"Jattina", "Raghad", "Raniah", "Uzo", "Nurhan", "Baria", "Amal", "Lenchen", "Mitra", "Rena", "Safia",
					"Naoko", "S\u00e9gol\u00e8ne", "Alvera", "S\u00f6lve", "Phyllida", "Peng", "Liesel", "Carice", "Signe",
					"Anh", "Ljuidmila", "Ljuidmilla", "Maelys", "Pippilotta", "Viktualia", "Inger", "Inez", "Phuong", "Lesia",
					"Taraji", "Antraud", "Crystal", "Maxene", "Aude", "Mariela", "Sin\u00e9ad", "Rena", "Wassila", "Morgane",
					"Cl\u00e9mentine", "Ghalia", "Gislind", "Gemma", "Anna-Katharina", "Indra", "Leontine", "Ska", "Silja",
					"Edie", "Adora", "Julinka", "Yvonka", "Ivonka", "Lamya", "Iben", "Rodjana", "Raffaele", "Kalinda", "Shonda",
					"Temenuga", "Mar\u00eda", "Cath", "Ula", "Siobhan", "Hester", "Raija", "Rosamunde", "Rosamund", "Olenka",
					"Olenca", "Teri", "Blanca", "Blanka", "Ivanova", "Chrystia", "Vian", "Astora", "Ursina", "Aysun", "Galina",
					"Ethelene", "Alenka", "Jantje", "Irini", "Doutzen", "Myllena", "Phylis", "Marcia", "Vandana", "Marcia",
					"Debra", "Brynn", "Jennine", "Aia", "Vanina", "Cho", "Vaselina", "Yelda", "Leshia", "Chiarra", "Chanelle",
					"Arikia", "Adda", "Quiessence", "Federica", "Federika", "Tamzin", "Jawahir", "Hilal", "Yuko", "Aja",
					"Annalise", "Laurel", "Nikki", "Jacki", "Jackie", "Hani", "Nanni", "Odine ", "Bernadett", "Jantje",
					"Anishoara", "Fabiola", "Tuulia", "Ebba", "Lena-Brit", "Milada", "Emely", "Maite", "Eszter", "Phaedra",
					"Hema", "Lonja", "Tugce", "Stefanny", "Steffanny", "Amina", "Runa", "Yeonmi", "Janani", "Manon", "Maura",
					"Yagmur", "Dajana", "Patrycia", "Isidora", "Andrada", "Asal", "Sanaz", "Irmena", "Boryana", "Charl\u00e8ne",
					"Alev", "Katarzyna", "Chulpan", "Tschulpan", "Nabiullina", "Yukihero", "Abuela", "Anushka", "Anoushka",
					"Virna", "Nzitu", "Apollonia", "Jaime", "Elica", "Iemima", "Annelie", "Lenke", "Kerry", "Gro", "Doaa",
					"Ma\u0142gorzata", "Malgorzata", "Laia", "Natacha", "Silkav", "Hayat", "Alyssa", "Shelby", "T\u00e9a",
					"Gayana", "Leonie-Franziska", "Pahomia", "Cosmina", "Elisabeta", "Voichi\u021ba", "Olra", "Dennenesch",
					"C\u00e9lestine", "Sinje", "Nataly", "Clementine", "Clemmie", "Claudine", "Palina", "Mariann", "Micheline",
					"Lora", "Nakissa", "Vika", "\u00c9tienne", "Stefka", "Ralitza", "Elevtheria", "Peristera", "Marie-Kristin",
					"Yael", "Tippi", "Sieghild", "Cerstin", "Fleur", "Iwana", "Mely", "Melly", "Melinchen", "Merlina", "Gioia",
					"Netty", "Lajla", "Philine", "Mrigea", "Karlina", "Vavrava", "Glyzelle", "Vilborg", "Kayla", "L\u00e9onie",
					"L\u00e9onie-Claire", "Tascha", "Nela", "Boone", "Talkhon", "Parvaneh", "Gundl", "Alevtina", "Danae",
					"Ir\u00e8ne", "Linn\u00e9a", "Aitana", "Luana", "Elhana", "Olympia", "Jeany", "Jeanny", "Tu\u011f\u00e7e",
					"Sanjana", "Annakee", "Lizzie", "Sawsan", "Marie-Sarah", "Yelda", "Aliye", "Sule", "Nadire", "Luana",
					"Rima", "Dwana", "Rada", "Cleo-Johanna", "Mariama", "Elizaveta", "Saa", "D\u00e9irdre", "Deirdre", "Idina",
					"Kamila", "Camila", "Yalentyna", "Zsuzsa", "Seri", "Jannecke", "Timka", "Rie", "Tusse", "Heta", "Viorica",
					"Camilla-Valentine", "Harika", "Lucinda", "Patr\u00edcia", "Regan", "Ilknur", "Yumi", "Manaka", "Rinko",
					"Nene", "Nete", "Katsumi", "Feleknas", "Mich\u00e8le", "Natalya", "\u00c7i\u011fdem", "Lottie", "Yeter",
					"\u00d6zlem", "Regula", "Clelia", "Edita", "Sunnyi", "Beritt", "Ayana", "Calliope", "Leony", "Meredith",
					"Cassey", "Katell", "Nursel", "Denize", "Naomie", "Aglaia", "Andreea", "Fran", "B\u00e9a", "Jenet", "Olha",
					"Ayaan", "Alaina", "Gioia", "Lilian", "Ic\u00edar", "Ayseg\u00fcl", "Catherine-Angela", "Hala", "Taisa",
					"Keona", "Tusnelda", "Chantry", "Glenis", "Dakota", "Odelya", "Anielle", "Lelia", "Senja", "Celestina",
					"Abbie", "Larena", "Coralie", "Leandra", "Lennika", "Cosmia-Lucia", "Lilian", "Mariecarmen", "Dilara",
					"Malorie"
				}
			) );

	
	/**
	 * Known male first names.
	 */
	private static final HashSet<String> sKnownMaleNames =
			new HashSet<String>( Arrays.asList(
				new String[] { "Aaron", "Abbas",
					"Abdul", "Abdullah", "Abraham", "Abram", "Achim", "Ada", "Adalbert", "Adam", "Adelbert", "Adem", "Adi",
					"Adolf", "Adrian", "Adriano", "Aeneas", "Ahmad", "Ahmed", "Ahmet", "Aidan", "Aiden", "Alain", "Alan",
					"Alban", "Albert", "Alberto", "Albin", "Albrecht", "Aldo", "Alec", "Alejandro", "Aleksandar", "Aleksander",
					"Aleksandr", "Aleksej", "Alen", "Alesandro", "Alessandro", "Alessio", "Alex", "Alexander", "Alexandre",
					"Alexandro", "Alexandros", "Alexei", "Alexej", "Alexis", "Alexsander", "Alf", "Alfons", "Alfonso", "Alfred",
					"Alfredo", "Ali", "Alina", "Aljoscha", "Aljosha", "Alois", "Aloys", "Alper", "Alperen", "Alwin", "Amadeus",
					"Amar", "Amin", "Amir", "Amon", "Anakin", "Anas", "Anastasios", "Anatol", "Anatoli", "Anatolij", "Andi",
					"Andre", "Andr\u00e9", "Andrea", "Andreas", "Andree", "Andrei", "Andrej", "Andres", "Andrew",
					"Andrew-Michele", "Andrey", "Andrin", "Andrzej", "Andy", "Angel", "Angelo", "Angelos", "Angus", "Anil",
					"Anselm", "Ansgar", "Ante", "Anthony", "Anto", "Anton", "Antoni", "Antonino", "Antonio", "Antonios",
					"Antonius", "Antony", "Apostolos", "Aras", "Arda", "Arek", "Ares", "Arian", "Aribert", "Arif", "Arik",
					"Aris", "Arjen", "Armin", "Arnd", "Arndt", "Arne", "Arnfried", "Arnim", "Arno", "Arnold", "Arnulf", "Aron",
					"Arrigo", "Arthur", "Artjom", "Artur", "Arved", "Arvid", "Aryan", "Atakan", "Athanasios", "Attila",
					"August", "Augustin", "Aurel", "Aurelian", "Aurelio", "Aurelius", "Avery", "Axel", "Ayaz", "Ayden", "Ayman",
					"Azad", "Aziz", "Bailey", "Balduin", "Baldur", "Balthasar", "Baptist", "Baran", "Baris",
					"Bartholom\u00e4us", "Basti", "Bastian", "Batuhan", "Bayram", "Bekir", "Bela", "Ben", "Benaja", "Bendix",
					"Benedict", "Benedikt", "Benjamin", "Benji", "Ben-Luca", "Bennet", "Bennett", "Benni", "Benno", "Benny",
					"Bent", "Beppo", "Berat", "Berend", "Berkay", "Berke", "Bernard", "Bernd", "Bernd-Dieter", "Berndt",
					"Bernfried", "Bernhard", "Bernt", "Bernward", "Bert", "Berthold", "Bertold", "Bertram", "Beycan", "Bilal",
					"Birger", "Birk", "Bjarne", "Bj\u00f6rn", "Bo", "Bodo", "Bogdan", "Boris", "Bosse", "Brain", "Brandon",
					"Branko", "Brian", "Brooklyn", "Bruce", "Bruno", "Bryan", "Burak", "Burckhard", "Burghard", "Burkard",
					"Burkhard", "Burkhardt", "Byron", "Calogero", "Calvin", "Calvin-Jasper", "Can", "Caner", "Carl",
					"Carl-Heinz", "Carlo", "Carlos", "Carmelo", "Carsten", "Casimir", "Caspar", "Casper", "Cassian", "Cecil",
					"Cederic", "Cedric", "C\u00e9dric", "C\u00e8dric", "Cedrick", "Cedrik", "Celal", "Celina", "Celvin", "Cem",
					"Cemal", "Cemil", "Cengiz", "Cetin", "Chantal", "Charles", "Charlie", "Charly", "Chiara", "Chris",
					"Christian", "Christiano", "Christof", "Christoph", "Christopher", "Christos", "Cihan", "Cinar", "Claas",
					"Clark", "Claudio", "Claudius", "Claus", "Claus-Dieter", "Claus-Peter", "Clemens", "Cochise", "Cole",
					"Colin", "Collin", "Collyn", "Conner", "Connor", "Conor", "Conrad", "Constantin", "Corbinian", "Cord",
					"Cornelius", "Corvin", "Cosimo", "Cosmo", "Crispin", "Curt", "Czeslaw", "D.", "Dacian", "Dagobert",
					"Damian", "Damien", "Damon", "Dan", "Dani", "Daniel", "Daniele", "Danil", "Danilo", "Danny", "Dante",
					"Dany", "Darian", "Dario", "Daris", "Darius", "Dariusz", "Darko", "Darren", "Dastin", "Dave", "David",
					"Davide", "Davin", "Davis", "Dawid", "Dean", "Dejan", "Delvin", "Demian", "Denis", "Deniz", "Dennis",
					"Denniz", "Denny", "Derek", "Detlef", "Detlev", "Deven", "Devid", "Devin", "Devon", "Devran", "Diedrich",
					"Diego", "Dierk", "Dieter", "Diethard", "Diethelm", "Diether", "Dietmar", "Dietrich", "Dimitri",
					"Dimitrios", "Dino", "Dion", "Dirk", "Ditmar", "Dittmar", "Django", "Dogan", "Domenic", "Domenico",
					"Domenik", "Dominic", "Dominik", "Dominique", "Don", "Donald", "Doni", "Donny", "Dorian", "Dragan", "Drago",
					"Duncan", "Dursun", "Dusan", "Dustin", "Dwayne", "Dylan", "Eberhard", "Eberhardt", "Eckard", "Eckart",
					"Eckehard", "Eckehardt", "Eckehart", "Eckhard", "Eckhardt", "Eckhart", "Eddi", "Eddy", "Edelbert", "Edgar",
					"Edin", "Ediz", "Edmund", "Eduard", "Eduardo", "Edward", "Edwin", "Efe", "Egbert", "Ege", "Eggert", "Egon",
					"Ehme", "Ehrenfried", "Ehrhard", "Eike", "Eitel", "Ekkehard", "Ekkehart", "Ekrem", "Eldin", "Elenko",
					"Elia", "Eliah", "Elian", "Eliano", "Elias", "Elija", "Elijah", "Elmar", "Elmedin", "Elroy", "Elvis",
					"Elyesa", "Emanuel", "Emil", "Emilian", "Emilio", "Emin", "Emir", "Emirhan", "Emmanuel", "Emmerich", "Emre",
					"Enes", "Engelbert", "Engin", "Enis", "Enno", "Enrico", "Enrique", "Ensar", "Enver", "Enzo", "Eoin", "Eray",
					"Ercan", "Erdal", "Erdem", "Erdogan", "Eren", "Erhard", "Erhardt", "Eric", "Erich", "Erik", "Erkan",
					"Ernest", "Ernst", "Ernst-August", "Ernst-Dieter", "Ernst-Otto", "Erol", "Erwin", "Esad", "Esteban",
					"Ethan", "Ethienne", "Etienne", "Etienne-Eliano", "Eugen", "Evan", "Evangelos", "Even", "Ewald", "Eymen",
					"Fabian", "Fabien", "Fabio", "Fabrice", "Fabrizio", "Falco", "Falk", "Falko", "Faris", "Faruk", "Fatih",
					"Fedor", "Felipe", "Felix", "Ferdi", "Ferdinand", "Ferenc", "Fernando", "Ferris", "Fidelio", "Fiete",
					"Filip", "Filipe", "Filippo", "Fin", "Finian", "Finlay", "Finley", "Finn", "Finnegan", "Finnley",
					"Finn-Luca", "Flavio", "Flemming", "Florentin", "Flori", "Florian", "Florin", "Flynn", "Folker", "Folkert",
					"Francesco", "Francis", "Francisco", "Franco", "Franjo", "Frank", "Franklin", "Frank-Michael",
					"Frank-Peter", "Franz", "Franz-Josef", "Franz-Peter", "Franz-Xaver", "Fred", "Freddy", "Frederic",
					"Frederick", "Frederik", "Fredi", "Fredo", "Fredrik", "Fredy", "Fridericus", "Friderikus", "Fridolin",
					"Friedbert", "Friedemann", "Frieder", "Friedhelm", "Friedhold", "Friedo", "Friedrich", "Friedrich-Karl",
					"Friedrich-Wilhelm", "Frithjof", "Fritz", "Furkan", "Fyn", "Fynn", "Fynn-Luca", "Fynn-Maurice", "Gabor",
					"Gabriel", "Gaetano", "Gage", "Gebhard", "Geert", "Georg", "George", "Georgios", "Gerald", "Gerard", "Gerd",
					"Gereon", "Gerfried", "Gerhard", "Gerhardt", "Gerhart", "German", "Gernot", "Gero", "Gerold", "Gerolf",
					"Gerome", "Gerrit", "Gert", "Gerwin", "Gian", "Gianluca", "Gideon", "Gil", "Gilbert", "Giles", "Gino",
					"Gionatan", "Giorgio", "Giovanni", "Gisbert", "Giuliano", "Giulio", "Giuseppe", "Glen", "Glenn", "Golo",
					"Goran", "Gordon", "Gottfried", "Gotthard", "Gotthilf", "Gotthold", "Gottlieb", "Gottlob", "G\u00f6tz",
					"Gregor", "Gregory", "Greta", "Grzegorz", "Guenter", "Guenther", "Guido", "Guiseppe", "Gunar", "Gundolf",
					"G\u00fcney", "Gunnar", "Gunter", "G\u00fcnter", "Gunther", "G\u00fcnther", "Guntram", "Gustav",
					"H.-Dieter", "Hadi", "Hagen", "Hajo", "Hakan", "Halil", "Hamza", "Hank", "Hannes", "Hanni", "Hanno",
					"Hanns", "Hans", "Hans-Adolf", "Hans-Albert", "Hans-Bernd", "Hans-Christian", "Hans-Detlef", "Hans-Dieter",
					"Hans-Dietrich", "Hans-Eberhard", "Hans-Erich", "Hans-Friedrich", "Hansgeorg", "Hans-Georg", "Hans-Gerd",
					"Hans-Gerhard", "Hans-G\u00fcnter", "Hans-G\u00fcnther", "Hans-H.", "Hans-Heinrich", "Hans-Helmut",
					"Hans-Henning", "Hans-Herbert", "Hans-Hermann", "Hans-Hinrich", "Hans-J.", "Hansjoachim", "Hans-Joachim",
					"Hans-Jochen", "Hansj\u00f6rg", "Hans-J\u00f6rg", "Hans-Josef", "Hansj\u00fcrgen", "Hans-J\u00fcrgen",
					"Hans-Karl", "Hans-Ludwig", "Hans-Martin", "Hans-Michael", "Hans-Otto", "Hanspeter", "Hans-Peter",
					"Hans-Rainer", "Hans-Rudolf", "Hans-Theo", "Hans-Ulrich", "Hans-Uwe", "Hans-Walter", "Hans-Werner",
					"Hans-Wilhelm", "Hans-Willi", "Hans-Wolfgang", "Harald", "Hardy", "Harm", "Harold", "Harri", "Harro",
					"Harry", "Hartmut", "Hartmuth", "Hartwig", "Harun", "Hasan", "Hassan", "Hasso", "Hauke", "Heiko", "Heimo",
					"Heiner", "Heinfried", "Heini", "Heino", "Heinrich", "Heinz", "Heinz-Dieter", "Heinz-Georg", "Heinz-Gerd",
					"Heinz-G\u00fcnter", "Heinz-G\u00fcnther", "Heinz-Joachim", "Heinz-Josef", "Heinz-J\u00fcrgen",
					"Heinz-Otto", "Heinz-Peter", "Heinz-Walter", "Heinz-Werner", "Heinz-Wilhelm", "Heinz-Willi", "Helfried",
					"Helge", "Hellmut", "Hellmuth", "Helmar", "Helmut", "Helmuth", "Hendrick", "Hendrik", "Henk", "Henner",
					"Hennes", "Henning", "Henri", "Henrick", "Henrik", "Henry", "Henryk", "Herbert", "Heribert", "Hermann",
					"Hermann-Josef", "Herrmann", "Herwig", "Hilmar", "Hinrich", "Holger", "Holm", "Horst", "Horst-Dieter",
					"Horst-G\u00fcnter", "Horst-Peter", "Hubert", "Hubertus", "Hugo", "H\u00fcseyin", "Hussein", "Ian",
					"Ibrahim", "Ignatz", "Ignaz", "Igor", "Ilay", "Ilhan", "Ilian", "Ilias", "Ilija", "Ilja", "Ilyas",
					"Immanuel", "Immo", "Imran", "Imre", "Ingbert", "Ingmar", "Ingo", "Ingolf", "Ioannis", "Isaak", "Isidor",
					"Ismael", "Ismail", "Ismet", "Istvan", "Ivan", "Iven", "Ivo", "Iwan", "Jacek", "Jack", "Jacob", "Jaden",
					"Jadon", "Jadon-Maiko", "Jaime", "Jake", "Jakob", "Jakub", "Jamain", "Jamal", "James", "Jamie", "Jamil",
					"Jamiro", "Jan", "Janeck", "Janek", "Janic", "Janick", "Janik", "Janis", "Janko", "Jan-Luca", "Jan-Lukas",
					"Jan-Malte", "Jann", "Janne", "Jannek", "Jannes", "Jannic", "Jannick", "Jan-Niclas", "Jannik", "Jan-Niklas",
					"Jannis", "Jann-Malte", "Janno", "Jano", "Jan-Ole", "Janos", "Janosch", "Jan-Paul", "Jan-Peter",
					"Jan-Philipp", "Janus", "Janusz", "Jared", "Jari", "Jarik", "Jarne", "Jarno", "Jaro", "Jaron", "Jaroslav",
					"Jaroslaw", "Jarrell", "Jascha", "Jason", "Jason-Pascal", "Jasper", "Jastin", "Jay", "Jayden", "Jayson",
					"Jean", "Jean-Luc", "Jean-Luca", "Jean-Pascal", "Jean-Paul", "Jean-Pierre", "Jeffrey", "Jendrick",
					"Jendrik", "Jens", "Jens-Peter", "Jens-Uwe", "Jeremi", "Jeremias", "Jeremie", "Jeremy", "Jermain",
					"Jermaine", "Jerome", "Jerzy", "Jesaja", "Jesko", "Jesper", "Jess", "Jesse", "Jessy", "Jil", "Jill", "Jim",
					"Jimi", "Jimmy", "Jiri", "Jo", "Joachim", "Joan", "Joao", "Jobst", "Jochem", "Jochen", "Joe", "Joel",
					"Joerg", "Joey", "Johan", "Johann", "Johannes", "John", "Johnathan", "Johnny", "Johny", "Jon", "Jona",
					"Jonah", "Jonas", "Jonatan", "Jonathan", "Jonne", "Jonny", "Jonte", "Joost", "Jordan", "Jordi", "J\u00f6rg",
					"Jorge", "J\u00f6rgen", "J\u00f6rg-Peter", "Joris", "J\u00f6rn", "Jos", "Josch", "Joscha", "Joschua",
					"Jose", "Jos\u00e9", "Josef", "Joseph", "Josh", "Joshua", "Josip", "Jost", "Josua", "Jovan", "Jozef",
					"Juan", "Juergen", "Jules", "Julian", "Julien", "Julio", "Julius", "Junis", "Jupp", "J\u00fcrgen", "Juri",
					"Jurij", "Justin", "Justus", "Kaan", "Kadir", "Kai", "Kai-Uwe", "Kalle", "Kalvin", "Kamil", "Karim", "Karl",
					"Karl-August", "Karl-Dieter", "Karl-Ernst", "Karlfried", "Karl-Friedrich", "Karl-Georg", "Karl-Hans",
					"Karl-Heinrich", "Karlheinz", "Karl-Heinz", "Karl-Hermann", "Karl-Josef", "Karl-J\u00fcrgen", "Karl-Ludwig",
					"Karlo", "Karl-Otto", "Karl-Peter", "Karl-Werner", "Karl-Wilhelm", "Karsten", "Kasimir", "Kaspar", "Kasper",
					"Kastulus", "Katharina", "Kay", "Kayra", "Kay-Uwe", "Kazim", "Keanu", "Keith", "Kelvin", "Kemal", "Ken",
					"Kenan", "Kenneth", "Kenny", "Keno", "Kerem", "Kerim", "Kevin", "Kian", "Kijelt-Thore", "Kilian", "Killian",
					"Kim", "Kimi", "Kirill", "Kiyan", "Kjell", "Klaas", "Klaus", "Klaus-D.", "Klaus-Dieter",
					"Klaus-G\u00fcnter", "Klaus-J\u00fcrgen", "Klaus-Michael", "Klaus-Peter", "Klaus-Ulrich", "Klaus-Werner",
					"Klemens", "Knud", "Knut", "Kolja", "Konrad", "Konstantin", "Konstantinos", "Koray", "Korbinian",
					"Kornelius", "Kris", "Kristian", "Krzysztof", "Kunibert", "Kuno", "Kurt", "Kuzey", "Kyle", "Ladislaus",
					"Lafan", "Lambert", "Lara", "Lars", "Lasse", "Laszlo", "Laurence", "Laurens", "Laurent", "Laurenz",
					"Laurids", "Laurin", "Laurin-Luis", "Lauritz", "Lauro", "Lea", "Lean", "Leander", "Leandro", "Leano",
					"Leart", "Ledion", "Lee", "Leevi", "Legolas", "Leif", "Leland", "Len", "Lena", "Lenn", "Lennard", "Lennart",
					"Lennert", "Lenni", "Lennis", "Lennon", "Lennox", "Lenny", "Lenox", "Leo", "L\u00e9o", "Leon", "L\u00e9on",
					"Leonard", "Leonardo", "Leonas", "Leonhard", "Leonid", "Leonidas", "Leonie", "Leopold", "Leroy", "Leszek",
					"Levent", "Levi", "Levin", "Lewin", "Lewis", "Liam", "Lian", "Lias", "Lino", "Linus", "Lio", "Lion",
					"Lionel", "Logan", "Lorenz", "Lorenzo", "Lorik", "Lorin", "Loris", "Lothar", "Louis", "Luan", "Luc", "Luca",
					"Lucas", "Lucca", "Lucian", "Luciano", "Lucien", "Lucius", "Ludger", "Ludwig", "Luigi", "Luis", "Luiz",
					"Luk", "Luka", "Lukas", "Luke", "Lutz", "Luuk", "Lyon", "Lysander", "Maarten", "Maddox", "Mads", "Mael",
					"Ma\u00ebl", "Magnus", "Mahmoud", "Mahmut", "Maik", "Maiko", "Mailo", "Maksim", "Malakai", "Malek", "Malik",
					"Malte", "Malvin", "Manfred", "Manuel", "Marc", "Marcel", "Marcell", "Marcello", "Marcellus", "Marco",
					"Marcus", "Marek", "Marian", "Marie", "Marijan", "Marin", "Mario", "Maris", "Marius", "Mariusz", "Mark",
					"Marko", "Markus", "Marley", "Marlin", "Marlo", "Marlon", "Marten", "Martin", "Martino", "Marvin", "Marwin",
					"Mason", "Massimiliano", "Massimo", "Mateo", "Matheo", "Mathew", "Mathias", "Mathieu", "Mathis", "Matis",
					"Mato", "Mats", "Matt", "Matteo", "Mattes", "Matth\u00e4us", "Matthes", "Matthew", "Matthias", "Matthis",
					"Matti", "Mattia", "Mattias", "Mattis", "Matz", "Matze", "Maurice", "Mauricio", "Maurizio", "Maverick",
					"Max", "Maxi", "Maxim", "Maxime", "Maximilan", "Maximilian", "Maximillian", "Maximo", "Maximus", "Maxwell",
					"Mehdi", "Mehmet", "Meik", "Meiko", "Meinhard", "Meinolf", "Meinrad", "Melf", "Melih", "Melvin", "Mendel",
					"Merlin", "Mert", "Merten", "Mesut", "Mete", "Metin", "Mia", "Micha", "Michael", "Michail", "Michel",
					"Michele", "Michelle", "Michi", "Mick", "Miguel", "Mijo", "Mika", "Mikail", "Mike", "Mikey", "Mikhail",
					"Mikka", "Miklas", "Miko", "Milan", "Miles", "Milian", "Milo", "Milos", "Milow", "Minko", "Mio", "Miodrag",
					"Mirac", "Miran", "Mirco", "Mirko", "Miro", "Miron", "Miroslav", "Miroslaw", "Mischa", "Mohamed",
					"Mohammad", "Mohammed", "Momme", "Morice", "Moritz", "Moriz", "Morris", "Morten", "Mourice", "Muhammad",
					"Muharrem", "Murat", "Musa", "Mustafa", "Muzaffer", "Nabil", "Nando", "Nathan", "Nathanael", "Nathaniel",
					"Necati", "Neil", "Nelio", "Nelson", "Nemo", "Neo", "Neven", "Nevio", "Nic", "Nicholas", "Nick", "Nicky",
					"Niclas", "Nico", "Nicola", "Nicolai", "Nicolaj", "Nicolas", "Nicolaus", "Nico-Pascal", "Niels", "Nik",
					"Nikita", "Niklas", "Niko", "Nikola", "Nikolai", "Nikolaj", "Nikolaos", "Nikolas", "Nikolaus", "Nils",
					"Nino", "Noa", "Noah", "Noam", "No\u00e9", "Noel", "Norbert", "Norman", "Norwin", "Nuno", "Nurettin",
					"Nuri", "Odin", "Oke", "Olaf", "Ole", "Oliver", "Olivier", "Omar", "\u00d6mer", "Onur", "Orell", "Orhan",
					"Orlando", "Ortwin", "Oscar", "Oskar", "Osman", "Oswald", "Oswin", "Otfried", "Othmar", "Otmar", "Ottfried",
					"Ottmar", "Otto", "Ottokar", "Ottomar", "Owen", "Pablo", "Paco", "Paolo", "Paris", "Pascal", "Pascale",
					"Pasqual", "Pasquale", "Patric", "Patrice", "Patrick", "Patrik", "Paul", "Paul-Ferdinand", "Paul-Gerhard",
					"Paul-Heinz", "Paulo", "Pavel", "Pawel", "Pedro", "Peer", "Pekka", "Pepe", "Per", "Pero", "Petar", "Peter",
					"Peter-Michael", "Petrick", "Petros", "Pharrell", "Phil", "Phileas", "Philip", "Philipp", "Philippe",
					"Phillip", "Phillipp", "Philo", "Phoenix", "Pierre", "Piet", "Pietro", "Piotr", "Pirmin", "Pius", "Quentin",
					"Quinn", "Quirin", "Rafael", "Raffael", "Raik", "Raimund", "Rainer", "Ralf", "Ralf-Dieter", "Ralf-Peter",
					"Ralph", "Ramazan", "Ramon", "Ram\u00f3n", "Randolf", "Randy", "Raoul", "Raphael", "Rasmus", "Raul",
					"Ra\u00fal", "Raven", "Ray", "Rayan", "Rayen", "Rayk", "Raymond", "Raymund", "Recep", "Reginald", "Reimar",
					"Reimer", "Reimund", "Reinald", "Reiner", "Reinhard", "Reinhardt", "Reinhart", "Reinhold", "Remo", "Renato",
					"Rene", "Ren\u00e9", "Ren\u00e8", "Rene\u00b4", "Reza", "Ricardo", "Riccardo", "Ricco", "Richard", "Richi",
					"Richy", "Rick", "Rico", "Rigo", "Rigolf", "Riza", "Rob", "Robbi", "Robbin", "Robby", "Robert", "Roberto",
					"Robin", "Rocco", "Rochus", "Roderich", "Roger", "Roland", "Rolf", "Rolf-Dieter", "Rolf-Peter", "Roman",
					"Romeo", "Romuald", "Ron", "Ronald", "Ronny", "Roque", "Rouven", "Roy", "Ruben", "Rudi", "R\u00fcdiger",
					"Rudolf", "Rudolph", "Rufus", "Rune", "Rupert", "Ruud", "R\u00fczgar", "Ryan", "Ryszard", "Saban", "Sabri",
					"Sahin", "Said", "Salih", "Salvatore", "Sam", "Samet", "Sami", "Samir", "Sammy", "Samuel", "Samuele",
					"Samy", "Sander", "Sandor", "Sandro", "Santiago", "Santino", "Sascha", "Sasha", "Sava", "Scott", "Sean",
					"Sebastian", "Sebastiano", "Sedat", "Sedrik", "Selim", "Semi", "Semih", "Senol", "Sepp", "Sercan", "Serge",
					"Sergei", "Sergej", "Sergio", "Serhat", "Serkan", "Seth", "Severin", "Shane", "Shawn", "Sidney", "Siegbert",
					"Siegfried", "Sieghard", "Siegmar", "Siegmund", "Siegward", "Sigfried", "Sigismund", "Sigmar", "Sigmund",
					"Sigurd", "Silas", "Silvan", "Silvester", "Silvio", "Simeon", "Simon", "Sinan", "Sirac", "Sirius",
					"Skander", "Sky", "Slavko", "Slawomir", "Slobodan", "Soeren", "Soma", "S\u00f6nke", "Sophie", "S\u00f6ren",
					"Spike", "Stan", "Stanislaus", "Stanislav", "Stanislaw", "Stanley", "Stavros", "Stefan", "Stefano",
					"Steffen", "Stephan", "Stephen", "Steve", "Steven", "Stian", "Stjepan", "Stuart", "S\u00fckr\u00fc",
					"S\u00fcleyman", "Sullivan", "Sven", "Swen", "Sydney", "Sylvester", "Sylvio", "Tadeusz", "Taha", "Tailor",
					"Takumi", "Tamino", "Tamme", "Tammo", "Tamo", "Tarek", "Tarik", "Taro", "Tassilo", "Taylan", "Tayler",
					"Taylor", "Teo", "Thadd\u00e4us", "Theo", "Theobald", "Theodor", "Theodoros", "Thierry", "Thies", "Thilo",
					"Thomas", "Thoralf", "Thorben", "Thore", "Thorge", "Thorolf", "Thorsten", "Tiago", "Tibor", "Tijark-Thore",
					"Til", "Till", "Tillmann", "Tilman", "Tilmann", "Tilo", "Tim", "Tim-Luca", "Timm", "Timmy", "Timo", "Timon",
					"Timothy", "Timur", "Tino", "Titus", "Tizian", "Tiziano", "Tjaart", "Tjalf", "Tjard", "Tjark", "Tjorben",
					"Tjorven", "Tobi", "Tobias", "Toby", "Tom", "Tomas", "Tomasz", "Tomislav", "Tommy", "Toni", "Tony",
					"Toprak", "Toralf", "Torben", "Tore", "Torge", "Torsten", "Traugott", "Tristan", "Tugra", "Tyler", "Tylor",
					"Tyrese", "Tyron", "Tyson", "Udo", "Ulf", "Uli", "Ullrich", "Ulrich", "Umut", "Urban", "Urs", "Utku", "Utz",
					"Uwe", "Vadim", "Valentin", "Valentino", "Valerij", "Valerio", "Valmont", "Vassilios", "Veit", "Veli",
					"Vico", "Victor", "Viktor", "Ville", "Vin", "Vince", "Vincent", "Vincenz", "Vincenzo", "Vinko", "Vinzent",
					"Vinzenz", "Vitali", "Vito", "Vittorio", "Vitus", "Vladimir", "Vlado", "Volker", "Volkhard", "Volkmar",
					"Wadim", "Waldemar", "Walfried", "Walter", "Walther", "Wayne", "Wenzel", "Werner", "Wieland", "Wieslaw",
					"Wigbert", "Wilfried", "Wilhelm", "Willem", "Willfried", "Willi", "William", "Willibald", "Willibert",
					"Willy", "Winfried", "Witold", "Wladimir", "Wojciech", "Woldemar", "Wolf", "Wolf-Dieter", "Wolf-Dietrich",
					"Wolfgang", "Wolfhard", "Wolfram", "Wolf-R\u00fcdiger", "Wulf", "Xander", "Xaver", "Xavier", "Yan", "Yanic",
					"Yanick", "Yanik", "Yanis", "Yann", "Yannek", "Yannic", "Yannick", "Yannik", "Yannis", "Yasin", "Yassin",
					"Yigit", "Yilmaz", "Yonah", "Yoram", "Yorrick", "Younes", "Youri", "Youssef", "Yunus", "Yusuf", "Yven",
					"Yves", "Zac", "Zacharias", "Zachary", "Zbigniew", "Zdravko", "Zeki", "Zeljko", "Zen", "Zenon", "Zlatko",
					"Zoltan", "Zoran", "Luzifer", "Adolph", "Brad", "Rajko", "Burkhart", "Rubens", "Petrus", "Enriko",
					"Gabriel", "Oli", "Olli", "Tullio", "Jean", "Jean-Claude", "Guy", "Archus", "Ed", "Greg", "Vincente",
					"Karel", "Billy", "Bill", "Will", "Dominick", "Jacques", "Bob", "Bobby", "Tommi", "Ilan", "Elon", "Larry",
					"Lennardt", "Mickey", "Micki", "Micky", "Gernulf", "Slatko", "Sladko", "Slatan", "Harvey", "Bart", "Bartl",
					"Hias", "Seppl", "Seppi", "C\u00e4sar", "Z\u00e4sar", "Jesus", "Josue", "Franky", "Franki", "Marshall",
					"Andr\u00e8", "Eugene", "Kane", "Rapune", "Mikael", "Stieg", "Bertolt", "Bertoldt", "Bertholt", "Bertholdt",
					"Aki", "Armando", "Willybald", "Bonifaz", "Bonifatz", "Herv\u00e9", "Herv\u00e8", "Herve", "Jan-Josef",
					"Jan-Joseph", "Harrald", "Harrold", "Hary", "Danylo", "Homer", "Humphrey", "Humphry", "Cary", "Falc",
					"Falk", "Federico", "Butch", "Furio", "Maxl", "Ricky", "Athanasius", "Leonhart", "Leonhardt", "Ramos",
					"Germaine", "Gregorius", "Lennie", "Guillermo", "Ike", "Jerry", "Jerry", "Jerrie", "Joschi", "Joshi",
					"Ronnie", "Gary", "Kyros", "Kurosch", "Rodrigo", "Gustavo", "Gael", "Lenz", "Janosh", "Janosz", "Flip",
					"Flipp", "Blazej", "Brett", "Bret", "Dinko", "Deej", "Rex", "Steph", "Rukmal", "Emile", "Alexandr", "Blair",
					"Standford", "Trey", "Douglas", "Armond", "Mennan", "Napoleon", "Claude", "Woody", "Gr\u00e9gory",
					"Antoine", "Yohan", "Andrij", "Zach", "Riley", "Vicco", "Doron", "Elyas", "Harley", "Balasz", "Bartosz",
					"Frasier", "Harrison", "Clancy", "Stan", "Sten", "Stipe", "Amos", "Saverio", "Tommaso", "Tomaso", "Jeff",
					"Jeffry", "Raja", "G\u00e9rad", "Gerad", "St\u00e9phan", "Isaiah", "Adrien", "Jaume", "Barnaby", "Barnabi",
					"G\u00fczin", "Ayinde", "Casey", "Joaquin", "Marty", "Dodi", "Grant", "Blake", "Adnan", "Helmfried",
					"Frohmund", "Lester", "Stippi", "Cony", "Koni", "Kony", "Cory", "Trayvon", "Herb", "Herbi", "Herby",
					"Thando", "Tando", "Lui", "Liu", "Suhe", "Hubi", "Huby", "Sigi", "Siggi", "Kasi", "Kasy", "Casi", "Reini",
					"Reiny", "Howie", "Howy", "Marki", "Marky", "Cengis", "Batu", "Fanilo", "Joschka", "Rasso", "Wendel", "Wum",
					"Vigo", "Viggo", "Zeno", "Safi", "Naldo", "Jodokus", "Rainald", "Reinold", "Rainhold", "Rainold", "Berti",
					"Bertl", "Berto", "Val", "Arnolf", "Arni", "Arny", "Aldous", "Jostein", "Gesualdo", "Tahar", "Thiago",
					"Pep", "Hugh", "Myamoto", "Tzimon", "Anis", "Huberto", "Benoit", "Blasius", "Wiggerl", "Slavoj", "Pat",
					"Hinnerk", "Hinnerck", "Wotan", "Wilke", "Hanns-Peter", "Hanns-Georg", "Pepino", "Jacques-Marie", "Iann",
					"Franziskus", "Archibald", "Archi", "Raffael", "Rafaell", "Raphaell", "Mitch", "Gus", "Gustl", "Zack",
					"Javier", "Ranga", "Ezzat", "Zal", "Tal", "Siegemund", "Cormac", "Ridley", "Semino", "Ekkehardt",
					"Eckehardt", "Denys", "Ezechiel", "Charli", "Cyrus", "Cyril", "Cyrill", "Kyril", "Kyrill", "Rudl", "Deljan",
					"Delian", "Rossen", "Coby", "Seljun", "Terry", "Alphons", "Alphonso", "Aloisius", "J\u00e9rome", "Boaz",
					"Bradley", "Morgan", "Barack", "Ricki", "Thor", "Godehard", "Godehardt", "Godehart", "Eddie", "Matek",
					"Tankred", "Kristof", "Cashius", "Eufemiano", "Jef", "Georgie", "Schorsch", "B\u00fclent", "Hal", "Ari",
					"Maciej", "Malcolm", "Mitchell", "Franck", "Josep", "Garth", "Antonis", "Jan-Christoph", "Jan-Christof",
					"Rasul", "Sayed", "Egor", "Ulric", "Berni", "Bernie", "Barry", "Truman", "Mel", "Luk", "Luggi", "Sylvain",
					"Gero", "Memet", "Ludolph", "Ludolf", "Lupo", "Gore", "Chad", "Luiso", "F\u00e9odor", "Koldo", "Hektor",
					"H\u00e9ctor", "\u00d3scar", "Rub\u00e9n", "Joaqu\u00edn", "\u00c1lvaro", "Virgilio", "Jos\u00e9",
					"Antonin", "Baptiste", "Arnie", "Armie", "Gore", "Al", "Nikos", "Orson", "Randal", "Randall", "Erasmus",
					"Tonio", "Dwight", "Joaquim", "Stelios", "Dimitris", "Craig", "Gavin", "Lawrence", "Anderl", "Javi",
					"Frank-Walter", "Franze", "Umberto", "Neill", "Jep", "Kirk", "Feliciano", "Vedat", "Stephane",
					"St\u00e9phane", "Jean-St\u00e9phane", "Jean-Martin", "Z\u00fcli", "Lukasz", "Doug", "Gene", "Kerri",
					"Knox", "Lane", "Murray", "Rod", "Spud", "Theodore", "Wes", "Zachariah", "Usain", "H\u00e9rv\u00e9",
					"Jean-Marc", "Fietje", "Clive", "Wim", "Georges", "Ladislav", "Alfie", "Christophe", "Teodor", "Ion",
					"Vlad", "Vlad-Christian", "Anthon", "Ludek", "Branimir", "Boian", "Bojan", "Bohumil", "Erman", "Josecho",
					"Dmitry", "Dimitry", "Franko", "Mart\u00edn", "Sebast\u00edan", "Aren", "Arien", "Bastien", "Oto",
					"Aleksey", "Aronchuk", "Hamid", "Natko", "Nadko", "Migel", "Syd", "Johnnie", "Domeniko", "Rokko", "Manni",
					"Manne", "Ted", "Fr\u00e9d\u00e9ric", "Hayao", "Tinto", "Gareth", "Kad", "Sergey", "Benedetto", "Miosch",
					"Simmerl", "Martinerl", "Cale", "Meik", "Mihau", "Fabi", "Faby", "Bernardo", "Gianfranco", "Benedictus",
					"Benedicto", "Piero", "Lajolo", "Themis", "Allen", "Razvan", "Maurus", "Radu", "Rade", "Vicenze", "Kent",
					"Melvil", "Salomon", "Solomon", "Arnaud", "Clas", "\u00d6mer", "Istv\u00e1n", "Isaac", "Cesar",
					"C\u00e9sar", "Cesare", "C\u00e9sare", "Jevegni", "Jevgenij", "Jevgenijus", "Jevgenius", "Mogli",
					"Rasputin", "Jean-Louis", "G\u00fcnner", "\u00c9ric", "Jango", "Oliviero", "Vazgan", "Anwar", "Yussef",
					"Guillaume", "Walt", "Cristof", "Cristoph", "Cristian", "Jockel", "Jokel", "Mezut", "Guglielmo", "Guiliano",
					"Matija", "Lars-Olaf", "Clarens", "Fritjof", "Santiago", "Elliot", "Elliott", "Eliot", "Vassilev", "Karol",
					"Didi", "Didier", "Jean-Marie", "Hannibal", "Anders", "Hasnat", "Katcho", "Cherno", "Merab", "R\u00f3bert",
					"Frank-Rainer", "Frank-Reiner", "Tarcisio", "Paul-Julien", "Woodrow", "Ashley", "Dick", "Ennio", "Irving",
					"Giorgi", "Souleymane", "Niccolo", "Niccol\u00f3", "Siim", "Elio", "Castulus", "Rigobert", "Samu", "Asghar",
					"Yuval", "Winston", "Lupus", "Bartosch", "Matthijs", "Erec", "Medappa", "Medi", "Stephano", "Joss", "Chuck",
					"Ivano", "Moshe", "Algirdas", "Ludovico", "Ludoviko", "Mariano", "Bora", "Boran", "Lucky", "Isidro",
					"Endrik", "Ekki", "Ecki", "Ashkan", "Tom\u00e1s", "Edouard", "Dickie", "Antej", "Warren", "Jaschko",
					"Tomer", "Tofan", "Fahri", "Chrissie", "C\u00edcero", "Derik", "Deric", "Derec", "Dereck", "Howard",
					"Terrence", "Ernie", "Wast", "Wastl", "Bal\u00e1zs", "Balazs", "J\u00f3szef", "Joszef", "Yasen", "Kamiran",
					"Stepan", "Lazlo", "S\u00e9bastian", "Giancarlo", "Romain", "Stellan", "Farooq", "Wiktor", "Wictor",
					"Evgeny", "Evgeni", "Dror", "Suso", "Misel", "Ulu", "Attilio", "Beppe", "Itaj", "Itay", "Teddy", "Rakesh",
					"Alexandridis", "Radek", "Travis", "Josiah", "Corey", "Aitezaz", "Mudassar", "Ariel", "Novak", "Russel",
					"Arnoldo", "Cristiano", "Rosario", "Kiefer", "Renny", "Vangelis", "Henok", "Barkhad", "Pier", "Garry",
					"Stewart", "Alden", "Jonesy", "Herbie", "Angelino", "Mitty", "Scotty", "Scottie", "Abe", "Nazif", "Burt",
					"Heinzpeter", "Sergiu", "Vaughn", "Witali", "Cicero", "Aiman", "Arseni", "Arsenij", "Sergi", "Sergiu",
					"Markan", "Milen", "G\u00e9rard", "Gal", "\u00d6zg\u00fcr", "Alexs", "Idris", "J\u00e9r\u00e9mie",
					"Noriaki", "Ryo", "Tadashi", "Xavr", "Mihai", "V\u00e1clav", "Vaclav", "Babak", "Barbu", "Ali-Asghar",
					"Corneliuv", "Calin", "Nader", "Ellar", "Satya", "Peyman", "Mahmood", "Mazher", "Thorold", "Delbert",
					"Mikl\u00f3s", "Vicente", "Dariush", "Cenk", "Rand", "Olly", "Tod", "Todd", "Nate", "Gorg", "Gorge",
					"Moris", "Billey", "Tomass", "Chiwetel", "Ford", "Epps", "Jos\u00e9-Manuel", "Rodolphe", "Rudolphe",
					"Sabin", "Dimitar", "Garrett", "Garret", "Beau", "Oren", "Remy", "Eugenio", "Yoweri", "Tahar", "Silvain",
					"Gerry", "Mikkel", "Nathi", "Fern\u00e1ndez", "Bobbi", "Pack", "Claudiu", "Beauregard", "Dominikus",
					"Dominicus", "Domenikus", "Domenicus", "Amancio", "Sheldon", "Wang", "Winnie", "Lawrence", "Wolfi",
					"Wolferl", "Karolos", "Joko", "Jockl", "Alman", "Petrin", "Hasimo", "Budjevac", "Svetoslav", "Svetoslaw",
					"Wojtek", "Meto", "Stalovic", "Klaudio", "Campbell", "Yahya", "Edy", "Maurizius", "Vladi", "Vlady", "Sergy",
					"Mokena", "Itamar", "Tomi", "Sonny", "Waleri", "Fons", "Fonsi", "Athanassios", "Talal", "Gustave", "Dmitri",
					"Adolfo", "Oleg", "Arsen", "Christoff", "Jorgo", "Ilkay", "Jesco", "Gennadi", "Lyew", "Lyev", "Trajan",
					"Nicolae", "Cheng", "Jewgeni", "Jevgeni", "Khaled", "Abdellatif", "Hanns-Werner", "Hanns-Dieter", "Alto",
					"Pjotr", "Nemanja", "Gerrie", "Omir", "Oleksandr", "Olexandr", "Alvis", "Reginald", "Garrelt", "Lance",
					"Lancelot", "Lanzelot", "Alecsander", "Piscine", "Suraj", "Barnabas", "Barnaba", "Bertrand", "Mihaly",
					"Kermit", "Seban", "Jurek", "Sardar", "Amer", "Kassim", "Mano", "Milad", "Rabih", "Rodi", "Sigismondo",
					"Mate", "Efrem", "Kajetan", "Cajetan", "Torbe", "Predrag", "Erg\u00fcn", "Vasko", "Vasco", "Walid",
					"Jacque", "Ihor", "Harshit", "Ernesto", "Lyubomir", "Alonzo", "Cornell", "Ilker", "Coleman", "Fjodor",
					"Clifford", "Melchior", "Lisandro", "Adamou", "Nigel", "Sebastiao", "Antoine-Olivier", "Andr", "Teymur",
					"Seymour", "Ferfried", "Petro", "Karlis", "Gilles", "G\u00e1bor", "Chuka", "Gaston", "Steeve", "Andros",
					"Nursultan", "Jogi", "Cornelis", "Hou", "Mani", "Falk", "Daryn", "Derick", "Derrick", "Derrek", "Roneel",
					"Ronil", "Wu", "Nori", "Dipendra", "Deependra", "Hossein", "Andon", "Todor", "Tuomas", "Atanas", "Tonislav",
					"Tonislaw", "Carel", "Marcin", "Honinbo", "Omer", "Rems", "Junsei", "Vernon", "Reiulf", "Gopinath",
					"Manolis", "Yiorgos", "Yorgos", "Tudor", "Kostas", "Costas", "Thanos", "Nikos", "Frixos", "Konstadinos",
					"Skhodran", "Othello", "Driss", "Simone", "Dar\u00edo", "Dar\u00edus", "Arun", "Zima", "Klas", "Nishad",
					"Peeter", "Selman", "Sandeep", "Ansel", "Augustus", "Qusai", "Alvin", "Arturo", "Vinnie", "Aktham", "Azif",
					"Taqi", "Atta", "Istv\u00e1n", "Georginio", "Giliano", "Danijel", "Iker", "Giovane", "Giovani",
					"Di\u00e1rio", "F\u00e1bio", "Dries", "Sofiane", "Geoff", "Donio", "Boril", "Borivoj", "Atanas", "Tue",
					"Iker", "Ivica", "Gianluigi", "Teofilo", "Ambroz", "Spiridon", "Vasile", "Vasilev", "Vasilew", "Vojislav",
					"Vojislaw", "Aminu", "Blaise", "Mathiew", "Matthiew", "Blerim", "Boyko", "Plamen", "Achmet", "Sreejith",
					"Eshan", "Lionel", "Lionell", "Akwasi", "Sulley", "Suleyman", "Suleymann", "S\u00fcleymann", "Matyas",
					"Clint", "Silvestre", "Mios", "Wesley", "Klas", "Klaas-Jan", "Pieter", "Graham", "Deandre", "Branislav",
					"Branislaw", "Alcides", "Plamen", "Tswetlin", "Ignacio", "Ignazio", "Klas-Jan", "Klaas-Jan", "Jan-Klas",
					"Jan-Klaas", "Mitja", "Mladen", "Joep", "G\u00e1bor", "P\u00e9ter", "Ervin", "G\u00e1sp\u00e1r", "Gergeli",
					"Rikard", "M\u00e1rton", "Kertai", "Meshach", "R\u00f3mulo", "Nacer", "Gad", "Jamel", "Pawlo", "Pavlo",
					"Vitor", "Layne", "Francesco", "Val\u00e9rien", "Raschid", "Bixente", "Luic", "Mamadou", "Galvao",
					"Hern\u00e1n", "Herminio", "Leopoldo", "Ez\u00e9chiel", "Ezequiel", "Ez\u00e9quiel", "Gonzalo", "Eden",
					"B\u00f3as", "Majid", "Dvir", "Finbar", "Vin\u00edcius", "Othon", "Ot\u00e1vio", "Isa\u00edas", "Matheus",
					"Josu\u00e9", "Pedrao", "Caio", "Mois\u00e9s", "Novak", "Yngve", "Valdemar", "Lei", "Jordy", "Maxim",
					"Daley", "Regis", "Alvaro", "Khalil", "Jeshua", "Piter", "Thomasin", "Tommaso", "Alexey", "Ivanovich",
					"Dirky", "Fuad", "Krystof", "Christophorus", "Walerij", "Yasuo", "Kweku", "Arben", "Tufan", "Hany", "Alcee",
					"Hadar", "Pyotr", "Zsolt", "Marque", "Liudmil", "Lyben", "Alek", "Kaley", "Luchino", "Csongor", "Liubo",
					"Anri", "Boreto", "Amin", "Diren", "Vishnu", "Gleb", "Aram", "Ayrton", "Shmuel", "Bartolin", "Stoyan",
					"Kees", "Jerad", "Jonny", "Lav", "Fernand", "Yaobin", "Eran", "Gedeon", "Chris-Oliver", "Samer", "Bariki",
					"Marin", "Andrij", "Wojtek", "Sefik", "Swatislaw", "Swatislav", "Luki", "Trayvon", "Vural", "Ingbert",
					"Arsenij", "Arpad", "Shinzo", "Rajendra", "Kamill", "Jabbar", "Arias", "Lyall", "Bahzad", "Munir", "Izhak",
					"Orkun", "Sinan", "Sanjay", "Amaury", "Nicol\u00e1s", "Cottrell", "Wendelin", "Wendelinus", "Nikkie",
					"Manish", "Siem", "Mutethia", "Raban", "Raed", "Kaan", "Xherdan", "Rayd", "Pierre-Olivier", "Rosh",
					"Nurhan", "B\u00e9la", "Benoit", "Arsene", "Xabier", "Xabi", "Brendan", "Sol", "Ashya", "Joji", "Dilhan",
					"Rayon", "Wladimirowitsch", "Wladyslaw", "Vladyslav", "Gregory-Dave", "Telim", "Elidjon", "Ignace", "Pino",
					"Dimo", "Donis", "Jiro", "Tatsuo", "Isao", "Oury", "Eimann", "Winand", "Jad", "Simonas", "Ikechi", "Rory",
					"Kofi", "Amal", "Kristinn", "Shiraz", "Andrian", "Sigurdur", "Rand", "Lew", "Zygmunt", "Kei", "Ingi",
					"Zlatan", "Uberto", "Heitor", "Ramzi", "Fredric", "Fredrick", "Adonis", "Dom", "Agustin", "Sofian", "Varun",
					"Aymard", "Sven-Christian", "Avi", "Efraim", "Ephraim", "Olle", "P\u00e4r", "Haley", "Issa", "Trevor",
					"Tranquillo", "Israel", "Alon", "Saar", "Max\u00e8ne", "Meteo", "Jesua", "Jesue", "Tove", "Bautista",
					"J\u00fcrn", "Jacobus", "Judd", "Brent", "Tetsuji", "Sanchir", "Tamay", "Narendra", "Pranab", "Rodja",
					"Valtteri", "Mikko", "Roderich", "Petr", "Jarmo", "Tavis", "Jouko", "Benicio", "Benico", "Nathanial",
					"Kjell", "Siegwart", "Thorwald", "Olrk", "Olec", "Kegham", "Kegam", "Emmanuil", "Akiva", "Caty", "Keshav",
					"Sebi", "Wigald", "Zdenek", "Erhan", "Mehrzad", "Daniil", "Xherdan", "Wiedeke", "Chadwick", "Donato",
					"Wichart", "Oles", "Oleh", "A\u00e9cio", "Aecio", "Ijoma", "Jesu\u00edta", "Jesuita", "K\u00f6ksal",
					"Murathan", "Ertan", "Alechan", "Argyris", "Carschten", "Chan-wook", "Min-sik", "Aldan", "Gammy", "Mikis",
					"Kailash", "Jyrki", "Jantje", "Geir", "Tate", "Kaan", "Yasin", "Tiemo", "Arkadiusz", "Milcho", "Faust",
					"Valer", "Sandijs", "Steen", "Jesaja", "Mildon", "Darek", "Dareck", "Pharell", "Salar", "Brin", "Obiora",
					"Shiv", "Abderrahmane", "Irving", "Ishu", "Senzo", "Erhat", "Chalmers", "Domingo", "Jonthue", "Lisandro",
					"Baris", "Dar\u00edo", "Asher", "Espen", "Davi", "Esmail", "Mort", "Viswanathan", "Antti", "Nanni", "Recep",
					"Vedran", "Elon", "Korn\u00e9l", "Ne\u0161ko", "Nesko", "Yogan", "Avi", "Colton", "Arthus", "Artus",
					"Shiar", "Kristofer", "Mahmut", "Andr\u00e9s", "Iv\u00e1n", "Jayro", "Reuel", "Ghafoor", "Reda", "Jeb",
					"Don-Oliver", "Ansel", "Nando", "Oren", "Landon", "Arif", "Tav", "Jitzchak", "Piero", "Johal", "Zuher",
					"Fynn", "Bennet", "Neriah", "Min-Oh", "Sanel", "Lanu", "Tamino", "Hagai", "Duco", "Diren", "Ekin", "Omri",
					"Mehran", "Jeroen", "Koldo", "Mariano", "Ervin", "G\u00e1sp\u00e1r", "Gaspar", "Gergely", "Reruhi",
					"Matjaz", "Anze", "Ishan", "Jarvis", "Tariq", "Sevim", "Fion", "Erno", "Nuri", "Errol", "Erroll", "Pervez",
					"Worawi", "Abderrahmane", "Aurelio", "Patrice", "Kondwani", "Kwanele", "Gilberti", "Geerd", "Dietger",
					"Ewangelos", "Hemanshu", "Stedman", "Mirek", "Thorne", "Moncef", "Max-Milan", "Neo", "Edvard", "Jakobus",
					"Rebin", "Menno", "Cengiz", "Adalberto", "Giorgos", "Zavier", "Ranveer", "Jaime", "Pierre-Emile", "Carroll",
					"Panos", "Giannis", "Clay", "Iulian", "Evo", "Shahak", "Ch\u00e9rif", "Anjem", "Amedy", "Anastazja",
					"Tracee", "Keren", "Joann", "Lassana", "Dragasakis", "Chandra", "Guilhad", "Lon", "Beno\u00eet", "Claes",
					"Rezwan", "Kamal", "Ubay", "Cuthbert", "Shaun", "Nusu", "Joaqu\u00edn", "Prodromos", "Avigdor", "Anestis",
					"Dorian", "Borna", "Matei", "Kehinde", "Ionut", "Orto", "Aningaaq", "Ivajlo", "Lu\u00eds", "Mergim",
					"Machmoud", "Peppo", "Pepo", "Gordian", "Newt", "Anatole", "Jatinder", "Sim\u00f3n", "Adair", "Augustine",
					"Lefteris", "Alekos", "Hogan", "Nuccio", "Fanis", "Peyton", "Panagiotis", "Jyrki", "Channing", "Slawa",
					"Farhad", "Yves-Alexandre", "Thanh", "Denholm", "Jed", "Raif", "Margaritis", "Alexx", "Hasnain", "Brien",
					"Drahomir", "Ayoub", "Farid", "Jean-Gabriel", "Numan", "Rowan", "Patricio", "Patrizio", "Moshe", "Doron",
					"Jeppe", "Sturla", "\u010cedomir", "Cedomir", "Haris", "Panagiotis", "Sebasti\u00e1n", "Kamaljit", "Yinnon",
					"Oriza", "Ondrej", "Valdis", "Jafar", "Kristoffer", "Prokopis", "Ter", "Hleb", "Gavriil", "Alekos",
					"Zarina", "Gregorio", "G\u00fcrsoy", "Jarek", "\u015eener", "Sener", "Yavuz", "Iordanes", "Constantino",
					"Konstantino", "Wassilis", "Vassilis", "Troels", "Willian", "Poul", "Emrah", "Makis", "Mujib", "Torsen",
					"Svend", "Ulrik", "Subhashini", "Slaven", "Fuyan", "Argiris", "Sotiris", "Michalis", "Euclides", "Mukesh",
					"Andrus", "S\u00f8ren", "Erving", "Yasar", "Garri", "I\u00f1igo", "Charis", "Mark-Alexander", "Atef",
					"Risto", "Cuco", "Blerim", "Jonah", "Trojan", "Rigoberto", "Petri", "Rhon", "Nathanael", "Haris", "Turgay",
					"Nejat", "Salih", "\u00d6mer", "Mert", "G\u00fcven", "Faik", "Ignatius", "Aristos", "Ramiz", "Tassos",
					"Tamar", "Xa\u00f5", "Haris", "Vasso", "Leonidas", "Stergios", "Srecko", "Tigran", "Declan", "Mihailo",
					"Isaiah", "Axell", "Devin", "Atila", "Philippo", "Phillippo", "Tom-Luca", "Leon-Ivan", "Yorick", "Juls",
					"Germout", "Savvan", "Frits", "Elwood", "Halit", "Jojo", "Mehtap", "Timotheus", "Bj\u00f8rn", "Krystoff",
					"Stijn", "Lydon", "Ollie", "Keijo", "Stavros", "Kypros", "Ehud", "Loukas", "Luduing", "Euclid", "Toto",
					"Csaba", "Bulcs\u00fa", "Takis", "Anastasius", "Wallace", "Basty", "Lakshmi", "Gandalf", "Harv", "Jascha",
					"Przemek", "Edzard", "Matjaz", "Bryan", "Meyo", "Giaro", "Grischa", "Merdan", "Diyar", "Sathyan", "Egemen",
					"Amit", "Grigor", "Medhi", "Lenn", "Nejo", "Val\u00e9ry", "Eloi", "Iannis", "Den", "Nadim", "Leonidas",
					"Hans-Olaf", "Triantafyllos", "Fotis", "Christoforos", "W\u0142adys\u0142aw", "Tom-Lukas", "Saliya", "Aart",
					"Euklides", "Euklid", "Euclid", "Euclides", "Zolt\u00e1n", "Leart", "Emin", "Krishnan", "Walid",
					"Arndt-Fabian", "Ellar"
				}
			) );
}
