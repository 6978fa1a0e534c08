/*
 * Builds the property panel for a location element. It creates a description group whose editor is
 * bound to the script document, then a dramatic-properties group holding the dramatic-function and
 * development editors, then a references group. It finally runs the inherited layout step once all
 * of these groups exist.
 */
package com.obrivik.ui.swt.mainpanels.location;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesViewWithReferences;

import org.eclipse.swt.widgets.Composite;

public class LocationView extends ElementPropertiesViewWithReferences {
	
	public LocationView(Composite parent, int style, ScriptDocument document) {
		super(parent, style, document.getI18n());
		
		Composite panel = getPropertyGroup(fI18n.format(Messages.LOCATION_PANEL_DESCRIPTION));
		addPropertyEditor(panel, document, false);
		
		panel = getPropertyGroup(fI18n.format(Messages.LOCATION_PANEL_DRAMATIC_PROPERTIES));
		addPropertyEditor(panel, ScriptElementFactory.kLocationDramaticFunctionPropertyInfo, "schauplaetze/", 3); //$NON-NLS-1$
		addPropertyEditor(panel, ScriptElementFactory.kLocationDevelopmentPropertyInfo, 3);
		
		addReferencesGroup(document);

		// lay out the UI
		initLayout();
	}
}
