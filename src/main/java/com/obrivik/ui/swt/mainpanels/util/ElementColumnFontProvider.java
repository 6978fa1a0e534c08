package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.PropertyEvent;

import java.util.Set;

import org.eclipse.swt.graphics.Font;

/**
 * Provides the fonts for element rows and reports which
 * elements are affected by a property change.
 */
public interface ElementColumnFontProvider {

	/**
	 * Retrieves the font to be used to display the given
	 * element's row.
	 */
	Font getElementColumnFont(ScriptElement element);
	
	/**
	 * Adds any elements affected by the given property
	 * change to the given set.
	 */
	void addAffectedElementsForPropertyChange(PropertyEvent event, Set<ScriptElement> elements);
	
}
