/*
 * Sorts element names by where each element first appears in the document, comparing frame
 * positions first, then scene positions, then step positions. compare() first calls checkLists(),
 * which fetches the step, scene and frame lists for the levels the document has switched on. It
 * then gets a TextLevelIndices for each name, computed once and cached by element ID. Subclasses
 * supply the two abstract lookups: the index of the first list entry holding the element, and the
 * element's text offset within that entry. Lists and cache keep reflecting the last rebuild until
 * invalidateLists() is called.
 */
package com.obrivik.model.sorting;

import com.obrivik.edit.ElementManager;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;

import java.util.HashMap;
import java.util.UUID;

/**
 * Abstract super class for the sorting by order of appearance.
 *
 */
public abstract class AbstractByOrderOfAppearanceComparator extends AbstractElementComparator {

	/**
	 * Every field starts at Integer.MAX_VALUE and keeps it for a level whose list is null, or when
	 * the name matched no element, so such levels never decide a comparison on index.
	 */
	protected static class TextLevelIndices {
		public int stepIndex = Integer.MAX_VALUE;
		public int stepTextOffset = Integer.MAX_VALUE;
		public int sceneIndex = Integer.MAX_VALUE;
		public int sceneTextOffset = Integer.MAX_VALUE;
		public int frameIndex = Integer.MAX_VALUE;
		public int frameTextOffset = Integer.MAX_VALUE;
	}
	
	/**
	 * A null list marks a level the document reports as not activated; getFirstAppearance then
	 * leaves that level's fields at MAX_VALUE.
	 */
	private ScriptElementList fSteps, fScenes, fFrames;
	private boolean fListsAreValid = false;
	/**
	 * Keyed by element ID; every name without a matching element shares the null key and its
	 * all-MAX_VALUE entry. The cache is emptied only when checkLists() rebuilds the lists.
	 */
	private final HashMap<UUID, TextLevelIndices> fCache;
	private final ScriptDocument fDocument;

	protected AbstractByOrderOfAppearanceComparator(ScriptDocument document, ScriptElementList rawList) {
		super(rawList);
		
		fDocument = document;
		fCache = new HashMap<>();
	}
	
	public int compare(String elementName1, String elementName2) {
		checkLists();
		TextLevelIndices firstAppearance1 = getFirstAppearance(elementName1, fSteps, fScenes, fFrames);
		TextLevelIndices firstAppearance2 = getFirstAppearance(elementName2, fSteps, fScenes, fFrames);
		
		// Compare frames
		if (firstAppearance1.frameIndex != firstAppearance2.frameIndex) {
			return firstAppearance1.frameIndex - firstAppearance2.frameIndex;
		}
		else if (firstAppearance1.frameIndex < Integer.MAX_VALUE	&& firstAppearance2.frameIndex < Integer.MAX_VALUE ) {
			return firstAppearance1.frameTextOffset - firstAppearance2.frameTextOffset;
		}
		
		// Compare scenes
		if (firstAppearance1.sceneIndex != firstAppearance2.sceneIndex) {
			return firstAppearance1.sceneIndex - firstAppearance2.sceneIndex;
		}
		else if (firstAppearance1.sceneIndex < Integer.MAX_VALUE	&& firstAppearance2.sceneIndex < Integer.MAX_VALUE ) {
			return firstAppearance1.sceneTextOffset - firstAppearance2.sceneTextOffset;
		}

		// Compare steps
		if (firstAppearance1.stepIndex != firstAppearance2.stepIndex) {
			return firstAppearance1.stepIndex - firstAppearance2.stepIndex;
		}
		else if (firstAppearance1.stepIndex < Integer.MAX_VALUE	&& firstAppearance2.stepIndex < Integer.MAX_VALUE ) {
			return firstAppearance1.stepTextOffset - firstAppearance2.stepTextOffset;
		}
		
		return 0;
	}

	/**
	 * Makes the next compare() refetch the level lists and drop every cached position.
	 */
	public void invalidateLists() {
		fListsAreValid = false;
	}

	protected abstract int getFirstAppearance(UUID elementId, String elementName, ScriptElementList scope);
	protected abstract int  getFirstAppearanceTextOffset(UUID elementId, String elementName, ScriptElement text);

	/**
	 * The rebuild is lazy and guarded by fListsAreValid, so a sort that calls compare() many times
	 * fetches the lists only once.
	 */
	private void checkLists() {
		if (fListsAreValid) {
			return;
		}
		// Positions cached against the old lists are discarded before the lists are replaced, so
		// none of them outlive a rebuild.
		fCache.clear();
		
		if (fDocument.isLevelStepsActivated()) {
			fSteps = ElementManager.getAllSteps(fDocument);
		}
		else {
			fSteps = null;
		}
		
		if (fDocument.isLevelScenesActivated()) {
			fScenes = ElementManager.getAllScenes(fDocument);
		}
		else {
			fScenes = null;
		}
		
		if (fDocument.isLevelFramesActivated()) {
			fFrames = ElementManager.getAllFrames(fDocument);
		}
		else {
			fFrames = null;
		}
		
		fListsAreValid = true;
	}
	
	private TextLevelIndices getFirstAppearance(String elementName, ScriptElementList steps, ScriptElementList scenes, ScriptElementList frames) {
		UUID elementId = findElementID(elementName);
		TextLevelIndices appearanceData = fCache.get(elementId);
		// The new entry is stored even for a null ID, so later lookups of an unknown name skip the
		// search and reuse the defaults.
		if(appearanceData == null) {
			appearanceData = new TextLevelIndices();
			fCache.put(elementId, appearanceData);
			if (elementId != null) {
				getFirstAppearance(elementId, elementName, appearanceData, steps, scenes, frames);
			}
		}
		return appearanceData;
	}
	
	/**
	 * Fills only the levels whose list is non-null, and takes each level's offset from the list
	 * entry at the index just found.
	 */
	protected void getFirstAppearance (UUID elementId, String elementName, TextLevelIndices appearance, ScriptElementList steps, ScriptElementList scenes, ScriptElementList frames) {
		if (steps != null) {
			appearance.stepIndex = getFirstAppearance(elementId, elementName, steps);
			appearance.stepTextOffset = getFirstAppearanceTextOffset(elementId, elementName, steps, appearance.stepIndex);
		}
		if (scenes != null) {
			appearance.sceneIndex = getFirstAppearance(elementId, elementName, scenes);
			appearance.sceneTextOffset = getFirstAppearanceTextOffset(elementId, elementName, scenes, appearance.sceneIndex);
		}
		if (frames != null) {
			appearance.frameIndex = getFirstAppearance(elementId, elementName, frames);
			appearance.frameTextOffset = getFirstAppearanceTextOffset(elementId, elementName, frames, appearance.frameIndex);
		}
	}
	
	/**
	 * Any index outside 0..size-1 returns MAX_VALUE without calling the subclass's offset lookup.
	 */
	protected int getFirstAppearanceTextOffset(UUID elementId, String elementName, ScriptElementList scope, int index) {
		if( index >= 0 && index < scope.size()) {
			ScriptElement text = scope.get(index);
			return getFirstAppearanceTextOffset(elementId, elementName, text);
		}
		return Integer.MAX_VALUE;
	}
}
