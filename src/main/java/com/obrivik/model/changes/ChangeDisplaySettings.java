/*
 * Observable set of options for how tracked changes are shown: which revisions, which highlight
 * kinds, how inline colours apply, underlining, timestamp recording and which authors are hidden.
 * Each setter returns early when the value is unchanged; otherwise it calls a private notify
 * method, which informs every listener and then calls the overridable settingsChanged hook. The
 * getters for the highlight and disabled-author sets return copies, so callers cannot change the
 * stored sets without going through the setters.
 */
package com.obrivik.model.changes;

import com.obrivik.util.ListenerList;

import java.util.EnumSet;
import java.util.HashSet;

public class ChangeDisplaySettings {
  private ShowRevisionsMode fShowRevisionsMode;
  private EnumSet<ChangeHighlightType> fHighlights;
  private InlineColorMode fInlineColorMode;
  private boolean fUnderlineText;
  private boolean fRecordTimestamps;
  private HashSet<String> fDisabledAuthors;
  
  private final ListenerList<Listener> fListeners;
  
  public static interface Listener {
    public void highlightsChanged(ChangeDisplaySettings settings);
    public void inlineColorModeChanged(ChangeDisplaySettings settings);
    public void underlineTextChanged(ChangeDisplaySettings settings);
    public void disabledAuthorsChanged(ChangeDisplaySettings settings);
    public void showRevisionsModeChanged(ChangeDisplaySettings settings);
    public void recordTimestampsChanged(ChangeDisplaySettings settings);
  }
  
  /**
   * Defaults are the current revision only, every highlight type on, author colours, no underline,
   * timestamps recorded and no author disabled.
   */
  public ChangeDisplaySettings() {
    fShowRevisionsMode = ShowRevisionsMode.CURRENT_REVISION;
    fHighlights = EnumSet.allOf(ChangeHighlightType.class);
    fInlineColorMode = InlineColorMode.AUTHOR_COLOR;
    fUnderlineText = false;
    fDisabledAuthors = new HashSet<String>();
    fRecordTimestamps = true;
    
    fListeners = new ListenerList<Listener>();
  }
  
  public final void addListener(Listener listener) {
    fListeners.addListener(listener);
  }

  public final void removeListener(Listener listener) {
    fListeners.removeListener(listener);
  }
  
  public void setShowRevisionsMode(ShowRevisionsMode mode) {
    // The equality check runs first. The stored mode is never null, so a null argument fails that
    // check and then reaches the exception below.
    if (fShowRevisionsMode.equals(mode)) {
      return;  // Nothing needs to be changed
    }
    if (mode == null) {
      throw new IllegalArgumentException();
    }
    fShowRevisionsMode = mode;
    notifyShowRevisionsModeChanged();
  }
  
  public final ShowRevisionsMode getShowRevisionsMode() {
    return fShowRevisionsMode;
  }
  
  public void setHighlightEnabled(ChangeHighlightType highlight, boolean enabled) {
    if (enabled) {
      if (fHighlights.add(highlight)) {
        notifyHighlightsChanged();
      }
    } else {
      // Disabling the last enabled highlight does not leave the set empty; it is refilled with
      // every other type. With only INLINE enabled, disabling INLINE leaves {LINE_MARK}; with both
      // enabled, disabling INLINE just removes it.
      if (fHighlights.remove(highlight)) {
        if (fHighlights.isEmpty()) {
          for (ChangeHighlightType type : ChangeHighlightType.values()) {
            if (type != highlight) {
              fHighlights.add(type);
            }
          }
        }
        notifyHighlightsChanged();
      }
    }
  }
  
  public void setHighlights(EnumSet<ChangeHighlightType> highlightTypes) {
    if (fHighlights.equals(highlightTypes)) {
      return;  // Nothing needs be done
    }
    
    fHighlights.clear();
    fHighlights.addAll(highlightTypes);
    
    notifyHighlightsChanged();
  }
  
  public final EnumSet<ChangeHighlightType> getEnabledHighlights() {
    // A clone is returned, so edits by the caller cannot bypass setHighlights and its
    // notification.
    return fHighlights.clone();
  }
  
  public void setInlineColorMode(InlineColorMode inlineColorMode) {
    if (inlineColorMode == null) {
      throw new IllegalArgumentException();
    }
    if (inlineColorMode.equals(fInlineColorMode)) {
      return;  // Nothing to change
    }
    fInlineColorMode = inlineColorMode;
    notifyInlineColorModeChanged();
  }
  
  public final InlineColorMode getInlineColorMode() {
    return fInlineColorMode;
  }
  
  public void setUnderlineText(boolean underlineText) {
    if (fUnderlineText ==  underlineText) {
      return;  // Nothing to change
    }
    fUnderlineText = underlineText;
    notifyUnderlineTextChanged();
  }
  
  public final boolean getUnderlineText() {
    return fUnderlineText;
  }
  
  public void setAuthorDisabled(String authorID, boolean disabled) {
    boolean added;
    if (disabled) {
      // add and remove report whether the set changed. Disabling an author who is already
      // disabled, or enabling one never disabled, therefore sends no notification.
      added = fDisabledAuthors.add(authorID);
    } else {
      added = fDisabledAuthors.remove(authorID);
    }
    if (added) {
      notifyDisabledAuthorsChanged();
    }
  }
  
  public void setDisabledAuthors(HashSet<String> disabledAuthors) {
    if (fDisabledAuthors.equals(disabledAuthors)) {
      return;  // Nothing needs to be done
    }
    
    fDisabledAuthors.clear();
    fDisabledAuthors.addAll(disabledAuthors);
    
    notifyDisabledAuthorsChanged();
  }
  
  public final boolean isDisabledAuthor(String authorID) {
    return fDisabledAuthors.contains(authorID);
  }
  
  public final HashSet<String> getDisabledAuthors() {
    // A copy is returned for the same reason as in getEnabledHighlights.
    return new HashSet<String>(fDisabledAuthors); 
  }
  
  public void setRecordTimestamps(boolean recordTimestamps) {
    if (fRecordTimestamps == recordTimestamps) {
      return;
    }
    fRecordTimestamps = recordTimestamps;
    notifyRecordTimestampsChanged();
  }
  
  public final boolean getRecordTimestamps() {
    return fRecordTimestamps;
  }
  
  private void notifyHighlightsChanged() {
    for (Listener listener : fListeners) {
      listener.highlightsChanged(this);
    }
    // The hook runs after all listeners, once per change, whichever setting changed.
    settingsChanged();
  }
  
  private void notifyInlineColorModeChanged() {
    for (Listener listener : fListeners) {
      listener.inlineColorModeChanged(this);
    }
    settingsChanged();
  }
  
  private void notifyUnderlineTextChanged() {
    for (Listener listener : fListeners) {
      listener.underlineTextChanged(this);
    }
    settingsChanged();
  }
  
  private void notifyDisabledAuthorsChanged() {
    for (Listener listener : fListeners) {
      listener.disabledAuthorsChanged(this);
    }
    settingsChanged();
  }
  
  private void notifyShowRevisionsModeChanged() {
    for (Listener listener : fListeners) {
      listener.showRevisionsModeChanged(this);
    }
    settingsChanged();
  }

  private void notifyRecordTimestampsChanged() {
    for (Listener listener : fListeners) {
      listener.recordTimestampsChanged(this);
    }
    settingsChanged();
  }
  
  /**
   * Overridable hook called after every change notification; the base class does nothing.
   */
  protected void settingsChanged() {
    // NOP
  }
}
