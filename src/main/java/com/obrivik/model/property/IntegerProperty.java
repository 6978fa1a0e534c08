package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

/**
 * A property for integer values
 */
public class IntegerProperty extends Property {
	private int fValue;
	
	public IntegerProperty(IntegerPropertyInfo info) {
		// Starts at the info's default, which is not clamped to min/max here.
		super(info);

		// set initial value
		fValue = info.getDefaultValue();
	}
	
	/**
	 * Used by clone(). The copy has no container, so changing it sends no notifications and makes
	 * no undo edits.
	 */
	private IntegerProperty(IntegerProperty property) {
		super(property.getInfo());
		fValue = property.fValue;	
	}
	
	/**
	 * @see Property#isEqual(Property)
	 */
	public boolean isEqual(Property property) {
		// The properties have to be of the same type
		if (!(property instanceof IntegerProperty))
			return false;
		IntegerProperty p = (IntegerProperty)property;
		
		// values must be the same
		return (this.fValue == p.fValue);
	}

	/**
	 * @see Property#assign(Object, Property)
	 */
	public boolean assign(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof IntegerProperty))
			return false;
		IntegerProperty p = (IntegerProperty)property;
		// Passes true, so each assign starts a new undo group.
		return setValue(notificationSender, p.fValue, true);
	}

	/**
	 * @see Property#assignNoUndo(Object, Property)
	 */
	public boolean assignNoUndo(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof IntegerProperty))
			return false;
		IntegerProperty p = (IntegerProperty)property;
		return (setValueNoUndo(notificationSender, p.fValue) != null);
	}
	
	/**
	 * @see Property#valueAsLocalizedString(I18n)
	 */
	public String valueAsLocalizedString(I18n i18n) {
		return Integer.toString(fValue);
	}

	/**
	 * @see Property#valueAsString()
	 */
	public String valueAsString() {
		return Integer.toString(fValue);
	}
	
	/**
	 * @see Property#isDefaultValue()
	 */
	public boolean isDefaultValue() {
		// Compares with the raw default, while set values are clamped; a default outside min/max
		// is never reached again once the value changes.
		IntegerPropertyInfo info = (IntegerPropertyInfo)fInfo;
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
		IntegerPropertyInfo info = (IntegerPropertyInfo)fInfo;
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
	public final boolean setValue(Object notificationSender, int value, boolean generateUndoEvent) {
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
	public Property setValueNoUndo(Object notificationSender, int value) {
		IntegerPropertyInfo info = (IntegerPropertyInfo)fInfo;
		
		// Clamp the value to the min and max values
		if (value < info.getMinValue()) value = info.getMinValue();
		// For example, with min 0 and max 10, 15 becomes 10 and -4 becomes 0.
		if (value > info.getMaxValue()) value = info.getMaxValue();
		
		// The comparison happens after clamping, so setting 15 while the value is already 10 is no
		// change and returns null.
		if (fValue == value)
			return null;
		
		// Taken before the assignment so it keeps the old value.
		IntegerProperty undoData = (IntegerProperty)clone();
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
    public Property clone() {
        return new IntegerProperty(this);
    }
}
