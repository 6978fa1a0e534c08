/*
 * Builds and maintains the numbering at the start of a part's header inside a compound document.
 * insertLeftEnumeration writes it while the header is first built and records where it lies.
 * updateEnumeration later swaps it in place and adds or drops the newline that precedes every
 * non-first part. Header length changes go through changeHeaderLength so that subclasses can shift
 * their own offsets in headerLengthChanged.
 */
package com.obrivik.ui.swt.mainpanels.text.parts;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;

/**
 * Base class for text parts which consist of an enumeration (numbering, at the start) and a header or
 * descriptive text.
 */
public class EnumeratedTextPart extends ElementTextPart {

    /**
     * Offset of the numbering from fPosition and its length; their sum marks where header text
     * starts.
     */
    protected int fEnumerationStart;
    protected int fEnumerationLength;

    public EnumeratedTextPart(DocumentFactory documentFactory, ScriptElement element) {
        super(documentFactory, element);
    }

    @Override
    public int getHeaderOffset() {
        return fPosition + fEnumerationStart + fEnumerationLength;
    }

    /**
     * Length is the document's growth, so it counts separator tabs, dot and space as well as the
     * number.
     */
    protected void insertLeftEnumeration(Document enumerationDoc) {
        fEnumerationStart = enumerationDoc.getTextLength();
        prependEnumerationWithSeparator(enumerationDoc, fConnection.getNumberingMode(fElement));
        fEnumerationLength = enumerationDoc.getTextLength() - fEnumerationStart;
    }

    @Override
    protected void buildHeader(StringBuilder header, Document document) {
        insertLeftEnumeration(document);
    }

    protected void appendEnumeration(Document enumerationDoc) {
        enumerationDoc.append(fElement.getEnumerationString(), getNumberingStyle());
    }

    protected boolean alwaysPrependTab() {
        return false;
    }

    /**
     * In LEFT_IN_TEXT mode the enumeration string "3" becomes a tab, "3", an added dot and a
     * space, length 4; a string already ending in a dot gets no second one. Modes other than NONE
     * and LEFT_IN_TEXT put the number first and a tab after it.
     */
    private void prependEnumerationWithSeparator(Document enumerationDoc, NumberingMode mode) {
        if (mode == NumberingMode.NONE) {
            if (alwaysPrependTab()) {
                enumerationDoc.append("\t", getNumberingWhiteSpaceStyle());
            }
        } else if (mode == NumberingMode.LEFT_IN_TEXT) {
            enumerationDoc.append("\t", getNumberingWhiteSpaceStyle());
            appendEnumeration(enumerationDoc);
            if (!".".equals(enumerationDoc.getText(enumerationDoc.getTextLength() - 1, 1))) {
                enumerationDoc.append(".", getNumberingStyle());
            }
            enumerationDoc.append(" ", getHeadingStyle());
        } else {
            appendEnumeration(enumerationDoc);
            enumerationDoc.append("\t", getHeadingStyle());
        }
    }

    public void updateEnumeration(int partIndex) {
        Document enumerationDoc = fDocumentFactory.createDocument(getHeaderParagraphStyle(), getHeadingStyle());
        int splitOffsetWithinTotalDoc, removeOffset, removeLength;
        prependEnumerationWithSeparator(enumerationDoc, fConnection.getNumberingMode(fElement));
        // Only index 0 counts as first; a change of first-ness adds or removes the single newline
        // at fPosition, shifting the numbering start by one.
        boolean needFirst = partIndex == 0;
        if (needFirst != isFirst()) {
            int newlineLength = ("\n".length());
            if (needFirst) {
                fEnumerationStart -= newlineLength;
                changeHeaderLength(fHeaderLength - newlineLength);
                fConnection.remove(partIndex + 1, fPosition, newlineLength);
            } else {
                fEnumerationStart += newlineLength;
                changeHeaderLength(fHeaderLength + newlineLength);
                fConnection
                        .insert(partIndex + 1, fPosition, "\n",
                                getHeadingStyle(),
                                fConnection.getLastParagraphStyleForPart(partIndex - 1));
            }
            setIsFirst(needFirst);
        }
        splitOffsetWithinTotalDoc = fPosition + fEnumerationStart;
        removeOffset = splitOffsetWithinTotalDoc;
        removeLength = fEnumerationLength;
        int newLength = enumerationDoc.getTextLength();
        // Header length is adjusted before the replace so headerLengthChanged sees the delta:
        // replacing a tab, "9", dot and space (4) with a tab, "10", dot and space (5) grows it by
        // 1.
        changeHeaderLength(fHeaderLength + (newLength - fEnumerationLength));
        fEnumerationLength = newLength;
        fConnection.replace(partIndex + 1, removeOffset, removeLength, enumerationDoc);
        fConnection.setParagraphStyle(fConnection
                .paragraphIndexForOffset(splitOffsetWithinTotalDoc), getHeaderParagraphStyle());
    }

    /**
     * Equal lengths return without calling the hook; a negative length throws before any state
     * changes.
     */
    protected final void changeHeaderLength(int newLength) {
        if (fHeaderLength == newLength) {
            return;
        }
        if (newLength < 0) {
            throw new IllegalArgumentException("negative header length: " + newLength);
        }
        int oldLength = fHeaderLength;
        fHeaderLength = newLength;
        headerLengthChanged(oldLength, newLength);
    }

    /**
     * Called after fHeaderLength changes; does nothing here.
     */
    protected void headerLengthChanged(int oldLength, int newLength) {
    }

}
