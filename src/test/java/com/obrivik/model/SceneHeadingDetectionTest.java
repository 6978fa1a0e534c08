package com.obrivik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Locale;

import org.junit.Test;

import com.obrivik.i18n.I18nManager;

/**
 * A scene heading typed in English is detected with its location and time of day, and
 * the time of day the document names after its en_US document-language file is the one found.
 */
public class SceneHeadingDetectionTest {

	@Test
	public void englishHeadingGivesInsideLocationAndNight() {
		I18nManager manager = new I18nManager(Locale.US, null);
		// As ObriVik.initI18n does at start.
		ScriptDocument.registerSupportedDocumentLanguages(manager);
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(manager.getDefaultI18n(), null, DocumentType.MOVIE);
		doc.setupFinished();

		SceneHeadingDetection.Result result = SceneHeadingDetection.getInstance()
				.detectSceneHeadingItems("INT. KITCHEN - NIGHT", doc, false, true);

		assertEquals(0, result.insideOutsideOption);
		assertEquals("INT", doc.getInsideOutsideName(result.insideOutsideOption));
		assertEquals("KITCHEN", result.locationString.trim());
		assertNotNull(result.timeOfDayID);
		ScriptElement timeOfDay = doc.getTimesOfDay().find(result.timeOfDayID);
		assertNotNull(timeOfDay);
		assertEquals("NIGHT", timeOfDay.getName());
	}
}
