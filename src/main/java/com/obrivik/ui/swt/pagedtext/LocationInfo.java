package com.obrivik.ui.swt.pagedtext;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Class for holding information about locations
 * 主要用于处理打印相关的位置信息
 */
public class LocationInfo 
{

	/**
	 * Location x coordinate
	 */
	private double fX;
	/**
	 * Location y coordinate
	 */
	private double fY;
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
	private Rectangle2D.Double fPageBounds;
	/**
	 * Page relative paragraph x coordinate
	 */
	private double fPageRelativeParagraphX;
	/**
	 * Page relative paragraph y coordinate
	 */
	private double fPageRelativeParagraphY;
	/**
	 * Paragraph width
	 */
	private double fParagraphWidth;
	/**
	 * Paragraph height
	 */
	private double fParagraphHeight;
	/**
	 * Paragraph relative line y coordinate
	 */
	private double fParagraphRelativeLineY;
	/**
	 * Line height
	 */
	private double fLineHeight;
	/**
	 * Object at the location (a footer paragraph or footnote), or null in the body text
	 */
	private Object fObject;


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
	public LocationInfo(int pageIndex, int paragraphIndex, int lineIndex, double x, double y,
	                     Rectangle2D.Double pageBounds, double pageRelativeParagraphX, double pageRelativeParagraphY,
	                     double paragraphWidth, double paragraphHeight, double paragraphRelativeLineY,
	                     double lineHeight) 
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
	 * Constructs a location on an object outside the body text (a footer
	 * paragraph or footnote); paragraph and line index are -1.
	 */
	public LocationInfo(int pageIndex, Object object, double x, double y, Rectangle2D.Double pageBounds,
	                     double pageRelativeX, double yInObject, double width, double height)
	{
		this(pageIndex, -1, -1, x, y, pageBounds, pageRelativeX, yInObject, width, height, 0, height);
		fObject = object;
	}

	/**
	 * Returns the location.
	 *
	 * @return the location
	 */
	public final Point2D.Double getLocation() 
	{
		return new Point2D.Double(fX, fY);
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
	 * Returns the object at the location, or null in the body text.
	 *
	 * @return the object
	 */
	public final Object getObject()
	{
		return fObject;
	}

	/**
	 * Returns the page bounds.
	 *
	 * @return the page bounds
	 */
	public final Rectangle2D.Double getPageBounds() 
	{
		// Returns a copy, so callers cannot move the stored page bounds; only offsetBy does.
		return new Rectangle2D.Double(fPageBounds.x, fPageBounds.y, fPageBounds.width, fPageBounds.height);
	}

	/**
	 * Returns the paragraph bounds in the document content coordinate
	 * system.
	 *
	 * @return the paragraph bounds
	 */
	public final Rectangle2D.Double getParagraphBounds() 
	{
		// Paragraph offsets are relative to the page, and adding the page origin gives content
		// coordinates. For example, a page at (10, 20) with a paragraph offset of (30, 40) puts
		// the paragraph at (40, 60).
		return new Rectangle2D.Double(fPageBounds.x + fPageRelativeParagraphX, fPageBounds.y +
		                     fPageRelativeParagraphY, fParagraphWidth, fParagraphHeight);
	}

	/**
	 * Returns the paragraph x coordinate in the document content
	 * coordinate system.
	 *
	 * @return the paragraph x coordinate
	 */
	public final double getParagraphX() 
	{
		return fPageBounds.x + fPageRelativeParagraphX;
	}

	/**
	 * Returns the paragraph y coordinate in the document content
	 * coordinate system.
	 *
	 * @return the paragraph y coordinate
	 */
	public final double getParagraphY() 
	{
		return fPageBounds.y + fPageRelativeParagraphY;
	}

	/**
	 * Returns the line bounds in the document content coordinate system.
	 *
	 * @return the line bounds
	 */
	public final Rectangle2D.Double getLineBounds() 
	{
		// A line shares its paragraph's x and width. Only y and height differ.
		return new Rectangle2D.Double(fPageBounds.x + fPageRelativeParagraphX,
		                     fPageBounds.y + fPageRelativeParagraphY + fParagraphRelativeLineY,
		                     fParagraphWidth, fLineHeight);
	}

	/**
	 * Returns the line x coordinate in the document content
	 * coordinate system.
	 *
	 * @return the line x coordinate
	 */
	public final double getLineX() 
	{
		return fPageBounds.x + fPageRelativeParagraphX;
	}

	/**
	 * Returns the line y coordinate in the document content
	 * coordinate system.
	 *
	 * @return the line y coordinate
	 */
	public final double getLineY() 
	{
		return fPageBounds.y + fPageRelativeParagraphY + fParagraphRelativeLineY;
	}

	/**
	 * Returns the line height.
	 *
	 * @return the line height
	 */
	public final double getLineHeight()
	{
		return fLineHeight;
	}

	/**
	 * Returns the paragraph relative location.
	 *
	 * @return the paragraph relative location
	 */
	public final Point2D.Double getParagraphRelativeLocation() 
	{
		// Reverses getParagraphBounds: it subtracts the page origin and then the paragraph offset.
		// With the example above, location (50, 70) gives (10, 10).
		return new Point2D.Double(fX - fPageBounds.x - fPageRelativeParagraphX, fY - fPageBounds.y -
		                 fPageRelativeParagraphY);
	}

	/**
	 * Returns the paragraph relative x coordinate.
	 *
	 * @return the paragraph relative x coordinate
	 */
	public final double getParagraphRelativeX() 
	{
		return fX - fPageBounds.x - fPageRelativeParagraphX;
	}

	/**
	 * Returns the paragraph relative y coordinate.
	 *
	 * @return the paragraph relative y coordinate
	 */
	public final double getParagraphRelativeY() 
	{
		return fY - fPageBounds.y - fPageRelativeParagraphY;
	}

	/**
	 * Returns the line relative location.
	 *
	 * @return the line relative location
	 */
	public final Point2D.Double getLineRelativeLocation() 
	{
		// x matches the paragraph-relative x. y additionally subtracts the line's offset within
		// the paragraph.
		return new Point2D.Double(fX - fPageBounds.x - fPageRelativeParagraphX, fY - fPageBounds.y -
		                 fPageRelativeParagraphY - fParagraphRelativeLineY);
	}

	/**
	 * Returns the line relative x coordinate.
	 *
	 * @return the line relative x coordinate
	 */
	public final double getLineRelativeX() 
	{
		return fX - fPageBounds.x - fPageRelativeParagraphX;
	}

	/**
	 * Returns the line relative y coordinate.
	 *
	 * @return the line relative y coordinate
	 */
	public final double getLineRelativeY() 
	{
		return fY - fPageBounds.y - fPageRelativeParagraphY - fParagraphRelativeLineY;
	}


	/**
	 * Offsets the location of this LocationInfo
	 * object by specified amounts.
	 *
	 * @param dx number of horizontal units to offset to the right
	 * @param dy number of vertical units to offset downwards
	 */
	public final void offsetBy(double dx, double dy) 
	{
		// The location and page origin move together. All page-, paragraph- and line-relative
		// values therefore stay unchanged; only content coordinates shift.
		fX += dx;
		fY += dy;
		fPageBounds.x += dx;
		fPageBounds.y += dy;
	}


}
