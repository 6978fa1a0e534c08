/*
 * Treatment variant of the expose detection: pre-text goes into the treatment pre-text property,
 * and each new element is a created scene.
 */
package com.obrivik.importers.smartimport;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;

public class TreatmentTextPartDetection extends ExposeTextPartDetection {
	@Override
	protected void addToPreText(final SmartImporter smartImport) {
		// The cast throws ClassCastException if the found property is not a TextProperty.
		smartImport.setTextDocument((TextProperty) smartImport.getDocument().findProperty(PropertyIDs.PRE_TEXT_TREATMENT));
	}

	@Override
	protected void addElement(final SmartImporter smartImport) {
		smartImport.setTextDocument(smartImport.createAndAddScene());
	}

	@Override
	protected ScriptElement getLastElement(final SmartImporter smartImport) {
		return smartImport.getLastAddedScene();
	}
}
