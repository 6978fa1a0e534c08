/*
 * Presents the element text parts of a TextGenerator as one combined document. Reads and listener
 * registration go to the internal document, while edits are mapped onto the part documents that
 * hold the affected range. replace is the central path: it removes the range either directly in a
 * single part document or through the generator's remove, then inserts at the resulting offset,
 * either in one piece or split between a scene heading and its text. Every edit is wrapped in
 * startCompoundEdit/endCompoundEdit, which subclasses implement, and the style and text-change
 * operations also run inside a control transaction. The insert and String-based replace overloads
 * set a simple-insert flag for the length of the call.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.model.changes.FragmentRemovedText;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.text.document.TextUndoProgressListener;
import com.obrivik.text.document.impl.AbstractDocument;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandlerCharacterStyle;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandlerTextChanges;
import com.obrivik.ui.swt.mainpanels.text.operations.TextRangeOperation;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.undo.UndoableEditListener;

import org.apache.log4j.Logger;

/**
 * Document that spans the element text parts of a TextGenerator and routes
 * edits to the documents of the affected parts.
 */
abstract public class CompoundDocument extends AbstractDocument implements Document {
    private final static Logger sLogger = Logger.getLogger(CompoundDocument.class); 
    
    /**
     * Describes the edit that replace is performing, readable through getCurrentEditInfo only
     * while that call runs: the part touched, its part-local position, the net length change and
     * whether a lone line break was inserted.
     */
    static class CompoundEditInfo {
        public ElementTextPart part = null;
        public ElementTextPart.TextPartInfo partInfo = null;
        /**
         * Inserted length minus removed length; replacing 3 characters with 5 gives 2.
         */
        public int partDelta = 0;
        public boolean lineBreakInserted = false;
        public boolean paragraphStyleApplied = false;
    }
    
    private final TextGenerator fTextGenerator;
    private final Document fDocument;

    /**
     * True only while insert or a String-based replace runs; it makes replace insert the whole
     * part into one part document instead of calling insertAndSplitDocument.
     */
    private boolean fUseSimpleInsert = false;

    /**
     * Set at the start of replace and reset to null in its finally block, so it is null outside
     * replace.
     */
    private CompoundEditInfo fCurrentEditInfo;
    
    public CompoundDocument(TextGenerator textGenerator, Document document) {
        fTextGenerator = textGenerator;
        fDocument = document;
    }
    
    public final Document getInternalDocument() { 
        return fDocument;
    }
    
    public final CompoundEditInfo getCurrentEditInfo() { 
        return fCurrentEditInfo;
    }
    
    /**
     * Every caller in this class pairs this with endCompoundEdit in a finally block, so an early
     * return still closes the edit.
     */
    abstract public void startCompoundEdit();
    
    public final void endCompoundEdit() {
        endCompoundEdit(null);
    }
    
    abstract public void endCompoundEdit(String reason);
    
    /**
     * Checks whether start..end maps onto exactly one document of a single part. For an empty
     * range the end part is taken to be sourcePart without a lookup. The part then splits the
     * range, and the result is true only if that gives one TextPartInfo covering the full length;
     * for start 10 and end 14 that is one info of length 4. If parts is non-null, its first slot
     * receives that info.
     */
    public final boolean isRangeInsideSamePartDocument(
            ElementTextPart sourcePart, int start, int end, ElementTextPart.TextPartInfo[] parts
    ) {
        ElementTextPart endPart = sourcePart;
        
        if (end!=start) {
            int endPartIndex = fTextGenerator.findPart(end);
            endPart = fTextGenerator.getPart(endPartIndex);
        }
        
        if (sourcePart==endPart) {
            ElementTextPart.TextPartInfo[] sourceParts = sourcePart.getTextPartsForCompoundRange(start, end-start);
            if (sourceParts.length==1 && sourceParts[0].length==end-start) {
                if (parts!=null) {
                    parts[0] = sourceParts[0];
                }
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public int replace(int offset, int removeLen, DocumentPart part, TextChangeInfo changeInfo) {
        try {
            startCompoundEdit();
            
            fCurrentEditInfo = new CompoundEditInfo();
            fCurrentEditInfo.partDelta = -removeLen;
            if (part!=null) { 
                fCurrentEditInfo.partDelta += part.getTextLength();
            }
            
            // remove
            ElementTextPart.TextPartInfo[] info = new ElementTextPart.TextPartInfo[1];
            if (removeLen>0) {
                int partIndex = fTextGenerator.findPart(offset);
                if (partIndex < 0) {
                    sLogger.info("replace() "+offset+": no element");
                    fTextGenerator.displayNoElementAlert();
                    return offset;
                }
                ElementTextPart part1 = fTextGenerator.getPart(partIndex);
                fCurrentEditInfo.part = part1;
                
                // Stays null when the range spans parts, and is passed to the generator's remove
                // in that state.
                Boolean containsCompatibleRemovedText = null;
                boolean rangeInSamePart = isRangeInsideSamePartDocument(
                        part1, offset, offset+removeLen, info
                );
                if (rangeInSamePart) {
                    containsCompatibleRemovedText = containsCompatibleComplexRemovedText(offset, removeLen, changeInfo, true);
                }
                
                // A direct removal inside the part document is used only when no compatible
                // removed-text fragment sits in or next to the range; otherwise the generator's
                // remove handles it. The part document returns its new part-local offset, and the
                // difference from info[0].offset shifts the compound offset.
                if (rangeInSamePart && !containsCompatibleRemovedText) {
                    fCurrentEditInfo.partInfo = info[0];
                    
                    int deltaLen = info[0].document.remove(info[0].offset, info[0].length, changeInfo) - info[0].offset;
                    offset += deltaLen;
                }
                else {
                    // If the generator's remove fails, the insert step is skipped and the current
                    // offset is returned.
                    if (fTextGenerator.remove(offset, offset+removeLen, true, false, containsCompatibleRemovedText)) {
                        //success
                    }
                    else {
                        //fail
                        return offset;
                    }
                }
            }
            
            // insert
            if (part!=null) {
                if (fTextGenerator.countParts()==0) {
                    // No parts left: show the pre-text part and clear its text
                    //  so the insert goes there.
                    sLogger.info("No parts left after remove(), showing pre-text and replacing with insert-part."); 
                    fTextGenerator.setInsertPreTextPart(true, true);
                    offset = 0;
                    
                    // The pre-text part is cleared only when exactly one part exists after showing
                    // it.
                    if (fTextGenerator.countParts()==1) {
                        ElementTextPart preTextPart = fTextGenerator.getPart(0);
                        Document content = preTextPart.getText();
                        content.remove(0, content.getTextLength());
                    }
                }
                
                int partIndex = fTextGenerator.findPart(offset);
                if (partIndex < 0) {
                    sLogger.info("replace() "+offset+": no element");
                    fTextGenerator.displayNoElementAlert();
                    return offset;
                }
                
                ElementTextPart part1 = fTextGenerator.getPart(partIndex);
                
                boolean rangeInSamePart = isRangeInsideSamePartDocument(
                        part1, offset, offset, info
                );
                // An insert needs the offset to map into a part document; otherwise the offset
                // lies in generated text and the generator aborts the edit.
                if (!rangeInSamePart) {
                    fTextGenerator.abortDueToGeneratedTextRegion(offset, false);
                    return offset;
                }
                    
                fCurrentEditInfo.part = part1;
                fCurrentEditInfo.partInfo = info[0];
                // lineBreakInserted is set only for a one-character insert equal to "\n".
                if (part.getTextLength()==1) {
                    String text = part.getText();
                    fCurrentEditInfo.lineBreakInserted = "\n".equals(text);
                }
                
                if (fUseSimpleInsert) {
                    int deltaIns = info[0].document.insert(info[0].offset, part, changeInfo) - info[0].offset;
                    offset += deltaIns;
                }
                else {
                    offset = insertAndSplitDocument(part, part1, offset, info[0], changeInfo);
                }
            }
            
            return offset;
        }
        finally {
            fCurrentEditInfo = null;
            endCompoundEdit();
        }
    }
    
    /**
     * Returns the compound offset after the text placed in the part's text document. If the target
     * is the scene heading, the first paragraph goes into the heading, minus a trailing line
     * break, and the rest goes to the start of the text document. For example, with a first
     * paragraph "Title\n" (restLen 6) followed by "Body", the heading receives "Title", the text
     * document receives "Body" at 0, and the result is getTextOffset() plus 4.
     */
    private int insertAndSplitDocument(
            DocumentPart part, ElementTextPart part1, int offset,
            ElementTextPart.TextPartInfo partInfo,
            TextChangeInfo changeInfo
    ) {
        int paragraphOffset = 0;

        // When inserting into a scene heading, the first paragraph goes into
        //  the heading and the rest into the scene's text document.
        Document document = partInfo.document;
        int partOffset = partInfo.offset;

        boolean isInTitleDocument = false;
        if (part1 instanceof SceneHeadingTextPart) {
            SceneHeadingTextPart sharedPart = (SceneHeadingTextPart)part1;

            isInTitleDocument = document==sharedPart.getHeading();
        }

        // The length of the first paragraph decides where the heading text ends; parPart holds
        // that paragraph.
        int restLen = part.paragraphAt(0).getTextLength();
        DocumentPart parPart = part.getPart(paragraphOffset, restLen);
        if (isInTitleDocument) {
            paragraphOffset += restLen;
            if (restLen>0) {
                // From here on, part holds only the paragraphs after the first.
                part = part.getPart(paragraphOffset, part.getTextLength()-restLen);

                // drop the first paragraph's trailing line break
                String convertText = parPart.getText(restLen-1, 1);
                if ("\n".equals(convertText)) {
                    parPart = parPart.getPart(0, restLen-1);
                }
            }
            // The generator filters each piece for its target document and offset before
            // insertion.
            DocumentPart filteredPart = fTextGenerator.filterInsertDocument(parPart, document, partOffset);
            document.insert(partOffset, filteredPart, changeInfo);

            // Later inserts target the text document at its start, and the returned offset counts
            // from the part's text offset.
            paragraphOffset = 0;
            document = part1.getText(); // switch to text document
            partOffset = 0;
            offset = part1.getTextOffset();
        }

        // Outside a heading, the whole part goes into partInfo's document; an empty remainder
        // inserts nothing.
        int len = part.getTextLength();
        if (len>0) {
            DocumentPart filteredPart = fTextGenerator.filterInsertDocument(part, document, partOffset);
            document.insert(partOffset, filteredPart, changeInfo);
        }
        return offset + len;
    }
    
    /**
     * Returns true if a FragmentRemovedText object in the range has stored change info compatible
     * with changeInfo taken as a REMOVE change. Null or TextChangeInfo.NULL returns false. With
     * adjacent set, the range grows by one character on each side where the document allows:
     * offset 10, length 3 in a 20-character document becomes offset 9, length 5. Objects are
     * scanned from last to first, and the first compatible one ends the search.
     */
    public final boolean containsCompatibleComplexRemovedText(
            int offset, int removeLen, TextChangeInfo changeInfo, boolean adjacent
    ) {
        if (changeInfo==null || changeInfo.equals(TextChangeInfo.NULL)) return false;
        
        if (adjacent) {
            if (offset>0) {
                offset--;
                removeLen++;
            }
            // Uses the offset already moved back, so the end check applies to the widened range.
            if (offset+removeLen<getTextLength()) {
                removeLen++;
            }
        }
        
        changeInfo = changeInfo.setType(TextChangeInfo.Type.REMOVE);
        TextObjectList objs = getTextObjects(offset, removeLen, false);
        for (int i=objs.countObjects()-1; i>=0; i--) {
            TextObject obj = objs.objectAt(i);
            if (obj instanceof FragmentRemovedText) {
                int objOffset = objs.offsetAt(i);
                
                TextChangeInfo objChanges = textChangeInfoAt(objOffset);
                if (changeInfo.isCompatible(objChanges)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * A pure insert is a replace with nothing removed, run on the simple path; the flag is reset
     * in finally even if replace throws.
     */
    public int insert(int offset, DocumentPart part, TextChangeInfo changeInfo) {
        try {
            fUseSimpleInsert = true;
            return replace(offset, 0, part, changeInfo);
        }
        finally {
            fUseSimpleInsert = false;
        }
    }
    
    /**
     * Wraps the object and style in a zero-length document taken from the internal document at
     * offset, then inserts that document through insert.
     */
    public int insert(int offset, TextObject object, CharacterStyle style, TextChangeInfo changeInfo) {
        Document insDoc = fDocument.getDocument(offset, 0);
        insDoc.insert(0, object, style);
        return insert(offset, insDoc, changeInfo);
    }
    
    /**
     * With a null part only the removal step of replace runs, and the offset after the removal is
     * returned.
     */
    public int remove(int offset, int lenBr, TextChangeInfo changeInfo) {
        return replace(offset, lenBr, null, changeInfo);
    }
    
    public int replace(int offset, int removeLen, String text, CharacterStyle charStyle, TextChangeInfo changeInfo) {
        // Any insert that reaches replace(int, int, DocumentPart, TextChangeInfo) during the
        // inherited call takes the simple path, because the flag stays set until finally.
        try {
            fUseSimpleInsert = true;
            return super.replace(offset, removeLen, text, charStyle, changeInfo);
        }
        finally {
            fUseSimpleInsert = false;
        }
    }
    
    public int replace(int offset, int removeLen, String text, CharacterStyle charStyle, ParagraphStyle parStyle, TextChangeInfo changeInfo) {
        try {
            fUseSimpleInsert = true;
            return super.replace(offset, removeLen, text, charStyle, parStyle, changeInfo);
        }
        finally {
            fUseSimpleInsert = false;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // new operations
    
    public void setCharacterStyles(int offset, CharacterStyleRunList styles) {
        // The start offset must map to a part; otherwise an alert is shown and nothing is changed
        // or opened.
        if (fTextGenerator.findPart(offset)<0) {
            sLogger.info("setCharacterStyles "+offset+": no element");
            fTextGenerator.displayNoElementAlert();
            return;
        }
        
        // startTransaction sits inside try, so endTransaction and endCompoundEdit run even if the
        // operation throws.
        try {
            fTextGenerator.getControl().startTransaction();
            // The range ends at offset plus the total run length; runs of 3 and 4 starting at 10
            // end at 17.
            int endOffset = offset;
            int len = 0;
            for (CharacterStyleRun run : styles) {
                len += run.getLength();
            }
            endOffset += len;
            
            startCompoundEdit();
            // TextRangeOperation walks the parts covering the range and lets the handler apply the
            // matching runs in each part.
            TextRangeOperation ctx = new TextRangeOperation(fTextGenerator, offset, endOffset);
            ctx.iterateTextRange(new OperationHandlerCharacterStyle(styles, offset));
        }
        finally {
            endCompoundEdit();
            
            fTextGenerator.getControl().endTransaction();
        }
    }
    
    /**
     * index is a paragraph index of the internal document. Each run covers run.getLength()
     * consecutive paragraphs, styled one at a time; runs of lengths 2 and 1 from index 4 give
     * paragraphs 4 and 5 the first style and paragraph 6 the second.
     */
    public void setParagraphStyles(int index, ParagraphStyleRunList styles) {
        int offset = fDocument.paragraphAt(index).getDocumentOffset();
        if (fTextGenerator.findPart(offset)<0) {
            sLogger.info("setParagraphStyles "+offset+": no element");
            fTextGenerator.displayNoElementAlert();
            return;
        }
        
        try {
            fTextGenerator.getControl().startTransaction();
            startCompoundEdit();
            
            for (int i = 0; i < styles.countRuns(); i++) {
                ParagraphStyleRun run = styles.runAt(i);
                for (int j = 0; j < run.getLength(); j++, index++) {
                    setPartParagraphStyle(index, run.getStyle());
                }
            }
        }
        finally {
            endCompoundEdit();
            
            fTextGenerator.getControl().endTransaction();
        }
    }
    
    /**
     * Maps a compound paragraph to the matching paragraph of a part document. An out-of-range
     * index, an offset outside every part or a missing part info is skipped silently.
     */
    private void setPartParagraphStyle(int paragraphIndex, ParagraphStyle style) {
        if (paragraphIndex<0 || paragraphIndex>=fDocument.countParagraphs()) {
            return;
        }
        
        int offset = fDocument.paragraphAt(paragraphIndex).getDocumentOffset();
        int partIndex = fTextGenerator.findPart(offset);
        if (partIndex<0) {
            return;
        }
        ElementTextPart part = fTextGenerator.getPart(partIndex); 

        ElementTextPart.TextPartInfo partInfo = part.getTextPartForCompoundOffset(offset);
        if (partInfo==null) {
            return;
        }

        try {
            int partParIndex = partInfo.document.paragraphIndexForOffset(partInfo.offset);
            partInfo.document.setParagraphStyle(partParIndex, style);
        }
        catch (Exception ex) {
            sLogger.error("Failed to apply ParagraphStyle to "+part.fElement+" with offset "+part.getTextOffset()+" and length "+(part.getTextEnd()-part.getTextOffset()));
        }
    }

    /**
     * Uses the same guard, transaction and compound edit pattern as setCharacterStyles, applying
     * the change list over offset..offset+length.
     */
    public void setTextChanges(int offset, int length, TextChangeList changes) {
        if (fTextGenerator.findPart(offset)<0) {
            sLogger.info("setParagraphStyles "+offset+": no element");
            fTextGenerator.displayNoElementAlert();
            return;
        }

        try {
            fTextGenerator.getControl().startTransaction();
            startCompoundEdit();
            
            TextRangeOperation ctx = new TextRangeOperation(fTextGenerator, offset, offset+length);
            ctx.iterateTextRange(new OperationHandlerTextChanges(changes, offset));
        }
        finally {
            endCompoundEdit();
            
            fTextGenerator.getControl().endTransaction();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // delegates to fDocument
    
    public boolean isEmpty() {
        // Read queries are answered from the internal document, not from the part documents.
        return fDocument.isEmpty();
    }

    public int getTextLength() {
        return fDocument.getTextLength();
    }

    public String getText(int offset, int len) {
        return fDocument.getText(offset, len);
    }

    public char charAt(int offset) {
        return fDocument.charAt(offset);
    }

    public CharacterStyleRunList getCharacterStyles(int offset, int len) {
        return fDocument.getCharacterStyles(offset, len);
    }
    
    public CharacterStyleRunList getCharacterStylesNoCopy(int offset, int len) {
        return fDocument.getCharacterStylesNoCopy(offset, len);
    }

    public int countParagraphs() {
        return fDocument.countParagraphs();
    }

    public Paragraph paragraphAt(int paragraphIndex) {
        return fDocument.paragraphAt(paragraphIndex);
    }
    
    public boolean containsParagraph(Paragraph p) {
        return fDocument.containsParagraph(p);
    }

    public TextObjectList getTextObjects(int offset, int len, boolean invert) {
        return fDocument.getTextObjects(offset, len, invert);
    }
    
    public TextObjectList getTextObjectsNoCopy(int offset, int len, boolean invert) {
        return fDocument.getTextObjectsNoCopy(offset, len, invert);
    }
    
    public TextChangeList getTextChanges(int offset, int len, boolean invert) {
        return fDocument.getTextChanges(offset, len, invert);
    }
    
    public TextChangeList getTextChangesNoCopy(int offset, int len, boolean invert) {
        return fDocument.getTextChangesNoCopy(offset, len, invert);
    }

    public CharacterStyle getDefaultCharacterStyle() {
        return fDocument.getDefaultCharacterStyle();
    }

    public ParagraphStyle getDefaultParagraphStyle() {
        return fDocument.getDefaultParagraphStyle();
    }
    
    /**
     * Listeners attach to the internal document.
     */
    public void addDocumentListener(DocumentListener listener) {
        fDocument.addDocumentListener(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        fDocument.removeDocumentListener(listener);
    }
    
    public void addUndoableEditListener(UndoableEditListener listener) {
        fDocument.addUndoableEditListener(listener);
    }
    
    public void removeUndoableEditListener(UndoableEditListener listener) {
        fDocument.removeUndoableEditListener(listener);
    }
    
    public void addUndoProgressListener(TextUndoProgressListener lis) {
        fDocument.addUndoProgressListener(lis);
    }

    public void removeUndoProgressListener(TextUndoProgressListener lis) {
        fDocument.removeUndoProgressListener(lis);
    }

    public void fireUndoProgressEventStarted(TextUndoProgressEvent event) {
        fDocument.fireUndoProgressEventStarted(event);
    }

    public void fireUndoProgressEventFinished(TextUndoProgressEvent event) {
        fDocument.fireUndoProgressEventFinished(event);
    }
    
    public Document getDocument(int offset, int len) {
        return fDocument.getDocument(offset, len);
    }
    
    public Document clone() {
        throw new RuntimeException();
    }
}
