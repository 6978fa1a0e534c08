/*
 * An outline column whose cell shows one icon standing for up to four properties of an element.
 * Each of the four EnabledProperty entries can be switched on or off. Every enabled entry adds an
 * icon name taken from an option or string property value. The resulting image is looked up in, or
 * added to, the WidgetFactory cache under a key built from those names. The tooltip lists the
 * option name and value of each enabled option property that has a value.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.Frame;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

class CompositeColumnInfo extends ElementTypeColumnInfo {
	
	public CompositeColumnInfo(int alignment, EnabledProperty[] properties) {
		super("", 0, alignment, false, null);  //$NON-NLS-1$
		
		// Exactly four entries are required because the loops below run over indexes 0 to 3, and
		// affectedElementsForChangedProperty reads all four entries directly.
		if (properties.length != 4) {
			throw new RuntimeException("Only exactly four properties are supported!"); //$NON-NLS-1$
		}
		fProperties = properties;
	}

	@Override
	public Image getCellImage(Object element) {
		ScriptElement scriptElement = (ScriptElement) element;
		
		// Steps, and scenes together with frames, get no icon while their inherited show flag is
		// off.
		if (!showOnSteps && scriptElement instanceof Step) {
			return null;
		}
		
		if (!showOnScenes && (scriptElement instanceof Scene || scriptElement instanceof Frame)) {
			return null;
		}

		List<String> iconNames = new ArrayList<String>(4);
		
		// count is the number of enabled properties, not the number of icons found. For example,
		// two enabled properties where only one has a value still take the composite path.
		int count = 0;
		for (int index = 0; index < 4; index ++) {
			if (fProperties[index].enabled) {
				addPropertyIconNames(iconNames, scriptElement, fProperties[index].propertyID);
				++ count;
			}
		}
		
		String keyBase = "column:"; //$NON-NLS-1$
		
		Image result = null;
		if (iconNames.size() > 0) {
			// Example key: enabled properties yielding icons "a" and "b" give "composite:,a,b". A
			// single enabled property yielding "a" gives "column:,a".
			if (count == 1) {
				keyBase = "column:"; //$NON-NLS-1$
			} else {
				keyBase = "composite:"; //$NON-NLS-1$
			}
			for (String iconName : iconNames) {
				if (iconName == null) {
					continue;
				}
				if (keyBase.length() > 0) {
					keyBase += ","; //$NON-NLS-1$
				}
				keyBase += iconName;
			}
			result = WidgetFactory.getImage(keyBase, null); // Get from cache
	
			if (result == null) {
				final ImageDescriptor descriptor;
				if (count == 1) {
					// A single icon is the column icon with padding added. Several names are
					// merged into one icon by getCompositeIcon.
					descriptor  = ImageDescriptor.createFromImageData(IconFactory.addIconPadding(IconFactory.getColumnIcon(iconNames.get(0)).getImageData(), 1, 1, 0, 0));
				} else {
					descriptor = IconFactory.getCompositeIcon(iconNames.toArray(new String[iconNames.size()]));
				}
				result = WidgetFactory.getImage(keyBase, descriptor); // Add to cache and return
			}
		}
		return result;
	}
	
	@Override
	public String getCellToolTip(Object element) {
		if (!(element instanceof ScriptElement)) {
			return null;
		}
		ScriptElement scriptElement = (ScriptElement) element;
		
		StringBuilder result = new StringBuilder();
		
		for (int index = 0; index < 4; index ++) {
			if (fProperties[index].enabled) {
				// Fetch property & option property
				Property property = scriptElement.findProperty(fProperties[index].propertyID);
				if (property == null || !(property instanceof OptionProperty)) {
					continue;
				}
				
				OptionProperty optionProperty = (OptionProperty) property;
				// Negative option values are skipped here, as in addPropertyIconNames, so an unset
				// option adds neither a tooltip line nor an icon.
				if (optionProperty.getValue() < 0) {
					continue;
				}
				@SuppressWarnings("rawtypes")
				OptionPropertyInfo optionPropertyInfo = (OptionPropertyInfo) optionProperty.getInfo();
				String valueLabel = optionPropertyInfo.getOptionNameForValue(optionProperty.getValue());

				if (result.length() > 0) {
					result.append('\n');
				}
				result.append(optionPropertyInfo.getName());
				result.append(": "); //$NON-NLS-1$
				result.append(valueLabel);
			}
		}
		if (result.length() == 0) {
			return null;
		} else {
			return result.toString();
		}
	}
	
	/**
	 * An option property contributes the icon name of its value's option index. A string property
	 * contributes its value itself as the icon name. Missing properties, other property types and
	 * negative option values add nothing.
	 */
	protected void addPropertyIconNames(List<String> iconNames, ScriptElement scriptElement, int propertyID) {
		Property property = scriptElement.findProperty(propertyID);
		if (property == null) {
			return;
		}
		
		String iconName = null;

		if (property instanceof OptionProperty) {
			OptionProperty optionProperty = (OptionProperty) property;
			if (optionProperty.getValue() < 0) {
				return;
			}
			@SuppressWarnings("rawtypes")
			OptionPropertyInfo optionPropertyInfo = (OptionPropertyInfo) optionProperty.getInfo();
			iconName = optionPropertyInfo.getOptionIconName(optionPropertyInfo.getOptionIndex(optionProperty.getValue()));
		} else if (property instanceof StringProperty) {
			StringProperty stringProperty = (StringProperty) property;
			iconName = stringProperty.getValue();
		}
		if (iconName != null) {
			iconNames.add(iconName);
		}
	}
	
	@Override
	public ScriptElement[] affectedElementsForChangedProperty(LabelProvider labelProvider, ScriptElement changedElement, int propertyID) {
		// All four IDs are checked whatever their enabled flag. A change to a disabled property
		// therefore still reports changedElement as affected.
		if (propertyID != fProperties[0].propertyID &&
			propertyID != fProperties[1].propertyID &&
			propertyID != fProperties[2].propertyID &&
			propertyID != fProperties[3].propertyID) 
		{
			return null;
		}
		return new ScriptElement[] { changedElement };
	}
	
	/**
	 * Only the first entry with a matching ID is updated, and an unknown ID is ignored.
	 */
	public final void setPropertyEnabled(int propertyID, boolean enabled) {
		for (EnabledProperty property : fProperties) {
			if (property.propertyID == propertyID) {
				property.enabled = enabled;
				break;
			}
		}
	}

	private final EnabledProperty[] fProperties;

	static public class EnabledProperty {
		
		public EnabledProperty(int propertyID, boolean enabled) {
			this.propertyID = propertyID;
			this.enabled = enabled;
		}
		
		public int propertyID;
		public boolean enabled;
	}
}
