/*
 * Stacks the rendered pages vertically in one image, each scaled from content units to pixels by
 * fContentToImageMapper, wrapped in the decorator's frame borders, separated by a DPI-scaled gap
 * and centered horizontally in the viewport. Image-space queries add the centering offset, left
 * border and page top to the renderer's page-relative rectangles. Content-space queries
 * reverse-map those same offsets. fHorizontalOffset starts at 0 and is only updated by
 * setViewPortSize, so positions reported before that call are left-aligned. paint draws the
 * clipped page contents and frames, then fills the inter-page gaps and the area around the pages
 * with the background color.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.Color;
import com.obrivik.textengine.CoordinateMapper;
import com.obrivik.textengine.Renderer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class PagedTextPageLayouter {

	private static final int kDefaultPageSpacing = 5;

	private PageContentRenderer fContentRenderer;
	private PagedTextPageFrameDecorator fFrameDecorator;
	private CoordinateMapper fContentToImageMapper;

	/**
	 * Centering margin added to the x of image positions; recomputed only in setViewPortSize.
	 */
	private int fHorizontalOffset = 0;
	private int fPageFrameLeft;
	private int fPageFrameRight;
	private int fPageFrameTop;
	private int fPageFrameBottom;
	private int fPageSpacing;

	public PagedTextPageLayouter(PageContentRenderer renderer,
			PagedTextPageFrameDecorator frameDecorator,
			CoordinateMapper contentToImageMapper,
			double dpiX, double dpiY) {
		fContentRenderer = renderer;
		fFrameDecorator = frameDecorator;
		fContentToImageMapper = contentToImageMapper;

		// The border widths are copied once, so every page uses the same frame sizes for the
		// layouter's lifetime.
		fPageFrameLeft = fFrameDecorator.getLeftBorder();
		fPageFrameRight = fFrameDecorator.getRightBorder();
		fPageFrameTop = fFrameDecorator.getTopBorder();
		fPageFrameBottom = fFrameDecorator.getBottomBorder();
		// The gap scales with vertical DPI only; dpiY 2.0 gives round(5 * 2.0) = 10 pixels.
		fPageSpacing = (int)Math.round(kDefaultPageSpacing * dpiY);
	}

	/**
	 * Centers the framed page in the given width; e.g. width 800, page 600 plus borders 10 + 10
	 * gives offset 90, while a 500-wide viewport gives 0. Height is not used. Returns true when
	 * the offset changed, so the caller knows positions have moved.
	 */
	public boolean setViewPortSize(int width, int height) {
		int oldOffset = fHorizontalOffset;
		int pageWidth = getPageWidthInImage() + fPageFrameLeft + fPageFrameRight;
		int freeSpace = width - pageWidth;
		fHorizontalOffset = freeSpace > 0? freeSpace / 2 : 0;
		return fHorizontalOffset != oldOffset;
	}

	public PagedTextPageFrameDecorator getFrameDecorator() {
		return fFrameDecorator;
	}

	public int countPages() {
		return fContentRenderer.countPages();
	}

	public int countParagraphs() {
		return fContentRenderer.countParagraphs();
	}

	public Rectangle2D.Double getInnerPageBoundsInImage(int pageIndex) {
		Rectangle2D.Double result = fContentRenderer.getInnerPageBounds(pageIndex);
		// The content rectangle is mapped to pixels first, then shifted to this page's origin in
		// the image.
		result = fContentToImageMapper.map(result);
		result.x += fHorizontalOffset + fPageFrameLeft;
		result.y += getPageTopInImage(pageIndex);
		return result;
	}

	public Rectangle getPageBoundsInImage(int pageIndex) {
		Rectangle result = fContentToImageMapper.map(
				fContentRenderer.getPageBounds(pageIndex), CoordinateMapper.RoundingMode.OUTER);
		result.x += fHorizontalOffset + fPageFrameLeft;
		result.y += getPageTopInImage(pageIndex);
		return result;
	}

	/**
	 * Starts from the last page's outer frame and stretches it back to (fHorizontalOffset, 0), so
	 * the result spans from the image top to the bottom of the last frame.
	 */
	public Rectangle getBoundsInImage() {
		Rectangle result = getOuterPageBoundsInImage(countPages()-1);
		result.width += result.x - fHorizontalOffset;
		result.height += result.y;
		result.x = fHorizontalOffset;
		result.y = 0;
		return result;
	}

	/**
	 * With clip, indexes past the last page are clamped to it; without it, the raw quotient is
	 * returned.
	 */
	public int getPageIndexForPoint(Point2D.Double point, boolean clip) {
		return clip?
			getPageIndexAtY((int)point.y) :
			getPageIndexAtYUnchecked((int)point.y);
	}

	public LocationInfo getLocationInfoForPoint(Point2D.Double point) {
		return getLocationInfoForPoint(point.x, point.y);
	}

	public LocationInfo getLocationInfoForPoint(double x, double y) {
		int pageIndex = getPageIndexAtY((int)y);

		int origPageLeft = getPageLeftInImage(pageIndex);
		int origPageTop = getPageTopInImage(pageIndex);

		// Offsets inside the page are reverse-mapped to content units, and the renderer answers
		// relative to that page.
		LocationInfo result = fContentRenderer.getLocationInfoForPoint(
				pageIndex, fContentToImageMapper.reverseMapWidth(x - origPageLeft),
				fContentToImageMapper.reverseMapHeight(y - origPageTop));

		// Shifting by the page origin makes the result comparable with getLineX and getLineY.
		result.offsetBy(fContentToImageMapper.reverseMapX(origPageLeft),
				fContentToImageMapper.reverseMapY(origPageTop));

		return result;
	}

	public double getLineX(int paragraph, int line) {
		// All pages share one left edge, so x needs no page lookup.
		return fContentToImageMapper.reverseMapX(fHorizontalOffset + fPageFrameLeft) +
			fContentRenderer.getLineX(paragraph, line);
	}

	public double getLineY(int paragraph, int line) {
		double lineY = fContentRenderer.getLineY(paragraph, line);
		// The renderer's line y is page-relative, so the top of the page holding that line is
		// added.
		return getPageTop(fContentRenderer.pageIndexForLine(
				paragraph, line)) + lineY;
	}

	public double getLineY(ParagraphLineIndex line) {
		return getLineY(line.getParagraph(), line.getLine());
	}

	public double getLineBottom(int paragraph, int line) {
		double lineBottom = fContentRenderer.getLineBottom(paragraph, line);
		return getPageTop(fContentRenderer.pageIndexForLine(
				paragraph, line)) + lineBottom;
	}

	public Rectangle2D.Double getBounds(int startParagraph, int startLine,
			int endParagraph, int endLine) {
		double top = getLineY(startParagraph, startLine);
		double bottom = top; // shortcut for single-line ranges

		if (startParagraph != endParagraph || startLine != endLine)
			bottom = getLineY(endParagraph, endLine);

		// bottom is the top of the end line plus its height, so the range includes the whole last
		// line.
		bottom += fContentRenderer.getLineHeight(endParagraph, endLine);

		// Horizontal extent comes from page 0's inner bounds, shifted by the page left edge; only
		// the vertical extent follows the range.
		Rectangle2D.Double bounds = fContentRenderer.getInnerPageBounds(0);
		bounds.x += fContentToImageMapper.reverseMapX(fHorizontalOffset + fPageFrameLeft);

		return new Rectangle2D.Double(bounds.x, top,
				bounds.width, bottom - top);
	}

	public Rectangle2D.Double getBounds(ParagraphLineIndex start, ParagraphLineIndex end) {
		return getBounds(start.getParagraph(), start.getLine(),
				end.getParagraph(), end.getLine());
	}

	public void paint(Renderer renderer, Rectangle clipRect, Point loc,
			Color background, Color textColor, Color frameBorderColor) {
		int startPage = getPageIndexAtY(clipRect.y);
		// The clip bottom is exclusive, so its last pixel row selects the last page.
		int endPage = getPageIndexAtY(clipRect.y + clipRect.height - 1);

		Rectangle offsetClipRect = new Rectangle(clipRect.x - loc.x, clipRect.y - loc.y,
				clipRect.width, clipRect.height);

		Rectangle origClipping = renderer.getClipping();
		for (int pageIndex = startPage; pageIndex <= endPage; pageIndex++) {
			Rectangle bounds = getPageBoundsInImage(pageIndex);
			bounds.x -= loc.x;
			bounds.y -= loc.y;
			Rectangle visibleRegion = offsetClipRect.intersection(bounds);
			if (!visibleRegion.isEmpty()) {
				renderer.setClipping(visibleRegion);
				// The mapper keeps the image scale but takes the page's drawn corner as its
				// origin, so the content renderer paints in place.
				CoordinateMapper contentMapper = new CoordinateMapper(
						fContentToImageMapper.getScaleX(),
						fContentToImageMapper.getScaleY(), bounds.x, bounds.y);
				fContentRenderer.paint(
						renderer, pageIndex, visibleRegion, contentMapper,
							textColor, frameBorderColor);
				renderer.setClipping(origClipping);
			}
			// The frame is drawn even when no content is visible, since the frame lies outside the
			// page bounds.
			fFrameDecorator.renderFrameDecoration(renderer, bounds,
					frameBorderColor, background);
		}

		renderer.setBackground(background);

		int offsetX = -loc.x + fHorizontalOffset;
		// Gaps are filled from page 1 because page 0 has no gap above its frame; each gap lies
		// spacing pixels above a page's outer top, e.g. 1020 for page 1 with stride 1030.
		int pageIndex = Math.max(startPage, 1);

		// Extending the clip bottom by one gap also selects the gap under the last visible page;
		// clamping to the last page leaves nothing below the final frame.
		int endY = getPageIndexAtY(clipRect.y + clipRect.height + fPageSpacing - 1);
		int pageWidth = getPageWidthInImage() + fPageFrameLeft + fPageFrameRight;
		int imagePageHeight = getPageHeightWithSpacingInImage();
		int startY = pageIndex * imagePageHeight - fPageSpacing;

		while (pageIndex <= endY) {
			renderer.fillRectangle(offsetX, -loc.y + startY, pageWidth, fPageSpacing);
			pageIndex++;
			startY += imagePageHeight;
		}

		// Filling the area around the pages

		Rectangle pageBounds = getBoundsInImage();
		// Right of the pages: from the pages' right edge, or from the clip left when that is
		// further right, to the clip right.
		int emptyRectXStart = Math.max(pageBounds.x + pageBounds.width, clipRect.x);
		int emptyRectXEnd = clipRect.x + clipRect.width;

		if (emptyRectXStart < emptyRectXEnd)
			renderer.fillRectangle(-loc.x + emptyRectXStart, -loc.y + clipRect.y,
					emptyRectXEnd - emptyRectXStart, clipRect.height);

		// Left of the pages, in drawable coordinates: from the clip left, never before image x 0,
		// up to the pages' left edge.
		emptyRectXStart = Math.max(-loc.x, -loc.x + clipRect.x);
		emptyRectXEnd = Math.min(-loc.x + pageBounds.x, -loc.x + clipRect.x + clipRect.width);

		if (emptyRectXStart < emptyRectXEnd)
			renderer.fillRectangle(emptyRectXStart, -loc.y + clipRect.y,
				emptyRectXEnd - emptyRectXStart, clipRect.height);

		// Below the last frame, across the full clip width.
		int emptyRectYStart = Math.max(pageBounds.y + pageBounds.height, clipRect.y);
		int emptyRectYEnd = clipRect.y + clipRect.height;

		if (emptyRectYStart < emptyRectYEnd)
			renderer.fillRectangle(-loc.x + clipRect.x, -loc.y + emptyRectYStart,
					clipRect.width, emptyRectYEnd - emptyRectYStart);
	}

	private int getPageLeftInImage(int pageIndex) {
		return fHorizontalOffset + fPageFrameLeft;
	}

	private double getPageTop(int pageIndex) {
		return fContentToImageMapper.reverseMapY(getPageTopInImage(pageIndex));
	}

	private int getPageTopInImage(int pageIndex) {
		// Pages repeat at a fixed stride; with page height 1000, borders 10 and spacing 10 the
		// stride is 1030, so page 2's content top is 2070.
		return pageIndex * getPageHeightWithSpacingInImage() + fPageFrameTop;
	}

	private int getPageWidthInImage() {
		double pageWidth = fContentRenderer.getPageWidth();
		// Rounding up keeps the image page at least as wide as the content, e.g. 600.2 becomes
		// 601.
		return (int)Math.ceil(fContentToImageMapper.mapWidth(pageWidth));
	}

	private int getPageHeightInImage() {
		double pageHeight = fContentRenderer.getPageHeight();
		return (int)Math.ceil(fContentToImageMapper.mapHeight(pageHeight));
	}

	private int getPageHeightWithSpacingInImage() {
		return getPageHeightInImage() + fPageFrameTop + fPageFrameBottom + fPageSpacing;
	}

	private Rectangle getOuterPageBoundsInImage(int pageIndex) {
		Rectangle bounds = getPageBoundsInImage(pageIndex);
		bounds.x -= fPageFrameLeft;
		bounds.y -= fPageFrameTop;
		bounds.width += fPageFrameLeft + fPageFrameRight;
		bounds.height += fPageFrameTop + fPageFrameBottom;
		return bounds;
	}

	private int getPageIndexAtY(int y) {
		int result = getPageIndexAtYUnchecked(y);
		// Only the upper end needs clamping, because the unchecked index is never negative.
		return result > 0? Math.min(countPages() - 1, result) : result;
	}

	private int getPageIndexAtYUnchecked(int y) {
		// Adding half the gap splits each gap at its middle; with stride 1030 and spacing 10, y
		// 1024 gives page 0 and y 1025 gives page 1.
		int absY = y + (fPageSpacing / 2);
		if (absY <= 0)
			return 0;
		return absY / getPageHeightWithSpacingInImage();
	}
}
