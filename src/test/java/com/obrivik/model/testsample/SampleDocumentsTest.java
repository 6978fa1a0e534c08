/*
 * Opens the bundled sample documents and checks each against the shape that assertStory expects.
 * The English samples come through TestDocumentLoader; the German ones are read directly from
 * resources beside that class. Setup switches the JVM default locale to US for the whole class and
 * restores it afterwards. It also registers object types and document languages and keeps one I18n
 * that every test and helper uses.
 */
package com.obrivik.model.testsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.importers.NativeImporter;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;
import com.obrivik.ui.swt.ObriVik;

/**
 * J4: the sample documents open with their steps, scenes, frames and characters.
 */
public class SampleDocumentsTest {

	/**
	 * Both fields are set once in initProgram; sDefaultLocale holds the JVM locale that
	 * restoreLocale puts back.
	 */
	private static I18n sI18n;
	private static Locale sDefaultLocale;

	@BeforeClass
	public static void initProgram() {
		// The loader picks the English samples when the interface does not run in German.
		sDefaultLocale = Locale.getDefault();
		// This changes a JVM-wide setting, so the previous value is saved first and restored after
		// the class has run.
		Locale.setDefault(Locale.US);
		// As the program does at start.
		ObriVik.initXmlObjectManager();
		I18nManager manager = new I18nManager(Locale.US, null);
		ScriptDocument.registerSupportedDocumentLanguages(manager);
		sI18n = manager.getDefaultI18n();
	}

	@AfterClass
	public static void restoreLocale() {
		Locale.setDefault(sDefaultLocale);
	}

	@Test
	public void englishSamplesOpenThroughTheLoader() throws Exception {
		ScriptDocument movie = (ScriptDocument) TestDocumentLoader.loadTestDocument(sI18n, DocumentType.MOVIE);
		movie.setupFinished();
		assertStory(movie, DocumentType.MOVIE, "Into the forest");
		ScriptElement firstFrame = movie.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		// In the English movie sample, property 278 of the first frame holds the scene heading
		// text.
		assertEquals("INT. WOODCUTTER'S HUT - NIGHT",
				((TextProperty) firstFrame.findProperty(278)).getValue().getText());

		ScriptDocument novel = (ScriptDocument) TestDocumentLoader.loadTestDocument(sI18n, DocumentType.NOVEL);
		novel.setupFinished();
		assertStory(novel, DocumentType.NOVEL, "Into the forest");
	}

	@Test
	public void germanSamplesOpen() throws Exception {
		assertStory(open("Hansel_Gretel_de.dq"), DocumentType.MOVIE, "In den Wald");
		assertStory(open("Hansel_Gretel_novel_de.dq"), DocumentType.NOVEL, "In den Wald");
	}

	/**
	 * The anonymous provider opens the named resource relative to TestDocumentLoader's package
	 * each time getStream is called; a name that does not exist gives a null stream.
	 */
	private static ScriptDocument open(final String name) throws Exception {
		NativeImporter importer = new NativeImporter(new InputStreamProvider() {
			@Override
			public InputStream getStream() {
				return TestDocumentLoader.class.getResourceAsStream(name);
			}
		}, sI18n);
		ScriptDocument doc = (ScriptDocument) importer.importDocument();
		doc.setupFinished();
		return doc;
	}

	/**
	 * Each sample must have three steps and five scenes in all, one frame per scene with non-empty
	 * property 1 text, and four characters.
	 */
	private static void assertStory(ScriptDocument doc, DocumentType type, String firstStepName) {
		assertEquals(type, doc.getType());
		assertEquals(3, doc.getSteps().size());
		assertEquals(firstStepName, doc.getSteps().get(0).getName());
		int scenes = 0;
		for (ScriptElement step : doc.getSteps()) {
			for (ScriptElement scene : step.getChildren()) {
				scenes++;
				assertEquals(1, scene.getChildren().size());
				ScriptElement frame = scene.getChildren().get(0);
				assertTrue(((TextProperty) frame.findProperty(1)).getValue().getTextLength() > 0);
			}
		}
		assertEquals(5, scenes);
		assertEquals(4, doc.getCharacters().size());
	}
}
