package com.obrivik.ui.swt.text;

import com.obrivik.ui.swt.util.IconAction;

/**
 * An abstract value action.
 * 
 * @param <Value> the value type
 */
public abstract class AbstractValueAction<Value> extends IconAction implements ValueAction<Value> {

	private Value fValue;

	/**
	 * Creates a new value action.
	 * 
	 * @param actionName the action name
	 * @param description the action description
	 * @param style the action style, that is, one of {@link org.eclipse.jface.action.IAction#AS_UNSPECIFIED},
	 *   {@link org.eclipse.jface.action.IAction#AS_CHECK_BOX}, {@link org.eclipse.jface.action.IAction#AS_DROP_DOWN_MENU},
	 *   {@link org.eclipse.jface.action.IAction#AS_PUSH_BUTTON} or {@link org.eclipse.jface.action.IAction#AS_RADIO_BUTTON} 
	 */
	public AbstractValueAction(String actionName, String description, int style) {
		// Creates the action without an icon.
		super(actionName, description, null, style);
	}

	/**
	 * Creates a new value action.
	 * 
	 * @param actionName the action name
	 * @param description the action description
	 * @param iconName the icon name
	 * @param style the action style, that is, one of {@link org.eclipse.jface.action.IAction#AS_UNSPECIFIED},
	 *   {@link org.eclipse.jface.action.IAction#AS_CHECK_BOX}, {@link org.eclipse.jface.action.IAction#AS_DROP_DOWN_MENU},
	 *   {@link org.eclipse.jface.action.IAction#AS_PUSH_BUTTON} or {@link org.eclipse.jface.action.IAction#AS_RADIO_BUTTON} 
	 */
	public AbstractValueAction(String actionName, String description, String iconName, int style) {
		super(actionName, description, iconName, style);
	}

	/**
	 * Returns the current value.
	 */
	public Value getValue() {
		return fValue;
	}

	/**
	 * Sets the value, typically to reflect the state or selection of a set of client controls.
	 * Note that this method does not call {@link #run()}. 
	 */
	public void setValue(Value value) {
		// Null-safe equality check. Equal values, including two nulls, return without firing, so
		// listeners only hear about real changes. This relies on Value.equals.
		if (value != null ? value.equals(fValue) : fValue == null) {
			return;
		}
		Object oldValue = fValue;
		fValue = value;
		// Listeners filter on the property name "value", as FontNameSizeWidget does, so renaming
		// it would silence them.
		firePropertyChange("value", oldValue, fValue); //$NON-NLS-1$
	}

}
