/*
 * Event carrying the document, whether the step is an undo or a redo, and the affected offset with
 * its length before and after. The four-argument constructor uses one length for both.
 */
package com.obrivik.text.document;

import java.util.EventObject;

public class TextUndoProgressEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private Document fDocument;

    private boolean fUndo;

    private int fOffset;

    private int fOldLength;

    private int fNewLength;

    public TextUndoProgressEvent(Document document, boolean undo, int offset, int length) {
        this(document, undo, offset, length, length);
    }

    /**
     * The document is also handed to EventObject as the source, so getSource returns it too.
     */
    public TextUndoProgressEvent(Document document, boolean undo, int offset, int oldLength, int newLength) {
        super(document);
        fDocument = document;
        fUndo = undo;
        fOffset = offset;
        fOldLength = oldLength;
        fNewLength = newLength;
    }

    public Document getDocument() {
        return fDocument;
    }

    public boolean isUndo() {
        return fUndo;
    }

    public boolean isRedo() {
        return !fUndo;
    }

    public int getOffset() {
        return fOffset;
    }

    public int getOldLength() {
        return fOldLength;
    }

    public int getNewLength() {
        return fNewLength;
    }
}
