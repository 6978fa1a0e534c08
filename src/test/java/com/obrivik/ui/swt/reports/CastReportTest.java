package com.obrivik.ui.swt.reports;

import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.Character;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.TextDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.testsample.TestDocumentLoader;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.ObriVik;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/**
 * J16: the cast report of a document lists its characters in a new text document, as the Extras
 * menu creates it before opening its window.
 */
public class CastReportTest {

	@Test
	public void castReportListsTheCharacters() {
		I18n i18n = new I18nManager(Locale.US, null).getDefaultI18n();
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(i18n, null, DocumentType.MOVIE);
		doc.setupFinished();
		// As "Add character" does.
		Character anna = ScriptElementFactory.createCharacter(null, doc);
		anna.setValue(this, 178, true);
		anna.setName("Anna");
		doc.startCompoundEdit();
		anna.moveIntoContainer(this, doc.getCharacters(), doc.getCharacters().size(), null);
		doc.endCompoundEdit();

		TextDocument report = ScriptElementFactory.createTextDocument(i18n, null, null, DocumentType.MOVIE);
		ReportUtils.generateReport(this, i18n, report, doc, new CompoundDocumentCreator(), new ReportGeneratorCast(i18n, "Heist"));

		String text = ((TextProperty) report.findProperty(1)).getValue().getText();
		assertTrue(text, text.contains("ANNA\t0 (0%)\t0 (0%)\t0/0 (0%)"));
	}

	/**
	 * A character report that keeps all scenes gives each scene heading the pages of its own scene,
	 * the last one too: here the first scene of the sample runs over several pages.
	 */
	@Test
	public void characterReportGivesEachSceneHeadingItsOwnPages() throws Exception {
		ObriVik.initXmlObjectManager();
		I18nManager manager = new I18nManager(Locale.US, null);
		ScriptDocument.registerSupportedDocumentLanguages(manager);
		I18n i18n = manager.getDefaultI18n();
		ScriptDocument doc = (ScriptDocument) TestDocumentLoader.loadTestDocument(i18n, DocumentType.MOVIE);
		doc.setupFinished();
		Document first = ((TextProperty) doc.getSteps().get(0).getChildren().get(0).getChildren().get(0).findProperty(1)).getValue();
		first.insert(0, "The night is long.\n".repeat(60), first.getCharacterStyle(0));

		ReportGeneratorCharacters generator = new ReportGeneratorCharacters(i18n, "Heist", Arrays.asList("Hansel"), false, true);
		generator.setKeepAllScenes(true);
		TextDocument report = ScriptElementFactory.createTextDocument(i18n, null, null, DocumentType.MOVIE);
		ReportUtils.generateReport(this, i18n, report, doc, new CompoundDocumentCreator(), generator);

		String text = ((TextProperty) report.findProperty(1)).getValue().getText();
		assertTrue(text, text.matches("(?s).*- NIGHT\\s+1\\npages 1-\\d+\\n.*"));
		assertTrue(text, text.matches("(?s).*- MORNING\\s+5\\npage \\d+\\s*"));
	}
}
