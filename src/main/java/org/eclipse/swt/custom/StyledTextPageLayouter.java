package org.eclipse.swt.custom;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Stacks pages vertically and centers them horizontally in the viewport. Each page is surrounded
 * by the decorator's frame borders and separated from the next by fPageSpacing. It translates the
 * content layouter's page-local coordinates into canvas coordinates and back.
 */
class StyledTextPageLayouter {

	private PageContentLayouter fContentLayouter;
	private StyledTextPageFrameDecorator fFrameDecorator;
	private int fHorizontalOffset= 0;
	/**
	 * The frame defaults are replaced by the decorator's borders in the constructor. Only
	 * fPageSpacing keeps its value of 5.
	 */
	private int fPageFrameLeft= 5;
	private int fPageFrameRight= 5;
	private int fPageFrameTop= 5;
	private int fPageFrameBottom= 5;
	private int fPageSpacing= 5;

	public StyledTextPageLayouter(PageContentLayouter pageContentLayouter, StyledTextPageFrameDecorator frameDecorator) {
		fContentLayouter= pageContentLayouter;
		fFrameDecorator= frameDecorator;
		fPageFrameLeft= fFrameDecorator.getLeftBorder();
		fPageFrameRight= fFrameDecorator.getRightBorder();
		fPageFrameTop= fFrameDecorator.getTopBorder();
		fPageFrameBottom= fFrameDecorator.getBottomBorder();
	}

	/**
	 * Centers the pages and returns true when the offset changed. Example: width 700 with page 590
	 * + 5 + 5 = 600 gives offset 50. A narrower viewport pins the pages at 0.
	 */
	public boolean setViewPortSize(int width, int height) {
		int oldHorizontalOffset= fHorizontalOffset;
		int contentWidth= fContentLayouter.getPageWidth() + fPageFrameLeft + fPageFrameRight;
		int diff= width - contentWidth;
		fHorizontalOffset= diff > 0 ? diff / 2 : 0;
		return fHorizontalOffset != oldHorizontalOffset;
	}

	public StyledTextPageFrameDecorator getFrameDecorator() {
		return fFrameDecorator;
	}

	/**
	 * Returns the number of pages.
	 * @return page count.
	 */
	public int countPages() {
		return fContentLayouter.countPages();
	}

	/**
	 * Left position of a page.
	 * @param pageIndex page index
	 * @return x position of page
	 */
	public int getPageLeft(int pageIndex) {
		// Every page shares the same left edge, so pageIndex is not used.
		return fHorizontalOffset + fPageFrameLeft;
	}

	/**
	 * Top position of a page
	 * @param pageIndex page index
	 * @return y position of page
	 */
	public int getPageTop(int pageIndex) {
		// Example: page height 800, frames 5 + 5 and spacing 5 give a stride of 815. Page 2 then
		// starts at 1630 + 5 = 1635.
		return pageIndex * getPageHeightWithSpacing() + fPageFrameTop;
	}

	/**
	 * Rectangular pixel bounds of a page with content.
	 * @param pageIndex index of page
	 * @return bounds
	 */
	public Rectangle getPageBounds(int pageIndex) {
		Rectangle bounds= fContentLayouter.getPageBounds(pageIndex);
		int left= getPageLeft(pageIndex);
		int top= getPageTop(pageIndex);
		bounds.x= bounds.x + left;
		bounds.y= bounds.y + top;
		return bounds;
	}

	/**
	 * The unscaled width of a page.
	 * @param pageIndex
	 * @return unscaled page width
	 */
	public int getUnscaledPageWidth(int pageIndex) {
		return fContentLayouter.getUnscaledPageWidth(pageIndex);
	}

	/**
	 * The unscaled width of the content area w/o margins.
	 * @param pageIndex
	 * @return unscaled inner page width
	 */
	public int getUnscaledInnerPageWidth(int pageIndex) {
		return fContentLayouter.getUnscaledInnerPageWidth(pageIndex);
	}

	/**
	 * Rectangular pixel bounds of the content area of a page.
	 * @param pageIndex index of page
	 * @return bounds
	 */
	public Rectangle getInnerPageBounds(int pageIndex) {
		Rectangle bounds= fContentLayouter.getInnerPageBounds(pageIndex);
		int left= getPageLeft(pageIndex);
		int top= getPageTop(pageIndex);
		bounds.x= bounds.x + left;
		bounds.y= bounds.y + top;
		return bounds;
	}

	/**
	 * Page bounds including the frame decoration borders.
	 * @param pageIndex the page number.
	 * @return bounds
	 */
	public Rectangle getOuterPageBounds(int pageIndex) {
		Rectangle bounds= getPageBounds(pageIndex);
		bounds.x-= fPageFrameLeft;
		bounds.y-= fPageFrameTop;
		bounds.width+= fPageFrameLeft + fPageFrameRight;
		bounds.height+= fPageFrameTop + fPageFrameBottom;
		return bounds;
	}

	/**
	 * Returns the page index at a given display local y position.
	 * This is based on the white spaces between pages.
	 * @param y
	 * @return pageIndex
	 */
	public int getPageIndexAtY(int y) {
		// Adding half the spacing moves the boundary between two pages into the gap between them
		// instead of at the outer frame edge. The result is clamped to the last page; with zero
		// pages it is -1.
		y= y + fPageSpacing / 2;
		if (y <= 0)
			return 0;
		int pageHeight= getPageHeightWithSpacing();
		int pageNumber= y / pageHeight;
		return Math.min(countPages()-1, pageNumber);
	}

	/**
	 * Rectangular pixel bounds of all pages with spaces in between.
	 * @return bounds
	 */
	public Rectangle getBounds() {
		// The last page's outer bounds fix the total extent. Width and height are stretched back
		// to fHorizontalOffset and y = 0.
		int pageIndex= countPages() - 1; //last page
		Rectangle bounds= getOuterPageBounds(pageIndex);
		bounds.width= bounds.width + (bounds.x - fHorizontalOffset);
		bounds.height= bounds.height + bounds.y;
		bounds.x= fHorizontalOffset;
		bounds.y= 0;
		return bounds;
	}

	/**
	 * The number of logical lines in one paragraph over all pages.
	 * @param paragraph
	 * @return number of lines
	 */
	public int getParagraphLineCount(int paragraph) {
		return fContentLayouter.getParagraphLineCount(paragraph);
	}

	public LocationInfo getLocationInfoForPoint(Point p) {
		return getLocationInfoForPoint(p.x, p.y);
	}

	public LocationInfo getLocationInfoForPoint(int x, int y) {
		int pageIndex= getPageIndexAtY(y);
		int pageLeft= getPageLeft(pageIndex);
		int pageTop= getPageTop(pageIndex);
		// The content layouter works in page-local coordinates, so the point is shifted onto the
		// page. The result is then shifted back by the same amounts.
		LocationInfo locationInfo= fContentLayouter.getLocationInfoForPoint(pageIndex, x - pageLeft, y - pageTop);
		locationInfo.offsetBy(pageLeft, pageTop);
		return locationInfo;
	}

	public LocationInfo getLocationInfoForY(int y) {
		return getLocationInfoForPoint(0,y);
	}

	/**
	 * Get offset of the line to the left of the page.
	 * @param paragraphNumber
	 * @param lineIndex
	 * @return left x position
	 */
	public int getLineX(int paragraphNumber, int lineIndex) {
		return fHorizontalOffset + fPageFrameLeft + fContentLayouter.getLineX(paragraphNumber, lineIndex);
	}

	public int getLineY(int paragraphNumber, int lineIndex) {
		int y= fContentLayouter.getLineY(paragraphNumber, lineIndex);
		int page= fContentLayouter.pageIndexForLine(paragraphNumber, lineIndex);
		return getPageTop(page) + y;
	}

	public int getLineY(ParagraphLineIndex paragraphLineIndex) {
		return getLineY(paragraphLineIndex.getParagraph(), paragraphLineIndex.getLine());
	}

	public int getLineBottom(int paragraphNumber, int lineIndex) {
		int bottom= fContentLayouter.getLineBottom(paragraphNumber, lineIndex);
		int page = fContentLayouter.pageIndexForLine(paragraphNumber, lineIndex);
		return getPageTop(page) + bottom;
	}

	/**
	 * Pixel bounds of a part of the document from a start line to end line.
	 * @param paragraphNumber0
	 * @param lineIndex0
	 * @param paragraphNumber1 < pn0 or (pn0 == pn1) and li1 < li0 not allowed.
	 * @param lineIndex1
	 * @return bounds
	 */
	public Rectangle getBounds(int paragraphNumber0, int lineIndex0, int paragraphNumber1, int lineIndex1) {
		int top= getLineY(paragraphNumber0, lineIndex0);
		int bottom;
		// For a single line the range is just that line's height. Otherwise it runs from the start
		// line's top to the end line's bottom. x and width come from page 0's inner bounds, since
		// all pages share horizontal geometry.
		if (paragraphNumber0 == paragraphNumber1 && lineIndex0 == lineIndex1) {
			bottom= top;
		} else {
			bottom= getLineY(paragraphNumber1, lineIndex1);
		}
		bottom= bottom + fContentLayouter.getLineHeight(paragraphNumber1, lineIndex1);
		Rectangle bounds= getInnerPageBounds(0);
		bounds.y= top;
		bounds.height= (bottom - top);
		return bounds;
	}

	public Rectangle getBounds(ParagraphLineIndex startParagraphLineIndex, ParagraphLineIndex endParagraphLineIndex) {
		return getBounds(startParagraphLineIndex.getParagraph(), startParagraphLineIndex.getLine(), endParagraphLineIndex.getParagraph(), endParagraphLineIndex.getLine());
	}

	public void paint(Canvas canvas, GC gc, Rectangle clipping, Point origin, Color bckg, Color fhgc, Color fframe) {
		// Only pages hit by the clip are painted. The last clip pixel is at y + height - 1.
		int topPage= getPageIndexAtY(clipping.y);
		int bottomPage= getPageIndexAtY(clipping.y + clipping.height - 1);
		for (int i= topPage; i <= bottomPage; i++) {
			Rectangle pageBounds= getPageBounds(i);
			Rectangle clip= clipping.intersection(pageBounds);
			if (!clip.isEmpty()) {
				// The content layouter expects a clip relative to the page.
				clip.x= clip.x - pageBounds.x;
				clip.y= clip.y - pageBounds.y;
				Point pageOrigin= new Point(origin.x + pageBounds.x, origin.y + pageBounds.y);
				fContentLayouter.paint(canvas, gc, i, clip, pageOrigin, fhgc, fframe);
			}
			// pageBounds moves by origin only after content painting, which needed the unshifted
			// bounds. The frame is drawn even when the content clip is empty.
			pageBounds.x= pageBounds.x + origin.x;
			pageBounds.y= pageBounds.y + origin.y;
			fFrameDecorator.renderFrameDecoration(gc, pageBounds, fframe, bckg);
		}
		gc.setBackground(bckg);
		int px= origin.x + fHorizontalOffset;

		//paint the spacing between pages
		int topAreaPage= Math.max(topPage, 1);
		// Extending by the spacing includes the gap below the last visible page. Gaps start at
		// page 1 because there is none above page 0.
		int bottomAreaPage= getPageIndexAtY(clipping.y + clipping.height + fPageSpacing - 1);
		int outerWidth= fContentLayouter.getPageWidth() + fPageFrameLeft + fPageFrameRight;
		int pageHeight= getPageHeightWithSpacing();
		// The gap above page i starts at i * stride - spacing. Example: with stride 815, the gap
		// above page 1 is at 810.
		int py= (topAreaPage * pageHeight) - fPageSpacing;
		for (int i= topAreaPage; i <= bottomAreaPage; i++) {
			canvas.drawBackground(gc, px, py + origin.y, outerWidth, fPageSpacing);
			py= py + pageHeight;
		}
		// The remaining clip areas right of, left of and below the pages are filled with the
		// canvas background.
		Rectangle bounds= getBounds(); //not yet shifted! relative to client coords of canvas.
		int areaLeft= Math.max(bounds.x + bounds.width, clipping.x); //default if bounds are not smaller.
		int areaRight= clipping.x + clipping.width;
		if (areaLeft < areaRight) {
			canvas.drawBackground(gc, origin.x + areaLeft, origin.y + clipping.y, areaRight - areaLeft, clipping.height);
		}
		areaLeft= Math.max(0, clipping.x);
		areaRight= Math.min(bounds.x, clipping.x + clipping.width);
		if (areaLeft < areaRight) {
			canvas.drawBackground(gc, origin.x + areaLeft, origin.y + clipping.y, areaRight - areaLeft, clipping.height);
		}
		int areaTop= Math.max(bounds.y + bounds.height, clipping.y);
		int areaBottom= clipping.y + clipping.height;
		if (areaTop < areaBottom) {
			canvas.drawBackground(gc, origin.x + clipping.x, origin.y + areaTop, clipping.width, areaBottom - areaTop);
		}
	}

	/**
	 * The vertical distance between the tops of consecutive pages.
	 */
	private int getPageHeightWithSpacing() {
		return fContentLayouter.getPageHeight() + fPageFrameTop + fPageFrameBottom + fPageSpacing;
	}
}
