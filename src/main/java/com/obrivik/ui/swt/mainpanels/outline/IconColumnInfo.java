package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.Frame;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Base class for columns that may display icons.
 * {@code getPropertyID} and {@code getIconNameForPropertyValue} have to be
 * implemented and yield the column's content for some {@code ScriptElement}.
 */
abstract class IconColumnInfo extends ColumnInfo {

	/**
	 * ID of the property whose value selects the icon. affectedElementsForChangedProperty matches
	 * changes against the same ID.
	 */
	protected abstract int getPropertyID();

	/**
	 * Returns the full icon name of the corresponding property, which may then
	 * be passed to {@link IconFactory#getColumnIcon(String)}. If the property
	 * may not be found in {@code element} the value will be null.
	 * @param element The ScriptElement for which the icon name is wanted.
	 */
	protected String getIconNameForPropertyValue(ScriptElement element) {
		Property property = element.findProperty(getPropertyID());
		return (property == null) ? null : getIconNameForPropertyValue(property);
	}

	/**
	 * Returns the full icon name of the corresponding property, which may then
	 * be passed to {@link IconFactory#getColumnIcon(String)}.
	 */
	protected abstract String getIconNameForPropertyValue(Property element);

	/*
	 * A link to the master ColumnInfo in order to copy its tree elements
	 * settings.
	 */
	private final ElementTypeColumnInfo fMasterColumnInfo;

	/**
	 * A null master is rejected here, so getCellImage can rely on it without checks.
	 */
	public IconColumnInfo(int index, ElementTypeColumnInfo master) {
		super("", 0, index, false, null);
		if (master == null) {
			throw new IllegalArgumentException("Master ColumnInfo may not be null!");
		}
		fMasterColumnInfo = master;
	}

	@Override
	public Image getCellImage(Object element) {
		ScriptElement scriptElement = (ScriptElement)element;
		// Ignore elements that should not be painted at all.
		if (!fMasterColumnInfo.showOnSteps && scriptElement instanceof Step) {
			return null;
		}
		if (!fMasterColumnInfo.showOnScenes &&
			(scriptElement instanceof Scene ||
			 scriptElement instanceof Frame)) {
			return null;
		}
		String iconName = getIconNameForPropertyValue(scriptElement);
		// A null or empty icon name leaves the cell without an image.
		if (iconName == null || iconName.length() == 0) {
			return null;
		}
		try {
			// The "column:" prefix keeps padded column icons apart from images registered under
			// the bare icon name.
			String key = "column:" + iconName;
			Image icon = WidgetFactory.getImage(key, null);
			// Only on a cache miss is the icon loaded and padded (arguments 1, 1, 0, 0) before it
			// is registered under the key.
			if (icon == null) {
				icon = WidgetFactory.getImage(key,
						ImageDescriptor.createFromImageData(
								IconFactory.addIconPadding(
										IconFactory.getColumnIcon(iconName).getImageData(), 1, 1, 0, 0)));
			}
			return icon;
		} catch (Exception ex) {
			Logger.getLogger(getClass()).warn("Failed to load column icon " +
					"'" + iconName + "'", ex);
			return null;
		}
	}

	@Override
	public String getCellToolTip(Object element) {
		Property property = ((ScriptElement)element).findProperty(getPropertyID());
		return property == null ? null : getToolTipForIcon(property);
	}

	/**
	 * Returns the tool tip text for this icon from this property. Returns null
	 * by default.
	 */
	protected String getToolTipForIcon(Property property) {
		return null;
	}

	@Override
	public ScriptElement[] affectedElementsForChangedProperty(LabelProvider provider,
											ScriptElement element,
											int propertyID) {
		// Only a change of this column's own property affects a row, and then only the element's
		// own row. Null means no rows.
		if (propertyID == getPropertyID()) {
			return new ScriptElement[] { element };
		} else {
			return null;
		}
	}
}
