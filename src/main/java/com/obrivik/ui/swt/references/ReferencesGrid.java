/*
 * Shows the file references of a script element list as a scrolling grid of thumbnail or icon
 * tiles, all drawn on one canvas. A list listener mirrors additions and removals into ItemLayout,
 * which filters and sorts the items, places them in rows during a deferred layout pass and paints
 * them. The vertical scroll offset lives in ItemLayout and changes only through scrollVertical,
 * driven either by the scroll bar or by an animation that heads for fNextScrollTargetOffset.
 * MouseEventListener tracks the hovered tile, selects, starts renames and raises drag detection
 * itself; the drag source and drop target classes move elements in and out and draw an insertion
 * marker. The selection is held as model elements and reported to registered ReferenceGridListener
 * objects.
 */
package com.obrivik.ui.swt.references;

import com.obrivik.i18n.I18n;
import com.obrivik.model.FileReference;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.ui.swt.ScriptElementTransfer;
import com.obrivik.ui.swt.references.image_pool.AsyncImageProvider;
import com.obrivik.ui.swt.references.image_pool.ImageRequest;
import com.obrivik.ui.swt.util.CompositePart;
import com.obrivik.ui.swt.util.CompositePartContainer;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.ui.swt.util.ScrollAnimation;
import com.obrivik.ui.swt.util.SwtUtils;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.ListListener;
import com.obrivik.util.ListenerList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Acts as the CompositePartContainer for its ReferenceItem tiles, so tile painting, hovering and
 * tooltips are routed through this canvas.
 */
public class ReferencesGrid extends Canvas implements CompositePartContainer {
	private static final Logger sLogger = Logger.getLogger(ReferencesGrid.class);
	private final AsyncImageProvider fImageProvider;
	private final ScriptDocument fDocument;
	/**
	 * The list being shown, or null when none; replaced only through setReferences, which also
	 * moves the list listener.
	 */
	private ScriptElementList fReferences;
	private final ListListener<ScriptElement> fListListener;
	/**
	 * Filters applied in ItemLayout.filterItems; an item is shown only if every filter selects it.
	 */
	private final List<ViewerFilter> fFilters;
	private Comparator<String> fComparator;
	/**
	 * Backing scale capped at 1.0, used to size thumbnail requests and to limit how far a
	 * thumbnail is zoomed.
	 */
	private final float fDisplayScale;
	/**
	 * Edge length in pixels of each square tile; setIconSize keeps it within 0..256, and
	 * enlargeIcons and shrinkIcons step only between the listed sizes, leaving any other size
	 * unchanged.
	 */
	private int fItemSize;
	private boolean fShowLabels;
	private final ItemLayout fLayout;
	private final MouseEventListener fMouseListener;
	/**
	 * Position in the visible items before which the drop marker is drawn; -1 means no drag is
	 * over the grid and a value equal to the visible count means after the last item.
	 */
	private int fDropItemIndex = -1;
	/**
	 * True while a layout is pending; paint runs it early if the deferred runnable has not run
	 * yet.
	 */
	private boolean fItemLayoutScheduled;
	/**
	 * Selected model elements rather than tiles, so an element that is removed and added again
	 * comes back highlighted; cleanupSelection drops entries that no longer have a tile.
	 */
	private final List<ScriptElement> fSelectedElements;
	private final ScrollAnimation fScrollAnimation;
	/**
	 * Clamped offset the scroll animation is heading for; GridScrollAnimation.confirmTargetOffset
	 * redirects a running animation when this changes.
	 */
	private int fNextScrollTargetOffset;
	private GridDropTargetListener fDropTargetListener;
	private final RenameItemController fRenameItemController;
	private final ListenerList<ReferenceGridListener> fListeners;

	public ReferencesGrid(I18n i18n, final Composite parent, int style, ScriptDocument document) {
		super(parent, style | SWT.BORDER | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
		fDocument = document;

		// On a display with backing scale 2.0 this gives 1.0, so thumbnails are requested at 256
		// pixels and drawn at up to their own size.
		fDisplayScale = (float) Math.min(1.0, SwtUtils.getBackingScale(Display.getCurrent()));
		fItemSize = WidgetFactory.getScaledSize(64);
		fShowLabels = true;
		fImageProvider = AsyncImageProvider.getInstance(getDisplay());

		final Display display = getDisplay();
		setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		// Tiles exist only for FileReference entries, so list indexes are mapped through
		// itemIndex; in a list [ref, other, ref], an element at list index 2 becomes tile index 1.
		fListListener = new ListListener<ScriptElement>() {
			@Override
			public void elementAdded(int index, ScriptElement element) {
				if (!(element instanceof FileReference)) {
					return;
				}
				ReferenceItem item = new ReferenceItem(ReferencesGrid.this, (FileReference) element);
				fLayout.add(itemIndex(index), item);
				// A re-added element that is still in the selection gets its highlight back.
				if (fSelectedElements.contains(element)) {
					item.setActive(true);
				}
			}

			@Override
			public void elementRemoved(int index, ScriptElement element) {
				if (!(element instanceof FileReference)) {
					return;
				}
				fLayout.remove(itemIndex(index));
			}
		};
		fFilters = new ArrayList<ViewerFilter>();
		fLayout = new ItemLayout();
		fLayout.setItemSpacing(WidgetFactory.getScaledSize(6));

		fListeners = new ListenerList<ReferenceGridListener>();

		fSelectedElements = new ArrayList<ScriptElement>();
		fScrollAnimation = new GridScrollAnimation();

		final ScrollBar bar = getVerticalBar();
		if (bar != null) {
			bar.setIncrement(fItemSize / 2);
			// The bar has already moved, so only the difference from the current offset is applied
			// and the bar is not updated again.
			bar.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					int offset = getVerticalBar().getSelection() - fLayout.getVerticalScrollOffset();
					scrollVertical(offset, false);
				}
			});
		}

		fMouseListener = new MouseEventListener();
		addMouseMoveListener(fMouseListener);
		addMouseListener(fMouseListener);
		addMouseTrackListener(fMouseListener);

		setupDragSupport();
		setupDropSupport();

		// A resize needs a new layout; a move shifts the tiles under a still cursor, so the
		// hovered tile is found again.
		addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent event) {
				scheduleItemLayout();
			}

			@Override
			public void controlMoved(ControlEvent event) {
				fMouseListener.updateItemUnderMouse();
			}
		});

		addListener(SWT.Paint, new Listener() {
			@Override
			public void handleEvent(Event event) {
				paint(event);
			}
		});

		fRenameItemController = new RenameItemController(fDocument);
		// setReferences(null) detaches the list listener and disposes every tile before the rename
		// controller goes away.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				setReferences(null);
				fRenameItemController.dispose();
			}
		});
	}

	/**
	 * Ignores the same list; otherwise detaches and clears the old one, appends a tile for each
	 * FileReference of the new one in order, and only then attaches the listener so later changes
	 * are mirrored without duplicates.
	 */
	public final void setReferences(ScriptElementList list) {
		if (list == fReferences) {
			return;
		}
		if (fReferences != null) {
			fReferences.removeListener(fListListener);
			fLayout.clear();
		}
		fReferences = list;
		if (fReferences != null) {
			int count = fReferences.size();
			for (int i = 0; i < count; i++) {
				ScriptElement element = fReferences.get(i);
				if (element instanceof FileReference) {
					fLayout.add(fLayout.itemCount(), new ReferenceItem(this, (FileReference) element));
				}
			}
			fReferences.addListener(fListListener);
		}
	}

	/**
	 * Counts the FileReference entries before the given list index, giving the matching tile
	 * index; linear in the index.
	 */
	private int itemIndex(int index) {
		int result = 0;
		for (int i = 0; i < index; i++) {
			if (fReferences.get(i) instanceof FileReference) {
				result++;
			}
		}
		return result;
	}

	public void addListener(ReferenceGridListener listener) {
		fListeners.addListener(listener);
	}

	public void removeListener(ReferenceGridListener listener) {
		fListeners.removeListener(listener);
	}

	public void addViewerFilter(ViewerFilter filter) {
		fFilters.add(filter);
	}

	/**
	 * Nothing happens when the comparator is equal or both are null; otherwise a new layout
	 * re-sorts the tiles by name.
	 */
	public void setComparator(Comparator<String> comparator) {
		if ((fComparator != null && fComparator.equals(comparator)) || (fComparator == null && comparator == null)) {
			return;
		}
		fComparator = comparator;
		refresh();
	}

	/**
	 * Filtering and sorting run inside the layout, so scheduling one is enough to apply changed
	 * filters or comparators.
	 */
	public void refresh() {
		scheduleItemLayout();
	}

	/**
	 * Counts all tiles, including those hidden by filters.
	 */
	public final int getReferencesCount() {
		return fLayout.itemCount();
	}

	private void notifySelectionChanged() {
		final List<ScriptElement> selection = getSelection();
		for (ReferenceGridListener listener : fListeners) {
			listener.selectionChanged(selection);
		}
	}

	/**
	 * fReference is declared as FileReference, so the check only turns away a null reference.
	 */
	private void notifyReferenceInvoked(ReferenceItem item) {
		if (!(item.fReference instanceof FileReference)) {
			return;
		}
		final FileReference reference = item.fReference;
		for (ReferenceGridListener listener : fListeners) {
			listener.itemInvoked(reference);
		}
	}

	private void notifyDropAboutToHappen() {
		for (ReferenceGridListener listener : fListeners) {
			listener.dropAboutToHappen();
		}
	}

	private void notifyDroppedElementsAdded(final ScriptElementList list) {
		for (ReferenceGridListener listener : fListeners) {
			listener.droppedElementsAdded(list);
		}
	}

	/**
	 * Returns a copy, so callers cannot change the selection through it.
	 */
	public List<ScriptElement> getSelection() {
		return new ArrayList<ScriptElement>(fSelectedElements);
	}

	/**
	 * Rebuilds the selection from the tiles in layout order; elements without a tile are dropped
	 * and no selectionChanged event is sent.
	 */
	public void setSelection(Collection<ScriptElement> elements) {
		fSelectedElements.clear();
		for (ReferenceItem item : fLayout.fItems) {
			boolean active = elements.contains(item.fReference);
			item.setActive(active);
			if (active) {
				fSelectedElements.add(item.fReference);
			}
		}
	}

	/**
	 * With add false the tile becomes the only selection; a null item just clears it. The selected
	 * tile is scrolled into view and listeners are notified in every case.
	 */
	private void selectItem(ReferenceItem item, boolean add) {
		if (!add) {
			deselectExcept(item);
		}
		if (item != null) {
			item.setActive(true);
			if (!fSelectedElements.contains(item.fReference)) {
				fSelectedElements.add(item.fReference);
			}
			revealItem(item);
		}
		notifySelectionChanged();
	}

	/**
	 * Passing null deselects every tile; otherwise the given tile stays active and becomes the
	 * whole selection.
	 */
	private void deselectExcept(ReferenceItem item) {
		fSelectedElements.clear();
		for (ReferenceItem other : fLayout.fItems) {
			if (other != item) {
				other.setActive(false);
			} else {
				item.setActive(true);
				fSelectedElements.add(item.fReference);
			}
		}
	}

	/**
	 * Steps to the next listed size, for example 48 to 64; 256 and unlisted sizes stay as they
	 * are.
	 */
	public void enlargeIcons() {
		int nextSize = fItemSize;
		switch (fItemSize) {
		case 16:
			nextSize = 24;
			break;
		case 24:
			nextSize = 32;
			break;
		case 32:
			nextSize = 48;
			break;
		case 48:
			nextSize = 64;
			break;
		case 64:
			nextSize = 96;
			break;
		case 96:
			nextSize = 128;
			break;
		case 128:
			nextSize = 256;
			break;
		}
		setIconSize(nextSize);
	}

	/**
	 * Steps to the previous listed size, for example 64 to 48; 16 and unlisted sizes stay as they
	 * are.
	 */
	public void shrinkIcons() {
		int nextSize = fItemSize;
		switch (fItemSize) {
		case 24:
			nextSize = 16;
			break;
		case 32:
			nextSize = 24;
			break;
		case 48:
			nextSize = 32;
			break;
		case 64:
			nextSize = 48;
			break;
		case 96:
			nextSize = 64;
			break;
		case 128:
			nextSize = 96;
			break;
		case 256:
			nextSize = 128;
			break;
		}
		setIconSize(nextSize);
	}

	/**
	 * Clamps to 0..256, so 300 becomes 256, and relayouts only when the value changes.
	 */
	public void setIconSize(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > 256) {
			value = 256;
		}
		if (fItemSize == value) {
			return;
		}
		fItemSize = value;
		scheduleItemLayout();
	}

	/**
	 * The limits match the top step of enlargeIcons and the bottom step of shrinkIcons.
	 */
	public boolean canEnlargeIcons() {
		return fItemSize < 256;
	}

	public boolean canShrinkIcons() {
		return fItemSize > 16;
	}

	public int getIconSize() {
		return fItemSize;
	}

	public void setShowLabels(boolean value) {
		if (fShowLabels != value) {
			fShowLabels = value;
			scheduleItemLayout();
		}
	}

	/**
	 * Callers pass content coordinates; subtracting the scroll offset converts them, so content y
	 * 500 at offset 300 redraws at client y 200.
	 */
	@Override
	public void redraw(int x, int y, int width, int height) {
		y -= fLayout.getVerticalScrollOffset();
		redraw(x, y, width, height, false);
	}

	/**
	 * Only the width hint is used; the height comes from the simulated row wrapping in
	 * ItemLayout.computeMinSize.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return fLayout.computeMinSize(wHint);
	}

	protected void paint(Event event) {
		// A pending layout runs first so that painted bounds and the drop marker match the current
		// items and width.
		if (fItemLayoutScheduled) {
			layoutItems();
			fItemLayoutScheduled = false;
		}

		GC gc = event.gc;
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);

		fLayout.renderItems(gc, event);

		if (fDropItemIndex >= 0) {
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_RED));
			gc.setLineWidth(1);
			List<ReferenceItem> items = fLayout.getVisibleItems();
			// Past the end, the marker goes half a gap right of the last visible tile, or becomes
			// a frame round the whole area when no tile is visible.
			if (fDropItemIndex >= items.size()) {
				if (items.size() > 0) {
					ReferenceItem item = items.get(items.size() - 1);
					Rectangle r = fLayout.getItemBounds(item);
					r.x += r.width + fLayout.getItemSpacing() / 2;
					gc.drawLine(r.x, r.y, r.x, r.y + r.height);
				} else {
					Rectangle r = getClientArea();
					gc.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
				}
			} else {
				// Otherwise the marker goes half a gap left of the tile at the drop index.
				ReferenceItem item = items.get(fDropItemIndex);
				Rectangle r = fLayout.getItemBounds(item);
				r.x -= fLayout.getItemSpacing() / 2;
				gc.drawLine(r.x, r.y, r.x, r.y + r.height);
			}
		}
	}

	/**
	 * Coalesces requests into one deferred layout; if paint has already laid out and cleared the
	 * flag, the runnable does nothing.
	 */
	@Override
	public void scheduleItemLayout() {
		if (fItemLayoutScheduled) {
			return;
		}
		fItemLayoutScheduled = true;
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (isDisposed() || !fItemLayoutScheduled) {
					return;
				}
				layoutItems();
				fItemLayoutScheduled = false;
			}
		});
	}

	/**
	 * Lays out to the current client width, prunes the selection, then sizes the scroll bar with
	 * the content height as maximum and the client height as thumb and page; when everything fits
	 * the bar is hidden and reset.
	 */
	private void layoutItems() {
		Rectangle clientArea = getClientArea();
		fLayout.setWidth(clientArea.width);
		cleanupSelection();

		ScrollBar verticalBar = getVerticalBar();
		if (verticalBar != null) {
			Rectangle allRect = fLayout.getBounds();
			if (allRect.height > clientArea.height) {
				if (!verticalBar.getVisible()) {
					verticalBar.setVisible(true);
				}
				// Keeps the old position unless it lies past the new content height.
				int selection = verticalBar.getSelection();
				if (selection > allRect.height) {
					selection = allRect.height;
				}
				verticalBar.setValues(selection, 0, allRect.height, clientArea.height, verticalBar.getIncrement(),
						clientArea.height);
			} else {
				if (verticalBar.getVisible()) {
					verticalBar.setVisible(false);
				}
				verticalBar.setValues(0, 0, 1, 1, verticalBar.getIncrement(), 1);
			}
		}
	}

	/**
	 * Walks backwards so removing an entry does not skip the next one; listeners are not notified
	 * of this change.
	 */
	private void cleanupSelection() {
		for (int i = fSelectedElements.size() - 1; i >= 0; i--) {
			ReferenceItem item = findItem(fSelectedElements.get(i));
			if (item == null) {
				fSelectedElements.remove(i);
			}
		}
	}

	/**
	 * Matches by identity over all tiles, including those hidden by filters.
	 */
	private ReferenceItem findItem(ScriptElement element) {
		for (ReferenceItem item : fLayout.fItems) {
			if (item.fReference == element) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Takes a relative amount and clamps the result; at offset 100 with maximum 150, an amount of
	 * 80 becomes 50. Returns false when nothing moves.
	 */
	private boolean scrollVertical(int amount, boolean updateScrollBar) {
		int oldOffset = fLayout.getVerticalScrollOffset();
		amount = getClampedVerticalScrollOffset(oldOffset + amount) - oldOffset; // ensure consistency if amount was too big or too small
		if (amount == 0) {
			return false; // no scroll needed
		}

		Rectangle r = getClientArea();
		// The whole client area is repainted because every tile shifts.
		redraw(r.x, r.y, r.width, r.height, true);
		fLayout.setVerticalScrollOffset(oldOffset + amount);
		// An open name editor sits at the old text position, so editing stops when the content
		// moves.
		fRenameItemController.stopEditing();

		ScrollBar verticalBar = getVerticalBar();
		if (verticalBar != null && updateScrollBar) {
			verticalBar.setSelection(fLayout.getVerticalScrollOffset());
		}

		// During a drag the content moves under a still cursor, so the drop position is worked out
		// again afterwards from the cursor in display coordinates.
		if (fDropItemIndex >= 0) {
			getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (fDropItemIndex < 0) {
						return;
					}
					Point location = getDisplay().getCursorLocation();
					fDropTargetListener.dragOver(location.x, location.y);
				}
			});
		}

		return true;
	}

	/**
	 * Clamps an absolute offset to 0..getMaxVerticalScrollOffset.
	 */
	private int getClampedVerticalScrollOffset(int amount) {
		if (amount <= 0) {
			return 0;
		}
		int max = getMaxVerticalScrollOffset();
		if (amount > max) {
			return max;
		}
		return amount;
	}

	/**
	 * Content height minus client height, never below 0; 900 of content in a 400 high area gives
	 * 500.
	 */
	private int getMaxVerticalScrollOffset() {
		Rectangle clientArea = getClientArea();
		int max = fLayout.getBounds().height - clientArea.height;
		if (max < 0) {
			return 0;
		}
		return max;
	}

	private void setupDragSupport() {
		// Drags begin when MouseEventListener.initiateDrag raises a DragDetect event after the
		// pointer has moved far enough.
		setDragDetect(false); // managed by MouseEventListener
		DragSource source = new DragSource(this, DND.DROP_MOVE);
		source.setDragSourceEffect(new GridDragSourceEffect(this));
		source.addDragListener(new GridDragSourceListener());
		source.setTransfer(new Transfer[] { new ScriptElementTransfer(fDocument, false) });
	}

	private void setupDropSupport() {
		ScriptElementTransfer scriptElementTransfer = new ScriptElementTransfer(fDocument, false);
		DropTarget target = new DropTarget(this, DND.DROP_DEFAULT | DND.DROP_LINK | DND.DROP_MOVE);
		// Accepts dropped files, script elements and images.
		target.setTransfer(new Transfer[] { FileTransfer.getInstance(), scriptElementTransfer, ImageTransfer.getInstance() });
		fDropTargetListener = new GridDropTargetListener(scriptElementTransfer);
		target.addDropListener(fDropTargetListener);
	}

	/**
	 * Redraws only when the marker position actually changes.
	 */
	private void setDropItemIndex(int value) {
		if (value == fDropItemIndex) {
			return;
		}
		fDropItemIndex = value;
		redraw();
	}

	/**
	 * Inside a band 20 scaled pixels deep at the top or bottom, scrolls by 1.5 times the depth;
	 * with a band of 20 and the cursor at y 5, the amount is -15 * 3 / 2 = -22. Away from the
	 * edges the target is the current offset.
	 */
	private void updateDragAnticipationAnimation(int x, int y) {
		Rectangle r = getClientArea();
		int anticipationWidth = WidgetFactory.getScaledSize(20);
		r.y += anticipationWidth;
		r.height -= 2 * anticipationWidth;
		int scrollAmount = 0;
		if (y < r.y) {
			scrollAmount = y - r.y;
		} else if (y > r.y + r.height) {
			scrollAmount = y - (r.y + r.height);
		}
		scrollAmount = scrollAmount * 3 / 2;
		setNextScrollTargetOffset(fLayout.getVerticalScrollOffset() + scrollAmount);
	}

	/**
	 * Compares content-space bounds with the visible content area; a tile above is brought to half
	 * a tile below the top, and one below to half a tile above the bottom. With tile 64, bounds y
	 * 500 and height 80 in a view 400 high at 0, the offset becomes 500 + 80 + 32 - 400 = 212.
	 */
	private void revealItem(ReferenceItem item) {
		int offset = fLayout.getVerticalScrollOffset();
		try {
			Rectangle bounds = item.getBounds();
			Rectangle area = fLayout.getVisibleArea(getClientArea());
			if (area.contains(bounds.x, bounds.y) && area.contains(bounds.x + bounds.width, bounds.y + bounds.height)) {
				return;
			}
			if (bounds.y < area.y) {
				offset = bounds.y - fItemSize / 2;
			} else if (bounds.y + bounds.height > area.y + area.height) {
				offset = bounds.y + bounds.height + fItemSize / 2 - area.height;
			}
		} finally {
			setNextScrollTargetOffset(offset);
		}
	}

	/**
	 * Clamps to 0..max and ignores an unchanged target; an idle animation is started from the
	 * current offset, while a running one picks up the new target through confirmTargetOffset.
	 */
	private void setNextScrollTargetOffset(int offset) {
		if (offset < 0) {
			offset = 0;
		}
		int maxOffset = getMaxVerticalScrollOffset();
		if (offset > maxOffset) {
			offset = maxOffset;
		}
		if (offset == fNextScrollTargetOffset) {
			return;
		}
		fNextScrollTargetOffset = offset;
		if (!fScrollAnimation.isScheduled()) {
			fScrollAnimation.setToCurrentOffset();
			fScrollAnimation.schedule();
		}
	}

	private void renameItem(ReferenceItem item) {
		// The editor is placed over the label strip in client coordinates.
		fRenameItemController.editName(item.fReference, this, fLayout.getItemTextBounds(item));
	}

	@Override
	public void toolTipTextChanged(CompositePart widget) {
		// Only the hovered tile may change the canvas tooltip.
		if (widget == fMouseListener.getMouseEventItem()) {
			ToolTipUtils.setOptionalToolTip(widget.getToolTipText(), this);
		}
	}

	@Override
	public Device getDevice() {
		return getDisplay();
	}

	@Override
	public Composite getComposite() {
		return this;
	}

	/**
	 * Width of the frame drawn round selected tiles.
	 */
	private static final int sLineWidth = WidgetFactory.getScaledSize(2);

	/**
	 * One tile for a FileReference: caches its name, follows name changes, and for an external
	 * reference loads a thumbnail from its absolute file path through the shared image provider.
	 */
	private class ReferenceItem extends CompositePart {
		private final FileReference fReference;
		private boolean fImageFailed;
		private String fName;
		private final PropertyListener fPropertyListener;
		private final ImageRequest fImageRequest;
		private boolean fPainting;

		public ReferenceItem(CompositePartContainer parent, FileReference reference) {
			super(parent);
			fReference = reference;
			fPropertyListener = new PropertyListener() {
				@Override
				public void propertyChanged(PropertyEvent event) {
					// A new name may change the label, so the cached name is refreshed and the
					// tile's bounds are invalidated in the grid.
					updateName();
					invalidateBoundsInParent();
				}

				@Override
				public void propertyAboutToChange(PropertyEvent event) {
				}
			};
			fReference.addPropertyListener(PropertyIDs.NAME, fPropertyListener);
			// Internal references have no file to load; their icon comes from ReferenceIcons
			// instead.
			if (fReference.isInternal()) {
				fImageRequest = null;
			} else {
				String filename = fReference.getValue(PropertyIDs.FILE_PATH_ABSOLUTE, ""); //$NON-NLS-1$
				// Requested at 256 times the display scale whatever the tile size, so tiles up to
				// 256 can be drawn from the same image.
				fImageRequest = new ImageRequest(filename, Math.round(256.0f * fDisplayScale)) {
					@Override
					protected void imageLoaded() {
						// A null image marks the request as failed, so paint stops adding it
						// again.
						fImageFailed = (getImage() == null);
						// Bounds are not invalidated when this callback arrives while paint is
						// adding the request.
						if (!fPainting) {
							invalidateBoundsInParent();
						}
					}

					@Override
					protected void imageUnloaded() {
					}

					@Override
					public boolean update() {
						// The request is still wanted while the tile intersects the visible area.
						return fLayout.isVisible(ReferenceItem.this);
					}
				};
			}
			updateName();
		}

		private void updateName() {
			fName = fReference.getName();
		}

		@Override
		protected void paint(GC gc, Color background, Color foreground, Rectangle bounds, Event event, int flags) {
			// With labels on, the label height is taken off the bottom, so the image and frames
			// use only the square above it.
			String name = null;
			Point textExtent = null;
			if (fShowLabels) {
				name = WidgetFactory.truncateString(gc, fName, bounds.width, false);
				textExtent = gc.stringExtent(name);
				bounds.height -= textExtent.y;
			}
			Image image = null;
			float scale = 1.0f;
			if (fImageRequest != null) {
				if (!fImageFailed) {
					fPainting = true;
					// Each paint adds the request again until loading fails.
					fImageProvider.addRequest(fImageRequest);
					fPainting = false;
				}
				image = fImageRequest.getImage();
				scale = fDisplayScale;
			} else {
				image = ReferenceIcons.getIcon(fReference, fDocument, ReferencesGrid.this.getDisplay(), true);
			}
			if (image != null) {
				Rectangle imageBounds = image.getBounds();
				// Fits the image inside the tile keeping its aspect ratio and never zooms past
				// 1/scale; a 256x192 image in a 64x64 area gives zoom 0.25, drawn 64x48 and
				// centred 8 pixels down.
				float zoom = Math.min(1.0f / scale,
						Math.min((float) bounds.width / imageBounds.width, (float) bounds.height / imageBounds.height));
				int fittedWidth = (int) (imageBounds.width * zoom);
				int fittedHeight = (int) (imageBounds.height * zoom);
				int x = bounds.x + (bounds.width - fittedWidth) / 2;
				int y = bounds.y + (bounds.height - fittedHeight) / 2;
				if (gc.getAdvanced()) {
					gc.setInterpolation(SWT.HIGH);
				}
				gc.drawImage(image, 0, 0, imageBounds.width, imageBounds.height, x, y, fittedWidth, fittedHeight);
			} else {
				gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_GRAY));
				gc.setLineWidth(1);
				gc.drawLine(bounds.x + 3, bounds.y + 3, bounds.x + bounds.width - 3, bounds.y + bounds.height - 3);
				gc.drawLine(bounds.x + bounds.width - 3, bounds.y + 3, bounds.x + 3, bounds.y + bounds.height - 3);
			}
			if (fShowLabels && name != null) {
				gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
				gc.drawString(name, bounds.x + (bounds.width - textExtent.x) / 2, bounds.y + bounds.height);
			}
			// Active tiles get a white frame under a rounded selection-coloured one of sLineWidth;
			// hovered ones a thinner grey frame.
			if ((flags & kActive) != 0) {
				gc.setLineWidth(sLineWidth);
				gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
				gc.drawRectangle(bounds.x + sLineWidth / 2, bounds.y + sLineWidth / 2, bounds.width - sLineWidth,
						bounds.height - sLineWidth);
				gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_SELECTION));
				gc.drawRoundRectangle(bounds.x + sLineWidth / 2, bounds.y + sLineWidth / 2, bounds.width - sLineWidth,
						bounds.height - sLineWidth, sLineWidth, sLineWidth);
			} else if ((flags & kHovered) != 0) {
				gc.setLineWidth(1);
				gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
				gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
				gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_GRAY));
				gc.drawRoundRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 1, 1);
			}
		}

		@Override
		public Point getMinimumSize(GC gc) {
			ReferencesGrid grid = (ReferencesGrid) fParent;
			Point size = new Point(grid.fItemSize, grid.fItemSize);
			if (fShowLabels) {
				FontMetrics fontMetrics = gc.getFontMetrics();
				size.y += fontMetrics.getHeight();
			}
			return size;
		}

		@Override
		public void dispose() {
			super.dispose();
			if (fImageRequest != null) {
				fImageProvider.removeRequest(fImageRequest);
			}
			fReference.removePropertyListener(fPropertyListener);
		}
	}

	/**
	 * Holds all tiles in list order, the filtered and sorted subset that is shown, the content
	 * bounds and the scroll offsets; tile bounds are kept in content coordinates.
	 */
	private class ItemLayout {
		private final List<ReferenceItem> fItems;
		private final List<ReferenceItem> fVisibleItems;
		private int fItemSpacing;
		private Rectangle fBounds;
		private int fScrollOffsetX;
		private int fScrollOffsetY;

		public ItemLayout() {
			fItems = new ArrayList<ReferenceItem>();
			fVisibleItems = new ArrayList<ReferenceItem>();
			fItemSpacing = WidgetFactory.getScaledSize(6);
			fBounds = new Rectangle(0, 0, 0, 0);
		}

		public final void setItemSpacing(int value) {
			if (fItemSpacing == value) {
				return;
			}
			fItemSpacing = value;
			scheduleItemLayout();
		}

		public final void setVerticalScrollOffset(int value) {
			// Tiles move under the cursor, so the hovered tile is found again.
			if (fScrollOffsetY != value) {
				fScrollOffsetY = value;
				fMouseListener.updateItemUnderMouse();
			}
		}

		public final int getVerticalScrollOffset() {
			return fScrollOffsetY;
		}

		public final void add(int index, ReferenceItem item) {
			// The index counts tiles, not list entries.
			fItems.add(index, item);
			scheduleItemLayout();
		}

		public final void remove(int index) {
			ReferenceItem item = fItems.remove(index);
			// Bounds are emptied before disposal so the tile no longer takes part in hit tests or
			// visibility checks.
			item.setBounds(new Rectangle(0, 0, 0, 0));
			item.dispose();
			scheduleItemLayout();
		}

		public final void clear() {
			for (ReferenceItem item : fItems) {
				item.setBounds(new Rectangle(0, 0, 0, 0));
				item.dispose();
			}
			fItems.clear();
			scheduleItemLayout();
		}

		public final int itemCount() {
			return fItems.size();
		}

		public final int getItemSpacing() {
			return fItemSpacing;
		}

		/**
		 * Converts content coordinates to client coordinates by subtracting the scroll offsets.
		 */
		public final Rectangle getItemBounds(ReferenceItem item) {
			Rectangle r = item.getBounds();
			r.x -= fScrollOffsetX;
			r.y -= fScrollOffsetY;
			return r;
		}

		/**
		 * The label strip lies below a square image area as wide as the tile; a 64 wide, 80 high
		 * tile gives text at y + 64 with height 16.
		 */
		public final Rectangle getItemTextBounds(ReferenceItem item) {
			Rectangle r = getItemBounds(item);
			r.y += r.width;
			r.height -= r.width;
			return r;
		}

		/**
		 * Shifts the given rectangle in place from client into content coordinates.
		 */
		public final Rectangle getVisibleArea(Rectangle r) {
			r.x += fScrollOffsetX;
			r.y += fScrollOffsetY;
			return r;
		}

		public final boolean isVisible(ReferenceItem item) {
			return getVisibleArea(getClientArea()).intersects(item.getBounds());
		}

		/**
		 * Keeps a tile only if every filter selects its reference, calling filters with null
		 * viewer and parent, then sorts by name with the comparator; the sort is stable, so equal
		 * names keep list order.
		 */
		private void filterItems() {
			fVisibleItems.clear();
			if (fFilters.isEmpty()) {
				fVisibleItems.addAll(fItems);
			} else {
				for (ReferenceItem item : fItems) {
					boolean success = true;
					for (ViewerFilter filter : fFilters) {
						if (!filter.select(null, null, item.fReference)) {
							success = false;
							break;
						}
					}
					if (success) {
						fVisibleItems.add(item);
					}
				}
			}
			if (fComparator != null) {
				Collections.sort(fVisibleItems, new Comparator<ReferenceItem>() {
					@Override
					public int compare(ReferenceItem o1, ReferenceItem o2) {
						String name1 = o1.fReference.getName();
						String name2 = o2.fReference.getName();
						return fComparator.compare(name1, name2);
					}
				});
			}
		}

		public List<ReferenceItem> getVisibleItems() {
			return fVisibleItems;
		}

		public ScriptElementList getVisibleElements() {
			ScriptElementList result = new ScriptElementList();
			for (ReferenceItem item : fVisibleItems) {
				result.add(item.fReference);
			}
			return result;
		}

		public final Point computeMinSize(int wHint) {
			if (wHint == SWT.DEFAULT) {
				// The width then fits three items and two gaps, e.g. 3 * 64 + 2 * 6 = 204.
				wHint = 3 * fItemSize + 2 * fItemSpacing;
			}
			filterItems();
			int x = 0;
			int y = 0;
			int rowHeight = 0;
			// Simulates row wrapping at the hinted width; the height is the offset of the last row
			// plus the last item's height.
			try {
				GC gc = new GC(ReferencesGrid.this);
				for (ReferenceItem item : fVisibleItems) {
					int nextX = x + fItemSpacing;
					Point itemSize = item.getMinimumSize(gc);
					rowHeight = itemSize.y;
					x = nextX + itemSize.x;
					if (x > wHint) {
						x = itemSize.x;
						y += fItemSpacing;
						y += itemSize.y;
					}
				}
				gc.dispose();
			} catch (Exception e) {
				sLogger.error("Failed to compute size", e); //$NON-NLS-1$
			}
			return new Point(wHint, y + rowHeight);
		}

		/**
		 * Places visible tiles left to right with a half-gap margin, wrapping when the next tile
		 * would cross the width; at width 200, gap 6 and tile 64, a row holds tiles at x 3, 73 and
		 * 143 and the fourth wraps.
		 */
		public final void setWidth(int value) {
			filterItems();
			fBounds = new Rectangle(0, 0, value, 0);
			int x = fItemSpacing / 2;
			int y = fItemSpacing / 2;
			try {
				GC gc = new GC(ReferencesGrid.this);
				for (int i = 0; i < fVisibleItems.size(); i++) {
					ReferenceItem item = fVisibleItems.get(i);
					Point itemSize = item.getMinimumSize(gc);
					if (x + fItemSpacing + itemSize.x > value) {
						x = fItemSpacing / 2;
						// The first tile never starts a new row, so a width smaller than one tile
						// still places it on the first row.
						if (i > 0) {
							y += fItemSpacing;
							y += itemSize.y;
						}
					}
					item.setBounds(new Rectangle(x, y, itemSize.x, itemSize.y));
					x += fItemSpacing + itemSize.x;
					// Content height is the bottom of the last placed tile plus half a gap, and
					// stays 0 with no visible tiles.
					fBounds.height = y + itemSize.y + fItemSpacing / 2;
				}
				// Filtered-out tiles get empty bounds, so isVisible and hit tests treat them as
				// absent.
				for (ReferenceItem item : fItems) {
					if (!fVisibleItems.contains(item)) {
						item.setBounds(new Rectangle(0, 0, 0, 0));
					}
				}
				gc.dispose();
			} catch (Exception e) {
				sLogger.error("Failed to layout items", e); //$NON-NLS-1$
			}
			// Content may have shrunk, so an offset past the new maximum is pulled back.
			fixVerticalScrollOffset();
		}

		private void fixVerticalScrollOffset() {
			int maxOffset = getMaxVerticalScrollOffset();
			if (fScrollOffsetY > maxOffset) {
				scrollVertical(maxOffset - fScrollOffsetY, true);
			}
		}

		public final Rectangle getBounds() {
			return new Rectangle(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
		}

		/**
		 * Each tile's hit area grows by half a gap on every side, so the gaps between tiles belong
		 * to the neighbouring tiles.
		 */
		public final ReferenceItem mouseOver(int x, int y) {
			if (!fBounds.contains(x, y)) {
				return null;
			}
			for (ReferenceItem item : fVisibleItems) {
				Rectangle extendedBounds = getItemBounds(item);
				extendedBounds.x -= fItemSpacing / 2;
				extendedBounds.y -= fItemSpacing / 2;
				extendedBounds.width += fItemSpacing;
				extendedBounds.height += fItemSpacing;
				if (extendedBounds.contains(x, y)) {
					return item;
				}
			}
			return null;
		}

		public final void renderItems(GC gc, Event event) {
			final Color background = getBackground();
			final Color foreground = getForeground();
			final Rectangle clientArea = getClientArea();
			for (ReferenceItem item : fVisibleItems) {
				Rectangle bounds = getItemBounds(item);
				// Only tiles inside the damaged area are painted.
				if (bounds.intersects(event.x, event.y, event.width, event.height)) {
					item.paint(gc, background, foreground, bounds, event);
				}
				// Tiles outside the client area withdraw their pending thumbnail request.
				if (!clientArea.intersects(bounds) && item.fImageRequest != null) {
					fImageProvider.removeRequest(item.fImageRequest);
				}
			}
		}
	}

	/**
	 * Tracks the tile under the pointer, a pending press and its position, turning clicks into
	 * selection, rename or invoke actions and a long enough move into a drag.
	 */
	private class MouseEventListener implements MouseListener, MouseMoveListener, MouseTrackListener {
		private Point fClickPos;
		private boolean fMousePressed;
		private ReferenceItem fMouseEventItem;

		public MouseEventListener() {
		}

		public final ReferenceItem getMouseEventItem() {
			return fMouseEventItem;
		}

		/**
		 * Uses the real cursor position, since this is called after scrolling or moving, when no
		 * mouse event carries coordinates; any pending press is dropped.
		 */
		public final void updateItemUnderMouse() {
			fMousePressed = false;
			// make it actual for tooltip
			Point pos = ReferencesGrid.this.getDisplay().getCursorLocation();
			pos = toControl(pos);
			updateItemUnderMouse(pos.x, pos.y);
		}

		public final void updateItemUnderMouse(int x, int y) {
			final ReferenceItem item = fLayout.mouseOver(x, y);
			if (item != fMouseEventItem) {
				if (fMouseEventItem != null) {
					fMouseEventItem.mouseExit();
				}
				fMouseEventItem = item;
				if (fMouseEventItem != null) {
					fMouseEventItem.mouseEnter();
					ToolTipUtils.setOptionalToolTip(fMouseEventItem.getToolTipText(), ReferencesGrid.this);
				} else {
					ToolTipUtils.setOptionalToolTip(null, ReferencesGrid.this);
				}
			}
			// Over the label of a selected tile the I-beam cursor shows that a click there
			// renames.
			if (item != null && fSelectedElements.contains(item.fReference)) {
				Rectangle textBounds = fLayout.getItemTextBounds(item);
				if (textBounds.contains(x, y)) {
					setCursor(getDisplay().getSystemCursor(SWT.CURSOR_IBEAM));
				} else {
					setCursor(null);
				}
			}
		}

		@Override
		public void mouseDown(MouseEvent event) {
			// MOD2 adds the tile to the selection; MOD1 adds an unselected tile but makes an
			// already selected one the only selection. A plain click on the label of a selected
			// tile renames instead.
			boolean force = (event.stateMask & SWT.MOD2) != 0;
			boolean multiSelection = (event.stateMask & SWT.MOD1) != 0;
			if (fMouseEventItem != null) {
				fMouseEventItem.mouseDown();
				if (!force && !multiSelection && fSelectedElements.contains(fMouseEventItem.fReference)
						&& fLayout.getItemTextBounds(fMouseEventItem).contains(event.x, event.y)) {
					renameItem(fMouseEventItem);
				} else {
					if (multiSelection) {
						selectItem(fMouseEventItem, !fSelectedElements.contains(fMouseEventItem.fReference));
					} else {
						selectItem(fMouseEventItem, force);
					}
				}
			} else if (!force) {
				deselectExcept(null);
				notifySelectionChanged();
			}
			fClickPos = new Point(event.x, event.y);
			fMousePressed = true;
		}

		@Override
		public void mouseDoubleClick(MouseEvent event) {
			if (fMouseEventItem == null) {
				return;
			}
			// Double-clicks on the label are left to renaming; elsewhere the tile is invoked.
			Rectangle textBounds = fLayout.getItemTextBounds(fMouseEventItem);
			if (!textBounds.contains(event.x, event.y)) {
				fMouseEventItem.mouseDoubleClick();
				notifyReferenceInvoked(fMouseEventItem);
			}
		}

		@Override
		public void mouseUp(MouseEvent event) {
			if (fMouseEventItem != null) {
				fMouseEventItem.mouseUp();
			}
			fMousePressed = false;
			updateItemUnderMouse(event.x, event.y);
		}

		@Override
		public void mouseMove(MouseEvent event) {
			if (fMousePressed) {
				Point v = new Point(event.x - fClickPos.x, event.y - fClickPos.y);
				// Drag starts once the squared distance exceeds 25; a move of (3, 4) gives 25 and
				// does not start one, (4, 4) gives 32 and does.
				if (v.x * v.x + v.y * v.y > 25) {
					initiateDrag(event);
				}
			} else {
				updateItemUnderMouse(event.x, event.y);
			}
		}

		@Override
		public void mouseHover(MouseEvent event) {
			// do nothing
		}

		@Override
		public void mouseExit(MouseEvent event) {
			fMousePressed = false;
			if (fMouseEventItem != null) {
				fMouseEventItem.mouseExit();
				fMouseEventItem = null;
			}
		}

		@Override
		public void mouseEnter(MouseEvent event) {
			fMousePressed = false;
			updateItemUnderMouse(event.x, event.y);
		}

		/**
		 * Only a press on a tile starts a drag; the synthetic DragDetect event lets the drag
		 * source begin, since automatic detection is turned off.
		 */
		private void initiateDrag(MouseEvent event) {
			if (fMouseEventItem == null) {
				return;
			}
			Event e = new Event();
			e.type = SWT.DragDetect;
			e.display = getDisplay();
			e.widget = ReferencesGrid.this;
			e.button = event.button;
			e.stateMask = event.stateMask;
			e.time = event.time;
			e.x = event.x;
			e.y = event.y;
			notifyListeners(SWT.DragDetect, e);
		}
	}

	private class GridDragSourceListener implements DragSourceListener {
		/**
		 * A drag needs at least one selected element.
		 */
		public void dragStart(DragSourceEvent event) {
			// only start the drag if at least one object is selected
			event.doit = getSelection().size() > 0;
		}

		/**
		 * Non-file elements become null entries; a single element is sent alone, several as an
		 * array, and the transfer is refused when the first entry is null.
		 */
		public void dragSetData(DragSourceEvent event) {
			List<ScriptElement> selection = getSelection();
			FileReference[] result = new FileReference[selection.size()];

			for (int i = 0; i < result.length; i++) {
				ScriptElement element = selection.get(i);
				if (element instanceof FileReference) {
					result[i] = (FileReference) element;
				} else {
					result[i] = null;
				}
			}
			event.doit = (result.length > 0 && result[0] != null);
			event.data = (result.length == 1 ? result[0] : result);
		}

		public void dragFinished(DragSourceEvent event) {
		}
	}

	/**
	 * Shows the first selected tile that has an image, scaled to fItemSize, as the drag image; a
	 * copy is owned here and disposed when the drag ends or a new one starts.
	 */
	private class GridDragSourceEffect extends DragSourceEffect {
		private Image fDragSourceImage;

		public GridDragSourceEffect(Control control) {
			super(control);
		}

		@Override
		public void dragStart(DragSourceEvent event) {
			event.image = getDragSourceImage(event);
		}

		@Override
		public void dragFinished(DragSourceEvent event) {
			disposeImage();
		}

		private Image getDragSourceImage(DragSourceEvent event) {
			disposeImage();
			for (ScriptElement element : fSelectedElements) {
				ReferenceItem item = findItem(element);
				if (item == null) {
					continue;
				}
				Image image = null;
				if (item.fImageRequest != null) {
					image = item.fImageRequest.getImage();
				} else {
					image = ReferenceIcons.getIcon(item.fReference, fDocument, ReferencesGrid.this.getDisplay(), true);
				}
				if (image != null) {
					ImageData data = ImageUtils.scaleImage(image.getImageData(), ImageUtils.kScaleSmooth, event.display, fItemSize);
					fDragSourceImage = new Image(event.display, data);
					break;
				}
			}
			return fDragSourceImage;
		}

		private void disposeImage() {
			if (fDragSourceImage != null) {
				fDragSourceImage.dispose();
				fDragSourceImage = null;
			}
		}
	}

	/**
	 * Reports drops to grid listeners and converts the pointer into a drop index among the visible
	 * elements.
	 */
	private class GridDropTargetListener extends ReferenceDropTargetListener {
		public GridDropTargetListener(ScriptElementTransfer transfer) {
			super(ReferencesGrid.this.fDocument, transfer);
		}

		@Override
		protected void dropAboutToHappen() {
			notifyDropAboutToHappen();
		}

		@Override
		protected void droppedElementsAdded(ScriptElementList added) {
			notifyDroppedElementsAdded(added);
		}

		@Override
		public void dragOver(DropTargetEvent event) {
			dragOver(event.x, event.y);
		}

		/**
		 * Takes display coordinates; an empty spot drops at the end, and the right half of a tile
		 * drops after it.
		 */
		public void dragOver(int x, int y) {
			try {
				Point cursorPos = new Point(x, y);
				cursorPos = toControl(cursorPos);
				updateDragAnticipationAnimation(cursorPos.x, cursorPos.y);

				fIndex = 0;
				ScriptElementList list = getList();
				if (list == null) {
					return;
				}
				ScriptElementList visibleElements = fLayout.getVisibleElements();
				ReferenceItem item = fLayout.mouseOver(cursorPos.x, cursorPos.y);
				if (item == null) {
					fIndex = visibleElements.size();
				} else {
					fIndex = visibleElements.indexOf(item.fReference);
					Rectangle bounds = fLayout.getItemBounds(item);
					if (cursorPos.x > bounds.x + bounds.width / 2) {
						fIndex++;
					}
				}
			} finally {
				// The marker is updated even when there is no list, in which case fIndex stays 0.
				setDropItemIndex(fIndex);
			}
		}

		@Override
		public void dragLeave(DropTargetEvent event) {
			super.dragLeave(event);
			// The marker is removed once the drag leaves the grid.
			setDropItemIndex(-1);
		}

		@Override
		protected ScriptElementList getList() {
			return fReferences;
		}
	}

	/**
	 * Drives scrollVertical toward fNextScrollTargetOffset; setOffset turns the absolute offset
	 * into a relative amount and keeps the scroll bar in step.
	 */
	private class GridScrollAnimation extends ScrollAnimation {
		@Override
		protected boolean isDisposed() {
			return ReferencesGrid.this.isDisposed();
		}

		@Override
		protected int getCurrentOffset() {
			return fLayout.getVerticalScrollOffset();
		}

		@Override
		protected void setOffset(int offset) {
			offset -= fLayout.getVerticalScrollOffset();
			scrollVertical(offset, true);
		}

		@Override
		protected void confirmTargetOffset(int targetOffset) {
			// Redirects the running animation when the wanted target has changed since it started.
			if (targetOffset != fNextScrollTargetOffset) {
				setTargetOffset(fNextScrollTargetOffset);
			}
		}
	}

	/**
	 * Receives selection changes, invoked tiles and drop progress from the grid.
	 */
	public interface ReferenceGridListener {
		void selectionChanged(List<ScriptElement> selection);

		void itemInvoked(FileReference reference);

		void dropAboutToHappen();

		void droppedElementsAdded(ScriptElementList added);
	}
}
