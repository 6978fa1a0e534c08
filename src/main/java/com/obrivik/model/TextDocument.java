/*
 * Root element of a text document. It owns a list of text settings, which starts with the default
 * settings, and a list of image data elements. It tracks saving through an EditManager and tells
 * TextDocumentListeners about saves, file-path changes, language changes and style changes. Setup
 * has two phases: until setupFinished runs, undoable edits are dropped and asynchronous work may
 * sit in a DelayedRunner. setupFinished then sets an unset document language, drains the queue and
 * enables undo. Cloning goes through TextDocumentCloneFactory, which prepares a separate copy of
 * the default settings and rebinds text properties to it.
 */
package com.obrivik.model;

import com.obrivik.edit.EditManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.DelayedRunner;
import com.obrivik.util.ListenerList;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.ImageData;

public class TextDocument extends ScriptElement implements ObriVikDocument {
  private static final Logger sLogger = Logger.getLogger(TextDocument.class);

  /**
   * This field is not final because setupFinished clears it after draining a DelayedRunner; once
   * it is null, runAsynchronously runs work at once on the calling thread.
   */
  private AsynchronousRunner fAsynchronousRunner;

  private final DocumentType fDocumentType;
  private final DefaultTextSettings fDefaultTextSettings;
  
  private final ScriptElementList fTextSettings;
  private final ScriptElementList fImageDataElements;
  
  private final EditManager fEditManager;
  /**
   * False until setupFinished runs. While it is false, addUndoableEdit drops edits and
   * adoptDocumentLanguage sends no notification.
   */
  private boolean fUndoEnabled;
  
  private SavedFileInfo fSavedFileInfo;
  private final ListenerList<TextDocumentListener> fListeners;
  
  /**
   * Creates a new manuscript or treatment document. While this object is being initialized, the
   * asynchronous runner should be a DelayedRunner; after this object has been fully initialized,
   * you should call <code>setupFinished</code> to process all queued requests.
   * 
   * @param i18n
   * @param id
   * @param documentType
   * @param runnable
   */
  public TextDocument(I18n i18n, UUID id, DocumentType documentType, AsynchronousRunner runnable) {
    super(i18n, "TextContent", ChildrenMode.kNoChildren, id);
    fAsynchronousRunner = runnable;

    fDocumentType = documentType;
    
    fDefaultTextSettings = ScriptElementFactory.createDefaultTextSettings(fI18n, null);
    // The default settings are initialized with the document type before they are added as the
    // first entry of fTextSettings.
    fDefaultTextSettings.init(getType());
    fTextSettings = new OwningScriptElementList(this);
    fImageDataElements = new OwningScriptElementList(this);
    fTextSettings.add(fDefaultTextSettings);
    
    fEditManager = new EditManager(i18n);
    fUndoEnabled = false;
    fListeners = new ListenerList<TextDocumentListener>();
  }

  public TextDocument(I18n i18n, TextDocument other, boolean cloneChildren, TextDocumentCloneFactory cloneFactory, 
      AsynchronousRunner runnable) {
    super(i18n, "TextContent", other, cloneChildren, cloneFactory);

    fAsynchronousRunner = runnable;
    
    fDocumentType = other.getType();
    
    // Takes the settings that the factory already cloned and initialized, so the text properties
    // the factory rebinds refer to this same object.
    fDefaultTextSettings = cloneFactory.fDefaultTextSettings;
    fTextSettings = new OwningScriptElementList(this);
    fImageDataElements = new OwningScriptElementList(this);
    fTextSettings.add(fDefaultTextSettings);
    
    // Each image element of the source is copied through the factory into this document's own
    // list.
    cloneElements(other.fImageDataElements, fImageDataElements, cloneFactory);
    
    // fUndoEnabled stays at its default of false here, so a clone records no edits until
    // setupFinished or setUndoEnabled turns undo on.
    fEditManager = new EditManager(i18n);
    fListeners = new ListenerList<TextDocumentListener>();
  }
  
  @Override
  public void cleanupIDsIfNecessary() {
    // nothing to clean up
  }

  public final void setupFinished() {
    // The default settings get the live runner at this point, possibly the still-queuing
    // DelayedRunner, before the queue is drained further down.
    fDefaultTextSettings.finishInit(fDocumentType, fAsynchronousRunner);
    
    TextSettings.TextSettingsListener li = new TextSettings.TextSettingsListener() {
      HashSet<TextSettings> fScheduledNotifications = new HashSet<TextSettings>();
      
      public void textStylesChanged(final TextSettings textSettings) {
        // Coalesces bursts of changes: three quick changes to the same settings schedule one
        // notification, stamped with the time of the first change.
        if (fScheduledNotifications.contains(textSettings)) return; // already scheduled
        fScheduledNotifications.add(textSettings);
        runAsynchronously(50, new Runnable() {
          // Captured when the runnable is created, which is when the first change of the burst was
          // scheduled, not when it runs.
          private long fCreationTime = System.currentTimeMillis();
          public void run() {
            // The entry is removed before listeners are notified, so a change made by a listener
            // schedules a fresh notification instead of being swallowed.
            fScheduledNotifications.remove(textSettings);
            notifyTextStylesChanged(textSettings, fCreationTime);
          }
        });
      }
      public void propertyChanged(ScriptElement thisElementParam, PropertyEvent event) {}
    };
    fDefaultTextSettings.addListener(li);
    
    // The language is checked while undo is still off, so setting a default language records no
    // edit and adoptDocumentLanguage fires no listener call.
    validateDocumentLanguage();
    
    if (fAsynchronousRunner instanceof DelayedRunner) {
      DelayedRunner runner = (DelayedRunner) fAsynchronousRunner;
      // The field is cleared before runAll, so work queued during the drain, or later, runs at
      // once instead of into the drained queue.
      fAsynchronousRunner = null;
      runner.runAll(); // run delayed requests (before undo be enabled!)
    }
    
    fUndoEnabled = true;
  }
  
  public final void setUndoEnabled(boolean undoEnabled) {
    fUndoEnabled = undoEnabled;
  }

  public final DocumentType getType() {
    return fDocumentType;
  }
  
  public final ScriptElementList getTextSettings() {
    return fTextSettings;
  }

  /**
   * Creates a clone of this text document, using a new DelayedRunner.
   */
  public TextDocument clone() {
    // The copy starts with undo off and a queuing runner, so setupFinished needs to be called on
    // it.
    return clone(fI18n, new DelayedRunner());
  }

  public TextDocument clone(I18n i18n, CloneFactory cloneFactory) {
    if (cloneFactory instanceof TextDocumentCloneFactory) {
      // Any factory other than TextDocumentCloneFactory makes this return null.
      return new TextDocument(i18n, this, true, (TextDocumentCloneFactory) cloneFactory, new DelayedRunner());
    }
    return null;
  }
  
  public TextDocument clone(I18n i18n, AsynchronousRunner runnable) {
    // the clone factory holds its own copy of the default text settings for the clone.
    TextDocumentCloneFactory cloneFactory = new TextDocumentCloneFactory(this);
    return new TextDocument(i18n, this, true, cloneFactory, runnable);
  }

  public boolean acceptsChild(ScriptElement potentialChild, ScriptElementList fromListParam) {
    // The choice is made by list identity: the settings list takes only TextSettings, the image
    // list only ImageDataElement, and any other list nothing.
    if (fromListParam == fTextSettings   ) return potentialChild instanceof TextSettings      ;
    if (fromListParam == fImageDataElements) return potentialChild instanceof ImageDataElement;
    return false;
  }
  
  @Override 
  protected boolean visitChildren(ScriptElementVisitor visitor, boolean allChildren) {
    // Visits the text settings, then the images, then the base class's children, and stops as soon
    // as any pass returns false.
    if (!visitChildren(visitor, allChildren, fTextSettings, "text_settings")) return false;
    if (!visitChildren(visitor, allChildren, fImageDataElements, "images")) return false;
    if (!super.visitChildren(visitor, allChildren)) return false;
    
    return true;
  }
  
  @Override
  public ScriptElementList getChildren(String type) {
    // Only the text settings list can be reached by type name here; any other name gives null.
    if (type.equals("text_settings")) return getTextSettings();
    return null;
  }
  
  public final void addListener(TextDocumentListener listener) {
    fListeners.addListener(listener);
  }
  
  public final void removeListener(TextDocumentListener listener) {
    fListeners.removeListener(listener);
  }
  
  public final EditManager getEditManager() {
    return fEditManager;
  }

  public final void setSaved() {
    setSaved(true);
  }

  public void setSaved(boolean isSaved) {
    // The EditManager is updated before listeners run; setSaved(false) updates it but notifies no
    // one.
    fEditManager.setSaved(isSaved);
    
    if (isSaved) {
      for (TextDocumentListener listener : fListeners) listener.documentSaved();
    }
  }
  
  public boolean isSaved() {
    return fEditManager.isSaved();
  }

  public final void setSavedFileInfo(SavedFileInfo fileInfo) {
    fSavedFileInfo = fileInfo;
    
    // A null file info gives a null path, which sets the display name to "".
    setFileNameFromPath(getFilePath());
    
    for (TextDocumentListener listener : fListeners) listener.documentFilePathChanged();
  }
  
  public final SavedFileInfo getSavedFileInfo() {
    return fSavedFileInfo;
  }
  
  public final String getFilePath() {
    if (fSavedFileInfo == null) return null;
    return fSavedFileInfo.getFilePath();
  }
  
  /**
   * Example: "/docs/act1.txt" with '/' as separator gives "act1.txt". A path with no separator, or
   * ending in one such as "dir/", is used whole.
   */
  public final void setFileNameFromPath(String path) {
    String displayName = "";
    if (path != null && path.length() > 0) {
      displayName = path;
      int sl = path.lastIndexOf(File.separatorChar);
      if (sl >= 0 && sl < path.length()-1) displayName = path.substring(sl+1);
    }
    
    setName(null, displayName);
  }

  public TextDocument getRootElement() {
    return this;
  }

  public final TextSettings getDefaultTextSettings() {
    return fDefaultTextSettings;
  }
  
  public final Collection<CharacterStyle> getGlobalCharacterStyles() {
    return fDefaultTextSettings.getCharacterStyles();
  }

  public final Collection<ParagraphStyle> getGlobalParagraphStyles() {
    return fDefaultTextSettings.getParagraphStyles();
  }

  @Override
  protected void notifyPropertyChanged(PropertyEvent propertyEvent) {
    switch (propertyEvent.getPropertyID()) {
      // A language change is handled before the base class processes the event.
      case PropertyIDs.DOCUMENT_LANGUAGE:
        adoptDocumentLanguage();
        break;
    }

    super.notifyPropertyChanged(propertyEvent);
  }

  public void notifyUndoableEditHappened(ScriptElement thisElementParam, UndoableEditEvent edit) {
    addUndoableEdit(thisElementParam, edit);
  }
  
  public void undoableEditHappened(UndoableEditEvent edit) {
    notifyUndoableEditHappened(this, edit);
  }

  public final ScriptElementList getImageDataElements() {
    return fImageDataElements;
  }

  public final ImageDataElement getImageData(String filePath) {
    // Null is refused up front, because the path is compared with equals below.
    if (filePath == null) throw new IllegalArgumentException();
    
    for (ScriptElement element : fImageDataElements) {
      // Existing elements are matched by exact string equality on their absolute file path value.
      if (!(element instanceof ImageDataElement)
          || !filePath.equals(element.getValue(ScriptElementFactory.kFilePathAbsoluteInfo))) continue;
          
      return (ImageDataElement) element;
    }
    
    ImageData imageData = ImageUtils.loadImageData(filePath);
    // When the image cannot be loaded, this returns null and creates no element.
    if (imageData == null) return null;
    
    ImageDataElement imageDataElement = ScriptElementFactory.createImageDataElement(null, fI18n);
    imageDataElement.setValue(this, PropertyIDs.FILE_PATH_ABSOLUTE, filePath);
    imageDataElement.setValue(this, PropertyIDs.IMAGE_DATA, imageData);
    
    return imageDataElement;
  }

  private void addUndoableEdit(ScriptElement thisElementParam, UndoableEditEvent edit) {
    // Edits that arrive before setupFinished, or while undo is disabled, are dropped and are not
    // forwarded to listeners.
    if (!fUndoEnabled) return;
    
    fEditManager.addEdit(edit.getEdit());
    fireUndoableEditEvent(edit);
  }

  private void runAsynchronously(int timeout, Runnable runnable) {
    if (fAsynchronousRunner != null) {
      fAsynchronousRunner.run(timeout, runnable);
    } else {
      runnable.run();
    }
  }

  private void adoptDocumentLanguage() {
    if (!fUndoEnabled) return;
    
    notifyDocumentLanguageChanged();
  }

  private void notifyDocumentLanguageChanged() {
    for (TextDocumentListener listener : fListeners) {
      listener.documentLanguageChanged();
    }
  }

  private void notifyTextStylesChanged(TextSettings textSettings, long timestamp) {
    for (TextDocumentListener listener : fListeners) {
      listener.textLayoutSettingsChanged(textSettings, timestamp);
    }
  }
  
  private void validateDocumentLanguage() {
    // If the property is present, it is assumed to be an OptionProperty; the cast fails otherwise.
    OptionProperty language = (OptionProperty) findProperty(PropertyIDs.DOCUMENT_LANGUAGE);
    if (language == null) {
      sLogger.debug("No OptionProperty DOCUMENT_LANGUAGE!");
      return;
    }
    // A non-default value is taken to come from the loaded file and is kept; only listeners are
    // told.
    if (!language.isDefaultValue()) {
      // file specifies the document language. We accept this language.
      
      adoptDocumentLanguage();
      return;
    }
    
    // Property had been uninitialized. Apply language from the global settings or the UI language.
    
    String string = "";
    if (ObriVik.getGlobalSettings() != null) {
      string = ObriVik.getGlobalSettings().get("document language", "");
    }
    // Each recognized locale string from the global settings selects a fixed option index. An
    // unknown or empty string falls back to 1 when the UI runs in German, otherwise 0.
    if ("de_DE".equals(string)) {
      language.setValueNoUndo(this, 1);
    } else if ("en_US".equals(string)) {
      language.setValueNoUndo(this, 0);
    } else if ("fr_FR".equals(string)) {
      language.setValueNoUndo(this, 2);
    } else if ("es_ES".equals(string)) {
      language.setValueNoUndo(this, 3);
    } else {
      if (ObriVik.runsInGerman()) language.setValueNoUndo(this, 1);
      else                           language.setValueNoUndo(this, 0);
    }    
  }
  
  /**
   * Built once per clone from the source document. It prepares its own initialized copy of the
   * source's default settings, then clones properties so that text properties bound to the
   * source's default settings are rebuilt against that copy.
   */
  static class TextDocumentCloneFactory implements CloneFactory {
    final TextDocument fDocument;
    final DefaultTextSettings fDefaultTextSettings;
    
    public TextDocumentCloneFactory(TextDocument document) {
      fDocument = document;
      
      fDefaultTextSettings = fDocument.fDefaultTextSettings.clone();
      fDefaultTextSettings.initTextStyles();
      // finishInit gets a null runner, so the copy's setup is not tied to the source document's
      // runner.
      fDefaultTextSettings.finishInit(fDocument.getType(), null);
    }
  
    public Property clone(Property property) {
      if (property instanceof TextProperty) {
        TextProperty tp = (TextProperty) property;
        // Compares by identity; text properties tied to any other settings object are copied by
        // their own clone.
        if (tp.getTextSettings() == fDocument.getDefaultTextSettings()) {
          return new TextProperty(tp, fDefaultTextSettings);
        }
      }
      return property.clone();
    }
    
    public PropertyContainer clone(I18n i18n, PropertyContainer container) {
      // The container clones itself with this factory, so its nested properties come back through
      // clone(Property) above.
      return container.clone(i18n, this);
    }
  }

  @Override
  public ScriptElement findElement(UUID elementId) {
    // The tree walk goes through visitChildren above, covering settings, images, then the base
    // children, and returns the visitor's match.
    FindByIDVisitor visitor = new FindByIDVisitor(elementId, false);
    visit(visitor, false);
    return visitor.getFoundElement();
  }

}
