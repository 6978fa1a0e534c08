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
}
