/*
 * Builds the Revision menu: one radio item per revision, sorted by name with the current revision
 * checked, then a separator, an item that starts a new revision, another separator and an item
 * that opens the revisions page of the changes dialog. A listener on the revision manager keeps
 * the list of revision actions in step with added, removed and renamed revisions and rebuilds the
 * whole menu through updateContents on each such event. Subclasses supply the compound-edit and
 * change-tracking hooks, so that starting a revision or managing revisions can be undone as one
 * step.
 */
package com.obrivik.ui.swt.changes;

import com.obrivik.i18n.I18n;
import com.obrivik.model.changes.AuthorManager;
import com.obrivik.model.changes.ChangeDisplaySettings;
import com.obrivik.model.changes.RevisionInfo;
import com.obrivik.model.changes.RevisionManager;
import com.obrivik.util.StringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Menu manager managing a revision.
 */
public abstract class RevisionsMenuManager extends MenuManager {

	/**
	 * One action per revision known to the manager, filled in the constructor and then kept in
	 * step only by the listener; updateContents sorts this list in place.
	 */
	private final List<RevisionAction> fRevisionActions;
	private final RevisionManager fRevisionManager;
	private final RevisionManager.Listener fRevisionManagerListener;
	private final Action fNewRevisionAction;
	private final Action fManageRevisionsAction;
	private final I18n fI18n;
	private final AuthorManager fAuthorManager;
	private final ChangeDisplaySettings fChangeDisplaySettings;

	/**
	 * One comparator shared by all instances, used to order the revision items by their label
	 * text.
	 */
	private final static StringComparator sComparator = new StringComparator();
	
	/**
	 * Creates a new revisions menu manager.
	 * @param i18n the i18n instance to use
	 * @param revisionManager the revision manager to use
	 * @param authorManager the author manager managing the authors the revision
	 * 			manager's revisions relate to
	 * @param changeDisplaySettings the change display settings
	 */
	public RevisionsMenuManager(final I18n i18n,
			final RevisionManager revisionManager,
			final AuthorManager authorManager,
			final ChangeDisplaySettings changeDisplaySettings) {
		super(i18n.format(Messages.CHANGES_REVISION));
		
		fI18n = i18n;
		fAuthorManager = authorManager;
		fChangeDisplaySettings = changeDisplaySettings;
		fRevisionManager = revisionManager;
		// Color and margin-character changes are ignored because the menu shows only names. Name
		// changes, additions and removals rebuild the menu around the manager's current revision.
		fRevisionManagerListener = new RevisionManager.Listener() {
			@Override
			public void colorChanged(final RevisionInfo revision) {
			}

			@Override
			public void currentRevisionChanged(final RevisionInfo newRevision) {
				RevisionsMenuManager.this.updateContents(newRevision);
			}

			@Override
			public void marginCharacterChanged(final RevisionInfo revision) {
			}

			@Override
			public void nameChanged(final RevisionInfo revision) {
				RevisionsMenuManager.this.updateContents(
						RevisionsMenuManager.this.fRevisionManager.getCurrentRevision());
			}

			@Override
			public void revisionAdded(final RevisionInfo revision) {
				// The new action is appended unsorted; the next updateContents call puts it in
				// place.
				RevisionsMenuManager.this.fRevisionActions.add(new RevisionAction(revision));
				RevisionsMenuManager.this.updateContents(
						RevisionsMenuManager.this.fRevisionManager.getCurrentRevision());
			}

			@Override
			public void revisionRemoved(final RevisionInfo revision) {
				// Only the first action whose revision equals the removed one is dropped, so with
				// duplicates the others remain in the menu.
				for (int index = 0;
						index < RevisionsMenuManager.this.fRevisionActions.size(); index++) {
					if (RevisionsMenuManager.this.fRevisionActions.get(index).fRevision.equals(revision)) {
						RevisionsMenuManager.this.fRevisionActions.remove(index);
						break;
					}
				}
				RevisionsMenuManager.this.updateContents(
						RevisionsMenuManager.this.fRevisionManager.getCurrentRevision());
			}
		};
		
		// Creating the revision, making it current and switching tracking on all run inside one
		// compound edit named after this action's label, so a single undo reverts them together.
		fNewRevisionAction = new Action(i18n.format(Messages.CHANGES_START_NEW_REVISION)) {
			@Override
			public void run() {
				RevisionsMenuManager.this.startCompoundEdit();
				RevisionsMenuManager.this.fRevisionManager.setCurrentRevision(
						RevisionsMenuManager.this.fRevisionManager.createRevision());
				RevisionsMenuManager.this.setTrackChanges(true);
				RevisionsMenuManager.this.endCompoundEdit(getText());
			}
		};

		// The list has to be filled before updateContents runs below, and the listener is
		// registered only after the menu exists, so events never reach a half-built menu.
		fRevisionActions = new ArrayList<RevisionAction>();
		for (final RevisionInfo revision : fRevisionManager.getRevisions()) {
			this.fRevisionActions.add(new RevisionAction(revision));
		}
		
		fManageRevisionsAction = new Action(i18n.format(Messages.CHANGES_MANAGE_REVISIONS_ACTION)) {
			@Override
			public void run() {
				RevisionsMenuManager.this.runManageRevisionsDialog();
			}
		};
		
		updateContents(fRevisionManager.getCurrentRevision());
		fRevisionManager.addListener(fRevisionManagerListener);
	}

	/**
	 * Starts a new compound edit.
	 */
	protected abstract void startCompoundEdit();

	/**
	 * Ends the compound edit with the specified label.
	 * @param label the label of the compound edit to end.
	 */
	protected abstract void endCompoundEdit(String label);

	/**
	 * Cancels the running compound edit.
	 */
	protected abstract void cancelCompoundEdit();

	/**
	 * Enables / disables change tracking.
	 * @param trackChanges {@link Boolean#TRUE TRUE} if records should be tracked,
	 * 			{@link Boolean#FALSE FALSE} otherwise.
	 */
	protected abstract void setTrackChanges(boolean trackChanges);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// Unregistering stops the revision manager from rebuilding a disposed menu and releases
		// its reference to this manager.
		this.fRevisionManager.removeListener(this.fRevisionManagerListener);
		super.dispose();
	}

	/**
	 * Every change made in the dialog runs inside one compound edit: OK commits it under the title
	 * label, while any other result cancels it and undoes all of the dialog's changes.
	 */
	private void runManageRevisionsDialog() {
		startCompoundEdit();
		
		final ChangesConfigDialog dialog =
			new ChangesConfigDialog(this.fI18n, Display.getCurrent().getActiveShell(),
					this.fRevisionManager, this.fAuthorManager, this.fChangeDisplaySettings);
		dialog.setPage(ChangesConfigDialog.Page.REVISIONS);
		
		if (dialog.open() == Window.OK) {
			endCompoundEdit(Messages.CHANGES_MANAGE_REVISIONS_TITLE);
		} else {
			cancelCompoundEdit();
		}
	}
	
	private void updateContents(final RevisionInfo currentRevision) {
		removeAll();
		
		// Labels are refreshed before sorting because compareTo reads the label text, which a
		// rename changes only after update() runs. Without this step, a renamed revision would be
		// sorted by its old name.
		for (final RevisionAction action : this.fRevisionActions) {
			action.update();
		}
		Collections.sort(this.fRevisionActions);
		for (final RevisionAction action : this.fRevisionActions) {
			add(action);
			action.update();
			// Only the action of the current revision is checked; with a null current revision, no
			// item is checked.
			action.setChecked((currentRevision != null) && currentRevision.equals(action.getRevision()));
		}
		add(new Separator());
		add(this.fNewRevisionAction);
		add(new Separator());
		add(this.fManageRevisionsAction);
	}
	
	/**
	 * A radio-style item that makes its revision current when run. The revision manager then fires
	 * currentRevisionChanged, which moves the check mark.
	 */
	private class RevisionAction extends Action implements
			Comparable<RevisionAction> {

		private final RevisionInfo fRevision;
		
		public RevisionAction(final RevisionInfo revision) {
			super(revision.getName(), Action.AS_RADIO_BUTTON);
			
			fRevision = revision;
		}

		@Override
		public void run() {
			RevisionsMenuManager.this.fRevisionManager.setCurrentRevision(this.fRevision);
		}

		public RevisionInfo getRevision() {
			return this.fRevision;
		}
		
		public void update() {
			setText(this.fRevision.getName());
		}
		
		@Override
		public int compareTo(final RevisionAction other) {
			// Actions are ordered by their label text alone, so two revisions with the same name
			// compare as equal.
			return sComparator.compare(getText(), other.getText());
		}
		
	}
}
