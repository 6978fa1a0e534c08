/*
 * Reads a Word 97–2003 binary document through Apache POI and feeds each paragraph, as a styled
 * text part, into the inherited smart-import steps. importDocument first initializes the document,
 * then records the first section's page width, builds and imports one part per paragraph, and
 * finally returns the finalized result. buildTextPart turns each character run into text with a
 * style and uses the stored page width to compute relative indentation, so that width must be set
 * before any part is built.
 */
package com.obrivik.importers;

import com.obrivik.i18n.I18n;
import com.obrivik.importers.smartimport.ImportedTextPart;
import com.obrivik.importers.smartimport.SmartImporter;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Section;

public class MSWord2003Importer extends SmartImporter {
	
	public static final String sFileExtension = ".doc"; //$NON-NLS-1$

	/**
	 * Page width of section 0 only, divisor for relative indentation in every paragraph.
	 */
	private float fPageWidth;

	public MSWord2003Importer(InputStreamProvider inputStreamProveder, I18n i18n) {
		super(inputStreamProveder, i18n);
	}
	
	@Override
	protected ScriptDocument importDocument(InputStream stream ) throws IOException {
		initalizeDocument();
		
		HWPFDocument doc = new HWPFDocument(stream); 

		Range r = doc.getRange();
		Section section = r.getSection(0);
		fPageWidth = section.getPageWidth();
		for(int i= 0; i < r.numParagraphs(); i++) {
			Paragraph paragraph;
			// A paragraph whose lookup throws is skipped, so one unreadable paragraph does not
			// abort the whole import.
			try {
			  paragraph = r.getParagraph(i);
			} catch (Exception e) {
				continue;
			}
			ImportedTextPart textPart = buildTextPart(paragraph);
			importTextPart(textPart);
		}
		return finalizeDocument();
	}

	private ImportedTextPart buildTextPart(Paragraph paragraph) {
		ImportedTextPart textPart = new ImportedTextPart(fDocumentFactory); 
		for (int j = 0; j < paragraph.numCharacterRuns(); j++) {

			CharacterRun run = paragraph.getCharacterRun(j);

			String text = run.text();			
			// Runs flagged as all-caps are stored as uppercase text rather than as a style.
			if (run.isCapitalized()) {
				text = text.toUpperCase();
			}

			// Every run starts again from the part's base style, so bold or colour from an earlier
			// run never carries over.
			CharacterStyle characterStyle = textPart.getBaseStyle();
			CharacterStyleData characterStyleData = characterStyle.getStyleData();
			
			if (run.isBold()) {
				characterStyleData = characterStyleData.setFont(characterStyleData.getFont().setBold(true));
			}
			if (run.isItalic()) {
				characterStyleData = characterStyleData.setFont(characterStyleData.getFont().setItalic(true));
			}


			Color color;
			// The value is a COLORREF 0x00BBGGRR, e.g. 0x996633 gives 51, 102, 153; automatic
			// colour (-1 or the 0xFF000000 flag) is black.
			int icolor = run.getIco24();
			if (icolor == 0 || (icolor & 0xff000000) != 0) {
				color = Color.BLACK;
			} else if (icolor == 0xffffff) {
				color = Color.WHITE;
			} else {
				int r = (icolor & 0x000000ff);
				int g = (icolor & 0x0000ff00) >> 8;
				int b = (icolor & 0x00ff0000) >> 16;
				color = new Color(r, g, b);
			}
			
			characterStyleData = characterStyleData.setForegroundColor(color);
			
			// Every nonzero underline kind becomes a single line drawn in the text colour.
			if(run.getUnderlineCode() != 0) {
				characterStyleData = characterStyleData.setUnderlined(new UnderlineStyle(LineStyle.SINGLE, color));
			}
			
			if(run.isStrikeThrough()) {
				characterStyleData = characterStyleData.setStrikeThrough(new StrikeThroughStyle(color));
			}
			
			// The base style object is reused when no setter replaced the style data.
			if(characterStyleData != characterStyle.getStyleData()) {
				characterStyle = new  CharacterStyle(characterStyle, characterStyleData);
			}
			
			textPart.append(text, characterStyle);
		}
		
		textPart.setIndentation(paragraph.getIndentFromLeft());
		// An indent of 1440 on a page width of 12240 gives about 0.118.
		textPart.setRelativeIndentation(paragraph.getIndentFromLeft() / fPageWidth);
		return textPart;
	}
}
