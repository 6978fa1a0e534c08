/*
 * Contract for managing authors by ID: listing, finding and ensuring authors, choosing an author
 * colour with a fallback, tracking the current author and notifying listeners of changes.
 */
package com.obrivik.model.changes;

import com.obrivik.textengine.Color;

import java.util.List;

public interface AuthorManager {
  public static interface Listener {
    void authorAdded(AuthorInfo addedAuthor);
    void authorRemoved(AuthorInfo removedAuthor);
    void authorChanged(AuthorInfo author);
    void currentAuthorChanged(AuthorInfo author);
  }
  
  void addListener(Listener listener);
  void removeListener(Listener listener);
  void init();
  void ensureAuthor(String authorID);
  AuthorInfo findAuthor(String authorID);
  String getCurrentAuthor();
  void setCurrentAuthor(AuthorInfo currentAuthor);
  List<AuthorInfo> getAuthors();
  Color getAuthorColor(String authorID, Color defaultColor);
}
