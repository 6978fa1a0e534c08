package com.obrivik.model;

import com.obrivik.model.textsettings.TextSettings;

/**
 * Listeners of a TextDocument. documentLanguageChanged fires only after setupFinished.
 * textLayoutSettingsChanged is coalesced, so one call may cover several changes.
 */
public interface TextDocumentListener {

  /**
   * We have saved our document: The EditManager is sent a message before we
   * send this notification.
   */
  public void documentSaved();

  /**
   * Our file path has changed; you can get the filename by using
   * <code>getSavedFileInfo().getFilePath()</code>.
   */
  public void documentFilePathChanged();
  
  /**
   * The document's language has changed.
   */
  public void documentLanguageChanged();
  
  /**
   * A TextSettings object has been modified.
   * 
   * @param textSettings The text settings which have changed.
   * @param time The time at which the change was scheduled.
   */
  public void textLayoutSettingsChanged(TextSettings textSettings, long time);

}
