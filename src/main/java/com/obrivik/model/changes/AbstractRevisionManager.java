/*
 * Base for revision managers that keeps the listener list and the current revision. It offers
 * protected notify methods that subclasses call when revisions are added, removed, renamed or
 * recoloured, or get a new margin character. setCurrentRevision compares null-safely and notifies
 * only when the value changes.
 */
package com.obrivik.model.changes;

import com.obrivik.util.ListenerList;

public abstract class AbstractRevisionManager implements RevisionManager {
  private final ListenerList<Listener> fListeners = new ListenerList<Listener>();
  private RevisionInfo fCurrentRevision;

  @Override
  public final void addListener(Listener listener) {
    fListeners.addListener(listener);
  }

  @Override
  public final void removeListener(Listener listener) {
    fListeners.removeListener(listener);
  }

  @Override
  public final RevisionInfo getCurrentRevision() {
    // Unlike getCurrentRevisionID, this returns null when no revision is current.
    return fCurrentRevision;
  }

  @Override
  public final String getCurrentRevisionID() {
    return fCurrentRevision == null ? "" : fCurrentRevision.getID();
  }

  @Override
  public void setCurrentRevision(RevisionInfo revisionInfo) {
    // Setting null twice, or a revision equal to the current one, returns before any notification.
    if (fCurrentRevision == null ? (revisionInfo == null) : fCurrentRevision.equals(revisionInfo)) {
      return;     // Nothing changed
    }
    
    fCurrentRevision = revisionInfo;
    notifyCurrentRevisionChanged();
  }

  protected final void notifyRevisionAdded(RevisionInfo revisionInfo) {
    for (Listener listener : fListeners) {
      listener.revisionAdded(revisionInfo);
    }
  }

  protected final void notifyRevisionRemoved(RevisionInfo revisionInfo) {
    for (Listener listener : fListeners) {
      listener.revisionRemoved(revisionInfo);
    }
  }

  protected final void notifyCurrentRevisionChanged() {
    for (Listener listener : fListeners) {
      // Listeners receive the stored revision, which is null after the current revision has been
      // cleared.
      listener.currentRevisionChanged(fCurrentRevision);
    }
  }

  protected final void notifyNameChanged(RevisionInfo revisionInfo) {
    for (Listener listener : fListeners) {
      listener.nameChanged(revisionInfo);
    }
  }

  protected final void notifyColorChanged(RevisionInfo revisionInfo) {
    for (Listener listener : fListeners) {
      listener.colorChanged(revisionInfo);
    }
  }

  protected final void notifyMarginCharacterChanged(RevisionInfo revisionInfo) {
    for (Listener listener : fListeners) {
      listener.marginCharacterChanged(revisionInfo);
    }
  }
}
