package org.eclipse.swt.custom;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Class for holding information about locations
 * 主要用于处理打印相关的位置信息
 */
class LocationInfo 
{

	/**
	 * Location x coordinate
	 */
	private int fX;
	/**
	 * Location y coordinate
	 */
	private int fY;
	/**
	 * Page index
	 */
	private int fPageIndex;
	/**
	 * Paragraph index
	 */
	private int fParagraphIndex;
	/**
	 * Line index
	 */
	private int fLineIndex;
	/**
	 * Page bounds
	 */
	private Rectangle fPageBounds;
	/**
	 * Page relative paragraph x coordinate
	 */
	private int fPageRelativeParagraphX;
	/**
	 * Page relative paragraph y coordinate
	 */
	private int fPageRelativeParagraphY;
	/**
	 * Paragraph width
	 */
	private int fParagraphWidth;
	/**
	 * Paragraph height
	 */
	private int fParagraphHeight;
	/**
	 * Paragraph relative line y coordinate
	 */
	private int fParagraphRelativeLineY;
	/**
	 * Line height
	 */
	private int fLineHeight;


	/**
	 * Constructs a new text location information object with the given
	 * parameters.
	 *
	 * @param pageIndex page index
	 * @param paragraphIndex paragraph index
	 * @param lineIndex line index
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param pageBounds page bounds
	 * @param pageRelativeParagraphX page relative paragraph x coordinate
	 * @param pageRelativeParagraphY page relative paragraph y coordinate
	 * @param paragraphWidth paragraph width
	 * @param paragraphHeight paragraph height
	 * @param paragraphRelativeLineY paragraph relative line y coordinate
	 * @param lineHeight line height
	 */
	public LocationInfo(int pageIndex, int paragraphIndex, int lineIndex, int x, int y,
	                     Rectangle pageBounds, int pageRelativeParagraphX, int pageRelativeParagraphY,
	                     int paragraphWidth, int paragraphHeight, int paragraphRelativeLineY,
	                     int lineHeight) 
	{
		// pageBounds is stored as given, not copied. offsetBy therefore also moves the caller's
		// Rectangle, and changes made by the caller show up here.
		super();
		fX = x;
		fY = y;
		fPageIndex = pageIndex;
		fParagraphIndex = paragraphIndex;
		fLineIndex = lineIndex;
		fPageBounds = pageBounds;
		fPageRelativeParagraphX = pageRelativeParagraphX;
		fPageRelativeParagraphY = pageRelativeParagraphY;
		fParagraphWidth = paragraphWidth;
		fParagraphHeight = paragraphHeight;
		fParagraphRelativeLineY = paragraphRelativeLineY;
		fLineHeight = lineHeight;
	}

	/**
	 * Returns the location.
	 *
	 * @return the location
	 */
	public final Point getLocation() 
	{
		return new Point(fX, fY);
	}

	/**
	 * Returns the page index.
	 *
	 * @return the page index
	 */
	public final int getPage() 
	{
		return fPageIndex;
	}

	/**
	 * Returns the paragraph index.
	 *
	 * @return the paragraph index
	 */
	public final int getParagraph() 
	{
		return fParagraphIndex;
	}

	/**
	 * Returns the line index.
	 *
	 * @return the line index
	 */
	public final int getLine() 
	{
		return fLineIndex;
	}

	/**
	 * Returns the page bounds.
	 *
	 * @return the page bounds
	 */
	public final Rectangle getPageBounds() 
	{
		// Returns a copy, so callers cannot move the stored page bounds; only offsetBy does.
		return new Rectangle(fPageBounds.x, fPageBounds.y, fPageBounds.width, fPageBounds.height);
	}

	/**
	 * Returns the paragraph bounds in the standard SWT window coordinate
	 * system.
	 *
	 * @return the paragraph bounds
	 */
	public final Rectangle getParagraphBounds() 
	{
		// Paragraph offsets are relative to the page, and adding the page origin gives window
		// coordinates. For example, a page at (10, 20) with a paragraph offset of (30, 40) puts
		// the paragraph at (40, 60).
		return new Rectangle(fPageBounds.x + fPageRelativeParagraphX, fPageBounds.y +
		                     fPageRelativeParagraphY, fParagraphWidth, fParagraphHeight);
	}

	/**
	 * Returns the paragraph x coordinate in the standard SWT window
	 * coordinate system.
	 *
	 * @return the paragraph x coordinate
	 */
	public final int getParagraphX() 
	{
		return fPageBounds.x + fPageRelativeParagraphX;
	}

	/**
	 * Returns the paragraph y coordinate in the standard SWT window
	 * coordinate system.
	 *
	 * @return the paragraph y coordinate
	 */
	public final int getParagraphY() 
	{
		return fPageBounds.y + fPageRelativeParagraphY;
	}

	/**
	 * Returns the line bounds in the standard SWT window coordinate system.
	 *
	 * @return the line bounds
	 */
	public final Rectangle getLineBounds() 
	{
		// A line shares its paragraph's x and width. Only y and height differ.
		return new Rectangle(fPageBounds.x + fPageRelativeParagraphX,
		                     fPageBounds.y + fPageRelativeParagraphY + fParagraphRelativeLineY,
		                     fParagraphWidth, fLineHeight);
	}

	/**
	 * Returns the line x coordinate in the standard SWT window
	 * coordinate system.
	 *
	 * @return the line x coordinate
	 */
	public final int getLineX() 
	{
		return fPageBounds.x + fPageRelativeParagraphX;
	}

	/**
	 * Returns the line y coordinate in the standard SWT window
	 * coordinate system.
	 *
	 * @return the line y coordinate
	 */
	public final int getLineY() 
	{
		return fPageBounds.y + fPageRelativeParagraphY + fParagraphRelativeLineY;
	}

	/**
	 * Returns the paragraph relative location.
	 *
	 * @return the paragraph relative location
	 */
	public final Point getParagraphRelativeLocation() 
	{
		// Reverses getParagraphBounds: it subtracts the page origin and then the paragraph offset.
		// With the example above, location (50, 70) gives (10, 10).
		return new Point(fX - fPageBounds.x - fPageRelativeParagraphX, fY - fPageBounds.y -
		                 fPageRelativeParagraphY);
	}

	/**
	 * Returns the paragraph relative x coordinate.
	 *
	 * @return the paragraph relative x coordinate
	 */
	public final int getParagraphRelativeX() 
	{
		return fX - fPageBounds.x - fPageRelativeParagraphX;
	}

	/**
	 * Returns the paragraph relative y coordinate.
	 *
	 * @return the paragraph relative y coordinate
	 */
	public final int getParagraphRelativeY() 
	{
		return fY - fPageBounds.y - fPageRelativeParagraphY;
	}

	/**
	 * Returns the line relative location.
	 *
	 * @return the line relative location
	 */
	public final Point getLineRelativeLocation() 
	{
		// x matches the paragraph-relative x. y additionally subtracts the line's offset within
		// the paragraph.
		return new Point(fX - fPageBounds.x - fPageRelativeParagraphX, fY - fPageBounds.y -
		                 fPageRelativeParagraphY - fParagraphRelativeLineY);
	}

	/**
	 * Returns the line relative x coordinate.
	 *
	 * @return the line relative x coordinate
	 */
	public final int getLineRelativeX() 
	{
		return fX - fPageBounds.x - fPageRelativeParagraphX;
	}

	/**
	 * Returns the line relative y coordinate.
	 *
	 * @return the line relative y coordinate
	 */
	public final int getLineRelativeY() 
	{
		return fY - fPageBounds.y - fPageRelativeParagraphY - fParagraphRelativeLineY;
	}


	/**
	 * Offsets the location of this LocationInfo
	 * object by specified amounts.
	 *
	 * @param dx number of horizontal pixels to offset to the right
	 * @param dy number of vertical pixels to offset downwards
	 */
	public final void offsetBy(int dx, int dy) 
	{
		// The location and page origin move together. All page-, paragraph- and line-relative
		// values therefore stay unchanged; only window coordinates shift.
		fX += dx;
		fY += dy;
		fPageBounds.x += dx;
		fPageBounds.y += dy;
	}


}
