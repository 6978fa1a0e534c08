/*
 * Gives an element text part access to the compound document. Through it a part forwards changes
 * and undo progress from its own text, reads shared styles and paragraph data, and inserts,
 * replaces or removes compound text.
 */
package com.obrivik.ui.swt.mainpanels.text.parts;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

/**
 * Intermediary for accessing the compound document from parts.
 */
public interface CompoundDocumentConnection {

    /**
     * ElementTextPart passes its text offset in the compound document, that is, the part offset
     * plus the header length.
     */
    void transferPartChangeToCompound(ElementTextPart elementTextPart,
            int partDocOffset, TextChangeEvent e);
    
    void fireUndoProgressEventStarted(ElementTextPart elementTextPart, TextUndoProgressEvent e);

    void fireUndoProgressEventFinished(ElementTextPart elementTextPart, TextUndoProgressEvent e);
    
    void fireParagraphStyleFilterChangeEvent(int parIndex, int count);

    NumberingMode getNumberingMode(ScriptElement element);
    
    /**
     * A rebuilt header starts with a separator that takes this style from the previous part.
     */
    ParagraphStyle getLastParagraphStyleForPart(int partIndex);
    
    int paragraphIndexForOffset(int offset);

	int countParagraphs();
    
    TextSettings getTextSettings();
    
    CharacterStyle getHeadingStyle();

    CharacterStyle getNumberingStyle();

    CharacterStyle getNumberingWhiteSpaceStyle();
    
	CharacterStyle getInlineNumberingStyle();
	
	CharacterStyle getHeadingNumberingStyle();
	
	CharacterStyle getInlineNumberingWhiteSpaceStyle();
	
	CharacterStyle getHeadingNumberingWhiteSpaceStyle();

    ParagraphStyle getHeaderParagraphStyle();
    
    /**
     * ElementTextPart passes its part index plus one as parIndex, together with a compound
     * document offset.
     */
    void insert(int parIndex, int docOffset, String text, CharacterStyle characterStyle,
			ParagraphStyle headerStyle);
    
    void insert(int parIndex, int docOffset, DocumentPart part);
    
    void replace(int parIndex, int docOffset, int length, DocumentPart part);

    void remove(int parIndex, int docOffset, int length);
	
	/**
	 * After inserting its text, a part copies its last paragraph style onto the compound paragraph
	 * at its text end.
	 */
	void setParagraphStyle(int parIndex, ParagraphStyle paragraphStyle);
}
