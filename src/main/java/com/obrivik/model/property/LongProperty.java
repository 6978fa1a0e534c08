package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

/**
 * A property for long values
 */
public class LongProperty extends Property {
	private long fValue;
	
	/**
	 * Constructor
	 * @param info
	 */
	public LongProperty(LongPropertyInfo info) {
		// Starts at the info's default.
		super(info);

		// set initial value
		fValue = info.getDefaultValue();
	}
	
	/**
	 * Copy constructor
	 * @param property
	 */
	private LongProperty(LongProperty property) {
		// Used by clone(). The copy has no container, so changing it notifies nobody.
		super(property.getInfo());
		fValue = property.fValue;	
	}

	/**
	 * @see Property#isEqual(Property)
	 */
	public boolean isEqual(Property property) {
		// The properties have to be of the same type
		if (!(property instanceof LongProperty))
			return false;
		LongProperty p = (LongProperty)property;
		
		// values must be the same
		return (this.fValue == p.fValue);
	}

	/**
	 * @see Property#assign(Object, Property)
	 */
	public boolean assign(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof LongProperty))
			return false;
		LongProperty p = (LongProperty)property;
		// Passes true, so each assign starts a new undo group.
		return setValue(notificationSender, p.fValue, true);
	}

	/**
	 * @see Property#assignNoUndo(Object, Property)
	 */
	public boolean assignNoUndo(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof LongProperty))
			return false;
		LongProperty p = (LongProperty)property;
		return (setValueNoUndo(notificationSender, p.fValue) != null);
	}
	
	/**
	 * @see Property#valueAsLocalizedString(I18n)
	 */
	public String valueAsLocalizedString(I18n i18n) {
		return Long.toString(fValue);
	}

	/**
	 * @see Property#valueAsString()
	 */
	public String valueAsString() {
		return Long.toString(fValue);
	}
	
	/**
	 * @see Property#isDefaultValue()
	 */
	public boolean isDefaultValue() {
		LongPropertyInfo info = (LongPropertyInfo)fInfo;
		// Compares with the info's default value.
		return (info.getDefaultValue() == fValue);
	}
	
	/**
	 * Sets the value to the default value.
	 * 
	 * @param notificationSender			the sender of this notification; used to ignore own notifications
	 * @return								true if the value could be cleared,
	 * 										false otherwise (e.g. because "setValueNotification()" returned false)
	 */
	public boolean clear(Object notificationSender) {
		LongPropertyInfo info = (LongPropertyInfo)fInfo;
		return setValue(notificationSender, info.getDefaultValue(), true);
	}
	
	/**
	 * Sets the value to the given value. Generates "setValueNotification" and "generateUndoableEdit" notifications.
	 * 
	 * @param notificationSender			the sender of this notification; used to ignore own notifications
	 * @param value							the value to set
	 * @return								true if the value could be set,
	 * 										false otherwise (e.g. because Property.setValueNotification() returned false)
	 */
	public final boolean setValue(Object notificationSender, long value, boolean generateUndoEvent) {
		// About-to-change is sent even when the value turns out unchanged; false is then returned
		// and no edit is made.
		if (!notifyValueAboutToChange(notificationSender)) {
			return false;
		} else {
            Property undoData = setValueNoUndo(notificationSender, value);
            if (undoData != null) {
                // The flag is passed as startNewUndoGroup: false still records the edit, only
                // without starting a new undo group.
                generateUndoableEdit(undoData, generateUndoEvent);
                return true;
            } else {
                return false;
            }
		}
	}
	
	/**
	 * Like "setValue" but does not create an UndoableEdit.
	 * 
	 * @return	the value of the undo data (which is the previous value) or null, if nothing needs to be undone.
	 */
	public Property setValueNoUndo(Object notificationSender, long value) {
		// There is no clamping, unlike IntegerProperty; any long is accepted.
		if (fValue == value)
			return null;
		
		// Taken before the assignment so it keeps the old value.
		LongProperty undoData = (LongProperty)clone();
		fValue = value;
		notifyValueChanged(notificationSender, undoData);
		
		return undoData;
	}
	
	public final long getValue() {
		return fValue;
	}
	
	/**
     * @see Property#clone()
     */
    public Property clone() {
        return new LongProperty(this);
    }
}
