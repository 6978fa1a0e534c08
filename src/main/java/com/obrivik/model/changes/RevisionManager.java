package com.obrivik.model.changes;

import com.obrivik.textengine.Color;

import java.util.List;

/**
 * Interface for a manager for revisions of the current screenplay.
 */
public interface RevisionManager
{
	/**
	 * Revision Manager property change listener interface.
	 */
	public interface Listener
	{
		/**
		 * Called when a new revision has been added to this manager.
		 *
		 * @param revision the revision
		 */
		public void revisionAdded(RevisionInfo revision);

		/**
		 * Called when a revision has been removed from this manager.
		 *
		 * @param revision the revision
		 */
		public void revisionRemoved(RevisionInfo revision);

		/**
		 * Called when the current revision to be used for newly added changes has changed.
		 * @param revision the new current revision
		 */
		public void currentRevisionChanged(RevisionInfo revision);

		/**
		 * Called when the name of a revision has changed.
		 *
		 * @param revision the revision
		 */
		public void nameChanged(RevisionInfo revision);

		/**
		 * Called when the color of a revision has changed.
		 *
		 * @param revision the revision
		 */
		public void colorChanged(RevisionInfo revision);

		/**
		 * Called when the margin character of a revision has changed.
		 *
		 * @param revision the revision
		 */
		public void marginCharacterChanged(RevisionInfo revision);
	}

	/**
	 * Adds the specified listener to this manager.
	 *
	 * @param listener the listener
	 */
	public void addListener(Listener listener);

	/**
	 * Removes the specified listener from this manager.
	 *
	 * @param listener the listener
	 */
	public void removeListener(Listener listener);

	/**
	 * Initializes this manager.
	 */
	public void init();

	/**
	 * Ensures that a revision exists for the specified ID.
	 * Creates a new revision with the given revision ID if necessary.
	 *
	 * @param revisionID the revision ID
	 */
	public void ensureRevision(String revisionID);

	/**
	 * Retrieves the revision object, if any, for the specified revision ID, or {@code null} if no such revision is found.
	 *
	 * @param revisionID the revision ID
	 *
	 * @return the revision object, or {@code null}
	 */
	public RevisionInfo findRevision(String revisionID);

	/**
	 * Returns the current revision, which is used for new changes.
	 *
	 * @return the current revision
	 */
	public RevisionInfo getCurrentRevision();

	/**
	 * Returns the current revision ID, which is used for new changes.
	 *
	 * @return the current revision ID
	 */
	public String getCurrentRevisionID();

	/**
	 * Sets the current revision.
	 *
	 * @param revision the new current revision
	 */
	public void setCurrentRevision(RevisionInfo revision);

	/**
	 * Creates a new revision.
	 *
	 * @return the revision
	 */
	public RevisionInfo createRevision();

	/**
	 * Returns all available revisions.
	 *
	 * @return a list of all revisions
	 */
	public List<RevisionInfo> getRevisions();

	/**
	 * Returns the color for a revision.
	 *
	 * @param revisionID the revision ID
	 * @param defaultValue the default value, returned if no revision can be found for the given ID
	 *
	 * @return the revision's color, or the default value
	 */
	public Color getRevisionColor(String revisionID, Color defaultValue);

	/**
	 * Checks whether a revision has any changes attributed to it.
	 *
	 * @param revision the revision
	 *
	 * @return {@code true} if the revision has changes at script elements, {@code false} otherwise
	 */
	public boolean hasAttributedChanges(RevisionInfo revision);


	/**
	 * Passed to deleteRevision to choose how changes attributed to the revision being deleted are
	 * handled.
	 */
	public enum DeleteRevisionMode
	{
		ACCEPT_CHANGES,
		REJECT_CHANGES,
	}

	/**
	 * Deletes the specified revision. If the revision has changes, those will be handled according to the specified mode.
	 *
	 * @param revision the revision
	 * @param mode the handling mode for any changes
	 */
	public void deleteRevision(RevisionInfo revision, DeleteRevisionMode mode);
}
