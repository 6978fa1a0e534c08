package com.obrivik.ui.swt.mainpanels.properties_common;

import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.mainpanels.util.DragAndDropController;
import com.obrivik.ui.swt.mainpanels.util.ScriptElementListView;
import com.obrivik.ui.swt.util.AbstractDragSourceListener;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * This class handles the beginnings of drag & drop operations from the
 * element list of an elements panel.  When one is initiated, this class sets
 * the source element to the first selected element, as well as the drag image
 * to the element description, then ends.
 *
 * @see DragAndDropController
 */
class ElementDragSourceListener extends AbstractDragSourceListener {
	private final ElementPropertiesPanel fPanel;




	/**
	 * Constructs and initializes the drag source listener.
	 *
	 * @param panel  Elements panel that will use this listener.
	 */
	ElementDragSourceListener(ElementPropertiesPanel panel) {
		fPanel = panel;
	}




	/**
	 * Begins a drag & drop operation.  Sets the source element of the
	 * DragAndDropController to the first selected element.  Disallows the
	 * operation if nothing is selected.
	 */
	public void dragStart(DragSourceEvent event) {
		ScriptElementListView listView = fPanel.getScriptElementListView();
		StructuredSelection sel = (StructuredSelection) listView.getSelection();

		// Don't allow a drag operation without a selection.
		if (sel.isEmpty()) {
			event.doit = false;
			return;
		}

		// A non-empty selection can still yield a null first element, and that case refuses the
		// drag too.
		ScriptElement element = (ScriptElement) sel.getFirstElement();
		if (element != null) {
			// Generate the drag image.
			GC gc = new GC(listView);
			generateDragImage(event, gc, element);
			gc.dispose();

			event.doit = true;
			// dragSetData reads this element back later, so it must be stored before the drag
			// proceeds.
			DragAndDropController.getInstance().setSourceElement(element);
		} else {
			event.doit = false;
		}
	}




	/**
	 * Sets the element in the DragAndDropController as the actual data, after
	 * the drag image is completed.
	 */
	public void dragSetData(DragSourceEvent event) {
		// Supplies whatever element the most recent dragStart stored in the shared controller.
		event.data = DragAndDropController.getInstance().getSourceElement();
	}




	/**
	 * Does nothing.
	 */
	public void dragFinished(DragSourceEvent event) {
	}




	/**
	 * {@inheritDoc} Children are not shown in drag image.
	 */
	@Override
	protected boolean showElementChildrenInDragImage(ScriptElement element) {
		return false;
	}




	/**
	 * {@inheritDoc} Children are not shown in drag image.
	 */
	@Override
	protected boolean showElementChildInDragImage(ScriptElement element,
			ScriptElement childElement) {
		return false;
	}




	/**
	 * {@inheritDoc} Uses the list foreground color.
	 */
	@Override
	protected Color createDragImageLabelColor(Display display,
			ScriptElement rootElement) {
		Color foregroundSysColor = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		// A new Color is built from the system color's RGB rather than returning the shared system
		// color, so the caller can dispose it without affecting the display's own color.
		return new Color(display, foregroundSysColor.getRGB());
	}




	/**
	 * {@inheritDoc} By default, returns the element's name merely.
	 */
	@Override
	protected String getElementLabel(ScriptElement element) {
		return element.getName();
	}
}
