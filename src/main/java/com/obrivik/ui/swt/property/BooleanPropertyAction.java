package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.PropertyContainer;

import org.eclipse.jface.action.Action;

/**
 * Property editor action for boolean property edit.
 */
public class BooleanPropertyAction extends Action
{
	/** localization provider */
	private final I18n fI18n;
	
	/** the property container */
	private final PropertyContainer fPropertyContainer;
	
	/** the property description */
	private final BooleanPropertyInfo fPropertyInfo;
	
	/**
	 * Constructor.
	 * 
	 * @param i18n localization provider
	 * @param propertyContainer the property container
	 * @param propertyInfo the property description
	 */
	public BooleanPropertyAction(I18n i18n, PropertyContainer propertyContainer, BooleanPropertyInfo propertyInfo)
	{
		super(propertyInfo.getLocalizedName(i18n), Action.AS_CHECK_BOX);
		setId(propertyInfo.getIconName());
		
		fI18n = i18n;
		fPropertyContainer = propertyContainer;
		fPropertyInfo = propertyInfo;
		// Runs last because it reads fPropertyContainer and fPropertyInfo, which are null until
		// assigned above.
		update();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public String getText() {
		// Looked up on each call, so the label follows the current I18n rather than the text
		// passed to super.
		return fPropertyInfo.getLocalizedName(fI18n);
	}
	
	/**
	 * Set property value for this editor.
	 * 
	 * {@inheritDoc} 
	 */
	@Override
	public void run() {
		// For a check-box action JFace flips the checked state before run, so isChecked is already
		// the new value.
		fPropertyContainer.setValue(this, fPropertyInfo.getID(), isChecked());
	}
	
	/**
	 * Adopt property values for this editor.
	 */
	public void update() {
		setChecked(fPropertyContainer.getValue(fPropertyInfo));
	}
	
}
