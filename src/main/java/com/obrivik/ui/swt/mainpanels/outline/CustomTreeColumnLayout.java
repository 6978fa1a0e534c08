/*
 * Computes column widths for the outline tree. It hooks JFace's per-column layout-data lookup to
 * raise the outline column's minimum width to the widest outline text, and to size the enumeration
 * column to its widest indented label. Each maximum is cached together with the element that
 * produced it. elementChanged and elementRemoved update or drop that cache, and invalidate sets
 * flags so the next layout pass rescans the model. Relayouts are posted to the display with
 * asyncExec and merged through a pending flag, so many changes in one event cycle cause one
 * layout.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Tree;

class CustomTreeColumnLayout extends TreeColumnLayout {

	private final OutlinePanel fOutlinePanel;
	/**
	 * The elements holding the current maxima; identity checks against them show when a change may
	 * have shrunk a maximum, which forces a full rescan.
	 */
	private ScriptElement fElementWithWidestOutline;
	private ScriptElement fElementWithWidestEnumeration;
	private int fWidestOutline;
	private int fWidestEnumeration;
	private int fUserMinimumOutlineWidth;
	private int fTreeIndentation;
	private int fTreeExtraSpacing;
	private boolean fCalculateOutlineWidths;
	private boolean fCalculateEnumerationWidths;
	private boolean fAutoResizeOutlineColumn;
	/**
	 * Pending flags for the two asyncExec paths, so at most one runnable of each kind is queued at
	 * a time.
	 */
	private boolean fColumnLayoutScheduled;
	private boolean fEnumerationCheckScheduled;
	/**
	 * The outline column's weight data seen in the last layout pass; null after invalidate, and
	 * allowOutlineWidth stores a user width only while it is set.
	 */
	private ColumnWeightData fOutlineWeightData;

	public CustomTreeColumnLayout(OutlinePanel outlinePanel) {
		super();
		fOutlinePanel = outlinePanel;
		fCalculateOutlineWidths = true;
		fCalculateEnumerationWidths = true;
		fAutoResizeOutlineColumn = true; /* might be disabled by user */
		fColumnLayoutScheduled = false;
		fEnumerationCheckScheduled = false;
		fUserMinimumOutlineWidth = 100; /* always > 0! */

		// Pixels per tree level, chosen per platform and then scaled; for example, Windows starts
		// from 20 before scaling.
		if (ObriVik.runsOnMacOSX())
			fTreeIndentation = 19;
		else if (ObriVik.runsOnWindows())
			fTreeIndentation = 20;
		else
			fTreeIndentation = 24;
		fTreeIndentation = WidgetFactory.getScaledSize(fTreeIndentation);

		/*
		 * This is the extra space between Enumeration column and Outline
		 * column.
		 */
		if (ObriVik.runsOnLinux())
			fTreeExtraSpacing = 4;
		else if (ObriVik.runsOnWindows()) {
			fTreeExtraSpacing = 8;
			float suggestedScale = WidgetFactory.getSuggestedUiScale();
			// The 3 extra pixels apply only for scales strictly between 1.25 and 1.75; for
			// example, 1.5 gives 8 + 3 = 11 before scaling.
			if (suggestedScale > 1.25 && suggestedScale < 1.75) {
				fTreeExtraSpacing += 3;
			}
		} else
			fTreeExtraSpacing = 0;
		fTreeExtraSpacing = WidgetFactory.getScaledSize(fTreeExtraSpacing);
	}

	/*
	 * Override of TreeColumnLayout's method:
	 */
	@Override
	protected ColumnLayoutData getLayoutData(Scrollable tree, int colNumber) {
		ColumnLayoutData result = super.getLayoutData(tree, colNumber);

		// Once allowOutlineWidth has turned auto-resize off, this block is skipped and the user's
		// minimum width stays on the data object.
		if (fAutoResizeOutlineColumn && colNumber == fOutlinePanel.getColumnManager().getOutlineColumnIndex()
				&& result instanceof ColumnWeightData) {
			fOutlineWeightData = (ColumnWeightData) result;
			// The tree is rescanned only once per invalidation; clearing the flag lets later calls
			// in the same or following passes reuse the cached width.
			if (fCalculateOutlineWidths) {
				calculateWidestOutline();
				fCalculateOutlineWidths = false;
			}
			// A 16-pixel margin on the widest text; for example, a widest outline of 240 px gives
			// a minimum of 256.
			fOutlineWeightData.minimumWidth = fWidestOutline + 16;
		}
		if (colNumber == fOutlinePanel.getColumnManager().getEnumerationColumnIndex() && result instanceof ColumnPixelData) {
			ColumnPixelData enumerationData = (ColumnPixelData) result;
			if (fCalculateEnumerationWidths) {
				calculateWidestEnumeration();
				fCalculateEnumerationWidths = false;
			}
			// The enumeration column gets a fixed pixel width; for example, a widest label of 70
			// plus a spacing of 11 gives 81.
			enumerationData.width = fWidestEnumeration + fTreeExtraSpacing;
		}
		return result;
	}

	public final int getUserMinumumOutlineWidth() {
		return fUserMinimumOutlineWidth;
	}

	/**
	 * Only widths below the current widest outline take effect, and they switch auto-resize off
	 * for good; nothing in this class sets it back to true. If no weight data has been seen yet,
	 * auto-resize is still turned off but the width is not stored.
	 */
	public final void allowOutlineWidth(int minumumWidth) {
		if (minumumWidth < fWidestOutline) {
			/* smaller */
			fAutoResizeOutlineColumn = false;
			if (fOutlineWeightData != null) {
				fUserMinimumOutlineWidth = minumumWidth;
				fOutlineWeightData.minimumWidth = minumumWidth;
			}
		}
	}

	/**
	 * Incremental update: a wider element raises the cached maximum at once, while a change to the
	 * element that holds a maximum may have shrunk it, so everything is recalculated instead.
	 */
	public final void elementChanged(ScriptElement element) {
		ScriptElement parent;
		boolean invalidate = false, relayout = false;
		int indentation = 0, elementWidth;

		/*
		 * If the element isn't visible in the tree, we don't have to update
		 * width.
		 */
		boolean visible = fOutlinePanel.fOutlineModel.isVisibleInTree(element);
		if (!visible)
			return;

		elementWidth = calculateOutlineWidth(element);
		if (elementWidth > fWidestOutline) {
			fWidestOutline = elementWidth;
			fElementWithWidestOutline = element;
			relayout = true;
		} else if (element == fElementWithWidestOutline) {
			invalidate = true;
		}

		// Adds one indentation per visible level and stops once an ancestor is collapsed. For an
		// element with two expanded visible ancestors, the loop runs three times, giving 3 ×
		// indentation; a root element gets one, which matches the scan's starting indentation.
		parent = element;
		while (parent != null && visible) {
			indentation += fTreeIndentation;
			parent = fOutlinePanel.fOutlineModel.getVisibleParent(parent);
			if (parent != null) {
				visible = fOutlinePanel.fTreeViewer.getExpandedState(parent);
			}
		}
		if (visible) {
			elementWidth = calculateEnumerationWidth(null, element, indentation,
					fOutlinePanel.getColumnManager().getShowElementType(),
					fOutlinePanel.getColumnManager().getShowElementNumbering());
			if (elementWidth > fWidestEnumeration) {
				fWidestEnumeration = elementWidth;
				fElementWithWidestEnumeration = element;
				relayout = true;
			} else if (element == fElementWithWidestEnumeration) {
				invalidate = true;
			}
		}
		// invalidate takes priority because it also schedules a layout.
		if (invalidate)
			invalidate();
		else if (relayout)
			scheduleColumnLayout();
	}

	/**
	 * Removing an element that holds no maximum cannot lower either width, so only the holders
	 * trigger a rescan.
	 */
	public final void elementRemoved(ScriptElement element) {
		if (//outline column:
		element == fElementWithWidestOutline
		//enumeration column:
		|| element == fElementWithWidestEnumeration) {
			invalidate();
		}
	}

	/**
	 * Flags are set here but read lazily in getLayoutData during the scheduled layout.
	 */
	public final void invalidate() {
		fOutlineWeightData = null;
		fCalculateOutlineWidths = true;
		fCalculateEnumerationWidths = true;
		scheduleColumnLayout();
	}

	/**
	 * With scheduled true, at most one check is posted and it relayouts asynchronously if the
	 * width changed; with false, the check runs now and lays out synchronously.
	 */
	public final void checkWidestEnumerationElement(boolean scheduled) {
		if (scheduled) {
			if (fEnumerationCheckScheduled)
				return;
			fEnumerationCheckScheduled = true;
			fOutlinePanel.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// The panel may be disposed between posting and running, so the runnable bails
					// out first.
					if (fOutlinePanel.isDisposed())
						return;
					fEnumerationCheckScheduled = false;
					int previousWidth = fWidestEnumeration;
					calculateWidestEnumeration();
					if (fWidestEnumeration != previousWidth) {
						scheduleColumnLayout();
					}
				}
			});
		} else {
			fEnumerationCheckScheduled = false;
			int previousWidth = fWidestEnumeration;
			calculateWidestEnumeration();
			if (fWidestEnumeration != previousWidth) {
				layoutColumns();
			}
		}
	}

	private void scheduleColumnLayout() {
		if (fColumnLayoutScheduled)
			return;
		fColumnLayoutScheduled = true;
		fOutlinePanel.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (fOutlinePanel.isDisposed())
					return;
				// The flag is cleared before laying out, so changes made during the layout can
				// schedule another pass.
				fColumnLayoutScheduled = false;
				layoutColumns();
			}
		});
	}

	private void layoutColumns() {
		Tree tree;

		tree = fOutlinePanel.fTreeViewer.getTree();
		// Redraw is suspended so intermediate column sizes are not painted; the recursive layout
		// with the changed flag runs getLayoutData again.
		tree.setRedraw(false);
		tree.getParent().layout(true, true);
		tree.setRedraw(true);
	}

	private int calculateOutlineWidth(ScriptElement element) {
		// Null or empty text measures 0 without creating a GC.
		String outlineName = element.getValue(PropertyIDs.OUTLINE, "");
		if (outlineName == null || outlineName.length() == 0)
			return 0;
		GC gc = new GC(fOutlinePanel.fTreeViewer.getTree());
		Point extent = gc.stringExtent(outlineName);
		gc.dispose();
		return extent.x;
	}

	private void calculateWidestOutline() {
		GC gc = new GC(fOutlinePanel.fTreeViewer.getTree());
		fElementWithWidestOutline = null;
		fWidestOutline = 0;
		calculateWidestOutline(gc, fOutlinePanel.fOutlineModel.getRootElements());
		gc.dispose();
	}

	/**
	 * Visits every descendant whether or not it is expanded, measuring raw text with no
	 * indentation, the same way calculateOutlineWidth does.
	 */
	private void calculateWidestOutline(GC gc, ScriptElement elements[]) {
		for (ScriptElement element : elements) {
			if (fOutlinePanel.fOutlineModel.hasChildren(element)) {
				calculateWidestOutline(gc, fOutlinePanel.fOutlineModel.getChildren(element));
			}

			String text = element.getValue(PropertyIDs.OUTLINE, "");
			if (text != null) {
				Point extent = gc.stringExtent(text);
				if (extent.x > fWidestOutline) {
					fWidestOutline = extent.x;
					fElementWithWidestOutline = element;
				}
			}
		}
	}

	private int calculateEnumerationWidth(GC gc, ScriptElement element, int indentation, boolean showType, boolean showNumbering) {
		int column = fOutlinePanel.getColumnManager().getEnumerationColumnIndex();
		if (column < 0) {
			return indentation; /* "impossible" but prevent from crash */
		}
		// The viewer's label provider must be this package's LabelProvider, and its cell text
		// already reflects the type and numbering settings.
		LabelProvider labelProvider = (LabelProvider) fOutlinePanel.fTreeViewer.getLabelProvider();
		String enumerationString = labelProvider.getColumnText(element, column);
		if (enumerationString == null || enumerationString.length() == 0)
			return indentation;

		/* a GC created here must also be disposed here */
		GC enumerationGc = gc;
		if (enumerationGc == null) {
			enumerationGc = new GC(fOutlinePanel.fTreeViewer.getTree());
		}
		Font font = labelProvider.getFont(element, column);
		if (font == null)
			font = fOutlinePanel.fTreeViewer.getTree().getFont();
		// A GC passed in by the caller keeps this font after the call returns.
		enumerationGc.setFont(font);
		Point extent = enumerationGc.stringExtent(enumerationString);
		if (enumerationGc != gc)
			enumerationGc.dispose();
		// For example, a label 50 px wide at an indentation of 48 gives 98.
		return extent.x + indentation;
	}

	private void calculateWidestEnumeration() {
		GC gc = new GC(fOutlinePanel.fTreeViewer.getTree());
		fElementWithWidestEnumeration = null;
		// The maximum starts at the header label's width plus 6, so the column is never narrower
		// than its header; this requires at least one label.
		fWidestEnumeration = gc.stringExtent(fOutlinePanel.getEnumerationColumnLabels()[0]).x + 6; /*
																									 * some
																									 * pixels
																									 * extra
																									 */
		calculateWidestEnumeration(gc, fOutlinePanel.fOutlineModel.getRootElements(), fTreeIndentation,
				fOutlinePanel.getColumnManager().getShowElementType(),
				fOutlinePanel.getColumnManager().getShowElementNumbering());
		gc.dispose();
	}

	/**
	 * Only Steps, Scenes and Frames are measured, and only these are descended into, and only
	 * while expanded. Children get one more indentation level, except below Scenes and below
	 * Frames that are first in their container. The indentation is restored after each recursive
	 * call so siblings keep their own level.
	 */
	private void calculateWidestEnumeration(GC gc, ScriptElement elements[], int indentation, boolean showType, boolean showNumbering) {
		int enumerationIndentation, enumerationWidth;

		for (ScriptElement element : elements) {
			if (element instanceof Step || element instanceof Scene || element instanceof Frame) {
				if (fOutlinePanel.fTreeViewer.getExpandedState(element)
						&& fOutlinePanel.fOutlineModel.hasChildren(element)) {
					enumerationIndentation = fTreeIndentation;
					/*
					 * No extra indentation below Scenes and below Frames
					 * that are first in their container:
					 */
					if (element instanceof Scene || (element instanceof Frame && element.isFirstInContainer(null))) {
						enumerationIndentation = 0;
					}
					indentation += enumerationIndentation;
					calculateWidestEnumeration(gc, fOutlinePanel.fOutlineModel.getChildren(element), indentation, showType, showNumbering);
					indentation -= enumerationIndentation;
				}

				enumerationWidth = calculateEnumerationWidth(gc, element, indentation, showType, showNumbering);
				if (enumerationWidth > fWidestEnumeration) {
					fWidestEnumeration = enumerationWidth;
					fElementWithWidestEnumeration = element;
				}
			}
		}
	}

}
