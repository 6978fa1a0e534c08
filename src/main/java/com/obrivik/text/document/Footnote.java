/*
 * Wraps a non-null Document as a text object; cloning clones the wrapped document, equals is
 * identity, and contentsEqual compares the wrapped documents.
 */
package com.obrivik.text.document;

public class Footnote implements TextObject {
   
   
   
   private final Document fDocument;
   
   public Footnote(Document document) {
      if (document == null) {
         throw new IllegalArgumentException();
      }
      fDocument = document;
   }
   
   public Document getDocument() {
      return fDocument;
   }
   
   @Override
   public Footnote clone() {
      return new Footnote(fDocument.clone());
   }
   
   /**
    * Identity keeps two footnotes with the same text distinct; content comparison goes through
    * contentsEqual instead.
    */
   @Override
   public boolean equals(Object obj) {
      return obj == this;
   }
   
   @Override
   public boolean contentsEqual(TextObject obj) {
      if (obj == this) {
         return true;
      }
      if (obj == null || obj.getClass() != getClass()) {
         return false;
      }
      Footnote footnote = (Footnote)obj;
      return fDocument.equals(footnote.fDocument);
   }
   
}
