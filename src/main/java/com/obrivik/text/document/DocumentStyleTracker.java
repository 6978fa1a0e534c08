/*
 * Keeps per-style use counts across a set of documents and tells DocumentStyleListeners when a
 * character or paragraph style comes into use, drops out of use, or changes its data or name.
 * Documents join through addDocument, after which the document listener sees every text change:
 * textChanging counts the styles of incoming text and textChanged discounts those of replaced
 * text, so both events must arrive for counts to balance. Styles are held in two managers that
 * also hold each style's parent chain and listen to every held style for changes.
 */
package com.obrivik.text.document;

import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.CharacterStyleEvent;
import com.obrivik.text.style.CharacterStyleListener;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.ParagraphStyleEvent;
import com.obrivik.text.style.ParagraphStyleListener;
import com.obrivik.util.ResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentStyleTracker {
   
   private DocumentListener fDocumentListener;
   private CharacterStyleListener fCharacterStyleListener;
   private ParagraphStyleListener fParagraphStyleListener;
   /**
    * Holds tracked documents; allocating one attaches fDocumentListener and counts its styles (see
    * DocumentManager).
    */
   private DocumentManager fDocumentManager;
   /**
    * Maps each style to its CharacterStyleInfo; a style stays held while text uses it or while a
    * held child style names it as parent.
    */
   private CharacterStyleManager fCharacterStyleManager;
   private ParagraphStyleManager fParagraphStyleManager;
   private List<DocumentStyleListener> fListeners;
   
   /**
    * The listeners are built once so the same instances can later be removed from documents and
    * styles.
    */
   public DocumentStyleTracker() {
      fDocumentListener = new DocumentListener() {
         @Override
         public void textChanging(TextChangeEvent event) {
            DocumentStyleTracker.this.textChanging(event);
         }
         
         @Override
         public void textChanged(TextChangeEvent event) {
            DocumentStyleTracker.this.textChanged(event);
         }
      };
      
      fCharacterStyleListener = new CharacterStyleListener() {
         
         @Override
         public void characterStyleChanged(CharacterStyleEvent event) {
            // Name changes are passed straight through; any other change refreshes the cached
            // style data and may cascade to child styles.
            if (event.isNameChange()) {
               fireCharacterStyleEvent(new DocumentCharacterStyleEvent(DocumentStyleTracker.this, event));
            }
            else {
               DocumentStyleTracker.this.characterStyleChanged(event.getStyle());
            }
         }
         
      };
      
      fParagraphStyleListener = new ParagraphStyleListener() {
         
         @Override
         public void paragraphStyleChanged(ParagraphStyleEvent event) {
            if (event.isNameChange()) {
               fireParagraphStyleEvent(new DocumentParagraphStyleEvent(DocumentStyleTracker.this, event));
            }
            else {
               DocumentStyleTracker.this.paragraphStyleChanged(event.getStyle());
            }
         }
         
      };
      
      fDocumentManager = new DocumentManager();
      fCharacterStyleManager = new CharacterStyleManager();
      fParagraphStyleManager = new ParagraphStyleManager();
      fListeners = new ArrayList<DocumentStyleListener>();
   }
   
   /**
    * Each call adds one reference, so calls must be matched by removeDocument before the
    * document's listener and style counts are released.
    */
   public void addDocument(Document document) {
      fDocumentManager.getResource(document, 1);
   }
   
   public void removeDocument(Document document) {
      fDocumentManager.putResource(document, 1);
   }
   
   public void addDocumentStyleListener(DocumentStyleListener listener) {
      fListeners.add(listener);
   }
   
   public void removeDocumentStyleListener(DocumentStyleListener listener) {
      fListeners.remove(listener);
   }
   
   /**
    * Only styles with a use count above zero are listed; a style held solely as a parent keeps a
    * zero count, because parents are registered without touching it.
    */
   public Collection<CharacterStyle> getUsedCharacterStyles() {
      List<CharacterStyle> list = new ArrayList<CharacterStyle>();
      for (CharacterStyle style : fCharacterStyleManager.getResourceKeys()) {
         CharacterStyleInfo info = fCharacterStyleManager.getResource(style, 0);
         if (info.isUsed()) {
            list.add(style);
         }
      }
      return list;
   }
   
   public Collection<ParagraphStyle> getUsedParagraphStyles() {
      List<ParagraphStyle> list = new ArrayList<ParagraphStyle>();
      for (ParagraphStyle style : fParagraphStyleManager.getResourceKeys()) {
         ParagraphStyleInfo info = fParagraphStyleManager.getResource(style, 0);
         if (info.isUsed()) {
            list.add(style);
         }
      }
      return list;
   }
   
   /**
    * Writes to standard output; each line gives the style's hashCode and its use count.
    */
   public void printUsedStylesToStream() {
      System.out.println("CharacterStyles:");
      for (CharacterStyle style : fCharacterStyleManager.getResourceKeys()) {
         CharacterStyleInfo info = fCharacterStyleManager.getResource(style, 0);
         if (info.isUsed()) {
            System.out.println("  used: " + style.hashCode() + " x " + info.fUseCount);
         }
         else {
            System.out.println("  unused: " + style.hashCode() + " x " + info.fUseCount);
         }
      }
      System.out.println("ParagraphStyles:");
      for (ParagraphStyle style : fParagraphStyleManager.getResourceKeys()) {
         ParagraphStyleInfo info = fParagraphStyleManager.getResource(style, 0);
         if (info.isUsed()) {
            System.out.println("  used: " + style.hashCode() + " x " + info.fUseCount);
         }
         else {
            System.out.println("  unused: " + style.hashCode() + " x " + info.fUseCount);
         }
      }
   }
   
   /**
    * Counting incoming styles before the change and discounting replaced ones only after it keeps
    * a style present on both sides above zero: replacing 5 bold characters with 3 bold ones goes
    * 5, 8, 3, so no removed/added event pair fires and the style's listener stays attached.
    */
   private void textChanging(TextChangeEvent event) {
      CharacterStyleRunList characterStyles;
      ParagraphStyleRunList paragraphStyles;
      
      DocumentPart text = event.getText();
      // Without a text part the event's own run lists are counted; a null list is skipped by the
      // register helpers.
      if (text != null) {
         characterStyles = text.getCharacterStylesNoCopy();
         paragraphStyles = text.getParagraphStyles();
      }
      else {
         characterStyles = event.getCharacterStyles();
         paragraphStyles = event.getParagraphStyles();
      }
      
      registerCharacterStyles(characterStyles);
      
      DocumentPart replacedText = event.getReplacedText();
      if (replacedText != null) {
         // A zero-length range yields one run whose style is the paragraph style at the end of the
         // replaced range; styles are compared by identity below, not by equals.
         ParagraphStyle styleAfterReplacement = event.getDocument().getParagraphStylesForTextRange(event.getOffset() + replacedText.getTextLength(), 0).runAt(0).getStyle();
         ParagraphStyle styleBeforeReplacement = replacedText.paragraphAt(replacedText.countParagraphs() - 1).getParagraphStyle();
         
         if (styleAfterReplacement != styleBeforeReplacement) {
            //the paragraph at the end of the replaced range changes its style; move one use between the styles
            unregisterParagraphStyle(styleAfterReplacement, 1, true);
            registerParagraphStyle(styleBeforeReplacement, 1, true);
         }
      }
            
      registerParagraphStyles(paragraphStyles);
   }
   
   /**
    * Runs after the document has changed: discounts the replaced styles and makes the opposite
    * one-use shift for the paragraph at the end of the inserted text.
    */
   private void textChanged(TextChangeEvent event) {
      CharacterStyleRunList characterStyles;
      ParagraphStyleRunList paragraphStyles;
      
      DocumentPart replacedText = event.getReplacedText();
      if (replacedText != null) {
         characterStyles = replacedText.getCharacterStylesNoCopy();
         paragraphStyles = replacedText.getParagraphStyles();
      }
      else {
         characterStyles = event.getReplacedCharacterStyles();
         paragraphStyles = event.getReplacedParagraphStyles();
      }
      
      unregisterCharacterStyles(characterStyles);
      
      DocumentPart text = event.getText();
      if (text != null) {
         ParagraphStyle styleAfterReplacement = event.getDocument().getParagraphStylesForTextRange(event.getOffset() + text.getTextLength(), 0).runAt(0).getStyle();
         ParagraphStyle styleBeforeReplacement = text.paragraphAt(text.countParagraphs() - 1).getParagraphStyle();
         
         if (styleAfterReplacement != styleBeforeReplacement) {
            //the paragraph at the end of the inserted range changes its style; move one use between the styles
            registerParagraphStyle(styleAfterReplacement, 1, true);
            unregisterParagraphStyle(styleBeforeReplacement, 1, true);
         }
      }
      
      unregisterParagraphStyles(paragraphStyles);
   }
   
   /**
    * Refreshes the cached data and compares it with the previous snapshot, so a notification that
    * leaves the data equal produces neither an event nor a cascade.
    */
   private void characterStyleChanged(CharacterStyle style) {
      CharacterStyleInfo info = fCharacterStyleManager.getResource(style, 0);
      CharacterStyleData oldData = info.getStyleData();
      CharacterStyleData newData = info.updateStyleData();
      if (newData.equals(oldData)) {
         //unapplicable change
         return;
      }
      // Only styles in use get an event, but the walk continues through parent-only styles, whose
      // children may be in use.
      if (info.isUsed()) {
         fireCharacterStyleEvent(new DocumentCharacterStyleEvent(this, new CharacterStyleEvent(style, oldData, newData)));
      }
      
      Collection<CharacterStyle> children = info.getChildStyles();
      if (children != null && !children.isEmpty()) {
         // Iterating a copy keeps the walk valid if the child set changes while events are being
         // handled.
         for (CharacterStyle childStyle : new ArrayList<CharacterStyle>(children)) {
            characterStyleChanged(childStyle);
         }
      }
   }
   
   /**
    * Same walk as characterStyleChanged, for paragraph styles.
    */
   private void paragraphStyleChanged(ParagraphStyle style) {
      ParagraphStyleInfo info = fParagraphStyleManager.getResource(style, 0);
      ParagraphStyleData oldData = info.getStyleData();
      ParagraphStyleData newData = info.updateStyleData();
      if (newData.equals(oldData)) {
         //unapplicable change
         return;
      }
      if (info.isUsed()) {
         fireParagraphStyleEvent(new DocumentParagraphStyleEvent(this, new ParagraphStyleEvent(style, oldData, newData)));
      }
      
      Collection<ParagraphStyle> children = info.getChildStyles();
      if (children != null && !children.isEmpty()) {
         for (ParagraphStyle childStyle : new ArrayList<ParagraphStyle>(children)) {
            paragraphStyleChanged(childStyle);
         }
      }
   }
   
   /**
    * Each run adds its length to its style's count, so a style's count is the total length of its
    * runs; a null list is ignored.
    */
   private void registerCharacterStyles(CharacterStyleRunList characterStyles) {
      if (characterStyles == null) {
         return;
      }
      for (CharacterStyleRun run : characterStyles) {
         registerCharacterStyle(run.getStyle(), run.getLength(), true);
      }
   }
   
   private void registerParagraphStyles(ParagraphStyleRunList paragraphStyles) {
      if (paragraphStyles == null) {
         return;
      }
      for (ParagraphStyleRun run : paragraphStyles) {
         registerParagraphStyle(run.getStyle(), run.getLength(), true);
      }
   }
   
   private void unregisterCharacterStyles(CharacterStyleRunList characterStyles) {
      if (characterStyles == null) {
         return;
      }
      for (CharacterStyleRun run : characterStyles) {
         unregisterCharacterStyle(run.getStyle(), run.getLength(), true);
      }
   }
   
   private void unregisterParagraphStyles(ParagraphStyleRunList paragraphStyles) {
      if (paragraphStyles == null) {
         return;
      }
      for (ParagraphStyleRun run : paragraphStyles) {
         unregisterParagraphStyle(run.getStyle(), run.getLength(), true);
      }
   }
   
   /**
    * On a style's first reference its parent is registered first with amount 1 and no event, which
    * only keeps the parent held and records the child link; since fireEvent is false the &&
    * short-circuits and the parent's use count is untouched. Example: a fresh bold run of 4 with
    * parent plain leaves plain held with use count 0, bold at use count 4, and STYLE_ADDED fires
    * for bold only.
    */
   private CharacterStyleInfo registerCharacterStyle(CharacterStyle style, int amount, boolean fireEvent) {
      if (fCharacterStyleManager.getResourceReferences(style) == 0) {
         CharacterStyle parentStyle = style.getParentStyle();
         if (parentStyle != null) {
            CharacterStyleInfo parentInfo = registerCharacterStyle(parentStyle, 1, false);
            parentInfo.addChildStyle(style);
         }
      }
      
      CharacterStyleInfo info = fCharacterStyleManager.getResource(style, amount);
      if (fireEvent && info.increaseUseCount(amount)) {
         fireCharacterStyleEvent(new DocumentCharacterStyleEvent(this, style, DocumentCharacterStyleEvent.Type.STYLE_ADDED));
      }
      return info;
   }
   
   private ParagraphStyleInfo registerParagraphStyle(ParagraphStyle style, int amount, boolean fireEvent) {
      if (fParagraphStyleManager.getResourceReferences(style) == 0) {
         ParagraphStyle parentStyle = style.getParentStyle();
         if (parentStyle != null) {
            ParagraphStyleInfo parentInfo = registerParagraphStyle(parentStyle, 1, false);
            parentInfo.addChildStyle(style);
         }
      }
      
      ParagraphStyleInfo info = fParagraphStyleManager.getResource(style, amount);
      if (fireEvent && info.increaseUseCount(amount)) {
         fireParagraphStyleEvent(new DocumentParagraphStyleEvent(this, style, DocumentParagraphStyleEvent.Type.STYLE_ADDED));
      }
      return info;
   }
   
   /**
    * The count is lowered and STYLE_REMOVED fired before putResource, while the style is still
    * held; when putResource returns true the child link is dropped and the single parent reference
    * taken at registration is given back, which can cascade up the parent chain.
    */
   private void unregisterCharacterStyle(CharacterStyle style, int amount, boolean fireEvent) {
      CharacterStyleInfo info = fCharacterStyleManager.getResource(style, 0);
      if (fireEvent && info.decreaseUseCount(amount)) {
         fireCharacterStyleEvent(new DocumentCharacterStyleEvent(this, style, DocumentCharacterStyleEvent.Type.STYLE_REMOVED));
      }
      if (fCharacterStyleManager.putResource(style, amount)) {
         CharacterStyle parentStyle = style.getParentStyle();
         if (parentStyle != null) {
            CharacterStyleInfo parentInfo = fCharacterStyleManager.getResource(parentStyle, 0);
            parentInfo.removeChildStyle(style);
            unregisterCharacterStyle(parentStyle, 1, false);
         }
      }
   }
   
   private void unregisterParagraphStyle(ParagraphStyle style, int amount, boolean fireEvent) {
      ParagraphStyleInfo info = fParagraphStyleManager.getResource(style, 0);
      if (fireEvent && info.decreaseUseCount(amount)) {
         fireParagraphStyleEvent(new DocumentParagraphStyleEvent(this, style, DocumentParagraphStyleEvent.Type.STYLE_REMOVED));
      }
      if (fParagraphStyleManager.putResource(style, amount)) {
         ParagraphStyle parentStyle = style.getParentStyle();
         if (parentStyle != null) {
            ParagraphStyleInfo parentInfo = fParagraphStyleManager.getResource(parentStyle, 0);
            parentInfo.removeChildStyle(style);
            unregisterParagraphStyle(parentStyle, 1, false);
         }
      }
   }
   
   /**
    * Listeners are called on a copy of the list so they may add or remove listeners during
    * dispatch.
    */
   private void fireCharacterStyleEvent(DocumentCharacterStyleEvent event) {
      if (fListeners.isEmpty()) {
         return;
      }
      for (DocumentStyleListener listener : new ArrayList<DocumentStyleListener>(fListeners)) {
         listener.documentCharacterStyleEventHappened(event);
      }
   }
   
   private void fireParagraphStyleEvent(DocumentParagraphStyleEvent event) {
      if (fListeners.isEmpty()) {
         return;
      }
      for (DocumentStyleListener listener : new ArrayList<DocumentStyleListener>(fListeners)) {
         listener.documentParagraphStyleEventHappened(event);
      }
   }
   
   private abstract static class GenericStyleInfo<Style, StyleData, StyleInfo> {
      
      protected Style fStyle;
      protected int fUseCount = 0;
      protected Set<Style> fChildStyles;
      protected StyleData fStyleData;
      
      /**
       * fStyle must be assigned before getStyleStyleData runs, because the subclasses read it from
       * inside this constructor.
       */
      public GenericStyleInfo(Style style) {
         fStyle = style;
         fStyleData = getStyleStyleData();
      }
      
      public Style getStyle() {
         return fStyle;
      }
      
      public StyleData getStyleData() {
         return fStyleData;
      }
      
      /**
       * Re-reads the style's data; callers keep the previous snapshot to compare against.
       */
      public StyleData updateStyleData() {
         fStyleData = getStyleStyleData();
         return fStyleData;
      }
      
      public boolean isUsed() {
         return fUseCount > 0;
      }
      
      /**
       * True only on the step from zero to positive: 0 plus 3 gives 3, equal to amount, true; 2
       * plus 3 gives 5, not 3, false.
       */
      public boolean increaseUseCount(int amount) {
         fUseCount += amount;
         return fUseCount > 0 && fUseCount == amount;
      }
      
      /**
       * True when a positive amount brings the count exactly to zero: 3 minus 3 is true, 5 minus 3
       * is false, and amount 0 never reports.
       */
      public boolean decreaseUseCount(int amount) {
         fUseCount -= amount;
         return fUseCount == 0 && amount > 0;
      }
      
      public Set<Style> getChildStyles() {
         return fChildStyles;
      }
      
      /**
       * The child set is created lazily and set back to null when emptied, so getChildStyles may
       * return null and callers check for it.
       */
      public void addChildStyle(Style style) {
         if (fChildStyles == null) {
            fChildStyles = new HashSet<Style>();
         }
         fChildStyles.add(style);
      }
      
      public void removeChildStyle(Style style) {
         fChildStyles.remove(style);
         if (fChildStyles.isEmpty()) {
            fChildStyles = null;
         }
      }
      
      protected abstract StyleData getStyleStyleData();
      
   }
   
   private static class CharacterStyleInfo extends GenericStyleInfo<CharacterStyle, CharacterStyleData, CharacterStyleInfo> {
      
      public CharacterStyleInfo(CharacterStyle style) {
         super(style);
      }
      
      @Override
      protected CharacterStyleData getStyleStyleData() {
         return fStyle.getStyleData();
      }
   }
   
   private static class ParagraphStyleInfo extends GenericStyleInfo<ParagraphStyle, ParagraphStyleData, ParagraphStyleInfo> {
      
      public ParagraphStyleInfo(ParagraphStyle style) {
         super(style);
      }
      
      @Override
      protected ParagraphStyleData getStyleStyleData() {
         return fStyle.getStyleData();
      }
   }
   
   /**
    * Holding a style attaches the shared style listener and freeing it detaches it, so only held
    * styles report changes.
    */
   private class CharacterStyleManager extends ResourceManager<CharacterStyle, CharacterStyleInfo> {
      
      @Override
      protected CharacterStyleInfo allocateResource(CharacterStyle style) {
         style.addCharacterStyleListener(fCharacterStyleListener);
         return new CharacterStyleInfo(style);
      }
      
      @Override
      protected void freeResource(CharacterStyleInfo info) {
         info.getStyle().removeCharacterStyleListener(fCharacterStyleListener);
      }
   }
   
   private class ParagraphStyleManager extends ResourceManager<ParagraphStyle, ParagraphStyleInfo> {
      
      @Override
      protected ParagraphStyleInfo allocateResource(ParagraphStyle style) {
         style.addParagraphStyleListener(fParagraphStyleListener);
         return new ParagraphStyleInfo(style);
      }
      
      @Override
      protected void freeResource(ParagraphStyleInfo info) {
         info.getStyle().removeParagraphStyleListener(fParagraphStyleListener);
      }
   }
   
   /**
    * A document is its own resource; allocation attaches the text listener and counts all current
    * styles, and freeing reverses both, releasing the uses of whatever text the document still
    * holds.
    */
   private class DocumentManager extends ResourceManager<Document, Document> {
      
      @Override
      protected Document allocateResource(Document document) {
         document.addDocumentListener(fDocumentListener);
         registerCharacterStyles(document.getCharacterStylesNoCopy());
         registerParagraphStyles(document.getParagraphStyles());
         return document;
      }
      
      @Override
      protected void freeResource(Document document) {
         document.removeDocumentListener(fDocumentListener);
         unregisterCharacterStyles(document.getCharacterStylesNoCopy());
         unregisterParagraphStyles(document.getParagraphStyles());
      }
      
   }
}
