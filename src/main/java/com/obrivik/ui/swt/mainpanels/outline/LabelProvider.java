package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.tree.ElementTree;
import com.obrivik.ui.swt.icons.IconFactory;

import java.util.HashSet;

import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Owner-draw label provider for the outline tree. Text and image are set in update(), while
 * erase() and paint() draw nothing. It listens to the document and fires label-change events for
 * the rows that need repainting.
 */
public abstract class LabelProvider extends OwnerDrawLabelProvider {

	/*
	 * Listener to be notified about changed elements in the document.
	 */
	private final ScriptDocumentListener fDocumentListener;
	
	private final ScriptDocument fDocument;
	
	/*
	 * Model object from which the outline's elements are obtained.
	 */
	protected final OutlineModel fStructureModel;

	/*
	 * Column info objects, one per column.
	 */
	private final ColumnInfo[] fColumnInfos;

	/*
	 * A slightly different color from the system background color; used for
	 * alternating the row background color.
	 */
	protected final Color fAlternateBGColor;
	
	/*
	 * SearchResults
	 */
	protected final Color fSearchResultBGColor;
	protected final Color fAlternateSearchResultBGColor;
	
	/*
	 * A reference to the helper class that adds extra row spacing if requested.
	 */
	private final RowSpacer fRowSpacer;

	/*
	 * Set of elements that are affected by character detection.
	 */
	private final HashSet<ScriptElement> fElementsAffectedByCharacterDetection;
	
	/*
	 * Column under the mouse
	 */
	private int fHoverColumn = -1;
	
	protected LabelProvider(OutlineModel structureModel, 
							ScriptDocument document,
							ColumnInfo[] columnInfos,
							Display display,
							RowSpacer rowSpacer) {
		fStructureModel = structureModel;
		fDocument = document;
		fColumnInfos = columnInfos;		
		fRowSpacer = rowSpacer;
		
		fElementsAffectedByCharacterDetection = new HashSet<ScriptElement>();
		
		/*
		 * Listen to document changes in order to update the affected labels.
		 */
		fDocumentListener = new ScriptDocumentAdapter() {

			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event) {
				// Turning points are resolved to their row first, which may be a combined turning
				// point.
				if (element instanceof TurningPoint) {
					invalidateTurningPointElement(element);
				} else {
					final int propertyID = event.getPropertyID();

					// A set, so an element reported by several columns is invalidated only once.
					HashSet<ScriptElement> affectedElements = new HashSet<ScriptElement>();
					// Changes of these properties require the element's own
					// row to be updated.
					if (propertyID == PropertyIDs.OVERVIEW_BG_COLOR ||
						propertyID == PropertyIDs.OVERVIEW_FG_COLOR) {
						affectedElements.add(element);
					}

					for (ColumnInfo info : fColumnInfos) {
						ScriptElement[] elements = info.affectedElementsForChangedProperty(
								LabelProvider.this, element, propertyID);
						if (elements != null) {
							for (ScriptElement affectedElement : elements) {
								affectedElements.add(affectedElement);
							}
						}
					}
					// An empty set yields an empty array, not null, so this never invalidates all
					// labels.
					invalidateElements(affectedElements.toArray(new ScriptElement[affectedElements.size()]));
				}
			}

			@Override
			public void elementAdded(ScriptElement parent, ScriptElementList list, int index, ScriptElement element) {
				fireChangedEventForAddedOrRemovedElement(element);
			}

			@Override
			public void elementRemoved(ScriptElement parent, ScriptElementList list, int index, ScriptElement element) {
				fireChangedEventForAddedOrRemovedElement(element);
			}

			private void fireChangedEventForAddedOrRemovedElement(ScriptElement element) {
				boolean fireEvent = false;
				// One affected column is enough, because a null array invalidates every label
				// anyway.
				for (ColumnInfo info : fColumnInfos) {
					if (info.isAffectedByAddedOrRemovedElement(LabelProvider.this, element)) {
						fireEvent = true;
						break;
					}
				}
				if (fireEvent) {
					// A null element array invalidates all labels.
					invalidateElements(null);
				}
			}
			
			@Override
			public void characterDetectionFinished() {
				// Elements collected during character detection are invalidated in one event when
				// it finishes. The set is cleared afterwards, also when it was empty.
				int size = fElementsAffectedByCharacterDetection.size();
				if (size > 0) {
					invalidateElements(fElementsAffectedByCharacterDetection
							.toArray(new ScriptElement[size]));
				}
				fElementsAffectedByCharacterDetection.clear();
			}
		};
		fDocument.addListener(fDocumentListener);
				
		/*
		 * Create a slightly different color from the system background color.
		 * It will be used for alternating the row background color.
		 */
		final Color systemColor = display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		// Each channel is 4 darker, clamped at 0. A white background (255, 255, 255) gives (251,
		// 251, 251).
		fAlternateBGColor = new Color(display, 
				Math.max(0, systemColor.getRed() - 4), 
				Math.max(0, systemColor.getGreen() - 4), 
				Math.max(0, systemColor.getBlue() - 4));
		
		// Red -40 and green -10 are clamped at 0, blue +20 at 255. White gives (215, 245, 255).
		fSearchResultBGColor = new Color(display, 
				Math.max(0, systemColor.getRed() - 40),
				Math.max(0, systemColor.getGreen() - 10), 
				Math.min(255, systemColor.getBlue() + 20));
		
		// 4 darker than the search colour, for alternating columns. From white this gives (211,
		// 241, 251).
		fAlternateSearchResultBGColor = new Color(display, 
				Math.max(0, fSearchResultBGColor.getRed() - 4), 
				Math.max(0, fSearchResultBGColor.getGreen() - 4), 
				Math.max(0, fSearchResultBGColor.getBlue() - 4));
	}

	@Override
	public void dispose() {
		// The three colours created in the constructor are disposed here. The system colour
		// belongs to the display and is left alone.
		fDocument.removeListener(fDocumentListener);
		fAlternateBGColor.dispose();
		fSearchResultBGColor.dispose();
		fAlternateSearchResultBGColor.dispose();
		
		super.dispose();
	}
	
	/**
	 * @param columnIndex The index of the column, beginning with the outline plot
	 */
	public void setHoverColumn(int columnIndex, ScriptElement element) {
		// Only an actual column change repaints. With a null element the column is stored but no
		// row is invalidated.
		if (columnIndex != fHoverColumn) {
			fHoverColumn = columnIndex;
			if (element != null) {
				invalidateElement(element);
			}
		}
	}
	
	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		int columnIndex = cell.getColumnIndex();

		cell.setBackground(getBackground(element, columnIndex));
		cell.setForeground(getForeground(element, columnIndex));
		cell.setFont(getFont(element, columnIndex));
		
		// When the subclass paints the element or the column itself, text and image are cleared.
		// Otherwise they come from the column infos.
		if (isElementPainted(element) || isColumnPainted(element, columnIndex)) {
			cell.setText(null);
			cell.setImage(null);
		} else {
			cell.setText(getColumnText(element, columnIndex));
			cell.setImage(getColumnImage(element, columnIndex));
		}
		
		super.update(cell);
	}
	
	@Override
	protected void measure(Event event, Object element) {
		int extraRowSpacing = fRowSpacer != null ? fRowSpacer.getExtraRowSpacing() : 0;		
		event.height = getRowHeight(event.height, extraRowSpacing);
	}

	/**
	 * Never shrinks the row. With icon size 16, scale 1 and extra spacing 2, rows are at least 16
	 * + 2 + 2 = 20 pixels high.
	 */
	public static int getRowHeight(int originalHeight, int extraRowSpacing) {
		/*
		 * If the original height of the row is not sufficient to display the
		 * icon it is increased.
		 */
		return Math.max(originalHeight, IconFactory.getIconSize() +
									    IconFactory.getIconScale() * 2 +
									    extraRowSpacing);
	}
	
	@Override
	protected void erase(Event event, Object element) {
		// Never draw the standard cell background.
	}

	@Override
	protected void paint(Event event, Object element) {
		// Instead of painting the background in erase() and drawing the text in
		// paint(), we will do so in update().
	}
	
	protected abstract int[] getColumnOrder();
	
	protected abstract boolean isElementPainted(Object element);
	
	protected abstract boolean isColumnPainted(Object element, int columnIndex);	
	
	/**
	 * Returns null when fColumnInfos is null. columnIndex must be a valid index into fColumnInfos.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		Image img = null;
		if (!isElementPainted(element) && fColumnInfos != null) {
			img = fColumnInfos[columnIndex].getCellImage(element);
		}
		return img;
	}

	public String getColumnText(Object element, int columnIndex) {
		String label = null;
		if (!isElementPainted(element) && fColumnInfos != null) {
			label = fColumnInfos[columnIndex].getCellLabel(element);
		}
		return label;
	}
	
	/**
	 * fHoverColumn starts at -1, so no tool tip is shown until a column is hovered. Indices
	 * outside fColumnInfos also give null.
	 */
	public String getToolTipText(Object element) {
		String text = null;
		if (fColumnInfos == null ||
			// No tool tip if mouse is in the outline's or plot's tree column 
			fHoverColumn < 0 ||
			fHoverColumn >= fColumnInfos.length) {
			
		} else {
			text = fColumnInfos[fHoverColumn].getCellToolTip(element);
		}
		return text;
	}

	/**
	 * Maps a logical column index determined by the position of each column in
	 * the spreadsheet initially to the visible index of the column.
	 * 
	 * @param index The original column index
	 * @return The new, visible index of the column
	 */
	protected int getVisibleColumnIndex(int index) {
		// An index missing from the column order is returned unchanged.
		int visibleColumnIndex = index;
		int[] columnOrder = getColumnOrder();
		for (int i = 0; i < columnOrder.length; i++) {
			if (columnOrder[i] == index) {
				visibleColumnIndex = i;
				break;
			}
		}
		return visibleColumnIndex;
	}
	
	public Color getBackground(Object element, int columnIndex) {
		// Parity is taken on the visible index, so the stripes keep alternating after columns are
		// reordered. Null keeps the default background.
		if (getVisibleColumnIndex(columnIndex) % 2 == 1) {
			return fAlternateBGColor;
		}
		return null;
	}

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}
	
	public Font getFont(Object element, int columnIndex) {
		return null;
	}
	
	/**
	 * This method tries to resolve a TurningPoint object to one of its parents
	 * because only Steps and Scenes are on a row and would need to be updated.
	 */
	public final void invalidateTurningPointElement(ScriptElement element) {
		ElementTree tree = fStructureModel.getTree();
		/*
		 * If the turning point is not in the tree itself, search linearly for
		 * the combined turning point containing it.
		 */
		if (!tree.hasElement(element)) {
			// Linear search of the whole tree, and the first combined turning point containing the
			// element wins. If none contains it, nothing is invalidated.
			ScriptElement combinedTurningPoint = null;
			for (ScriptElement el : tree) {
				if (el instanceof CombinedTurningPoint && 
					el.getChildren().contains(element)) {
					combinedTurningPoint = el;
					break;
				}
			}
			if (combinedTurningPoint == null) {
				return;
			} else {
				element = combinedTurningPoint;
			}
		}
		
		invalidateElement(element);
	}
	
	public final void invalidateElement(ScriptElement element) {
		fireLabelProviderChanged(new LabelProviderChangedEvent(this, element));
	}
	
	public final void invalidateElements(ScriptElement[] elements) {
		fireLabelProviderChanged(new LabelProviderChangedEvent(this, elements));
	}

	/**
	 * Defers invalidation until characterDetectionFinished. Repeated adds collapse in the set.
	 */
	public final void invalidateElementAfterCharacterDetectionFinished(ScriptElement element) {
		fElementsAffectedByCharacterDetection.add(element);
	}
	
	public interface RowSpacer {
		int getExtraRowSpacing();
	}
}
