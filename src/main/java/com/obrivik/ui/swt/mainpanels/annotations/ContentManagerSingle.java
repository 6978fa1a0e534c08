/*
 * Shows one AnnotationAreaCombined at a time and points it at whichever element is selected,
 * rather than building an area per element. The area is created when a panel is attached and
 * disposed on detach. updateContent only hands it the current plot, and most other hooks forward
 * to the area's own stacked areas.
 */
package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ContentManagerSingle extends ContentManager {
	private AnnotationAreaCombined fArea;

	public ContentManagerSingle(final ScriptDocument document, final ScriptElementSelectionProvider selectionProvider) {
		super(document, selectionProvider);
	}

	@Override
	protected void createContent(final Composite area) {
		// Created without an element; focusAnnotations sets one on selection. getPlot needs the
		// panel already attached, and setAnnotationsPanel stores the panel before calling here.
		fArea = new AnnotationAreaCombined(this, null);
		fArea.setPlot(getPlot());
		try {
			area.setLayoutDeferred(true);
			fArea.createWidget(area, SWT.NONE, AnnotationArea.WidgetKind.SINGLE_AREA);
		} finally {
			// A text layout is scheduled before deferral is lifted, even when widget creation
			// fails.
			scheduleTextAreaLayout();
			area.setLayoutDeferred(false);
		}
	}

	@Override
	protected void updateContent() {
		fArea.setPlot(getPlot());
	}

	@Override
	protected void repaintElement(final ScriptElement element) {
		// Only the element currently shown is redrawn; other elements have no widget here.
		if (isAnnotationValid() && fArea.getElement() == element ) {
			fArea.getWidget().redraw();
		}
	}

	@Override
	protected void disposeContent() {
		if (fArea != null) {
			fArea.dispose();
			fArea = null;
		}
	}

	@Override
	public void setSearchTerms(final String searchTerms) {
		fArea.setSearchTerms(searchTerms);
	}

	@Override
	public void scheduleTextAreaLayout() {
		fArea.getStackedAnnotationAreas().updateTextAreaLayout();
	}

	@Override
	void setFocusAnnotationArea(AnnotationArea annotationArea) {
		// The inner area is stored in the single area, and the outer area is passed up, so the
		// base class selects the single area's element and focuses that area in the panel.
		fArea.setStackedFocusAnnoationArea(annotationArea);
		super.setFocusAnnotationArea(fArea);
	}
	
	private boolean isAnnotationValid() {
		return fArea != null && fArea.isValid();
	}
	
	@Override
	protected boolean focusLastFocusAnnotationArea() {
		if (!isAnnotationValid()) return false;
		return fArea.setKeyboardFocus();
	}

	@Override
	protected AnnotationArea getCurrentAnnotationArea() {
		return fArea;
	}
	
	@Override
	protected AnnotationArea focusAnnotations(ScriptElement element) {
		// Returns null when the area is missing or not valid; otherwise switches its element and
		// returns the same area.
		if (!isAnnotationValid()) return null;
		fArea.setElement(element);
		return fArea;
	}
	
	@Override
	protected void setFocusControl(Control control) {
		fArea.getStackedAnnotationAreas().setFocusControl(control);
	}
	
	@Override
	protected void checkScrollingOffset() {
		fArea.getStackedAnnotationAreas().checkScrollingOffset();
	}
	
	public void invalidateSelectionHighlight() {
	}
	
	@Override
	protected void addFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
		fArea.getStackedAnnotationAreas().addFullscreenMouseListener(listener);
	}
	@Override
	protected void removeFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
		fArea.getStackedAnnotationAreas().removeFullscreenMouseListener(listener);
	}

}
