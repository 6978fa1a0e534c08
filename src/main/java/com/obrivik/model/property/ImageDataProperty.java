package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

import org.eclipse.swt.graphics.ImageData;

/**
 * A property for image data ({@link ImageData}).<br>
 */
public class ImageDataProperty extends Property {
	/**
	 * Defaults to null, because the info carries no default. isDefaultValue and clear both rely on
	 * null as the default.
	 */
	private ImageData fValue;
	
	/**
	 * Constructor
	 * @param info
	 */
	public ImageDataProperty(ImageDataPropertyInfo info) {
		super(info);

		// set initial value
		fValue = null;
	}
	
	/**
	 * Copy constructor
	 * @param property
	 */
	private ImageDataProperty(ImageDataProperty property) {
		// The clone shares the same ImageData object rather than a copy. It starts with no
		// container, so changing it notifies nobody.
		super(property.getInfo());
		fValue = property.fValue;	
	}

	/**
	 * @see Property#isEqual(Property)
	 */
	public boolean isEqual(Property property) {
		// The properties have to be of the same type
		if (!(property instanceof ImageDataProperty))
			return false;
		ImageDataProperty p = (ImageDataProperty)property;
		
		// values must be the same
		return (this.fValue == p.fValue);
	}
	
	/**
	 * @see Property#assign(Object, Property)
	 */
	public boolean assign(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof ImageDataProperty))
			return false;
		ImageDataProperty p = (ImageDataProperty)property;
		// assign records an undo edit. assignNoUndo only sends the change notification.
		return setValue(notificationSender, p.fValue);
	}
	
	/**
	 * @see Property#assignNoUndo(Object, Property)
	 */
	public boolean assignNoUndo(Object notificationSender, Property property) {
		// the values must have the same type
		if (!(property instanceof ImageDataProperty))
			return false;
		ImageDataProperty p = (ImageDataProperty)property;
		return (setValueNoUndo(notificationSender, p.fValue) != null);
	}
	
	/**
	 * @see Property#valueAsLocalizedString(I18n)
	 */
	public String valueAsLocalizedString(I18n i18n) {
		// The i18n argument is not used, so the text is the same as valueAsString.
		return valueAsString();
	}

	/**
	 * @see Property#valueAsString()
	 */
	public String valueAsString() {
		return (fValue != null ? fValue.toString() : "null");
	}

	/**
	 * @see Property#isDefaultValue()
	 */
	public boolean isDefaultValue() {
		return (fValue == null);
	}
	
	/**
	 * Sets the value to the default value.
	 * 
	 * @param notificationSender			the sender of this notification; used to ignore own notifications
	 * @return								true if the value could be cleared,
	 * 										false otherwise (e.g. because "setValueNotification()" returned false)
	 */
	public boolean clear(Object notificationSender) {
		return setValue(notificationSender, null);
	}
	
	/**
	 * Sets the value to the given value. Generates "setValueNotification" and "generateUndoableEdit" notifications.
	 * 
	 * @param notificationSender			the sender of this notification; used to ignore own notifications
	 * @param value							the value to set; can be null
	 * @return								true if the value could be set,
	 * 										false otherwise (e.g. because Property.setValueNotification() returned false)
	 */
	public final boolean setValue(Object notificationSender, ImageData value) {
		// If the about-to-change notification is refused, nothing is modified and no undo edit is
		// made.
		if (!notifyValueAboutToChange(notificationSender)) {
			return false;
		} else {
            Property undoData = setValueNoUndo(notificationSender, value);
            if (undoData != null) {
                // This always starts a new undo group.
                generateUndoableEdit(undoData, true);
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
	public Property setValueNoUndo(Object notificationSender, ImageData value) {
		// Setting the same reference returns null without any notification, and setValue then
		// reports false.
		if (fValue == value)
			return null;
		
		// The clone must be taken before the assignment so that it holds the old value for undo.
		Property undoData = clone();
		fValue = value;
		notifyValueChanged(notificationSender, undoData);
		
		return undoData;
	}

	public final ImageData getValue() {
		return fValue;
	}
	
	/**
     * @see Property#clone()
     */
    public Property clone() {
        return new ImageDataProperty(this);
    }
}
