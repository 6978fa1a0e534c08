package com.obrivik.model.tree.create;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates up to 5 levels of the tree: Plot, stations, steps, scenes, and frames.
 * The levels can be controlled through the {@link TreeCreatorStructure#setVisibleLevels(int)} method.
 * 
 */
public class TreeCreatorStructure extends TreeCreatorFlexibleStructure {
	
	/** Visible levels. */
	private int fVisibleLevels;
	
	/**
	 * Creates a structure tree creator.
	 * 
	 * @param visibleLevels Bit combination of visible levels.
	 */
	public TreeCreatorStructure(int visibleLevels) {
		setVisibleLevels(visibleLevels);
	}
	
	/**
	 * Sets visible levels.
	 * 
	 * @param visibleLevels Bit combination of levels: 1 for steps, 2 for scenes, 4 for frames.
	 */
	public final void setVisibleLevels(int visibleLevels) {
		fVisibleLevels = visibleLevels;
		
		clearTreeLevels();
		List<TreeElement> treeElements = new ArrayList<TreeElement>();
		
		// Level 0 always holds STATION, joined by STEP when bit 1 is set.
		treeElements.add(new TreeElement(StructureElement.STATION));
		if ((fVisibleLevels & 1) != 0) {
			treeElements.add(new TreeElement(StructureElement.STEP));
			addTreeLevel(treeElements);
			treeElements.clear();
		}
		
		// The scene bit lists each scene's first frame and falls back to the scene when it has
		// none. The frame bit puts the other frames on a further level. For example, 7 gives
		// [STATION, STEP], [FIRST_FRAME], [OTHER_FRAME].
		if ((fVisibleLevels & 4) != 0 && (fVisibleLevels & 2) != 0) {
			treeElements.add(new TreeElement(StructureElement.FIRST_FRAME, true));
			addTreeLevel(treeElements);
			treeElements.clear();
			treeElements.add(new TreeElement(StructureElement.OTHER_FRAME));
		} else if ((fVisibleLevels & 2) != 0) {
			treeElements.add(new TreeElement(StructureElement.FIRST_FRAME, true));
		} else if ((fVisibleLevels & 4) != 0) {
			treeElements.add(new TreeElement(StructureElement.FIRST_FRAME, false));
			addTreeLevel(treeElements);
			treeElements.clear();
			treeElements.add(new TreeElement(StructureElement.OTHER_FRAME));
		}		
		
		// Adds the pending level. For example, 0 gives just [STATION], while 1 alone leaves
		// nothing pending.
		if (!treeElements.isEmpty())
			addTreeLevel(treeElements);
	}
}
