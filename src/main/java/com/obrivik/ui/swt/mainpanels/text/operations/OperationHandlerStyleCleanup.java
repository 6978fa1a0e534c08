/*
 * Strips explicit formatting from the sections of one part that a range operation covers, leaving
 * only named styles. For each section, paragraph styles are cleaned first and then character
 * styles. Paragraph styles are replaced by their nearest named ancestor. Character styles are
 * replaced by their named ancestor, with any error underline suppression carried over. A document
 * is written only when at least one run actually changed.
 */
package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.document.impl.MutableParagraphStyleRunList;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ErrorUnderlineSuppression;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.StyleSet;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

import org.apache.log4j.Logger;

/**
 * Removes explicit formatting from the text by replacing unnamed styles
 * with their named ancestors.
 * Handles the cases when the range spans multiple parts (if the range covers
 * more than one part), but also operates on only part of a part.
 */
public class OperationHandlerStyleCleanup implements OperationHandler {

	@Override
    public void handlePart(ElementTextPart part, int partOffset, int partLength, boolean wholeText, 
            TextRangeOperation operation) {

        // The part-relative offset is turned back into a compound offset, and the part splits the
        // range into document-local sections.
        for (ElementTextPart.TextPartInfo info : part.getTextPartsForCompoundRange(part.getOffset() + partOffset, partLength)) {
            
            cleanupParagraphStyles(info, operation);
            cleanupCharacterStyles(info, operation);
        }
    }

	private void cleanupCharacterStyles(ElementTextPart.TextPartInfo info, TextRangeOperation operation) {
        CharacterStyleRunList styleRuns = info.document.getCharacterStyles(info.offset, info.length);
        
        MutableCharacterStyleRunList newStyleRuns = new MutableCharacterStyleRunList();
        // These anonymous styles come from the generator's text settings and are needed to build a
        // suppression-carrying variant of a named parent.
        StyleSet anonymousStyles = operation.fGenerator.getTextSettings().
                getMappedCharacterStyles().getAnonymousStyles();
        
        boolean changes = false;
        // Each run keeps its length, so runs of 3 and 5 characters become two cleaned runs of 3
        // and 5 that still cover exactly info.length characters.
        for (CharacterStyleRun csr : styleRuns) {
            CharacterStyle cs = csr.getStyle();
            CharacterStyle newCharacterStyle = getCleanStyle(cs, anonymousStyles);
            // This is an identity test, which works because getCleanStyle returns the very same
            // instance when the style needs no cleaning.
            if (newCharacterStyle != cs) {
                changes = true;
            }
            newStyleRuns.append(newCharacterStyle, csr.getLength());
        }
        // When every style was already clean, the document is left untouched.
        if (changes) {
            info.document.setCharacterStyles(info.offset, newStyleRuns);
        }
    }

	private void cleanupParagraphStyles(ElementTextPart.TextPartInfo info, TextRangeOperation operation) {
        
        int firstPartParIndex = info.document.paragraphIndexForOffset(info.offset);
        // The paragraph holding the end offset is included, so the count is last minus first plus
        // one; a zero-length section still yields one paragraph.
        int lastPartParIndex = info.document.paragraphIndexForOffset(info.offset + info.length);
        ParagraphStyleRunList paragraphStyleRuns = 
                    info.document.getParagraphStylesForParagraphRange(
                    		firstPartParIndex,
                    		lastPartParIndex - firstPartParIndex + 1);
        
        MutableParagraphStyleRunList newStyleRuns = new MutableParagraphStyleRunList();
        boolean changes = false;
        for (ParagraphStyleRun psr : paragraphStyleRuns) {
            ParagraphStyle ps = psr.getStyle();
            ParagraphStyle newParagraphStyle = getNamedParent(ps);
            if (newParagraphStyle != ps) {
                changes = true;
            }
            newStyleRuns.append(newParagraphStyle, psr.getLength());
        }
        if (changes) {
            // The rebuilt runs are written back starting at the first paragraph that was read.
            info.document.setParagraphStyles(firstPartParIndex, newStyleRuns);
        }
    }

    private CharacterStyle getCleanStyle(CharacterStyle cs, 
    		StyleSet<CharacterStyle, CharacterStyleData, CharacterStyle.Property> anonymousStyles) {
        
        // An ancestor identical to cs means cs itself is already named and is kept as it is.
        CharacterStyle parentStyle = cs.getNamedAncestor();
        if (parentStyle == cs) {
            return cs;
        }
        
        ErrorUnderlineSuppression errorUnderlineSuppression = cs.getErrorUnderlineSuppression();
        
        // Error underline suppression survives the cleanup: it is reapplied to the named parent
        // through the anonymous style set.
        if (errorUnderlineSuppression != ErrorUnderlineSuppression.NONE) {
            return TextUtils.setErrorUnderlineSuppression(parentStyle, errorUnderlineSuppression, anonymousStyles);
        }
        
        return parentStyle;
    }
    
    private ParagraphStyle getNamedParent(ParagraphStyle ps) {
        ParagraphStyle parent = ps;
        // Unnamed styles are walked upward until a named one or the root is reached.
        while (parent.getName() == null && parent.getParentStyle() != null) {
            parent = parent.getParentStyle();
        }
        
        // If even the root is unnamed, it is still returned, so the run keeps an unnamed style and
        // only a warning is logged.
        if (parent.getName() == null) {
            Logger log = Logger.getLogger(this.getClass());
            log.warn("ParagraphStyle has no named parent!");
        }
        return parent;
    }
}
