package com.obrivik.ui.swt.property;

import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.Property;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Property editor for boolean property values, shown as a check box.
 */
public class BooleanPropertyEditor extends SinglePropertyEditor<BooleanProperty>
{
	/** the check box */
	private final Button fCheckBox;
	
	/** the observed property */
	private BooleanProperty fProperty;
	
	/** indicates whether the editor control is enabled or not */
	private boolean fEnabled = true;
	
	/**
	 * Constructor for editors without specific enabled state (always enabled).
	 * 
	 * @param checkBox the check box to set up
	 * @param propertyID the identifier of the property the editor works on
	 */
	public BooleanPropertyEditor(Button checkBox, int propertyID)
	{
		super(propertyID);
		fCheckBox = checkBox;
		
		fCheckBox.addSelectionListener(new SelectionAdapter()
		{
			/**
			 * {@inheritDoc} 
			 */
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Ignore clicks with no bound property and while a value is being adopted, so
				// adoption is not written back as an edit.
				if (fProperty == null || fAdoptingProperty) return;
				
				fChangingProperty = true;
				// The undo flag from AbstractPropertyEditor decides whether this change can be
				// undone.
				if (getUseUndo()) {
					fProperty.setValue(this, fCheckBox.getSelection());
				} else {
					fProperty.setValueNoUndo(this, fCheckBox.getSelection());
				}
				fChangingProperty = false;
			}
		});
	}
	
	/**
	 * {@inheritDoc} 
	 */
	protected void adoptPropertyValue()
	{
		// fEnabled is reapplied here, so a property bound after setEnabled(true) becomes editable.
		if (fProperty != null) {
			fCheckBox.setEnabled(fEnabled);
			fCheckBox.setSelection(fProperty.getValue());
			
		} else {
			fCheckBox.setEnabled(false);
			fCheckBox.setSelection(false);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public BooleanProperty getProperty() {
		return fProperty;
	}

	/**
	 * {@inheritDoc} 
	 */
	protected boolean setProperty(Property property)
	{
		if (property == null) {
			fProperty = null;
			return true;
		}
		
		if (property == fProperty) return true;
		
		// Cleared before the type check: a non-boolean property returns false and leaves the
		// editor unbound.
		fProperty = null;
		
		if (!(property instanceof BooleanProperty)) return false;
		
		fProperty = (BooleanProperty)property;
		return true;
	}
	
	/**
	 * Keyboard focus is handled by the editor control.
	 * 
	 * {@inheritDoc} 
	 */
	public boolean hasKeyboardFocus() {
		return fCheckBox.isFocusControl();
	}
	
	/**
	 * Keyboard focus is handled by the editor control.
	 * 
	 * {@inheritDoc} 
	 */
	public boolean grabKeyboardFocus() {
		return fCheckBox.setFocus();
	}

	/**
	 * Set edit mode.
	 */
	public void setEnabled(boolean enabled)
	{
		fEnabled = enabled;
		// The check box stays disabled while no property is bound, whatever fEnabled says.
		fCheckBox.setEnabled(enabled && (fProperty != null));
	}
	
	/**
	 * Get the editor control.
	 * 
	 * @return the check box
	 */
	public Control getControl() {
		return fCheckBox;
	}
}
