package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ImportElementsManager;
import com.obrivik.edit.PlotAssigner;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.VerbElementEdit;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.StationProxy;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.tree.ElementTree;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.util.DragAndDropController;
import com.obrivik.undo.UndoableEditEvent;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Drop target for the outline tree. dragOver works out a DropMode and the tree feedback, and drop
 * acts on the last mode it stored. The drag source always comes from DragAndDropController, not
 * from the event data.
 */
class OutlineDropTargetListener extends DropTargetAdapter {
	private static final Logger sLogger = Logger.getLogger(OutlineDropTargetListener.class);

	/**
	 * enum that describes how a drop operation should be processed.
	 */
	private enum DropMode {
		/**
		 * Drop before at hover position
		 */
		INSERT_BEFORE,
		/**
		 * Drop after at hover position
		 */
		INSERT_AFTER,
		/**
		 * Drop as child at hover position
		 */
		INSERT_CHILD,
		/**
		 * A turning point is assigned to the hover position
		 */
		ASSIGN,
		/**
		 * Drop is not allowed
		 */
		REJECT,
		/**
		 * Selected element already in story
		 */
		ALREADY_IN_STORY,
		/**
		 * Remove a child of this plot
		 */
		REMOVE_FROM_PLOT
	}

	private final I18n fI18n;
	private final OutlinePanel fOutlinePanel;
	private final ScriptDocument fDocument;
	private final ElementManager fElementManager;
	private final PlotSelectionProvider fGlobalPlotProvider;
	private final ScriptElementSelectionProvider fSelectionProvider;
	private final Tree fTree;

	/**
	 * The current drop mode, calculated when dragOver is called
	 */
	private DropMode fDropMode;

	/**
	 * Create a new instance
	 * 
	 * @param panel the outline panel
	 * @param document the current document
	 * @param elementManager the element manager
	 * @param globalPlotProvider the global plot selection provider
	 * @param selectionProvider the selection provider of the panel
	 * @param tree the tree widget
	 */

	OutlineDropTargetListener(OutlinePanel panel, ScriptDocument document, ElementManager elementManager,
			PlotSelectionProvider globalPlotProvider, ScriptElementSelectionProvider selectionProvider,
			Tree tree) {
		fI18n = panel.getI18n();
		fOutlinePanel = panel;
		fDocument = document;
		fGlobalPlotProvider = globalPlotProvider;
		fElementManager = elementManager;
		fSelectionProvider = selectionProvider;
		fTree = tree;
		// REJECT until the first dragOver, so a drop without a preceding dragOver does nothing.
		fDropMode = DropMode.REJECT;
	}

	/**
	 * Returns the last visible tree item in the current tree. Useful if new elements
	 * should be inserted into the end of the tree.
	 * 
	 * @return the last visible tree item
	 */
	private TreeItem getLastVisibleTreeItem() {
		// Stays null when the tree has no items, which callers treat as an empty document.
		TreeItem treeItem = null;

		TreeItem[] items = fTree.getItems();

		// Descends only through expanded items, so the result is the bottom row actually shown on
		// screen.
		while (items.length > 0) {
			treeItem = items[items.length - 1];

			if (treeItem.getExpanded()) {
				items = treeItem.getItems();
			} else {
				break;
			}
		}

		return treeItem;
	}

	/**
	 * Recursively calls {@link ScriptElement#setIsNew(boolean)} on the given scene
	 * element and all its children (if any).
	 * 
	 * @param element the scene element
	 */
	private void setNew(ScriptElement element) {
		element.setIsNew(true);

		if (element.hasChildren()) {
			for (ScriptElement childElement : element.getChildren()) {
				setNew(childElement);
			} // for allChildElements
		}
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		// Reset on every call, so a mode from an earlier hover position never carries over to this
		// one.
		fDropMode = DropMode.REJECT;

		// used to move the element insertion line ...
		//
		event.feedback = DND.FEEDBACK_NONE;

		DragAndDropController dragController = DragAndDropController.getInstance();
		ScriptElement sourceElement = dragController.getSourceElement();

		if (sourceElement == null) {
			return;
		}

		ScriptElement element = sourceElement;

		// The proxy is unwrapped only for the document check below; sourceElement itself keeps the
		// proxy.
		if (sourceElement instanceof StationProxy) {
			StationProxy proxy = (StationProxy) sourceElement;
			element = proxy.getProxiedElement();
		}

		if (element.getRootElement() == fDocument) {
			// An element from this document but another plot may only be a step, scene or frame.
			// If the element manager's plot already shows it, the mode depends on whether the
			// panel displays the document itself.
			if (dragController.getSourcePlot() != fOutlinePanel.fPlot) {
				if (!((sourceElement instanceof Step) || (sourceElement instanceof Scene)
						|| (sourceElement instanceof Frame))) {
					return;
				}

				// a step, scene or frame is already in the story.
				if (fElementManager.getPlot().isVisible(sourceElement)) {
					if (fOutlinePanel.fPlot == fDocument) {
						// instruct the drop target to display an error dialog
						fDropMode = DropMode.ALREADY_IN_STORY;
					} else {
						// instruct drop target to remove dropped element from plot
						fDropMode = DropMode.REMOVE_FROM_PLOT;
					}

					return;
				}
			}
		} else {
			// Elements from another document are accepted only as steps, scenes or frames.
			if (!((sourceElement instanceof Step) || (sourceElement instanceof Scene)
					|| (sourceElement instanceof Frame))) {
				return;
			}
		}

		// Computed before event.y may be rewritten below, so the upper or lower half test further
		// down uses the real pointer position.
		Point coords = fTree.toControl(event.x, event.y);

		// The pointer is below all rows, so the drop is aimed at the last visible item.
		if (event.item == null) {
			TreeItem lastItem = getLastVisibleTreeItem();

			// is this the empty document?
			//
			if (lastItem == null) {
				fDropMode = DropMode.INSERT_BEFORE;
				event.feedback = DND.FEEDBACK_SCROLL;
				return;
			}

			event.item = lastItem;

			Rectangle lastItemBounds = lastItem.getBounds();

			// set Y coordinates to one line below the treeItem
			int lastItemY = lastItemBounds.y + 1;
			Point point = fTree.toDisplay(0, lastItemY);

			event.y = point.y;
		}

		// default drop feedback
		//
		event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;

		TreeItem item = (TreeItem) event.item;
		ScriptElement element2 = (ScriptElement) item.getData();
		ScriptElement targetElement = element2;

		// Turning points only ever get ASSIGN or stay REJECT; the insert modes below never apply
		// to them.
		if ((sourceElement instanceof TurningPoint) || (sourceElement instanceof CombinedTurningPoint)) {
			// we're moving a turning point, let's skip first level and not-yet-used stages

			if ((element2 instanceof Step) || (element2 instanceof Scene) || (element2 instanceof Frame)) {
				fDropMode = DropMode.ASSIGN;
				event.feedback |= DND.FEEDBACK_SELECT;
			} else if ((sourceElement instanceof TurningPoint)
					&& (element2 instanceof StationProxy)) {
				TurningPoint turningPoint = (TurningPoint) sourceElement;

				if (turningPoint.getAssignedElement() != null) {
					int stageIndex = turningPoint.getStationIndex();
					Proxy proxy = (Proxy) element2;
					element = proxy.getProxiedElement();
					int stageStart = element.getValue(ScriptElementFactory.kStageIndexPropertyInfo);

					if (stageStart >= 0) {
						IntegerProperty rangeProp;
						rangeProp = (IntegerProperty) element2.findProperty(PropertyIDs.STATION_COUNT);

						// The stage index must lie within the proxied range. For example,
						// stageStart 2 and a range of 3 accept stage indices 2, 3 and 4.
						if ((stageIndex >= stageStart) && (stageIndex < (stageStart + rangeProp.getValue()))) {
							fDropMode = DropMode.ASSIGN;
							event.feedback |= DND.FEEDBACK_SELECT;
						}
					}
				}
			}

			if (sourceElement instanceof CombinedTurningPoint) {
				// From here on a group is represented by its first turning point, for both the
				// source and the target.
				sourceElement = sourceElement.getChildren().get(0);
			}

			if (element2 instanceof CombinedTurningPoint) {
				ScriptElementList elementList = element2.getChildren();

				if (elementList.contains(sourceElement)) {
					// the source is already part of this turning point group
					return;
				}

				element2 = element2.getChildren().get(0);
			}

			if (element2 instanceof TurningPoint) {
				if (sourceElement == element2) {
					// could be a drop on itself from the selection (or copy a
					// turning point to the same place as the original was)
					//
					return;
				}

				TurningPoint sourceTurningPoint = (TurningPoint) sourceElement;
				TurningPoint targetTurningPoint = (TurningPoint) element2;
				ScriptElement assignedElement = targetTurningPoint.getAssignedElement();

				// Assigning is allowed if the target is assigned to a different element than the
				// source. It is also allowed if the target is unassigned, the source is assigned,
				// and both share the same station index.
				if (((assignedElement != null)
						&& (assignedElement != sourceTurningPoint.getAssignedElement()))
						|| ((assignedElement == null)
								&& (sourceTurningPoint.getAssignedElement() != null)
								&& (targetTurningPoint.getStationIndex() == sourceTurningPoint
										.getStationIndex()))) {
					fDropMode = DropMode.ASSIGN;
					event.feedback |= DND.FEEDBACK_SELECT;
				}
			}

			return;
		}

		if (sourceElement == element2) {
			// a drop on itself won't work
			// the tree contains the same element more than once, and one of them
			// was selected => check only the item where the element was selected
			//
			return;
		}

		if (element2 instanceof StationProxy) {
			element2 = ((Proxy) element2).getProxiedElement();
		}

		if (sourceElement.hasDistantChild(element2)) {
			// we can not drop an element to one of its children ...
			return;
		}

		// Returns when the source, or the source's parent, is already the first child of the
		// target, because the drop would change nothing.
		if (element2.hasChildren()) {
			if ((element2.getChildren().indexOf(sourceElement) == 0)
					|| (element2.getChildren().indexOf(sourceElement.getParent()) == 0)) {
				// abort as the selected element is the first child of this
				// element yet => no need to move/copy
				//
				return;
			}
		}

		ElementTree tree = fOutlinePanel.fOutlineModel.getTree();

		// A proxy dropped on an expanded step that has children goes before that step, unless it
		// is already the step's previous sibling.
		if ((sourceElement instanceof StationProxy) && (element2 instanceof Step)) {
			if (fOutlinePanel.fTreeViewer.getExpandedState(element2) && tree.hasChildren(element2)) {
				if (tree.getPreviousSiblingInContainer(targetElement) == sourceElement) {
					return;
				} else {
					fDropMode = DropMode.INSERT_BEFORE;
					event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
				}

				return;
			}
		}

		if (element2.acceptsChild(sourceElement, element2.getChildren()) || (((element2 instanceof Station)
				&& ((sourceElement instanceof Scene) || (sourceElement instanceof Frame)))
				|| ((element2 instanceof Step)
						&& ((sourceElement instanceof Scene) || (sourceElement instanceof Frame))))) {
			fDropMode = DropMode.INSERT_CHILD;
			event.feedback |= DND.FEEDBACK_SELECT;
		} else {
			if (element2 instanceof CombinedTurningPoint) {
				element2 = element2.getChildren().get(0);
			}

			if (element2 instanceof TurningPoint) {
				if (sourceElement instanceof StationProxy) {
					// don't let scenes or frames be moved to turning points
					return;
				}

				if (((TurningPoint) element2).getAssignedElement() != null) {
					fDropMode = DropMode.INSERT_AFTER;
					event.feedback |= DND.FEEDBACK_INSERT_AFTER;
				}

				// Outside the main plot, a turning point target keeps any INSERT_AFTER set above
				// and gets no before or after check.
				if (!(fOutlinePanel.fPlot instanceof ScriptDocument)) {
					return;
				}
			}

			// Proxy targets never get INSERT_BEFORE or INSERT_AFTER.
			if (element2 instanceof Proxy) {
				return;
			}

			// normal drop, check where the insertion bar should be displayed
			//
			Rectangle bounds = item.getBounds();

			// The upper half inserts before and the lower half inserts after. For example, with
			// bounds.y 40 and height 20, y below 50 means before.
			if (coords.y < (bounds.y + (bounds.height / 2))) {
				if (tree.getPreviousSiblingInContainer(targetElement) == sourceElement) {
					// table contains the scene already once, and one of them was
					// selected
					// => check only the item where the element was previously selected
					//
					return;
				}

				if ((sourceElement instanceof StationProxy) && ((element2 instanceof Scene)
						|| (element2 instanceof Frame))) {
					// A proxy over a scene or frame that has no previous sibling is switched to
					// INSERT_AFTER.
					if (tree.getPreviousSiblingInContainer(element2) == null) {
						// don't insert a second child before itself
						sLogger.trace("target is already first child");

						// this is identical to insertAfter
						fDropMode = DropMode.INSERT_AFTER;
						event.feedback |= DND.FEEDBACK_INSERT_AFTER;
						return;
					}
				}

				fDropMode = DropMode.INSERT_BEFORE;
				event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
			} else {
				if (tree.getNextSiblingInContainer(targetElement) == sourceElement) {
					return;
				}

				fDropMode = DropMode.INSERT_AFTER;
				event.feedback |= DND.FEEDBACK_INSERT_AFTER;
			}
		}
	}

	@Override
	public void drop(DropTargetEvent dropEvent) {
		DragAndDropController dragController = DragAndDropController.getInstance();

		// get the source element here, as dropping a frame onto third level will
		// insert a scene and not the frame itself
		//
		ScriptElement sourceElement = dragController.getSourceElement();

		// Checked before the tree item is read, because this mode needs only the dialog.
		if (fDropMode == DropMode.ALREADY_IN_STORY) {
			// The element is already part of the story. Drop is not allowed.
			handleDropAlreadyInStory(sourceElement);
			return;
		}

		Plot sourcePlot = dragController.getSourcePlot();

		if (fDropMode == DropMode.REMOVE_FROM_PLOT) {
			PlotAssigner.removePlotOrDeleteElement(this, fDocument, sourceElement, sourcePlot, fOutlinePanel);
			return; // skip further processing.
		}

		TreeItem item = (TreeItem) dropEvent.item;

		if (item == null) {
			item = getLastVisibleTreeItem();
		}

		ScriptElement dropTarget = null;

		if (item != null) {
			dropTarget = (ScriptElement) item.getData();
		}

		// determine the element we drop above
		//
		ScriptElement targetElement = dropTarget;
		// No target means the tree is empty. Only the plot is assigned, inside its own compound
		// edit.
		if (targetElement == null) {
			sLogger.warn("Could not obtain target element for item");

			// if elements are dropped onto the empty document we have to handle it
			// here.
			Plot plot = fOutlinePanel.fPlot;

			if (plot != null) {
				if (!plot.isVisible(sourceElement)) {
					fDocument.startCompoundEdit();
					sLogger.info("Plot is not yet assigned to dragged element");
					PlotAssigner.includePlot(this, sourceElement, plot.getID(),
							plot.getValue(ScriptElementFactory.kArchivePropertyInfo));
					fDocument.endCompoundEdit();
				}
			}

			return;
		}

		boolean insertBefore = false;

		switch (fDropMode) {
		case INSERT_BEFORE:
			insertBefore = true;
			break;

		case INSERT_AFTER:
			// On other platforms, dropping after an expanded item with children becomes an insert
			// before its first child.
			if (item != null) {
				// not done on Mac OS X
				//
				if (!ObriVik.runsOnMacOSX()
						&& (item.getExpanded() && (targetElement.getChildren() != null)
								&& (targetElement.getChildren().size() > 0))) {
					// dropping after an expanded item inserts the element before
					// its first child
					//
					ScriptElementList children = targetElement.getChildren();
					targetElement = children.get(0);
					insertBefore = true;
				}
			}

			break;
		case REJECT:
		case ALREADY_IN_STORY:
		case REMOVE_FROM_PLOT:
			// the drop cannot be made
			dropEvent.detail = DND.DROP_NONE;
			return;
		}

		int insertIndex = -1;
		ScriptElement oldParent = null;
		ScriptElementList container = null;
		ScriptElement insertedElement = null;
		String message;

		try {
			fDocument.startCompoundEdit();

			ScriptElement oldSelection = null;

			if (fSelectionProvider != null) {
				oldSelection = fSelectionProvider.getSelectedElement();
			}

			// A move within this document deletes the element first and records its index,
			// container and parent. Steps and turning points are not deleted here.
			if (dropEvent.detail == DND.DROP_MOVE) {
				if (sourceElement instanceof StationProxy) {
					insertedElement = sourceElement;
				} else if (sourceElement instanceof CombinedTurningPoint) {
					insertedElement = sourceElement;
				} else {
					if (sourceElement.getRootElement() == fDocument) {
						insertedElement = sourceElement;

						if (!(insertedElement instanceof Step) && !(insertedElement instanceof TurningPoint)) {
							insertIndex = insertedElement.getIndex();
							container = insertedElement.getContainer();
							oldParent = insertedElement.getParent();
							fElementManager.delete(insertedElement, null, false);
						}
					} else {
						// elements from a different document are copied
						dropEvent.detail = DND.DROP_COPY;
					}
				}
			}

			if (insertedElement == null) {
				// create the clone of the dragged element
				insertedElement = fDocument.cloneElement((ScriptElement) dropEvent.data, fDocument, true);

				if ((insertedElement instanceof Step) || (insertedElement instanceof Scene)
						|| (insertedElement instanceof Frame)) {
					setNew(insertedElement);
				}
			}

			// When a frame comes from another parent and would become the first or only frame, the
			// target becomes the frame's parent.
			if ((targetElement instanceof Frame) && (oldParent != targetElement.getParent())
					&& ((targetElement.isFirstInContainer(null) && insertBefore)
							|| targetElement.isAloneInContainer(null))) {
				// insert a frame above a scene
				//
				targetElement = targetElement.getParent();
			}

			// create a scene for a frame, except when we try to move/copy a frame
			// within the same level
			if ((insertedElement instanceof Frame) && !(targetElement instanceof Frame)) {
				// if the frame has got a label (aka enum locked) we must ensure that
				// this is not lost when creating a scene from it. So we must store it
				// as an enum locked scene.
				String enumValue = insertedElement.getLockedEnumeration();

				// A frame dropped onto anything other than a frame is placed in a scene, and the
				// scene's locked enumeration is restored without an undo entry.
				insertedElement = fElementManager.createOrReturnScene(insertedElement, null,
						fGlobalPlotProvider.getCurrentPlot());

				if (enumValue != null) {
					insertedElement.setLockedEnumerationNoUndo(enumValue);
				}
			}

			if (!(insertedElement instanceof TurningPoint) && !(insertedElement instanceof CombinedTurningPoint)) {
				if (targetElement instanceof CombinedTurningPoint) {
					// take first turning point from turning point group
					targetElement = targetElement.getChildren().get(0);
				}

				if (targetElement instanceof TurningPoint) {
					TurningPoint turningPoint = (TurningPoint) targetElement;
					targetElement = turningPoint.getAssignedElement();

					if ((targetElement != null) && (targetElement.getRootElement() != fDocument)) {
						targetElement = null;
					}

					if (targetElement == null) {
						// turning point not assigned
						if (!(fOutlinePanel.fPlot instanceof ScriptDocument)) {
							// no main plot is selected as target
							return;
						}

						// For an unassigned turning point, the target becomes the deepest last
						// descendant of the station at its index, and the element is inserted
						// after it.
						if (fDropMode == DropMode.INSERT_BEFORE) {
							insertBefore = false; // target is now the end of the
							// step, so insert after it
							targetElement = fDocument.getChildren().get(turningPoint.getStationIndex());
							int size;

							while (targetElement.hasChildren()) {
								ScriptElementList children = targetElement.getChildren();
								size = children.size();
								targetElement = children.get(size - 1);
							}

						} else if (fDropMode == DropMode.INSERT_AFTER) {
							insertBefore = true; // target is now the beginning of the
							// next step, so insert before it
							int stationIndex = turningPoint.getStationIndex() + 1;

							int size = fDocument.getChildren().size();
							// Clamped to the last station. A negative index only occurs when the
							// document has no children.
							int targetIndex = Math.min(stationIndex, size - 1);

							if (targetIndex < 0) {
								return;
							}

							targetElement = fDocument.getChildren().get(targetIndex);
						} else {
							return;
						}
					}
				}
			} else if ((fOutlinePanel.fVisibleLevels & 4) == 0) {
				if (targetElement instanceof Frame) {
					// use the last element of the frame's container as target
					ScriptElementList targetContainer = targetElement.getContainer();

					if (targetContainer != null) {
						targetElement = targetContainer.get(targetContainer.size() - 1);
					}
				}
			}

			// Every return inside this try still runs the finally block, which ends or cancels the
			// compound edit.
			if ((targetElement == null) || (targetElement.getRootElement() != fDocument)) {
				sLogger.warn(
						"Target element '" + targetElement + "' is not or no longer part of the document");
				return;
			}

			// remember the inserted element as expanded if it should be expanded
			//
			if (fOutlinePanel.shouldElementBeExpanded(insertedElement)) {
				fOutlinePanel.fExpandedElements.add(insertedElement);
			}

			// localize the inserted element
			//
			ImportElementsManager.importElement(fDocument, sourceElement, insertedElement);

			if (insertedElement instanceof Step) {
				fElementManager.insertStep(targetElement, insertedElement, fGlobalPlotProvider.getCurrentPlot(),
						null, insertBefore, false);
			} else if (insertedElement instanceof Scene) {
				fElementManager.insertScene(targetElement, insertedElement, fGlobalPlotProvider.getCurrentPlot(),
						null, insertBefore);
			} else if (insertedElement instanceof Frame) {
				fElementManager.insertFrame(targetElement, insertedElement, fGlobalPlotProvider.getCurrentPlot(),
						null, insertBefore);
			} else if (insertedElement instanceof StationProxy) {
				fElementManager.moveStructureElement(targetElement, insertedElement,
						fGlobalPlotProvider.getCurrentPlot(), null, insertBefore);
			} else if (insertedElement instanceof TurningPoint) {
				fElementManager.assignTurningPoint(fOutlinePanel, targetElement,
						(TurningPoint) insertedElement);
			} else if (insertedElement instanceof CombinedTurningPoint) {
				ScriptElementList children = insertedElement.getChildren();

				for (ScriptElement childElement : children) {
					fElementManager.assignTurningPoint(fOutlinePanel, targetElement,
							(TurningPoint) childElement);
				}
			} else {
				return;
			}

			if (dropEvent.detail == DND.DROP_MOVE) {
				// ASSIGN gets its own message only when the drop is a move.
				if (fDropMode == DropMode.ASSIGN) {
					message = fI18n.format(Messages.OUTLINE_ASSIGN_ELEMENT);
				} else {
					message = fI18n.format(Messages.OUTLINE_MOVE_ELEMENT);
				}
			} else {
				message = fI18n.format(Messages.OUTLINE_COPY_ELEMENT);
			}

			message = message.replace("%Element%", sourceElement.getEnumerationLabel());

			if (sourceElement instanceof StationProxy) {
				sourceElement = ((Proxy) sourceElement).getProxiedElement();
			}

			fDocument.notifyUndoableEditHappened(sourceElement, new UndoableEditEvent(this,
					new VerbElementEdit(sourceElement.getI18n(), sourceElement, fSelectionProvider,
							oldSelection, message)));
		} finally {
			// container is set only when a moved element was deleted above. If that element is now
			// outside any container or outside the document, the whole edit is rolled back.
			if ((container != null) && ((insertedElement.getContainer() == null)
					|| (insertedElement.getRootElement() != fDocument))) {
				// something went wrong, we need to undo all previous changes
				//
				try {
					fDocument.cancelCompoundEdit();
				} catch (Exception e) {
					// undoing failed => move the element back to its original position
					//
					insertedElement.moveIntoContainer(this, container, insertIndex, fSelectionProvider);
					fDocument.endCompoundEdit();
				}

				final ScriptElement failedElement = insertedElement;

				// The warning is shown later on the UI thread, and skipped if the panel has been
				// disposed by then.
				fOutlinePanel.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (fOutlinePanel.isDisposed()) {
							return;
						}

						MessageBox msgBox = new MessageBox(fOutlinePanel.getShell(),
								SWT.ICON_WARNING | SWT.OK);
						String title = fI18n.format(Messages.OUTLINE_DROP_FAILED_TITLE);
						String message = fI18n.format(Messages.OUTLINE_DROP_FAILED_MESSAGE);

						message = message.replace("%Element%",
								failedElement.getEnumerationLabel());

						msgBox.setText(title);
						msgBox.setMessage(message);
						msgBox.open();
					}
				});
			} else {
				fDocument.endCompoundEdit();
			}
		}
	}

	/**
	 * Handles drop if the element is already in the story.
	 * 
	 * @param droppedElement the element that is dropped into the plot
	 */
	private void handleDropAlreadyInStory(ScriptElement droppedElement) {
		// A drag without a source element shows no dialog.
		if (droppedElement == null) {
			return;
		}

		String title = fI18n.format(Messages.OUTLINE_ELEMENT_ALREADY_IN_STORY_TITLE);
		title = title.replaceAll("%Element%", droppedElement.getTypeLabel());

		// display error message
		String message = fI18n.format(Messages.OUTLINE_ELEMENT_ALREADY_IN_STORY_MESSAGE);
		message = message.replace("%Element%", droppedElement.getEnumerationLabel());

		MessageBox messageBox = new MessageBox(fOutlinePanel.getShell(),
				SWT.ICON_INFORMATION | SWT.CANCEL);
		messageBox.setText(title);
		messageBox.setMessage(message);

		messageBox.open();
	}
}
