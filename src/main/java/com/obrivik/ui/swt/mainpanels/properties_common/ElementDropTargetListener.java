package com.obrivik.ui.swt.mainpanels.properties_common;

import com.obrivik.edit.ImportElementsManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.util.DragAndDropController;
import com.obrivik.ui.swt.mainpanels.util.ScriptElementListView;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;

/**
 * This class handles completing acceptable drag & drop operations onto an
 * elements panel by updating the document with the new positioning of the
 * dropped element.
 *
 * @see DragAndDropController
 */
class ElementDropTargetListener extends DropTargetAdapter {
	private static final Logger sLogger = Logger.getLogger(ElementDropTargetListener.class);

	/**
	 * dragOver sets the mode and drop reads it; REJECT makes drop refuse the operation.
	 */
	private enum DropMode {
		INSERT_BEFORE,
		INSERT_AFTER,
		INSERT_CHILD,
		REJECT
	};

	private final I18n fI18n;
	private final ElementPropertiesPanel fPanel;
	private final ScriptDocument fDocument;
	private final ScriptElementListView fListView;
	private DropMode fDropMode;




	/**
	 * Constructs and initializes the drop target listener.
	 *
	 * @param panel     Panel that this listener operates on.
	 * @param document  Document to execute drag & drop actions on.
	 */
	ElementDropTargetListener(ElementPropertiesPanel panel,
			ScriptDocument document) {
		fI18n = panel.getI18n();
		fPanel = panel;
		fDocument = document;
		fListView = panel.getScriptElementListView();
		// Starts as REJECT so a drop that arrives without a preceding dragOver does nothing.
		fDropMode = DropMode.REJECT;
	}




	/**
	 * Returns the final item of the table, or null when the list has no items.
	 */
	private TableItem getLastVisibleTableItem() {
		TableItem[] items = fListView.getItems();
		if (items.length > 0) {
			return items[items.length - 1];
		}
		return null;
	}




	/**
	 * Sets an insert cue indicator on the drop target.  If the drop target is
	 * not a valid location, sets the cursor icon to denote the lack of a valid
	 * drop location.
	 */
	public void dragOver(DropTargetEvent event) {
		// Reset on every call so a mode from an earlier pointer position never carries into drop.
		fDropMode = DropMode.REJECT;
		event.feedback = DND.FEEDBACK_NONE;

		// Check that event source exists.
		ScriptElement elementSrc = DragAndDropController.getInstance()
				.getSourceElement();
		if (elementSrc == null) {
			// Should never get here.
			return;
		}

		// Verify that source element type is compatible with the destination.
		if (!fPanel.acceptsElement(elementSrc)) {
			sLogger.debug("rejecting incompatible element type");
			return;
		}

		// No further check for elements from other documents.
		if (elementSrc.getRootElement() != fDocument) {
		}

		// Start with location of mouse in control coordinates
		Point pt = fListView.toControl(event.x, event.y);

		event.feedback = DND.FEEDBACK_SCROLL;

		if (event.item == null) {
			// event.item is the table row
			// we suppose it is null if the mouse pointer is lower than
			// the last row.
			TableItem lastVisibleItem = getLastVisibleTableItem();
			if (lastVisibleItem == null) {
				// Nothing in list?  Accept always.
				fDropMode = DropMode.INSERT_BEFORE;
				return;
			}
			else {
				// Correct event.item and coordinates.
				event.item = lastVisibleItem;
				// The y one pixel below the last row's top is converted to display coordinates so
				// the event points inside that row. pt keeps the original pointer position below
				// the row, so the half-height test picks INSERT_AFTER.
				int y = lastVisibleItem.getBounds().y + 1;
				event.y = fListView.toDisplay(0, y).y;
			}
		}

		TableItem tableItem = (TableItem) event.item;
		ScriptElement elementTgt = (ScriptElement) tableItem.getData();

		if (elementSrc == elementTgt) {
			// Can't drop an element on top of itself.
			sLogger.debug("rejecting drop onto self");
			return;
		}
		// Dropping onto a descendant would put the element inside its own subtree.
		if (elementSrc.hasDistantChild(elementTgt)) {
			// Can't drop an element on top of its children.
			sLogger.debug("target element is child of source element");
			return;
		}

		if (elementTgt.hasChildren()) {
			// Refused when the source, or the source's parent, is already the target's first
			// child.
			if ((elementTgt.getChildren().indexOf(elementSrc) == 0)
					|| (elementTgt.getChildren().indexOf(elementSrc.getParent()) == 0)) {
				// Can't insert into the first child position as such.
				sLogger.debug("source element is already first child of target element");
				return;
			}
		}

		event.feedback |= DND.FEEDBACK_SCROLL;

		TableItem[] items = fListView.getItems();
		Rectangle itemBounds = tableItem.getBounds();
		// The upper half of a row means before and the lower half means after. For a row at y=40
		// with height 20, y 40..49 gives before and 50..59 gives after.
		if (pt.y < itemBounds.y + itemBounds.height / 2) {
			// If the row just above the target already holds the source, inserting before would
			// leave the order unchanged.
			if (getSiblingElement(elementTgt, items, -1) == elementSrc) {
				sLogger.debug("rejecting drop before " + elementTgt + ", since the dragged element precedes.");
				return;
			}
			fDropMode = DropMode.INSERT_BEFORE;
			event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
		}
		else {
			if (getSiblingElement(elementTgt, items, 1) == elementSrc) {
				sLogger.debug("rejecting drop after " + elementTgt + ", since the dragged element follows.");
				return;
			}
			fDropMode = DropMode.INSERT_AFTER;
			event.feedback |= DND.FEEDBACK_INSERT_AFTER;
		}
	}




	/**
	 * Returns the element of the row at the given offset from the row holding siblingElement,
	 * matched by identity. Returns null if that row is absent or the offset leaves the table.
	 */
	private ScriptElement getSiblingElement(ScriptElement siblingElement,
			TableItem[] items, int offset) {
		for (int i = 0; i < items.length; ++i) {
			if (items[i].getData() == siblingElement) {
				int indexOfSibling = i + offset;
				if (indexOfSibling >= 0 && indexOfSibling < items.length) {
					return (ScriptElement) items[indexOfSibling].getData();
				}
				else {
					sLogger.debug("getSiblingElement(): sibling index out of bounds.");
					return null;
				}
			}
		}

		sLogger.debug("getSiblingElement(): element not found!");
		return null;
	}




	/**
	 * Drops a "copy" or a "move" of the dragged element to this elements
	 * panel.
	 */
	public void drop(DropTargetEvent event) {
		// Get source element.
		ScriptElement elementSrc = DragAndDropController.getInstance()
				.getSourceElement();

		// Get target element.
		TableItem tableItem = (TableItem) event.item;
		// Uses the last row, matching the correction dragOver applies below the last row.
		if (tableItem == null) {
			// The place where the mouse pointer is located is the "empty area"
			// below the last row.

			// Drop on the last item anyway.
			tableItem = getLastVisibleTableItem();
		}
		ScriptElement elementTgt = null;
		if (tableItem != null) {
			elementTgt = (ScriptElement) tableItem.getData();
		}

		// Set the positioning of the dropped element in relation to the
		// target element.
		int indexAddOffset = 0; // Insert after (Default)
		// The offset is 1 only for INSERT_BEFORE; INSERT_AFTER and INSERT_CHILD keep 0. It is used
		// only as a flag.
		switch (fDropMode) {
		case INSERT_BEFORE:
			indexAddOffset = 1;
			break;
		case REJECT:
			// Should never get here, because dragOver would normally reject
			// this drop.
			event.detail = DND.DROP_NONE;
			return;
		}

		ScriptElement elementMoveRoot = null;
		int elementMoveRootOldIndex = -1;
		ScriptElementList elementMoveRootOldContainer = null;
		String compoundEditName = null;
		boolean elementAddedRemovedSuspended = false;
		try {
			fDocument.startCompoundEdit();
			if (event.detail == DND.DROP_MOVE) {
				// Elements from another document are always copied, and the changed detail tells
				// the drag source the result was a copy.
				if (elementSrc.getRootElement() != fDocument) {
					// Source element is not in the document; cannot move.
					event.detail = DND.DROP_COPY;
				} else {
					elementMoveRoot = elementSrc;
					// Keep for undo purposes,
					// in case this is not a clone operation and
					// it is impossible to insert the element in the destination.
					elementMoveRootOldIndex = elementMoveRoot.getIndex();
					elementMoveRootOldContainer = elementMoveRoot.getContainer();
				}
			}

			ScriptElementList elementTgtContainer;
			if (elementTgt != null) {
				elementTgtContainer = elementTgt.getContainer();
			}
			else {
				elementTgtContainer = fPanel.getElementContainer();
			}

			// Defaults to the container size, i.e. the end. Only a drop into an empty list keeps
			// this; otherwise copies and moves land before or after the target row.
			int indexAdd = elementTgtContainer.size();
			if (elementMoveRoot == null) {
				// Perform copy.
				elementMoveRoot = fDocument.cloneElement(elementSrc, fDocument, true);
				if (elementTgt != null) {
					indexAdd = (indexAddOffset == 0/*INSERT_AFTER*/) ? elementTgt.getIndex() + 1 : elementTgt.getIndex();
				}

				if (elementSrc.getRootElement() != fDocument) {
					// Import external element into the document.
					ImportElementsManager.importElement(fDocument, elementSrc, elementMoveRoot);
				}
			} else {
				// Perform move.
				fPanel.setElementAddedRemovedSuspended(true);
				// Recorded so the finally block re-enables notifications even if an exception is
				// thrown.
				elementAddedRemovedSuspended = true;

				// Apply the current sorting and set sort mode to manual so that
				// the moved elements are consistently placed, as intended by the user.
				fPanel.applySortingAndSetManually();

				if (elementTgt != null) {
					indexAdd = elementTgt.getIndex();
				}
				// A target at index 3 gives 4 for insert-after and stays 3 for insert-before.
				if (indexAddOffset == 0/*INSERT_AFTER*/) {
					++indexAdd;
				}
			}

			// Names are made unique only when the element changes container; a move within the
			// same container keeps its name.
			if (elementMoveRoot.getContainer() != elementTgtContainer) {
				// Apply unique name.
				String newName = ElementPropertiesPanel.findUniqueName(elementMoveRoot.getName(),
						elementTgtContainer,
						new ElementPropertiesPanel.IndexSuffixGenerator());
				elementMoveRoot.setName(newName);
				elementMoveRoot.setValue(this, PropertyIDs.CREATED_BY_USER, true);
			}

			elementMoveRoot.moveIntoContainer(this, elementTgtContainer, indexAdd,
					null);

			if (elementSrc.getRootElement() == fDocument) {
				if (event.detail == DND.DROP_MOVE) {
					compoundEditName = fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_MOVE_ELEMENT);
				} else {
					compoundEditName = fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_COPY_ELEMENT);
				}
			} else {
				// Element was imported from another document, which is still an undoable action.
				compoundEditName = fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_IMPORT_ELEMENT);
			}
			compoundEditName = compoundEditName.replace("%Type%", elementSrc.getTypeLabel());
			compoundEditName = compoundEditName.replace("%Name%", elementSrc.getName());
		} finally {
			// True only for a move whose element ended up with no container or outside this
			// document.
			if (elementMoveRootOldContainer != null
					&& (elementMoveRoot.getContainer() == null
					|| elementMoveRoot.getRootElement() != fDocument)) {
				// The element was not inserted in the ScriptDocument; cancel
				// any compound edit done and restore the element at its original position.
				// If the document cannot cancel the compound edit properly,
				// perform the undoing manually.
				try {
					// If cancelling fails, the element is moved back by hand to its old container
					// and index, and the edit is closed.
					fDocument.cancelCompoundEdit();
				} catch (Exception e) {
					// Restore the element in the original location.
					elementMoveRoot.moveIntoContainer(this, elementMoveRootOldContainer, elementMoveRootOldIndex, null);
					fDocument.endCompoundEdit(elementSrc, compoundEditName);
				}

				// Notify the user about the failed insertion.
				final ScriptElement elementToNotify = elementMoveRoot;
				// Shown asynchronously after drop handling returns; the panel may have been
				// disposed by then, hence the check.
				fPanel.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (fPanel.isDisposed()) { return; }
						MessageBox messageBox = new MessageBox(fPanel.getShell(), SWT.ICON_WARNING | SWT.OK);
						messageBox.setText(fI18n.format(Messages.OUTLINE_DROP_FAILED_TITLE));
						messageBox.setMessage(fI18n.format(Messages.OUTLINE_DROP_FAILED_MESSAGE)
									.replace("%Element%", elementToNotify.getEnumerationLabel()));
						messageBox.open();
					}
				});
			} else {
				// End the compound edit normally.
				fDocument.endCompoundEdit(elementSrc, compoundEditName);
			}
			// Notifications resume only after the compound edit has been ended or cancelled.
			if (elementAddedRemovedSuspended) {
				fPanel.setElementAddedRemovedSuspended(false);
			}
		}
	}
}
