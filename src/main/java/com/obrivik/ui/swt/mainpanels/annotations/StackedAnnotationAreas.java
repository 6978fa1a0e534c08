package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport.FullscreenMouseListener;
import com.obrivik.ui.swt.mainpanels.annotations.AnnotationArea.WidgetKind;
import com.obrivik.ui.swt.util.DelayedRunnable;
import com.obrivik.ui.swt.util.ScrollOffsetManager;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Groups several {@link AnnotationArea} instances into one stacked widget. The
 * set of AnnotationArea instances is determined via a callback which is
 * executed whenever an update is scheduled via {@link #updateList()}.
 */
public class StackedAnnotationAreas {
	public interface AnnotationListCreator {
		/**
		 * This method is called back when {@link StackedAnnotationAreas} needs to
		 * know which element instances and annotations to create annotation
		 * widgets for.
		 *
		 * It returns the full set of annotations. An empty list is used to
		 * indicate that no annotations should be shown.
		 *
		 * @return a list of AnnotationArea instances.
		 */
		List<AnnotationArea> createAnnotationList(ContentManager contentManager);
	}

	public interface LabelProvider {
		/**
		 * This method is called back to get the label text that should be displayed
		 * in the header of the {@link StackedAnnotationAreas}.
		 *
		 * @return {@code null} to hide the label, or the text to display.
		 */
		String getLabel();

		/**
		 * This method is called back to find out whether or not the label needs to
		 * contain an indicator that the elements have references.
		 *
		 * @return {@code true} if reference indication should be shown, {@code false}
		 *         otherwise.
		 */
		boolean hasReferences();
	}

	/**
	 * Paints a bar of 3 scaled pixels just left of the child that holds the last focused area. For
	 * example, a child at x 10 gets a bar that ends at x 10. Only used when there is no label
	 * provider.
	 */
	private class FocusAnnotationPainter implements PaintListener {
		@Override
		public void paintControl(PaintEvent e) {
			if ((fLastFocusArea != null) && fLastFocusArea.isValid()) {
				Control control = fLastFocusArea.getWidget();
				Shell shell = Display.getCurrent().getActiveShell();
				// The bar is only painted while the focused area's shell is the active one.
				if (shell != control.getShell()) {
					return;
				}
				// ensure that the control is contained within the annotation area
				HashSet<Control> contentChilds = new HashSet<>();
				for (Control child : fContentArea.getChildren()) {
					contentChilds.add(child);
				}
				// Walks up from the focused widget to the direct child of fContentArea. That
				// child's bounds are relative to fContentArea, the control being painted, so the
				// bar can be drawn at them directly.
				while (true) {
					if (contentChilds.contains(control)) {
						break;
					}
					control = control.getParent();
					if (control == null) {
						// not contained, no indication!
						return;
					}
				}
				Color color = e.gc.getBackground();
				// The color is created for each paint. The old background is restored before the
				// color is disposed, so the GC never keeps a disposed color.
				Color tmpColor = new Color(e.display, 0, 120, 215);
				e.gc.setBackground(tmpColor);
				Rectangle areaRect = control.getBounds();
				int barWidth = WidgetFactory.getScaledSize(3);
				int barHeight = areaRect.height;
				// bar left of the focused area
				e.gc.fillRectangle(areaRect.x - barWidth, areaRect.y, barWidth, barHeight);
				e.gc.setBackground(color);
				tmpColor.dispose();
			}
		}
	}

	private class UpdateScrollBarRunnable extends DelayedRunnable {
		private boolean fUpdateLayout = false;

		@Override
		public void execute() {
			if (fUpdateLayout) {
				fContentManager.updateTextAreaLayout();
				invalidateSelectionHighlight();
				fUpdateLayout = false;
			}
			if ((fContentArea == null) || fContentArea.isDisposed() || (fContentAreaScroller == null)
					|| fContentAreaScroller.isDisposed()) {
				return;
			}
			// Height is computed for the current width, so wrapped content gets its real height.
			// That height becomes the scroller's minimum, and the scroller shows the vertical bar
			// once it exceeds the viewport.
			Point precomputedSize = fContentArea.getSize();
			Point computedSize = fContentArea.computeSize(precomputedSize.x, SWT.DEFAULT, false);
			fContentAreaScroller.setMinHeight(computedSize.y);
			checkScrollingOffset();
		}

		public void setUpdateLayout(boolean updateLayout) {
			// Flags are ORed, so a pending layout request survives a later schedule that passes
			// false, such as one from a resize.
			fUpdateLayout = fUpdateLayout || updateLayout;
		}
	}

	/**
	 * A runnable which updates the content of a collection of
	 * {@link StackedAnnotationAreas} instances.
	 *
	 * For every scheduled instance the list of {@link AnnotationArea} instances
	 * is recreated via its callback and adopted, recreating the widgets if the
	 * shown {@link ScriptElement} instances changed.
	 */
	public static class UpdateContentRunnable extends DelayedRunnable {
		private final HashSet<StackedAnnotationAreas> fAreasToUpdate = new HashSet<>();
		private final ContentManager fContentManager;

		public UpdateContentRunnable() {
			this(null);
		}

		public UpdateContentRunnable(ContentManager contentManager) {
			fContentManager = contentManager;
		}

		/**
		 * Schedules the given StackedAnnotationAreas instance for being updated.
		 * The runnable is only scheduled if the instance was not already pending.
		 *
		 * @param aaTA The StackedAnnotationAreas instance to schedule.
		 */
		public final void updateAnnotations(StackedAnnotationAreas aaTA) {
			if (fAreasToUpdate.add(aaTA)) {
				schedule();
			}
		}

		/**
		 * Removes an instance that may have previously been scheduled in
		 * {@link #updateAnnotations(StackedAnnotationAreas)} from updating. If the
		 * instance was not scheduled, this method has no effect.
		 *
		 * @param aaTA The StackedAnnotationAreas instance of which the updates
		 *             should be canceled.
		 */
		public final void cancelUpdates(StackedAnnotationAreas aaTA) {
			fAreasToUpdate.remove(aaTA);
		}

		@Override
		public void execute() {
			Composite panel = null;
			if ((fContentManager != null) && (fContentManager.getPanel() != null)
					&& !fContentManager.getPanel().isDisposed()) {
				panel = fContentManager.getPanel();
			}

			try {
				if (panel != null) {
					// The whole panel defers layout once for all instances. The finally block ends
					// the deferral even if a callback throws.
					panel.setLayoutDeferred(true);
				}
				// update all registered AnnotationArea instances.
				for (StackedAnnotationAreas aaTA : fAreasToUpdate) {
					aaTA.adoptTextAreas(aaTA.createAnnotationList());
				}
				// Cleared only after every instance has been updated.
				fAreasToUpdate.clear();
			} finally {
				if (panel != null) {
					panel.setLayoutDeferred(false);
				}
			}
		}
	}

	private AnnotationListCreator fAnnotationListCreator;
	private ContentManager fContentManager;
	private List<AnnotationArea> fAnnotationAreas;
	private AnnotationArea fLastFocusArea;
	private ScriptElement fFocusElement;
	private ScrolledComposite fContentAreaScroller;
	private Composite fContentArea;
	private final UpdateScrollBarRunnable fScrollBarUpdater = new UpdateScrollBarRunnable();
	private final UpdateContentRunnable fContentUpdater;
	private ScrollOffsetManager fScrollOffsetManager;

	private LabelProvider fLabelProvider;

	/**
	 * @param contentUpdater A UpdateContentRunnable instance that will be used to
	 *                       schedule AnnotationArea updates via
	 *                       {@link UpdateContentRunnable#updateAnnotations(StackedAnnotationAreas)},
	 *                       or {@code null} to use a new one.
	 */
	public StackedAnnotationAreas(UpdateContentRunnable contentUpdater) {
		// Sharing one runnable lets several instances update in a single pass under one layout
		// deferral.
		if (contentUpdater != null) {
			fContentUpdater = contentUpdater;
		} else {
			fContentUpdater = new UpdateContentRunnable();
		}
	}

	/**
	 * Creates a new annotation area widget using the given parent composite.
	 *
	 * @param parent   The parent composite to create the widget in.
	 * @param insertAt If set to a nonnegative value, the newly generated widget
	 *                 will be placed below the child of the given parent at that
	 *                 position.
	 * @param widgetKind For {@link WidgetKind#SINGLE_AREA} the content is placed
	 *                 in a vertically scrolling {@link ScrolledComposite}.
	 * @return The newly created outer SWT widget used for the annotation area,
	 *         which may either be the {@link ScrolledComposite} or the inner
	 *         {@link Composite}.
	 */
	public final Control createWidget(Composite parent, int insertAt, WidgetKind widgetKind) {
		GridLayout layout = new GridLayout();
		Control control = null;
		int cstyle = SWT.NONE;
		// The border, the header painter and the top margin are fixed at creation from
		// fLabelProvider. A later setLabelProvider call only redraws, so the provider must be set
		// before createWidget to get a header.
		if (fLabelProvider != null) {
			cstyle |= SWT.BORDER;
		}
		boolean grabVertical = false;
		if (widgetKind == WidgetKind.SINGLE_AREA) {
			fContentAreaScroller = new ScrolledComposite(parent, SWT.V_SCROLL);
			control = fContentAreaScroller;
			grabVertical = true;
			fContentArea = new Composite(fContentAreaScroller, cstyle);
			// A new width changes the wrapped height, so the scroll range is recomputed after a
			// delay.
			fContentArea.addControlListener(new ControlAdapter() {
				@Override
				public void controlResized(ControlEvent e) {
					updateContentScrollBar(false);
				}
			});
		} else {
			fContentArea = new Composite(parent, cstyle);
			control = fContentArea;
		}
		if (fLabelProvider != null) {
			// With a label provider, fContentManager must already be set through setListCreator,
			// or this line fails.
			final Color annotationColor = fContentManager.getPanel().getAnnotationColor();
			final Color shadeColor = fContentManager.getPanel().getShadedAnnotationColor();
			fContentArea.setBackground(shadeColor);
			final int margin = AnnotationAreaFrame.getMargin();
			// Header height is the label height plus one margin. For example, label 16 and margin
			// 4 give 20, which also becomes the layout's top margin so the cards start below the
			// header.
			int heightTop = AnnotationAreaFrame.getLabelHeight(fContentArea) + margin;
			fContentArea.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					String label = null;
					// Returning early leaves the top margin reserved, so the header strip stays
					// empty.
					if ((fLabelProvider == null) || ((label = fLabelProvider.getLabel()) == null)) {
						return;
					}
					Color color = e.gc.getBackground();
					e.gc.setBackground(annotationColor);
					// paint header background
					e.gc.fillRectangle(e.x, 0, e.width, heightTop);

					// paint header text
					e.gc.setForeground(e.gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
					e.gc.drawText(label, margin, margin);

					e.gc.setBackground(color);
					if (fLabelProvider.hasReferences()) {
						Rectangle clientRect = fContentArea.getClientArea();
						AnnotationArea.paintReferenceIndication(e.gc, clientRect, margin);
					}
				}
			});
			layout.marginTop = heightTop;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
		} else {
			fContentArea.addPaintListener(new FocusAnnotationPainter());
		}
		// Clicks on the empty content area pass focus on to an annotation.
		fContentArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				setKeyboardFocus();
			}
		});

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, grabVertical);
		control.setLayoutData(gd);

		// moveBelow places the widget right after the child at insertAt; insertAt 0 makes it the
		// second child. Indices past the end leave it last.
		if (insertAt >= 0) {
			Control[] children = control.getParent().getChildren();
			if (insertAt < children.length) {
				control.moveBelow(children[insertAt]);
			}
		}

		fContentArea.setLayout(layout);
		if (fContentAreaScroller != null) {
			initScrolledComposite(fContentAreaScroller, fContentArea);
			if (fScrollOffsetManager == null) {
				fScrollOffsetManager = new ScrollOffsetManager();
			}
			// One ScrollOffsetManager is kept and pointed at the newest scroller.
			fScrollOffsetManager.setScrolledComposite(fContentAreaScroller);
		} else {
			if (fScrollOffsetManager != null) {
				fScrollOffsetManager.setScrolledComposite(null);
			}
			fScrollOffsetManager = null;
		}

		// The initial list is built synchronously here, unlike updateList, which is asynchronous.
		List<AnnotationArea> contents = createAnnotationList();
		setTextAreas(contents);

		return control;
	}

	/**
	 * Sets the label provider of this annotation area collection to the given
	 * instance.
	 *
	 * This method triggers a redraw of the content area. It will not cause the
	 * annotation list to be recreated.
	 *
	 * @param labelProvider The new label provider, can be {@code null} to disable
	 *                      display of a header with a label.
	 */
	public final void setLabelProvider(LabelProvider labelProvider) {
		fLabelProvider = labelProvider;
		if ((fContentArea != null) && !fContentArea.isDisposed()) {
			fContentArea.redraw();
		}
	}

	/**
	 * Sets the annotation list provider callback and the ContentManager, and
	 * schedules an update of the list of annotations via {@link #updateList()},
	 * so that the annotations appear asynchronously.
	 *
	 * @param annotationListCreator The callback to use to create the annotation
	 *                              list.
	 * @param contentManager The ContentManager passed to the callback.
	 */
	public final void setListCreator(AnnotationListCreator annotationListCreator,
			ContentManager contentManager) {
		fAnnotationListCreator = annotationListCreator;
		fContentManager = contentManager;
		updateList();
	}

	public final void updateList() {
		fContentUpdater.updateAnnotations(this);
	}

	/**
	 * Disposes the content of this list, which includes all the widgets owned by
	 * all annotation area instances.
	 */
	public final void disposeList() {
		if (fContentArea != null) {
			fContentArea.dispose();
			fContentArea = null;
		}
		if (fContentAreaScroller != null) {
			fContentAreaScroller.dispose();
			fContentAreaScroller = null;
		}
		// Cancelling first keeps a pending update from adopting a new list for this disposed area.
		fContentUpdater.cancelUpdates(this);
		setTextAreas(null);
	}

	public final void setSearchTerms(String searchTerms) {
		if (fAnnotationAreas != null) {
			for (AnnotationArea ta : fAnnotationAreas) {
				ta.setSearchTerms(searchTerms);
			}
		}
	}

	/**
	 * Requests the ContentManager to redo the text area layout. This method only
	 * works if the content manager of this instance is not {@code null}.
	 *
	 * The layout update does not happen synchronously with this method call, it
	 * is scheduled to be done later.
	 */
	public final void updateTextAreaLayout() {
		if (fContentManager != null) {
			updateContentScrollBar(true);
		}
	}

	/**
	 * Triggers a redraw of all text area labels that are currently shown.
	 */
	public final void redrawLabels() {
		if (fAnnotationAreas != null) {
			for (AnnotationArea ta : fAnnotationAreas) {
				if (ta.isValid()) {
					Rectangle rect = ta.getWidget().getBounds();
					ta.getWidget().redraw(0, 0, rect.width, rect.height, true);
				}
			}
		}
	}

	/**
	 * Redraws the widget of the first {@link AnnotationArea#isValid()} instance
	 * in this set for which {@link AnnotationArea#isElement(ScriptElement)} holds
	 * for the given element.
	 *
	 * @param element The element for which the widget should be redrawn.
	 */
	public final void redraw(ScriptElement element) {
		if (fAnnotationAreas != null) {
			for (AnnotationArea ta : fAnnotationAreas) {
				if (ta.isValid() && ta.isElement(element)) {
					Rectangle rect = ta.getWidget().getBounds();
					ta.getWidget().redraw(0, 0, rect.width, rect.height, true);
					break;
				}
			}
		}
	}

	private void setTextAreas(List<AnnotationArea> contents) {
		// The same list instance, including null for null, needs no rebuild.
		if (fAnnotationAreas == contents) {
			return;
		}

		Composite panel = null;
		if ((fContentArea != null) && !fContentArea.isDisposed()) {
			panel = fContentArea;
		}

		try {
			if (panel != null) {
				// Redraw and layout stay off while all widgets are disposed and recreated, so the
				// panel repaints once at the end.
				panel.setRedraw(false);
				panel.setLayoutDeferred(true);
			}
			// We'll first dispose all previous AnnotationArea objects and ONLY
			// THEN (re-)create any widgets.
			if (fAnnotationAreas != null) {
				for (int i = 0; i < fAnnotationAreas.size(); ++i) {
					AnnotationArea ta = fAnnotationAreas.get(i);
					ta.dispose();
				}
			}
			if (panel != null) {
				Control[] children = panel.getChildren();
				for (int i = children.length - 1; i >= 0; --i) {
					children[i].dispose();
				}
				// Widgets are only created when a live content area exists. Otherwise the list is
				// only stored.
				if (contents != null) {
					// When this instance paints a header, the cards omit their own label.
					WidgetKind defaultKind =
							(fLabelProvider != null) ? WidgetKind.AUTO_GROWING_CARD_NO_LABEL
									: WidgetKind.AUTO_GROWING_CARD;
					for (int i = 0; i < contents.size(); ++i) {
						AnnotationArea ta = contents.get(i);
						ta.createWidget(panel, i, defaultKind);
					}
				}
			}
		} finally {
			if (panel != null) {
				updateTextAreaLayout();
				panel.setLayoutDeferred(false);
				panel.setRedraw(true);
			}
		}

		// Stored only after the widgets exist, so the remembered focus element can be highlighted
		// again without taking keyboard focus.
		fAnnotationAreas = contents;
		if ((fFocusElement != null) && (fAnnotationAreas != null)) {
			focusAnnotations(fFocusElement, false);
		}
	}

	private void adoptTextAreas(List<AnnotationArea> contents) {
		boolean identical = false;
		if (fAnnotationAreas != null) {
			// The callback must not return null, since size() is read here. The list counts as
			// identical only when both lists have the same length and hold the very same element
			// instances at every index. For example, [a, b] against [b, a] counts as changed and
			// rebuilds every widget.
			identical = (contents.size() == fAnnotationAreas.size());
			if (identical) {
				for (int i = 0; i < contents.size(); ++i) {
					AnnotationArea ta1 = contents.get(i);
					AnnotationArea ta2 = fAnnotationAreas.get(i);
					if (ta1.getElement() != ta2.getElement()) {
						identical = false;
						break;
					}
				}
			}
		}

		if (!identical) {
			setTextAreas(contents);
		} else {
			// update the existing widgets
			redrawLabels();
		}
	}

	private List<AnnotationArea> createAnnotationList() {
		if (fAnnotationListCreator != null) {
			return fAnnotationListCreator.createAnnotationList(fContentManager);
		} else {
			// An empty list, not null, so adoptTextAreas can compare sizes.
			return Collections.emptyList();
		}
	}

	private void initScrolledComposite(ScrolledComposite scrolledComposite, Composite contentArea) {
		// Keeping the bar always visible keeps the content width stable, so the computed height
		// does not jump when the bar would appear. Focused controls are not scrolled into view by
		// the ScrolledComposite itself; the offset is left to fScrollOffsetManager.
		scrolledComposite.setAlwaysShowScrollBars(true);
		scrolledComposite.setContent(contentArea);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setShowFocusedControl(false);

		ScrollBar vbar = scrolledComposite.getVerticalBar();
		if (vbar != null) {
			// Scroll steps are 20 pixels for a line and 200 for a page.
			vbar.setIncrement(20);
			vbar.setPageIncrement(200);
		}
	}

	private void updateContentScrollBar(boolean updateLayout) {
		fScrollBarUpdater.setUpdateLayout(updateLayout);
		fScrollBarUpdater.schedule();
	}

	public final void setFocusAnnotationArea(AnnotationArea annotationArea) {
		fLastFocusArea = annotationArea;
		if ((fContentArea != null) && !fContentArea.isDisposed()) {
			fContentArea.redraw();
		}
	}

	public final boolean focusLastFocusAnnotationArea() {
		if (fLastFocusArea != null) {
			return fLastFocusArea.setKeyboardFocus();
		}
		return false;
	}

	/**
	 * The last focused area is preferred while it is valid; otherwise the first area gets focus.
	 */
	public final boolean setKeyboardFocus() {
		if ((fLastFocusArea != null) && fLastFocusArea.isValid()) {
			return focusLastFocusAnnotationArea();
		}
		if ((fAnnotationAreas != null) && (fAnnotationAreas.size() > 0)) {
			return fAnnotationAreas.get(0).setKeyboardFocus();
		}
		return false;
	}

	public final AnnotationArea getCurrentAnnotationArea() {
		return fLastFocusArea;
	}

	public final AnnotationArea focusAnnotations(ScriptElement focusElement,
			boolean useKeyboardFocus) {
		AnnotationArea focusArea = null;
		if (fAnnotationAreas != null) {
			for (AnnotationArea ta : fAnnotationAreas) {
				if (ta.getElement() == focusElement) {
					focusArea = ta;
					if (useKeyboardFocus) {
						ta.setKeyboardFocus();
					} else {
						// Without keyboard focus, only the scroll target and the painted focus bar
						// change.
						setFocusControl(ta.getWidget());
						setFocusAnnotationArea(ta);
					}
					break;
				}
			}
		}
		invalidateSelectionHighlight();
		// Remembered even when no area matches, so it is applied again after the next rebuild.
		fFocusElement = focusElement;
		return focusArea;
	}

	public final void invalidateSelectionHighlight() {
		if (fContentArea != null) {
			fContentArea.redraw();
		}
	}

	/**
	 * An unset list is invalid, while an empty list is valid.
	 */
	public final boolean isValid() {
		if (fAnnotationAreas == null) {
			return false;
		}
		for (AnnotationArea ta : fAnnotationAreas) {
			if (!ta.isValid()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds a full-screen mouse listener to the content area managed by this
	 * instance.
	 *
	 * @param listener The listener to add, must not be {@code null}.
	 */
	public final void addFullscreenMouseListener(FullscreenMouseListener listener) {
		// Requires a prior createWidget call, since fContentArea is used directly.
		fContentArea.addMouseMoveListener(listener);
		fContentArea.addMouseTrackListener(listener);
	}

	/**
	 * Removes a full-screen mouse listener that was previously added via
	 * {@link #addFullscreenMouseListener(FullscreenMouseListener)}.
	 *
	 * @param listener The listener to remove, must not be {@code null}.
	 */
	public final void removeFullscreenMouseListener(FullscreenMouseListener listener) {
		fContentArea.removeMouseMoveListener(listener);
		fContentArea.removeMouseTrackListener(listener);
	}

	/**
	 * Returns the {@link UpdateContentRunnable} used by this instance to schedule
	 * updates of its annotations.
	 *
	 * @return The UpdateContentRunnable of this instance.
	 */
	public final UpdateContentRunnable getUpdateContentRunnable() {
		return fContentUpdater;
	}

	public final void setFocusControl(Control control) {
		if (fScrollOffsetManager != null) {
			fScrollOffsetManager.setFocusControl(control);
		}
	}

	public final void checkScrollingOffset() {
		if (fScrollOffsetManager != null) {
			fScrollOffsetManager.checkScrollingOffset();
		}
	}
}
