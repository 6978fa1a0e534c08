/*
 * Base class for nodes of a script tree that hold properties, a UUID identity and an optional list
 * of children, and that pass edits and notifications up through their parents. Each element
 * records its parent and the list that holds it; its own child list either owns its members (an
 * OwningScriptElementList bound to this element) or only references them. moveIntoContainer and
 * setLockedEnumeration do not change state themselves; they wrap the change in an undoable edit
 * and send it up the parent chain, while the NoUndo variants change the fields and lists directly.
 * Navigation methods walk siblings and the tree in depth-first pre-order, and visit runs a visitor
 * over the same order, taking properties before children.
 */
package com.obrivik.model;

import com.obrivik.edit.MoveElementEdit;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.SetLockedEnumerationEdit;
import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.undo.UndoableEditEvent;

import java.util.UUID;

public abstract class ScriptElement extends PropertyContainer {
	
	/**
	 * Chooses which child list the constructor creates: kOwnsChildren an owning list tied to this
	 * element, kReferencesChildren a plain list, kNoChildren none, in which case getChildren
	 * returns null.
	 */
	public enum ChildrenMode {
		kNoChildren, kOwnsChildren, kReferencesChildren
	}
		
	/**
	 * A null id marks a freshly created element, which gets a random UUID and has fIsNew set; a
	 * given id is kept and the element counts as not new.
	 */
	public ScriptElement(I18n i18n, String typeLabel, ChildrenMode childMode, UUID id) {
		super(i18n);
		fTypeLabel = typeLabel;
		if (id != null) {
			setID(id);
			fIsNew = false;
		} else {
			getValidID();
			fIsNew = true;
		}
		switch (childMode) {
		case kOwnsChildren:
			fChildContainer = new OwningScriptElementList(this);
			break;
		case kReferencesChildren:
			fChildContainer = new ScriptElementList();
			break;
		case kNoChildren:
		default:
			fChildContainer = null;
		}
		fEnumeration = -1;
		fSubEnumeration = -1;
	}

	/**
	 * Copy constructor that keeps the original's UUID, visibility and new flag, so the copy hashes
	 * like the original; parent and container are left null. An owning child list is refilled with
	 * copies of each child (through factory if given, else child.clone()), while a referencing
	 * list gets the very same child instances; with cloneChildren false the list is created empty
	 * but of the same kind.
	 */
	public ScriptElement(final I18n i18n, final String typeLabel, final ScriptElement original, final boolean cloneChildren, CloneFactory factory) {
		super(i18n, original, factory);
		try {
			fTypeLabel = typeLabel;
			fID = original.fID;
			fIsVisible = original.fIsVisible;
			fIsNew = original.fIsNew;
			// The flag is true only while the child list is being filled; the finally block clears
			// it even if copying a child throws.
			fIsCloningChildren = true;
			if (original.fChildContainer != null) {
				if (original.fChildContainer instanceof OwningScriptElementList) {
					fChildContainer = new OwningScriptElementList(this);
					if (cloneChildren) {
						if (factory != null) {
							for (ScriptElement child : original.fChildContainer) {
								fChildContainer.add((ScriptElement) factory.clone(i18n, child));
							}
						} else {
							for (ScriptElement child : original.fChildContainer) {
								fChildContainer.add(child.clone());
							}
						}
					}
				} else {
					fChildContainer = new ScriptElementList();
					if (cloneChildren) {
						for (ScriptElement child : original.fChildContainer) {
							fChildContainer.add(child);
						}
					}
				}
			} else {
				fChildContainer = null;
			}
		} finally {
			fIsCloningChildren = false;
		}
		fEnumeration = original.fEnumeration;
		fSubEnumeration = original.fSubEnumeration;
	}
	
	/**
	 * Appends a factory copy of each element, in order, using this element's I18n; factory is
	 * dereferenced once per element, so it must be non-null unless the source list is empty.
	 */
	protected final void cloneElements(final ScriptElementList elementsToClone, final ScriptElementList clones,
			CloneFactory factory) {
		for (int i = 0; i < elementsToClone.size(); ++i) {
			clones.add((ScriptElement) factory.clone(fI18n, elementsToClone.get(i)));
		}
	}
	
	/**
	 * Copies with this element's I18n and no factory, so subclasses copy sub elements through
	 * their own clone().
	 */
	public ScriptElement clone() {
		return clone(fI18n, null);
	}
	
	/**
	 * Creates a copy of this element; if factory != null, sub ScriptElements are cloned via the factory.
	 */
	public abstract ScriptElement clone(I18n i18n, CloneFactory factory);
	
	public final UUID getID() {
		return fID;
	}
	
	/**
	 * The hash depends only on the UUID, which both constructors set to a non-null value;
	 * getValidID or setID therefore change the hash of an element already stored in a hash-based
	 * collection.
	 */
	public int hashCode() {
		return fID.hashCode();
	}

	/**
	 * fTypeLabel is a message key, formatted through I18n on each call.
	 */
	public final String getTypeLabel() {
		return fI18n.format(fTypeLabel);
	}
	
	/**
	 * A parent can only be set while none is set, so reparenting needs setParent(null) first;
	 * making an element its own parent throws, but longer cycles are not checked.
	 */
	public final void setParent(ScriptElement parent) {
		if (fParent != null && parent != null) {
			throw new RuntimeException("Trying to add " + this + " with parent " + fParent + " to " + parent + "!");
		} else if (parent == this) {
			throw new RuntimeException("Trying to add ScriptElement to itself!");
		}
		fParent = parent;
	}
	
	public final ScriptElement getParent() {
		return fParent;
	}
	
	/**
	 * Starts with element itself and walks up through parents; the class must match exactly, so
	 * subclasses of elementType do not match.
	 */
	public static ScriptElement getAncestorOfType(ScriptElement element, Class<? extends ScriptElement> elementType) {
		while (element != null) {
			if (element.getClass() == elementType) {
				return element;
			}
			element = element.getParent();
		}
		return null;
	}
	
	/**
	 * Depth-first pre-order search that tests element itself first; a Proxy is replaced by its
	 * proxied element before the test, so the result and the searched children come from the
	 * proxied element.
	 */
	public static ScriptElement getFirstDescendentOfType(ScriptElement element, Class<? extends ScriptElement> elementType) {
		if (element == null) {
			return null;
		} else if (element instanceof Proxy) {
			element = ((Proxy) element).getProxiedElement();
		}
		if (element.getClass() == elementType) {
			return element;
		}
		if (!element.hasChildren()) {
			return null;
		}
		for (ScriptElement child : element.getChildren()) {
			ScriptElement descendent = getFirstDescendentOfType(child, elementType);
			if (descendent != null) {
				return descendent;
			}
		}
		return null;
		
	}
	
	/**
	 * Same rule as setParent: the container must be cleared to null before a new one is set, and
	 * an element may not be placed in its own child list.
	 */
	public final void setContainer(ScriptElementList container) {
		if (fContainer != null && container != null) {
			throw new RuntimeException("ScriptElement already in a container!");
		} else if (fChildContainer != null && fChildContainer == container) {
			throw new RuntimeException("Trying to add ScriptElement to its own container!");
		}
		fContainer = container;
	}
	
	public final ScriptElementList getContainer() {
		return fContainer;
	}
	
	/**
	 * Linear indexOf lookup; -1 when the element is in no container.
	 */
	public final int getIndex() {
		if (fContainer == null) {
			return -1;
		} else {
			return fContainer.indexOf(this);
		}
	}
	
	/**
	 * Without a filter only index 0 counts as first. With a filter, the element is first if no
	 * earlier sibling is visible in the plot; e.g. at index 2 with siblings 0 and 1 hidden it
	 * returns true. The element's own visibility is not checked, and index -1 yields false.
	 */
	public final boolean isFirstInContainer(Plot visibilityFilter) {
		final int index = getIndex();
		if (visibilityFilter == null || index <= 0) {
			return index == 0;
		} else {
			for (int i = index - 1; i >= 0; --i) {
				ScriptElement e = fContainer.get(i);
				if (visibilityFilter.isVisible(e)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Mirror of isFirstInContainer: with a filter, at index 2 of 4 and element 3 hidden, no later
	 * sibling is visible and the result is true.
	 */
	public final boolean isLastInContainer(Plot visibilityFilter) {
		final int index = getIndex();
		if (index < 0) {
			return false;
		}
		final int size = fContainer.size();
		final int lastIndex = size - 1;
		if (visibilityFilter == null) {
			return index == lastIndex;
		} else {
			for (int i = index + 1; i <= lastIndex; ++i) {
				ScriptElement e = fContainer.get(i);
				if (visibilityFilter.isVisible(e)) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * With a filter this holds when no sibling on either side is visible, whatever the element's
	 * own visibility.
	 */
	public final boolean isAloneInContainer(Plot visibilityFilter) {
		if (fContainer == null) {
			return false;
		} else {
			if (visibilityFilter == null) {
				return fContainer.size() == 1;
			} else {
				return isFirstInContainer(visibilityFilter) && isLastInContainer(visibilityFilter); // TODO optimize?
			}
		}
	}
	
	/**
	 * Returns the live child list, not a copy; null for elements created with kNoChildren.
	 */
	public ScriptElementList getChildren() {
		return fChildContainer;
	}
	
	/**
	 * Builds a new plain list of the children whose own visible flag is set; a plot filter is not
	 * involved. Returns null, not an empty list, when there is no child list.
	 */
	public ScriptElementList getVisibleChildren() {
		ScriptElementList children = getChildren();
		if (children == null) {
			return null;
		} else {
			ScriptElementList visibleChildren = new ScriptElementList();
			for (ScriptElement child : children) {
				if (child.isVisible()) {
					visibleChildren.add(child);
				}
			}
			return visibleChildren;
		}
	}
	
	public boolean hasChildren() {
		if (fChildContainer == null) {
			return false;
		} else {
			return fChildContainer.size() > 0;
		}
	}
	
	public boolean hasOneChild() {
		if (fChildContainer == null) {
			return false;
		} else {
			return fChildContainer.size() == 1;
		}
	}
	
	/**
	 * Returns whether any of the properties of this ScriptElement have been edited.
	 * fIsNew is not taken into account.
	 */
	public final boolean containsEditedProperties() {
		// The shared default tester also treats the name and the modification and creation times
		// as default, so renaming alone does not count as an edit here.
		return containsEditedProperties(sPropertyDefaultTester);
	}
	
	/**
	 * Plot, dynamic time of day and character list are skipped whatever tester is passed. A
	 * non-null tester decides for the others and may print the first offending property; with
	 * null, each property's own isDefaultValue is used. Returns at the first non-default property.
	 */
	public final boolean containsEditedProperties(PropertyDefaultTester defaultTester) {
		for (Property property : this) {
			if (property.getID() == PropertyIDs.PLOT || property.getID() == PropertyIDs.DYNAMIC_TIME_OF_DAY || property.getID() == PropertyIDs.CHARACTER_LIST) {
				continue;
			} else if (defaultTester != null) {
				if (defaultTester.isPropertyDefaultValue(property)) {
					continue;
				} else {
					if (defaultTester.printNonDefaultProperties()) {
						System.out.println("Property " + property.getName() + " with id " + property.getID() + " of element " + getEnumerationLabel() +  " (" + getName() + ") has a non-default value of '" + 
								property.valueAsString() + "'. (via PropertyDefaultTester)");
					}
					return true;
				}
			} else if (!property.isDefaultValue()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns whether this ScriptElement contains any non-default properties or whether any of 
	 * its children contain properties that aren't at their default value.
	 */
	public final boolean containsEditedPropertiesOrChildren(PropertyDefaultTester defaultTester) {
		// Short-circuits: children are searched only when this element's own properties are all
		// default.
		return containsEditedProperties(defaultTester) || containsNonDefaultChildren(defaultTester);
	}
	
	/**
	 * Recurses through every descendant depth-first and stops at the first one with an edited
	 * property.
	 */
	public final boolean containsNonDefaultChildren(PropertyDefaultTester defaultTester) {
		if (hasChildren()) {
			for (ScriptElement child : getChildren()) {
				if (child.containsEditedPropertiesOrChildren(defaultTester)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public abstract boolean acceptsChild(ScriptElement newChild, ScriptElementList sourceList);
	
	/**
	 * Recorded as a move into no container; does nothing if the element is already in none.
	 */
	public final void removeFromContainer(Object source, ScriptElementSelectionProvider selectionProvider) {
		moveIntoContainer(source, null, 0, selectionProvider);
	}
	
	/**
	 * Targets the end of the new list, e.g. index 3 for a list of 3; a null list gives -1.
	 */
	public final void moveIntoContainer(Object source, ScriptElementList newContainer) {
		int index = newContainer != null ? newContainer.size() : -1;
		moveIntoContainer(source, newContainer, index, null);
	}
	
	/**
	 * Builds a MoveElementEdit and sends it up as an undoable event; the lists themselves are not
	 * changed here.
	 */
	public final void moveIntoContainer(Object source, ScriptElementList newContainer, int index, ScriptElementSelectionProvider selectionProvider) {
		// nothing to do if the element is not in any container or already sits at the target position
		if (newContainer == fContainer) {
			if (fContainer == null) {			
				return;
			} else if (index == fContainer.indexOf(this)) {
				return;
			}
		}
		ScriptElement parent = getParent();
		
		MoveElementEdit edit = new MoveElementEdit(this, newContainer, index, selectionProvider);
		UndoableEditEvent undoEvent = new UndoableEditEvent(source, edit);
		
		// The event starts at the parent and climbs to the root. For a parentless element it goes
		// to this element's own notifyUndoableEditHappened, which in this class forwards only to
		// fParent, so a root relies on an override to receive it.
		if (parent != null) {
			parent.notifyUndoableEditHappened(this, undoEvent);
		} else {
			notifyUndoableEditHappened(this, undoEvent);
		}
	}
	
	/**
	 * The target must be an owning list or null; referencing lists are refused. Removal comes
	 * before insertion, so when moving forward within the same list the index is reduced by one:
	 * in a list of 3 with the element at 0, index 3 becomes 2 after removal, which appends it at
	 * the end.
	 */
	public final void moveIntoContainerNoUndo(ScriptElementList newContainer, int index) {
		if (newContainer != null && !(newContainer instanceof OwningScriptElementList)) {
			throw new RuntimeException("Cannot move ScriptElement into ScriptElementList that does not own its elements!");
		} else if (fContainer != null) {
			int oldIndex = fContainer.indexOf(this);
			if (fContainer == newContainer && oldIndex < index){
				--index;
			}
			fContainer.remove(oldIndex);
		}
		if (newContainer != null) {
			newContainer.add(index, this);
		}
	}

	/**
	 * This and the following notify methods forward unchanged to fParent, so each event climbs to
	 * the root, where the base implementation drops it; subclasses override them to react.
	 */
	protected void notifyElementAdded(ScriptElement parent, ScriptElementList container, int index, ScriptElement newElement) {
		if (fParent != null) {
			fParent.notifyElementAdded(parent, container, index, newElement);
		}
	}
	
	protected void notifyElementRemoved(ScriptElement parent, ScriptElementList container, int index, ScriptElement removedElement) {
		if (fParent != null) {
			fParent.notifyElementRemoved(parent, container, index, removedElement);
		}
	}
	
	protected void notifyPropertyAboutToChange(ScriptElement element, PropertyEvent event) {
		if (fParent != null) {
			fParent.notifyPropertyAboutToChange(element, event);
		}
	}
	
	protected void notifyPropertyChanged(ScriptElement element, PropertyEvent event) {
		if (fParent != null) {
			fParent.notifyPropertyChanged(element, event);
		}
	}

	/**
	 * Local listeners are told first through the superclass, then the event climbs the tree with
	 * this element as its source; the changed event below keeps the same order.
	 */
	@Override
	protected void notifyPropertyAboutToChange(PropertyEvent event) {
		super.notifyPropertyAboutToChange(event);
		notifyPropertyAboutToChange(this, event);
	}

	@Override
	protected void notifyPropertyChanged(PropertyEvent event) {
		super.notifyPropertyChanged(event);
		notifyPropertyChanged(this, event);
	}
	
	protected void notifyUndoableEditHappened(ScriptElement element, UndoableEditEvent event) {
		if (fParent != null) {
			fParent.notifyUndoableEditHappened(element, event);
		}
	}
	
	/**
	 * An edit reported to this element is fired to its own listeners, then passed up with this
	 * element as its source.
	 */
	@Override
	public void undoableEditHappened(UndoableEditEvent event) {
		super.fireUndoableEditEvent(event);
		notifyUndoableEditHappened(this, event);
	}
	
	protected void notifyNumberLocked(ScriptElement element, String lockedNumber) {
		if (fParent != null) {
			fParent.notifyNumberLocked(element, lockedNumber);
		}
	}
	
	protected void notifyNumberUnlocked(ScriptElement element, String lockedNumber) {
		if (fParent != null) {
			fParent.notifyNumberUnlocked(element, lockedNumber);
		}
	}
	
	protected void notifyVisibilityChanged(ScriptElement element, ScriptElement newParent) {
		if (fParent != null) {
			fParent.notifyVisibilityChanged(element, newParent);
		}
	}
	
	protected void notifyEnumerationChanged(ScriptElement parent, ScriptElement element) {
		if (fParent != null) {
			fParent.notifyEnumerationChanged(parent, element);
		}
	}
	
	/**
	 * Returns the topmost ancestor, but null rather than the element itself when it has no parent;
	 * for a child of root R the result is R.
	 */
	public ScriptElement getRootElement() {
		ScriptElement previousParent = null;
		ScriptElement parent = getParent();
		while (parent != null) {
			previousParent = parent;
			parent = parent.getParent();
		}
		return previousParent;
	}
	
	/**
	 * Checks direct children before recursing, and the element itself does not count; unlike
	 * getFirstDescendentOfType, Proxies are not followed.
	 */
	public final boolean hasDistantChild(final ScriptElement childCandidate) {
		if (childCandidate == null) {
			return false;
		} else if (fChildContainer == null) {
			return false;
		} else if (fChildContainer.contains(childCandidate)) {
			return true;
		}
		for (ScriptElement child : fChildContainer) {
			if (child.hasDistantChild(childCandidate)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True for any ancestor up the parent chain, false for the element itself.
	 */
	public final boolean hasParent(final ScriptElement parentCandidate) {
		if (parentCandidate == null || fParent == null) {
			return false;
		} else if (parentCandidate == fParent) {
			return true;
		} else {
			return fParent.hasParent(parentCandidate);
		}
	}
	
	/**
	 * An unchanged string, compared null-safely, causes no notification unless a lock change set
	 * the force flag; the flag is cleared after that one notification.
	 */
	public final void setEnumeration(String numberStr) {
		if (!fForceEnumerationNotification && (fEnumerationString == null && numberStr == null || fEnumerationString != null && fEnumerationString.equals(numberStr))) {
			return;
		}
		fEnumerationString = numberStr;
		fForceEnumerationNotification = false;
		notifyEnumerationChanged(fParent, this);
	}
	
	/**
	 * An element without an assigned enumeration shows "*".
	 */
	public String getEnumerationString() {
		if (fEnumerationString == null) {
			return "*";
		} else {
			return fEnumerationString;
		}
	}
	
	public final boolean hasEnumeration() {
		return fEnumerationString != null;
	}
	
	/**
	 * Formatted type label, a space and the enumeration string, which is "*" when unset.
	 */
	public String getEnumerationLabel() {
		return fI18n.format(fTypeLabel) + " " + getEnumerationString();
	}

	/**
	 * A real change is wrapped in a SetLockedEnumerationEdit and sent to the parent chain; the
	 * field itself is not changed here.
	 */
	public final void setLockedEnumeration(String lockedEnumeration) {
		if (fLockedEnumerationString == null && lockedEnumeration == null || fLockedEnumerationString != null && fLockedEnumerationString.equals(lockedEnumeration)) {
			return;
		}
		SetLockedEnumerationEdit edit = new SetLockedEnumerationEdit(this, null, lockedEnumeration);
		notifyUndoableEditHappened(this, new UndoableEditEvent(this, edit));
	}
	
	/**
	 * The old number is unlocked before the new one is locked, and the force flag makes the next
	 * setEnumeration notify even if the string is the same.
	 */
	public final void setLockedEnumerationNoUndo(String lockedEnumeration) {
		if (fLockedEnumerationString != null) {
			notifyNumberUnlocked(this, fLockedEnumerationString);
		}
		fLockedEnumerationString = lockedEnumeration;
		fForceEnumerationNotification = true;
		if (fLockedEnumerationString != null) {
			notifyNumberLocked(this, fLockedEnumerationString);
		}
	}
	
	public final String getLockedEnumeration() {
		return fLockedEnumerationString;
	}

	/**
	 * Returns the value of the element's name property, or an empty string if it is not set.
	 */
	public String getName() {
		// Both a missing property and a null value yield "".
		String name = getValue(PropertyIDs.NAME, "");
		return name == null ? "" : name;
	}
	
	/**
	 * Sets the element's name property without recording an undo step.
	 */
	public final boolean setName(String name) {
		return setName(null, name);
	}

	/**
	 * Writes the name property without an undo step and returns the result of setValueNoUndo.
	 */
	public final boolean setName(Object source, String name) {
		return setValueNoUndo(source, PropertyIDs.NAME, name);
	}
	
	/**
	 * Only an actual change notifies, passing the current parent along.
	 */
	public final void setVisible(boolean visible) {
		if (fIsVisible == visible) {
			return;
		}
		fIsVisible = visible;
		notifyVisibilityChanged(fParent, this);
	}
	
	public final boolean isVisible() {
		return fIsVisible;
	}
	
	/**
	 * (e.g. new empty entry)
	 */
	public final void setIsNew(final boolean isNew) {
		fIsNew = isNew;
	}
	
	/**
	 * (e.g. new empty entry)
	 */
	public final boolean isNew() {
		return fIsNew;
	}
	
	/**
	 * Depth-first walk: a false from beginVisitingElement aborts the whole visit, properties are
	 * visited before children, and a false from endVisitingElement also stops the remaining
	 * siblings and ancestors.
	 */
	public final boolean visit(ScriptElementVisitor visitor, boolean visitProperties) {
		if (!visitor.beginVisitingElement(this)) {
			return false;
		}
	
		if (visitProperties) {
			visitProperties(visitor);
		}
		if (!visitChildren(visitor, visitProperties)) {
			return false;
		}
		
		return visitor.endVisitingElement(this);
	}

	/**
	 * A false from visitProperty stops only the remaining properties of this element; the visit
	 * itself goes on.
	 */
	public final void visitProperties(ScriptElementVisitor visitor) {
		for (int i = 0, count = countProperties(); i < count; ++i) {
			if (!visitor.visitProperty(this, getProperty(i))) {
				break;
			}
		}
	}
	
	/**
	 * Visits only the single child list under the label "children"; subclasses with more lists can
	 * override and call the overload below.
	 */
	protected boolean visitChildren(ScriptElementVisitor visitor, boolean visitProperties) {
		if (fChildContainer != null) {
			if (!visitChildren(visitor, visitProperties, fChildContainer, "children")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * An empty list gets no begin or end call. A false from beginVisitingChildren skips these
	 * children but lets the visit continue; if a child aborts, endVisitingChildren is not called
	 * and false propagates.
	 */
	protected final boolean visitChildren(final ScriptElementVisitor visitor, boolean visitProperties, 
			final ScriptElementList children, final String containerType) {
		if (children.size() == 0) {
			return true;
		}

		if (!visitor.beginVisitingChildren(this, containerType)) {
			return true;
		}

		for (ScriptElement child : children) {
			if (!child.visit(visitor, visitProperties)) {
				return false;
			}
		}
		
		visitor.endVisitingChildren();
		
		return true;
	}

	/**
	 * Previous element in pre-order: the deepest last descendant of the previous sibling, or the
	 * parent when there is none. With siblings A(a1, a2(x)) and B, starting from B gives x.
	 */
	public final ScriptElement getPreviousTreeElement() {
		ScriptElement previousElement = getPreviousSiblingInContainer();
		if (previousElement != null) {
			while (previousElement.fChildContainer != null && previousElement.fChildContainer.size() > 0) {
				previousElement = previousElement.fChildContainer.get(previousElement.fChildContainer.size() - 1); 
			}
			return previousElement;
		} else {
			return fParent;
		}
	}

	/**
	 * Next element in pre-order: the first child, otherwise the next sibling of this element or
	 * its nearest ancestor that has one; null past the end of the whole tree.
	 */
	public final ScriptElement getNextTreeElement() {
		if (fChildContainer != null && fChildContainer.size() > 0) {
			return fChildContainer.get(0);
		} else {
			ScriptElement element = this; 
			while (element != null) {
				ScriptElement sibling = element.getNextSiblingInContainer();
				if (sibling != null) {
					return sibling;
				}
				element = element.fParent;
			}
		}
		return null;
	}
	
	/**
	 * Stays within the element's own list; null at index 0 or with no container.
	 */
	public final ScriptElement getPreviousSiblingInContainer() {
		if (fContainer == null) {
			return null;
		}
		int index = fContainer.indexOf(this);
		if (index > 0) {
			return fContainer.get(index - 1);
		} else {
			return null;
		}
	}
	
	/** 
	 * Returns the previous visible sibling, going up the hierarchy to the grandparent level or higher if necessary
	 * or null if there is none. The difference to getPreviousTreeElement() is that this method never returns children.  
	 */
	public final ScriptElement getPreviousVisibleSibling() {
		// Skips results whose own visible flag is clear; these may be cousins at the same depth.
		ScriptElement element = getPreviousSibling();
		while (element != null && !element.isVisible()) {
			element = element.getPreviousSibling();
		}
		return element;
	}
	
	/** 
	 * Returns the previous sibling, going up the hierarchy to the grandparent level or higher if necessary
	 * or null if there is none. The difference to getPreviousSiblingInContainer() is that this method goes 
	 * up in the hierarchy, if necessary.  
	 */
	public final ScriptElement getPreviousSibling() {
		// When the element is first in its list, the search moves to the parent's previous sibling
		// at the same depth and takes its last child, passing over siblings with no children. With
		// P1(c1, c2), P2() and P3(d1), starting from d1 skips P2 and returns c2.
		ScriptElement previousSibling = getPreviousSiblingInContainer();
		if (previousSibling != null) {
			return previousSibling;
		}
		if (fParent == null) {
			return null;
		}
		
		previousSibling = fParent.getPreviousSibling();
		while (previousSibling != null) {
			ScriptElementList children = previousSibling.getChildren();
			if (children != null && children.size() > 0) {
				return children.get(children.size() - 1);
			}
			previousSibling = previousSibling.getPreviousSibling();
		}
		return null;
	}

	/** 
	 * Returns the next visible sibling, going up the hierarchy to the grandparent level or higher if necessary
	 * or null if there is none. The difference to getNextTreeElement() is that this method never returns children.  
	 */
	public final ScriptElement getNextVisibleSibling() {
		ScriptElement element = getNextSibling();
		while (element != null && !element.isVisible()) {
			element = element.getNextSibling();
		}
		return element;
	}
	
	/** 
	 * Returns the next sibling, going up the hierarchy to the grandparent level or higher if necessary
	 * or null if there is none. The difference to getNextSiblingInContainer() is that this method goes 
	 * up in the hierarchy, if necessary.  
	 */
	public final ScriptElement getNextSibling() {
		// Mirror of getPreviousSibling, taking the first child of the next parent-level sibling
		// that has children.
		ScriptElement nextSibling = getNextSiblingInContainer();
		if (nextSibling != null) {
			return nextSibling;
		}
		if (fParent == null) {
			return null;
		}
		
		nextSibling = fParent.getNextSibling();
		while (nextSibling != null) {
			ScriptElementList children = nextSibling.getChildren();
			if (children != null && children.size() > 0) {
				return children.get(0);
			}
			nextSibling = nextSibling.getNextSibling();
		}
		return null;
	}

	/**
	 * Null when the element is last in its list or has no container.
	 */
	public final ScriptElement getNextSiblingInContainer() {
		if (fContainer == null) {
			return null;
		}
		int index = fContainer.indexOf(this);
		if (index < fContainer.size() - 1) {
			return fContainer.get(index + 1);
		} else {
			return null;
		}
	}
	
	/**
	 * Replaces the ID with a new random UUID, which also changes hashCode.
	 */
	public final void getValidID() {
		setID(UUID.randomUUID());
	}
	
	public final void setID(UUID id) {
		fID = id;
	}
	
	/**
	 * Based on the UUID hash, so a copy and its original print alike.
	 */
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
	}
	
	/**
	 * The list that holds this element, set through setContainer; null when detached.
	 */
	private ScriptElementList fContainer;
	private ScriptElement fParent;
	private UUID fID;
	private final ScriptElementList fChildContainer; // null if the element has no children
	private boolean fForceEnumerationNotification = false; // set when the locked enumeration changes, forces the next setEnumeration to notify
	private boolean fIsVisible = true;
	/**
	 * Message key formatted through I18n whenever a label is produced.
	 */
	protected final String fTypeLabel;
	protected int fEnumeration;
	protected int fSubEnumeration;
	protected String fEnumerationString; // can be null
	protected String fLockedEnumerationString; // null if not locked
	protected boolean fIsNew = false; // for empty new entries in user interface
	protected boolean fIsCloningChildren = false;
	
	// A-Z
	public static final char[] kAlphabet = new char[] {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 
		'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
		
	/**
	 * Never prints, and treats the bookkeeping properties listed below as default whatever their
	 * value.
	 */
	private static class DefaultPropertyDefaultTester implements PropertyDefaultTester {
		public DefaultPropertyDefaultTester() { }
		
		public boolean printNonDefaultProperties() {
			return false;
		}
		
		public boolean isPropertyDefaultValue(Property property) {
			switch (property.getID()) {
			case PropertyIDs.NAME:
			case PropertyIDs.MODIFICATION_TIME:
			case PropertyIDs.CREATION_TIME:
			case PropertyIDs.PLOT:
			case PropertyIDs.DYNAMIC_TIME_OF_DAY:
			case PropertyIDs.CHARACTER_LIST:
				return true;
			default:
				return property.isDefaultValue();
			}
		}		
	};
	
	/**
	 * Single shared instance used by the no-argument containsEditedProperties.
	 */
	static private PropertyDefaultTester sPropertyDefaultTester = new DefaultPropertyDefaultTester();
}
