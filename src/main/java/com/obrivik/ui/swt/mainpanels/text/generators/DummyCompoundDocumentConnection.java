/*
 * Implements CompoundDocumentConnection without a compound document behind it. Text edits only
 * shift the offsets of the parts in the shared ElementTextPartList, and every style getter returns
 * the text settings' default character or paragraph style. Undo-progress and filter events are
 * ignored, the paragraph queries report no paragraphs (-1 and 0), numbering is NONE for every
 * element, and setParagraphStyle does nothing.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.mainpanels.text.parts.CompoundDocumentConnection;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

import org.apache.log4j.Logger;

/**
 * CompoundDocumentConnection that only keeps the offsets of the text parts
 * up to date and returns the default styles of the text settings.
 */
public class DummyCompoundDocumentConnection implements CompoundDocumentConnection {
    private final TextSettings fTextSettings;
    private final ElementTextPartList fTextParts;
    
    public DummyCompoundDocumentConnection(TextSettings textStyles, ElementTextPartList textParts) {
        fTextSettings = textStyles;
        fTextParts = textParts;
    }
    
    /**
     * Keeps later part offsets in step with a text change inside one part. Events that change only
     * character styles, paragraph styles or text changes leave lengths unchanged and return early.
     */
    public final void transferPartChangeToCompound(ElementTextPart part, int offset, TextChangeEvent event) {
        // ignore events that don't change the text
        if (event.isCharacterStylesOnlyEvent()) {
            return;
        }
        else if (event.isParagraphStylesOnlyEvent()) {
            return;
        }
        else if (event.isTextChangesOnlyEvent()) {
            return;
        }
        
        // Shifting starts at the part after this one; indexOfPart returning -1 gives 0, which
        // marks a part that is not in the list.
        int partCompoundIndex = fTextParts.indexOfPart(part)+1;
		if (partCompoundIndex==0) {
		    Logger.getLogger(getClass()).error("ElementTextPart received textChanged event, but is not inserted!");
		    return;
		}
		
		DocumentPart removedPart = event.getReplacedText();
		DocumentPart insertedPart = event.getText();
        
		// The inserted text is filtered for the compound document before it is measured, so only
		// what the compound text would contain is counted.
		insertedPart = part.filterInsertedPartForCompoundDocument(event.getDocument(), insertedPart);
		// Net change is inserted minus removed length; removing 2 characters and inserting 5
		// shifts later parts by 3.
		int deltaLen = 0;
		if (removedPart!=null) deltaLen -= removedPart.getTextLength();
		if (insertedPart!=null) deltaLen += insertedPart.getTextLength();
		
		fTextParts.offsetParts(partCompoundIndex, deltaLen);
    }
    
    public ParagraphStyle getLastParagraphStyleForPart(int partIndex) {
        return fTextSettings.getDefaultParagraphStyle();
    }
    
    public void fireUndoProgressEventStarted(ElementTextPart part, TextUndoProgressEvent event) {
    }
    
    public void fireUndoProgressEventFinished(ElementTextPart part, TextUndoProgressEvent event) {
    }
    
    public void fireParagraphStyleFilterChangeEvent(int offset, int len) {
    }
    
    /**
     * No paragraphs are tracked, so no offset maps to a paragraph.
     */
    public int paragraphIndexForOffset(int offset) {
        return -1;
    }
    
    public int countParagraphs() {
        return 0;
    }
    
    public TextSettings getTextSettings() {
        return fTextSettings;
    }
    
    private CharacterStyle getDefaultCharacterStyle() {
        return fTextSettings.getDefaultCharacterStyle();
    }
    
    public CharacterStyle getHeadingStyle() {
        return getDefaultCharacterStyle();
    }
    
    public CharacterStyle getNumberingStyle() {
        return getDefaultCharacterStyle();
    }
    
    public CharacterStyle getNumberingWhiteSpaceStyle() {
        return getDefaultCharacterStyle();
    }
    
    public ParagraphStyle getHeaderParagraphStyle() {
        return fTextSettings.getDefaultParagraphStyle();
    }
    
    public NumberingMode getNumberingMode(ScriptElement element) {
        return NumberingMode.NONE;
    }
    
    public CharacterStyle getInlineNumberingStyle() {
        return getDefaultCharacterStyle();
    }
    
    public CharacterStyle getHeadingNumberingStyle() {
        return getDefaultCharacterStyle();
    }
    
    public CharacterStyle getInlineNumberingWhiteSpaceStyle() {
        return getDefaultCharacterStyle();
    }
    
    public CharacterStyle getHeadingNumberingWhiteSpaceStyle() {
        return getDefaultCharacterStyle();
    }
    
    /**
     * Only the part offsets from index on move, by the inserted length; offset and the styles are
     * not used.
     */
    public void insert(int index, int offset, String chars, CharacterStyle charStyle, ParagraphStyle parStyle) {
        fTextParts.offsetParts(index, chars.length());
    }
    
    public void insert(int index, int offset, DocumentPart part) {
        fTextParts.offsetParts(index, part.getTextLength());
    }
    
    /**
     * Shifts by the net length; removing 4 characters and inserting 1 moves later parts by -3.
     */
    public void replace(int index, int offset, int removedLength, DocumentPart part) {
        fTextParts.offsetParts(index, part.getTextLength() - removedLength);
    }
    
    /**
     * Removal shifts the parts from index back by the removed length.
     */
    public void remove(int index, int offset, int removedLength) {
        fTextParts.offsetParts(index, -removedLength);
    }
    
	public void setParagraphStyle(int index, ParagraphStyle paragraphStyle) {
	}

}
