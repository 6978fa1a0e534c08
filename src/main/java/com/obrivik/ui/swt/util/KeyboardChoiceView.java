package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * View for a list of items that can be chosen by the user.
 */
public class KeyboardChoiceView extends Canvas {
	/**
	 * Strategy that draws and measures one row. The view passes itemIndex -1 for the placeholder
	 * row shown when no item is visible.
	 */
	public interface ItemPainter {
		/**
		 * Paints a single item into the context specified in the event.
		 * 
		 * @param event The paint event specifying what to paint into.
		 * @param bounds The bounds the item should be drawn into.
		 * @param action The action of the item. May be <code>null</code>.
		 *            If the action is not <code>null</code> it represents
		 *            the other data, i.e. whether it shows a checkmark and
		 *            iff that, the checkmark state.
		 * @param image The image of the item. May be <code>null</code> or
		 *            disposed.
		 * @param text The text of the item, if any.
		 * @param shortcut The shortcut of the item, if any.
		 * @param isSeparator True iff the item is shown as separator.
		 * @param hasCheckmarks True iff at least item has a checkmark.
		 * @param bg The background color to use.
		 * @param fg The foreground color to use.
		 */
		public void paint(PaintEvent event,
						  int itemIndex,
						  Rectangle bounds,
						  IAction action,
						  Image image, String text,
						  String shortcut,
						  boolean isSeparator,
						  boolean hasCheckmarks,
						  Color bg, Color fg);

		/**
		 * Computes the size of an item with the given content. If an
		 * <code>wHint</code> is specified, the returned size must not
		 * exceed that width. If such a hint is given and there's text for
		 * this item, any text exceeding that width must be clipped.
		 * 
		 * @param wHint The width to use or -1 if no width hint is specified.
		 * @param hHint The height to use or -1 if no height hint is specified.
		 * @param action The action of the item. May be <code>null</code>.
		 *            If the action is not <code>null</code> it represents
		 *            the other data, i.e. whether it shows a checkmark and
		 *            iff that, the checkmark state.
		 * @param image The image of the item. May be <code>null</code> or
		 *            disposed.
		 * @param text The text of the item, if any.
		 * @param shortcut The shortcut of the item, if any.
		 * @param isSeparator True iff the item is shown as separator.
		 */
		public Point computeSize(int wHint, int hHint, GC gc,
									int itemIndex,
									IAction action,
									Image image, String text,
									String shortcut,
									boolean isSeparator);
	}

	/**
	 * Lays out a row from left to right: margin, optional checkmark column, image, text, and the
	 * shortcut right-aligned against the far margin.
	 */
	public static class DefaultItemPainter implements ItemPainter {
		protected static final int sHMargin = WidgetFactory.getScaledSize(6);
		protected static final int sVMargin = WidgetFactory.getScaledSize(4);
		protected static final int sIconSpacing = WidgetFactory.getScaledSize(7);
		protected static final int sCheckmarkSize = WidgetFactory.getScaledSize(18);

		/**
		 * {@inheritDoc}
		 */
		public void paint(final PaintEvent event,
						  final int itemIndex, final Rectangle bounds,
						  final IAction action,
						  final Image image, final String text,
						  final String shortcut,
						  final boolean isSeparator,
						  final boolean hasCheckmarks,
						  final Color bg, final Color fg) {
			// The whole row is filled first so the selection colour covers it. Text and shortcut
			// are then drawn transparently over it.
			event.gc.setBackground(bg);
			event.gc.setForeground(fg);
			event.gc.fillRectangle(bounds);

			int xPos = bounds.x + sHMargin;
			if (isSeparator) {
				// Just paint a separator line and the label.
				int yPos = bounds.y + bounds.height / 2;
				// The dash pattern is 2 pixels on, 2 off. It is reset to solid right after the
				// line so later drawing on the shared GC is not dashed.
				event.gc.setLineDash(new int[] { 2, 2 });
				// Mixes two parts background with one part foreground, e.g. black text on white
				// gives (170, 170, 170). Allocated on every paint and disposed below.
				final Color bgDimmed = new Color(event.gc.getDevice(),
											( 2 * bg.getRed() + fg.getRed() ) / 3,
											( 2 * bg.getGreen() + fg.getGreen() ) / 3,
											( 2 * bg.getBlue() + fg.getBlue() ) / 3);
				event.gc.setForeground(bgDimmed);
				// Ends one margin before the right edge.
				int xMax = xPos + bounds.width - 2 * sHMargin;
				// Rounds an odd span up to an even pixel count, e.g. 101 becomes 102, to match the
				// 2-pixel dash units.
				if ((xMax - xPos) % 2 != 0) {
					xMax++;
				}
				event.gc.drawLine(xPos, yPos, xMax, yPos);
				event.gc.setLineDash(null);

				// Paint the label of the separator also in the middle.
				if (text != null && text.length() > 0) {
					// Any failure while deriving the smaller font only drops the label, because
					// the line is already drawn.
					try {
						final Font oldFont = event.gc.getFont();
						final FontData[] fontDataA = oldFont.getFontData();
						final FontData fontData = fontDataA[0];
						// The label font is 80 percent of the current height, rounded down by
						// integer division: 10 gives 8, 9 gives 7.
						fontData.setHeight(8 * fontData.getHeight() / 10);
						final Font smallFont = new Font(event.gc.getDevice(), fontData);
						event.gc.setFont(smallFont);
						final Point extent = event.gc.stringExtent(text);
						yPos = bounds.y + (bounds.height - extent.y) / 2;
						// Centred over the line and drawn opaque, so the background colour blanks
						// out the dashes behind the text.
						event.gc.drawText(text, xPos + (bounds.width - extent.x) / 2, yPos, false);
						event.gc.setFont(oldFont);
						smallFont.dispose();
					} catch (Throwable t) {}
				}

				bgDimmed.dispose();
				return;
			}

			// Paint the checkmark, if this item has a checkmark style and the
			// action is set.
			if (hasCheckmarks) {
				int xPos2 = xPos;
				final int checkSize = sCheckmarkSize;
				xPos += checkSize;
				if (KeyboardChoiceView.isCheckmarkAction(action)
						&& action.isChecked()) {
					final int actionStyle = action.getStyle();
					// Horizontal anchor of the mark inside the reserved column.
					int xPos3 = xPos2 + checkSize / 2 - sHMargin;
					int yPos = bounds.y + bounds.height / 2;
					if (actionStyle == IAction.AS_CHECK_BOX) {
						// The tick is sized from the row height. A height of 24 gives size 6,
						// drawn from (x-4, y+2) down to (x, y+6) and up to (x+6, y-4).
						final int size = bounds.height / 4;
						event.gc.setLineWidth(2);
						event.gc.setLineCap(SWT.CAP_ROUND);
						final Path path = new Path(event.gc.getDevice());
						path.moveTo(xPos3 - 2 * size / 3, yPos + size / 3);
						path.lineTo(xPos3, yPos + size);
						path.lineTo(xPos3 + size, yPos - 2 * size / 3);
						event.gc.drawPath(path);
						path.dispose();
						// Restores width and cap so the image and text drawn next on the same GC
						// are unaffected.
						event.gc.setLineWidth(1);
						event.gc.setLineCap(SWT.CAP_FLAT);
					} else {
						// Radio buttons get a filled dot one sixth of the row height. The
						// background is put back for any opaque drawing that follows.
						final int size = bounds.height / 6;
						event.gc.setBackground(fg);
						event.gc.fillOval(xPos3, yPos, size, size);
						event.gc.setBackground(bg);
					}
				}
			}

			// Paint the image, if any.
			if (image != null && !image.isDisposed()) {
				final Rectangle imageBounds = image.getBounds();
				final int yPos = bounds.y + (bounds.height - imageBounds.height) / 2;
				event.gc.drawImage(image, xPos, yPos);
				// Text starts after the image plus a fixed spacing.
				xPos += imageBounds.width + sIconSpacing;
			}

			// Paint the text, transparent.
			if (text != null && text.length() > 0) {
				final Point extent = event.gc.stringExtent(text);
				final int yPos = bounds.y + (bounds.height - extent.y) / 2;
				event.gc.drawText(text, xPos, yPos, true);
			}

			// Paint the shortcut, if any, right-aligned.
			if (shortcut != null && shortcut.length() > 0) {
				final Point size = event.gc.stringExtent(shortcut);
				// Right-aligned against the far margin regardless of where the text ends.
				xPos = bounds.x + bounds.width - sHMargin - size.x;
				final int yPos = bounds.y + (bounds.height - size.y) / 2;
				event.gc.drawText(shortcut, xPos, yPos, true);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public Point computeSize(final int wHint, final int hHint,
									final GC gc,
									final int itemIndex,
									final IAction action,
									final Image image, final String text,
									final String shortcut,
									final boolean isSeparator) {
			final Point size = new Point(0, 0);

			// An unlabeled separator is 1 pixel high plus both vertical margins.
			if (isSeparator && (text == null || text.length() == 0)) {
				size.y = 1;
			} else {
				if (text != null && text.length() > 0) {
					final Point textSize = gc.stringExtent(text);
					size.x += textSize.x;
					size.y += textSize.y;
				}

				if (image != null && !image.isDisposed()) {
					final Rectangle imageBounds = image.getBounds();
					if (size.x > 0) {
						size.x += sIconSpacing;
					}
					size.x += imageBounds.width;
					size.y = Math.max(size.y, imageBounds.height);
				}

				if (shortcut != null && shortcut.length() > 0) {
					final Point shortcutSize = gc.stringExtent(shortcut);
					if (size.x > 0) {
						// Fixed 40-pixel gap between the label part and the shortcut, not scaled
						// like the margins.
						size.x += 40;
					}
					size.x += shortcutSize.x;
					size.y = Math.max(size.y, shortcutSize.y);
				}

				// Width for the checkmark column is counted only when this item's own action is a
				// check box or radio button.
				if (isCheckmarkAction(action)) {
					size.x += sCheckmarkSize;
				}
			}

			size.x += 2 * sHMargin;
			size.y += 2 * sVMargin;

			// Hints replace the computed size outright. Layout passes the view width, so every row
			// spans it.
			if (wHint != -1) {
				size.x = wHint;
			}
			if (hHint != -1) {
				size.y = hHint;
			}
			return size;
		}
	}

	/**
	 * Utility method to decide whether the given action is a checkmark
	 * action or not.
	 * 
	 * @param action The action to test. Might be <code>null</code>.
	 * @return True iff the action is not <code>null</code> and its style
	 *         is {@link IAction#AS_CHECK_BOX} or {@link IAction#AS_RADIO_BUTTON}.
	 */
	private static boolean isCheckmarkAction(final IAction action) {
		if (action == null) {
			return false;
		}
		final int style = action.getStyle();
		return style == IAction.AS_CHECK_BOX || style == IAction.AS_RADIO_BUTTON;
	}

	/**
	 * Internal representation of an item.
	 */
	private class Item {

		/** The action of the item, with style and checked or not. May be <code>null</code>. */
		private final IAction fAction;
		/** The image to be shown. May be <code>null</code> or disposed. */
		private final Image fImage;
		/** The text to be shown. May be <code>null</code> or empty. */
		private final String fText;
		/** The shortcut to be shown. May be <code>null</code> or empty. */
		private final String fShortcut;
		/** True iff the item is a separator. */
		private final boolean fIsSeparator;
		/** True iff the item is currently selected. */
		protected boolean fSelected;
		/** True iff the item is currently visible. */
		private boolean fVisible;
		/** The bounds of the item, unscrolled. */
		private Rectangle fBounds;

		/**
		 * Creates a new item with the given content.
		 * 
		 * @param text The text or <code>null</code>.
		 * @param image The image or <code>null</code>.
		 * @param shortcut A string shown right-aligned or <code>null</code>.
		 */
		public Item(final IAction action, final Image image,
					final String text, final String shortcut,
					final boolean isSeparator) {
			fAction = action;
			fImage = image;
			fText = text;
			fShortcut = shortcut;
			fIsSeparator = isSeparator;
			fBounds = new Rectangle(0, 0, 0, 0);
		}
		
		/**
		 * No-op when unchanged, so mouse moves over the same row cause no repaint. Otherwise only
		 * this row is redrawn.
		 */
		public final void setSelected(final boolean selected) {
			if (fSelected == selected) {
				return;
			}
			fSelected = selected;
			KeyboardChoiceView.this.redraw(	fBounds.x, fBounds.y,
											fBounds.width, fBounds.height,
											false);
		}
		
		public final void setBounds(final Rectangle bounds) {
			if (fBounds.equals(bounds)) {
				return;
			}
			// Both the old and the new area are redrawn so no stale pixels remain at the old
			// position.
			KeyboardChoiceView.this.redraw(	fBounds.x, fBounds.y,
											fBounds.width, fBounds.height,
											false);
			fBounds = bounds;
			KeyboardChoiceView.this.redraw(	fBounds.x, fBounds.y,
											fBounds.width, fBounds.height,
											false);
		}

		public final boolean isSeparator() {
			return fIsSeparator;
		}

		protected Color getBackground() {
			return getDisplay().getSystemColor(fSelected
				? SWT.COLOR_LIST_SELECTION : SWT.COLOR_LIST_BACKGROUND);
		}

		protected Color getForeground() {
			return getDisplay().getSystemColor(fSelected
				? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND);
		}
		
		public final boolean hasText() {
			return fText != null && fText.length() > 0;
		}

		/**
		 * The item owns its image: removing the item or disposing the view disposes the image
		 * passed to addItem.
		 */
		public void dispose() {
			if (fImage != null && !fImage.isDisposed()) {
				fImage.dispose();
			}
		}
	}

	private final List<Item> fItems;
	private final Item fEmptyItem;
	/**
	 * True while setSelection runs. The scrolling it causes moves this control, and controlMoved
	 * must not then reselect by pointer position.
	 */
	private boolean fSettingSelection = false;
	private ItemPainter fItemPainter;

	/**
	 * Creates a new <code>KeyboardChoiceView</code> with the given parent.
	 * 
	 * @param parent The composite as parent for this view.
	 * @param i18n An i18n instance.
	 */
	public KeyboardChoiceView(final Composite parent, final I18n i18n) {
		super(parent, SWT.NO_FOCUS);

		fItems = new ArrayList<Item>();
		final Color listFG = getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		final Color listBG = getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		// Placeholder painted and sized when no item is visible. Its text colour is one third
		// foreground and two thirds background, e.g. (170, 170, 170) for black on white. The
		// colour belongs to the placeholder and is disposed with it.
		fEmptyItem = new Item(	null, null,
								i18n.format(Messages.KEYBOARD_CHOICE_VIEW_NO_SELECTION), null,
								false) {
			private Color fForeground = new Color(	getDisplay(),
													(listFG.getRed() + 2 * listBG.getRed()) / 3,
													(listFG.getGreen() + 2 * listBG.getGreen()) / 3,
													(listFG.getBlue() + 2 * listBG.getBlue()) / 3);

			@Override
			protected Color getForeground() {
				// When selected, the placeholder uses the normal selection colours.
				if (fSelected) {
					return super.getForeground();
				} else {
					return fForeground;
				}
			}

			@Override
			public void dispose() {
				super.dispose();
				fForeground.dispose();
			}
		};

		fItemPainter = new DefaultItemPainter();
		
		final PaintListener paintListener = new PaintListener() {
			public void paintControl(final PaintEvent event) {
				final Rectangle exposedRect = new Rectangle(event.x, event.y,
															event.width, event.height);
				boolean drawnAtLeastItem = false;
				// Decided once across all items, hidden ones included, so every row reserves the
				// same checkmark column.
				boolean propoeCheckmarks = hasCheckmarkItems();
				for (int itemIndex = 0; itemIndex < fItems.size(); ++itemIndex) {
					final Item item = fItems.get(itemIndex);
					if (!item.fVisible) {
						continue;
					}
					drawnAtLeastItem = true;
					// Only rows intersecting the damaged area are painted.
					if (exposedRect.intersects(item.fBounds)) {
						fItemPainter.paint(event, itemIndex, item.fBounds, item.fAction,
											item.fImage, item.fText, item.fShortcut,
											item.fIsSeparator, propoeCheckmarks,
											item.getBackground(), item.getForeground());
					}
				}

				// The placeholder is painted only when no item is visible.
				if (!drawnAtLeastItem) {
					fItemPainter.paint(event, -1, fEmptyItem.fBounds, fEmptyItem.fAction,
										fEmptyItem.fImage, fEmptyItem.fText, fEmptyItem.fShortcut,
										fEmptyItem.fIsSeparator, propoeCheckmarks,
										fEmptyItem.getBackground(), fEmptyItem.getForeground());
				}
			}
		};
		addPaintListener(paintListener);

		final ControlListener controlListener = new ControlListener() {
			// Keeps a resize raised while layout runs from starting another layout.
			private boolean fLayouting = false;
			public void controlResized(final ControlEvent event) {
				if (fLayouting) {
					return;
				}
				try {
					fLayouting = true;
					KeyboardChoiceView.this.layout(true, false);
				} finally {
					fLayouting = false;
				}
			}

			// When the view is scrolled, the row under a still pointer changes, so the selection
			// follows the pointer. This is ignored while setSelection itself scrolls.
			public void controlMoved(final ControlEvent event) {
				if (fSettingSelection) {
					return;
				}
				final Point cursor = getDisplay().getCursorLocation();
				final Point point = KeyboardChoiceView.this.toControl(cursor);
				KeyboardChoiceView.this.selectItem(point.x, point.y);
			}
		};
		addControlListener(controlListener);

		final MouseMoveListener mouseListener = new MouseMoveListener() {
			public void mouseMove(final MouseEvent event) {
				KeyboardChoiceView.this.selectItem(event.x, event.y);
			}
		};
		addMouseMoveListener(mouseListener);

		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent e) {
				KeyboardChoiceView.this.removeMouseMoveListener(mouseListener);
				KeyboardChoiceView.this.removeControlListener(controlListener);
				KeyboardChoiceView.this.removePaintListener(paintListener);
				KeyboardChoiceView.this.removeDisposeListener(this);
				// Disposes item images and the placeholder's colour. The items stay in the list.
				for (final Item item: fItems) {
					item.dispose();
				}
				fEmptyItem.dispose();
			}
		});
	}

	/**
	 * Searches from the last row. A separator under the pointer, or no row at all, clears the
	 * selection.
	 */
	private void selectItem(final int x, final int y) {
		for (int itemIndex = getItemCount() - 1; itemIndex >= 0; itemIndex--) {
			final Item item = getItem(itemIndex);
			if (item.fVisible && item.fBounds.contains(x, y)) {
				if (!item.isSeparator()) {
					setSelection(itemIndex);
					return;
				}
			}
		}

		setSelection(-1);
	}

	/**
	 * Width is the widest row and height is the sum of row heights, measured without width hints.
	 * Any exception ends measuring and returns what was summed so far. The GC is always disposed.
	 */
	public Point computeSize(final int wHint, final int hHint, final boolean changed) {
		int maxItemWidth = 0;
		int totalItemHeight = 0;

		boolean foundAtLeastOneItem = false;
		GC gc = null;

		int countSinceSeparatorOrStart = 0;
		try {
			gc = new GC(this);
			for (int itemIndex = 0; itemIndex < fItems.size(); ++itemIndex) {
				final Item item = fItems.get(itemIndex);

				if (item.isSeparator()) {
					if (countSinceSeparatorOrStart == 0 && !item.hasText()) {
						continue;
					}
					countSinceSeparatorOrStart = 0;
				} else {
					if (!showItem(item.fText)) {
						continue;
					}
					++countSinceSeparatorOrStart;
				}
				foundAtLeastOneItem = true;

				final Point itemSize = fItemPainter.computeSize(-1, -1, gc, itemIndex,
																item.fAction, item.fImage,
																item.fText, item.fShortcut,
																item.isSeparator());
				if (itemSize.x > maxItemWidth) {
					maxItemWidth = itemSize.x;
				}
				totalItemHeight += itemSize.y;
			}

			if (!foundAtLeastOneItem) {
				final Point itemSize = fItemPainter.computeSize(-1, -1, gc, -1,
																fEmptyItem.fAction,
																fEmptyItem.fImage, fEmptyItem.fText,
																fEmptyItem.fShortcut,
																fEmptyItem.isSeparator());
				maxItemWidth = itemSize.x;
				totalItemHeight = itemSize.y;
			}
		} catch (final Throwable t) {
		} finally {
			if (gc != null) {
				gc.dispose();
			}
		}

		// Hints override the measured values.
		if (wHint != SWT.DEFAULT) {
			maxItemWidth = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			totalItemHeight = hHint;
		}

		return new Point(maxItemWidth, totalItemHeight);
	}

	/**
	 * Stacks visible rows from y 0, each as wide as the view, and decides visibility. A separator
	 * shows only if a visible item came since the start or the previous separator, or if it has
	 * text. E.g. [sep, A, sep, sep, B] shows A, the second separator and B.
	 */
	public void layout(final boolean changed, final boolean all) {
		final Rectangle area = getBounds();

		boolean foundAtLeastOneItem = false;
		GC gc = null;

		int countSinceSeparatorOrStart = 0;
		int runningY = 0;
		try {
			gc = new GC(this);

			for (int itemIndex = 0; itemIndex < fItems.size(); ++itemIndex) {
				final Item item = fItems.get(itemIndex);

				if (item.isSeparator()) {
					item.fVisible = countSinceSeparatorOrStart > 0 || item.hasText();
					countSinceSeparatorOrStart = 0;
				} else {
					item.fVisible = showItem(item.fText);
					if (item.fVisible) {
						++countSinceSeparatorOrStart;
					}
				}

				if (!item.fVisible) {
					continue;
				}

				foundAtLeastOneItem = true;
				final Point itemSize = fItemPainter.computeSize(area.width, -1, gc, itemIndex,
																item.fAction, item.fImage,
																item.fText, item.fShortcut,
																item.isSeparator());
				// Rows start at x 0 and touch without gaps. Any vertical spacing comes from the
				// painter's sizes.
				final Rectangle bounds = new Rectangle(0, runningY, itemSize.x, itemSize.y);
				item.setBounds(bounds);
				runningY += itemSize.y;
			}

			// Layout the empty dummy if necessary. Otherwise the whole widget
			// would be 0x0 big.
			if (!foundAtLeastOneItem) {
				final Point itemSize = fItemPainter.computeSize(area.width, -1, gc, -1,
																fEmptyItem.fAction,
																fEmptyItem.fImage,
																fEmptyItem.fText,
																fEmptyItem.fShortcut,
																fEmptyItem.isSeparator());
				fEmptyItem.setBounds(new Rectangle(0, 0, itemSize.x, itemSize.y));
			}
		} catch (final Throwable t) {
		} finally {
			if (gc != null) {
				gc.dispose();
			}
		}
	}

	/**
	 * Sets the item painter to be used by this view. The parent of the
	 * receiving control is notified with a {@link Composite#layout(boolean)}
	 * call.
	 * 
	 * @param itemPainter The new item painter or <code>null</code> to switch
	 *            back to the default implementation.
	 */
	public final void setItemPainter(ItemPainter itemPainter) {
		// Null restores the default painter. The parent is laid out again because row sizes may
		// change with the painter.
		if (itemPainter == null) {
			itemPainter = new DefaultItemPainter();
		}
		fItemPainter = itemPainter;
		getParent().layout(true);
		redraw();
	}

	/**
	 * Returns whether any of the items in this view is currently visible and
	 * thereby shown.
	 * 
	 * @return True if at least one item is currently visible.
	 */
	public final boolean isShowingItems() {
		// Reflects visibility as of the last layout or addItem.
		for (final Item item: fItems) {
			if (item.fVisible) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Adds a new item with the given label, image, and shortcut to this
	 * view. The new item is shown, if the list is currently visible and
	 * this view is not filtering items, e.g. by comparing their label to
	 * an input string.
	 * 
	 * @param text The label of the item or <code>null</code>.
	 * @param image The image of the item or <code>null</code>.
	 * @param shortcut The shortcut of the item or <code>null</code>.
	 */
	public final void addItem(final IAction action, final Image image,
								final String text, final String shortcut,
								final boolean isSeparator) {
		// The row is measured at the current width and placed below the currently visible rows.
		// The parent is then asked to lay out again.
		final Item item = new Item(action, image, text, shortcut, isSeparator);
		final Rectangle area = getBounds();

		Point size = new Point(0,0);
		GC gc = null;
		try {
			gc = new GC(this);
			size = fItemPainter.computeSize(area.width, -1, gc, fItems.size(),
											item.fAction, item.fImage, item.fText,
											item.fShortcut, item.isSeparator());
		} finally {
			if (gc != null) {
				gc.dispose();
			}
		}
		final Rectangle bounds = new Rectangle(0, 0, size.x, size.y);
		int countSinceSeparatorOrStart = 0;
		for (final Item i: fItems) {
			if (i.fVisible) {
				bounds.y += i.fBounds.height;
			}
			if (i.isSeparator()) {
				countSinceSeparatorOrStart = 0;
			} else if (i.fVisible) {
				++countSinceSeparatorOrStart;
			}
		}
		// From here the view owns the image and disposes it with the item.
		fItems.add(item);

		if (item.isSeparator()) {
			item.fVisible = countSinceSeparatorOrStart > 0 || item.hasText();
		} else {
			item.fVisible = showItem(item.fText);
		}

		// A hidden item gets no bounds until the next layout.
		if (item.fVisible) {
			item.setBounds(bounds);
			getParent().layout(true);
		}
	}

	/**
	 * Removes the item at the given index.
	 */
	public final void removeItem(final int index) {
		// Disposes the removed item's image. An index out of range throws from the list.
		fItems.remove(index).dispose();
		getParent().layout(true);
	}

	/**
	 * Removes all items from this view.
	 */
	public final void removeAll() {
		for (final Item item: fItems) {
			item.dispose();
		}
		fItems.clear();
		getParent().layout(true);
	}

	/**
	 * Returns the items count.
	 * 
	 * @return The count of items.
	 */
	public final int getItemCount() {
		return fItems.size();
	}

	/**
	 * Returns the item with the given index.
	 * 
	 * @param index The index of the item to return.
	 * @return The item at the given index.
	 */
	public final Item getItem(final int index) {
		return fItems.get(index);
	}

	/**
	 * Sets the item with the given index to be the selected one, showing
	 * an appropriate part of this view, in case it's embedded in a scrolled
	 * composite.
	 * 
	 * @param index The index of the item to select or <code>-1</code> to clear
	 *            the selection.
	 */
	public final void setSelection(final int index) {
		try {
			fSettingSelection = true;
			Item selectedItem = null;
			// Every other item is deselected, so an index of -1 or out of range clears the
			// selection.
			for (int itemIndex = fItems.size() - 1; itemIndex >= 0; itemIndex--) {
				final Item item = fItems.get(itemIndex);
				if (itemIndex == index) {
					item.setSelected(true);
					selectedItem = item;
				} else {
					item.setSelected(false);
				}
			}

			// Scrolls just far enough to show the selected row. E.g. with the viewport at 100 and
			// height 200 (end 300), a row at y 290 with height 24 scrolls to 114, and a row at y
			// 80 scrolls to 80.
			if (selectedItem != null &&
					getParent() instanceof ScrolledComposite) {
				final ScrolledComposite parent = (ScrolledComposite)getParent();
				final int currentPosition = parent.getVerticalBar().getSelection();
				final int currentEndPosition = currentPosition + parent.getSize().y;
				final int lowerScrollOut = selectedItem.fBounds.y + selectedItem.fBounds.height - currentEndPosition;
				final int upperScrollOut = currentPosition - selectedItem.fBounds.y;
				if (lowerScrollOut > 0) {
					parent.setOrigin(0, currentPosition + lowerScrollOut);
				} else if (upperScrollOut > 0) {
					parent.setOrigin(0, currentPosition - upperScrollOut);
				}
			}
		} finally {
			// Reset in finally so a failure cannot leave controlMoved ignoring moves for good.
			fSettingSelection = false;
		}
	}

	/**
	 * Selects the first item in this view.
	 * 
	 * @return The index of the newly selected item or <code>-1</code>
	 *         if there was no item or the list did not wrap around its content.
	 */
	public final int selectFirst() {
		if (fItems.size() == 0) {
			return -1;
		} else {
			// Starting one before index 0 makes index 0 the first candidate.
			final int newSelection = getNextSelectableIndex(-1, +1);
			setSelection(newSelection);
			return newSelection;
		}
	}

	/**
	 * Selects the last item in this view.
	 * 
	 * @return The index of the newly selected item or <code>-1</code>
	 *         if there was no item or the list did not wrap around its content.
	 */
	public final int selectLast() {
		if (fItems.size() == 0) {
			return -1;
		} else {
			// Starting one past the end makes the last index the first candidate.
			final int newSelection = getNextSelectableIndex(fItems.size(), -1);
			setSelection(newSelection);
			return newSelection;
		}
	}

	/**
	 * Returns the selection of this view, which is the currently selected item
	 * and is shown to the user (and returned when the user selects this item).
	 * 
	 * @return The index of the selected item or <code>-1</code> for no selection.
	 */
	public final int getSelection() {
		for (int itemIndex = fItems.size() - 1; itemIndex >= 0 ; --itemIndex) {
			final Item item = fItems.get(itemIndex);
			// A selected item that is hidden counts as no selection.
			if (item.fSelected) {
				if (item.fVisible) {
					return itemIndex;
				} else {
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Walks from startIndex by stepSize to the next visible non-separator item, wrapping at either
	 * end if wrapSelection allows. Returns -1 at an end without wrapping, on coming back to
	 * startIndex, or once every item was visited. E.g. with 3 items, start 2 and step +1 tries
	 * index 0 next.
	 */
	private int getNextSelectableIndex(final int startIndex, final int stepSize) {
		int index = startIndex + stepSize;
		// Stops after a full cycle even if the start index lies outside the list.
		int visited = 0;
		while (true) {
			if (index < 0) {
				if (wrapSelection()){
					index = getItemCount() - 1;
				} else {
					return -1;
				}
			} else if (index > fItems.size() - 1) {
				if (wrapSelection()) {
					index = 0;
				} else {
					return -1;
				}
			}
			if (index == startIndex || ++visited > getItemCount()) {
				return -1;
			}

			if (index < 0) {
				index += stepSize;
				continue;
			}

			final Item item = getItem(index);
			if (item.fVisible && !item.isSeparator()) {
				return index;
			}
			index += stepSize;
		}
	}

	public final void cycleSelectionUp() {
		if (getItemCount() < 2) {
			return;
		}
		// With no selection the start is -1, so moving up wraps to the last selectable item and
		// moving down takes the first.
		setSelection(getNextSelectableIndex(getSelection(), -1));
	}

	public final void cycleSelectionDown() {
		if (getItemCount() < 2) {
			return;
		}
		setSelection(getNextSelectableIndex(getSelection(), +1));
	}

	/**
	 * Return whether the selection should wrap around when it's at the last or
	 * first item.
	 * 
	 * @return True iff the selection must wrap when the selection is
	 *         at the last item and the user tries to go further.
	 */
	public boolean wrapSelection() {
		return true;
	}

	/**
	 * Filter hook: returning false hides the item. Separators then also hide when no shown item
	 * precedes them.
	 */
	public boolean showItem(final String label) {
		return true;
	}

	/**
	 * Counts hidden items as well.
	 */
	private boolean hasCheckmarkItems() {
		for (final Item item: fItems) {
			if (isCheckmarkAction(item.fAction)) {
				return true;
			}
		}
		return false;
	}
}
