/*
 * Extends the editable document-part contract with what a whole document adds: default character
 * and paragraph styles, document, undoable-edit and undo-progress listener registration, firing
 * undo-progress start and finish events, inserting or appending text and text objects (inserts
 * optionally with change info), and cloning.
 */
package com.obrivik.text.document;

import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.undo.UndoableEditListener;

public interface Document extends MutableDocumentPart, Cloneable {
   
   
   
   CharacterStyle getDefaultCharacterStyle();
   
   ParagraphStyle getDefaultParagraphStyle();
   
   void addDocumentListener(DocumentListener listener);
   
   void removeDocumentListener(DocumentListener listener);
   
   void addUndoableEditListener(UndoableEditListener listener);
   
   void removeUndoableEditListener(UndoableEditListener listener);
   
   void addUndoProgressListener(TextUndoProgressListener listener);
   
   void removeUndoProgressListener(TextUndoProgressListener listener);
   
   void fireUndoProgressEventStarted(TextUndoProgressEvent event);
   
   void fireUndoProgressEventFinished(TextUndoProgressEvent event);
   
   int insert(int offset, String text);
   
   int insert(int offset, String text, TextChangeInfo info);
   
   int insert(int offset, TextObject object);
   
   int insert(int offset, TextObject object, TextChangeInfo info);
   
   int append(String text);
   
   int append(TextObject object);
   
   CharacterStyle styleAtOffsetOrDefault(int index);
   
   /**
    * equals is redeclared here; isMutable on DocumentPart reports whether equals and hashCode are
    * stable.
    */
   @Override
   boolean equals(Object obj);
   
   Document getDocument(int offset, int length);
   
   Document clone();
   
}
