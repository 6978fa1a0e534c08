/*
 * Edits a reference property through a toolbar of radio-style icon buttons, one per option index
 * registered with addIconOption. Clicking a button writes a clone of the property, carrying that
 * option's value, through setValue, and the buttons are reset from the property when setValue
 * returns false. adoptPropertyValue checks the button at the property's option index and disables
 * every button when there is no property or the option index is past the option count.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.util.IconAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class ReferencePropertyEditorToolBar extends SinglePropertyEditor<ReferenceProperty> {
	private final ReferenceOptionPropertyInfo fPropertyInfo;
	private final ToolBarManager fToolBarManager;
	private final List<OptionAction> fActions;
	private boolean fEnabled;
	private ReferenceProperty fProperty;
	
	private class OptionAction extends IconAction {
		private final int fOptionIndex;
		
		public OptionAction(int optionIndex, String iconName, String toolTipText, String name) {
			super(iconName, name, IAction.AS_RADIO_BUTTON);
			setToolTipText(toolTipText);
			fOptionIndex = optionIndex;
		}
		@Override
		public void run() {
			if (fProperty == null) {
				return;
			}
			// Only a button that is checked writes a value.
			if (isChecked()) {
				ReferenceProperty newProperty = fProperty.clone();
				newProperty.setValue(this, fPropertyInfo.getOptionValue(fOptionIndex));
				// When setValue returns false, the buttons are reset from the unchanged property
				// under fAdoptingProperty.
				if (!setValue(fProperty, newProperty)) {
					try {
						fAdoptingProperty = true;
						adoptPropertyValue();
					} finally {
						fAdoptingProperty = false;
					}
				}
			}
		}
	}

	public ReferencePropertyEditorToolBar(Composite parent, ReferenceOptionPropertyInfo propertyInfo) {
		super(propertyInfo.getID());
		fPropertyInfo = propertyInfo;
		fActions = new ArrayList<OptionAction>();
		fEnabled = true;
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		fToolBarManager = new ToolBarManager(toolBar);
	}
	
	public final void addIconOption(int optionIndex, String iconName, String toolTipText, String name) {
		OptionAction action = new OptionAction(optionIndex, iconName, toolTipText, name);
		fActions.add(action);
		fToolBarManager.add(action);
		fToolBarManager.update(true);
	}

	@Override
	protected void adoptPropertyValue() {
		if (fProperty != null) {
			int index = fPropertyInfo.getOptionIndex(fProperty.getValue());
			for (int optionIndex = 0; optionIndex < fActions.size(); optionIndex++) {
				Action action = fActions.get(optionIndex);
				// A button whose index is at or past countOptions has no option, so it is
				// unchecked and disabled; for example, with 2 options, button 2 is disabled.
				if (fPropertyInfo.countOptions() > optionIndex) {
					action.setChecked(index == optionIndex);
					action.setEnabled(fEnabled);
				} else {
					action.setChecked(false);
					action.setEnabled(false);
				}
			}
		} else {
			for (Action action : fActions) {
				action.setChecked(false);
				action.setEnabled(false);
			}
		}
	}

	@Override
	public ReferenceProperty getProperty() {
		return fProperty;
	}

	@Override
	protected boolean setProperty(Property property) {
		if (property == fProperty) {
			return true;
		}
		// The buttons are not refreshed here; they change only when adoptPropertyValue runs.
		fProperty = null;
		if (property == null) {
			return true;
		}
		if (!(property instanceof ReferenceProperty)) {
			return false;
		}
		fProperty = (ReferenceProperty) property;
		return true;
	}

	@Override
	public boolean hasKeyboardFocus() {
		return fToolBarManager.getControl().isFocusControl();
	}

	@Override
	public boolean grabKeyboardFocus() {
		return fToolBarManager.getControl().setFocus();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// A repeated value is ignored; otherwise adoptPropertyValue reapplies the enabled and
		// checked states.
		if (enabled == fEnabled) {
			return;
		}
		fEnabled = enabled;
		try {
			fAdoptingProperty = true;
			adoptPropertyValue();
		} finally {
			fAdoptingProperty = false;
		}
	}
}
