/*
 * Base for author managers that holds the listener list and the current author. It gives
 * subclasses notify methods for author added, removed, changed and current-author events.
 * setCurrentAuthor fires only when the author actually changes.
 */
package com.obrivik.model.changes;

import com.obrivik.util.ListenerList;

public abstract class AbstractAuthorManager implements AuthorManager {
  private final ListenerList<Listener> fListeners = new ListenerList<Listener>();
  private AuthorInfo fCurrentAuthor;

  @Override
  public final void addListener(Listener listener) {
    fListeners.addListener(listener);
  }

  @Override
  public final void removeListener(Listener listener) {
    fListeners.removeListener(listener);
  }

  @Override
  public final String getCurrentAuthor() {
    // With no current author, the ID is reported as an empty string rather than null.
    return fCurrentAuthor == null ? "" : fCurrentAuthor.getID();
  }

  @Override
  public void setCurrentAuthor(AuthorInfo author) {
    // The equality check is null-safe: null to null and an equal author are both no-ops, so
    // listeners hear only real changes.
    if (fCurrentAuthor == null ? (author == null) : fCurrentAuthor.equals(author)) {
      return;   // Nothing needs to be changed
    }
    
    fCurrentAuthor = author;
    notifyCurrentAuthorChanged();
  }
  
  protected final void notifyAuthorAdded(AuthorInfo authorInfo) {
    for (Listener listener : fListeners) {
      listener.authorAdded(authorInfo);
    }
  }

  protected final void notifyAuthorRemoved(AuthorInfo authorInfo) {
    for (Listener listener : fListeners) {
      listener.authorRemoved(authorInfo);
    }
  }

  protected final void notifyAuthorChanged(AuthorInfo authorInfo) {
    for (Listener listener : fListeners) {
      listener.authorChanged(authorInfo);
    }
  }

  protected final void notifyCurrentAuthorChanged() {
    for (Listener listener : fListeners) {
      // Listeners receive the new current author, which may be null.
      listener.currentAuthorChanged(fCurrentAuthor);
    }
  }
}
