package com.obrivik.ui.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out controls left to right and top down. It uses layout data of type
 * <code>BetterRowData</code> and its settings <code>exclude</code> and
 * <code>useExtraSpace</code>. It has the following options that describe its
 * settings:
 * <ul>
 * <li><code>margin</code> The margins around the controls.</li>
 * <li><code>spacing</code> The spacing between two controls.</li>
 * <li><code>allRowsSameHeight</code> Setting this option to true will lead
 * to all rows being of the same heigth which is the one of the highest
 * control.</li>
 * <li><code>alignment</code> Alignment of all controls in a row. The default
 * is <code>FILL</code>.</li>
 * <li><code>wrap</code> Set this to true if elements should wrap if they do
 * not fit in the row.</li>
 * </ul>
 */
public class BetterRowLayout extends Layout {

	/**
	 * The number of pixels of empty space between the left edge of the
	 * container and the widget positioned in that container.
	 * <p>
	 * 
	 * The default value is <code>3</code>.
	 * </p>
	 */
	public int marginLeft = 3;

	/**
	 * The number of pixels of empty space between the right edge of the
	 * container and the widget positioned in that container.
	 * <p>
	 * 
	 * The default value is <code>3</code>.
	 * </p>
	 * 
	 */
	public int marginRight = 3;

	/**
	 * The number of pixels between the top edge of the container and the widget
	 * positioned in that container.
	 * <p>
	 * 
	 * The default value is <code>3</code>.
	 * </p>
	 * 
	 */
	public int marginTop = 3;

	/**
	 * The number of pixels of empty space between the bottom edge of the
	 * container and the widget positioned in that container.
	 * <p>
	 * 
	 * The default value is <code>3</code>.
	 * </p>
	 * 
	 */
	public int marginBottom = 3;

	/**
	 * Spacing between items. The default is 3.
	 */
	public int spacing = 3;

	/**
	 * If true, all rows will be of the same heigth which is the one of the
	 * highest control inside the rows.
	 */
	public boolean allRowsSameHeight = false;

	/**
	 * marks the beginning of a row.
	 */
	public static final int BEGINNING = 0;

	/**
	 * marks the center of a row.
	 */
	public static final int CENTER = 1;

	/**
	 * marks the end of a row.
	 */
	public static final int END = 2;

	/**
	 * stretches the control over the available space.
	 */
	public static final int FILL = 3;

	/**
	 * Vertical alignment of the controls within their row. The default is
	 * <code>FILL</code>.
	 */
	public int alignment = FILL;

	/**
	 * If set to true, controls will wrap to be displayed in next row if not
	 * enough space available for the current row. Default: true.
	 */
	public boolean wrap = true;

	/**
	 * Creates a new BetterRowLayout with all of its settings set to their
	 * default values. Thise are 3 for every margin and spacing.
	 */
	public BetterRowLayout() {
		this.marginLeft = 3;
		this.marginTop = 3;
		this.marginRight = 3;
		this.marginBottom = 3;
		this.spacing = 3;
		this.allRowsSameHeight = false;
		this.alignment = FILL;
		this.wrap = true;
	}

	/**
	 * Creates a new BetterRowLayout with the given margin.
	 * 
	 * @param horizontalMargin
	 *            The margin for the left and right side of the widget.
	 * @param verticalMargin
	 *            The margin for the top and bottom of the widget.
	 */
	public BetterRowLayout(int horizontalMargin, int verticalMargin) {
		// Left and right share horizontalMargin, and top and bottom share verticalMargin.
		this(horizontalMargin, horizontalMargin, verticalMargin, verticalMargin);
	}

	/**
	 * Creates a new BetterRowLayout with the given margin.
	 * 
	 * @param marginLeft
	 *            The margin for the left side of the widget.
	 * @param marginRight
	 *            The margin for the right side of the widget.
	 * @param marginTop
	 *            The margin for the top of the widget.
	 * @param marginBottom
	 *            The margin for the bottom of the widget.
	 */
	public BetterRowLayout(int marginLeft, int marginRight, int marginTop,
			int marginBottom) {
		// Fields not set here keep their declared defaults.
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;
	}

	/**
	 * Returns the size of the given control, limiting its width to
	 * <code>wHint</code> if it would be wider.
	 * 
	 * @param control
	 *            the control to compute the preferred size
	 * @param wHint
	 *            the available width.
	 * @param changed
	 *            A hint what has changed. Can be used for providing cached
	 *            preferred widths.sizes for subclasses.
	 * @return the preferred size of the given control.
	 */
	protected Point computeChildSize(Control control, int wHint, boolean changed) {
		int wh = SWT.DEFAULT, hh = SWT.DEFAULT;
		Object ld = control.getLayoutData();
		if (ld instanceof BetterRowData) {
			BetterRowData data = (BetterRowData) ld;
			wh = data.widthHint;
			hh = data.heightHint;
		}
		Point size = control.computeSize(wh, hh, changed); // if layoutdata wants a special size
		// A widthHint from the layout data wins over the available width. A control is only
		// recomputed at wHint when it is too wide, and a non-positive wHint (no width or margins
		// larger than the area) imposes no limit.
		if (wh == SWT.DEFAULT && wHint > 0 && size.x > wHint) {
			// if the control does not exceed wHint, then we ignore wHint
			size = control.computeSize(wHint, hh, changed);
		}
		return size;
	}

	/**
	 * Takes <code>extraWidth</code> pixels and divides them to the given
	 * <code>controls</code> taking <code>BetterRowData.useExtraSpace</code>
	 * into account.
	 * 
	 * @param extraWidth
	 *            The width that should be extended over all controls.
	 * @param extraSpaceWidgetCount
	 *            The number of controls that should get extra width.
	 * @param controls
	 *            The controls to spread the extra space over.
	 * @param extraWidths
	 *            This array will be filled with the computed extra width
	 *            whereas each index corresponds to that if the controls array.
	 * @param widths
	 *            will be passed from layoutControls method to compute the
	 *            x-position from left. Will not be changed in this method.
	 */
	protected void distributeExtraWidthOnRow(int extraWidth,
			int extraSpaceWidgetCount, Control[] controls, int[] extraWidths,
			Point[] widths) {
		// A full or overflowing row leaves nothing to distribute, and extraWidths stays at zero.
		if (extraWidth <= 0) {
			return;
		}
		for (int i = 0; i < controls.length; i++) {
			Object ld = controls[i].getLayoutData();
			if (extraWidth > 0 && ld instanceof BetterRowData
					&& ((BetterRowData) ld).useExtraSpace && extraSpaceWidgetCount > 0) {
				// Integer division gives the remainder to the later controls. For example, 10
				// pixels over 3 controls gives 3, then 7/2 = 3, then 4/1 = 4, which adds up to 10.
				extraWidths[i] = extraWidth / extraSpaceWidgetCount;
				extraWidth -= extraWidths[i];
				extraSpaceWidgetCount--;
			}

		}

	}

	/**
	 * Cache of the last computed size together with the children and the hints
	 * it was computed for.
	 */
	private Point fCachedSize;
	private Control[] fCachedChildren;
	private int fCachedWidthHint, fCachedHeightHint;

	/**
	 * Checks if the cache is still valid. The criteria to check will be passed
	 * over and the cache will be updated if it was valid or not.
	 * 
	 * @param composite
	 *            the container to get the children from.
	 * @param wHint
	 *            the widhtHint parameter passed from the parenting layout
	 * @param hHint
	 *            the heightHint parameter passed from the parenting layout
	 * @param flushCache
	 *            if true, the cache is treated as invalid.
	 * @return if the cache is valid.
	 */
	private boolean cachedSizeIsValid(Composite composite, int wHint,
			int hHint, boolean flushCache) {
		boolean valid = true;
		// see if a flush was requested or nothing is cached yet
		if (flushCache || fCachedSize == null) {
			valid = false;
		}
		// see if the number of children changed
		Control[] children = composite.getChildren();
		// Only the number of children is compared, not which controls they are.
		if (fCachedChildren == null || fCachedChildren.length != children.length) {
			valid = false;
		}
		// see if hint changed
		if (wHint != fCachedWidthHint || hHint != fCachedHeightHint) {
			valid = false;
		}
		// update fields
		fCachedWidthHint = wHint;
		fCachedHeightHint = hHint;
		fCachedChildren = children;
		return valid;
	}

	/**
	 * Returns prefered size that would be needed to to layout all controls
	 * within the composite. If both hints are given, they are returned as the
	 * size.
	 * 
	 * @param composite
	 *            The widget that calls this method.
	 * @param wHint
	 *            The widthhint is the width that is available for the
	 *            composite. SWT.DEFAULT shall be takes to compute the preferred
	 *            size.
	 * @param hHint
	 *            The height that is available for the composite or
	 *            SWT.DEFAULT.
	 * @param flushCache
	 *            This parameter gives a hint what has changed.
	 * @return the prefered size that would be needed to to layout all controls
	 *         within the composite.
	 */
	protected Point computeSize(Composite composite, int wHint, int hHint,
			boolean flushCache) {
		// With both hints fixed there is nothing to compute, and the cache is neither read nor
		// updated.
		if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
			return new Point(wHint, hHint);
		}

		if (!cachedSizeIsValid(composite, wHint, hHint, flushCache)) {
			// A missing hint becomes just the margins, which leaves 0 usable width or height
			// inside layoutControls.
			Rectangle bounds = new Rectangle(0, 0, wHint != SWT.DEFAULT ? wHint
					: marginLeft + marginRight, hHint != SWT.DEFAULT ? hHint
					: marginTop + marginBottom);
			fCachedSize = layoutControls(composite, bounds, true, flushCache);
		}
		return fCachedSize;
	}

	/**
	 * Lays out the <code>BetterRowLayout</code> layout for the contents of
	 * the specified composite.
	 * 
	 * @param composite
	 *            the composite contents to be laid out.
	 * @param flushCache
	 *            this parameter gives a hint what has changed.
	 */
	protected void layout(Composite composite, boolean flushCache) {
		layoutControls(composite, composite.getClientArea(), false/* compute */,
				flushCache);
	}

	/**
	 * Always allows the cached information of the given control to be
	 * flushed.
	 * 
	 * @param flushContext
	 *            the control whose cache is to be flushed.
	 * @return always true.
	 */
	protected boolean flushCache(Control flushContext) {
		// Every control's cached size may always be flushed.
		return true;
	}

	/**
	 * Lays out the controls in the specified composite.
	 * 
	 * @param composite
	 *            The composite that will be traveled through.
	 * @param clientArea
	 *            The usable space.
	 * @param compute
	 *            If set to true the method will only compute the size but
	 *            will not layout the controls.
	 * @param flushCache
	 *            Gives a hint what has changed.
	 * @return the total size of the layout.
	 */
	private Point layoutControls(Composite composite, Rectangle clientArea,
			boolean compute, boolean flushCache) {

		Point size = new Point(0, 0);

		// Margins shrink the area in place. When computeSize passes no width hint, the width was
		// set to marginLeft + marginRight, so it drops to 0 here, which the wrap logic below
		// treats as "no available width".
		clientArea.x += marginLeft;
		clientArea.width -= marginLeft + marginRight;
		clientArea.y += marginTop;
		clientArea.height -= marginTop + marginBottom;

		Control[] children = composite.getChildren();
		// The preferred sizes of the controls.
		Point[] widths = new Point[children.length];
		int childCount = 0;
		int heightMax = 0;
		int partialWidthMax = 0;
		for (int i = 0; i < children.length; i++) {
			Control child = children[i];
			Object ld = child.getLayoutData();
			if (!(ld instanceof BetterRowData)
					|| !((BetterRowData) ld).exclude) {
				// Compacts the array in place, so only the first childCount entries are used below
				// and excluded controls are skipped.
				children[childCount] = children[i];
				widths[childCount] = computeChildSize(child, clientArea.width,
						flushCache);
				if (allRowsSameHeight)
					heightMax = Math.max(heightMax, widths[childCount].y);
				partialWidthMax = Math.max(partialWidthMax,
						widths[childCount].x);
				childCount++;
			}

		}
		if (childCount == 0) {
			// With nothing to lay out, the size is (0, 0), without margins.
			return size; // dont wrap on empty sets of controls
		}

		int x = 0;
		int y = clientArea.y;
		for (int rowStart = 0; rowStart < childCount;) {
			int rowWidth = 0;
			if (!allRowsSameHeight)
				heightMax = 0;
			int widthMax = clientArea.width;
			// when computing the size without an available width, wrap at the
			// widest control
			if (wrap && widthMax == 0 && compute) {
				widthMax = partialWidthMax;
			}
			x = clientArea.x;
			int rowEnd = rowStart;
			int expandingWidgetCount = 0;
			for (; rowEnd < childCount; rowEnd++) {
				int currentElementWidth = widths[rowEnd].x;
				if (rowEnd > rowStart) {
					currentElementWidth += spacing;
				}
				if (widthMax > 0) {
					// The first control of a row is always accepted even if it is wider than the
					// row, so each pass consumes at least one control and the outer loop ends.
					if (wrap && widthMax < currentElementWidth && rowEnd > rowStart) {
						break; // row full
					}
					// widthMax counts down the space left in the row. Whatever remains is later
					// handed out as extra width to useExtraSpace controls.
					widthMax -= currentElementWidth;
				}
				Object ld = children[rowEnd].getLayoutData();
				if (ld instanceof BetterRowData
						&& ((BetterRowData) ld).useExtraSpace) {
					expandingWidgetCount++; // are there widgets that can be
					// resized in horizontal
					// direction
				}
				rowWidth += currentElementWidth;
				if (!allRowsSameHeight)
					heightMax = Math.max(heightMax, widths[rowEnd].y);
				if (wrap && widthMax <= 0) {
					// The break skips the loop increment, so rowEnd is advanced by hand to keep
					// the control that used up the row in this row. The remaining width can be
					// negative here when a single control is wider than the row.
					rowEnd++;
					break;
				}
			}
			// In compute mode nothing is placed; only rowWidth and heightMax feed into the
			// returned size.
			if (!compute && rowStart < rowEnd) {
				// Adjust the widths with the left over space.
				Control[] rowElements = new Control[rowEnd - rowStart];
				int[] leftOverSpace = new int[rowEnd - rowStart];
				Point[] rowWidths = new Point[rowEnd - rowStart];
				for (int i = rowStart; i < rowEnd; i++) {
					rowElements[i - rowStart] = children[i];
					rowWidths[i - rowStart] = new Point(widths[i].x, widths[i].y);
				}
				distributeExtraWidthOnRow(widthMax, expandingWidgetCount,
						rowElements, leftOverSpace, rowWidths);
				int currentX = clientArea.x;
				for (int i = rowStart; i < rowEnd; i++) {
					Control control = children[i];
					Object ld = control.getLayoutData();
					// space taken in the row, including the extra space
					int width = Math.min(rowWidths[i - rowStart].x,
							clientArea.width);
					int widthX = currentX;
					// width of the control itself
					int controlWidth = width;
					int h = widths[i].y;
					int heightY = y;
					int extraSpace = leftOverSpace[i - rowStart];
					// Only controls marked useExtraSpace receive a positive share. The layout
					// data's alignment places the control horizontally inside its widened slot.
					if (extraSpace > 0) {
						widthMax -= extraSpace;
						expandingWidgetCount--;
						width += extraSpace;
						if (ld instanceof BetterRowData) {
							switch (((BetterRowData) ld).alignment) {
							case CENTER:
								widthX += extraSpace / 2;
								break;
							case END:
								widthX += extraSpace;
								break;
							case FILL:
								controlWidth += extraSpace;
								break;
							default:
								// BEGINNING
								break;
							}
						}
					}
					// Vertical alignment uses heightMax, which is the tallest control of this row,
					// or of all rows when allRowsSameHeight is set.
					switch (alignment) {
					case CENTER:
						heightY += (heightMax - h) / 2;
						break;
					case END:
						heightY += heightMax - h;
						break;
					case FILL:
						h = heightMax;
						break;
					default:
						// BEGINNING
						break;
					}
					if (!wrap) {
						// if it is off then width cannot be greater than what
						// is
						// available.
						if (widthX + controlWidth > clientArea.x + clientArea.width) {
							// Without wrapping, controls past the right edge are clipped, down to
							// zero width but never negative.
							controlWidth = Math.max(0, clientArea.x + clientArea.width
									- widthX);
						}
					}
					control.setBounds(widthX, heightY, controlWidth, h);
					// Advances by the whole slot including extra space, whatever the horizontal
					// alignment inside it was.
					currentX += width + spacing;
				}
			}
			// clientArea.x already includes marginLeft. rowWidth holds preferred widths and
			// spacing, without extra space.
			size.x = Math.max(size.x, clientArea.x + rowWidth);
			// Set before adding spacing, so no spacing follows the last row.
			size.y = y + heightMax;
			y += heightMax + spacing;
			rowStart = rowEnd;
		}
		size.x += marginRight;
		size.y += marginBottom;

		return size;
	}
}
