/*
 * Connects a script document, a script element selection provider and, once a panel is attached,
 * the panel's plot selection provider, and turns their events into calls on abstract content hooks
 * that subclasses implement. Attaching a panel through setAnnotationsPanel registers the listeners
 * and builds the widgets, and passing null undoes both. Document changes, plot switches and level
 * changes all lead to updateContentAndSelectAnnotation, which rebuilds the content and then
 * replays the current selection. Element levels are a bit mask (1 steps, 2 scenes, 4 frames) taken
 * from the document's activated levels and narrowed by a requested mask.
 */
package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.FileReference;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class ContentManager implements ScriptElementSelectionListener {
	final protected ScriptDocument fDocument;
	final protected ScriptDocumentAdapter fDocumentListener;
	protected AnnotationsPanel fAnnotationsPanel;
	protected PlotSelectionProvider fPlotSelectionProvider;
	protected final PlotSelectionListener fPlotSelectionListener;
	protected final ScriptElementSelectionProvider fSelectionProvider;
	/**
	 * Mask asked for by the caller; it narrows the document's active levels only when the two
	 * share a bit.
	 */
	private int fRequestedElementLevels;
	/**
	 * Effective mask read by selection handling and subclasses; only updateElementLevels writes
	 * it, so it stays 0 until a different requested value arrives or the document reports a level
	 * change.
	 */
	private int fConfiguredElementLevels;
	
	protected ContentManager(ScriptDocument document, ScriptElementSelectionProvider selectionProvider) {
		this.fDocument = document;
		this.fDocumentListener = new DocumentAdapter();
		// Any plot switch rebuilds the content for the new plot and reselects the current element
		// in it.
		this.fPlotSelectionListener = new PlotSelectionListener() {
			@Override
			public void plotSelected(PlotSelectionProvider provider, Plot plot, int flags) {
				updateContentAndSelectAnnotation();
			}
		};
		this.fSelectionProvider = selectionProvider;
	}

	protected abstract void createContent(final Composite area);
	protected abstract void updateContent();
	protected abstract void repaintElement(final ScriptElement element);
	protected abstract void disposeContent();
	public abstract void setSearchTerms(final String searchTerms);
	public void setTextScope(TextScope scope) {}
	public abstract void scheduleTextAreaLayout();
	abstract protected boolean focusLastFocusAnnotationArea();
	abstract protected AnnotationArea getCurrentAnnotationArea();
	abstract protected void setFocusControl(Control control);
	abstract protected void checkScrollingOffset();
	abstract public void invalidateSelectionHighlight();

	abstract protected void addFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener listener);
	abstract protected void removeFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener listener);
	
	public void addExitMaximizedListener(Control child) {
		fAnnotationsPanel.addExitMaximizedKeyListener(child);
	}
	
	/**
	 * Passing the same panel again is ignored. With a panel, the manager listens to the document
	 * and takes the panel's plot provider, which may be null; it then builds the widgets and
	 * registers for selections with the flag true. With null, the same registrations are undone
	 * and the content is disposed.
	 */
	public void setAnnotationsPanel(final AnnotationsPanel panel) {
		if (this.fAnnotationsPanel == panel) return;
		this.fAnnotationsPanel = panel;
		if (this.fAnnotationsPanel != null) {
			fDocument.addListener(this.fDocumentListener);
			this.fPlotSelectionProvider = fAnnotationsPanel.getPlotSelectionProvider();
			if (this.fPlotSelectionProvider != null) {
				this.fPlotSelectionProvider.addPlotListener(this.fPlotSelectionListener);
			}
			
			createContent(panel.getContentArea());
			fSelectionProvider.addSelectionListener(this, true);
		} else {
			fDocument.removeListener(this.fDocumentListener);
			if (this.fPlotSelectionProvider != null) {
				this.fPlotSelectionProvider.removePlotListener(this.fPlotSelectionListener);
			}
			this.fPlotSelectionProvider = null;
			disposeContent();
			fSelectionProvider.removeSelectionListener(this);
		}
	}
	
	final ScriptDocument getDocument() {
		return this.fDocument;
	}
	
	final Plot getPlot() {
		// Precondition: a panel must be attached, because the plot provider comes from it; without
		// a provider the document itself serves as the plot.
		if (fAnnotationsPanel == null) throw new RuntimeException("getPlot() called before fAnnotationsPanel was set");
		Plot plot = fDocument;
		if (this.fPlotSelectionProvider != null) {
			plot = this.fPlotSelectionProvider.getCurrentPlot();
		}
		return plot;
	}
	
	final AnnotationsPanel getPanel() {
		return fAnnotationsPanel;
	}
	
	protected final void updateContentAndSelectAnnotation() {
		// Content is rebuilt first so the replayed selection below works against the rebuilt
		// areas.
		updateContent();
		elementSelected(new ScriptElementSelectionEvent(fSelectionProvider.getSelectedElement(), fSelectionProvider.getSelectionFlags()));
	}

	protected void updateTextAreaLayout() {
		// Does nothing without a live panel; otherwise lays out the content area again, including
		// all descendants.
		if (fAnnotationsPanel == null || fAnnotationsPanel.isDisposed()) return;
		final Composite areaContent = fAnnotationsPanel.getContentArea();
		areaContent.layout(false, true);
	}
	
	void setFocusAnnotationArea(final AnnotationArea annotationArea) {
		ScriptElement element = annotationArea.getElement();
		// 4 = frame level, 2 = scene level
		if ((fConfiguredElementLevels & 4) == 0) {
			if (element instanceof Frame) element = element.getParent();
		}
		if ((fConfiguredElementLevels & 2) == 0) {
			if (element instanceof Scene) element = element.getParent();
		}
		// The selection is sent with flags 0, and only then does the panel move keyboard focus to
		// the area.
		fSelectionProvider.selectElement(element, 0, new AnnotationPanelSelectionResponse());
		
		if (fAnnotationsPanel != null) {
			fAnnotationsPanel.setFocusAnnotationArea(annotationArea);
		}
	}
	
	protected abstract AnnotationArea focusAnnotations(ScriptElement element);

	@Override
	public void elementSelected(ScriptElementSelectionEvent e) {
		// The event is handled only when this panel's response could be added to it, or when it
		// carries kForceResponse; otherwise it is ignored.
		if (e.addResponse(new AnnotationPanelSelectionResponse())) {
			// process event
		} else if ((e.flags & ScriptElementSelectionListener.kForceResponse) != 0) {
			// already answered, but flagged to be handled anyway
		} else {
			return;
		}
		
		ScriptElement firstSelected = e.element;
		// Proxies are resolved so the type tests below see the real element.
		if (firstSelected instanceof Proxy) {
			firstSelected = ((Proxy)firstSelected).getProxiedElement();
		}
		
		boolean useFrameLevel = (fConfiguredElementLevels & 4) != 0;
		boolean useSceneLevel = (fConfiguredElementLevels & 2) != 0;

		// Moves down to the level actually shown: with mask 4 a selected Step goes to its first
		// child and, if that is a Scene, to that scene's first child; with mask 2 only the first
		// step is taken. Elements without children stay as they are.
		if (useFrameLevel || useSceneLevel) {
			if (firstSelected instanceof Step && firstSelected.hasChildren()) {
				firstSelected = firstSelected.getChildren().get(0);
			}
		}
		if (useFrameLevel) {
			if (firstSelected instanceof Scene && firstSelected.hasChildren()) {
				firstSelected = firstSelected.getChildren().get(0);
			}
		}
		
		// Other element kinds leave the focus unchanged.
		if (fAnnotationsPanel != null &&
			(firstSelected instanceof Frame || firstSelected instanceof Scene || firstSelected instanceof Step)) {
			final AnnotationArea selectedArea = focusAnnotations(firstSelected);
			fAnnotationsPanel.setFocusAnnotationArea(selectedArea);
		}
	}
	
	/**
	 * A repeated value is ignored, so no rebuild runs for it.
	 */
	final void setRequestedElementLevels(int flags) {
		if (fRequestedElementLevels != flags) {
			fRequestedElementLevels = flags;
			updateElementLevels();
		}
	}
	
	final int getConfiguredElementLevels() {
		return fConfiguredElementLevels;
	}
	
	private void updateElementLevels() {
		fConfiguredElementLevels = 0;
		if (this.fDocument.isLevelStepsActivated()) {
			fConfiguredElementLevels |= 1;
		}
		if (this.fDocument.isLevelScenesActivated()) {
			fConfiguredElementLevels |= 2;
		}
		if (this.fDocument.isLevelFramesActivated()) {
			fConfiguredElementLevels |= 4;
		}
		
		// The requested mask can narrow the result but never empty it: document levels 3 with
		// request 2 give 2, while request 4 shares no bit with 3, so 3 stays.
		if ((fConfiguredElementLevels & fRequestedElementLevels) != 0) {
			fConfiguredElementLevels &= fRequestedElementLevels;
		}
		
		// Rebuilding only happens while widgets exist.
		if (fAnnotationsPanel != null) {
			updateContentAndSelectAnnotation();
		}
	}
	
	/**
	 * Routes document events: structural changes go through updateIfNecessary, enumeration changes
	 * only repaint the element, and activated-level changes recompute the mask.
	 */
	private class DocumentAdapter extends ScriptDocumentAdapter {
		@Override
		public void elementAdded(ScriptElement parent, ScriptElementList elements, final int index, final ScriptElement element) {
			updateIfNecessary(parent, element);
		}
		@Override
		public void elementRemoved(ScriptElement parent, ScriptElementList elements, final int index, final ScriptElement element) {
			updateIfNecessary(parent, element);
		}
		@Override
		public void visibilityChanged(ScriptElement parent, ScriptElement element) {
			updateIfNecessary(parent, element);
		}
		@Override
		public void plotVisibilityChanged(Plot plot, ScriptElement element, boolean visible) {
			// The plot event gives no parent, so the element's own parent is used.
			updateIfNecessary(element.getParent(), element);
		}
		@Override
		public void enumerationChanged(final ScriptElement parent, final ScriptElement element) {
			repaintElement(element);
		}

		@Override
		public void activatedLevelsChanged() {
			updateElementLevels();
		}
		
		private void updateIfNecessary(ScriptElement parent, ScriptElement element) {
			// Steps, scenes and frames change the set of areas and force a full rebuild. A
			// FileReference only affects how its parent is drawn, so just the parent is repainted.
			// Other elements are ignored.
			if (element instanceof Proxy) {
				element = ((Proxy)element).getProxiedElement();
			}
			if (element instanceof Step || element instanceof Scene || element instanceof Frame) {
				updateContentAndSelectAnnotation();
			} else if (element instanceof FileReference) {
				repaintElement(parent);
			}
		}
	}
}
