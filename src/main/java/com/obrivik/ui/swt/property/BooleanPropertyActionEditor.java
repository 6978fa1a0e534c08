package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.util.IconAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;

/**
 * Property editor for boolean property values. This editor is the complement
 * to {@link BooleanPropertyEditor}. Instead of an SWT button, it shows a
 * JFACE action.
 */
public class BooleanPropertyActionEditor extends SinglePropertyEditor<BooleanProperty>
{
	/** the action showing */
	private final Action fAction;

	/** the observed property */
	private BooleanProperty fProperty;

	/** indicates whether the editor control is enabled or not */
	private boolean fEnabled = true;

	/**
	 * Constructor for editors without specific enabled state (always enabled).
	 * 
	 * @param i18n provides localization
	 * @param propertyInfo the descriptive property info for the internal property matching the wrapped action
	 */
	public BooleanPropertyActionEditor(I18n i18n, BooleanPropertyInfo propertyInfo)
	{
		super(propertyInfo.getID());
		fAction = new IconAction(propertyInfo.getLocalizedName(i18n), propertyInfo.getIconName(), Action.AS_CHECK_BOX)
		{
			/**
			 * {@inheritDoc} 
			 */
			@Override
			public void run()
			{
				// The action stays in its contribution manager after the property is unbound, so a
				// click then does nothing.
				if (fProperty != null)
				{
					fProperty.setValue(this, isChecked());
				}
			}
		};
	}
	
	/**
	 * Add the action to the given contribution manager.
	 * 
	 * @param target the contribution manager to add to
	 */
	public final void fill(ContributionManager target) {
		target.add(fAction);
	}

	/**
	 * {@inheritDoc} 
	 */
	protected void adoptPropertyValue()
	{
		// Without a property the action is shown disabled and unchecked; fEnabled is kept so a
		// later binding restores it.
		if (fProperty != null) {
			fAction.setEnabled(fEnabled);
			fAction.setChecked(fProperty.getValue());
			
		} else {
			fAction.setEnabled(false);
			fAction.setChecked(false);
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
		
		// Cleared before the type check, so a rejected property leaves the editor unbound rather
		// than still on the old one.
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
		// The action has no control of its own that could hold focus.
		return false;
	}
	
	/**
	 * Keyboard focus is handled by the editor control.
	 * 
	 * {@inheritDoc} 
	 */
	public boolean grabKeyboardFocus() {
		return false;
	}

	/**
	 * Set edit mode.
	 */
	public void setEnabled(boolean enabled)
	{
		// Remembered so adoptPropertyValue can reapply it once a property is bound.
		fEnabled = enabled;
		fAction.setEnabled(enabled && fProperty != null);
	}
	
}
