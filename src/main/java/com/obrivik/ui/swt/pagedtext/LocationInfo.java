package com.obrivik.ui.swt.pagedtext;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Where a point lies in the paged text: page, paragraph and line (or a header/footer object), with
 * the bounds needed to turn the point into paragraph and line relative coordinates. All values are
 * in content units.
 */
public class LocationInfo {

	private double fX;
	private double fY;
	private int fPageIndex;
	private int fParagraphIndex;
	private int fLineIndex;
	private Object fObject;
	private Rectangle2D.Double fPageBounds;
	private double fPageRelativeParagraphX;
	private double fPageRelativeParagraphY;
	private double fParagraphWidth;
	private double fParagraphHeight;
	private double fParagraphRelativeLineY;
	private double fLineHeight;

	public LocationInfo(int pageIndex, int paragraphIndex, int lineIndex, double x, double y,
			Rectangle2D.Double pageBounds, double pageRelativeParagraphX, double pageRelativeParagraphY,
			double paragraphWidth, double paragraphHeight, double paragraphRelativeLineY, double lineHeight) {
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
	 * A location on an object outside the body text (a footer paragraph or footnote); paragraph and
	 * line are -1.
	 */
	public LocationInfo(int pageIndex, Object object, double x, double y, Rectangle2D.Double pageBounds,
			double pageRelativeX, double yInObject, double width, double height) {
		this(pageIndex, -1, -1, x, y, pageBounds, pageRelativeX, yInObject, width, height, 0, height);
		fObject = object;
	}

	public final Point2D.Double getLocation() {
		return new Point2D.Double(fX, fY);
	}

	public final int getPage() {
		return fPageIndex;
	}

	public final int getParagraph() {
		return fParagraphIndex;
	}

	public final int getLine() {
		return fLineIndex;
	}

	public final Object getObject() {
		return fObject;
	}

	public final Rectangle2D.Double getPageBounds() {
		return new Rectangle2D.Double(fPageBounds.x, fPageBounds.y, fPageBounds.width, fPageBounds.height);
	}

	public final Rectangle2D.Double getParagraphBounds() {
		return new Rectangle2D.Double(getParagraphX(), getParagraphY(), fParagraphWidth, fParagraphHeight);
	}

	public final double getParagraphX() {
		return fPageBounds.x + fPageRelativeParagraphX;
	}

	public final double getParagraphY() {
		return fPageBounds.y + fPageRelativeParagraphY;
	}

	public final Rectangle2D.Double getLineBounds() {
		return new Rectangle2D.Double(getLineX(), getLineY(), fParagraphWidth, fLineHeight);
	}

	public final double getLineX() {
		return fPageBounds.x + fPageRelativeParagraphX;
	}

	public final double getLineY() {
		return fPageBounds.y + fPageRelativeParagraphY + fParagraphRelativeLineY;
	}

	public final double getLineHeight() {
		return fLineHeight;
	}

	public final Point2D.Double getParagraphRelativeLocation() {
		return new Point2D.Double(getParagraphRelativeX(), getParagraphRelativeY());
	}

	public final double getParagraphRelativeX() {
		return fX - getParagraphX();
	}

	public final double getParagraphRelativeY() {
		return fY - getParagraphY();
	}

	public final Point2D.Double getLineRelativeLocation() {
		return new Point2D.Double(getLineRelativeX(), getLineRelativeY());
	}

	public final double getLineRelativeX() {
		return fX - getLineX();
	}

	public final double getLineRelativeY() {
		return fY - getLineY();
	}

	/**
	 * Moves the point and the page by dx, dy.
	 */
	public final void offsetBy(double dx, double dy) {
		fX += dx;
		fY += dy;
		fPageBounds.x += dx;
		fPageBounds.y += dy;
	}
}
