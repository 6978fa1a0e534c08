/*
 * Checks the structure a new movie document is created with, and the copying of step texts into
 * frames. The first test walks from step to scene to frame and checks each parent link. The second
 * adds a step through ElementManager, fills property 1 of both steps, and requires
 * TextLevelManager.transferTextExposeToScript to leave each frame with its step's text.
 */
package com.obrivik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.property.TextProperty;

/**
 * J2: a new document starts with its first step, scene and frame.
 */
public class NewDocumentTest {

	@Test
	public void newDocumentHoldsFirstStepSceneAndFrame() {
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		doc.setupFinished();

		assertEquals(1, doc.getSteps().size());
		ScriptElement step = doc.getSteps().get(0);
		assertTrue(step instanceof Step);
		assertTrue(step instanceof TextElement);
		assertSame(doc, step.getRootElement());

		assertEquals(1, step.getChildren().size());
		ScriptElement scene = step.getChildren().get(0);
		assertTrue(scene instanceof Scene);
		assertSame(step, scene.getParent());

		assertEquals(1, scene.getChildren().size());
		ScriptElement frame = scene.getChildren().get(0);
		assertTrue(frame instanceof Frame);
		assertSame(scene, frame.getParent());
	}

	@Test
	public void exposeOfEveryStepGoesToTheScript() {
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		doc.setupFinished();
		ScriptElement first = doc.getSteps().get(0);
		// The inserted step must have the same step, scene and frame shape as the first one, since
		// the loop below reads child 0 of child 0 of every step.
		ScriptElement second = new ElementManager(doc).insertStep(null, null, doc.getMainPlot(),
				new GlobalSelectionProvider(), false, true);
		((TextProperty) first.findProperty(1)).getValue().insert(0, "They leave.");
		((TextProperty) second.findProperty(1)).getValue().insert(0, "They return.");

		// as the Levels menu does when the script level is activated with the exposé transferred
		TextLevelManager.transferTextExposeToScript(doc);

		// This covers both steps: each frame's property 1 text must equal the property 1 text of
		// its step, including the step added above.
		for (ScriptElement step : doc.getSteps()) {
			ScriptElement frame = step.getChildren().get(0).getChildren().get(0);
			assertEquals(((TextProperty) step.findProperty(1)).getValue().getText(),
					((TextProperty) frame.findProperty(1)).getValue().getText());
		}
	}
}
