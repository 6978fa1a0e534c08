package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

/**
 * This class is a property that has an integer value that can be one of a set of user-defined options
 */
public class OptionProperty extends Property {
	private int fValue;
	
	public OptionProperty(OptionPropertyInfo info) {
		// Starts at the info's default value, which is an option value, not an option index.
		super(info);

		// set initial value
		fValue = info.getDefaultValue();
	}
	
	private OptionProperty(OptionProperty property) {
		super(property.getInfo());
		fValue = property.fValue;	
	}
	
	/**
	 * @see Property#isEqual(Property)
	 */
	public boolean isEqual(Property property) {
		// The properties have to be of the same type
		if (!(property instanceof OptionProperty))
			return false;
		OptionProperty p = (OptionProperty)property;
		
		// the property infos must be the same
		if (fInfo != property.fInfo)
			return false;

		// values must be the same
		return (this.fValue == p.fValue);
	}

	/**
	 * @see Property#assign(Object, Property)
	 */
	public boolean assign(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof OptionProperty))
			return false;
		OptionProperty p = (OptionProperty)property;
		// Goes through the one-argument generateUndoableEdit, which always starts a new undo
		// group.
		return setValue(notificationSender, p.fValue);
	}

	/**
	 * @see Property#assignNoUndo(Object, Property)
	 */
	public boolean assignNoUndo(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof OptionProperty))
			return false;
		OptionProperty p = (OptionProperty)property;
		return (setValueNoUndo(notificationSender, p.fValue) != null);
	}
	
	/**
	 * @see Property#valueAsLocalizedString(I18n)
	 */
	public String valueAsLocalizedString(I18n i18n) {
		OptionPropertyInfo info = (OptionPropertyInfo)fInfo;
		// Returns "" when no option has the current value.
		return info.getLocalizedOptionNameForValue(i18n, fValue);
	}

	/**
	 * @see Property#valueAsString()
	 */
	public String valueAsString() {
		OptionPropertyInfo info = (OptionPropertyInfo)fInfo;
		// Returns "" when no option has the current value.
		return info.getOptionNameForValue(fValue);
	}
	
	/**
	 * @see Property#isDefaultValue()
	 */
	public boolean isDefaultValue() {
		OptionPropertyInfo info = (OptionPropertyInfo)fInfo;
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
		OptionPropertyInfo info = (OptionPropertyInfo)fInfo;
		return setValue(notificationSender, info.getDefaultValue());
	}
	
	/**
	 * Sets the value to the given value. Generates "setValueNotification" and "generateUndoableEdit" notifications.
	 * 
	 * @param notificationSender			the sender of this notification; used to ignore own notifications
	 * @param value							the value to set
	 * @return								true if the value could be set,
	 * 										false otherwise (e.g. because Property.setValueNotification() returned false)
	 */
	public final boolean setValue(Object notificationSender, int value) {
		if (!notifyValueAboutToChange(notificationSender)) {
			return false;
		} else {
            Property undoData = setValueNoUndo(notificationSender, value);
            if (undoData != null) {
                generateUndoableEdit(undoData);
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
	public final Property setValueNoUndo(Object notificationSender, int value) {
		// Any int is accepted, even one that no option has; getOptionIndex then returns -1.
		if (fValue == value)
			return null;
		
		// Taken before the assignment so it holds the old value for undo.
		OptionProperty undoData = clone();
		fValue = value;
		notifyValueChanged(notificationSender, undoData);
		
		return undoData;
	}
	
	public final int getValue() {
		return fValue;
	}
	
	/**
     * @see Property#clone()
     */
    public OptionProperty clone() {
        return new OptionProperty(this);
    }
    
    /**
     * Returns the index of the option currently set as value
     * 
     * @see OptionPropertyInfo#getOptionIndex(int)
     */
    public final int getOptionIndex() {
    	OptionPropertyInfo info = (OptionPropertyInfo)getInfo();
    	// Returns -1 when the value matches no option. If several options share the value, the
    	// first one added wins.
    	return info.getOptionIndex(fValue);
    }
}
