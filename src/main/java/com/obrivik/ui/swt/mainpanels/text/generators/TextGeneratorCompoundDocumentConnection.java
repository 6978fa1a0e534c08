/*
 * Passes edits made in one element text part on to the text generator's compound document and
 * otherwise delegates queries and edits to the generator. Style-only and change-only events are
 * forwarded at the shifted offset. Text edits become a replace, remove or insert on the generator,
 * using the part's index plus one. After an insert that reaches the end of the part's own text,
 * the compound paragraph there takes the part's last paragraph style. Undo progress events are
 * reissued on the compound document with compound offsets.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.mainpanels.text.parts.CompoundDocumentConnection;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

import org.apache.log4j.Logger;

public class TextGeneratorCompoundDocumentConnection implements CompoundDocumentConnection {
	
	private final TextGenerator		fTextGenerator;
	/**
	 * Taken from the generator once, at construction.
	 */
	private final Document			fCompoundDocument;

	public TextGeneratorCompoundDocumentConnection(TextGenerator textGenerator) {
		super();
		
		fTextGenerator				= textGenerator;
		fCompoundDocument			= fTextGenerator .getDocument();
	}

	@Override
	@SuppressWarnings({"deprecation"})
	public final void transferPartChangeToCompound(ElementTextPart part, int offset, TextChangeEvent event) {
		
		// Event offsets are relative to the part; adding offset gives the compound position, for
		// example 4 + 200 = 204.
		int start	= event.getOffset() + offset;
		
		if (event.isCharacterStylesOnlyEvent()) {
			fTextGenerator.setCharacterStyles(start, event.getCharacterStyles());
			return;
		}
		
		if (event.isParagraphStylesOnlyEvent()) {
			fTextGenerator.setParagraphStyles(start, event.getParagraphStyles());
			return;
		}
		
		if (event.isTextChangesOnlyEvent()) {
			fTextGenerator.setTextChanges(start, event.getLength(), event.getTextChanges());
			return;
		}
		
		// The lookup is shifted by one, so a result of 0 here, meaning index -1, is treated as a
		// part that is not inserted.
		int partIndex			= fTextGenerator.indexOfPart(part) + 1;
		if (partIndex == 0) {
			Logger.getLogger(getClass()).error("ElementTextPart received textChanged event, but is not inserted!");
			return;
		}
		
		DocumentPart replace	= event.getReplacedText();
		// The part may filter the inserted text for the compound document; null means there is
		// nothing to insert.
		DocumentPart insert		= part.filterInsertedPartForCompoundDocument(event.getDocument(), event.getText());
		
		// Both present gives a replace, only the replaced text gives a remove, only the insert
		// gives an insert, and neither does nothing.
		if (replace != null && insert != null) {
			fTextGenerator.replace(partIndex, start, replace.getTextLength(), insert);
		} else if (replace != null) {
			fTextGenerator.remove(partIndex, start, replace.getTextLength());
		} else if (insert != null) {
			fTextGenerator.insert(partIndex, start, insert);
		}

		if (insert != null) {
			// start - offset + insert length is the part-local end of the inserted text; for
			// example, event offset 4 with 6 inserted characters gives 10.
			checkParagraphStyleInCompoundDocument(part, event.getDocument(), start - offset + insert.getTextLength());
		}
	}

	private void checkParagraphStyleInCompoundDocument(ElementTextPart part, Document document, int partEnd) {
		// Acts only when the event's document is the part's own text and the insertion reaches its
		// end.
		if (document != part.getText() || partEnd < part.getText().getTextLength()) {
			return;
		}
		
		try {
			int compoundIndex			= fCompoundDocument.paragraphIndexForOffset(part.getTextEnd());
			Paragraph compound			= fCompoundDocument.paragraphAt(compoundIndex);
			Paragraph partParagraph		= document.paragraphAt(document.countParagraphs() - 1);
			
			// Styles are compared by identity, and the compound paragraph is updated only when
			// they differ; any exception is logged.
			if (compound.getParagraphStyle() != partParagraph.getParagraphStyle()) {
				fTextGenerator.setParagraphStyle(compoundIndex, partParagraph.getParagraphStyle());
			}
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Failed to match last element paragraph style with compound document", e);
		}
	}
	
	@Override
	public void fireUndoProgressEventStarted(ElementTextPart part, TextUndoProgressEvent event) {
		fCompoundDocument.fireUndoProgressEventStarted(convertUndoProgressEvent(part, event));
	}
	
	@Override
	public void fireUndoProgressEventFinished(ElementTextPart part, TextUndoProgressEvent event) {
		fCompoundDocument.fireUndoProgressEventFinished(convertUndoProgressEvent(part, event));
	}
	
	private TextUndoProgressEvent convertUndoProgressEvent(ElementTextPart part, TextUndoProgressEvent event) {
		// Example: event offset 3, part offset 100 and header length 12 give 115 in the compound
		// document.
		int offset	= event.getOffset() + part.getOffset() + part.getHeaderLength();
		return new TextUndoProgressEvent(fCompoundDocument, event.isUndo(), offset, event.getOldLength(), event.getNewLength());
	}

	@Override
	public void fireParagraphStyleFilterChangeEvent(int paragraphStart, int invalidLength) {
		fTextGenerator.fireParagraphStyleFilterChangeEvent(paragraphStart, invalidLength);
	}
	
	@Override
	public ParagraphStyle getLastParagraphStyleForPart(int partIndex) {
		return fTextGenerator.getLastParagraphStyleForPart(partIndex);
	}
	
	@Override
	public int paragraphIndexForOffset(int offset) {
		return fTextGenerator.getDocument().paragraphIndexForOffset(offset);
	}
	
	@Override
	public int countParagraphs() {
		return fTextGenerator.getDocument().countParagraphs();
	}
	
	@Override
	public TextSettings getTextSettings() {
		return fTextGenerator.getTextSettings();
	}
	
	@Override
	public CharacterStyle getHeadingStyle() {
		return fTextGenerator.getHeadingStyle();
	}
	
	@Override
	public CharacterStyle getNumberingStyle() {
		// Maps to the inline numbering style, the same value getInlineNumberingStyle returns; the
		// white-space getter below does the same.
		return fTextGenerator.getInlineNumberingStyle();
	}
	
	@Override
	public CharacterStyle getNumberingWhiteSpaceStyle() {
		return fTextGenerator.getInlineNumberingWhiteSpaceStyle();
	}
	
	@Override
	public ParagraphStyle getHeaderParagraphStyle() {
		return fTextGenerator.getHeaderParagraphStyle();
	}

	@Override
	public NumberingMode getNumberingMode(ScriptElement element) {
		return fTextGenerator.getNumberingMode(element);
	}

	@Override
	public CharacterStyle getInlineNumberingStyle() {
		return fTextGenerator.getInlineNumberingStyle();
	}
	
	@Override
	public CharacterStyle getHeadingNumberingStyle() {
		return fTextGenerator.getHeadingNumberingStyle();
	}

	@Override
	public CharacterStyle getInlineNumberingWhiteSpaceStyle() {
		return fTextGenerator.getInlineNumberingWhiteSpaceStyle();
	}
	
	@Override
	public CharacterStyle getHeadingNumberingWhiteSpaceStyle() {
		return fTextGenerator.getHeadingNumberingWhiteSpaceStyle();
	}
	
	/**
	 * The remaining edit methods pass their arguments straight to the generator.
	 */
	@Override
	public void insert(int index, int offset, String text, CharacterStyle characterStyle, ParagraphStyle paragraphStyle) {
		fTextGenerator.insert(index, offset, text, characterStyle, paragraphStyle);
	}
	
	@Override
	public void insert(int index, int offset, DocumentPart part) {
		fTextGenerator.insert(index, offset, part);
	}
	
	@Override
	public void replace(int index, int offset, int length, DocumentPart part) {
		fTextGenerator.replace(index, offset, length, part);
	}
	
	@Override
	public void remove(int index, int offset, int length) {
		fTextGenerator.remove(index, offset, length);
	}
	
	@Override
	public void setParagraphStyle(int index, ParagraphStyle paragraphStyle) {
		fTextGenerator.setParagraphStyle(index, paragraphStyle);
	}

}
