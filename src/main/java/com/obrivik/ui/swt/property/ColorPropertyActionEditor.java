package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.ColorPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.ColorSelectionModel;
import com.obrivik.ui.swt.util.ColorSelectionModelMenu;
import com.obrivik.ui.swt.util.ProxyAction;

import java.util.List;

import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;

/**
 * Property editor for color property values. It contributes a color
 * selection sub-menu for any element which has a color property. 
 */
public class ColorPropertyActionEditor extends SinglePropertyEditor<ColorProperty> implements PropertyContribution
{
	
	/** the color selection model menu assembles actions for selecting the color */
	private final ColorSelectionModelMenu fColorModelMenu;
	
	/** the observed property */
	private ColorProperty fProperty;
	
	/** a sub-menu for the menu-bar contribution */
	private final MenuManager fSubMenu;
	
	/**
	 * Default constructor.
	 * 
	 * @param i18n provides localized string lookup
	 * @param propertyInfo belongs to the property the editor works on
	 * @param colorModel provides the color content
	 */
	public ColorPropertyActionEditor(I18n i18n, ColorPropertyInfo propertyInfo, ColorSelectionModel colorModel)
	{
		super(propertyInfo.getID());
		fColorModelMenu = new SimpleColorSelectionModelMenu(i18n, colorModel);
		fSubMenu = new MenuManager(propertyInfo.getLocalizedName(i18n));
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void adoptPropertyValue()
	{
		Color newColor = null;
		if (fProperty != null) {
			// With no bound property the menu receives null as the current color.
			newColor = fProperty.getValue();
		}
		fColorModelMenu.setColor(newColor);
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
		// The identity check also covers null to null; any other change drops the old binding
		// before the type check, so a wrong type leaves the editor unbound.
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
	 * {@inheritDoc}
	 */
	public void setEnabled(boolean enabled) {
		fColorModelMenu.setEnabled(enabled);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void fill(ContributionManager target)
	{
		// Emptied first so calling fill again does not add the color items a second time.
		fSubMenu.removeAll();
		fColorModelMenu.fill(fSubMenu);
		target.add(fSubMenu);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean hasEditor(PropertyEditor editor) {
		// The contribution consists of this editor alone, so it reports and adds just itself.
		return editor == this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addEditors(List<PropertyEditor> target) {
		target.add(this);
	}
	
	/**
	 * Color selection menu for texts.
	 */
	private class SimpleColorSelectionModelMenu extends ColorSelectionModelMenu
	{
		/**
		 * Constructor.
		 * @param i18n provides localized string lookup
		 * @param colorModel the color model this view represents
		 */
		public SimpleColorSelectionModelMenu(I18n i18n, ColorSelectionModel colorModel)
		{
			super(i18n, colorModel, null);
			
			// add the right color actions
			for (int n = 0; n < fDefaultColorActions.length; n++) 
			{
				// Index n selects both the default color name and its color from the model, so
				// action order follows model order.
				createAndSetColorAction(fDefaultColorActions[n], 
					fColorModel.getDefaultColorName(n), fColorModel.getColor(n));
			}
			
			createAndSetColorAction(fCustomColorAction, 
				fCustomColorAction.getText(), fColorModel.getCustomColor());
			
			createAndSetColorAction(fNoColorAction, 
				fNoColorAction.getText(), fNoColor);
		}
		
		/**
		 * Create a color setting action as proxied action, and update its configuration. 
		 * @param proxyAction the proxy action (must be member of the menu)
		 * @param text the text for the action
		 * @param color the color value of the action
		 */
		private void createAndSetColorAction(ProxyAction proxyAction, String text, Color color)
		{
			class SimpleColorAction extends TextEditor.ColorAction
			{
				public SimpleColorAction() {
					super(null, null, null, IAction.AS_PUSH_BUTTON);
				}
					
				/**
				 * Set the observed property to the color value of this action.
				 */
				public void run() {
					
					if (fProperty == null) return;
					
					try {
						
						// fChangingProperty is true only during the write; the finally resets it
						// even if setValue throws.
						fChangingProperty = true;							
						fProperty.setValue(this, getValue());
						
					} finally {
						fChangingProperty = false;
					}
				}
			};
			
			SimpleColorAction action = new SimpleColorAction();
			action.setText(text);
			// The proxy's checked state is carried over so swapping in a new action keeps the
			// menu's check mark.
			action.setChecked(proxyAction.isChecked());
			action.setValue(color);
			proxyAction.setProxiedAction(action);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Color runColorDialog(IAction action)
		{
			// we accept only elements of type ColorAction
			if (!(action instanceof TextEditor.ColorAction)) return null;
			
			TextEditor.ColorAction colorAction = (TextEditor.ColorAction)action;
			
			// Keep the property bound when the dialog opens. If fProperty changes while the dialog
			// is shown, run still writes to this original property, and the newer binding is put
			// back afterwards.
			ColorProperty startProperty = fProperty;
			
			colorAction.setColorByDialog();
			
			ColorProperty oldProperty = fProperty;
			
			fProperty = startProperty;
			
			colorAction.run();
			
			fProperty = oldProperty;
			
			return colorAction.getValue();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void setCustomColor(IAction action, Color color)
		{
			// we accept only elements of type ColorAction
			if (!(action instanceof TextEditor.ColorAction)) return;
			
			((TextEditor.ColorAction)action).setValue(color);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Color getColorForAction(IAction action)
		{
			// we accept only elements of type ColorAction
			if (!(action instanceof TextEditor.ColorAction)) return null;
			
			return ((TextEditor.ColorAction)action).getValue();
		}
	};
};
