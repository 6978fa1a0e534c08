package com.obrivik.model.property;

import com.obrivik.i18n.I18n;
import com.obrivik.util.Length;

/**
 * A property for length values
 */
public class LengthProperty extends Property {
	private Length fValue;
	
	/**
	 * Constructor
	 * @param info
	 */
	public LengthProperty(LengthPropertyInfo info) {
		// The default Length comes from the info and is the same object for every property that
		// uses that info.
		super(info);

		// set initial value
		fValue = info.getDefaultValue();
	}
	
	/**
	 * Copy constructor
	 * @param property
	 */
	private LengthProperty(LengthProperty property) {
		// The clone shares the Length reference and starts without a container.
		super(property.getInfo());
		fValue = property.fValue;	
	}

	/**
	 * @see Property#isEqual(Property)
	 */
	public boolean isEqual(Property property) {
		// The properties have to be of the same type
		if (!(property instanceof LengthProperty))
			return false;
		LengthProperty p = (LengthProperty)property;
		
		// values must be the same
		return (this.fValue.equals(p.fValue));
	}
	
	/**
	 * @see Property#assign(Object, Property)
	 */
	public boolean assign(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof LengthProperty))
			return false;
		LengthProperty p = (LengthProperty)property;
		// Passes true, so each assign starts a new undo group.
		return setValue(notificationSender, p.fValue, true);
	}
	
	/**
	 * @see Property#assignNoUndo(Object, Property)
	 */
	public boolean assignNoUndo(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof LengthProperty))
			return false;
		LengthProperty p = (LengthProperty)property;
		return (setValueNoUndo(notificationSender, p.fValue) != null);
	}
	
	/**
	 * @see Property#valueAsLocalizedString(I18n)
	 */
	public String valueAsLocalizedString(I18n i18n) {
		return fValue.toString();
	}

	/**
	 * @see Property#valueAsString()
	 */
	public String valueAsString() {
		return fValue.toString();
	}

	/**
	 * @see Property#isDefaultValue()
	 */
	public boolean isDefaultValue() {
		LengthPropertyInfo info = (LengthPropertyInfo)fInfo; 
		return (info.getDefaultValue().equals(fValue));
	}
	
	/**
	 * Sets the value to the default value.
	 * 
	 * @param notificationSender			the sender of this notification; used to ignore own notifications
	 * @return								true if the value could be cleared,
	 * 										false otherwise (e.g. because "setValueNotification()" returned false)
	 */
	public boolean clear(Object notificationSender) {
		LengthPropertyInfo info = (LengthPropertyInfo)fInfo; 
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
	public final boolean setValue(Object notificationSender, Length value, boolean generateUndoEvent) {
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
	 * @return	the undo data (which holds the previous value) or null, if nothing needs to be undone.
	 */
	public Property setValueNoUndo(Object notificationSender, Length newValue) {
		// Value and unit are compared separately, so 1 CM replacing 10 MM counts as a change
		// because the units differ. A null newValue throws NullPointerException.
		if (fValue.getValue() == newValue.getValue() && fValue.getUnit() == newValue.getUnit())
			return null;
		
		// Taken before the assignment so it holds the old value. clone() returns LengthProperty,
		// so no cast is needed.
		LengthProperty undoData = clone();
		fValue = newValue;
		notifyValueChanged(notificationSender, undoData);
		
		return undoData;
	}

	public final Length getValue() {
		return fValue;
	}
	
	/**
	 * Read from the info, so every property sharing that info has the same bounds.
	 */
	public final Length getMinValue() {
		LengthPropertyInfo info = (LengthPropertyInfo)fInfo;
		return info.getMinValue();
	}

	public final Length getMaxValue() {
		LengthPropertyInfo info = (LengthPropertyInfo)fInfo;
		return info.getMaxValue();
	}

	/**
     * @see Property#clone()
     */
    public LengthProperty clone() {
        return new LengthProperty(this);
    }
}
