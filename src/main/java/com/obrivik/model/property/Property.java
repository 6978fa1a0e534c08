package com.obrivik.model.property;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;

import org.apache.log4j.Logger;

/**
 * This class is the base class for all properties.<br>
 * A property has an info with an ID to identify it, a name (e.g. "foo bar.Enabled") to show it to the user and a description.
 * It also can be asked whether its value is equal to another property object.<br><br>
 * 
 * Derived classes additionally support values like integer, Length, long,... and can convert to string (perhaps localized) to show them to the user,
 * or to set properties to new values.<br>
 * Derived classes might also contain additional property data, like minimum values, maximum values, allowed units, allowed option values, ....
 */
public abstract class Property implements Cloneable {
	
	/**
	 * Clones are given the same info, so many property objects can hold one info.
	 */
	protected final PropertyInfo fInfo;						// must be stored in every object
	/**
	 * Set and cleared only by attachedToContainer and detachedFromContainer.
	 */
	private PropertyContainer fContainer;					// non-null if the property is element of a container, null otherwise; updated by Container-methods
	private boolean fChanging = false;						// is a change to the value currently underway? This is used internally to avoid recursive changes
															// or notifications
	/**
	 * Constructor
	 * 
	 * @param info		Property infos like name, description, ...
	 */
	public Property(PropertyInfo info) {
		// Every property starts detached: until it is attached, changes notify nobody and no undo
		// edits are recorded.
		fInfo = info;
		fContainer = null;
	}
	
	/**
	 * Returns the ID of the property.
	 */
	public final int getID() {
		return fInfo.getID();
	}

	/**
	 * Uses the property ID as hash code.
	 */
	@Override
	public int hashCode() {
		// equals is not overridden, so equality stays identity and all properties with one ID hash
		// alike. Value comparison is done by isEqual.
		return fInfo.getID();
	}
	
	/**
	 * Returns a name that you can present to the user, taking localization into account.
	 */
	public final String getLocalizedName(I18n i18n) {
		return fInfo.getLocalizedName(i18n);
	}
	
	public final String getName() {
		return fInfo.getName();
	}
	
	/**
	 * Returns a description that you can present to the user, taking localization into account.
	 */
	public final String getLocalizedDescription(I18n i18n) {
		return fInfo.getLocalizedDescription(i18n);
	}
	
	/**
	 * Returns true if "property" and this property are equal.<br>
	 * Each class <b>must</b> overwrite this, so it can compare values and type for its derived class without calling "super.isEqual()"
	 * 
	 * @param property			The property to compare this object with
	 */
	public abstract boolean isEqual(Property property);

	/**
	 * Assigns the value of property "property" to this one.<br>
	 * If the property parameter has a different type than this object, false is returned.
	 * 
	 * @param property			The property to assign to the current property.
	 * @param notificationSender			the sender of this notification; used to ignore own notifications
	 * @return								true if the property could be assigned, false otherwise (e.g. because notifyValueAboutToChange() returned false)
	 */
	public abstract boolean assign(Object notificationSender, Property property);

	/**
	 * Like assign() but does not call generateUndoableEdit().
	 * 
	 * @param property			The property to assign to the current property.
	 * @return								true if the property could be assigned, false otherwise
	 * @see assign()
	 */
	public abstract boolean assignNoUndo(Object notificationSender, Property property);

	/**
	 * Like valueAsString() but returns a localized value which can be shown to the user.
	 */
	public abstract String valueAsLocalizedString(I18n i18n);

	/**
	 * Returns the property's value in string form.
	 */
	public abstract String valueAsString();
	
	/**
	 * Returns true if the current property has the same value as a newly created property default value.
	 * This is useful for showing unset values to the user in a different way.
	 */
	public abstract boolean isDefaultValue();
	
	/**
	 * Resets the value of the property to its default value.
	 * 
	 * @param notificationSender			the sender of this notification; used to ignore own notifications
	 * @return								true if the value could be cleared,
	 * 										false otherwise (e.g. because "setValueNotification()" returned false)
	 */
	public abstract boolean clear(Object notificationSender);
	

	
	/************* The following methods are used internally: ***************/
	
	/**
	 * Called internally by PropertyContainer when a property has been attached to the container.<br>
	 * Internal!
	 * 
	 * @see detachedFromContainer()
	 */
	public final void attachedToContainer(PropertyContainer container) {
		// The assert runs only with -ea. A property belongs to at most one container at a time.
		assert(fContainer == null);		// to detect problems
		fContainer = container;
	}
	
	/**
	 * Called internally by PropertyContainer when a property is being removed from a container.<br>
	 * Internal!
	 * 
	 * @see attachedToContainer()
	 */
	public final void detachedFromContainer(PropertyContainer container) {
		assert(fContainer != null);
		// The container argument is not compared with the current container.
		fContainer = null;
	}
	
	/**
	 * Returns the container that the property has been added to, or null if it still is without a container
	 * @return
	 */
	public final PropertyContainer getContainer() {
		return fContainer;
	}

	/**
	 * Returns a reference to the property info, e.g. name, description, valid value ranges, conversion units...<br>
	 * The info is static information that belongs to the property.
	 * @return
	 */
	public final PropertyInfo getInfo() {
		return fInfo;
	}
	
	/**
	 * Internal.
	 * Called by derived classes to notify the PropertyContainer that a value is going to be changed
	 * @param notificationSender	probably your "this" pointer from inside your object that has the property
	 * @return						true if the value can be changed, false otherwise (e.g. because of recursive changes)
	 */
	public final boolean notifyValueAboutToChange(Object notificationSender) {
		// A change started while the flag is set is refused with false, after logging and printing
		// a stack trace.
		if (fChanging) {
			Logger.getLogger(getClass()).debug("Trying to change property again while it is already changing");
			ObriVik.printStackTrace();
			return false;
		}

		try {
			// The flag covers only the container's about-to-change callback, so a listener that
			// tries to change this same property from inside that callback is refused. finally
			// clears it before the value is set, and also if the callback throws.
			fChanging = true;
			// A detached property always allows the change.
			if (fContainer == null)
				return true;
			fContainer.notifyPropertyAboutToChange(notificationSender, this);
			return true;
		} finally {
			fChanging = false;
		}		
	}
	
	/**
	 * Internal.
	 * Called by derived classes to notify the PropertyContainer that a value has been changed.
	 * This allows e.g. Observers to be notified by PropertyContainer.
	 * 
	 * @param notificationSender	the sender of this notification; used to ignore own notifications
	 * @param undoData				The data that is needed to perfectly undo the value change, e.g. a Property object that contains the old value.
	 */
	public final void notifyValueChanged(Object notificationSender, Property undoData) {
		// Detached properties, including clones held as undo data, send nothing.
		if (fContainer == null)
			return;
		fContainer.notifyPropertyChanged(notificationSender, this, undoData);
	}

	/**
	 * Internal.
	 * Called by derived classes to notify the PropertyContainer that a property has changed.<br>
	 * This is used to make it possible for applications
	 * to undo or redo property changes.<br>
	 * 
	 * @param undoData				The data that is needed to perfectly undo the value change, e.g. a Property object that contains the old value.
	 */
	protected final void generateUndoableEdit(Property undoData) {
		// Always starts a new undo group.
		generateUndoableEdit(undoData, true);
	}
	
	/**
	 * Internal.
	 * Called by derived classes to notify the PropertyContainer that a property has changed.<br>
	 * This is used to make it possible for the container to implement undo/redo functionality for the value changes.<br>
	 * "undoData" must be a property that contains the values of this property at the time before the change.<br>
	 * In practice, this usually will be an exact copy of the current Property object.
	 * 
	 * @param undoData				The data that is needed to perfectly undo the value change, e.g. a Property object that contains the old value.
	 */
	protected final void generateUndoableEdit(Property undoData, boolean startNewUndoGroup) {
		// A detached property records no undo edit, so its changes cannot be undone.
		if (fContainer == null)
			return;
		fContainer.generateUndoableEdit(this, undoData, startNewUndoGroup);
	}
	
	/**
	 * Make a complete copy of the property including it's values and property data.<br>
	 * The notifications are not copied, i.e. it is as if a new property was just created with the desired data.
	 */
	public abstract Property clone();
}
