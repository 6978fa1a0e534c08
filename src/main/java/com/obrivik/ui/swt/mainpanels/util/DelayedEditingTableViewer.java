package com.obrivik.ui.swt.mainpanels.util;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * This table viewer does not start an edit immediately if the user clicks onto
 * an already selected cell. Instead, if the user does not double click on the
 * cell the edit starts after a short specifiable time interval. That prevents
 * accidentally starting an edit while the user is clicking on a cell quickly
 * (though it can still happen...)
 */
public class DelayedEditingTableViewer extends TableViewer {

	private final int fEditDelay;

	public DelayedEditingTableViewer(Table table) {
		// The default edit delay is 400 milliseconds.
		this(table, 400);
	}

	public DelayedEditingTableViewer(Table table, int editDelay) {
		super(table);
		fEditDelay = editDelay;
	}

	/**
	 * super is not called, so the mouse tracker below is the only thing that starts edits, and
	 * only on a Table.
	 */
	protected void hookEditingSupport(Control control) {
		// support mouse clicks to initiate editing except for the double click
		// which initiates opening an item.
		if (control instanceof Table) {
			installMouseListener((Table) control);
		}
	}

	/**
	 * Subclasses return false so a double click cancels the pending edit and suppresses the edit
	 * on the following mouse up.
	 */
	protected boolean editOnDoubleClick() {
		// By default a double click does not cancel a scheduled edit.
		return true;
	}

	private void installMouseListener(Table table) {
		MouseTracker tracker = new MouseTracker();
		table.addMouseListener(tracker);
		table.addMouseMoveListener(tracker);
	}

	class EditRunnable implements Runnable {
		private final Object fObjectToEdit;
		private boolean fCanceled;

		public EditRunnable(Object objectToEdit) {
			fObjectToEdit = objectToEdit;
			fCanceled = false;
		}

		public void run() {
			// A cancelled edit may still fire from the display timer. This check turns it into a
			// no-op, as it does for a disposed table.
			if (!fCanceled && !isDisposed()) {
				editElement(fObjectToEdit, 0);
			}
		}

		public void cancel() {
			fCanceled = true;
		}

		public Object getObjectToEdit() {
			return fObjectToEdit;
		}

		private boolean isDisposed() {
			Table table = getTable();
			return table != null && table.isDisposed();
		}
	}

	class MouseTracker implements MouseListener, MouseMoveListener {
		/**
		 * True only when the item under the pointer was part of the selection at the last check,
		 * which is made before a click changes the selection.
		 */
		private boolean fEditOnMouseUp = false;
		private Object fHoverElement = null;

		private EditRunnable fScheduledEdit;

		public void mouseMove(MouseEvent e) {
			// track the object on which the mouse rolls over.
			checkElementUnderMouse(e);
		}

		public void mouseDoubleClick(MouseEvent e) {
			if (!editOnDoubleClick()) {
				scheduleEdit(null);

				// don't edit on the following mouse up.
				fEditOnMouseUp = false;
			}
		}

		public void mouseDown(MouseEvent e) {
			// this doesn't matter - editing happens on mouse up instead.
		}

		/**
		 * A first click selects the item, so the else branch cancels and re-checks. A later click
		 * on the now-selected item then schedules the edit.
		 */
		public void mouseUp(MouseEvent e) {
			// We only start edit on mouseUp if
			// 1) the user initially clicked down on an item which was
			// already selected.
			// 2) we are still on the same item when we mouse up.
			// 3) the user didn't double click to open the item
			if (fEditOnMouseUp && fHoverElement != null) {
				scheduleEdit(fHoverElement);
			} else {
				// Whenever we select a new item, we will flag that
				// we are not ready for editing.
				scheduleEdit(null);

				// we probably clicked onto a new item. Re-check the element
				// and cell under the cursor position.
				checkElementUnderMouse(e);
			}
		}

		private void checkElementUnderMouse(MouseEvent e) {
			// track the object above which we mouse down. Flag if we
			// may want to start editing.
			final Table table = getTable();
			if (table == null) {
				return;
			}

			TableItem item = table.getItem(new Point(e.x, e.y));
			if (item != null) {
				fHoverElement = item.getData();
			} else {
				fHoverElement = null;
			}
			// Reset before re-evaluating, so a missing or unselected item never leaves a stale
			// flag.
			fEditOnMouseUp = false;

			// Check for selected item.
			ISelection s = getSelection();

			// start editing the text cell only on mouse up if the mouse cursor
			// is on an item which is currently selected.
			if (s instanceof IStructuredSelection) {
				fEditOnMouseUp = ((IStructuredSelection) s).toList().contains(
						fHoverElement);
			}

			// Flag in the table if we are editing or not
			if (fEditOnMouseUp && fHoverElement != null) {
				table.setCursor(table.getDisplay().getSystemCursor(
						SWT.CURSOR_UPARROW));
			} else {
				table.setCursor(null);
			}
		}

		/**
		 * The same object as the pending edit (compared by identity) keeps the existing timer. Any
		 * other value cancels it, and null only cancels.
		 */
		private void scheduleEdit(Object objectToEdit) {
			if (fScheduledEdit != null) {
				// is it the same object that we are scheduled for? Then there
				// is nothing to do here...
				if (fScheduledEdit.getObjectToEdit() == objectToEdit) {
					return;
				}

				// otherwise cancel the edit...
				fScheduledEdit.cancel();
			}

			if (objectToEdit != null) {
				fScheduledEdit = new EditRunnable(objectToEdit);
				// A delay of 0 runs the edit synchronously within the mouse-up handling.
				if (fEditDelay == 0) {
					fScheduledEdit.run();
				} else {
					getTable().getDisplay().timerExec(fEditDelay,
							fScheduledEdit);
				}
			} else {
				fScheduledEdit = null;
			}
		}
	}
}
