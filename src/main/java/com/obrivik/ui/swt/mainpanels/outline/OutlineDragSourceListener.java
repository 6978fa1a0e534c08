/*
 * Serves as the drag source for the outline tree. On drag start it takes the element to move from
 * the tree selection, cancels some drags, draws a drag image, and stores the element and the
 * panel's plot in the shared DragAndDropController singleton. dragSetData later reads that stored
 * element back, so it depends on dragStart having run first. The protected hooks give the
 * inherited drag-image drawing its labels, colors and choice of children, filtered by the panel's
 * visible-level bits.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.StationProxy;
import com.obrivik.model.Step;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.mainpanels.util.DragAndDropController;
import com.obrivik.ui.swt.util.AbstractDragSourceListener;
import com.obrivik.ui.swt.util.AskIfAgainMessageDialog;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

class OutlineDragSourceListener extends AbstractDragSourceListener {

	private final OutlinePanel	fOutlinePanel;



	OutlineDragSourceListener(final OutlinePanel outlinePanel) {
		fOutlinePanel = outlinePanel;
	}



	@Override
	public void dragStart(final DragSourceEvent event) {
		// The cast expects the viewer to return a StructuredSelection; an empty selection cancels
		// the drag.
		final StructuredSelection selection = (StructuredSelection) fOutlinePanel.fTreeViewer.getSelection();
		if (selection.isEmpty()) {
			event.doit = false;
			return;
		}
		// Only the first selected element is dragged, even when several are selected.
		ScriptElement selectedElement = (ScriptElement) selection.getFirstElement();
		if (selectedElement instanceof StationProxy) {
			final ScriptElement proxiedElement = ((Proxy) selectedElement).getProxiedElement();
			// A station proxy whose proxied element is null is not blocked here and may still be
			// dragged.
			if (proxiedElement != null && proxiedElement.getIndex() <= 0) {
				// Don't let the first station (with index 0) be moved!
				event.doit = false;
				// Show a info that this element can't be moved:
				this.showImmovableFirstStructureElementDialog(selectedElement.getEnumerationLabel());
				return;
			}
		}

		final Tree outlineTree = fOutlinePanel.fTreeViewer.getTree();
		// One GC serves both the turning-point hit test and the drag-image drawing; it is disposed
		// before the null check so that both paths release it.
		final GC gc = new GC(outlineTree);
		// A combined node stands for two turning points; the mouse position picks one, and a null
		// result cancels the drag below.
		if (selectedElement instanceof CombinedTurningPoint) {
			//Get the right turning point child (left or right one)
			//based on the current mouse coordinates:
			selectedElement = this.getClickedTurningPoint(event, outlineTree, gc,
					(CombinedTurningPoint) selectedElement);
		}
		if (selectedElement != null) {
			this.generateDragImage(event, gc, selectedElement);
		}

		gc.dispose();
		if (selectedElement == null) {
			event.doit = false;
			return;
		}
		// A frame that is first in its container is replaced by its parent, so the drag moves the
		// whole parent; the drag image has already been drawn for the frame itself.
		if (selectedElement instanceof Frame && selectedElement.isFirstInContainer(fOutlinePanel.fPlot)) {
			selectedElement = selectedElement.getParent();
		}
		// When bit 0x1 of fVisibleLevels is clear and the scene is alone in its container, the
		// scene's parent is dragged instead.
		if ((fOutlinePanel.fVisibleLevels & 0x1) == 0 && selectedElement instanceof Scene
				&& selectedElement.isAloneInContainer(fOutlinePanel.fPlot)) {
			selectedElement = selectedElement.getParent();
		}
		event.doit = true;

		final DragAndDropController dndController = DragAndDropController.getInstance();
		dndController.setSourceElement(selectedElement);
		dndController.setSourcePlot(fOutlinePanel.fPlot);
	}



	@Override
	public void dragSetData(final DragSourceEvent event) {
		final DragAndDropController dndController = DragAndDropController.getInstance();
		// The data is the element stored in dragStart, after any swap to a parent, not a fresh
		// read of the selection.
		event.data = dndController.getSourceElement();
	}



	@Override
	public void dragFinished(final DragSourceEvent event) {
		// nothing to do
	}



	private ScriptElement getClickedTurningPoint(final DragSourceEvent event, final Tree outlineTree, final GC gc,
			final CombinedTurningPoint treeNode) {
		return DecoratingLabelProvider.getClickedTurningPoint(event.x, event.y, outlineTree, gc, treeNode);
	}



	private void showImmovableFirstStructureElementDialog(final String label) {
		// Once the user has turned off asking again, later blocked drags show no dialog.
		if (OneTimeInfos.getImmovableFirstStructureElementInfoShown()) {
			return;
		}

		final I18n i18n = fOutlinePanel.getI18n();
		final String title;
		final String message;
		// The texts are picked by which localized word the label contains, checked in order: act,
		// sequence, station, other. A label containing more than one word matches the earliest
		// check.
		if (label.contains(i18n.format(Messages.OUTLINE_ACT))) {
			title = i18n.format(Messages.OUTLINE_FIRST_ACT_IMMOVABLE_TITLE);
			message = i18n.format(Messages.OUTLINE_FIRST_ACT_IMMOVABLE_MESSAGE);
		} else if (label.contains(i18n.format(Messages.OUTLINE_SEQUENCE))) {
			title = i18n.format(Messages.OUTLINE_FIRST_SEQUENCE_IMMOVABLE_TITLE);
			message = i18n.format(Messages.OUTLINE_FIRST_SEQUENCE_IMMOVABLE_MESSAGE);
		} else if (label.contains(i18n.format(Messages.OUTLINE_STATION))) {
			title = i18n.format(Messages.OUTLINE_FIRST_STATION_IMMOVABLE_TITLE);
			message = i18n.format(Messages.OUTLINE_FIRST_STATION_IMMOVABLE_MESSAGE);
		} else {
			// last case:
			title = i18n.format(Messages.OUTLINE_FIRST_STRUCTURE_ELEMENT_IMMOVABLE_TITLE);
			message = i18n.format(Messages.OUTLINE_FIRST_STRUCTURE_ELEMENT_IMMOVABLE_MESSAGE);
		}
		// dialog type 2: information dialog
		final AskIfAgainMessageDialog dialog = new AskIfAgainMessageDialog(fOutlinePanel.getShell(), i18n, title, null,
				message, 2, new String[] {i18n.format(Messages.GENERAL_OK),}, 0);
		dialog.open();
		// Unchecking "ask again" sets the flag that the early return above tests.
		if (!dialog.getAskAgain()) {
			OneTimeInfos.setImmovableFirstStructureElementInfoShown(true);
		}
	}



	/**
	 * Children are shown only for a Step that has children, and only when bit 0x2 or 0x4 is set.
	 * For example, fVisibleLevels 0x1 gives 0x1 & 6 = 0, so no children are shown.
	 */
	@SuppressWarnings("boxing")
	@Override
	protected boolean showElementChildrenInDragImage(final ScriptElement element) {
		//This check prevents showing scene's children for instance.
		//In general we want to display children only for steps.
		if (!(element instanceof Step) || !element.hasChildren()) {
			return false;
		}

		//Show children if one of the lower levels (bits 0x2, 0x4) is visible:
		return (fOutlinePanel.fVisibleLevels & 6) != 0;
	}



	@Override
	protected boolean showElementChildInDragImage(final ScriptElement parentElement,
			final ScriptElement elementToShow) {
		// A child is drawn only if the plot reports it as visible.
		return fOutlinePanel.fPlot.isVisible(elementToShow);
	}



	@Override
	protected Color createDragImageLabelColor(final Display display, final ScriptElement element) {
		// The color comes from the outline model's label provider, so the drag image matches the
		// tree's label colors.
		return fOutlinePanel.fOutlineModel.getLabelProvider().createLabelColor(display, element);
	}


	@Override
	protected String getElementLabel(ScriptElement element) {
		return element.getEnumerationLabel();
	}

}
