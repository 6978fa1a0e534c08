/*
 * Receives a progress event at the start and at the end of a text undo step.
 */
package com.obrivik.text.document;

public interface TextUndoProgressListener {
    void textUndoStarted(TextUndoProgressEvent event);

    void textUndoFinished(TextUndoProgressEvent event);
}
