/*
 * Copies script elements from another document into the document given at construction, reusing
 * matching elements where it can. importElement(element, story) first brings over the characters,
 * plots and locations that a step, scene or frame refers to. It then copies time-of-day values
 * onto story and rewrites story's plot references from the source archive plot and document ID to
 * the target's. importElement(original, parent, list, flags) handles one element: it merges into
 * an entry of list that has the same name or ID, or else clones the element, with a new ID if its
 * ID is already taken. findArchivePlot and swapReferences are static helpers that work on any
 * document.
 */
package com.obrivik.edit;

import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceProperty;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ImportElementsManager {
	
	
	private static final Logger sLogger = Logger.getLogger(ImportElementsManager.class);
	
	private final ScriptDocument fDocument;
	
	
	/**
	 * These are bit flags for the flags argument and can be combined: 0x3 clones children and also
	 * marks the result as created by the user.
	 */
	public static final int IMPORT_CHILDREN = 0x1;
	public static final int MARK_AS_MANUALLY_CREATED = 0x2;
	
	
	
	public ImportElementsManager(ScriptDocument document) {
		
		this.fDocument = document;
	}
	
	
	
	public static void importElement(ScriptDocument document, ScriptElement element, ScriptElement story) {
		
		new ImportElementsManager(document).importElement(element, story);
	}
	
	
	
	/**
	 * story is the counterpart of element whose time-of-day values and plot references are
	 * adjusted; passing the same object does nothing.
	 */
	public void importElement(ScriptElement element, ScriptElement story) {
		
		if (element == story) {
			
			return;
		}
		
		// This does nothing unless element belongs to a different document and is a step, scene or
		// frame.
		this.importReferencedElementsIfNecessary(element);

		this.fixTimeOfDayProperties(element, story);
		this.fixStoryAndArchiveAssignments(element, story);
	}
	
	
	
	public final void importElements(ScriptDocument source, ScriptElementList elements, ScriptElement parent, ScriptElementList list, int flags) {
		
		// Importing a document's own elements is skipped entirely.
		if (source == this.fDocument) {
			
			return;
		}
		
		for (ScriptElement element : elements) {
			
			this.importElement(element, parent, list, flags);
		}
	}
	
	
	public final void importElement(ScriptElement original, ScriptElement parent, ScriptElementList list, int flags) {
		
		// The original ID is kept unless the target document already has an element with it; only
		// then does a clone get a random UUID.
		UUID uuid = original.getID();
		ScriptElement existingID = this.fDocument.findElement(uuid, true);
		
		if (existingID != null) {
			
			uuid = UUID.randomUUID();
		}
		
		ScriptElement lookAlike = null;
		String name = original.getName();
		
		// Names are compared case-insensitively with the entries of list, and the first match is
		// used: importing "Anna" into a list that holds "ANNA" merges into that entry instead of
		// adding a second one.
		if (name != null && name.length() > 0) {
			
			String upperName = name.toUpperCase();
			
			for (Iterator<ScriptElement> iter = list.iterator(); iter.hasNext(); ) {
				
				ScriptElement element = iter.next();
				String elementName = element.getName();
				
				if (elementName != null && elementName.length() > 0 && upperName.equals(elementName.toUpperCase())) {
					
					lookAlike = element;
					
					break;
				}
			}
		}
		
		ScriptElement cloned = null;
		
		// A name match takes priority over an ID match. An element with the same ID counts only if
		// it sits in this same list, not elsewhere in the document.
		if (lookAlike != null) {
			
			cloned = lookAlike;
		} else if (existingID != null && list.contains(existingID)) {
			
			cloned = existingID;
		}
		
		if (cloned != null) {
			
			MergeElementsManager.merge(this, original, cloned);
		} else {
			
			// A clone is made only when nothing was found to merge into, and it is appended at the
			// end of list; a null result adds nothing.
			cloned = this.fDocument.cloneElement(original, uuid, parent, (flags & IMPORT_CHILDREN) != 0);
			
			if (cloned != null) {
				
				cloned.moveIntoContainer(this, list, list.size(), null);
			}
		}
		
		try {
			
			// The mark is set on merged and cloned targets alike; a failure is only logged, so the
			// import still finishes.
			if (cloned != null && (flags & MARK_AS_MANUALLY_CREATED) != 0) {
				
				// 178: "created by the user" flag
				cloned.setValueNoUndo(this, PropertyIDs.CREATED_BY_USER, true);
			}
		} catch (Throwable e) {
			
			sLogger.warn("Failed to mark element '" + cloned + "' as created by the user.", e);
		}
	}
	
	
	
	private void importReferencedElementsIfNecessary(ScriptElement element) {
		
		// Referenced elements are looked up in the source document, so detached elements and
		// elements already in the target are skipped.
		if (element.getRootElement() instanceof ScriptDocument == false) {
			
			sLogger.debug("Cannot import referenced elements for elements that are not attached to a document.");
			
			return;
		}
		
		ScriptDocument source = (ScriptDocument)element.getRootElement();
		
		if (source == this.fDocument) {
			
			sLogger.debug("Element is already part of the target document.");
			
			return;
		}
		
		// Only steps, scenes and frames have their references collected; any other element type
		// returns here.
		if (element instanceof Step == false && element instanceof Scene == false && element instanceof Frame == false) {
			
			sLogger.debug("Element is not a Step, Scene or Frame: " + element);
			
			return;
		}
		
		// referenced characters
		this.importReferencedElements(source, this.collectReferencedElementsRecursively(element, PropertyIDs.CHARACTER_LIST), 
				source.getCharacters(), this.fDocument, this.fDocument.getCharacters(), IMPORT_CHILDREN);

		// referenced plots, without the archive
		HashSet<UUID> referencedPlots = this.collectReferencedElementsRecursively(element, PropertyIDs.PLOT);
		ScriptElementList plots = source.getPlots();
		
		// Plots with the archive flag are removed from the set, so the source archive plot is not
		// copied; fixStoryAndArchiveAssignments later points references to it at the target
		// archive.
		for (ScriptElement plot : plots) {
			
			if (referencedPlots.contains(plot.getID()) && plot.getValue(ScriptElementFactory.kArchivePropertyInfo)) {
				
				referencedPlots.remove(plot.getID());
			}
		}
		
		// Plots are imported with flags 0, so unlike characters and locations they are cloned
		// without their children.
		this.importReferencedElements(source, referencedPlots, 
				source.getPlots(), this.fDocument, this.fDocument.getPlots(), 0);
		
		// referenced locations
		this.importReferencedElements(source, this.collectReferencedElementsRecursively(element, PropertyIDs.LOCATION), 
				source.getLocations(), this.fDocument, this.fDocument.getLocations(), IMPORT_CHILDREN);
	}
	
	
	
	/**
	 * Returns the union of the referenced IDs under propertyID across element and all its
	 * descendants; an ID found more than once appears once.
	 */
	private HashSet<UUID> collectReferencedElementsRecursively(ScriptElement element, int propertyID) {
		
		HashSet<UUID> ids = new HashSet<UUID>();
		
		this.collectReferencedElementsRecursively(element, propertyID, ids);
		
		return ids;
	}
	
	
	/**
	 * Children are visited before the element itself. Manually excluded entries of a reference
	 * list are skipped, while a single ReferenceProperty value is always added.
	 */
	private void collectReferencedElementsRecursively(ScriptElement element, int propertyID, HashSet<UUID> ids) {
		
		if (element.hasChildren()) {
			
			for (ScriptElement child : element.getChildren()) {
				
				this.collectReferencedElementsRecursively(child, propertyID, ids);
			}
		}
		
		Property property = element.findProperty(propertyID);
		
		if (property == null) {
			
			return;
		}

		if (property instanceof ReferenceListProperty) {
			
			for (ReferenceListProperty.Reference reference : ((ReferenceListProperty)property).getValue()) {
				
				if (reference.isManualExclusion() == false) {
					
					ids.add(reference.getValue());
				}
			}
		} else if (property instanceof ReferenceProperty) {
			
			ids.add(((ReferenceProperty)property).getValue());
		}
	}
	
	
	private void importReferencedElements(ScriptDocument source, HashSet<UUID> ids, 
			ScriptElementList sourceList, ScriptElement parent, ScriptElementList list, int flags) {
		
		for (UUID uuid : ids) {
			
			this.importReferencedElement(source, uuid, sourceList, parent, list, flags);
		}
	}
	
	
	
	private void importReferencedElement(ScriptDocument source, UUID uuid, ScriptElementList sourceList, 
			ScriptElement parent, ScriptElementList list, int flags) {
		
		// An ID that is not in the source list is ignored.
		ScriptElement referenced = sourceList.find(uuid);
		
		if (referenced != null) {
			
			this.importElement(referenced, parent, list, flags);
		}
	}
	
	
	/**
	 * Walks element and other in parallel, applying each time-of-day value by name to its
	 * counterpart. Children are paired by position and only when both have the same number of
	 * them; on a mismatch the descent stops at that level, but the parent's value has already been
	 * applied.
	 */
	private void fixTimeOfDayProperties(ScriptElement element, ScriptElement other) {

		if (element == other) {
			
			return;
		}

		// 126: time of day
		Property timeOfDay = element.findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);

		if (timeOfDay != null) {

			String timeOfDayString = timeOfDay.valueAsString();

			this.fDocument.assignTimeOfDayByName(other, timeOfDayString);
		}
		
		if (element.hasChildren() && other.hasChildren()) {
			
			int count = element.getChildren().size();
			
			if (count != other.getChildren().size()) {
				
				return;
			}
			
			for (int i = 0; i < count; ++i) {
				
				ScriptElement child1 = element.getChildren().get(i);
				ScriptElement child2 = other.getChildren().get(i);
				
				this.fixTimeOfDayProperties(child1, child2);
			}
		}
	}
	
	
	
	private void fixStoryAndArchiveAssignments(ScriptElement element, ScriptElement other) {
		
		if (element == other || element == null) {
			
			return;
		}
		
		ScriptElement source = element.getRootElement();
		
		// Elements already in the target document, and elements that are not in any document, have
		// no references to remap.
		if (source == this.fDocument || source instanceof ScriptDocument == false) {
			
			sLogger.warn("source (" + source + ") is not a ScriptDocument!");
			
			return;
		}
		
		// Archive references are swapped first, then references to the source document's own ID;
		// if either archive plot is missing, swapReferences logs a warning and changes nothing for
		// that pair.
		UUID archiveID1 = findArchivePlot((ScriptDocument)source);
		UUID archiveID2 = findArchivePlot(this.fDocument);
		
		swapReferences(this, other, PropertyIDs.PLOT, archiveID1, archiveID2);
		swapReferences(this, other, PropertyIDs.PLOT, ((ScriptDocument)source).getID(), this.fDocument.getID());
	}
	
	
	/**
	 * Returns the ID of the first plot with the archive flag set, or null when no plot has it.
	 */
	public static UUID findArchivePlot(ScriptDocument document) {
		
		for (ScriptElement plot : document.getPlots()) {
			
			if (plot.getValue(ScriptElementFactory.kArchivePropertyInfo)) {
				
				return plot.getID();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Recursively replaces, in element and every descendant, the first reference to from with to
	 * in property propertyID, keeping the old entry's flags. The property is cast to
	 * ReferenceListProperty, so propertyID must name a reference list property.
	 */
	public static void swapReferences(Object eventSource, ScriptElement element, int propertyID, UUID from, UUID to) {
		
		if (element == null || from == null || to == null) {
			
			sLogger.warn("Invalid arguments for swapping reference of " + element + ", from: " + from + ", to: " + to);

			return;
		}
		
		if (element.hasChildren()) {
			
			for (ScriptElement child : element.getChildren()) {
				
				swapReferences(eventSource, child, propertyID, from, to);
			}
		}
		
		ReferenceListProperty list = (ReferenceListProperty)element.findProperty(propertyID);
		
		if (list == null) {
			
			return;
		}
		
		List<ReferenceListProperty.Reference> references = list.getValue();
		
		for (int i = 0; i < references.size(); ++i) {

			ReferenceListProperty.Reference reference = references.get(i);

			if (from.equals(reference.getValue())) {

				// The entry at i is removed and to is included with the same flags. The list is
				// stored only if either step reports a change, and the loop then ends, so any
				// later entry holding from stays.
				boolean removed = references.remove(i) == reference;
				boolean added = ReferenceListProperty.includeReferenceInList(references, to, reference.getFlags());

				if (removed || added) {

					list.setValue(eventSource, references);

					sLogger.info("Swapped reference of " + element + ", from: " + from + ", to: " + to);
				}
				
				break;
			}
		}
	}
	
	
}
