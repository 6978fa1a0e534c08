/*
 * Keeps a set of typed properties, both in the order they were added and keyed by ID. It routes
 * typed get and set calls by ID to them, tells listeners about changes, and passes undoable edits
 * on to registered edit listeners. addProperty and removeProperty always update the list and the
 * map together. They also attach or detach the property and, for a text property, register or
 * unregister this container on its document. Change notices go first to the generic listeners and
 * then to the listeners for the changed ID. Edits from generateUndoableEdit and from text
 * documents both leave through fireUndoableEditEvent. UndoablePropertyEdit keeps old and new
 * snapshots and reapplies them through assignNoUndo.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.textengine.Color;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;
import com.obrivik.undo.UndoableEdit;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.undo.UndoableEditListener;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.eclipse.swt.graphics.ImageData;

@SuppressWarnings("javadoc")
public class PropertyContainer
implements UndoableEditListener, Iterable<Property>, Cloneable {
	/**
	 * Shared with clones made by clone(), and handed to every UndoablePropertyEdit to build its
	 * presentation names.
	 */
	protected final I18n fI18n;
	private final List<Property> fProperties; // in order of adding
	private final Map<Integer,Property> fPropertyMap; // maps property IDs onto properties
	/**
	 * Created on the first per-ID registration and set back to null once the last listener is
	 * removed, so null means no per-ID listeners.
	 */
	private Map<Integer,ListenersForID> fPropertyListeners; // property listeners per property ID
	/**
	 * Same lifecycle as fPropertyListeners: null until the first generic listener is added and
	 * again after the last is removed.
	 */
	private List<PropertyListener> fAllPropertiesListeners; // "generic" property listeners
	/**
	 * Null while empty; receives edits made by properties as well as edits bubbled up from text
	 * documents.
	 */
	private List<UndoableEditListener> fEditListeners;
	// ------------------------------------------------------------------------
	/** Helper storing listeners for a single property */
	private class ListenersForID {
		/**
		 * Key under which this group is stored in fPropertyListeners; hashCode returns it.
		 */
		final int id;
		/**
		 * A list, so the same listener added twice for one ID is called twice.
		 */
		final List<PropertyListener> listeners;
		public ListenersForID(int id) {
			this.id = id;
			listeners = new ArrayList<>();
		}
		public final void addListener(PropertyListener l) {
			listeners.add(l);
		}
		public final void removeListener(PropertyListener l) {
			// List.remove drops only the first occurrence of the listener.
			listeners.remove(l);
		}
		public final int countListeners() {
			return listeners.size();
		}
		@Override
		public int hashCode() {
			return id;
		}
	}
	// ------------------------------------------------------------------------
	public PropertyContainer(I18n i18n) {
		fI18n = i18n;
		fProperties = new ArrayList<>();
		fPropertyMap = new HashMap<>();
	}// construct()
	protected PropertyContainer(I18n i18n, PropertyContainer srcContainer, CloneFactory factory) {
		// Listener collections are not copied; they stay null in the new container.
		this(i18n);
		// Each copy goes through addProperty, so the duplicate-ID check, attachment and document
		// listener registration apply to it just as to a new property.
		if(factory != null) {
			for(Property srcProperty : srcContainer)
				addProperty(factory.clone(srcProperty));
		} else {
			for(Property srcProperty : srcContainer)
				addProperty(srcProperty.clone());
		}
	}
	public I18n getI18n() {
		return fI18n;
	}
	@Override
	public PropertyContainer clone() {
		// Keeps the same I18n and passes no factory, so every property is copied with its own
		// clone().
		return new PropertyContainer(fI18n,this,null);
	}
	public PropertyContainer clone(I18n i18n, CloneFactory factory) {
		return new PropertyContainer(i18n, this, factory);
	}
	/**
	 * Allows to copy from one property container to another.
	 * Assumes layout of both containers to be identical at least
	 * for those properties which shall be copied!
	 * 
	 * Every property id in this container is matched within the source
	 * container and its value assigned internally to this container.
	 * It is assumed that source container at least contains these
	 * properties but may contain additional properties.
	 * Properties of this container not existing in source container
	 * are skipped.
	 */
	public void assign(Object source, PropertyContainer c) {
		// Assigning a container to itself would copy each value onto itself, so it returns at
		// once.
		if(c==this) return;
		Property p,cp;
		for(Iterator<Property> i=c.iterator();i.hasNext();) {
			p = i.next();
			cp = findProperty(p.getID());
			// IDs the source has but this container lacks are skipped; properties only this
			// container has are left unchanged.
			if(cp==null) continue;
			cp.assign(source,p);
		}
	}
	/**
	 * Unlike the bulk assign, this throws a RuntimeException if either side lacks the ID or the
	 * two property classes differ.
	 */
	public void assign(Object source, PropertyContainer c, int propertyID) {
		final Property p = c.findProperty(propertyID);
		if(p==null) throw new RuntimeException("Source element does not contain a property with id "+propertyID);
		final Property cp = findProperty(propertyID);
		if(cp==null) throw new RuntimeException("Target element does not contain a property with id "+propertyID);
		if(p.getClass()!=cp.getClass())
			throw new RuntimeException("Property type mismatch!");
		cp.assign(source,p);
	}
	public void assignExcept(Object source, PropertyContainer c, int[] exceptPropertyIDs) {
		if(c==this) return;
		// With nothing to exclude, this is the same as a full assign.
		if(exceptPropertyIDs==null || exceptPropertyIDs.length==0) {
			assign(source,c);
			return;
		}
		// Excluded IDs go into a set for constant-time lookup; for example, an exceptPropertyIDs
		// of {3} copies every matching ID except 3.
		final Set<Integer> pids = new HashSet<>();
		for(int pid : exceptPropertyIDs) pids.add(pid);
		Property p; int pid;
		for(Iterator<Property> i=c.iterator();i.hasNext();) {
			p = i.next();
			pid = p.getID();
			if(pids.contains(pid)) continue;
			final Property cp = findProperty(pid);
			if(cp==null) continue;
			cp.assign(source,p);
		}
	}
	// ------------------------------------------------------------------------
	/**
	 * Adding a property
	 */
	public final void addProperty(IntegerPropertyInfo i) {
		addProperty(new IntegerProperty(i));
	}
	public final void addProperty(LongPropertyInfo i) {
		addProperty(new LongProperty(i));
	}
	public final void addProperty(FloatPropertyInfo i) {
		addProperty(new FloatProperty(i));
	}
	public final void addProperty(OptionPropertyInfo i) {
		addProperty(new OptionProperty(i));
	}
	public final void addProperty(StringPropertyInfo i) {
		addProperty(new StringProperty(i));
	}
	public final void addProperty(ReferencePropertyInfo i) {
		addProperty(new ReferenceProperty(i));
	}
	public final void addProperty(ColorPropertyInfo i) {
		addProperty(new ColorProperty(i));
	}
	public final void addProperty(BooleanPropertyInfo i) {
		addProperty(new BooleanProperty(i));
	}
	public final void addProperty(DurationPropertyInfo i) {
		addProperty(new DurationProperty(i));
	}
	public final void addProperty(LengthPropertyInfo i) {
		addProperty(new LengthProperty(i));
	}
	public final void addProperty(ImageDataPropertyInfo i) {
		addProperty(new ImageDataProperty(i));
	}
	public final void addProperty(Property property) {
		final int id = property.getID();
		// A duplicate ID throws before anything is changed, so the container stays as it was.
		if(fPropertyMap.containsKey(id))
			throw new RuntimeException("Property with this ID already contained in PropertyContainer! ("+property.getInfo().getName()+")");
		fProperties.add(property);
		fPropertyMap.put(id,property);
		// Runs only after the property is in both the list and the map.
		property.attachedToContainer(this);
		if(property instanceof TextProperty) {
			final Document doc = ((TextProperty)property).getValue();
			// From here on, edits made inside the document arrive at undoableEditHappened and are
			// forwarded to this container's edit listeners.
			doc.addUndoableEditListener(this);
		}
	}
	public final void removeProperty(Property p) {
		if(p==null) return;
		// Checked only when assertions are enabled; otherwise only the ID is checked below.
		assert p.getContainer()==this;
		final int id = p.getID();
		// The presence check is by ID only, so an ID that is not in the map returns without
		// touching the list.
		if(!fPropertyMap.containsKey(id)) return;
		if(p instanceof TextProperty) {
			final Document doc = ((TextProperty)p).getValue();
			// Undoes the registration done in addProperty before the property leaves the
			// container.
			doc.removeUndoableEditListener(this);
		}
		fProperties.remove(p);
		fPropertyMap.remove(id);
		p.detachedFromContainer(this);
	}
	public final void removeProperty(int id) {
		// For an unknown ID the map returns null, which the null check above ignores.
		removeProperty(fPropertyMap.get(id));
	}
	/** Number of available properties */
	public final int countProperties() {
		return fProperties.size();
	}
	/** Get property by index */
	public final Property getProperty(int idx) {
		// The index follows adding order; an index out of range throws IndexOutOfBoundsException.
		return fProperties.get(idx);
	}
	/** Finds a property by its ID */
	@SuppressWarnings("unchecked")
	public <PropertyType extends Property> PropertyType findProperty(int id) {
		// The cast is unchecked here, so a wrong target type surfaces as a ClassCastException at
		// the caller's assignment.
		return (PropertyType)fPropertyMap.get(id);
	}
	// ------------------------------------------------------------------------
	/**
	 * Returns true if property value should be saved even if it equals the
	 * property default value.
	 */
	public boolean alwaysSaveValue(Property property) {
		// Base answer is false for every property; subclasses may override per property.
		return false;
	}
	// ------------------------------------------------------------------------
	/**
	 * Getting values out of properties by property ID or property object
	 * 
	 * Use templates?
	 */
	public final String getValue(int id, String def) {
		// def is returned only when the ID is absent; an ID held by another property type throws
		// ClassCastException at this cast.
		final StringProperty p = (StringProperty)findProperty(id);
		if(p==null) return def;
		return p.getValue();
	}
	public final boolean getValue(int id, boolean def) {
		final BooleanProperty p = (BooleanProperty)findProperty(id);
		if(p==null) return def;
		return p.getValue();
	}
	public final int getValue(int id, int def) {
		// Accepts either integer or option properties; any other type, or an absent ID, yields def
		// instead of throwing.
		final Property p = findProperty(id);
		if(p instanceof IntegerProperty) {
			return ((IntegerProperty)p).getValue();
		} else if(p instanceof OptionProperty) {
			return ((OptionProperty)p).getValue();
		} else return def;
		// other types??
	}
	public final float getValue(int id, float def) {
		final FloatProperty p = (FloatProperty)findProperty(id);
		if(p==null) return def;
		return p.getValue();
	}
	public final Length getValue(int id, Length def) {
		final LengthProperty p = (LengthProperty)findProperty(id);
		if(p==null) return def;
		return p.getValue();
	}
	public final Color getValue(int id, Color def) {
		final ColorProperty p = (ColorProperty)findProperty(id);
		if(p==null) return def;
		return p.getValue();
	}
	public final UUID getValue(int id, UUID def) {
		final ReferenceProperty p = (ReferenceProperty)findProperty(id);
		if(p==null) return def;
		return p.getValue();
	}
	public final String getValue(StringPropertyInfo info) {
		return getValue(info.getID(), info.getDefaultValue());
	}
	public final boolean getValue(BooleanPropertyInfo info) {
		return getValue(info.getID(), info.getDefaultValue());
	}
	public final int getValue(IntegerPropertyInfo info) {
		// Does not go through getValue(int,int), so an option property stored under this ID throws
		// ClassCastException rather than being read.
		final IntegerProperty p = findProperty(info.getID());
		if(p==null) return info.getDefaultValue();
		return p.getValue();
	}
	public final int getValue(OptionPropertyInfo info) {
		final OptionProperty p = findProperty(info.getID());
		if(p==null) return info.getDefaultValue();
		return p.getValue();
	}
	public final float getValue(FloatPropertyInfo info) {
		return getValue(info.getID(), info.getDefaultValue());
	}
	public final Length getValue(LengthPropertyInfo info) {
		return getValue(info.getID(), info.getDefaultValue());
	}
	public final Color getValue(ColorPropertyInfo info) {
		return getValue(info.getID(), info.getDefaultValue());
	}
	public final UUID getValue(ReferenceOptionPropertyInfo info) {
		// The info supplies no default here, so an absent reference reads as null.
		return getValue(info.getID(), (UUID)null);
	}
	// ------------------------------------------------------------------------
	/**
	 * Setting values into properties by id or property object
	 * 
	 * 'noUndo' means that no undoable edit is generated!
	 * 
	 * Use templates?
	 */
	public final boolean setValueNoUndo(Object source, int id, String v) {
		final StringProperty p = (StringProperty)findProperty(id);
		if(p==null) return false;
		// Reports true when the property's setValueNoUndo returns non-null; an absent ID gives
		// false.
		return p.setValueNoUndo(source, v)!=null;
	}
	public final boolean setValueNoUndo(Object source, int id, boolean v) {
		final BooleanProperty p = (BooleanProperty)findProperty(id);
		if(p==null) return false;
		return p.setValueNoUndo(source, v)!=null;
	}
	public final boolean setValueNoUndo(Object source, int id, int v) {
		// Same dispatch between integer and option properties as the int getter; other types
		// return false.
		final Property p = findProperty(id);
		if(p instanceof IntegerProperty) {
			return ((IntegerProperty)p).setValueNoUndo(source,v)!=null;
		} else if(p instanceof OptionProperty) {
			return ((OptionProperty)p).setValueNoUndo(source,v)!=null;
		} else return false;
	}
	public final boolean setValueNoUndo(Object source, int id, float v) {
		final FloatProperty p = (FloatProperty)findProperty(id);
		if(p==null) return false;
		return p.setValueNoUndo(source, v)!=null;
	}
	public final boolean setValueNoUndo(Object source, int id, Length l) {
		final LengthProperty p = (LengthProperty)findProperty(id);
		if(p==null) return false;
		return p.setValueNoUndo(source, l)!=null;
	}
	public final boolean setValueNoUndo(Object source, int id, Color c) {
		final ColorProperty p = (ColorProperty)findProperty(id);
		if(p==null) return false;
		return p.setValueNoUndo(source, c)!=null;
	}
	public final boolean setValue(Object source, int id, String v) {
		final Property p = findProperty(id);
		// An absent ID returns false, while a property of any type other than string or text
		// throws ClassCastException below.
		if(p==null) return false;
		if(p instanceof StringProperty) {
			return ((StringProperty)p).setValue(source, v, true);
		} else if(p instanceof TextProperty) {
			final Document oldDoc = ((TextProperty)p).getValue();
			// Builds a temporary document with the old document's default styles, fills it with v
			// and compares the two; only a differing result is copied in.
			final Document newDoc = new DefaultDocumentFactory(getI18n())
				.createDocument(oldDoc.getDefaultParagraphStyle(), oldDoc.getDefaultCharacterStyle());
			newDoc.setText(v, oldDoc.getDefaultCharacterStyle(), oldDoc.getDefaultParagraphStyle());
			if(!newDoc.equals(oldDoc)) {
				// The text is copied into the existing document rather than replacing it, so the
				// edit listener registered on it in addProperty stays in place.
				oldDoc.setText(newDoc);
				return true;// value changed
			}
			return false;// value not changed
		} else throw new ClassCastException();
	}
	public final boolean setValue(Object source, int id, boolean v) {
		final BooleanProperty p = (BooleanProperty)findProperty(id);
		if(p==null) return false;
		return p.setValue(source, v);
	}
	public final boolean setValue(Object source, int id, int v) {
		// Either an integer or an option property is accepted; any other type or an absent ID
		// gives false.
		final Property p = findProperty(id);
		if(p instanceof IntegerProperty) {
			return ((IntegerProperty)p).setValue(source,v,true);
		} else if(p instanceof OptionProperty) {
			return ((OptionProperty)p).setValue(source,v);
		} else return false;
	}
	public final boolean setValue(Object source, int id, float v) {
		final FloatProperty p = (FloatProperty)findProperty(id);
		if(p==null) return false;
		return p.setValue(source, v, true);
	}
	public final boolean setValue(Object source, int id, Length l) {
		final LengthProperty p = (LengthProperty)findProperty(id);
		if(p==null) return false;
		return p.setValue(source, l, true);
	}
	public final boolean setValue(Object source, int id, Color col) {
		final ColorProperty p = (ColorProperty)findProperty(id);
		if(p==null) return false;
		return p.setValue(source, col);
	}
	public final boolean setValue(Object source, int id, UUID uuid) {
		final ReferenceProperty p = (ReferenceProperty)findProperty(id);
		if(p==null) return false;
		return p.setValue(source, uuid);
	}
	public final boolean setValue(Object source, int id, ImageData data) {
		final ImageDataProperty p = (ImageDataProperty)findProperty(id);
		if(p==null) return false;
		return p.setValue(source, data);
	}
	// ------------------------------------------------------------------------
	/**
	 * Register/unregister listener for key value changes
	 */
	public void addPropertyListener(int id, PropertyListener l) {
		// The map is created on first use.
		if(fPropertyListeners==null)
			fPropertyListeners = new HashMap<>();
		final boolean wasContained = fPropertyListeners.containsKey(id);
		final ListenersForID lfid;
		if(wasContained)
			lfid = fPropertyListeners.get(id);
		else
			lfid = new ListenersForID(id);
		lfid.addListener(l);
		if(!wasContained)
			fPropertyListeners.put(id,lfid);
	}
	/** Add a "generic" listener which is called whenever any property changes */
	public void addPropertyListener(PropertyListener l) {
		if(fAllPropertiesListeners==null)
			fAllPropertiesListeners = new ArrayList<>();
		fAllPropertiesListeners.add(l);
	}
	public void removePropertyListener(PropertyListener l) {
		// Removes l from every ID group as well as from the generic list.
		if(fPropertyListeners!=null) {
			ListenersForID lfid;
			for(Iterator<Entry<Integer,ListenersForID>> i=fPropertyListeners.entrySet().iterator();i.hasNext();) {
				lfid = i.next().getValue();
				lfid.removeListener(l);
				// Empty groups are removed through the iterator, and the map itself returns to
				// null when none are left.
				if(lfid.countListeners()==0)
					i.remove();
			}// for()
			if(fPropertyListeners.isEmpty())
				fPropertyListeners = null;
		}
		if(fAllPropertiesListeners!=null) {
			fAllPropertiesListeners.remove(l);
			// An empty generic list goes back to null, which the notify methods test for.
			if(fAllPropertiesListeners.size()==0)
				fAllPropertiesListeners = null;
		}
	}
	/**
	 * Debug output to standard out: per-ID listeners first, then generic ones, each prefixed by
	 * indent.
	 */
	public void dumpListeners(String indent) {
		if(fPropertyListeners!=null) {
			System.out.println(indent+"property {");
			for(Iterator<Entry<Integer,ListenersForID>> i=fPropertyListeners.entrySet().iterator();i.hasNext();) {
				final ListenersForID l = i.next().getValue();
				for(PropertyListener pl : l.listeners)
					System.out.println("  "+indent+pl);
			}// for
			System.out.println(indent+"}");
		}
		if(fAllPropertiesListeners!=null) {
			System.out.println(indent+"all {");
			for(PropertyListener pl : fAllPropertiesListeners)
				System.out.println("  "+indent+pl);
			System.out.println(indent+"}");
		}
	}
	// ------------------------------------------------------------------------
	/**
	 * (Un)Register an UndoableEditListener
	 */
	public void addUndoableEditListener(UndoableEditListener l) {
		if(fEditListeners==null)
			fEditListeners = new ArrayList<>();
		fEditListeners.add(l);
	}
	public void removeUndoableEditListener(UndoableEditListener l) {
		// Removing from a container with no edit listeners does nothing.
		if(fEditListeners==null) return;
		fEditListeners.remove(l);
		// Back to null so fireUndoableEditEvent can return at once.
		if(fEditListeners.size()==0)
			fEditListeners = null;
	}
	// ------------------------------------------------------------------------
	/**
	 * Called when a property is modified
	 */
	final void notifyPropertyAboutToChange(Object source, Property p) {
		// Builds the three-argument event, so the event's old value is the property itself.
		notifyPropertyAboutToChange(new PropertyEvent(source,this,p));
	}
	protected void notifyPropertyAboutToChange(PropertyEvent e) {
		// notify generic listeners
		if(fAllPropertiesListeners!=null) {
			PropertyListener pl;
			// Iterating over a copy lets a listener add or remove listeners during the callback
			// without ConcurrentModificationException; such changes apply from the next
			// notification on.
			final List<PropertyListener> listeners = new ArrayList<>(fAllPropertiesListeners); 
			for(Iterator<PropertyListener> it=listeners.iterator();it.hasNext();) {
				pl = it.next();
				pl.propertyAboutToChange(e);
			}// for():listeners
		}
		if(fPropertyListeners!=null) {
			// find out for which id listeners are registered
			final int id = e.getProperty().getID();
			// Returning is safe here because the per-ID listeners are the last step of the method.
			if(!fPropertyListeners.containsKey(id)) return;
			final ListenersForID lfid = fPropertyListeners.get(id);
			PropertyListener l;
			for(Iterator<PropertyListener> it=(new ArrayList<>(lfid.listeners)).iterator(); it.hasNext(); ) {
				l = it.next();
				l.propertyAboutToChange(e);
			}// for():listeners
		}// listeners for id?
	}
	final void notifyPropertyChanged(Object source, Property p, Property oldValue) {
		// Unlike the about-to-change event, this one carries the separate oldValue snapshot.
		notifyPropertyChanged(new PropertyEvent(source,this,p,oldValue));
	}
	protected void notifyPropertyChanged(PropertyEvent e) {
		// notify generic listeners
		if(fAllPropertiesListeners!=null) {
			PropertyListener pl;
			final List<PropertyListener> listeners = new ArrayList<>(fAllPropertiesListeners); 
			for(Iterator<PropertyListener> it=listeners.iterator();it.hasNext();) {
				pl = it.next();
				pl.propertyChanged(e);
			}// for():listeners
		}
		if(fPropertyListeners!=null) {
			// find out for which id listeners are registered
			final int id = e.getProperty().getID();
			if(!fPropertyListeners.containsKey(id)) return;
			final ListenersForID lfid = fPropertyListeners.get(id);
			PropertyListener l;
			// Also iterates over a copy, for the same reason as the generic list above.
			for(Iterator<PropertyListener> it=(new ArrayList<>(lfid.listeners)).iterator(); it.hasNext(); ) {
				l = it.next();
				l.propertyChanged(e);
			}// for():listeners
		}
	}
	// ------------------------------------------------------------------------
	/**
	 * Called internally by properties after a property's value changed
	 */
	protected final void generateUndoableEdit(Property p, Property oldValue, boolean smallIncr) {
		// smallIncr becomes the edit's isSignificant value, which addEdit on an earlier edit
		// checks before merging.
		final UndoableEdit edit = new UndoablePropertyEdit(fI18n, p, oldValue, smallIncr);
		// The event's source is this container, and it travels the same path as edits bubbled up
		// from documents.
		undoableEditHappened(new UndoableEditEvent(this,edit));
	}
	// ------------------------------------------------------------------------
	/**
	 * Event of edit generated within property?
	 */
	@Override
	public void undoableEditHappened(UndoableEditEvent e) {
		// bubble up the event
		fireUndoableEditEvent(e);
	}
	protected final void fireUndoableEditEvent(UndoableEditEvent e) {
		// Without listeners the edit is dropped.
		if(fEditListeners==null) return;
		UndoableEditListener l;
		// Iterates over a copy so listeners may unregister themselves while handling the event.
		for(Iterator<UndoableEditListener> it=(new ArrayList<>(fEditListeners)).iterator();it.hasNext();) {
			l = it.next();
			l.undoableEditHappened(e);
		}
	}
	// ------------------------------------------------------------------------
	/**
	 * Undoable Edit generated by property change
	 */
	public static class UndoablePropertyEdit implements UndoableEdit {
		private final I18n fI18n;
		/**
		 * The live property that undo and redo write into; merging requires the same object, not
		 * just the same ID.
		 */
		private final Property fProperty;
		/**
		 * Snapshot restored by undo; fNewValue is the snapshot restored by redo.
		 */
		private final Property fOldValue;
		private Property fNewValue;
		private boolean fIsSignificant;
		private boolean fDone;
		public UndoablePropertyEdit(I18n i18n, Property p, Property oldValue,boolean significant) {
			fI18n = i18n;
			fProperty = p;
			fOldValue = oldValue;
			// Cloned at construction, so the edit must be created after the property already holds
			// its new value.
			fNewValue = p.clone();
			fIsSignificant = significant;
			// Starts in the done state, so only undo is allowed first.
			fDone = true;
		}
		public final Property getProperty() {
			return fProperty;
		}
		@Override
		public boolean addEdit(UndoableEdit anEdit) {
			// Absorbs only non-significant property edits on the same property: with old 10 and
			// new 11, merging a later 11→12 edit sets fNewValue to 12, so undo returns to 10 and
			// redo to 12.
			if(!(anEdit instanceof UndoablePropertyEdit)) return false;
			if(anEdit.isSignificant()) return false;
			final UndoablePropertyEdit e = (UndoablePropertyEdit)anEdit;
			if(e.fProperty!=fProperty) return false;
			fNewValue = e.fNewValue;
			return true;// accept the merge
		}
		@Override
		public boolean replaceEdit(UndoableEdit anEdit) {
			// This edit never replaces another edit.
			return false;
		}
		@Override
		public void die() {}
		@Override
		public boolean isSignificant() {
			return fIsSignificant;
		}
		@Override
		public String getPresentationName() {
			// The localized template's %PropertyName% placeholder is replaced with the property's
			// localized name.
			return fI18n.format(Messages.PROPERTIES_EDIT_NAME).replace("%PropertyName%",fProperty.getInfo().getLocalizedName(fI18n));
		}
		@Override
		public String getRedoPresentationName() {
			return fI18n.format(Messages.PROPERTIES_REDO).replace("%EditName%", getPresentationName());
		}
		@Override
		public String getUndoPresentationName() {
			return fI18n.format(Messages.PROPERTIES_UNDO).replace("%EditName%", getPresentationName());
		}
		@Override
		public boolean canRedo() {
			return !fDone;
		}
		@Override
		public boolean canUndo() {
			return fDone;
		}
		@Override
		public void redo() throws CannotRedoException {
			// Redo is allowed only after an undo; applying the value uses assignNoUndo with this
			// edit as source.
			if(fDone) throw new CannotRedoException();
			fProperty.assignNoUndo(this,fNewValue);
			fDone = true;
		}
		@Override
		public void undo() throws CannotUndoException {
			// Undo is allowed only while done, so undo and redo must alternate.
			if(!fDone) throw new CannotUndoException();
			fProperty.assignNoUndo(this,fOldValue);
			fDone = false;
		}
	}// class UndoablePropertyEdit
	// ------------------------------------------------------------------------

	@Override
	public Iterator<Property> iterator() {
		// Live iterator over the adding-order list; the assign methods and the copying constructor
		// walk properties through it.
		return fProperties.iterator();
	}

}// class PropertyContainer
