/*
 * Adds to the numbered header the scene heading text from a frame element's SCENE_HEADING property
 * and, in LEFT_AND_RIGHT_IN_MARGIN mode, a second number at its right; with headings disabled it
 * behaves like its parent. The header is laid out as left numbering, a restyled copy of the
 * heading document, the right number and a newline. A listener on the heading document forwards
 * its edits into the compound document and keeps the header length, and so the right number's
 * offset, in step.
 */
package com.obrivik.ui.swt.mainpanels.text.parts;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.style.CharacterStyle;

/**
 * Abstract base class for text parts with a scene heading.
 */
public abstract class SceneHeadingTextPart extends EnumeratedTextPart {

    /**
     * Offset from fPosition and length of the right number with its leading tabs; length is zero
     * when none is shown.
     */
    private int fRightEnumerationStart;
    private int fRightEnumerationLength;
    private Document fHeadingDocument;
    private DocumentListener fHeadingListener = new DocumentListener() {

        @Override
        public void textChanging(TextChangeEvent event) {

        }

        // Header length changes by inserted minus replaced length, e.g. replacing 3 characters
        // with "Kitchen" gives +4; fHeaderLength is set directly and the hook runs even for a zero
        // change. The edit is then copied into the compound document at the end of the left
        // numbering, where the heading copy begins.
        @Override
        public void textChanged(TextChangeEvent event) {
            if (getSceneHeadingsEnabled() && isInserted()) {
                int diff = 0;
                if (event.getReplacedText() != null) {
                    diff -= event.getLength();
                }
                if (event.getText() != null) {
                    diff += event.getText().getTextLength();
                }
                int oldLength = fHeaderLength;
                fHeaderLength += diff;
                headerLengthChanged(oldLength, fHeaderLength);
                transferPartChangeToCompound(fPosition + fEnumerationStart + fEnumerationLength, event);
            }
        }
    };

    public SceneHeadingTextPart(DocumentFactory documentFactory, ScriptElement element) {
        super(documentFactory, element);
    }

    public abstract boolean getSceneHeadingsEnabled();

    public abstract ScriptElement getFramePropertyElement();

    protected CharacterStyle getSceneHeadingCharacterStyle() {
        if (fHeadingDocument != null) {
            return fHeadingDocument.getDefaultCharacterStyle();
        }
        return getHeadingStyle();
    }

    public final int getLeftEnumerationEnd() {
        return fPosition + fEnumerationStart + fEnumerationLength;
    }

    /**
     * Offsets are first mapped into the heading document, which starts at the end of the left
     * numbering; when that yields null the inherited lookup is used.
     */
    @Override
    public TextPartInfo getTextPartForCompoundOffset(int offset) {
        if (getSceneHeadingsEnabled() && fHeadingDocument != null) {
            TextPartInfo info = createTextPartInfo(offset, 0, fHeadingDocument, getLeftEnumerationEnd(),
                    fHeadingDocument.getTextLength(), PropertyIDs.SCENE_HEADING, true, getSceneHeadingCharacterStyle());
            if (info != null) {
                return info;
            }
        }
        return super.getTextPartForCompoundOffset(offset);
    }

    @Override
    public TextPartInfo[] getTextPartsForCompoundRange(int startOffset, int endOffset) {
        TextPartInfo headingInfo = null;
        if (getSceneHeadingsEnabled() && fHeadingDocument != null) {
            headingInfo = createTextPartInfo(startOffset, endOffset, fHeadingDocument, getLeftEnumerationEnd(),
                    fHeadingDocument.getTextLength(), PropertyIDs.SCENE_HEADING, true, getSceneHeadingCharacterStyle());
        }
        TextPartInfo textInfo = createTextPartInfo(startOffset, endOffset, getText(), getTextOffset(), getTextLength(),
                PropertyIDs.TEXT, false, getText().getDefaultCharacterStyle());
        // An empty body slice is dropped when a heading slice exists; the result holds zero, one
        // or two entries, heading first.
        if (headingInfo != null && textInfo != null && textInfo.length == 0) {
            textInfo = null;
        }
        if (headingInfo != null && textInfo != null) {
            return new TextPartInfo[] { headingInfo, textInfo };
        }
        if (headingInfo != null) {
            return new TextPartInfo[] { headingInfo };
        }
        if (textInfo != null) {
            return new TextPartInfo[] { textInfo };
        }
        return new TextPartInfo[0];
    }

    /**
     * Keeps the caret out of the numbering: with fPosition 100, left numbering ending at 103 and a
     * right number of length 4 at 115, offset 101 becomes 103, 110 stays, 117 becomes 115, and
     * offsets past the right number but before the body move to the body start.
     */
    @Override
    public int validateCaretOffset(int offset) {
        int end = fPosition + fEnumerationStart + fEnumerationLength;
        if (offset < end) {
            return end;
        }
        int start = fPosition + fRightEnumerationStart;
        if (offset < start) {
            return offset;
        }
        if (offset <= start + fRightEnumerationLength) {
            return start;
        }
        if (offset < getTextOffset()) {
            return getTextOffset();
        }
        return offset;
    }

    public final Document getHeading() {
        return fHeadingDocument;
    }

    @Override
    public DocumentPart filterInsertedPartForCompoundDocument(Document sourceDoc, DocumentPart part) {
        // Parts from the heading document get the same style replacement as the heading copy in
        // buildHeader.
        if (sourceDoc == fHeadingDocument) {
            return TextLevelManager.replaceStyles(part, fConnection.getTextSettings());
        }
        return super.filterInsertedPartForCompoundDocument(sourceDoc, part);
    }

    private boolean getShowTrailingNumbers() {
        return fConnection.getNumberingMode(fElement) == NumberingMode.LEFT_AND_RIGHT_IN_MARGIN;
    }

    /**
     * Without a frame element or a SCENE_HEADING property no listener is added and
     * fHeadingDocument is not set.
     */
    @Override
    protected void registerPropertyListener() {
        ScriptElement element = getFramePropertyElement();
        if (element == null) {
            return;
        }
        TextProperty property = (TextProperty) element.findProperty(PropertyIDs.SCENE_HEADING);
        if (property != null) {
            fHeadingDocument = property.getValue();
            fHeadingDocument.addDocumentListener(fHeadingListener);
        }
    }

    @Override
    protected void unregisterPropertyListener() {
        if (fHeadingDocument != null) {
            fHeadingDocument.removeDocumentListener(fHeadingListener);
            fHeadingDocument = null;
        }
    }

    @Override
    protected CharacterStyle getNumberingStyle() {
        if (!getSceneHeadingsEnabled()) {
            return fConnection.getInlineNumberingStyle();
        } else {
            return fConnection.getHeadingNumberingStyle();
        }
    }

    @Override
    protected CharacterStyle getNumberingWhiteSpaceStyle() {
        if (!getSceneHeadingsEnabled()) {
            return fConnection.getInlineNumberingWhiteSpaceStyle();
        } else {
            return fConnection.getHeadingNumberingWhiteSpaceStyle();
        }
    }

    /**
     * With headings shown, NONE mode still writes a tab before the heading.
     */
    @Override
    protected boolean alwaysPrependTab() {
        return getSceneHeadingsEnabled();
    }

    @Override
    protected void buildHeader(StringBuilder header, Document document) {
        if (!getSceneHeadingsEnabled()) {
            super.buildHeader(header, document);
        } else {
            insertLeftEnumeration(document);
            // Marks where the heading copy starts so the tab test below covers only heading text;
            // an empty heading adds nothing.
            int headingOffset = document.getTextLength();
            if (fHeadingDocument != null) {
                if (fHeadingDocument.getTextLength() > 0) {
                    document.append(TextLevelManager.replaceStyles(fHeadingDocument, fConnection.getTextSettings()));
                }
            }
            fRightEnumerationStart = document.getTextLength();
            // A heading without a tab gets two tabs before the right number, one with a tab gets
            // one.
            if (getShowTrailingNumbers()) {
                String headingTextSoFar = document.getText(headingOffset, document.getTextLength() - headingOffset);
                if (!headingTextSoFar.contains("\t")) {
                    document.append("\t", getHeadingStyle());
                }
                document.append("\t", getHeadingStyle());
                appendEnumeration(document);
                fRightEnumerationLength = (document.getTextLength() - fRightEnumerationStart);
            } else {
                fRightEnumerationLength = 0;
            }
            document.append("\n", getHeadingStyle(), getHeaderParagraphStyle());
        }
    }

    @Override
    public void updateEnumeration(int partIndex) {
        if (!getSceneHeadingsEnabled()) {
            super.updateEnumeration(partIndex);
            return;
        }
        // The old right number is removed first with fHeaderLength lowered directly, so the hook
        // leaves fRightEnumerationStart alone; the parent's update then shifts that start by the
        // left numbering's change, and the new right number is inserted at the shifted offset.
        if (fRightEnumerationLength > 0) {
            fHeaderLength -= fRightEnumerationLength;
            fConnection.remove(partIndex + 1, fPosition + fRightEnumerationStart, fRightEnumerationLength);
            fRightEnumerationLength = 0;
            fConnection.setParagraphStyle(fConnection.paragraphIndexForOffset(fPosition + fRightEnumerationStart),
                    getHeaderParagraphStyle());
        }
        super.updateEnumeration(partIndex);
        if (getShowTrailingNumbers()) {
            Document enumerationDoc = fDocumentFactory.createDocument(getHeaderParagraphStyle(), getHeadingStyle());
            // Tests the heading document itself rather than the header copy; with no heading
            // document two tabs are always written.
            if (fHeadingDocument != null) {
                String headingTextSoFar = fHeadingDocument.getText();
                if (!headingTextSoFar.contains("\t")) {
                    enumerationDoc.append("\t", getHeadingStyle());
                }
            } else {
                enumerationDoc.append("\t", getHeadingStyle());
            }
            enumerationDoc.append("\t", getHeadingStyle());
            appendEnumeration(enumerationDoc);
            fRightEnumerationLength = enumerationDoc.getTextLength();
            fHeaderLength += fRightEnumerationLength;
            fConnection.insert(partIndex + 1, fPosition + fRightEnumerationStart, enumerationDoc);
        }
    }

    /**
     * The right number follows everything else in the header, so each header length change moves
     * its start: a left number going from "9" to "10" moves fRightEnumerationStart from 15 to 16.
     */
    @Override
    protected void headerLengthChanged(int oldLength, int newLength) {
        fRightEnumerationStart += (newLength - oldLength);
        super.headerLengthChanged(oldLength, newLength);
    }

}
