/*
 * Declares the callbacks an element column uses to get an icon for a script element and to learn
 * which elements a property change affects.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.PropertyEvent;

import java.util.Set;

import org.eclipse.swt.graphics.Image;

public interface ElementColumnImageProvider {
	public Image getElementColumnImage(ScriptElement element);

	public void addAffectedElementsForPropertyChange(PropertyEvent e, Set<ScriptElement> affected);
}
