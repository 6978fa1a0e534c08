package com.obrivik.importers.smartimport;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;

/**
 * Works like the expose detection, but the text of a novel goes into frames: each new element is a
 * new scene, and its text is written to the scene's frame.
 */
public class NovelTextPartDetection extends ExposeTextPartDetection {
	@Override
	protected void addToPreText(final SmartImporter smartImport) {
		// Text before the first scene goes to the document's script pre-text.
		smartImport.setTextDocument((TextProperty) smartImport.getDocument().findProperty(PropertyIDs.PRE_TEXT_SCRIPT));
	}

	@Override
	protected void addElement(final SmartImporter smartImport) {
		smartImport.setTextDocument(smartImport.createAndAddScene().getChildren().get(0));
	}

	@Override
	protected ScriptElement getLastElement(final SmartImporter smartImport) {
		Scene scene = smartImport.getLastAddedScene();
		return scene == null ? null : scene.getChildren().get(0);
	}
}
