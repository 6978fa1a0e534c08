package com.obrivik.ui.swt.changes;

import com.obrivik.i18n.I18n;
import com.obrivik.model.changes.AuthorInfo;
import com.obrivik.model.changes.AuthorManager;
import com.obrivik.model.changes.ChangeDisplaySettings;
import com.obrivik.model.changes.ChangeHighlightType;
import com.obrivik.model.changes.InlineColorMode;
import com.obrivik.model.changes.RevisionInfo;
import com.obrivik.model.changes.RevisionManager;
import com.obrivik.model.changes.ShowRevisionsMode;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.changes.MutableTextChangeList;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeContext;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.impl.DefaultRemovedText;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.AbstractCharacterStyleFilter;
import com.obrivik.ui.swt.text.CharacterStyleFilter;
import com.obrivik.ui.swt.text.PagedTextEditor;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.text.TextSelectionEvent;
import com.obrivik.ui.swt.text.TextSelectionListener;
import com.obrivik.ui.swt.text.stylefilters.ChainedCharacterStyleFilter;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.util.DateUtils;
import com.obrivik.util.ListenerList;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Manages all direct and indirect actions concerning internal change tracking.
 */
public class ChangeManager extends BasicChangeManager {

	private final I18n fI18n;

	private final TextEditor fEditor;

	// Editor listening

	private final TextSelectionListener fSelectionListener;

	// Document listening

	private final Document fDocument;

	private final DocumentListener fDocumentListener;

	// Revision changes

	private final RevisionManager.Listener fRevisionManagerListener;

	/** Visible changes. */
	private final List<TextChange> fChanges;

	// is there a change scan scheduled?
	private boolean fChangeScanScheduled;

	// the change currently selected
	private TextChange fCurrentChange;

	// number of currently selected changes that can be accepted/rejected
	private int fSelectedChangesCount = 0;

	// Author changes

	private final AuthorManager.Listener fAuthorManagerListener;

	/** Highlighter for decoration of text and paged text. */
	private final ChangesHighlighter fHighlighter;

	/** Listeners listening for events concerning this manager. */
	private final ListenerList<Listener> fListeners;

	// ACTIONS

	private Action fTrackChangesAction;

	private Action fShowChangesAction;

	private Action fTrackAndShowChangesAction;

	private Action fShowChangeHoverWindowAction;

	private Action fPreviousChangeAction;

	private Action fNextChangeAction;

	private Action fAcceptChangeAction;

	private Action fRejectChangeAction;

	private Action fAcceptChangeAndNextAction;

	private Action fRejectChangeAndNextAction;

	private Action fAcceptAllChangesAction;

	private Action fRejectAllChangesAction;

	private Action fMarkChangedAction;

	private Action fClearChangedAction;

	private Action fAddCommentAction;

	private Action fSimplifyChangesAction;

	private Action fClearTimeStampsAction;

	private Action fQuitTrackingAction;

	private final RevisionsMenuManager fRevisionsMenuManager;

	private boolean fDoNotUpdateStyleFilter = false;

	// used in ChangeManager.getStringForChangeInfo(...)
	public final static int REVISION = 0x0001;
	/**
	 * Each option is a separate bit, so options are ORed together, for example TYPE | AUTHOR |
	 * DATE.
	 */
	public final static int TYPE = 0x0002;
	public final static int SHORT_TYPE = 0x0004;
	public final static int AUTHOR = 0x0008;
	public final static int DATE = 0x0010;

	public ChangeManager(final I18n i18n, final TextEditor editor, final Document document, final RevisionManager revisionMan,
			final AuthorManager authorMan, final ChangeDisplaySettings displaySettings) {
		super(revisionMan, authorMan, displaySettings);
		fI18n = i18n;
		fEditor = editor;
		fSelectionListener = new TextSelectionListener() {
			@Override
			public void selectionChanged(final TextSelectionEvent e) {
				TextSelection selection = e.getSelection();
				updateMarkClearChangedActions(selection);
				// While a scan is pending, fChanges and the current change may be out of date. The
				// current change is then left unchanged, and collectChanges resolves it from the
				// caret once the scan runs.
				if (!fChangeScanScheduled) {
					TextChange change = changeAtOffset(selection.getStart());
					// setCurrentChange refreshes the accept/reject actions only when the change
					// differs. A grown or shrunk selection can alter the number of selected
					// changes without changing the current one.
					if (!setCurrentChange(change)) {
						// no change was set -> selection might have been grown/shrunk
						updateAcceptRejectChangeActions();
					}
				} else {
					updateAcceptRejectChangeActions();
				}
			}
		};
		fEditor.addSelectionListener(fSelectionListener);
		fDocument = document;
		fDocumentListener = new DocumentListener() {
			@Override
			public void textChanging(final TextChangeEvent e) {
			}

			@Override
			public void textChanged(final TextChangeEvent e) {
				if (getShowChanges()) {
					// Scans run only while changes are shown, because fChanges is kept empty
					// otherwise.
					scheduleChangeScan();
				}
			}
		};
		fChangeScanScheduled = false;
		fDocument.addDocumentListener(fDocumentListener);
		fHighlighter = new ChangesHighlighter(this, fEditor, displaySettings);
		fChangeDisplaySettings.addListener(fHighlighter);
		fListeners = new ListenerList<Listener>();
		fChanges = new ArrayList<TextChange>();
		fRevisionManagerListener = new RevisionManager.Listener() {
			@Override
			public void revisionAdded(final RevisionInfo revision) {
				notifyRevisionsChanged();
			}

			@Override
			public void revisionRemoved(final RevisionInfo revision) {
				notifyRevisionsChanged();
			}

			@Override
			public void currentRevisionChanged(final RevisionInfo revision) {
				// update settings
				if (revision == null) {
					// An empty revision ID means that no revision is current.
					fEditor.setRevisionID("");
					// no revision -> stop tracking
					setTrackChanges(false);
					return;
				}
				fEditor.setRevisionID(revision.getID());
				scheduleChangeScan();
				updateStyleFilter();
				fHighlighter.marginCharactersChanged();
			}

			@Override
			public void nameChanged(final RevisionInfo revision) {
				notifyRevisionsChanged();
			}

			@Override
			public void colorChanged(final RevisionInfo revision) {
				notifyRevisionsChanged();
				if (fChangeDisplaySettings.getShowRevisionsMode() == ShowRevisionsMode.ALL_REVISIONS
						|| revision.equals(fRevisionManager.getCurrentRevision())) {
					// A revision colour change matters only when that revision is visible and
					// inline highlights use revision colours.
					if (!fChangeDisplaySettings.getEnabledHighlights().contains(ChangeHighlightType.INLINE)) {
						return;
					}
					InlineColorMode mode = fChangeDisplaySettings.getInlineColorMode();
					if (!(mode == InlineColorMode.REVISION_COLOR || mode == InlineColorMode.REVISION_COLOR_BG)) {
						return;
					}
					// revision changed color -> update style filter
					updateStyleFilter();
				}
			}

			@Override
			public void marginCharacterChanged(final RevisionInfo revision) {
				fHighlighter.marginCharactersChanged();
			}
		};
		fRevisionsMenuManager = new RevisionsMenuManager(fI18n, fRevisionManager, authorMan, fChangeDisplaySettings) {
			@Override
			protected void startCompoundEdit() {
				ChangeManager.this.startCompoundEdit();
			}

			@Override
			protected void setTrackChanges(final boolean track) {
				ChangeManager.this.setTrackChanges(track);
			}

			@Override
			protected void endCompoundEdit(final String label) {
				ChangeManager.this.endCompoundEdit(label);
			}

			@Override
			protected void cancelCompoundEdit() {
				ChangeManager.this.cancelCompoundEdit();
			}
		};
		fAuthorManagerListener = new AuthorManager.Listener() {
			@Override
			public void authorAdded(final AuthorInfo author) {
			}

			@Override
			public void authorRemoved(final AuthorInfo author) {
			}

			@Override
			public void authorChanged(final AuthorInfo author) {
				// update settings
				if (!fChangeDisplaySettings.getEnabledHighlights().contains(ChangeHighlightType.INLINE)) {
					return;
				}
				InlineColorMode mode = fChangeDisplaySettings.getInlineColorMode();
				if (!(mode == InlineColorMode.AUTHOR_COLOR || mode == InlineColorMode.AUTHOR_COLOR_BG)) {
					return;
				}
				// author changed color -> update style filter
				if (!fChangeDisplaySettings.getDisabledAuthors().contains(author.getID())) {
					// Changes by disabled authors are not drawn, so their colour does not affect
					// the text.
					updateStyleFilter();
				}
			}

			@Override
			public void currentAuthorChanged(final AuthorInfo author) {
				// update settings
				fEditor.setAuthor(author.getID());
				scheduleChangeScan();
				updateStyleFilter();
			}
		};
		// initialize state
		addListener(fHighlighter);
		// The actions must exist before the update calls below, which set their state.
		initActions();
		fEditor.setAuthor(fAuthorManager.getCurrentAuthor());
		fEditor.setRevisionID(fRevisionManager.getCurrentRevisionID());
		fRevisionManager.addListener(fRevisionManagerListener);
		fAuthorManager.addListener(fAuthorManagerListener);
		updateChangesActions();
		updateMarkClearChangedActions(fEditor.getSelection());
		updateAcceptRejectChangeActions();
	}

	private void initActions() {
		// Revision Modes

		fShowChangesAction = new Action(fI18n.format(Messages.CHANGES_SHOW_CHANGES), IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// Show-only mode always switches tracking off, and track-only mode always switches
				// showing off. Only the combined action turns both on.
				boolean check = isChecked();
				setShowChanges(check);
				// change tracking state can not be True at the same time
				setTrackChanges(false);
			}
		};

		fTrackChangesAction = new Action(fI18n.format(Messages.CHANGES_TRACK_CHANGES), IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				final boolean check = isChecked();
				setShowChanges(false);
				setTrackChanges(check);
			}
		};

		fTrackAndShowChangesAction = new Action(fI18n.format(Messages.CHANGES_TRACK_AND_SHOW_CHANGES), IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				final boolean check = isChecked();
				setShowChanges(check);
				setTrackChanges(check);
			}
		};

		// Change display/hover window modes

		fShowChangeHoverWindowAction = new Action(fI18n.format(Messages.CHANGES_SHOW_CHANGE_HOVER_WINDOW), IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				final boolean check = isChecked();
				setShowChangeHoverWindow(check);
			}
		};

		// Navigate through changes

		fPreviousChangeAction = new IconAction(fI18n.format(Messages.CHANGES_PREVIOUS_CHANGE), "go previous") {
			@Override
			public void run() {
				// The search starts from the selection end so that a change that is already
				// selected is skipped by getPreviousChange.
				selectPreviousChange(fEditor.getSelection().getEnd());
			}
		};
		// Previous uses the same keys as next plus MOD2.
		fPreviousChangeAction.setAccelerator(SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'k');

		fNextChangeAction = new IconAction(fI18n.format(Messages.CHANGES_NEXT_CHANGE), "go next") {
			@Override
			public void run() {
				// The search starts from the selection start so that a change that is already
				// selected is skipped by getNextChange.
				selectNextChange(fEditor.getSelection().getStart());
			}
		};
		fNextChangeAction.setAccelerator(SWT.MOD1 | SWT.MOD3 | 'k');

		// Accept/Reject Changes

		fAcceptChangeAction = new ApplyChangeAction(fI18n.format(Messages.CHANGES_ACCEPT_CHANGE), "dialog confirm") {
			@Override
			public void run() {
				// accepting works on TextSelection or current change
				TextSelection selection = fEditor.getSelection();
				int oldLength = fDocument.getTextLength();
				if (!selection.isEmpty()) {
					acceptChanges(selection, getText());
				} else {
					acceptChange(fCurrentChange, getText());
				}
				// The old document length was captured before the change was applied, so the
				// selection can be shifted by the difference.
				adjustSelection(selection, oldLength);
			}
		};
		fAcceptChangeAction.setAccelerator(SWT.MOD1 | SWT.MOD3 | 'a');

		fRejectChangeAction = new ApplyChangeAction(fI18n.format(Messages.CHANGES_REJECT_CHANGE), "edit delete") {
			@Override
			public void run() {
				// rejecting works on the current selection or current change
				TextSelection selection = fEditor.getSelection();
				int oldLength = fDocument.getTextLength();
				if (!selection.isEmpty()) {
					rejectChanges(selection, getText());
				} else {
					rejectChange(fCurrentChange, getText());
				}
				adjustSelection(selection, oldLength);
			}
		};
		fRejectChangeAction.setAccelerator(SWT.MOD1 | SWT.MOD3 | 'r');

		// The selection is taken directly from fCurrentChange after a forced scan. The scan
		// resolves the current change from the caret, so a non-null value means the caret now
		// touches a remaining visible change.
		fAcceptChangeAndNextAction = new IconAction(fI18n.format(Messages.CHANGES_ACCEPT_CHANGE_AND_NEXT), "confirm and next") {
			@Override
			public void run() {
				// accepting works on the current change
				fAcceptChangeAction.run();
				// ensure that change is collected
				collectChangesIfNecessary();
				// select the next change
				if (fCurrentChange == null) {
					// nothing selected
					// -> we accepted the last change or all selected changes
					// -> just seek the next change
					fNextChangeAction.run();
				} else {
					// select the next change manually
					// this prevents the problem when changes are scanned asynchronously 
					// and the current change doesn't change immediately
					selectChange(fCurrentChange);
				}
			}
		};
		fAcceptChangeAndNextAction.setAccelerator(SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'a');

		fRejectChangeAndNextAction = new IconAction(fI18n.format(Messages.CHANGES_REJECT_CHANGE_AND_NEXT), "delete and next") {
			@Override
			public void run() {
				// rejecting works on the current change
				fRejectChangeAction.run();
				// ensure that change is collected
				collectChangesIfNecessary();
				// select the next change
				if (fCurrentChange == null) {
					// nothing selected
					// -> we rejected the last change or all selected changes
					// -> just seek the next change
					fNextChangeAction.run();
				} else {
					// select the next change manually
					// this prevents the problem when changes are scanned asynchronously 
					// and the current change doesn't change immediately
					selectChange(fCurrentChange);
				}
			}
		};
		fRejectChangeAndNextAction.setAccelerator(SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'r');

		fAcceptAllChangesAction = new Action(fI18n.format(Messages.CHANGES_ACCEPT_ALL_VISIBLE_CHANGES)) {
			@Override
			public void run() {
				acceptAllChanges();
			}
		};

		fRejectAllChangesAction = new Action(fI18n.format(Messages.CHANGES_REJECT_ALL_VISIBLE_CHANGES)) {
			@Override
			public void run() {
				rejectAllChanges();
			}
		};

		// Create / Clear Modifications

		fMarkChangedAction = new IconAction(fI18n.format(Messages.CHANGES_MARK_AS_CHANGED), "format text highlight") {
			@Override
			public void run() {
				markChanged(fEditor.getSelection());
			}
		};

		fClearChangedAction = new IconAction(fI18n.format(Messages.CHANGES_MARK_AS_UNCHANGED), "edit clear") {
			@Override
			public void run() {
				clearChanged(fEditor.getSelection());
			}
		};

		fAddCommentAction = new IconAction(fI18n.format(Messages.CHANGES_INSERT_COMMENT), "notes") {
			@Override
			public void run() {
				// The comment is inserted at the selection end. The timestamp from the change info
				// is used for both creation and modification, so they match the change record.
				// This action is enabled only while tracking.
				int offset = fEditor.getSelection().getEnd();
				AnnotationTextObject object = new AnnotationTextObject("comment");
				TextChangeInfo changeInfo = TextEditor.generateTextChangeInfo(fAuthorManager.getCurrentAuthor(),
						fRevisionManager.getCurrentRevisionID(), fChangeDisplaySettings.getRecordTimestamps()).setType(
						TextChangeInfo.Type.COMMENT);
				// set additional information about the comment
				object.setAuthor(changeInfo.getAuthor());
				object.setCreationTime(changeInfo.getTimeStamp());
				object.setModificationTime(changeInfo.getTimeStamp());
				fDocument.insert(offset, object, changeInfo);
			}
		};

		fSimplifyChangesAction = new Action(fI18n.format(Messages.CHANGES_SIMPLIFY_CHANGES)) {
			@Override
			public void run() {
				// startCompoundEdit and endCompoundEdit do nothing here. Subclasses use them to
				// group the edits into a single undo step.
				startCompoundEdit();
				simplifyChanges(fEditor.getSelection());
				endCompoundEdit(getText());
			}
		};

		fClearTimeStampsAction = new Action(fI18n.format(Messages.CHANGES_CLEAR_TIMESTAMPS)) {
			@Override
			public void run() {
				startCompoundEdit();
				clearTimeStamps(fEditor.getSelection());
				endCompoundEdit(getText());
			}
		};

		fQuitTrackingAction = new IconAction(fI18n.format(Messages.CHANGES_QUIT_TRACKING), "quit") {
			@Override
			public void run() {
				quitTrackingChanges();
			}
		};
		ToolTipUtils.appendShortcutsToToolTips(fPreviousChangeAction, fNextChangeAction, fAcceptChangeAction, fRejectChangeAction,
				fAcceptChangeAndNextAction, fRejectChangeAndNextAction);
	}

	public void dispose() {
		// Listeners added in the constructor are removed here, so this manager stops reacting to
		// the document, the editor and the settings.
		fRevisionsMenuManager.dispose();
		fDocument.removeDocumentListener(fDocumentListener);
		fEditor.removeSelectionListener(fSelectionListener);
		fChangeDisplaySettings.removeListener(fHighlighter);
		fRevisionManager.removeListener(fRevisionManagerListener);
		fAuthorManager.removeListener(fAuthorManagerListener);
		removeListener(fHighlighter);
	}

	// Listeners managment

	public void addListener(final Listener listener) {
		fListeners.addListener(listener);
	}

	public void removeListener(final Listener listener) {
		fListeners.removeListener(listener);
	}

	// General Information

	public int getChangeCount() {
		return fChanges.size();
	}

	public TextChange getChangeAt(final int index) {
		return fChanges.get(index);
	}

	public TextChange getCurrentChange() {
		return fCurrentChange;
	}

	public int indexOf(final TextChange textChange) {
		return fChanges.indexOf(textChange);
	}

	public TextChangeInfo getCurrentChangeInfo() {
		if (fCurrentChange != null) {
			return fCurrentChange.getTextChangeInfo();
		}
		return null;
	}

	private boolean setCurrentChange(final TextChange change) {
		// References are compared. It returns true only when the current change actually changed,
		// and only then are listeners notified.
		if (fCurrentChange == change) {
			return false;
		}
		fCurrentChange = change;
		updateAcceptRejectChangeActions();
		notifyCurrentChangeChanged();
		return true;
	}

	public int getSelectedChangesCount() {
		return fSelectedChangesCount;
	}

	// Navigation

	public TextChange selectPreviousChange(final int offset) {
		TextSelection selection = getPreviousChange(offset, false);
		if (selection != null) {
			// change selected
			fEditor.setSelection(selection, true);
		} else {
			// no previous change
			if (offset < fDocument.getTextLength()) {
				// offer to search from the end of the document
				MessageDialog dialog = new MessageDialog(fEditor.getControl().getShell(),
						fI18n.format(Messages.CHANGES_NO_CHANGE_FOUND_TITLE), null,
						fI18n.format(Messages.CHANGES_NO_CHANGES_UNTIL_START), MessageDialog.QUESTION, new String[] {
								Messages.CHANGES_SEARCH_FROM_DOC_END,
								com.obrivik.ui.swt.Messages.GENERAL_CANCEL }, 0);
				// Button 0 starts the wrapped search. Any other result, including closing the
				// dialog, cancels.
				if (dialog.open() != 0) {
					// cancelled
					return fCurrentChange;
				}
				// search
				selection = getPreviousChange(fDocument.getTextLength(), true);
			}
			// This point is reached only with the wrapped search result, or with null when the
			// offset was already at the document end and no wrap was offered.
			if (selection != null) {
				fEditor.setSelection(selection, true);
			} else {
				new MessageDialog(fEditor.getControl().getShell(), fI18n.format(Messages.CHANGES_NO_CHANGE_FOUND_TITLE), null,
						fI18n.format(Messages.CHANGES_NO_CHANGE_FOUND_MESSAGE), MessageDialog.INFORMATION,
						new String[] { com.obrivik.ui.swt.Messages.GENERAL_OK }, 0).open();
				return fCurrentChange;
			}
		}
		return fCurrentChange;
	}

	public TextChange selectNextChange(final int offset) {
		// The return value is the current change as updated by the selection listener. While a
		// scan is pending, it can still be the previous change.
		TextSelection selection = getNextChange(offset, false);
		if (selection != null) {
			// change selected
			fEditor.setSelection(selection, true);
		} else {
			// no next change
			if (offset > 0) {
				// offer to search from the beginning of the document
				MessageDialog dialog = new MessageDialog(fEditor.getControl().getShell(),
						fI18n.format(Messages.CHANGES_NO_CHANGE_FOUND_TITLE), null,
						fI18n.format(Messages.CHANGES_NO_CHANGES_UNTIL_END), MessageDialog.QUESTION, new String[] {
								Messages.CHANGES_SEARCH_FROM_DOC_START,
								com.obrivik.ui.swt.Messages.GENERAL_CANCEL }, 0);
				// Button 0 starts the search from the start. Any other result, including closing
				// the dialog, cancels.
				if (dialog.open() != 0) {
					// cancelled
					return fCurrentChange;
				}
				// search
				selection = getNextChange(0, true);
			}
			if (selection != null) {
				fEditor.setSelection(selection, true);
			} else {
				new MessageDialog(fEditor.getControl().getShell(), fI18n.format(Messages.CHANGES_NO_CHANGE_FOUND_TITLE), null,
						fI18n.format(Messages.CHANGES_NO_CHANGE_FOUND_MESSAGE), MessageDialog.INFORMATION,
						new String[] { com.obrivik.ui.swt.Messages.GENERAL_OK }, 0).open();
				return fCurrentChange;
			}
		}
		return fCurrentChange;
	}

	private void selectChange(final TextChange change) {
		fEditor.setSelection(new TextSelection(change.getStart(), change.getEnd()), true);
	}

	private TextSelection getPreviousChange(final int offset, boolean atEnd) {
		final TextChangeList changes = fDocument.getTextChanges(0, offset, false);
		for (int i = changes.countChanges() - 1; i >= 0; --i) {
			final TextChange change = changes.changeAt(i);
			if (!showTextChange(change.getTextChangeInfo())) {
				continue;
			}
			// Only the first visible change may be skipped. If it still reaches the offset, as a
			// selected change ending there does, the next one back is returned. For a selected
			// change [10,15) and offset 15, [10,15) is skipped. With atEnd true, the last visible
			// change is returned directly.
			if (atEnd || change.getEnd() < offset) {
				return new TextSelection(change.getStart(), change.getEnd());
			}
			atEnd = true;
		}
		return null;
	}

	private TextSelection getNextChange(final int offset, boolean atBeginning) {
		for (final TextChange change : fDocument.getTextChanges(offset, fDocument.getTextLength() - offset, false)) {
			if (!showTextChange(change.getTextChangeInfo())) {
				continue;
			}
			// The first visible change that starts at or before the offset is the one under the
			// selection start, so it is skipped. With atBeginning true, as in the search from the
			// document start, the first visible change is returned.
			if (!atBeginning && change.getStart() <= offset) {
				atBeginning = true;
				continue;
			}
			return new TextSelection(change.getStart(), change.getEnd());
		}
		return null;
	}

	// Setters and Getters for Display Flags

	public void setShowChangeHoverWindow(final boolean show) {
		fShowChangeHoverWindowAction.setChecked(show);
	}

	public boolean getShowChangeHoverWindow() {
		// The hover window is shown only while changes are shown, whatever the check box says.
		return getShowChanges() && fShowChangeHoverWindowAction.isChecked();
	}

	// Change Collecting

	public void scheduleChangeScan() {
		// already in Queue?
		if (fChangeScanScheduled) {
			return;
		}
		// Edits arriving within 25 ms share one scan. The flag is cleared only in collectChanges,
		// so later calls are ignored until the scan has run. This must run on the UI thread,
		// because Display.getCurrent() is null on any other thread.
		fChangeScanScheduled = true;
		// scan changes in 25 ms
		Display.getCurrent().timerExec(25, new Runnable() {
			@Override
			public void run() {
				collectChangesIfNecessary();
			}
		});
	}

	private void collectChangesIfNecessary() {
		// This lets readers force a pending scan right away. The timer runnable then finds the
		// flag cleared and does nothing.
		if (fChangeScanScheduled) {
			collectChanges();
		}
	}

	private void collectChanges() {
		// The flag is cleared first, so calls made during the scan, such as from paint, do not run
		// it twice.
		fChangeScanScheduled = false;
		// The old infos are captured before fChanges is replaced, so listeners can tell whether
		// only offsets moved (true) or the infos themselves differ.
		final List<TextChangeInfo> oldInfos = getTextChangeInfos();
		final List<TextChange> newChanges = new ArrayList<TextChange>();
		final TextChangeList changes = fDocument.getTextChanges();
		for (final TextChange change : changes) {
			if (showTextChange(change.getTextChangeInfo())) {
				newChanges.add(change);
			}
		}
		// nothing changed
		if (fChanges.equals(newChanges)) {
			return;
		}
		// visible changes changed
		fChanges.clear();
		fChanges.addAll(newChanges);
		notifyChangesUpdated(oldInfos.equals(getTextChangeInfos()));
		updateChangesActions();
		// When the list is unchanged, the method returns above without resolving the current
		// change again. Only a new list resets it from the caret.
		TextChange current = changeAtOffset(fEditor.getSelection().getCaret());
		setCurrentChange(current);
	}

	private List<TextChangeInfo> getTextChangeInfos() {
		final List<TextChangeInfo> infos = new ArrayList<TextChangeInfo>(fChanges.size());
		for (final TextChange change : fChanges) {
			infos.add(change.getTextChangeInfo());
		}
		return infos;
	}

	private TextChange changeAtOffset(final int offset) {
		int length = fDocument.getTextLength();
		TextChange change = null;
		// The character at the caret is checked first. If it has no change, the character just
		// before the caret is used, so a caret right behind a change still selects it. For a
		// change at [5,8) and caret 8, the change at 7 is found. At offset 0, only the first check
		// applies. At the document length, only the second applies.
		if (offset >= 0 && offset < length) {
			// change at caret
			change = fDocument.textChangeAt(offset);
		}
		if (change == null && offset - 1 >= 0 && offset - 1 < length) {
			// change before caret
			change = fDocument.textChangeAt(offset - 1);
		}
		return change;
	}

	@Override
	protected void adoptEnabledAndShow() {
		PagedText pagedText = null;
		if (fEditor instanceof PagedTextEditor) {
			pagedText = ((PagedTextEditor) fEditor).getControl();
		}
		if (pagedText != null) {
			pagedText.lockViewState();
		}
		// refresh highlighter state, so it detects all changes
		final boolean showChanges = getShowChanges();
		// The highlighter is toggled before listeners are notified.
		// ChangesHighlighter.showingChangesChanged redraws only when its paint listener exists,
		// and setEnabled is what installs or removes that listener.
		fHighlighter.setEnabled(showChanges);
		if (pagedText != null) {
			pagedText.unlockViewState();
		}
		// While changes are hidden, showTextChange rejects every info, so fChanges stays empty
		// until showing resumes.
		notifyShowChangesChanged(showChanges);
		if (!showChanges) {
			// hide all changes (will happen when PagedTextControl is notified) so destroy changes
			// list and current change, too
			if (fChanges.size() > 0) {
				// clear changes list
				fChanges.clear();
				// Listeners are notified only when there was something to clear.
				notifyChangesUpdated(false);
				// clear current change
				setCurrentChange(null);
			}
		} else {
			// show all changes
			// (will happen when PagedTextControl is notified) so (re-)collect changes
			scheduleChangeScan();
		}
		updateChangesActions();
	}

	@Override
	protected void adoptEnabledAndTrack() {
		final boolean trackChanges = getTrackChanges();
		if (trackChanges) {
			// The current revision is ensured before tracking starts, so tracked edits always
			// carry a revision ID.
			ensureCurrentRevision();
		}
		// forward setting to the editor
		fEditor.setTrackChanges(trackChanges);
		// update actions
		updateMarkClearChangedActions(fEditor.getSelection());
		updateChangesActions();
		notifyTrackChangesChanged(trackChanges);
	}

	public void setRecordTimestamps(final boolean mode) {
		fEditor.setRecordChangeTimestamps(mode);
	}

	private void ensureCurrentRevision() {
		// An empty ID means that no revision is current. The same convention appears in
		// currentRevisionChanged.
		if (fRevisionManager.getCurrentRevisionID().length() > 0) {
			return;
		}
		final List<RevisionInfo> revisions = fRevisionManager.getRevisions();
		RevisionInfo current;
		if (revisions.size() > 0) {
			// pick the first
			Logger.getLogger(getClass()).info("Using first as current revision");
			current = revisions.get(0);
		} else {
			// create new default revision
			Logger.getLogger(getClass()).info("Needed to create current revision");
			current = fRevisionManager.createRevision();
		}
		// Whichever revision is chosen becomes current, so when none exist one is always created.
		fRevisionManager.setCurrentRevision(current);
	}

	@Override
	protected void ensureRevision(final String id) {
		// avoid redundant update of style filter
		try {
			// The flag is reset in finally, so an exception cannot leave style filter updates
			// suppressed.
			fDoNotUpdateStyleFilter = true;
			super.ensureRevision(id);
		} finally {
			fDoNotUpdateStyleFilter = false;
		}
	}

	@Override
	protected void ensureAuthor(final String id) {
		// avoid redundant update of style filter
		try {
			fDoNotUpdateStyleFilter = true;
			super.ensureAuthor(id);
		} finally {
			fDoNotUpdateStyleFilter = false;
		}
	}

	@Override
	public boolean showTextChange(final TextChangeInfo info) {
		// A null info, or changes not being shown, always hides the change.
		if (info == null || !getShowChanges()) {
			return false;
		}
		// Author and revision are ensured for every info before any filtering, including changes
		// that end up hidden.
		ensureAuthor(info.getAuthor());
		ensureRevision(info.getRevisionID());
		// is this change visible?
		if (fChangeDisplaySettings.getShowRevisionsMode() == ShowRevisionsMode.CURRENT_REVISION
				&& !fRevisionManager.getCurrentRevisionID().equals(info.getRevisionID())) {
			// In CURRENT_REVISION mode, changes from any other revision are hidden. Changes by
			// disabled authors are hidden in every mode.
			return false;
		}
		if (fChangeDisplaySettings.isDisabledAuthor(info.getAuthor())) {
			return false;
		}
		return true;
	}

	public boolean showTextChangesInline() {
		return fChangeDisplaySettings.getEnabledHighlights().contains(ChangeHighlightType.INLINE);
	}

	// Actions

	public final Action getShowChangesAction() {
		return fShowChangesAction;
	}

	public final Action getTrackChangesAction() {
		return fTrackChangesAction;
	}

	public final Action getTrackAndShowChangesAction() {
		return fTrackAndShowChangesAction;
	}

	public final Action getPreviousChangeAction() {
		return fPreviousChangeAction;
	}

	public final Action getNextChangeAction() {
		return fNextChangeAction;
	}

	public final Action getAcceptChangeAction() {
		return fAcceptChangeAction;
	}

	public final Action getRejectChangeAction() {
		return fRejectChangeAction;
	}

	public final Action getAcceptChangeAndNextAction() {
		return fAcceptChangeAndNextAction;
	}

	public final Action getRejectChangeAndNextAction() {
		return fRejectChangeAndNextAction;
	}

	public final Action getAcceptAllChangesAction() {
		return fAcceptAllChangesAction;
	}

	public final Action getRejectAllChangesAction() {
		return fRejectAllChangesAction;
	}

	public final Action getMarkChangedAction() {
		return fMarkChangedAction;
	}

	public final Action getClearChangedAction() {
		return fClearChangedAction;
	}

	public final Action getAddCommentAction() {
		return fAddCommentAction;
	}

	public final Action getSimplifyChangesAction() {
		return fSimplifyChangesAction;
	}

	public final Action getClearTimeStampsAction() {
		return fClearTimeStampsAction;
	}

	public final Action getQuitTrackingAction() {
		return fQuitTrackingAction;
	}

	// Change Application

	/**
	 * Accepts all changes in the document as one compound edit.
	 */
	public void acceptAllChangesInDocument() {
		try {
			startCompoundEdit();
			final TextChangeList changes = fDocument.getTextChanges();
			// The loop runs back to front so each replacement only shifts text after offsets not
			// yet visited. For changes at [2,4) and [10,12), handling [10,12) first leaves [2,4)
			// untouched. Every change in the document is accepted here, not only the visible ones.
			for (int i = changes.countChanges() - 1; i >= 0; --i) {
				acceptChange(changes.changeAt(i));
			}
		} finally {
			endCompoundEdit(Messages.CHANGES_ACCEPT_ALL_CHANGES);
		}
	};

	/** Accepts all visible changes in document, part of an undoable action. */
	public final void acceptAllChanges() {
		acceptChanges(new TextSelection(0, fDocument.getTextLength()), fAcceptAllChangesAction.getText());
	}

	/** Rejects all changes in the document as one compound edit. */
	public void rejectAllChangesInDocument() {
		try {
			startCompoundEdit();
			rejectChangesRecursive(fDocument);
		} finally {
			endCompoundEdit(Messages.CHANGES_REJECT_ALL_CHANGES);
		}
	};

	/** Rejects all visible changes in document, part of an undoable action. */
	public final void rejectAllChanges() {
		rejectChanges(new TextSelection(0, fDocument.getTextLength()), fRejectAllChangesAction.getText());
	}

	/** Checks if a Change is selected */
	private static boolean isSelectedChange(final TextSelection selection, final TextChange change) {
		// This is an overlap test on half-open ranges, so touching does not count. A selection
		// [5,10) and a change [10,12) do not overlap. A change [8,12) overlaps [5,10).
		return change.getStart() < selection.getEnd() && change.getEnd() > selection.getStart();
	}

	/**
	 * Accepts changes present in the given selection, part of an undoable action.
	 */
	public final void acceptChanges(final TextSelection selection, final String label) {
		try {
			startCompoundEdit();
			// Only visible changes are considered. Hidden changes inside the selection stay as
			// they are.
			List<TextChange> copiedChanges = new ArrayList<TextChange>(fChanges);
			// The loop iterates a copy of fChanges, because collectChanges clears and refills the
			// field. It walks backwards so that replacing a later change leaves the offsets of the
			// earlier changes valid.
			for (int i = copiedChanges.size() - 1; i >= 0; --i) {
				final TextChange textChange = copiedChanges.get(i);
				if (isSelectedChange(selection, textChange)) {
					acceptChange(textChange);
				}
			}
		} finally {
			endCompoundEdit(label);
		}
	}

	/** Rejects all changes present in the given selection, part of an undoable action. */
	public final void rejectChanges(final TextSelection selection, final String label) {
		try {
			startCompoundEdit();
			List<TextChange> copiedChanges = new ArrayList<TextChange>(fChanges);
			for (int i = copiedChanges.size() - 1; i >= 0; --i) {
				final TextChange textChange = copiedChanges.get(i);
				if (isSelectedChange(selection, textChange)) {
					rejectChange(textChange);
				}
			}
		} finally {
			endCompoundEdit(label);
		}
	}

	/** Accepts the given change, part of an undoable action. */
	public final void acceptChange(final TextChange change, final String label) {
		try {
			startCompoundEdit();
			acceptChange(change);
		} finally {
			endCompoundEdit(label);
		}
	}

	private void acceptChange(final TextChange change) {
		acceptChange(fDocument, change);
	}

	/**
	 * Accepts a change in the given document. The paragraph style following the change is kept.
	 */
	public static void acceptChange(final Document document, final TextChange change) {
		if (change == null) {
			return;
		}
		final int start = change.getStart();
		final int length = change.getLength();
		// The copy covers only the changed range, and the result replaces that range.
		Document newStuff = document.getDocument(start, length);
		// remove RemovedTextObjects
		TextObjectList objects = newStuff.getTextObjects();
		// RemovedText objects are dropped back to front so the offsets of the objects not yet
		// visited stay valid. Accepting a change keeps inserted text and discards what was
		// deleted.
		for (int i = objects.countObjects() - 1; i >= 0; --i) {
			TextObject obj = objects.objectAt(i);
			if (obj instanceof RemovedText) {
				newStuff.remove(objects.offsetAt(i), 1);
			}
		}
		// store paragraph style following the change
		ParagraphStyle nextAttributes = null;
		// The style of the paragraph that follows the change is captured before the replace,
		// because replacing a range that spans a paragraph break can alter it. When the change
		// ends at the document end there is no following paragraph, and nothing is restored.
		if (change.getEnd() < document.getTextLength()) {
			nextAttributes = document.getParagraphStyleAtOffset(change.getEnd());
		}
		// replace old stuff with new stuff
		document.replace(start, length, newStuff, TextChangeInfo.NULL);
		// restore the following paragraph style if it was changed
		if (nextAttributes != null) {
			// The new end equals the start plus the length after the RemovedText objects are
			// dropped. For a change at [20,30) that loses 4 such objects, the paragraph at offset
			// 26 is checked.
			final int endOffset = start + newStuff.getTextLength();
			int nextPara = document.paragraphIndexForOffset(endOffset);
			if (!nextAttributes.equals(document.paragraphAt(nextPara).getParagraphStyle())) {
				document.setParagraphStyle(nextPara, nextAttributes);
			}
		}
	}

	/** Rejects the given change, part of an undoable action. */
	public final void rejectChange(final TextChange change, final String label) {
		try {
			startCompoundEdit();
			rejectChange(change);
		} finally {
			endCompoundEdit(label);
		}
	}

	/** May be overridden to implement undo restore. */
	protected void rejectChange(final TextChange change) {
		rejectChange(fDocument, change);
	}

	/**
	 * Rejects all changes, including changes inside of deleted parts, in the given document. Any changes in the document are changed permanently to
	 * maintain consistency.
	 */
	public static void rejectChangesRecursive(final Document document) {
		// The loop runs back to front for the same offset reason as accepting. A REMOVE change can
		// hold deleted text that carries its own changes, so that text is rejected recursively
		// before it is put back.
		final TextChangeList changes = document.getTextChanges();
		for (int i = changes.countChanges() - 1; i >= 0; --i) {
			final TextChange change = changes.changeAt(i);
			final TextChangeInfo changeInfo = change.getTextChangeInfo();
			if (TextChangeInfo.Type.REMOVE.equals(changeInfo.getType())) {
				// this change contains a formerly deleted part, so restore it
				final Document newStuff = getReplacementPartForRejectedChange(document, change.getStart(), change.getLength(),
						change.getTextChangeInfo());
				// maybe there are more changes in the document, reject them, too
				rejectChangesRecursive(newStuff);
				// TextChangeInfo.NULL keeps the replacement itself from being recorded as a new
				// change.
				document.replace(change.getStart(), change.getLength(), newStuff, TextChangeInfo.NULL);
			} else {
				// any other change than a deletion can't contain nested changes, just remove it
				rejectChange(document, change);
			}
		}
	}

	/**
	 * Rejects the given change in the given document.
	 */
	public static final void rejectChange(final Document document, final TextChange change) {
		// A null change is ignored, so an empty current change makes reject a no-op. acceptChange
		// behaves the same way.
		if (change == null) {
			return;
		}
		rejectChangedPart(document, change.getStart(), change.getLength(), change.getTextChangeInfo());
	}

	/** Removes the changed part and restores a formerly removed part. */
	protected static void rejectChangedPart(final Document document, final int start, final int length, final TextChangeInfo info) {
		final Document newStuff = getReplacementPartForRejectedChange(document, start, length, info);
		document.replace(start, length, newStuff, TextChangeInfo.NULL);
	}

	// calculates the replacement part for the given parameters
	private static Document getReplacementPartForRejectedChange(final Document document, final int start, final int length, final TextChangeInfo info) {
		Document newStuff = document.getDocument(start, length);
		// Inserted text and comments are dropped entirely when rejected.
		if (TextChangeInfo.Type.INSERT.equals(info.getType()) || TextChangeInfo.Type.COMMENT.equals(info.getType())) {
			// no longer contained
			newStuff.remove(0, length);
		} else if (TextChangeInfo.Type.REMOVE.equals(info.getType())) {
			// restore removed text
			final TextObjectList objects = newStuff.getTextObjects();
			for (int i = objects.countObjects() - 1; i >= 0; --i) {
				TextObject object = objects.objectAt(i);
				// Only DefaultRemovedText is expanded back into its removed text. Any other object
				// at that position stays as it is.
				if (object instanceof DefaultRemovedText) {
					RemovedText removedText = (RemovedText) object;
					newStuff.replace(objects.offsetAt(i), 1, removedText.getRemovedText(null));
				}
			}
		} else {
			// remove change regardless of content
			newStuff.setTextChanges(0, length, TextChangeList.EMPTY_LIST);
		}
		// For any other type, such as MARK or NONE, the text is kept and only the change markup
		// over it is cleared.
		return newStuff;
	}

	private void markChanged(final TextSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return;
		}
		MutableTextChangeList changes = new MutableTextChangeList();
		// The revision is ensured first, so the MARK carries a revision ID even when tracking was
		// never turned on.
		ensureCurrentRevision();
		changes.setChange(
				0,
				selection.getLength(),
				TextEditor.generateTextChangeInfo(fAuthorManager.getCurrentAuthor(), fRevisionManager.getCurrentRevisionID(),
						fChangeDisplaySettings.getRecordTimestamps()).setType(TextChangeInfo.Type.MARK));
		// The change list is built with offsets relative to 0 and the selection length, then
		// applied at the selection start.
		fDocument.setTextChanges(selection.getStart(), selection.getLength(), changes);
	}

	private void clearChanged(final TextSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return;
		}
		// Only the change markup is removed. The text itself stays.
		fDocument.setTextChanges(selection.getStart(), selection.getLength(), TextChangeList.EMPTY_LIST);
	}

	private void simplifyChanges(TextSelection selection) {
		// An empty selection means the whole document. The same rule applies in clearTimeStamps.
		if (selection.isEmpty()) {
			selection = new TextSelection(0, fDocument.getTextLength());
		}
		int superfluousRemoveds = 0;
		// iterate backwards
		for (int i = fChanges.size() - 1; i >= 0; --i) {
			final TextChange change = fChanges.get(i);
			// Only changes lying completely inside the selection are handled.
			if (change.getStart() < selection.getStart() || change.getEnd() > selection.getEnd()) {
				// outside of selection
				continue;
			}
			if (change.getTextChangeInfo().getType() == TextChangeInfo.Type.REMOVE) {
				// check characters
				for (int c = change.getEnd() - 1; c >= change.getStart(); --c) {
					TextObject object = fDocument.textObjectAt(c);
					boolean superfluous = true;
					// A character of a REMOVE change is kept only if it is a RemovedText that
					// still holds text. Every other character is deleted. The loop walks back to
					// front so the offsets still to be visited stay valid.
					if (object instanceof RemovedText && ((RemovedText) object).getTextLength(null) > 0) {
						superfluous = false;
					}
					if (superfluous) {
						fDocument.remove(c, 1);
						++superfluousRemoveds;
					}
				}
			}
		}
		// Edits that made no change are not counted here, so the second count is always 0.
		informSimplifications(superfluousRemoveds, 0);
	}

	private void informSimplifications(final int superfluousRemoveds, final int noChangeEdits) {
		// The message is posted asynchronously, so it appears after the caller has ended the
		// compound edit.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				StringBuilder message = new StringBuilder();
				if (superfluousRemoveds == 0 && noChangeEdits == 0) {
					message.append(fI18n.format(Messages.CHANGES_SIMPLIFIED_NOTHING));
				}
				if (superfluousRemoveds > 0) {
					// "%Number%" in the localized text is replaced by the count, for example 3.
					String number = fI18n.format(Messages.CHANGES_SIMPLIFIED_SUPERFLUOUS_REMOVEDS).replace("%Number%",
							Integer.toString(superfluousRemoveds));
					message.append(number);
				}
				if (noChangeEdits > 0) {
					String number = fI18n.format(Messages.CHANGES_SIMPLIFIED_NO_CHANGE_EDITS).replace("%Number%",
							Integer.toString(noChangeEdits));
					if (message.length() > 0) {
						message.append("\n\n");
					}
					message.append(number);
				}
				MessageBox msgBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
				msgBox.setText(Messages.CHANGES_SIMPLIFY_CHANGES);
				msgBox.setMessage(message.toString());
				msgBox.open();
			}
		});
	}

	private void clearTimeStamps(TextSelection selection) {
		if (selection.isEmpty()) {
			selection = new TextSelection(0, fDocument.getTextLength());
		}
		for (int i = fChanges.size() - 1; i >= 0; --i) {
			final TextChange change = fChanges.get(i);
			if (change.getStart() < selection.getStart() || change.getEnd() > selection.getEnd()) {
				// outside of selection
				continue;
			}
			// get existing info and test for timestamp
			final TextChangeInfo oldInfo = change.getTextChangeInfo();
			// A timestamp of 0 or less means none was recorded, so there is nothing to clear.
			if (oldInfo.getTimeStamp() <= 0) {
				continue;
			}
			final TextChangeInfo newInfo = oldInfo.setTimeStamp(0);
			final MutableTextChangeList textChangeList = new MutableTextChangeList();
			// The change is rewritten over its full length with the new info. Its type, author and
			// revision stay as they were.
			textChangeList.setChange(0, change.getLength(), newInfo);
			fDocument.setTextChanges(change.getStart(), change.getLength(), textChangeList);
		}
	}

	public boolean documentHasChanges() {
		return fDocument.getTextChanges().countChanges() > 0;
	}

	public void quitTrackingChanges() {
		if (documentHasChanges()) {
			// ask what to do with the changes
			QuitTrackingDialog dialog = new QuitTrackingDialog(fI18n, Display.getCurrent().getActiveShell());
			// Cancelling leaves tracking and display unchanged.
			if (dialog.open() != Window.OK) {
				return;
			}
			// apply selected operation
			switch (dialog.getQuitOption()) {
				case ACCEPT_ALL_CHANGES:
					acceptAllChangesInDocument();
					break;
				case REJECT_ALL_CHANGES:
					rejectAllChangesInDocument();
					break;
			}
		}
		// Any quit option other than accepting or rejecting all leaves the changes in the
		// document. Tracking and display are switched off in either case.
		setTrackChanges(false);
		setShowChanges(false);
	}

	// GENERAL HELPER FUNCTIONS

	/**
	 * Returns the color to use for the given color depending on the color selection mode. If the author or revision color of the given change info
	 * cannot be found, the given default color will be returned.
	 * 
	 * @param info
	 *          The change info to get the color for.
	 * @param defaultColor
	 *          The color to return if author or revision cannot be found.
	 * @return The appropriate color, either the color from the given change info given by author or revision, or the given default color.
	 */
	public Color getHighlightColor(final TextChangeInfo info, Color defaultColor) {
		// The default colour doubles as the result. It is returned unchanged for other modes, or
		// when the author or revision lookup falls back to it.
		switch (fChangeDisplaySettings.getInlineColorMode()) {
			case AUTHOR_COLOR:
			case AUTHOR_COLOR_BG:
				defaultColor = getAuthorColor(info.getAuthor(), defaultColor);
				break;
			case REVISION_COLOR:
			case REVISION_COLOR_BG:
				defaultColor = getRevisionColor(info.getRevisionID(), defaultColor);
				break;
			default:
				break;
		}
		return defaultColor;
	}

	public TextChangeContext getChangeContext() {
		return new TextChangeContext();
	}

	public String getStringForChangeInfo(final int options) {
		// A pending scan is forced first so the description matches the current text.
		collectChangesIfNecessary();

		return getStringForChangeInfo(getCurrentChangeInfo(), options, fI18n);
	}

	/**
	 * Return a String describing a change. The type, author, date and revision of the change will be displayed, if the corresponding options are set.
	 */
	public String getStringForChangeInfo(final TextChangeInfo changeInfo, final int options, I18n i18n) {
		String string = "";

		if (changeInfo == null) {
			return string;
		}

		// TYPE takes precedence over SHORT_TYPE. When AUTHOR is also set, the "by" wording is
		// used, followed by a space and then the name.
		if ((options & TYPE) != 0) {
			if ((options & AUTHOR) != 0) {
				switch (changeInfo.getType()) {
					case INSERT:
						string += Messages.CHANGES_INSERTED_BY;
						break;
					case REMOVE:
						string += Messages.CHANGES_REMOVED_BY;
						break;
					case COMMENT:
						string += Messages.CHANGES_COMMENTED_BY;
						break;
					case MARK:
					case NONE:
						string += Messages.CHANGES_CHANGED_BY;
						break;
					default:
						break;
				}

				string += " ";
			} else {
				switch (changeInfo.getType()) {
					case INSERT:
						string += Messages.CHANGES_INSERTED;
						break;
					case REMOVE:
						string += Messages.CHANGES_REMOVED;
						break;
					case COMMENT:
						string += Messages.CHANGES_COMMENTED;
						break;
					case MARK:
					case NONE:
						string += Messages.CHANGES_CHANGED;
						break;
					default:
						break;
				}
			}
		} else if ((options & SHORT_TYPE) != 0) {
			// The short form has no trailing space: an insert by an author reads "+" followed by
			// the name. MARK counts as an insert, and comments get no sign.
			switch (changeInfo.getType()) {
				case INSERT:
				case MARK:
					string += "+";
					break;
				case REMOVE:
					string += "-";
					break;
				case COMMENT:
				case NONE:
				default:
					break;
			}
		}

		if ((options & AUTHOR) != 0) {
			AuthorInfo author = fAuthorManager.findAuthor(changeInfo.getAuthor());
			if (author != null) {
				string += author.getName();
			} else {
				// When the author is not known, the raw author ID is shown instead of a name.
				string += changeInfo.getAuthor();
			}
		}

		// A date is added only when a timestamp was recorded, and it is separated by a space only
		// when text precedes it.
		if ((options & DATE) != 0 && changeInfo.getTimeStamp() > 0) {
			if (string.length() > 0) {
				string += " ";
			}
			string += DateUtils.toStringRelative(new Date(changeInfo.getTimeStamp()), i18n);
		}

		// The revision is added only when the change has a revision ID.
		if ((options & REVISION) != 0 && changeInfo.getRevisionID().length() > 0) {
			if (string.length() > 0) {
				string += " ";
			}
			string += Messages.CHANGES_REVISION;
			string += " " + changeInfo.getRevisionID();
		}

		return string;
	}

	/** Returns a string describing the contents of the current change. */
	public String getStringForChangeContents(final TextChangeContext context) {
		return getStringForChangeContents(Integer.MAX_VALUE, true, context);
	}

	/** Returns a string describing the contents of the current change. */
	public String getStringForChangeContents(final int maxLength, final boolean singleLine, final TextChangeContext context) {
		collectChangesIfNecessary();
		return getStringForChangeContents(fDocument, fCurrentChange, maxLength, singleLine, context);
	}

	/**
	 * Returns a string describing the given change. The text of removed parts of the change will also be included. A single-line version will
	 * contain '\u00b6' instead of '\n'; '\u21b5' is always shown instead of '\u2028'.
	 * 
	 * @return Returns a String. Guaranteed to return a non-<code>null</code> String.
	 */
	public static String getStringForChangeContents(final Document document, final TextChange change, final boolean singleLine,
			final TextChangeContext context) {
		return getStringForChangeContents(document, change, Integer.MAX_VALUE, singleLine, context);
	}

	/**
	 * Returns a string describing the given change. The text of removed parts of the change will also be included. A single-line version will
	 * contain '\u00b6' instead of '\n'; '\u21b5' is always shown instead of '\u2028'.
	 * 
	 * @return Returns a String. Guaranteed to return a non-<code>null</code> String.
	 */
	public static String getStringForChangeContents(final Document document, final TextChange change, final int maxLength,
			final boolean singleLine, final TextChangeContext context) {
		if (change == null || document == null) {
			return "";
		}
		// check that the change is still valid
		if (document.getTextLength() < change.getEnd()
				|| !change.getTextChangeInfo().equals(document.textChangeInfoAt(change.getStart()))) {
			// A change taken before later edits may be stale. If the document is now shorter than
			// its end, or the info at its start differs, nothing is described.
			return "";
		}
		boolean removedTextInInfo = false;
		String letter = "";
		int letterLength = 0;
		// A single-character change can be an object. Its own text is shown instead, and the full
		// text length is kept in letterLength for the ellipsis check.
		if (change.getLength() == 1) {
			// try to identify RemovedTextObjects
			TextObject object = document.textObjectAt(change.getStart());
			if (object instanceof RemovedText) {
				RemovedText replacedText = (RemovedText) object;
				letterLength = replacedText.getTextLength(context);
				// For maxLength 10 and removed text of 25 characters, the first 10 are shown, and
				// an ellipsis follows because 25 exceeds 10.
				letter = replacedText.getText(0, Math.min(maxLength, letterLength), context);
				removedTextInInfo = true;
			} else if (object instanceof AnnotationTextObject) {
				AnnotationTextObject annotationTextObject = (AnnotationTextObject) object;
				letterLength = annotationTextObject.getText().length();
				letter = annotationTextObject.getText().substring(0, Math.min(maxLength, letterLength));
				removedTextInInfo = true;
			} else if (object instanceof Footnote) {
				Footnote footnote = (Footnote) object;
				letterLength = footnote.getDocument().getTextLength();
				letter = footnote.getDocument().getText(0, Math.min(maxLength, letterLength));
				removedTextInInfo = true;
			}
		}
		if (!removedTextInInfo) {
			// if change was a grouping, we would have to look for all removed parts, too
			letterLength = Math.min(change.getEnd(), document.getTextLength()) - change.getStart();
			// The range is clamped to the document length.
			letter += document.getText(change.getStart(), Math.min(maxLength, letterLength));
		}
		// display object replacement character as '#' and LS as return symbols
		letter = letter.replace('\uFFFC', '#').replace('\u2028', '\u21b5');
		// In multi-line form, the pilcrow is added in front of each line break, which is kept. In
		// single-line form, the pilcrow replaces the break.
		if (singleLine) {
			letter = letter.replace("\n", "\u00b6");
		} else {
			letter = letter.replace("\n", "\u00b6\n");
		}
		// appendEllipsis
		if (letterLength > maxLength) {
			letter += '\u2026';
		}
		// return the string
		if (letter.length() == 0) {
			// An empty change is shown as "?", and whitespace-only text is wrapped in quotes so it
			// stays visible.
			return "?";// signal empty string
		} else if (letter.trim().length() == 0) {
			return "'" + letter + "'";
		}
		return letter;
	}

	private void updateStyleFilter() {
		if (fDoNotUpdateStyleFilter) {
			return;
		}
		// notify for all paragraphs to repaint all text
		CharacterStyleFilter filter = fEditor.getCharacterStyleFilter();
		// A change event is fired for all paragraphs from 0 to countParagraphs, so the whole text
		// is restyled. Editors whose filter is not an AbstractCharacterStyleFilter are not
		// refreshed.
		if (filter instanceof AbstractCharacterStyleFilter) {
			PagedText pagedText = null;
			if (fEditor instanceof PagedTextEditor) {
				pagedText = ((PagedTextEditor) fEditor).getControl();
			}
			if (pagedText != null) {
				pagedText.lockViewState();
			}
			((AbstractCharacterStyleFilter) filter).fireCharacterStyleFilterChangeEvent(0, fDocument.countParagraphs());
			if (pagedText != null) {
				pagedText.unlockViewState();
			}
		}
	}

	// MENU FUNCTIONS

	public void fillChangesMenu(final MenuManager menu) {
		// The menu is rebuilt on every call, so removing the old items first keeps them from
		// piling up. The authors submenu is also built fresh each time.
		menu.removeAll();
		addRevisionModeActions(menu);
		menu.add(new Separator());
		final MenuManager authorMenu = new MenuManager(fI18n.format(Messages.CHANGES_AUTHOR));
		updateAuthorsMenu(authorMenu);
		menu.add(authorMenu);
		menu.add(fRevisionsMenuManager);
		menu.add(new Separator());
		menu.add(getPreviousChangeAction());
		menu.add(getNextChangeAction());
		menu.add(new Separator());
		menu.add(getAcceptChangeAction());
		menu.add(getRejectChangeAction());
		fillChangesMenuCommon(menu);
	}

	/** Fill the gear menu which is available as a drop down menu for all layouts. */
	public void fillGearMenu(final ContributionManager menu) {
		menu.removeAll();
		addRevisionModeActions(menu);
		menu.add(new Separator());
		menu.add(fRevisionsMenuManager);
		menu.add(new Separator());
		menu.add(new Action(fI18n.format(Messages.CHANGES_CONFIGURE_CHANGE_DISPLAY_ACTION)) {
			@Override
			public void run() {
				configureChangesDisplay();
			}
		});
		menu.add(fShowChangeHoverWindowAction);
		fillChangesMenuCommon(menu);
	}

	protected void addRevisionModeActions(final ContributionManager menu) {
		menu.add(getTrackAndShowChangesAction());
		menu.add(getTrackChangesAction());
		menu.add(getShowChangesAction());
	}

	protected void addAcceptRejectActions(final ContributionManager menu) {
		menu.add(getAcceptAllChangesAction());
		menu.add(getRejectAllChangesAction());
	}

	protected void addUtilityActions(final ContributionManager menu) {
		menu.add(getClearTimeStampsAction());
	}

	protected void addCreateChangeActions(final ContributionManager menu) {
		menu.add(getMarkChangedAction());
		menu.add(getClearChangedAction());
	}

	protected void fillChangesMenuCommon(final ContributionManager menu) {
		menu.add(new Separator());
		addAcceptRejectActions(menu);
		menu.add(new Separator());
		addUtilityActions(menu);
		menu.add(new Separator());
		addCreateChangeActions(menu);
		menu.add(new Separator());
		menu.add(getQuitTrackingAction());
	}

	public void updateAuthorsMenu(final MenuManager authorsMenu) {
		authorsMenu.removeAll();
		// fill authors menu
		for (final AuthorInfo author : fAuthorManager.getAuthors()) {
			Action action = new Action(author.getName(), IAction.AS_RADIO_BUTTON) {
				@Override
				public void run() {
					fAuthorManager.setCurrentAuthor(author);
				}
			};
			authorsMenu.add(action);
			action.setChecked(author.getID().equals(fAuthorManager.getCurrentAuthor()));
		}
	}

	public void controlAttached() {
		// This is called when a control becomes available, because update() cannot install line
		// marks while the paged text editor has no control.
		fHighlighter.update();
	}

	public final Document getDocument() {
		return fDocument;
	}

	public final TextEditor getEditor() {
		return fEditor;
	}

	// COMPOUND EDIT HANDLING

	/**
	 * Start a compound edit. Subclasses may use individual startCompoundEdit / endCompoundEdit pairs or collect pending changes and apply them always
	 * as an undoable compound edit.
	 */
	protected void startCompoundEdit() {
	}

	/**
	 * Adds a new undo object to this compound edit with the given title. Any following startCompoundEdit will start a new undoable compound edit, but
	 * does not touch the current one.
	 */
	protected void endCompoundEdit(final String label) {
	}

	/** Called to revoke any pending change. */
	protected void cancelCompoundEdit() {
	}

	private void configureChangesDisplay() {
		// The whole dialog runs inside one compound edit, including a revision that may be created
		// by ensureCurrentRevision. OK commits it, and any other result revokes it.
		startCompoundEdit();
		ensureCurrentRevision();
		ChangesConfigDialog dialog = new ChangesConfigDialog(fI18n, fEditor.getControl().getShell(), fRevisionManager, fAuthorManager,
				fChangeDisplaySettings);
		dialog.setPage(ChangesConfigDialog.Page.DISPLAY_SETTINGS);
		if (dialog.open() == Window.OK) {
			endCompoundEdit(Messages.CHANGES_MANAGE_REVISIONS_TITLE);
		} else {
			cancelCompoundEdit();
		}
	}

	// ACTION STATES UPDATING

	/** Set the enabled and checked state of changes-menu items. */
	private void updateChangesActions() {
		final boolean trackChanges = getTrackChanges();
		final boolean showChanges = getShowChanges();
		// Navigation and bulk actions need visible changes, so they are all disabled while changes
		// are hidden.
		final boolean hasChanges = showChanges && fChanges.size() > 0;
		// update revision mode actions
		fTrackAndShowChangesAction.setChecked(trackChanges && showChanges);
		// At most one of the three mode check boxes is checked, and none is when both tracking and
		// showing are off.
		fTrackChangesAction.setChecked(trackChanges && !showChanges);
		fShowChangesAction.setChecked(showChanges && !trackChanges);
		// update dependent actions
		fPreviousChangeAction.setEnabled(hasChanges);
		fNextChangeAction.setEnabled(hasChanges);
		fAcceptAllChangesAction.setEnabled(hasChanges);
		fRejectAllChangesAction.setEnabled(hasChanges);
		fSimplifyChangesAction.setEnabled(hasChanges);
		fClearTimeStampsAction.setEnabled(hasChanges);
		fAddCommentAction.setEnabled(trackChanges);
		// Quitting is offered as long as either mode is on.
		fQuitTrackingAction.setEnabled(trackChanges || showChanges);
	}

	/** Set the enabled state for the accept/reject change actions. */
	private void updateAcceptRejectChangeActions() {
		TextSelection selection = fEditor.getSelection();
		int countChanges = 0;
		// With a selection, every visible change overlapping it counts. Without one, only the
		// current change counts.
		if (!selection.isEmpty()) {
			// accept/reject selection
			for (TextChange change : fChanges) {
				if (isSelectedChange(selection, change)) {
					++countChanges;
				}
			}
		} else if (fCurrentChange != null) {
			// accept/reject current change
			countChanges = 1;
		}
		// adapt names
		fAcceptChangeAction.setEnabled(countChanges > 0);
		fRejectChangeAction.setEnabled(countChanges > 0);
		String[] labels;
		String acceptTitle;
		String rejectTitle;
		// For zero or one change, the labels come from the current change. For more, the plural
		// label carries the count, for example "%Number%" replaced by 4.
		if (countChanges <= 1) {
			labels = new String[2];
			getAcceptRejectLabels(fCurrentChange, labels);
			acceptTitle = labels[0];
			rejectTitle = labels[1];
		} else {
			String numberOfChanges = Integer.toString(countChanges);
			acceptTitle = fI18n.format(Messages.CHANGES_ACCEPT_CHANGES).replace("%Number%", numberOfChanges);
			rejectTitle = fI18n.format(Messages.CHANGES_REJECT_CHANGES).replace("%Number%", numberOfChanges);
		}
		fAcceptChangeAction.setText(acceptTitle);
		fRejectChangeAction.setText(rejectTitle);
		ToolTipUtils.appendShortcutsToToolTips(fAcceptChangeAction, fRejectChangeAction);
		// adjust _AndNext actions
		fAcceptChangeAndNextAction.setEnabled(countChanges == 1);
		// The "and next" actions need exactly one change, because they select whatever lies after
		// it.
		fRejectChangeAndNextAction.setEnabled(countChanges == 1);
		// Listeners are notified only when the count actually changes.
		if (fSelectedChangesCount != countChanges) {
			fSelectedChangesCount = countChanges;
			notifySelectedChangesChanged();
		}
	}

	/**
	 * Returns the appropriate labels for accepting and rejecting changes. Default is "Accept Change" and "Reject Change".
	 */
	public void getAcceptRejectLabels(final TextChange change, final String[] labels) {
		labels[0] = fI18n.format(Messages.CHANGES_ACCEPT_CHANGE);
		labels[1] = fI18n.format(Messages.CHANGES_REJECT_CHANGE);
		// test change type
		if (change == null || !change.isType(TextChangeInfo.Type.REMOVE)) {
			// Labels must have room for two entries. Only REMOVE changes can receive the
			// complex-change labels.
			return;
		}
		// check for a complex removal
		try {
			// If the object at the change start is not a RemovedText, the cast throws. The
			// exception is caught below and logged, and the default labels stay.
			RemovedText removedText = (RemovedText) fDocument.textObjectAt(change.getStart());
			if (removedText != null && removedText.isComplex() && complexRemovesAreEffective()) {
				labels[0] = fI18n.format(Messages.CHANGES_ACCEPT_COMPLEX_CHANGE);
				labels[1] = fI18n.format(Messages.CHANGES_REJECT_COMPLEX_CHANGE);
			}
		} catch (Exception e) {
			// change invalid
			Logger.getLogger(ChangeManager.class).warn("Current change invalid.", e);
		}
	}

	/** Override as appropriate **/
	protected boolean complexRemovesAreEffective() {
		// This returns false here, so the complex labels appear only in subclasses that override
		// it.
		return false;
	}

	/** Set the enabled state of the mark changes actions. */
	private void updateMarkClearChangedActions(final TextSelection selection) {
		// Marking and clearing need a non-empty selection, and changes must be shown.
		boolean enabled = !selection.isEmpty();
		boolean showChanges = getShowChanges();
		// Mark as changed actions
		fMarkChangedAction.setEnabled(enabled && showChanges);
		fClearChangedAction.setEnabled(enabled && showChanges);
	}

	// NOTIFICATIONS

	private void notifyTrackChangesChanged(final boolean trackChanges) {
		for (Listener listener : fListeners) {
			listener.trackingChangesChanged(trackChanges);
		}
	}

	private void notifyChangesUpdated(final boolean textChangeInfosIdentical) {
		for (Listener listener : fListeners) {
			listener.changesUpdated(textChangeInfosIdentical);
		}
	}

	private void notifyShowChangesChanged(final boolean showChanges) {
		for (Listener listener : fListeners) {
			listener.showingChangesChanged(showChanges);
		}
	}

	private void notifyCurrentChangeChanged() {
		for (Listener listener : fListeners) {
			listener.currentChangeChanged(fCurrentChange);
		}
	}

	private void notifySelectedChangesChanged() {
		for (Listener listener : fListeners) {
			listener.selectedChangesChanged();
		}
	}

	private void notifyRevisionsChanged() {
		for (Listener listener : fListeners) {
			listener.revisionsChanged();
		}
	}

	// OTHER

	/**
	 * Common superclass for actions that change the current selection. Make sure to call adjustSelection(...) after applying a change to the current
	 * selection.
	 */
	private class ApplyChangeAction extends IconAction {

		public ApplyChangeAction(final String text, final String iconName) {
			super(text, iconName);
		}

		/** Shifts the end of the old selection by the change of the document length and selects it. */
		protected final void adjustSelection(final TextSelection oldSelection, final int oldLength) {
			int addLength = fDocument.getTextLength() - oldLength;
			final TextSelection newSelection;
			// The end moves by the change in document length. For a selection [10,30) where
			// accepting dropped 5 characters, the new selection is [10,25). An empty selection
			// moves its caret by the same amount.
			if (!oldSelection.isEmpty()) {
				newSelection = new TextSelection(oldSelection.getStart(), oldSelection.getEnd() + addLength);
			} else {
				newSelection = new TextSelection(oldSelection.getStart() + addLength);
			}
			Logger.getLogger(getClass()).debug("document changed by " + addLength + " old: " + oldSelection + " new: " + newSelection);
			fEditor.setSelection(newSelection, true);
		}
	};

	// CHANGES PAINTER FOR PAGED TEXT EDITORS

	/**
	 * Highlights changes inline through a style filter and with line marks in the margin of paged text editors.
	 */
	public static class ChangesHighlighter implements Listener, ChangeDisplaySettings.Listener {

		private final ChangeManager fChangeManager;

		private final TextEditor fEditor;

		private final ChangeDisplaySettings fChangeDisplaySettings;

		/** Current state. */
		private boolean fEnabled;

		/** Style filter to decorate style of text characters. */
		private final ChangesStyleFilter fChangesStyleFilter;

		private ChangesPaintListener fPaintListener;

		public ChangesHighlighter(final ChangeManager changeManager, final TextEditor editor, final ChangeDisplaySettings displaySettings) {
			fChangeManager = changeManager;
			fEditor = editor;
			fChangeDisplaySettings = displaySettings;
			fChangesStyleFilter = new ChangesStyleFilter(fChangeManager, fChangeDisplaySettings);
		}

		// ChangeManager.Listener

		@Override
		public void trackingChangesChanged(final boolean tracking) {
			// do nothing
		}

		@Override
		public void showingChangesChanged(final boolean showing) {
			redrawControl();
		}

		@Override
		public void changesUpdated(final boolean textChangeInfosIdentical) {
			redrawControl();
		}

		@Override
		public void currentChangeChanged(final TextChange change) {
			// do nothing
		}

		@Override
		public void selectedChangesChanged() {
			// do nothing
		}

		@Override
		public void revisionsChanged() {
			// do nothing
		}

		// ChangeDisplaySettings.Listener

		@Override
		public void highlightsChanged(final ChangeDisplaySettings displaySettings) {
			update();
		}

		@Override
		public void inlineColorModeChanged(final ChangeDisplaySettings displaySettings) {
			InlineColorMode colorMode = displaySettings.getInlineColorMode();
			fChangesStyleFilter.setInlineColorMode(colorMode);
			fChangeManager.updateStyleFilter();
		}

		@Override
		public void underlineTextChanged(final ChangeDisplaySettings displaySettings) {
			fChangesStyleFilter.setUnderlineText(displaySettings.getUnderlineText());
			fChangeManager.updateStyleFilter();
		}

		@Override
		public void disabledAuthorsChanged(final ChangeDisplaySettings displaySettings) {
			fChangeManager.scheduleChangeScan();
			fChangeManager.updateStyleFilter();
		}

		@Override
		public void showRevisionsModeChanged(final ChangeDisplaySettings displaySettings) {
			fChangeManager.scheduleChangeScan();
			fChangeManager.updateStyleFilter();
		}

		@Override
		public void recordTimestampsChanged(final ChangeDisplaySettings displaySettings) {
			fChangeManager.setRecordTimestamps(displaySettings.getRecordTimestamps());
		}

		/** Updates style filter and paint listener state according to enabled flag, change modes and current paged text control. */
		public void setEnabled(final boolean enabled) {
			// Setting the same state again does nothing, so repeated calls cause no redraw.
			if (enabled == fEnabled) {
				return;// nothing to update
			}
			fEnabled = enabled;
			update();
		}

		public void marginCharactersChanged() {
			redrawControl();
		}

		private void update() {
			// modify style filter state
			EnumSet<ChangeHighlightType> modes = fChangeDisplaySettings.getEnabledHighlights();
			if (fEnabled && modes.contains(ChangeHighlightType.INLINE)) {
				CharacterStyleFilter filter = fEditor.getCharacterStyleFilter();
				// Inline highlighting is applied only through a ChainedCharacterStyleFilter. With
				// any other filter, no inline highlighting appears.
				if (filter instanceof ChainedCharacterStyleFilter) {
					ChainedCharacterStyleFilter chainedFilter = (ChainedCharacterStyleFilter) filter;
					// chained style filter available, add the subfilter
					if (!chainedFilter.containsSubFilter(fChangesStyleFilter)) {
						chainedFilter.addSubFilter(fChangesStyleFilter);
						fChangeManager.updateStyleFilter();
					}
				}
			} else {
				CharacterStyleFilter filter = fEditor.getCharacterStyleFilter();
				if (filter instanceof ChainedCharacterStyleFilter) {
					final ChainedCharacterStyleFilter chainedFilter = ((ChainedCharacterStyleFilter) filter);
					if (chainedFilter.containsSubFilter(fChangesStyleFilter)) {
						chainedFilter.removeSubFilter(fChangesStyleFilter);
						fChangeManager.updateStyleFilter();
					}
				}
			}
			// modify paint listener state
			if (!(fEditor instanceof PagedTextEditor)) {
				// Line marks exist only for paged text editors that already have a control
				// attached.
				return;
			}
			PagedText pagedText = ((PagedTextEditor) fEditor).getControl();
			if (pagedText == null) {
				return;// not attached to paged text
			}
			if (fEnabled && modes.contains(ChangeHighlightType.LINE_MARK)) {
				if (fPaintListener == null) {
					// add paint listener
					fPaintListener = new ChangesPaintListener(fChangeManager, pagedText);
					pagedText.addPaintListener(fPaintListener);
					// This redraw works only because fPaintListener was assigned just above;
					// redrawControl returns early without it.
					redrawControl();
				}
			} else {
				if (fPaintListener != null) {
					// remove paint listener
					pagedText.removePaintListener(fPaintListener);
					// repaint so the line marks get removed
					redrawControl();
					// This is cleared only after redrawControl, because redrawControl does nothing
					// while fPaintListener is null and the old marks would stay on screen.
					fPaintListener = null;
				}
			}
		}

		public void redrawControl() {
			if (fPaintListener == null) {
				return;
			}
			Control control = fEditor.getControl();
			if (control == null || control.isDisposed()) {
				return;
			}
			Rectangle boundsToRedraw = control.getBounds();
			int markPosition = fPaintListener.getMarkPosition();
			// Only the strip from the mark column to the right edge is redrawn. For a width of 800
			// and a mark at 700, that is x 700 with width 100.
			boundsToRedraw.x = markPosition;
			boundsToRedraw.width -= markPosition;
			control.redraw(boundsToRedraw.x, 0, boundsToRedraw.width, boundsToRedraw.height, false);
		}

	}

	private static class ChangesPaintListener implements PaintListener {

		private final ChangeManager fChangeManager;

		private final PagedText fPagedText;

		public ChangesPaintListener(final ChangeManager changeManager, final PagedText pagedText) {
			fChangeManager = changeManager;
			fPagedText = pagedText;
		}

		public int getMarkPosition() {
			// just check first page, others should be the same
			return getMarkPosition(0);
		}

		private int getMarkPosition(final int pageIndex) {
			// draw marks 20 scaled units left of the right page border
			final Rectangle pageBounds = fPagedText.getPageBounds(0);
			// The marks are placed 20 units left of the page's right edge, scaled to the view. For
			// a page at x 50 with width 600 and a scale of 1.5, the mark is at 620.
			return pageBounds.x + pageBounds.width - (int) (20.0 * fPagedText.getScaleX());
		}

		// PaintListener

		@Override
		public void paintControl(final PaintEvent e) {
			// initial tests to filter if there is work for us
			if (e.x + e.width < getMarkPosition()) {
				// redrawing outside the page bounds
				return;
			}
			// A paint area ending left of the mark column cannot show marks, and an empty text has
			// none.
			if (fPagedText.getCharCount() == 0) {
				return;
			}
			// A scan may still be pending when a paint arrives, so changes are collected
			// synchronously here so the marks match the text. The highlighter is detached during
			// the scan because changesUpdated would call redrawControl and trigger another paint
			// from inside this one.
			if (fChangeManager.fChangeScanScheduled) {
				// remove listener to prevent recursive loop
				fChangeManager.removeListener(fChangeManager.fHighlighter);
				fChangeManager.collectChanges();
				fChangeManager.addListener(fChangeManager.fHighlighter);
			}
			// we have something to do...
			final Rectangle df = fPagedText.getClientArea();
			// The offset at the top-left corner is the first one visible. Changes ending before it
			// are skipped.
			final int minOffset = fPagedText.getOffsetAtLocation(new Point(0, 0));
			final org.eclipse.swt.graphics.Color oldBackground = e.gc.getBackground();
			final org.eclipse.swt.graphics.Color oldForeground = e.gc.getForeground();
			e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
			if (e.gc.getAdvanced()) {
				e.gc.setAlpha(255);
			}
			// paint
			Map<Integer, String> lineMarks = new HashMap<Integer, String>();
			for (int j = 0; j < fChangeManager.getChangeCount(); ++j) {
				final TextChange change = fChangeManager.getChangeAt(j);
				if (change.getEnd() < minOffset) {
					// previous change, continue with next
					continue;
				}
				// stop if beyond the client area
				if (fPagedText.getTextBounds(change.getStart(), change.getStart() + 1).y > df.y + df.height) {
					// Changes are in document order, so the first change starting below the client
					// area ends the loop.
					break;
				}
				// Each line collects the distinct margin characters of every change touching it.
				// The map is keyed by line start offset, so a character never repeats on one line.
				String markLabel = fChangeManager.getMarginCharacter(change.getTextChangeInfo().getRevisionID());
				int lastValidLine = -1;
				// search bounds
				for (int offset = change.getStart(); offset < change.getEnd(); offset = fPagedText.getOffsetAtLine(lastValidLine + 1)) {
					final int startLine = fPagedText.getLineAtOffset(offset);
					lastValidLine = startLine;
					int[] offsets = fPagedText.getLineOffsets(startLine);
					// for each line
					for (int lineNumber = 0; lineNumber < offsets.length - 1; ++lineNumber) {
						int lineStart = offsets[lineNumber];
						int lineEnd = offsets[lineNumber + 1];
						if (lineStart > change.getEnd()) {
							// next line is behind change
							break;
						}
						if (lineEnd < change.getStart()) {
							// next line is in front of change
							continue;
						}
						String marks = lineMarks.get(offsets[lineNumber]);
						if (marks == null) {
							marks = markLabel;
						} else if (marks.indexOf(markLabel) < 0) {
							marks += markLabel;
						}
						lineMarks.put(offsets[lineNumber], marks);
					}
					// The walk stops at the last line, so the offset of a line after it is never
					// requested.
					if (startLine + 1 >= fPagedText.getLineCount()) {
						break;
					}
				}
			}
			// paint all line marks
			paintLineMarks(lineMarks, e.gc);
			// restore colors
			e.gc.setBackground(oldBackground);
			e.gc.setForeground(oldForeground);
		}

		private void paintLineMarks(final Map<Integer, String> lineMarks, final GC gc) {
			for (Integer offset : lineMarks.keySet()) {
				Rectangle bounds = fPagedText.getTextBounds(offset, offset);
				int markPosition = getMarkPosition(fPagedText.getPageIndexForOffset(offset));
				// font
				Font oldFont = gc.getFont();
				// A disposed GC font cannot provide font data, so the system font is used instead.
				if (oldFont.isDisposed()) {
					oldFont = Display.getCurrent().getSystemFont();
				}
				FontData fontData = oldFont.getFontData()[0];
				// The mark font is two thirds of the line height. A 18 px line gives 12.
				fontData.setHeight((bounds.height * 2) / 3);
				Font font = new Font(gc.getDevice(), fontData);
				gc.setFont(font);
				gc.drawString(lineMarks.get(offset), markPosition, bounds.y);
				gc.setFont(oldFont);
				// The created font holds a system resource and is disposed after each mark. The
				// font that was restored to the GC is left alone.
				if (font != oldFont) {
					font.dispose();
				}
			}
		}

	}

	/**
	 * Listener for ChangeManager.
	 */
	public interface Listener {

		public void trackingChangesChanged(boolean trackChanges);

		public void showingChangesChanged(boolean showChanges);

		/**
		 * The flag is true when the infos of the visible changes equal the previous ones, for
		 * example when only offsets shifted.
		 */
		public void changesUpdated(boolean textChangeInfosIdentical);

		public void currentChangeChanged(TextChange currentChange);

		public void selectedChangesChanged();

		public void revisionsChanged();

	}

}
