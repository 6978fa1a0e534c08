/*
 * Shows every annotation area of the current plot at once, stacked in a StackedAnnotationAreas
 * widget, and most hooks of ContentManager simply forward to that widget. An inner creator
 * produces the list of areas: it collects the elements of the finest configured level, filters
 * them by the text scope and wraps each one in an area. A text scope other than ALL makes the list
 * depend on the current selection, so selection changes then rebuild the list.
 */
package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.model.textscope.TextScopeUtils;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ContentManagerAll extends ContentManager {
	private final StackedAnnotationAreas fStackedAnnotationAreas;
	/**
	 * Set only while a panel is attached; null otherwise.
	 */
	private StackedAnnotationAreas.AnnotationListCreator fAnnotationListCreator;
	private TextScope fTextScope;

	public ContentManagerAll(final ScriptDocument document, final ScriptElementSelectionProvider selectionProvider) {
		super(document, selectionProvider);
		// Starts unfiltered, so selection changes do not rebuild the list until a different scope
		// is set.
		fTextScope = TextScope.ALL;
		fStackedAnnotationAreas = new StackedAnnotationAreas(new StackedAnnotationAreas.UpdateContentRunnable(this));
		
	}
	
	public void setAnnotationsPanel(final AnnotationsPanel panel) {
		// The base class attaches the listeners and builds the widget first; the creator is chosen
		// afterwards and handed to the stacked areas, which also receive null on detach.
		super.setAnnotationsPanel(panel);
		if (panel != null) {
				fAnnotationListCreator = new AnnotationListCreatorPlot();
		} else {
			fAnnotationListCreator = null;
		}
		fStackedAnnotationAreas.setListCreator(fAnnotationListCreator, this);
	}
	
	@Override
	protected void createContent(final Composite area) {
		try {
			// Layout is held off while the widgets are built and is released in finally, even if
			// creation throws.
			area.setLayoutDeferred(true);
			fStackedAnnotationAreas.createWidget(area, SWT.NONE, AnnotationArea.WidgetKind.SINGLE_AREA);
		} finally {
			area.setLayoutDeferred(false);
		}
	}
	
	@Override
	protected void updateContent() {
		fStackedAnnotationAreas.updateList();
	}
	
	@Override
	protected void repaintElement(final ScriptElement element) {
		fStackedAnnotationAreas.redraw(element);
	}

	@Override
	protected void disposeContent() {
		fStackedAnnotationAreas.disposeList();
	}
	
	@Override
	public void setSearchTerms(final String searchTerms) {
		fStackedAnnotationAreas.setSearchTerms(searchTerms);
	}
	
	@Override
	public void setTextScope(final TextScope textScope) {
		// Repeating the same scope does nothing; a new scope rebuilds the list and reselects.
		if (fTextScope != textScope) {
			fTextScope = textScope;
			updateContentAndSelectAnnotation();
		}
	}

	public void scheduleTextAreaLayout() {
		fStackedAnnotationAreas.updateTextAreaLayout();
	}

	@Override
	public void elementSelected(ScriptElementSelectionEvent e) {
		// With a filtering scope the visible areas depend on the selected element, so the list is
		// rebuilt before the base class focuses an area.
		if (fTextScope != TextScope.ALL) {
			updateContent();
		}
		super.elementSelected(e);
	}

	@Override
	void setFocusAnnotationArea(AnnotationArea annotationArea) {
		// The base class updates the selection and the panel focus first, then the stacked widget
		// records the focused area.
		super.setFocusAnnotationArea(annotationArea);
		fStackedAnnotationAreas.setFocusAnnotationArea(annotationArea);
	}

	/**
	 * Builds the area list for the current plot from frames when the frame bit is set, else from
	 * scenes, else from steps; mask 0 yields an empty list. For example, mask 3 collects all
	 * scenes and wraps each in an AnnotationAreaCombined, while mask 4 wraps each frame in an
	 * AnnotationAreaFrame.
	 */
	class AnnotationListCreatorPlot implements StackedAnnotationAreas.AnnotationListCreator {
		@Override
		public List<AnnotationArea> createAnnotationList(ContentManager cap) {
			Plot plot = fDocument;
			if (fPlotSelectionProvider != null) {
				plot = fPlotSelectionProvider.getCurrentPlot();
			}
			final int elementLevels = getConfiguredElementLevels();
			final boolean addSteps = (elementLevels & 1) != 0;
			final boolean addScenes = (elementLevels & 2) != 0;
			final boolean addFrames = (elementLevels & 4) != 0;
			
			final ScriptElementList elements = new ScriptElementList();
			if (addFrames) {
				ElementManager.getAllFrames(plot, elements);
			} else if (addScenes) {
				ElementManager.getAllScenes(plot, elements);
			} else if (addSteps) {
				ElementManager.getAllSteps(plot, elements);
			}

			// Filtering is relative to the selected element, which is why the selection matters
			// for scopes other than ALL.
			TextScopeUtils.filterElementsByTextScope(fTextScope, elements, fSelectionProvider.getSelectedElement());
			
			final List<AnnotationArea> areas = new ArrayList<AnnotationArea>();
			for (ScriptElement element : elements) {
				if (addFrames) {
					areas.add(new AnnotationAreaFrame(cap, element));
				} else {
					areas.add(new AnnotationAreaCombined(cap, element, plot, fStackedAnnotationAreas.getUpdateContentRunnable()));
				}
			}
			return areas;
		}
	}
	
	@Override
	protected boolean focusLastFocusAnnotationArea() {
		return fStackedAnnotationAreas.focusLastFocusAnnotationArea();
	}

	@Override
	protected AnnotationArea getCurrentAnnotationArea() {
		return fStackedAnnotationAreas.getCurrentAnnotationArea();
	}
	
	@Override
	protected AnnotationArea focusAnnotations(ScriptElement element) {
		if (fAnnotationsPanel == null) return null;
		if (fAnnotationsPanel.getPanelView() == null || fAnnotationsPanel.getPanelView().isDisposed()) return null;
		// Returns null without a live panel view; otherwise tells the stacked areas whether focus
		// currently lies inside that view.
		final boolean isParentFocused = fAnnotationsPanel.getPanelView().containsFocusControl();
		return fStackedAnnotationAreas.focusAnnotations(element, isParentFocused);
	}
	
	@Override
	protected void setFocusControl(Control control) {
		fStackedAnnotationAreas.setFocusControl(control);
	}
	
	@Override
	protected void checkScrollingOffset() {
		fStackedAnnotationAreas.checkScrollingOffset();
	}
	
	public void invalidateSelectionHighlight() {
		fStackedAnnotationAreas.invalidateSelectionHighlight();
	}
	
	@Override
	protected void addFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
		fStackedAnnotationAreas.addFullscreenMouseListener(listener);
	}
	@Override
	protected void removeFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
		fStackedAnnotationAreas.removeFullscreenMouseListener(listener);
	}
}
