/*
 * Adapts JFace cell editing to PropertyContainer elements. Subclasses map each column property
 * name to a numeric property ID. getValue reads the matching property as a localized string, and
 * modify writes an edited string back. Writes happen only for StringProperty targets whose value
 * changed and that verifyApplyEditorValue accepts; every other case is logged as a warning and
 * dropped.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.SignificantEditDetector;
import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.StringProperty;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.Widget;

public abstract class PropertyCellModifier implements ICellModifier {

	protected final I18n fI18n;
	protected final SignificantEditDetector fSignificantEditDetector;

	public PropertyCellModifier(I18n i18n) {
		fI18n = i18n;
		// One detector per modifier instance, shared by every edit it applies.
		fSignificantEditDetector = new SignificantEditDetector();
	}

	@Override
	public boolean canModify(Object element, String property) {
		return true;
	}

	/**
	 * @return String or null
	 */
	public Object getValue(Object element, String property) {
		int propertyId = idForProperty(property);
        if(propertyId < 0) {
            return null;
        }
        Property prop = ((PropertyContainer) element).findProperty(propertyId);
        if(prop == null) {
            // A mapped ID that the element lacks yields an empty string rather than null, so only
            // unmapped names return null.
            return "";
        }
		return prop.valueAsLocalizedString(fI18n);
	}

	@Override
	public void modify(Object element, String property, Object value) {
		if (element instanceof Widget) {
			// The viewer may pass the table or tree item instead of the model object; the item's
			// data holds the element.
			element = ((Widget) element).getData();
		}
		if (!(element instanceof PropertyContainer)) {
			Logger.getLogger(getClass()).warn("Cannot modify element of unkown type: " + element);
			return;
		}

		int propertyID = idForProperty(property);
		if (propertyID < 0) {
			Logger.getLogger(getClass()).warn(
					"Cannot modify property ' " + property + "', no mapping to a property ID.");
			return;
		}

		Property prop = ((PropertyContainer) element).findProperty(propertyID);
		if (prop == null) {
			Logger.getLogger(getClass()).warn(
					"Cannot modify property ' " + property + "'. The element '" + element + "' does not contain a property '" + PropertyIDs.getName(propertyID) + "' (" + propertyID + ")");
			return;
		}

		if (prop instanceof StringProperty && value instanceof String) {
			StringProperty sProp = (StringProperty) prop;
			// Unchanged text is skipped, so committing the same value again sets nothing. The
			// detector's significance flag is passed to setValue with this modifier as the source.
			if (!value.equals(sProp.getValue()) && verifyApplyEditorValue(prop, value)) {
				// significant edit detection
				sProp.setValue(this, (String) value, fSignificantEditDetector.isSignificantEdit());
			}
		} else {
			Logger.getLogger(getClass()).warn(
					"Cannot modify property ' " + property + "'. The Property '"
							+ PropertyIDs.getName(propertyID) + "' is of an unsupported type.");
		}
	}

	/**
	 * @return false for not applying data to the Property. 
	 */
	protected boolean verifyApplyEditorValue(Property prop, Object value) {
		// Accepts every value by default; subclasses override this to reject one.
		return true;
	}

	/**
	 * @return a negative value if there is no property ID for the property
	 */
	protected abstract int idForProperty(String property);

}
