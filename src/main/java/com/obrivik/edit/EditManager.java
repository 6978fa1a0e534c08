package com.obrivik.edit;

import com.obrivik.i18n.I18n;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;
import com.obrivik.undo.CompoundEdit;
import com.obrivik.undo.UndoManager;
import com.obrivik.undo.UndoableEdit;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The Edit Manager contains all functionality to handle a document's edit
 * history. It exposes methods to enqueue new edits (i.e., changes to the
 * document for which undo and redo records exist) and methods to undo or redo
 * those tracked changes.
 * <p>
 * In addition to simply executing undo() and redo() operations, it keeps
 * track of registered listeners and informs them about edits and about the
 * start and end of undo and redo operations on compound edits.
 * <p>
 * It can also accept an EditRedirection which takes over the undo/redo calls
 * as long as it is installed.
 */
public class EditManager extends UndoManager {

	/**
	 * serialVersionUID - update on modification
	 */
	private static final long serialVersionUID = -2829887079506914276L;
	
	
	
	/**
	 * A placeholder edit which is never the edit to be undone, so using it as
	 * the edit at saving time marks the document as unsaved. See
	 * {@link EditManager#setSaved}.
	 */
	private static class DummyEdit extends com.obrivik.undo.AbstractUndoableEdit {
		
		/**
		 * serialVersionUID - update on modification
		 */
		private static final long serialVersionUID = 1L;
		
		
		
		public DummyEdit() {
			// Null i18n: this edit is only compared by identity in isSaved and is never added to
			// the history.
			super(null);
		}
	}
	
	/**
	 * Extends
	 * {@link com.obrivik.undo.CompoundEdit com.obrivik.undo.CompoundEdit}
	 * to provide support for a distinct presentation name.
	 */
	private class ProgressReportingCompoundEdit extends CompoundEdit {
		/**
		 * serialVersionUID - update on modification of this class.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * If non-<code>null</code>, this will be the compound edit's
		 * presentation name --- otherwise, the superclass's presentation
		 * name is used.
		 */
		private String fPresentationName;
		
		
		
		/**
		 * Calls <code>super(i18n)</code>.
		 */
		public ProgressReportingCompoundEdit(final I18n i18n) {
			super(i18n);
		}
		
		/**
		 * Calls <code>super.redo()</code> and fires a progress report on the
		 * progress of this redo operation on all of the enclosing edit manager's
		 * attached EditListeners.
		 */
		@Override
		public void redo() throws CannotRedoException {
			// The check comes before the started event, so a refused redo fires neither event. The
			// finally block pairs every started event with a finished one, even when super throws.
			if (!canRedo()) {
				throw new CannotRedoException();
			}
			UndoProgressEvent undoProgressEvent = new UndoProgressEvent(false);
			fireUndoProgressEventStarted(undoProgressEvent);
			try {
				super.redo();
			} finally {
				fireUndoProgressEventFinished(undoProgressEvent);
			}
		}
		
		/**
		 * Calls <code>super.undo()</code> and fires a progress report on the
		 * progress of this undo operation on all of the enclosing edit manager's
		 * attached EditListeners.
		 */
		@Override
		public void undo() throws CannotUndoException {
			if (!canUndo()) {
				throw new CannotUndoException();
			}
			UndoProgressEvent undoProgressEvent = new UndoProgressEvent(true);
			fireUndoProgressEventStarted(undoProgressEvent);
			try {
				super.undo();
			} finally {
				fireUndoProgressEventFinished(undoProgressEvent);
			}
		}
		
		/**
		 * Sets presentation name (see {@link #fPresentationName}).
		 * 
		 * @param presentationName
		 */
		public void setPresentationName(final String presentationName) {
			fPresentationName = presentationName;
		}
		
		@Override
		public String getPresentationName() {
			if (fPresentationName != null) {
				return fPresentationName;
			}
			return super.getPresentationName();
		}
		
		@Override
		public String getUndoPresentationName() {
			// Same wording as AbstractUndoableEdit, but it uses the name that may have been set
			// through setPresentationName.
			return fI18n.format(Messages.EDIT_UNDO)
					.replace("%EditLabel%", getPresentationName());
		}
		
		@Override
		public String getRedoPresentationName() {
			return fI18n.format(Messages.EDIT_REDO)
					.replace("%EditLabel%", getPresentationName());
		}
		
	}


	/**
	 * A document model may use this in order to redirect edit requests
	 * received by the edit manager to itself.
	 * 
	 */
	public interface EditRedirection {

		/**
		 * This should implement appropriate {@link EditManager#undo} support for
		 * a document-specific redirection scenario.
		 */
		public abstract void undo();


		/**
		 * This should implement appropriate {@link EditManager#redo} support for
		 * a document-specific redirection scenario.
		 */
		public abstract void redo();


		/**
		 * This should implement appropriate {@link EditManager#canUndo} support
		 * for a document-specific redirection scenario.
		 */
		public abstract boolean canUndo();


		/**
		 * This should implement appropriate {@link EditManager#canRedo} support
		 * for a document-specific redirection scenario.
		 */
		public abstract boolean canRedo();


		/**
		 * This should implement appropriate
		 * {@link EditManager#getUndoPresentationName} support for a
		 * document-specific redirection scenario.
		 */
		public abstract String getUndoPresentationName();


		/**
		 * This should implement appropriate
		 * {@link EditManager#getRedoPresentationName} support for a
		 * document-specific redirection scenario.
		 */
		public abstract String getRedoPresentationName();

		/**
		 * Should implement all necessary actions to tell the redirector to
		 * disable itself and remove any other resources it has acquired.
		 */
		public abstract void uninstall();
		
	}




	public interface EditListener {
		
		/**
		 * This is called immediately before <em>any</em> undo or
		 * redo operation would be performed on the edit manager.
		 */
		void undoRedoAboutToHappen();
		
		/**
		 * This is called immediately after <em>any</em> undo or
		 * redo operation, or after <em>any</em> successful call to
		 * {@link EditManager#addEdit addEdit()}.
		 */
		void updateEditState();
		
		/**
		 * This is called after every successful call to
		 * {@link EditManager#addEdit addEdit()}. This is less
		 * low-level than {@link #updateEditState()}, which it does not replace.
		 */
		void editAdded();
		
		/**
		 * Makes sense both for undo and redo events.
		 */
		void undoProgressStarted(UndoProgressEvent undoProgressEvent);
		
		/**
		 * Makes sense both for undo and redo events.
		 */
		void undoProgressFinished(UndoProgressEvent undoProgressEvent);
		
	}
	
	
	
	/**
	 * The edit that was to be undone when the save point was set, or a
	 * {@link DummyEdit} when the document is marked as unsaved.
	 */
	private UndoableEdit fEditAtSavingTime;
	
	/**
	 * A flag that indicates whether we are currently performing an undo or redo
	 * operation on this edit manager. <em>Never</em> interfere with the undo or
	 * redo stacks or the current edit from inside an undo or redo operation.
	 */
	private boolean fInUndoRedo = false;
	
	/**
	 * The compound edit that is currently being tracked by this edit manager. If
	 * <code>null</code>, there is none (see
	 * {@link #startCompoundEdit() startCompoundEdit()},
	 * {@link #endCompoundEdit(String presentationName) endCompoundEdit(...)}
	 * {@link #cancelCompoundEdit() cancelCompoundEdit()} as well as
	 * {@link #isInCompoundEdit() isInCompoundEdit()}).
	 */
	private ProgressReportingCompoundEdit fCompoundEdit;
	
	/**
	 * The number of nested {@link #startCompoundEdit()} calls beyond the
	 * outermost one; 0 while only the outermost compound edit is open.
	 */
	private int fCompoundEditLevel;
	
	/**
	 * <p>Indicates whether {@link #addEdit(UndoableEdit anEdit)} has been
	 * called during the current compound edit (if any).</p>
	 * <p>This will only ever be set to <code>false</code> in
	 * {@link #startCompoundEdit()} and <code>true</code> by
	 * {@link #addEdit(UndoableEdit)}.</p>
	 */
	private boolean fCompoundEditsHappened;
	
	/**
	 * The edit listeners attached to this edit manager.
	 */
	private final List<EditListener> fEditListeners;
	
	/**
	 * This establishes compatibility with redirectable/intercepted edits. When
	 * this is non-<code>null</code>, then several of the functions in this
	 * EditManager are overriden by the intercepting operations of this
	 * EditRedirection.
	 */
	private EditRedirection fEditRedirection;
	
	
	
	/**
	 * Nothing special happens in the constructor.
	 */
	public EditManager(final I18n i18n) {
		super(i18n);
		// History limit is passed to setLimit before any edit can be added.
		this.setLimit(1000);
		fEditListeners = new ArrayList<EditListener>();
		fCompoundEdit = null;
		fCompoundEditLevel = 0;
	}
	
	
	
	//----- SAVE POINT METHOD ------------------------------------------------
	
	/**
	 * Sets or unsets the save point at the current location, i.e. at the
	 * edit that is currently to be undone.
	 */
	public final void setSaved(final boolean saved) {
		// A fresh DummyEdit is never in the history, so isSaved stays false until the next
		// setSaved(true).
		if (saved) {
			// set save point here
			fEditAtSavingTime = super.editToBeUndone();
		} else {
			// a fresh dummy edit never matches the edit to be undone
			fEditAtSavingTime = new DummyEdit();
		}
	}
	
	/**
	 * This method allows to find out whether the edit manager is in a state
	 * that has previously been marked for saving the document.
	 * 
	 * @return <code>true</code> iff the edit to be undone is the one that was
	 *         to be undone when the save point was set
	 */
	public final boolean isSaved() {
		// we are currently in a saved state iff the next edit to be undone
		// is exactly also the edit that has been marked by setSaved(true)
		return ((super.editToBeUndone()) == fEditAtSavingTime);
	}
	
	/**
	 * @return <code>true</code> iff {@link #undo()} or {@link #redo()} is
	 *         currently being executed (and hence changes to the edit manager
	 *         are currently unexpected --- may only be used to identify calls
	 *         to certain problematic functionality).
	 */
	public final boolean isPerformingUndoOrRedo() {
		// Only set by the non-redirected undo and redo of this manager; a redirected operation
		// leaves it false.
		return fInUndoRedo;
	}
	
	
	
	//----- EDIT MANAGER FUNCTIONALITY ---------------------------------------
	
	/**
	 * There must not be an edit request when it is executing
	 * {@link #undo() undo or redo operations}.
	 * 
	 * @throws RuntimeException
	 *             Whenever edits are attempted during an undo/redo cycle.
	 */
	public synchronized boolean addEdit(final UndoableEdit anEdit) {
		// Edits added from inside undo or redo would change the stacks while they are being
		// walked. They are rejected instead of being queued.
		if (fInUndoRedo) {
			throw new RuntimeException("UndoableEdit added while undo() is in progress!");
		}
		
		// adding an edit uninstalls any active edit redirection
		if (fEditRedirection != null) {
			// uninstall is expected to clear the field through unsetEditRedirection. If it does
			// not, this is only logged and the redirection stays installed.
			fEditRedirection.uninstall();
			if (fEditRedirection != null) {
				Logger.getLogger(getClass())
					.error("EditRedirection (" + fEditRedirection.getClass().getName()
					+ ") supposed to be gone now!");
			}
		}
		
		// we are already in a compound edit - add to this compound edit
		if (fCompoundEdit != null) {
			// Set before the compound edit decides, so it is true even if the edit is refused.
			// Listeners hear nothing now; they are notified once, when the outermost compound edit
			// is added.
			fCompoundEditsHappened = true;
			return fCompoundEdit.addEdit(anEdit);
		}
		
		if (super.addEdit(anEdit)) {
			// the edit has been accepted by the undo manager
			try {
				// A failing editAdded listener is only logged, so updateEditState still fires.
				// Exceptions from updateEditState propagate.
				fireEditAddedEvent();
			} catch (Exception e) {
				Logger.getLogger(getClass()).error("Exception while firing editAdded()", e);
			}
			fireEditStateEvent();
			return true;
		}
		return false;
	}
	
	/**
	 * Begin a compound edit - while a compound edit is in progress, 'normal'
	 * {@link #addEdit(UndoableEdit an edit)} calls will assign their edits to
	 * that compoundEdit. To finally complete it and make it part of the edit
	 * record, call {@link #endCompoundEdit(String)}.
	 * <p>
	 * Calls may be nested; each {@link #startCompoundEdit()} must be matched by
	 * a call to {@link #endCompoundEdit(String)}. Only one top-level compound
	 * edit results, which is added to the edit history by the call that ends
	 * the outermost compound edit.
	 */
	public final synchronized void startCompoundEdit() {
		// All nesting levels share this one compound edit object.
		if (fCompoundEdit != null) {
			// we are already in a compound edit - just record the nesting
			fCompoundEditLevel++;
			return;
		}
		
		// create new edit and assign it as active for futurely recorded edits
		fCompoundEdit = new ProgressReportingCompoundEdit(fI18n);
		fCompoundEditsHappened = false; // set false only at begin of compound!
	}
	
	/**
	 * Tells whether edits have been added during the current (top-level)
	 * compound edit.
	 * 
	 * @return <code>true</code> iff {@link #addEdit(UndoableEdit)} has been
	 *         called so far in the current compound edit
	 */
	public final synchronized boolean getCompoundEditsHappened() {
		return fCompoundEditsHappened;
	}
	
	/**
	 * Terminate a compound edit. A nested call only decreases the nesting
	 * level; the call ending the outermost compound edit adds it to the edit
	 * history (or only its single edit, if it contains exactly one and no
	 * presentation name is given). If no edits were added, the compound edit
	 * is discarded.
	 * 
	 * @param presentationName
	 *            If non-<code>null</code>, then the compound edit will be
	 *            given this name.
	 * 
	 * @throws RuntimeException
	 *             Whenever no compound edit is currently being tracked.
	 * 
	 * @see com.obrivik.undo.CompoundEdit
	 */
	public final synchronized void endCompoundEdit(final String presentationName) {
		// we are not at the top-level, so only one level of nesting is closed
		if (fCompoundEditLevel > 0) {
			// An inner name is stored on the shared compound edit. It is lost if the outermost
			// call passes null and the compound holds a single edit, because that edit is then
			// added on its own.
			fCompoundEditLevel--;
			if (presentationName != null) {
				fCompoundEdit.setPresentationName(presentationName);
			}
			return;
		}
		
		// Checked only at level 0; a positive level implies a compound edit exists.
		if(fCompoundEdit == null) {
			throw new RuntimeException("No compound edit has been started!");
		}
		
		// we are at the top level, so the compound edit is completed
		fCompoundEdit.end();
		// The field must be cleared before addEdit below. Otherwise that call would put the
		// compound edit into itself instead of into the history.
		ProgressReportingCompoundEdit compoundEdit = fCompoundEdit;
		fCompoundEdit = null;
		if (fCompoundEditsHappened) {
			// without a given name, a single contained edit is added on its own
			UndoableEdit edit = null;
			if (presentationName == null) {
				// A non-null result is added in place of the compound edit.
				edit = compoundEdit.detachOnlyEdit();
			}
			
			if (edit != null) {
				// there was only one edit and we removed it
				addEdit(edit);
			} else {
				if (presentationName != null) {
					compoundEdit.setPresentationName(presentationName);
				}
				addEdit(compoundEdit);
			}
		} else {
			// nothing was added - discard the compound edit
			compoundEdit.die();
		}
	}
	
	/**
	 * Terminate the current top-level compound edit immediately, undo all
	 * edits that have been collected in it, and drop the compound edit.
	 * 
	 * @throws RuntimeException
	 *             If compound edits are nested more than once or no compound
	 *             edit has been started.
	 */
	public final synchronized void cancelCompoundEdit() {
		// One level of nesting (level 1) is still canceled and the counter is reset. The inner
		// caller's matching endCompoundEdit then throws because no compound edit exists.
		if (fCompoundEditLevel > 1) {
			throw new RuntimeException("Canceling compound edits"
					+ " not supported when they are nested!");
		} else if (fCompoundEdit != null) {
			fCompoundEdit.end();
			// Runs through ProgressReportingCompoundEdit, so listeners get progress events but
			// neither undoRedoAboutToHappen nor updateEditState.
			fCompoundEdit.undo();
			fCompoundEdit.die();
			fCompoundEdit = null;
			fCompoundEditLevel = 0;
		} else {
			throw new RuntimeException("No compound edit has been started!");
		}
	}
	
	/**
	 * @return <code>true</code> iff a compound edit has been started and not
	 *         yet ended or canceled. While in a compound edit, added edits are
	 *         collected in it instead of going directly into the edit history.
	 * 
	 * @see #startCompoundEdit()
	 */
	public final synchronized boolean isInCompoundEdit() {
		return (fCompoundEdit != null);
	}
	
	/**
	 * Overridden from
	 * {@link com.obrivik.undo.UndoManager com.obrivik.undo.UndoManager}
	 * to implement interception support.
	 * 
	 * @see com.obrivik.undo.UndoManager#canUndo()
	 */
	public boolean canUndo() {
		// While a redirection is installed it answers all undo and redo queries and performs the
		// operations itself.
		if (fEditRedirection != null) {
			return fEditRedirection.canUndo();
		} else {
			return super.canUndo();
		}
	}
	
	/**
	 * Overridden from
	 * {@link com.obrivik.undo.UndoManager com.obrivik.undo.UndoManager}
	 * to redirect requests to the EditRedirection (if present).
	 * 
	 * @see com.obrivik.undo.UndoManager#undo()
	 */
	public synchronized void undo() throws CannotUndoException {
		if (fEditRedirection != null) {
			// Redirected undo fires no listener events and does not set fInUndoRedo.
			fEditRedirection.undo();
			return;
		}
		
		// ---------------------------- W A R N I N G --------------------------
		// after this point, we <em>must not</em> return anymore
		// ---------------------------------------------------------------------
		try {
			// The event fires before the flag is set, so listeners may still add edits in
			// undoRedoAboutToHappen. Once the flag is set, updateEditState listeners can no longer
			// add edits. If super throws, updateEditState is skipped, but the flag is still reset.
			fireUndoRedoEvent();
			fInUndoRedo = true;
			super.undo();
			fireEditStateEvent();
		} finally {
			fInUndoRedo = false;
		}
	}
	
	/**
	 * Overridden from
	 * {@link com.obrivik.undo.UndoManager com.obrivik.undo.UndoManager}
	 * to implement interception support.
	 * 
	 * @see com.obrivik.undo.UndoManager#canRedo()
	 */
	public boolean canRedo() {
		if (fEditRedirection != null) {
			return fEditRedirection.canRedo();
		} else {
			return super.canRedo();
		}
	}
	
	/**
	 * Overridden from
	 * {@link com.obrivik.undo.UndoManager com.obrivik.undo.UndoManager}
	 * to redirect requests to the EditRedirection (if present).
	 * 
	 * @see com.obrivik.undo.UndoManager#redo()
	 */
	public synchronized void redo() throws CannotRedoException {
		if (fEditRedirection != null) {
			// Redirected redo fires no listener events and does not set fInUndoRedo.
			fEditRedirection.redo();
			return;
		}

		// ---------------------------- W A R N I N G --------------------------
		// after this point, we <em>must not</em> return anymore
		// ---------------------------------------------------------------------
		try {
			// Same ordering as in undo: listeners may add edits before the flag is set, but not
			// during updateEditState.
			fireUndoRedoEvent();
			fInUndoRedo = true;
			super.redo();
			fireEditStateEvent();
		} finally {
			fInUndoRedo = false;
		}
	}
	
	/**
	 * Overridden from
	 * {@link com.obrivik.undo.UndoManager com.obrivik.undo.UndoManager}
	 * to implement interception support.
	 * 
	 * @see com.obrivik.undo.UndoManager#getUndoPresentationName()
	 */
	public synchronized String getUndoPresentationName() {
		if (fEditRedirection != null) {
			return fEditRedirection.getUndoPresentationName();
		} else {
			return super.getUndoPresentationName();
		}
	}
	
	/**
	 * Overridden from
	 * {@link com.obrivik.undo.UndoManager com.obrivik.undo.UndoManager}
	 * to implement interception support.
	 * 
	 * @see com.obrivik.undo.UndoManager#getRedoPresentationName()
	 */
	public synchronized String getRedoPresentationName() {
		if (fEditRedirection != null) {
			return fEditRedirection.getRedoPresentationName();
		} else {
			return super.getRedoPresentationName();
		}
	}
	
	//----- OBSERVER INTERFACE -----------------------------------------------
	
	public final void addEditListener(final EditListener listener) {
		fEditListeners.add(listener);
	}
	
	public final void removeEditListener(final EditListener listener) {
		fEditListeners.remove(listener);
	}
	
	
	//----- EVENT HANDLING ---------------------------------------------------
	
	private void fireUndoRedoEvent() {
		// Iterates over a copy so listeners can add or remove listeners while being notified.
		for (EditListener listener : new ArrayList<EditListener>(fEditListeners)) {
			listener.undoRedoAboutToHappen();
		}
	}
	
	public void fireEditStateEvent() {
		for (EditListener listener : new ArrayList<EditListener>(fEditListeners)) {
			listener.updateEditState();
		}
	}
	
	private void fireEditAddedEvent() {
		for (EditListener listener : new ArrayList<EditListener>(fEditListeners)) {
			listener.editAdded();
		}
	}
	
	public final void fireUndoProgressEventStarted(final UndoProgressEvent undoProgressEvent) {
		for (EditListener listener : new ArrayList<EditListener>(fEditListeners)) {
			listener.undoProgressStarted(undoProgressEvent);
		}
	}
	
	public final void fireUndoProgressEventFinished(final UndoProgressEvent undoProgressEvent) {
		for (EditListener listener : new ArrayList<EditListener>(fEditListeners)) {
			listener.undoProgressFinished(undoProgressEvent);
		}
	}

	/**
	 * Pass in an EditRedirection. A previously installed one is uninstalled.
	 * 
	 * @throws NullPointerException
	 *             If <code>editRedirection</code> is <code>null</code>.
	 * @throws RuntimeException
	 *             If the previous redirection is still installed after its
	 *             <code>uninstall()</code>.
	 */
	public final void setEditRedirection(final EditRedirection editRedirection) {
		// Null is rejected; use unsetEditRedirection to remove a redirection.
		if (editRedirection == null) {
			throw new NullPointerException();
		}
		// Reinstalling the current redirection is a no-op: no uninstall and no event.
		if (fEditRedirection == editRedirection) {
			return;
		}
		if (fEditRedirection != null) {
			Logger.getLogger(EditManager.class).debug("Switching to another EditRedirection!");
			// The old redirection's uninstall must clear the field, for example via
			// unsetEditRedirection. Otherwise this throws and the new one is not installed.
			fEditRedirection.uninstall();
			if (fEditRedirection != null) {
				throw new RuntimeException("EditRedirection still installed!");
			}
		}
		fEditRedirection = editRedirection;
		fireEditStateEvent();
	}

	/**
	 * Removes the current redirection.
	 */
	public final void unsetEditRedirection() {
		if (fEditRedirection == null) {
			// Throws if none is installed, so uninstall implementations must clear the redirection
			// only once.
			throw new RuntimeException("No EditRedirection installed!");
		}
		fEditRedirection = null;
		fireEditStateEvent();
	}
	
}
