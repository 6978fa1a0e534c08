package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.ColorPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.textengine.Color;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Property editor for color property values, shown as a color swatch.
 * It can be used with any element which has a color property. 
 */
public class ColorPropertyEditor extends SinglePropertyEditor<ColorProperty>
{
	
	/** the color swatch */
	private final ColorSwatch fColorSwatch;
	
	/** the observed property */
	private ColorProperty fProperty;
	
	/**
	 * Constructor for editors in standalone GUIs.
	 * 
	 * @param i18n provides localized string lookup
	 * @param parent the parent control
	 * @param propertyInfo the descriptive property info for the internal property matching the wrapped action
	 */
	public ColorPropertyEditor(I18n i18n, Composite parent, ColorPropertyInfo propertyInfo)
	{
		super(propertyInfo.getID());
		// Created before any property is bound; getColor then returns null, so the first icon uses
		// the tool bar background.
		fColorSwatch = new PropertyColorSwatch(i18n, parent, propertyInfo.getLocalizedName(i18n));
	}
	
	/**
	 * Constructor for editors in a menu-bar layout.
	 * 
	 * @param i18n provides localized string lookup
	 * @param toolBarManager the toolbar manager
	 * @param propertyInfo the descriptive property info for the internal property matching the wrapped action
	 */
	public ColorPropertyEditor(I18n i18n, ToolBarManager toolBarManager, ColorPropertyInfo propertyInfo)
	{
		super(propertyInfo.getID());
		fColorSwatch = new PropertyColorSwatch(i18n, toolBarManager, propertyInfo.getLocalizedName(i18n));
	}
	
	/**
	 * Constructor reusing a tool bar.
	 * 
	 * @param i18n provides localized string lookup
	 * @param toolBar the tool bar to reuse
	 * @param toolBarManager the corresponding tool bar manager
	 * @param propertyInfo the descriptive property info for the internal property matching the wrapped action
	 */
	public ColorPropertyEditor(I18n i18n, ToolBar toolBar, ToolBarManager toolBarManager, ColorPropertyInfo propertyInfo)
	{
		super(propertyInfo.getID());
		fColorSwatch = new PropertyColorSwatch(i18n, toolBar, toolBarManager, propertyInfo.getLocalizedName(i18n));
	}

	/**
	 * {@inheritDoc}
	 */
	protected void adoptPropertyValue() {
		// The swatch pulls color and validity through PropertyColorSwatch, so one update refreshes
		// both the icon and the enabled state.
		fColorSwatch.update();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public ColorProperty getProperty() {
		return fProperty;
	}

	/**
	 * {@inheritDoc} 
	 */
	protected boolean setProperty(Property property)
	{
		// The same object, or null while already unbound, is a no-op; otherwise the old property
		// is dropped before the type check, so a non-color property leaves the editor unbound and
		// returns false.
		if (property == fProperty) return true;

		fProperty = null;

		if (property == null) return true;
		
		if (!(property instanceof ColorProperty)) return false;
		
		fProperty = (ColorProperty)property;
		return true;
	}
	
	/**
	 * Keyboard focus is handled by the editor control.
	 * 
	 * {@inheritDoc} 
	 */
	public boolean hasKeyboardFocus() {
		return fColorSwatch.hasKeyboardFocus();
	}
	
	/**
	 * Keyboard focus is handled by the editor control.
	 * 
	 * {@inheritDoc} 
	 */
	public boolean grabKeyboardFocus() {
		return fColorSwatch.grabKeyboardFocus();
	}
	
	/**
	 * Enable/disable the color swatch.
	 * 
	 * {@inheritDoc}
	 */
	public void setEnabled(boolean enabled) {
		// The swatch combines this flag with isValid, so it stays disabled while no property is
		// bound.
		fColorSwatch.setEnabled(enabled);
	}
	
	/**
	 * Set the icon name used for the swatch icon.
	 * 
	 * @param iconName the icon name
	 */
	public void setIconName(String iconName) {
		fColorSwatch.setIconName(iconName);
	}
	
	
	/**
	 * Color swatch bound to the observed property.
	 */
	private class PropertyColorSwatch extends ColorSwatch
	{
	
		/**
		 * Constructor creating a tool bar, and wrapping it.
		 * 
		 * @param i18n provides localized string lookup
		 * @param parent the parent of the text section
		 * @param text the descriptive text of the swatch
		 */
		public PropertyColorSwatch(I18n i18n, Composite parent, String text) {
			super(i18n, parent, text);
		}
		
		/**
		 * Constructor based on tool bar layout section.
		 * 
		 * @param i18n provides localized string lookup
		 * @param toolBarManager the tool bar to layout and wrap
		 * @param text the descriptive text of the swatch
		 */
		public PropertyColorSwatch(I18n i18n, ToolBarManager toolBarManager, String text) {
			// Uses the manager's own tool bar, so the action is added to that manager instead of a
			// new one.
			this(i18n, toolBarManager.getControl(), toolBarManager, text);
		}
		
		/**
		 * Constructor using an existing tool bar.
		 * 
		 * @param i18n provides localized string lookup
		 * @param toolBar the tool bar to reuse
		 * @param toolBarManager the corresponding tool bar manager
		 * @param text the descriptive text of the swatch
		 */
		public PropertyColorSwatch(I18n i18n, ToolBar toolBar, ToolBarManager toolBarManager, String text) {
			super(i18n, toolBar, toolBarManager, text);
		}
		
		/**
		 * {@inheritDoc}
		 */
		protected boolean isValid() {
			// While this is false the swatch disables its action and ignores clicks.
			return fProperty != null;
		}
	
		/**
		 * {@inheritDoc}
		 */
		protected Color getColor()
		{
			if (fProperty != null) {
				return fProperty.getValue();
			} else {
				// Null makes the swatch fall back to the tool bar background for its icon.
				return null;
			}
		}
	
		/**
		 * {@inheritDoc}
		 */
		protected void setColor(Color color)
		{
			try {
				
				// fChangingProperty is true only for the write; the finally resets it even if
				// setValue throws.
				fChangingProperty = true;
				if (fProperty != null) {
					fProperty.setValue(this, color);
				}
				
			} finally {
				fChangingProperty = false;
			}
		}
	}
}
