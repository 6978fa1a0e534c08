/*
 * Builds the navigation tree for a plot from a configurable list of levels. Each level names the
 * station, step, scene, first-frame and other-frame types that appear together as siblings.
 * Callers set up the levels with addTreeLevel, from the top down, before the tree is built. The
 * inherited createTree then asks getChildren for each node, and the add* chain walks the model
 * from that node down to the next level, flattening every type that shares the level into one
 * child list. The level map is the shared state each step checks to learn whether its type belongs
 * to the level being filled.
 */
package com.obrivik.model.tree.create;

import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.Step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeCreatorFlexibleStructure extends TreeCreatorBase {
	
	/**
	 * Node types in strict parent order; each has at most one parent type, so following parents
	 * from any type ends at STATION.
	 */
	public enum StructureElement {
		STATION(null), STEP(STATION), SCENE(STEP), FIRST_FRAME(SCENE), OTHER_FRAME(FIRST_FRAME);
		private StructureElement fParent;
		StructureElement(StructureElement parent) {
			fParent = parent;
		}
		public StructureElement getParent() {
			return fParent;
		}
		/**
		 * Gives the depth of the type in the chain: STEP returns STATION.ordinal() + 1 = 1, and
		 * STATION, having no parent, returns 0.
		 */
		public int getLogicalLevel() {
			return fParent != null ? fParent.ordinal() + 1 : 0;
		}
	}
	
	/**
	 * A type placed in a level, with a flag asking that a parent with none of this type below it
	 * be shown in their place.
	 */
	public static class TreeElement implements Comparable<TreeElement> {
		private final StructureElement fElement;
		private final boolean fParentFallback;
		public TreeElement(StructureElement element) {
			this(element, false);
		}
		public TreeElement(StructureElement element, boolean fallbackToParent) {
			fElement = element;
			fParentFallback = fallbackToParent;
		}
		public StructureElement getElement() {
			return fElement;
		}
		public boolean hasParentFallback() {
			return fParentFallback;
		}
		/**
		 * Orders by enum position, so sorting a level puts parent types before their child types.
		 */
		@Override
		public int compareTo(TreeElement o) {
			return fElement.compareTo(o.fElement);
		}
	}
	
    /**
     * Configured levels in top-down order; a level's position in this list equals its index.
     */
    private List<TreeLevel> fTreeLevels = new ArrayList<TreeLevel>();
    /**
     * Maps each type to the level it is shown at, explicitly or implied: a type named in no level
     * is mapped to the first level that names one of its descendants.
     */
    private Map<StructureElement, TreeLevel> fLevelMap = new HashMap<StructureElement, TreeLevel>();
	
    public TreeCreatorFlexibleStructure() {
    }
    
	/**
	 * Needed before configuring a new set of levels, since addTreeLevel rejects any type that is
	 * already mapped.
	 */
	public void clearTreeLevels() {
    	fTreeLevels.clear();
    	fLevelMap.clear();
    }
	
	public void addTreeLevel(StructureElement... elements) {
		List<TreeElement> treeElements = new ArrayList<TreeElement>();
		for (StructureElement element : elements) {
			treeElements.add(new TreeElement(element));
		}
		addTreeLevel(treeElements);
	}
	
	public void addTreeLevel(TreeElement...elements) {
    	addTreeLevel(Arrays.asList(elements));
    }
	
	/**
	 * Elements are handled in sorted order, so a parent type is mapped before its child is
	 * checked: for a level given as (SCENE, STEP), STEP is mapped first and SCENE's walk up stops
	 * there. Any type already mapped is rejected; a first level of SCENE implies STEP and STATION
	 * at level 0, so adding STEP later throws.
	 */
	public void addTreeLevel(Collection<TreeElement> elements) {
		if (elements.isEmpty()) {
			throw new IllegalArgumentException("must specify at least one element");
		}
		TreeLevel topLevel = new TreeLevel(fTreeLevels.size(), elements);
		fTreeLevels.add(topLevel);
		for (TreeElement element : topLevel.getElements()) {
			StructureElement structElement = element.getElement();
			TreeLevel existingLevel = fLevelMap.get(structElement);
			if (existingLevel != null) {
				throw new IllegalArgumentException(structElement + " already at level " + existingLevel.getIndex());
			}
			fLevelMap.put(structElement, topLevel);
			StructureElement parentElem = structElement.getParent();
			if (parentElem != null) {
				// Marks each unmapped ancestor as implied at this level, stopping at the first one
				// already placed.
				while (parentElem != null && !fLevelMap.containsKey(parentElem)) {
					fLevelMap.put(parentElem, topLevel);
					parentElem = parentElem.getParent();
				}
			} else if (topLevel.getIndex() != 0) {
				// STATION has no parent type, so it may only appear in the first level.
				throw new IllegalArgumentException(structElement + " must be at level 0");
			}
			// a parent fallback requires a parent that is not itself an explicit element of its level
			if (element.hasParentFallback()) {
				StructureElement parent = structElement.getParent();
				// With levels (STATION) then (SCENE with fallback), STEP is implied at level 1 and
				// indexOf gives -1, so the check passes; naming STEP beside SCENE would throw.
				if (parent == null || fLevelMap.get(parent).indexOf(parent) >= 0) {
					throw new IllegalArgumentException("Invalid parent fallback for " + structElement);
				}
			}
		}
	}
	
    /**
     * Null marks a leaf, so the base builder stops descending when no levels are configured or
     * nothing was collected.
     */
    @Override
    protected ScriptElementList getChildren(Plot plot, ScriptElement element) {
    	if (fTreeLevels.isEmpty()) {
    		return null;
    	}
    	ScriptElementList result = new ScriptElementList();
    	addChildren(plot, element, result);
    	return result.isEmpty() ? null : result;
    }
    
    /**
     * Starts collecting at the level of the parent's next child type, but only when that level
     * lies below the parent's own; otherwise those children were already flattened in beside the
     * parent. With levels (STATION) and (STEP, SCENE), a station gets its steps and their scenes,
     * and a step gets none.
     */
    private void addChildren(Plot plot, ScriptElement parent, ScriptElementList children) {
    	int levelIndex;
    	if (parent instanceof Plot) {
    		// for the Plot object, scan for Station children starting at the first level
    		addStations(plot, fTreeLevels.get(0), parent.getChildren(), children);
    	} else if (parent instanceof Station) {
    		// steps are only added if they live on a deeper level than the stations
    		levelIndex = levelIndexFor(StructureElement.STEP);
    		// An unmapped child type yields -1 here and so adds nothing.
    		if (levelIndex > levelIndexFor(StructureElement.STATION)) {
    			addSteps(plot, fTreeLevels.get(levelIndex), parent.getVisibleChildren(), children);
    		}
    	} else if (parent instanceof Step) {
    		levelIndex = levelIndexFor(StructureElement.SCENE);
    		if (levelIndex > levelIndexFor(StructureElement.STEP)) {
    			addScenes(plot, fTreeLevels.get(levelIndex), parent.getChildren(), children);
    		}
    	} else if (parent instanceof Scene) {
    		levelIndex = levelIndexFor(StructureElement.FIRST_FRAME);
    		if (levelIndex > levelIndexFor(StructureElement.SCENE)) {
    			addFirstFrame(plot, fTreeLevels.get(levelIndex), parent.getChildren(), children);
    		}
    	} else if (parent instanceof Frame && ((Frame) parent).isFirstInContainer(null)) {
    		levelIndex = levelIndexFor(StructureElement.OTHER_FRAME);
    		if (levelIndex > levelIndexFor(StructureElement.FIRST_FRAME)) {
    			addAdditionalFrames(plot, fTreeLevels.get(levelIndex), parent.getContainer(), children);
    		}
    	}
    }
    
    // observe that multiple levels may exist between the station and the parent
    private void addStations(Plot plot, TreeLevel parentLevel, ScriptElementList siblings, ScriptElementList result) {
    	// Stations are collected only when their type sits at the level being filled; index is -1
    	// when STATION is only implied there.
    	if (fLevelMap.get(StructureElement.STATION) != parentLevel) {
    		return;
    	}
    	int index = parentLevel.indexOf(StructureElement.STATION);
    	for (ScriptElement s : siblings) {
    		if (index >= 0) {
    			result.add(s);
    		}
    		// descend into the steps if further elements share this level; a station that is
    		// not part of the level itself is added when its steps report a fallback
			if ((index+1) < parentLevel.getElementCount()) {
				// With STATION implied, a fallback reported by addSteps puts the station itself in
				// place of its missing steps.
				if (addSteps(plot, parentLevel, s.getVisibleChildren(), result)) {
					if (index < 0) {
						result.add(s);
					}
				}
			}
    	}
    }
    
    // the children of a station are proxies
    private boolean addSteps(Plot plot, TreeLevel parentLevel, ScriptElementList children, ScriptElementList result) {
    	// Returns true only when STEP is named in the level, the station has no children and that
    	// entry asks for the fallback; a non-empty station always yields false.
    	if ((fLevelMap.get(StructureElement.STEP) != parentLevel)) {
    		return false;
    	}
    	int index = parentLevel.indexOf(StructureElement.STEP);
    	// without any steps, fall back to the parent if requested
    	if (index >= 0 && children.isEmpty()) {
    		return parentLevel.getElement(index).hasParentFallback();
    	}

    	for (ScriptElement p : children) {
    		// Each station child is unwrapped, and the proxied element, not the proxy, goes into
    		// the tree.
    		ScriptElement elem = ((Proxy)p).getProxiedElement();
    		if ( elem.getParent() instanceof ScriptDocument) {
    			// only elements directly below the document are treated as steps
    			if (index >= 0) {
    	    		result.add(elem);
    			}
    			if ((index+1) < parentLevel.getElementCount()) {
    				if (addScenes(plot, parentLevel, elem.getChildren(), result)) {
    					if (index < 0) {
    						result.add(elem);
    					}
    				}
    			}
    		}
    	}
    	return false;
    }
    
    private boolean addScenes(Plot plot, TreeLevel parentLevel, ScriptElementList children, ScriptElementList result) {
    	if ((fLevelMap.get(StructureElement.SCENE) != parentLevel)) {
    		return false;
    	}
    	int index = parentLevel.indexOf(StructureElement.SCENE);
    	if (index >= 0 && children.isEmpty()) {
    		return parentLevel.getElement(index).hasParentFallback();
    	}
    	for (ScriptElement s : children) {
    		// A hidden scene is skipped together with all its frames.
    		if (!plot.isVisible(s)) {
    			continue;
    		}
    		if (index >= 0) {
    			result.add(s);
    		}
    		if ((index+1) < parentLevel.getElementCount()) {
				if (addFirstFrame(plot, parentLevel, s.getChildren(), result)) {
					if (index < 0) {
						result.add(s);
					}
				}
    		}
    	}
    	return false;
    }
    
    private boolean addFirstFrame(Plot plot, TreeLevel parentLevel, ScriptElementList children, ScriptElementList result) {	
    	if (fLevelMap.get(StructureElement.FIRST_FRAME) != parentLevel) {
    		return false;
    	}
    	int index = parentLevel.indexOf(StructureElement.FIRST_FRAME);
    	if (children.isEmpty()) {
    		// An empty scene reports the fallback only when FIRST_FRAME is named in the level.
    		return index >= 0 ? parentLevel.getElement(index).hasParentFallback() : false;
    	}
    	// The scene's first child is taken as its first frame; the whole list is passed on so
    	// addAdditionalFrames can skip it.
    	ScriptElement firstFrame = children.get(0);
    	if (index >= 0 && plot.isVisible(firstFrame)) {
			result.add(firstFrame);
		}
		if ((index+1) < parentLevel.getElementCount()) {
			if (addAdditionalFrames(plot, parentLevel, children,  result)) {
				if (index < 0) {
					result.add(firstFrame);
				}
			}
		}
    	return false;
    }
    
    private boolean addAdditionalFrames(Plot plot, TreeLevel parentLevel, ScriptElementList children, ScriptElementList result) {
    	if (fLevelMap.get(StructureElement.OTHER_FRAME)  != parentLevel) {
    		return false;
    	}
    	int index = parentLevel.indexOf(StructureElement.OTHER_FRAME);
    	if (index < 0) {
    		return false; // no frames to add
    	}
    	
    	int childCount = children.size();

    	if (childCount <= 1) {
    		// we have no other frames, signal the fall-back setting
    		return parentLevel.getElement(index).hasParentFallback();
        }
    	
    	// add every visible frame after the first one
    	for (int i = 1; i < childCount; i++) {
    		// Starting at 1 skips the first frame, which addFirstFrame handles.
    		ScriptElement frame = children.get(i);
    		if (plot.isVisible(frame)) {
    			result.add(frame);
    		}
    	}
    	
     	return false;
    }
    
    /**
     * Returns -1 for a type placed at no level, which makes the depth comparisons in addChildren
     * fail.
     */
    private int levelIndexFor(StructureElement elementType) {
    	TreeLevel level = fLevelMap.get(elementType);
    	return level != null ? level.getIndex() : -1;
    }

	/**
	 * One level: its position among the levels and its types sorted into hierarchy order, so every
	 * entry after a type's position is a deeper type sharing the level.
	 */
	private static class TreeLevel {
		private final int fIndex;
		private final List<TreeElement> fElements;

		/**
		 * Copies the elements into a new list before sorting, so the caller's collection keeps its
		 * order.
		 */
		public TreeLevel(int index, Collection<TreeElement> elements) {
			fIndex = index;
			fElements = new ArrayList<>();
			for (TreeElement e : elements) {
				fElements.add(e);
			}
			Collections.sort(fElements);
		}
		
		public int getIndex() {
			return fIndex;
		}
		
		/**
		 * Linear search returning the position of the type, or -1 when the type is only implied at
		 * this level.
		 */
		public int indexOf(StructureElement element) {
			int index = -1, count = fElements.size();
			for (int i = 0; i < count; i++) {
				if (fElements.get(i).getElement() == element) {
					index = i;
					break;
				}
			}
			return index;
		}
		
		public int getElementCount() {
			return fElements.size();
		}
		
		public List<TreeElement> getElements() {
			return fElements;
		}
		
		public TreeElement getElement(int index) {
			return fElements.get(index);
		}
	}
}
