package org.eclipse.swt.custom;

import com.obrivik.util.BetterArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

class PageContentLayouter extends TextObjectPainter {
	
	public static class ParagraphContext {
		Paragraph paragraph;
		int pageIndex;
		int pageNetWidth;
		int inParagraphOffset;
		Font lineFont;
		int lineAscent;
		int lineDescent;
	}
	
	public static enum LocationCriterion {
		PREVIOUS,
		NEXT,
		CLOSEST
	}
	
	private StyledTextContent fContent;
	private StyledTextPageContentProvider fContentProvider;
	private BetterArrayList<Paragraph> fParagraphs = new BetterArrayList<Paragraph>();
	private BetterArrayList<Page> fPages = new BetterArrayList<Page>();
	private int fPageWidth;
	private int fPageHeight;
	private int fFirstPageNumber = 1;
	
	/**
	 * -1 marks the layout as valid; otherwise the three fields describe one pending replacement of
	 * old by new paragraphs at the first index.
	 */
	private int fFirstInvalidParagraphIndex = -1;
	private int fInvalidOldParagraphCount = -1;
	private int fInvalidNewParagraphCount = -1;
	
	private int fCachedNetPageWidth = -1;

	
	public PageContentLayouter(
		StyledTextContent styledTextContent, 
		StyledTextPageContentProvider contentProvider,
		StyledTextRenderer renderer) {
		
		super(renderer);
		fContent = styledTextContent;
		fContentProvider = contentProvider;
		
		// The sizes are read once and kept unscaled. Public getters convert them through the
		// renderer.
		fPageWidth = fContentProvider.getPageWidth();
		fPageHeight = fContentProvider.getPageHeight();
		fFirstPageNumber = fContentProvider.getFirstPageNumber();
		
		// fContent must be assigned first, because the line count seeds the pending change.
		invalidateLayout();
	}
	
	
	@Override
	public void dispose() {
		super.dispose();
		invalidateLayout();
	}
	
	
	public void setContent(StyledTextContent content) {
		fContent = content;
		invalidateLayout();
	}
	
	
	/**
	 * Returns the width of a page.
	 * 
	 * @return the page width
	 */
	public int getPageWidth() {
		return fRenderer.convertOutX(fPageWidth);
	}

	
	/**
	 * Returns the height of a page.
	 * 
	 * @return the page height
	 */
	public int getPageHeight() {
		return fRenderer.convertOutY(fPageHeight);
	}
	
	
	/**
	 * Returns the width of a page without left and right margins.
	 * If margins for each page are different, returns the net width 
	 * of the first page).
	 * 
	 * @return the net page width
	 * 
	 * @deprecated use getNetPageWidth(pageIndex)
	 */
	@Deprecated
	public int getNetPageWidth() {
		// Computed once from the first page's margins and the unscaled page width.
		// invalidateLayout resets it.
		if (fCachedNetPageWidth < 0) {
			StyledTextPageContentProvider.PageInfo pageInfo = fContentProvider.getPageInfo(0);
			fCachedNetPageWidth = fPageWidth - pageInfo.leftMargin - pageInfo.rightMargin;
		}
		return fRenderer.convertOutX(fCachedNetPageWidth);
	}
	
	
	public int getNetPageWidth(int pageIndex) {
		return fRenderer.convertOutX(fPages.get(pageIndex).getNetWidth());
	}
	
	public int getNetPageHeight(int pageIndex) {
		return fRenderer.convertOutY(fPages.get(pageIndex).getNetHeight());
	}
	
	
	/**
	 * Returns the number of pages needed to display the whole content. 
	 */
	public int countPages() {
		validateLayout();
		return fPages.size();
	}
	
	
	/**
	 * Returns the width of a page for a page number.
	 * 
	 * @param pageIndex the page index (0-based)
	 * @return the page width
	 */
	public int getUnscaledPageWidth(int pageIndex) {
		return fPageWidth;
	}
	
	
	/**
	 * Returns the width of a inner page for a page number.
	 * 
	 * @param pageIndex the page index (0-based)
	 * @return the page width
	 */
	public int getUnscaledInnerPageWidth(int pageIndex) {
		validateLayout();
		// With no pages the full page width is returned, since no margins are known.
		if (fPages.size() <= 0) {
			return fPageWidth;
		} else {
			return fPages.get(pageIndex).getInnerBounds().width;
		}
	}

	
	/**
	 * For a given page index returns the corresponding page rectangle.
	 * 
	 * @param pageIndex
	 * @return the rectangle
	 */
	public Rectangle getPageBounds(int pageIndex) {
		return fRenderer.convertOut(new Rectangle(0, 0, fPageWidth, fPageHeight));
	}
	
	
	/**
	 * For a given page index returns the corresponding page inner (net) rectangle.
	 * Returned rectangle does not include page margins.
	 * 
	 * @param pageIndex
	 * @return the rectangle
	 */
	public Rectangle getInnerPageBounds(int pageIndex) {
		// getInnerBounds returns a new rectangle, so it can be converted in place.
		Rectangle rect = fPages.get(pageIndex).getInnerBounds();
		rect.x = fRenderer.convertOutX(rect.x);
		rect.y = fRenderer.convertOutY(rect.y);
		rect.width = fRenderer.convertOutX(rect.width);
		rect.height = fRenderer.convertOutY(rect.height);
		return rect;
	}
	

	/**
	 * For a given paragraph and line index, returns the index of the page containg
	 * this line. 
	 * 
	 * @param paragraphIndex
	 * @param line
	 * @return the page index
	 */
	public int pageIndexForLine(int paragraphIndex, int line) {
		// Finds the last page whose first line is at or before (paragraph, line). The midpoint
		// rounds up so that assigning index0 = index always makes progress. Example: pages
		// starting at (0,0), (3,2), (5,0) and query (3,5) give page 1. With no pages, index1 is -1
		// and 0 is returned.
		int index0 = 0;
		int index1 = fPages.size() - 1;
		
		while (index0 < index1) {
			int index = (index0 + index1 + 1) / 2;
			Page page = fPages.get(index);
			int pageParagraph = page.getFirstParagraphIndex();
			if (pageParagraph > paragraphIndex ||
				pageParagraph == paragraphIndex && page.getFirstParagraphLine() > line) {
				index1 = index - 1;
			} else {
				index0 = index;
			}
		}
		
		return index0;
	}
	
	
	public int getLineIndexForParagraphRelativeY(int paragraphIndex, int y) {
		validateLayout();
		return fParagraphs.get(paragraphIndex).lineIndexForY(
			fRenderer.convertInY(y), LocationCriterion.CLOSEST);
	}
	
	
	/**
	 * Returns the lines count of a paragraph.
	 * 
	 * @param paragraphIndex
	 * @return the lines count
	 */
	public int getParagraphLineCount(int paragraphIndex) {
		validateLayout();
		return fParagraphs.get(paragraphIndex).countLines();
	}

	
	/**
	 * For a particular location in viewport pixel coordinates (as used in SWT
	 * mouse events), returns extended information about that location. The location
	 * is first translated into page pixel coordinates. For a returned LocationInfo,
	 * getXxx() methods return a coordinate in viewport pixels while the
	 * getUnscaledXxx() return a coordinate in un-scaled pixels.
	 * 
	 * @param x x-coordinate of the point in viewport pixels
	 * @param y y-coordinate of the point in viewport pixels
	 * @return the found location
	 */
	public LocationInfo getLocationInfoForPoint(int pageIndex, Point point) {
		return getLocationInfoForPoint(pageIndex, point.x, point.y, LocationCriterion.CLOSEST);
	}

	
	/**
	 * Returns extended information about a location, searching for the
	 * closest line.
	 * 
	 * @param x x-coordinate of the point in viewport pixels
	 * @param y y-coordinate of the point in viewport pixels
	 * @return the found location
	 */
	public LocationInfo getLocationInfoForPoint(int pageIndex, int x, int y) {
		return getLocationInfoForPoint(pageIndex, x, y, LocationCriterion.CLOSEST);
	}
	
	
	/**
	 * For a particular location in viewport pixel coordinates (as used in SWT
	 * mouse events), returns extended information about that location. The location
	 * is first translated into page pixel coordinates. For a returned LocationInfo,
	 * getXxx() methods return a coordinate in viewport pixels while the
	 * getUnscaledXxx() return a coordinate in page pixels.
	 * 
	 * @param x x-coordinate of the point in viewport pixels
	 * @param y y-coordinate of the point in viewport pixels
	 * @return the found location
	 */
	public LocationInfo getLocationInfoForPoint(int pageIndex, int x, int y, LocationCriterion searchFor) {
		validateLayout();
		
		// Return page pixel coord (both X and Y)
		x = fRenderer.convertInX(x);
		y = fRenderer.convertInY(y);
		
		// Now everything is in page pixel coord
		int yInPage = y;
		
		Page page = fPages.get(pageIndex);
		y -= page.getFirstLineTop(); // y is now relative to the body of given page
		// Above the body, return top of page as a base
		if (y <= 0) {
			int paragraphIndex = page.getFirstParagraphIndex();
			return createLocationInfo(pageIndex, paragraphIndex, page.getFirstParagraphLine(), 
				x, yInPage, getPageRelativeParagraphY(page, paragraphIndex));
		}
		// Same for past-the-end, return end of page as base
		if (y >= page.getBodyHeight()) {
			int paragraphIndex = page.getLastParagraphIndex();
			return createLocationInfo(pageIndex, paragraphIndex, page.getLastParagraphLine(), 
				x, yInPage, getPageRelativeParagraphY(page, paragraphIndex));
		}
		
		int yFromPageTop = y;
		
		// Scan paragraphs
		int paragraphIndex = page.getFirstParagraphIndex();
		// If the page starts inside a paragraph, y is made relative to that paragraph's top, not
		// to the body top.
		if (page.getFirstParagraphLine() > 0) {
			y += fParagraphs.get(paragraphIndex).getLineTop(
				page.getFirstParagraphLine());
		}
		int lastParagraph = page.getLastParagraphIndex();
		
		for (int index = paragraphIndex; index <= lastParagraph; index++) {
			Paragraph para = fParagraphs.get(index);
			int paraHeight = para.getHeight();
			int paraSpacing = para.getSpacing();
			// The spacing after a paragraph is assigned by the criterion: PREVIOUS gives all of it
			// to this paragraph, CLOSEST gives half, and NEXT gives none. Example: height 40,
			// spacing 10, y 43 stays here for PREVIOUS and CLOSEST (43 < 45) but falls to the next
			// paragraph for NEXT.
			if (y < paraHeight + paraSpacing) {
				int checkHeight = paraHeight;
				switch (searchFor) {
				case PREVIOUS:
					checkHeight += paraSpacing;
					break;
				case CLOSEST:
					checkHeight += paraSpacing / 2;
					break;
				default:
					break;
				}
					
				if (y < checkHeight) {
					// Find line that contains y
					int line = para.lineIndexForY(y, searchFor);
					// The last paragraph may continue on the next page, so the line is capped at
					// the page's last line.
					if (index == lastParagraph &&
						line > page.getLastParagraphLine()) {
						line = page.getLastParagraphLine();
					}
					return createLocationInfo(pageIndex, index, line, 
						x, yInPage, page.getFirstLineTop() + yFromPageTop - y);
				}
			}
			y -= paraHeight + paraSpacing;
		}
		
		// Y coordinate lies past the end of the last line
		paragraphIndex = page.getLastParagraphIndex();
		return createLocationInfo(pageIndex, paragraphIndex, page.getLastParagraphLine(), 
			x, yInPage, getPageRelativeParagraphY(page, paragraphIndex));
	}


	public LocationInfo getLocationInfoForY(int pageIndex, int y) {
		return getLocationInfoForPoint(pageIndex, 0, y);
	}

	public LocationInfo getLocationInfoForY(int pageIndex, int y, LocationCriterion searchFor) {
		return getLocationInfoForPoint(pageIndex, 0, y, searchFor);
	}

	
	public int getLineX(int paragraphIndex, int line) {
		validateLayout();
		int pageIndex = pageIndexForLine(paragraphIndex, line);
		return fRenderer.convertOutX(fPages.get(pageIndex).getLeftMargin());
	}
	
	
	/**
	 * For a given line index, returns the y-coordinate, in viewport pixles, of
	 * the top of that line (relative to the top of the viewport, which may be
	 * scrolled).
	 * 
	 * @param paragraphIndex
	 * @param line
	 * @return the y-coordinate in viewport pixles
	 */
	public int getLineY(int paragraphIndex, int line) {
		validateLayout();

		// Search for page index
		int pageIndex = pageIndexForLine(paragraphIndex, line);
		
		Page page = fPages.get(pageIndex);
		int yFromPageTop = page.getFirstLineTop();
		
		// Subtract vertical offset of top line on top paragraph of page
		int firstParagraphIndex = page.getFirstParagraphIndex();
		if (page.getFirstParagraphLine() > 0) {
			yFromPageTop -= fParagraphs.get(firstParagraphIndex).getLineTop(
				page.getFirstParagraphLine());
		}
		
		int lastParagraphIndex = page.getLastParagraphIndex();
		
		for (int index = firstParagraphIndex; index <= lastParagraphIndex; index++) {
			Paragraph paragraph = fParagraphs.get(index);
			if (index == paragraphIndex) {
				return fRenderer.convertOutY(yFromPageTop +
					paragraph.getLineTop(line));
			}
			yFromPageTop += paragraph.getHeightWithSpacing();
		}

		// Reached only when the paragraph is not on the found page; the bottom of the page's last
		// paragraph is returned instead.
		return fRenderer.convertOutY(yFromPageTop);
	}

	
	public int getLineY(ParagraphLineIndex paraLineIndex) {
		return getLineY(paraLineIndex.getParagraph(), paraLineIndex.getLine());
	}
	
	
	public int getLineBottom(int paragraphIndex, int line) {
		return getLineY(paragraphIndex, line) + getLineHeight(paragraphIndex, line);
	}
	
	
	public int getParagraphRelativeLineY(int paragraphIndex, int line) {
		validateLayout();
		Paragraph paragraph = fParagraphs.get(paragraphIndex);
		return fRenderer.convertOutY(paragraph.getLineTop(line));
	}
	
	
	public int getLineHeight(int paragraphIndex, int line) {
		validateLayout();
		Paragraph paragraph = fParagraphs.get(paragraphIndex);
		return fRenderer.convertOutY(paragraph.getLineHeight(line));
	}
	
	
	public void paragraphsChanged(int startIndex, int oldParagraphCount, int newParagraphCount) {
		// Widens the change backwards while the paragraph at the start forbids a page break before
		// it. Old and new counts grow by the same amount because those paragraphs only need
		// relayout, so the unchanged tail stays fixed.
		if (startIndex > 0 && startIndex < fParagraphs.size()) {
			while (startIndex > 0) {
				StyledTextPageContentProvider.ParagraphInfo info = fParagraphs.get(startIndex).getInfo();
				if (info == null || !info.noPageBreakBeforeParagraph) {
					break;
				}
				
				// If paragraph can not be broke, also invalidate previous paragraph
				if (startIndex > 1) {
					startIndex -= 2;
					oldParagraphCount += 2;
					newParagraphCount += 2;
				} else {
					startIndex--;
					oldParagraphCount++;
					newParagraphCount++;
				}
			}
		}
		
		// A negative first index means no change is pending, so the counts are taken as given.
		if (fFirstInvalidParagraphIndex < 0) {
			fFirstInvalidParagraphIndex = startIndex;
			fInvalidOldParagraphCount = oldParagraphCount;
			fInvalidNewParagraphCount = newParagraphCount;
		} else {
			int oldCount = fParagraphs.size();
			// Merges the new change with the one still pending. The new change is given in pending
			// coordinates and the pending one in old coordinates. Only the common prefix before
			// the smaller start and the common unchanged tail are kept. Example: 10 paragraphs,
			// pending (first 2, old 1, new 3) gives 12; new change (start 5, old 2, new 0) gives
			// 10. The tail is min(10-2-1, 12-5-2) = 5, so the merged range is first 2, old 3, new
			// 3.
			int pendingCount = oldCount - fInvalidOldParagraphCount + fInvalidNewParagraphCount;
			int newCount = pendingCount - oldParagraphCount + newParagraphCount;
			int first = Math.min(fFirstInvalidParagraphIndex, startIndex);
			int startCopy1 = Math.min(
				oldCount - fFirstInvalidParagraphIndex - fInvalidOldParagraphCount, 
				pendingCount - startIndex - oldParagraphCount);
			
			fFirstInvalidParagraphIndex = first;
			fInvalidOldParagraphCount = oldCount - startCopy1 - fFirstInvalidParagraphIndex;
			fInvalidNewParagraphCount = newCount - 
				(oldCount - fInvalidOldParagraphCount);
		}
	}
	

	/**
	 * Filters paragraph style, updating style.data for specific kinds of
	 * style. For example, if style.data refers to {@link TextField.PAGE_NUMBER},
	 * then style.metric gets corresponding metric, and style.data is replaced
	 * by an instance of {@link TextObject} that can be later painted by the
	 * content layouter.
	 * 
	 * @param style styleRange to filter
	 * @param context context information where style is placed
	 */
	public void filterParagraphStyle(StyleRange style, ParagraphContext context) {
		if (context == null || style.data == null) {
			return;
		}
		
		// Try text object
		TextObject textObject = context.paragraph.getTextOffsetAtOffset(context.inParagraphOffset);
		if (textObject == null) {
			textObject = filterObjectStyle(style, context.lineFont, context.lineAscent, 
				context.lineDescent, context.pageNetWidth);
			if (textObject != null) {
				textObject.setInParagraphOffset(context.inParagraphOffset);
				context.paragraph.addTextObject(textObject);
			}
		}
		
		// Try handled text field
		if (textObject == null) {
			if (style.data instanceof StyledTextPageContentProvider.TextField) {
				String text = "?";
				switch ((StyledTextPageContentProvider.TextField) style.data) {
				case PAGE_NUMBER:
					// The shown number is the 0-based page index plus the first page number.
					// Unknown fields show "?".
					text = Integer.toString(context.pageIndex + fFirstPageNumber);
					break;
				default:
					// Unrecognised text field
					break;
				}
				SpacedTextLayout textLayout = createTextObjectTextLayout(style, context, text);
				textObject = new TextObject(text, textLayout, context.inParagraphOffset);
				context.paragraph.addTextObject(textObject);
			} else if (style.data instanceof StyledTextPageContentProvider.Footnote) {
				// Footnote
				StyledTextPageContentProvider.Footnote footnote =
					(StyledTextPageContentProvider.Footnote) style.data;
				
				Page page = fPages.get(context.pageIndex);
				// Footnotes are numbered per page starting at 1. Page.clear resets the counter, so
				// numbers restart whenever the page is laid out again.
				String footnoteReference = Integer.toString(page.nextFootnoteIndex() + 1);
				// An empty footnote text gives null paragraphs. The reference is still shown, but
				// the footnote adds nothing to the footer.
				List<BorderParagraph> paragraphs = createBorderParagraphs(page, 
					footnote.text, footnoteReference);
				
				SpacedTextLayout textLayout = createTextObjectTextLayout(style, context, footnoteReference);
				
				textObject = new PageContentLayouter.Footnote(
					footnoteReference, textLayout, context.inParagraphOffset, paragraphs);
				context.paragraph.addTextObject(textObject);
			}
		}
		
		if (textObject != null) {
			style.data = textObject;
			// GlyphMetrics gets non-negative values, since a text object may report negative
			// metrics.
			style.metrics = new GlyphMetrics(
				Math.max(0, textObject.getAscent()),
				Math.max(0, textObject.getDescent()),
				Math.max(0, textObject.getWidth()));
		}
	}
	
	
	/**
	 * Filters paragraph style, updating style.data for specific kinds of
	 * style. For example, if style.data refers to {@link TextField.PAGE_NUMBER},
	 * then style.metric gets corresponding metric, and style.data is replaced
	 * by an instance of {@link TextObject} that can be later painted by the
	 * content layouter. Additionally, when calling this version of the method,
	 * the layouter attempts to create a paragraph context based on layout
	 * information, which might be misconstructed.
	 * 
	 * @param style styleRange to filter
	 * @param paragraphIndex index of the paragraph where style is located
	 * @param inParagraphOffset offset of this style within the paragraph
	 */
	public void filterParagraphStyle(StyleRange style, int paragraphIndex, int inParagraphOffset) {
		if (paragraphIndex < 0 || paragraphIndex >= fParagraphs.size()) {
			return;
		}

		// Create a paragraph context based on the known information
		// This might not be a very good line context because we can't have
		// access to the current SpacedLayoutText for the current line
		// or there might be difficulties getting this layout
		// It does not have to be perfect, just no exceptions should be thrown
		Paragraph paragraph = fParagraphs.get(paragraphIndex);
		// There is no line layout at hand here, so the font is null and the metrics are zero. The
		// page comes from the paragraph's page mapping, which must already cover this offset.
		ParagraphContext context = new ParagraphContext();
		context.paragraph = paragraph;
		context.pageIndex = paragraph.pageIndexAtOffset(inParagraphOffset);
		context.pageNetWidth = fPages.get(context.pageIndex).getNetWidth();
		context.inParagraphOffset = inParagraphOffset;
		context.lineFont = null;
		context.lineAscent = 0;
		context.lineDescent = 0;
		
		// Do actual filtering
		filterParagraphStyle(style, context);
	}


	/**
	 * Paints content of a page.
	 * 
	 * @param canvas the target canvas
	 * @param gc gc to draw on
	 * @param pageIndex index of the page to paint
	 * @param bounds area to paint
	 * @param offset x- and y-coordinates of the viewport painting, in viewport
	 *   pixles
	 * @param background background color to use with borderline paragraphs
	 * @param foreground foregroun color to use with borderline paragraphs
	 */
	public void paint(
		Canvas canvas, GC gc, int pageIndex, Rectangle bounds, Point offset, 
		Color background, Color foreground) {
		
		validateLayout();
		Page page = fPages.get(pageIndex); 
		int pageWidth = fRenderer.convertOutX(fPageWidth);

		// Paint header and footer, if any and if intersect with area to paint
		Rectangle headerRect = fRenderer.convertOut(page.getHeaderBounds());
		if (headerRect.height > 0 && bounds.intersects(headerRect)) {
			paintBorderParagraphs(page.getHeaderParagraphs(), 
				offset.x + headerRect.x, offset.y + headerRect.y, gc, background, foreground);
		}
		Rectangle pageTextRect = fRenderer.convertOut(page.getBodyBounds());
		if (bounds.intersects(pageTextRect)) {
			// Find yTop and yBottom, locate paragraphs and repaint the painting area
			LocationInfo locInfoTop = getLocationInfoForY(pageIndex, bounds.y, LocationCriterion.PREVIOUS);
			LocationInfo locInfoBot = getLocationInfoForY(pageIndex, bounds.y + bounds.height - 1, LocationCriterion.PREVIOUS);
			Rectangle locBounds = locInfoTop.getLineBounds();
			locBounds.add(locInfoBot.getLineBounds());
			if (!locBounds.isEmpty()) {
				// The spacing below the bottom line is added unless that line ends the page.
				if (locInfoBot.getParagraph() != page.getLastParagraphIndex() ||
					locInfoBot.getLine() != page.getLastParagraphLine()) {
					// Not the last line, add spacing to bottom of bounds
					Paragraph paragraph = fParagraphs.get(locInfoBot.getParagraph());
					locBounds.height += fRenderer.convertOutY(
						paragraph.getLineSpacing(locInfoBot.getLine()));
				}
			}
			
			gc.setClipping(offset.x + locBounds.x, offset.y + locBounds.y, 
				locBounds.width, locBounds.height);
			
			int x = offset.x + locBounds.x;
			int textY = offset.y + locInfoTop.getParagraphBounds().y;
			int lastBottom = 0;
			for (int index = locInfoTop.getParagraph(); index <= locInfoBot.getParagraph(); index++) {
				SpacedTextLayout layout = fRenderer.getTextLayout(index);
				SpacedTextLayout scaledLayout = fRenderer.scaleLayout(layout);
				
				int y = textY + lastBottom;
				// A scaled layout may not match the accumulated height, so its top is taken from
				// the page model and any gap above it is filled with background.
				if (layout != scaledLayout) {
					// Fill blank space if any between paragraphs
					y = offset.y + fRenderer.convertOutY(
						getPageRelativeParagraphY(page, index));
					if (textY + lastBottom < y) {
						canvas.drawBackground(gc, x, textY + lastBottom, 
							pageWidth, y - (textY + lastBottom));
					}
				}
				
				String lineText = fContent.getLine(index);
				int lineOffset = fContent.getOffsetAtLine(index);
				lastBottom = fRenderer.drawLine(index, x, y, gc, background, foreground,
						scaledLayout, lineText, lineOffset, null, -1, 0);
				
				// The scaled layout is disposed only when it is a separate object, so the same
				// layout is never disposed twice.
				fRenderer.disposeTextLayout(layout);
				if (layout != scaledLayout) {
					fRenderer.disposeScaledTextLayout(scaledLayout);
				}
				
				textY = y;
			}
			
			// The clipping is reset so that header, footer and margin fills below are not cut.
			gc.setClipping((Rectangle) null);
		}
		
		Rectangle footerRect = fRenderer.convertOut(page.getFooterBounds());
		if (footerRect.height > 0 && bounds.intersects(footerRect)) {
			paintBorderParagraphs(page.getFooterParagraphs(), 
				offset.x + footerRect.x, offset.y + footerRect.y, gc, background, foreground);
		}
		
		// Draw fillers around inner area
		Rectangle innerRect = page.getInnerBounds();
		innerRect = fRenderer.convertOut(innerRect);
		
		gc.setBackground(background);
		// Top area
		canvas.drawBackground(gc, offset.x, offset.y, 
			pageWidth, innerRect.y); 
		// Bottom area
		canvas.drawBackground(gc, offset.x, offset.y + fRenderer.convertOutY(fPageHeight - page.getBottomMargin()), 
			pageWidth, fRenderer.convertOutY(page.getBottomMargin())); 
		// Left area
		canvas.drawBackground(gc, offset.x, offset.y + innerRect.y, 
			innerRect.x, innerRect.height); 
		// Right area
		canvas.drawBackground(gc, offset.x + innerRect.x + innerRect.width, offset.y + innerRect.y, 
			fRenderer.convertOutX(page.getRightMargin()), innerRect.height); 
		
		// Clear spacing around header and footer
		int gapY0 = headerRect.y + headerRect.height;
		if (gapY0 < pageTextRect.y) {
			canvas.drawBackground(gc, offset.x + innerRect.x, offset.y + gapY0, 
				pageTextRect.width, pageTextRect.y - gapY0); 
		}
		
		// Between the last line and the footer, background is drawn, since no paragraph covers
		// that band.
		int lastParagraphEndY =
			getLineBottom(page.getLastParagraphIndex(), page.getLastParagraphLine());
		int gapY1 = footerRect.y;
		if (lastParagraphEndY < gapY1) {
			canvas.drawBackground(gc, offset.x + innerRect.x, offset.y + lastParagraphEndY, 
				pageTextRect.width, gapY1 - lastParagraphEndY); 
		}
	}

	
	/**
	 * Invalidates all the page layout and content buffers.
	 * This should be called when styles have changed.
	 */
	public void invalidateLayout() {
		for (Page page : fPages) {
			page.clear();
		}
		fPages.clear();
		
		for (Paragraph paragraph : fParagraphs) {
			paragraph.dispose();
		}
		fParagraphs.clear();
		
		// Forces the next validation to rebuild everything: the paragraph list is now empty and
		// every content line counts as a new paragraph. fContent must be set before this runs.
		fFirstInvalidParagraphIndex = 0;
		fInvalidOldParagraphCount = 0;
		fInvalidNewParagraphCount = fContent.getLineCount();
		
		fCachedNetPageWidth = -1;
	}
	
	
	private void paintBorderParagraphs(
		List<BorderParagraph> paragraphs, int x, int y, GC gc, Color background, Color foreground) {
		
		for (BorderParagraph paragraph : paragraphs) {
			BorderTextLayout layout = paragraph.getTextLayout();
			Bullet bullet = layout.getBullet();
			
			SpacedTextLayout scaledLayout = fRenderer.scaleLayout(layout);
			Bullet scaledBullet = fRenderer.scaleBullet(bullet);
			
			// Border paragraphs are stacked: each drawn height moves y down. Index -1 marks a
			// paragraph that is not content.
			y += fRenderer.drawLine(
				-1, x, y, gc, background, foreground, scaledLayout, 
				paragraph.getText().lineText, 0, scaledBullet, layout.getBulletIndex(), 0);
			
			if (scaledLayout != layout) {
				fRenderer.disposeScaledTextLayout(scaledLayout);
			}
			if (scaledBullet != bullet) {
				fRenderer.disposeScaledBullet(scaledBullet);
			}
		}
	}
	
	
	private void validateLayout() {
		if (fFirstInvalidParagraphIndex < 0) {
			return;
		}
		
		// Applies the pending replacement of oldCount paragraphs at first by newCount paragraphs.
		// Added ones are empty placeholders that are filled during page layout, and surplus ones
		// are disposed before removal.
		int first = fFirstInvalidParagraphIndex;
		int oldCount = fInvalidOldParagraphCount;
		int newCount = fInvalidNewParagraphCount;
		
		if (newCount > oldCount) {
			for (int index = oldCount; index < newCount; index++) {
				fParagraphs.add(first + index, new Paragraph());
			}
		} else if (newCount < oldCount) {
			for (int index = newCount; index < oldCount; index++) {
				fParagraphs.get(first + index).dispose();
			}
			fParagraphs.removeRange(first + newCount, first + oldCount);
		}
		
		// The paragraph delta lets pages after the change shift their indices, so existing pages
		// can still be matched and reused.
		updatePages(first, first + newCount, newCount - oldCount);

		// The -1 sentinels mark the layout as valid until the next change.
		fFirstInvalidParagraphIndex = -1;
		fInvalidOldParagraphCount = -1;
		fInvalidNewParagraphCount = -1;
	}
	
	
	private int getPageRelativeParagraphY(Page page, int paragraphIndex) {
		// Compute y coordinate
		int yFromPageTop = page.getFirstLineTop();

		// Subtract vertical offset of top line on top paragraph of page
		int firstParagraphIndex = page.getFirstParagraphIndex();
		if (page.getFirstParagraphLine() > 0) {
			yFromPageTop -= fParagraphs.get(firstParagraphIndex).getLineTop(
				page.getFirstParagraphLine());
		}

		for (int index = firstParagraphIndex; index < paragraphIndex; index++) {
			Paragraph paragraph = fParagraphs.get(index);
			yFromPageTop += paragraph.getHeightWithSpacing();
		}
		
		return yFromPageTop;
	}


	/**
	 * @param x x-coordinate within page body
	 * @param yInPage y-coordinate within entire page
	 * @return the location information, in viewport pixels
	 */
	private LocationInfo createLocationInfo(
		int pageIndex, int paragraph, int line, 
		int x, int yInPage, int paragraphTopY) {
		
		Page page = fPages.get(pageIndex);
		Paragraph para = fParagraphs.get(paragraph);
		return new LocationInfo(pageIndex, paragraph, line,
			fRenderer.convertOutX(x), fRenderer.convertOutY(yInPage),
			getPageBounds(pageIndex),
			fRenderer.convertOutX(page.getLeftMargin()),
			fRenderer.convertOutY(paragraphTopY),
			fRenderer.convertOutWidth(page.getNetWidth()),
			fRenderer.convertOutHeight(para.getHeight()),
			fRenderer.convertOutHeight(para.getLineTop(line)),
			fRenderer.convertOutHeight(para.getLineHeight(line))
		);
	}


	/**
	 * Determines if a page break is required, according to the page type and
	 * the page index.
	 * 
	 * @param pageIndex index of page to break
	 * @param type required page type
	 * @return True if a page break is required.
	 */
	private static boolean isPageBreakRequired(int pageIndex, StyledTextPageContentProvider.PageType type) {
		// Page indices are 0-based, so EVEN means indices 1, 3, ... (2nd, 4th, ... page),
		// regardless of fFirstPageNumber. Unknown types fall through to false.
		switch (type) {
		default:
		case NONE:
			return false;
		case ANY:
			return true;
		case FIRST:
			return pageIndex == 0;
		case NOT_FIRST:
			return pageIndex != 0;
		case EVEN:
			return pageIndex % 2 == 1;
		case ODD:
			return pageIndex % 2 == 0;
		}
	}


	/**
	 * Updates pages buffer beginning from a given invalid page index.
	 */
	private void updatePages(
		int startParagraph, int endParagraph, int paragraphOffset) {
		
		// The lookup uses page indices from before the shift. With no pages it yields 0, and
		// layout then starts at startParagraph itself.
		int startPageIndex = pageIndexForLine(startParagraph, 0);
		int firstPageParagraph = startParagraph;
		int firstPageLine = 0;
		
		// Using existing page (if any) containing to startParagraph and get real
		// location of paragraph and line containing startParagraph
		if (startPageIndex < fPages.size()) {
			Page startPage = fPages.get(startPageIndex);
			firstPageParagraph = startPage.getFirstParagraphIndex();
			firstPageLine = startPage.getFirstParagraphLine();
		}
		
		// Fix lines indices after changes
		// Only paragraph indices change here
		if (paragraphOffset != 0) {
			int endPageIndex = fPages.size();
			for (int index = startPageIndex + 1; index < endPageIndex; index++) {
				Page page = fPages.get(index);
				page.offsetParagraphs(paragraphOffset);
			}
		}
		
		// Re-layout pages
		int endPageIndex = new PageLayouter().layout(
			startPageIndex, startParagraph, endParagraph, firstPageParagraph, firstPageLine);

		// Now crop page buffer
		int newPageCount = endPageIndex;
		// Layout may end with fewer pages than before. The surplus pages are cleared so their
		// border paragraphs are disposed, then dropped. If an existing page was reused, the count
		// equals the current size and nothing is cropped.
		int oldPageCount = fPages.size();
		if (newPageCount < oldPageCount) {
			for (int index = newPageCount; index < oldPageCount; index++) {
				fPages.get(index).clear();
			}
			fPages.removeRange(newPageCount, fPages.size());
		}
	}
	
	
	/*
	 * Functions below manage informations about borderline paragraphs and page
	 * footnotes
	 */
	
	private List<BorderParagraph> createBorderParagraphs(
		Page page, StyledTextPageContentProvider.BorderContribution contribution, String reference) {
		
		// An empty contribution yields null rather than an empty list, and callers treat null as
		// no paragraphs.
		if (contribution == null || contribution.paragraphs == null || contribution.paragraphs.length == 0) {
			return null;
		}
		
		List<BorderParagraph> paragraphs = new ArrayList<BorderParagraph>();
		int length = contribution.paragraphs.length;
		int textOffset = 0;
		// textOffset accumulates so each paragraph picks its own slice of the contribution's
		// styles.
		for (int index = 0; index < length; index++) {
			BorderParagraph paragraph = new BorderParagraph(contribution.paragraphs[index]);
			// Only the first paragraph gets the reference prepended to its bullet
			paragraph.init(createTextLayout(page, paragraph, index == 0 ? reference : null, textOffset));
			paragraphs.add(paragraph);
			textOffset += paragraph.getTextLength();
		}
		return paragraphs;
	}
	
	
	private int computeParagraphsHeight(List<BorderParagraph> paragraphs) {
		if (paragraphs == null) {
			return 0;
		}
		
		// Spacing of a paragraph only counts when another paragraph follows
		int height = 0;
		int spacing = 0;
		for (BorderParagraph paragraph : paragraphs) {
			height += spacing + paragraph.getHeight();
			spacing = paragraph.getSpacing();
		}
		return height;
	}
	
	
	private static void disposeBorderParagraphs(Collection<BorderParagraph> paragraphs) {
		if (paragraphs == null) {
			return;
		}
		for (BorderParagraph paragraph : paragraphs) {
			paragraph.dispose();
		}
	}
	
	
	private SpacedTextLayout createTextObjectTextLayout(StyleRange style, ParagraphContext context, String text) {
		return createTextObjectTextLayout(style, context.lineFont, context.lineAscent, context.lineDescent,
			context.pageNetWidth, text);
	}
	
	
	/**
	 * Creates the text layout of a borderline paragraph.
	 * 
	 * @param page page the paragraph belongs to
	 * @param paragraph the borderline paragraph
	 * @param reference text prepended to the bullet, or null
	 * @param textOffset offset of the paragraph text within the styles
	 * @return the text layout
	 */
	private BorderTextLayout createTextLayout(
		Page page, BorderParagraph paragraph, String reference, int textOffset) {
		
		StyledTextPageContentProvider.StyledParagraph text = paragraph.getText();
		BorderTextLayout layout = new BorderTextLayout(fRenderer.device);
		
		int[] tabs = new int[0];
		int orientation = SWT.LEFT_TO_RIGHT;
		StyledText styledText = fRenderer.styledText;
		if (styledText != null) {
			orientation = styledText.getOrientation();
			if (styledText.tabs != null) {
				tabs = styledText.tabs;
			}
		}
		
		Font font = fRenderer.regularFont;
		int ascent = fRenderer.ascent;
		int descent = fRenderer.descent;
		int length = text.lineText.length();
		if (text.lineFont != null && text.lineFont != font) {
			font = text.lineFont;
			// Non-empty text with its own font gets zero ascent and descent.
			if (length > 0) {
				ascent = 0;
				descent = 0;
			} else {
				// Empty line, measure a blank to get the metrics of the font
				SpacedTextLayout measureLayout = new SpacedTextLayout(fRenderer.device);
				measureLayout.setFont(font);
				measureLayout.setText(" ");
				FontMetrics metrics = measureLayout.getLineMetrics(0);
				ascent = metrics.getAscent() + metrics.getLeading();
				descent = metrics.getDescent();
				measureLayout.dispose();
			}
		}
		
		int indent = text.indent;
		int wrapIndent = text.wrapIndent;
		int alignment = text.alignment;
		boolean justify = text.justify;
		Bullet bullet = text.bullet;
		int lineSpacing = text.lineSpacing;
		int paragraphSpacingTop = text.paragraphSpacingTop;
		int paragraphSpacingBottom = text.paragraphSpacingBottom;
		StyleRange[] styles = text.styles;
		if (text.tabStops != null) {
			tabs = text.tabStops;
		}
		
		if (bullet != null) {
			// The bullet is cloned so that prepending the reference leaves the contribution's
			// bullet unchanged. The bullet style must carry metrics, since its width widens the
			// indent.
			Bullet layoutBullet = bullet.clone();
			if (reference != null) {
				layoutBullet.text = layoutBullet.text != null ? reference + layoutBullet.text : reference;
			}
			layout.setBullet(layoutBullet, text.bulletIndex);
			indent += layoutBullet.style.metrics.width;
		}
		
		layout.setFont(font);
		layout.setAscent(ascent);
		layout.setDescent(descent);
		layout.setText(text.lineText);
		layout.setOrientation(orientation);
		layout.setSegments(null);
		layout.setSegmentsChars(null);
		layout.setWidth(page.getNetWidth());
		layout.setSpacing(lineSpacing);
		layout.setParagraphSpacingTop(paragraphSpacingTop);
		layout.setParagraphSpacingBottom(paragraphSpacingBottom);
		layout.setTabs(tabs);
		layout.setIndent(indent);
		layout.setWrapIndent(wrapIndent);
		layout.setAlignment(alignment);
		layout.setJustify(justify);
		
		int lastStyleEnd = 0;
		if (styles != null) {
			ParagraphContext context = new ParagraphContext();
			context.paragraph = paragraph;
			context.pageIndex = page.getIndex();
			context.pageNetWidth = page.getNetWidth();
			context.lineFont = font;
			context.lineAscent = ascent;
			context.lineDescent = descent;
			for (StyleRange style : styles) {
				int start;
				int end;
				// Styles are in offsets of the whole contribution, and textOffset is where this
				// paragraph starts. Example: textOffset 10 with a style at 6 of length 8 gives
				// 0..4; a style at 14 of length 3 gives 4..7.
				if (textOffset > style.start) {
					start = 0;
					end = Math.min(length, style.length - textOffset + style.start);
				} else {
					start = style.start - textOffset;
					end = Math.min(length, start + style.length);
				}
				// Styles must be sorted by start: the first one starting past this paragraph ends
				// the loop.
				if (start >= length) {
					break;
				}
				// Gaps between styles and the tail after the last one get a null style.
				if (lastStyleEnd < start) {
					layout.setStyle(null, lastStyleEnd, start - 1);
				}
				context.inParagraphOffset = start;
				layout.setStyle(fRenderer.getStyleRange(style, -1, start, context), start, end);
				lastStyleEnd = Math.max(lastStyleEnd, end);
			}
		}
		if (lastStyleEnd < length) {
			layout.setStyle(null, lastStyleEnd, length);
		}
		return layout;
	}
	
	
	/*
	 * Page content painter internally uses an array of pages that contain meta
	 * information about the content. Updating theses pages should be done in a
	 * single pass. This is what this class do.
	 */
	private class PageLayouter {
		
		/**
		 * Holds the state of a single layout pass, which visits pages and paragraphs in order. A
		 * new instance is used for every pass.
		 */
		private Page fPage;
		private StyledTextPageContentProvider.PageInfo fPageInfo;
		private int fRemainingSpace; // when contains zero, no more text can be added
		
		// Indices in the input document being processed 
		private int fParagraphCount;
		private int fParagraphIndex;
		private int fParagraphLineIndex;
		private int fPossiblePageBreakParagraph;
		private int fPossiblePageBreakLine;
		
		// Footnotes have to be put at end of page they belong to
		//
		// When adding a paragraph to a page, we track number of lines that
		// should be added to tail of page in order to put corresponding
		// footnotes
		//
		// When only possible page size is reached (either because end of 
		// document reached, or because page bounds reached, we close 
		// current page and refuses to break page until all pending footnotes
		// have been added to the page
		
		private List<BorderParagraph> fFooterTopParagraphs;
		
		// ... plus a list of footnote paragraphs that represent footer contribution 
		// for currently added lines but do not contribute to current page yet 
		// (because we don't know yet if page can be split after these lines)
		private List<BorderParagraph> fPendingFootnoteParagraphs;
		
		// ... and a list of footnote paragraphs that represent footer contribution
		// for all lines added before last page break.
		//
		// We need two list because sometime the appended paragraphs have to be
		// positionned before those already pends into the footer. Because there
		// are references pointing to BorderParagraph, we can't create a new
		// array that would combine the content of fPendingFootnoteParagraphs
		// (from previous append operations) and fCommittedFootnoteParagraphs
		// (from previous page break operation)
		private List<BorderParagraph> fCommittedFootnoteParagraphs;
		
		// ... and a list contains fixed footer border paragraphs
		private List<BorderParagraph> fFooterBottomParagraphs;
		
		// Additionaly, these should be checked again anytime writting a new line
		private int fFooterHeight;
		// .. to know if there is footnotes after last page break
		private int fPendingFootnotesHeight;
		// .. and if spacing must be added before next paragraph
		private int fPendingFooterSpacing;
		
		/**
		 * Adds lines to pages internal buffer, beginning from a given start.
		 * This method might delete old pages and add new ones.
		 * 
		 * @param pageIndex index of the page to add
		 * @param firstChangedPageIndex index of the first changed paragraph
		 * @param lastChangedPageIndex index after the last changed paragraph
		 * @param startParagraph index of the paragraph to start adding lines
		 * @param startLine index of the line in paragraph to start adding
		 * @return the page count after layout
		 */
		public int layout(int pageIndex, 
			int firstChangedPageIndex, int lastChangedPageIndex, 
			int startParagraph, int startLine) {
			
			fParagraphCount = fParagraphs.size();
			fParagraphIndex = startParagraph;
			fParagraphLineIndex = startLine;
			return internalLayout(pageIndex, firstChangedPageIndex, lastChangedPageIndex);
		}
		
		/**
		 * Internal function. Distributes text over a given number of pages.
		 * After calling this function, distribution is not guaranteed to end
		 * with a full page (only last page could eventually be not filled) but
		 * the last line of a page may or may not be filled.
		 */
		private int internalLayout(int pageIndex, 
			int firstChangedPageIndex, int lastChangedPageIndex) {
			
			// Stop at last paragraph, even if space is available 
			while (fParagraphIndex < fParagraphCount) {
				
				// Create page object if necessary
				if (pageIndex < fPages.size()) {
					fPage = fPages.get(pageIndex);
					// Once past the changed paragraphs, an existing page that starts at exactly
					// the same line means every later page is unchanged, so layout stops and keeps
					// the current page list.
					if (fPage.getIndex() == pageIndex &&
						fPage.getFirstParagraphIndex() == fParagraphIndex &&
						fPage.getFirstParagraphLine() == fParagraphLineIndex &&
						fParagraphIndex >= lastChangedPageIndex) {
						// Nothing to layout (existing page is OK)
						return fPages.size();
					}
				} else {
					// Appending new page
					fPage = new Page();
					fPages.add(fPage);
				}
				
				// Initialize new (or re-validated) page
				fPageInfo = fContentProvider.getPageInfo(pageIndex);
				fPage.clear();
				fPage.setIndex(pageIndex);
				fPage.setSize(fPageWidth, fPageHeight);
				fPage.setMargins(fPageInfo.leftMargin, fPageInfo.topMargin, 
					fPageInfo.rightMargin, fPageInfo.bottomMargin);
				fPage.setFirstLine(fParagraphIndex, fParagraphLineIndex);
				fPage.setLastLine(-1, -1);
				fRemainingSpace = fPage.getNetHeight();
				
				// Create page's initial header and footer
				fPossiblePageBreakParagraph = -1;
				fPossiblePageBreakLine = -1;
				initPageHeaderAndFooter();
		
				// Loop can be stopped either by bounds of page (currently added
				// paragraph is splitted over two pages), or by info violation
				// (current added paragraph can not be splitted over two pages)
				boolean pageBreakForInfo = false;
				
				// Loop on paragraphs
				while (fParagraphIndex < fParagraphCount) {
					Paragraph paragraph = fParagraphs.get(fParagraphIndex);
					
					// A paragraph that already holds text objects is always rebuilt. Its page
					// numbers or footnotes may differ on this page, and updateParagraph drops text
					// objects from the start line on.
					if (fParagraphIndex >= firstChangedPageIndex && fParagraphIndex < lastChangedPageIndex ||
						paragraph.hasTextObjects()) {
						// Paragraph is invalid (or already contains
						// text objects), update its content from scratch
						updateParagraph(paragraph, fParagraphIndex, fParagraphLineIndex);
					}
					
					StyledTextPageContentProvider.ParagraphInfo info = paragraph.getInfo();
					
					// Check if a page break is requested before this
					// paragraph
					if (info != null && fParagraphLineIndex == 0) {
						if (isPageBreakRequired(fPage.getIndex(), info.forcePageBreakBefore)) {
							// The forced break is ignored when the page already starts at this
							// paragraph. Otherwise the paragraph would push itself onto a fresh
							// page forever.
							if (fPage.getFirstParagraphIndex() != fParagraphIndex ||
								fPage.getFirstParagraphLine() != 0) {
								pageBreakForInfo = true;
								break;
							}
						}
					}

					// Fill and sets footer for page
					StyledTextPageContentProvider.ParagraphInfo nextParagraphInfo = null;
					if (fParagraphIndex < fParagraphs.size() - 1) {
						nextParagraphInfo = fContentProvider.getParagraphInfo(fParagraphIndex + 1);
					}
					if (addParagraphLines(paragraph, nextParagraphInfo)) {
						// Layout last possible line in the paragraph
						break;
					}
					
					// fParagraphLineIndex should be zero here
					fParagraphIndex++;
					fParagraphLineIndex = 0;

					// Check if a page break is requested after current
					// paragraph
					if (info != null) {
						if (isPageBreakRequired(fPage.getIndex(), info.forcePageBreakAfter)) {
							pageBreakForInfo = true;
							break;
						}
					}
				}
				
				// If page break not imposed by info, check if we can or should
				// split between two paragraphs
				if (!pageBreakForInfo && fParagraphIndex < fParagraphCount) {
					// When lines remain and the last allowed break point lies before the last
					// laid-out line, the page is cut back to that break point. The lines after it
					// are laid out again on the next page. With no allowed break point, the page
					// keeps every line that fit.
					if (fPossiblePageBreakParagraph >= 0 && 
						(fPage.getLastParagraphIndex() != fPossiblePageBreakParagraph ||
						 fPage.getLastParagraphLine() != fPossiblePageBreakLine)) {
						
						// Set possible page break, since there is content left,
						// and possible break location is less than actual page
						// end
						fPage.setLastLine(fPossiblePageBreakParagraph, 
							fPossiblePageBreakLine);
						
						// Return to the paragraph on line index after last
						// possible break position
						fParagraphIndex = fPossiblePageBreakParagraph;
						fParagraphLineIndex = fPossiblePageBreakLine + 1;
						
						// Take care of going after paragraph
						Paragraph paragraph = fParagraphs.get(fParagraphIndex);
						// The break point was the last line of its paragraph, so the next page
						// starts at line 0 of the following paragraph.
						if (fParagraphLineIndex >= paragraph.countLines()) {
							fParagraphIndex++;
							fParagraphLineIndex = 0;
						}
					}
				}
				finishPage();
				
				pageIndex++;
			}

			// Return new page count
			return pageIndex;
		}
	
		
		private void initPageHeaderAndFooter() {
			// Footnotes are cleared at every page
			fPendingFootnoteParagraphs = new ArrayList<BorderParagraph>();
			fCommittedFootnoteParagraphs = new ArrayList<BorderParagraph>();
			
			// Header paragraphs and header height
			List<BorderParagraph> paragraphs = createBorderParagraphs(
				fPage, fPageInfo.headerLines, null);
			int size = computeParagraphsHeight(paragraphs);
			// The header-to-body spacing is only charged when the header has height.
			if (size > 0) {
				fRemainingSpace -= size + fPageInfo.headerBodySpacing;
			}
			fPage.setHeaderParagraphs(paragraphs, size, size > 0 ? fPageInfo.headerBodySpacing : 0);
			
			// Compute footer height
			fFooterHeight = fPendingFootnotesHeight = fPendingFooterSpacing = 0;
			int lastFooterSpacing = 0;
			
			// Top border lines in footer
			fFooterTopParagraphs = createBorderParagraphs(
				fPage, fPageInfo.footerTopLines, null);
			if (fFooterTopParagraphs != null) {
				fFooterHeight += computeParagraphsHeight(fFooterTopParagraphs);
				lastFooterSpacing = fFooterTopParagraphs.get(fFooterTopParagraphs.size() - 1).getSpacing();
			}
			
			// Fixed border lines in footer
			fFooterBottomParagraphs = createBorderParagraphs(
				fPage, fPageInfo.footerBottomLines, null);
			if (fFooterBottomParagraphs != null) {
				fFooterHeight += computeParagraphsHeight(fFooterBottomParagraphs);
				fFooterHeight += lastFooterSpacing;
			} else {
				// Without bottom lines, the trailing spacing of the top lines is only charged if
				// footnotes are appended after them.
				fPendingFooterSpacing = lastFooterSpacing;
			}
			
			// Sets remaining space available for text
			if (fFooterHeight > 0) {
				fRemainingSpace -= fFooterHeight + fPageInfo.bodyFooterSpacing;
			} else {
				// With no footer at all, body-to-footer spacing is deferred until footnotes
				// appear.
				fPendingFooterSpacing = fPageInfo.bodyFooterSpacing;
			}
		}
		
		private void finishPage() {
			// Contribute footer paragraphs to the page
			if (fFooterHeight > 0) {
				// The footer is assembled in order: top lines, committed footnotes, bottom lines.
				// The top-lines list itself is extended, and the page then owns the whole list.
				List<BorderParagraph> totalFooterParagraphs = fFooterTopParagraphs;
				if (totalFooterParagraphs == null) {
					totalFooterParagraphs = fCommittedFootnoteParagraphs;
				} else if (fCommittedFootnoteParagraphs != null) {
					totalFooterParagraphs.addAll(fCommittedFootnoteParagraphs);
				}
				if (totalFooterParagraphs == null) {
					totalFooterParagraphs = fFooterBottomParagraphs;
				} else if (fFooterBottomParagraphs != null) {
					totalFooterParagraphs.addAll(fFooterBottomParagraphs);
				}
			
				fPage.setFooterParagraphs(totalFooterParagraphs, 
					fFooterHeight, fPageInfo.bodyFooterSpacing);
			} else {
				// Clear footer of page (if any)
				fPage.setFooterParagraphs(null, 0, 0);
			}
			
			// Dispose uncommitted footnotes
			disposeBorderParagraphs(fPendingFootnoteParagraphs);

			// Remove refrences
			fFooterTopParagraphs = null;
			fPendingFootnoteParagraphs = null;
			fCommittedFootnoteParagraphs = null;
			fFooterBottomParagraphs = null;
		}
			

		/**
		 * Updates a paragraph's content.
		 * 
		 * @param paragraph paragraph to update
		 * @param paragraphIndex paragraph index (needed to get info)
		 * @param startLine index of the line to update
		 */
		private void updateParagraph(
			Paragraph paragraph, int paragraphIndex, int startLine) {
			
			// Updating paragraph infos
			paragraph.setInfo(fContentProvider.getParagraphInfo(paragraphIndex));
			paragraph.setPageAtLine(startLine, fPage.getIndex());
			paragraph.removeTextObjectsAfterLine(startLine);
			
			// Updating paragraph layout
			fRenderer.reset(paragraphIndex, 1);
			SpacedTextLayout textLayout = fRenderer.getTextLayout(paragraphIndex);
			
			// Update
			paragraph.update(textLayout);
			fRenderer.disposeTextLayout(textLayout);
		}
		
		
		/**
		 * Tries to add paragraphs starting from a line index to the page buffer.
		 * It stops when either the space is not enough, or the end of the document
		 * is reached.
		 */
		private boolean addParagraphLines(
			Paragraph paragraph, StyledTextPageContentProvider.ParagraphInfo nextParagraphInfo) {
			
			int paragraphLineCount = paragraph.countLines();
			while (fParagraphLineIndex < paragraphLineCount) {
				int nextLineHeight = paragraph.getLineHeight(fParagraphLineIndex);
				// Only the line height is tested. The spacing below the line is subtracted
				// afterwards and may drive the remaining space negative. Example: remaining 20,
				// line 18, spacing 4 leaves -2, so the next line never fits.
				if (fRemainingSpace < nextLineHeight) {
					// Line could not fit within remaining space on page, stop here
					return true;
				}
				
				// Check if there is any footnotes on this line
				List<Footnote> lineFootnotes = paragraph.getFootnotesInLine(fParagraphLineIndex);
				if (lineFootnotes != null && !lineFootnotes.isEmpty()) {
					// Special handling of footnotes: first pick paragraphs used by these footnotes
					List<BorderParagraph> footnotesParagraphs = null;
					for (Footnote footnote : lineFootnotes) {
						// Add paragraphs to used footnotes
						List<BorderParagraph> footnoteParagraphs = footnote.getParagraphs();
						if (footnoteParagraphs != null) {
							if (footnotesParagraphs == null) {
								footnotesParagraphs = new ArrayList<BorderParagraph>();
							}
							footnotesParagraphs.addAll(footnoteParagraphs);
						}
					}
					
					// Try add these paragraphs to collection of pending paragraphs
					// but that will be committed only when a page break becomes
					// possible after a line.
					int footnotesParagraphsHeight = computeParagraphsHeight(footnotesParagraphs);
					if (footnotesParagraphsHeight > 0) {
						// First choose to which block of footnotes paragraphs this addition will be appended
						List<BorderParagraph> appendList = null;
						if (fFooterBottomParagraphs != null && !fFooterBottomParagraphs.isEmpty()) {
							// Default is append at end of fixed footer
							appendList = footnotesParagraphs;
						} else if (!fPendingFootnoteParagraphs.isEmpty()) {
							appendList = fPendingFootnoteParagraphs;
						} else if (!fCommittedFootnoteParagraphs.isEmpty()) {
							appendList = fCommittedFootnoteParagraphs;
						}
						
						// Account for spacing between paragraphs in the final page footer
						if (appendList != null && !appendList.isEmpty()) {
							footnotesParagraphsHeight += appendList.get(appendList.size() - 1).getSpacing();
						}
						
						// For footnotes, we also need to account for the spacing between paragraph and the footer
						// (pending footnotes or bottom footer) it's appended to
						// Only add this spacing if here are neither bottom footer nor pending footnotes yet
						int additionalFooterSpacing = 0;
						// Body-to-footer spacing was not reserved when the page had no footer, so
						// the first footnotes must pay for it.
						if (fFooterHeight == 0 && fPendingFootnotesHeight == 0) {
							additionalFooterSpacing = fPageInfo.bodyFooterSpacing;
							fPendingFooterSpacing = 0;
						}
						
						// Sets footer buffers if everything go ok
						int requiredSpace = footnotesParagraphsHeight + fPendingFooterSpacing;
						// The pending spacing before footer content is charged only once, by the
						// first footnotes that need it.
						fPendingFooterSpacing = 0;
						// A line and its footnotes go on the same page or neither does. On failure
						// the page is closed and both move to the next page.
						if (fRemainingSpace < nextLineHeight + requiredSpace + additionalFooterSpacing) {
							// Not enough space to add the line together with
							// footnotes, add neither line or its footnotes
							// (footnotes will be added with the entire line
							// in the next page beginning)
							return true;
						}
						
						// OK, enough space, add footnotes paragraph borders
						fPendingFootnoteParagraphs.addAll(footnotesParagraphs);
						
						// Update remaining space available for current page
						fRemainingSpace -= requiredSpace + additionalFooterSpacing;
						fPendingFootnotesHeight += requiredSpace;
					}
				}
				
				// Everything go ok, add line to page
				fPage.setLastLine(fParagraphIndex, fParagraphLineIndex);
				
				// Check if a page break could occur here
				if (canBreakPageAfterCurrentLine(paragraph, nextParagraphInfo)) {
					fPossiblePageBreakParagraph = fParagraphIndex;
					fPossiblePageBreakLine = fParagraphLineIndex;
					// Footnotes becomes effective
					fCommittedFootnoteParagraphs.addAll(fPendingFootnoteParagraphs);
					fPendingFootnoteParagraphs.clear();
					fFooterHeight += fPendingFootnotesHeight;
					fPendingFootnotesHeight = 0;
				}
				
				// Update remaining space
				fRemainingSpace -= nextLineHeight + paragraph.getLineSpacing(fParagraphLineIndex);
				
				// Go to next line in paragraph
				fParagraphLineIndex++;
			}
			
			return false;
		}
		
		
		/**
		 * Examines ParagraphInfo to determine if a page break could occur after
		 * currently laid out line.
		 */
		private boolean canBreakPageAfterCurrentLine(
			Paragraph paragraph, StyledTextPageContentProvider.ParagraphInfo nextParagraphInfo) {
		
			StyledTextPageContentProvider.ParagraphInfo paragraphInfo = paragraph.getInfo();

			// Check if a page break is allowed after this line
			int lineIndex = fParagraphLineIndex + 1;
			int lineCount = paragraph.countLines();
			if (lineIndex == lineCount) {
				// End of paragraph, check for noPageBreakBeforeParagraph in
				// current paragraph and next paragraph
				if ((paragraphInfo != null && paragraphInfo.noPageBreakBeforeNextParagraph) ||
					(nextParagraphInfo != null &&
					nextParagraphInfo.noPageBreakBeforeParagraph)) {
					// Break prohibited
					return false;
				}
			} else {
				// Inside paragraph, check noPageBreakBeforeParagraph and
				// minLinesBeforePageBreak and minLinesAfterPageBreak in current
				// paragraph
				if (paragraphInfo != null && (paragraphInfo.noPageBreakBeforeParagraph ||
					lineIndex < paragraphInfo.minLinesBeforePageBreak ||
					lineCount - lineIndex < paragraphInfo.minLinesAfterPageBreak)) {
					// Break prohibited
					return false;
				}
			}
			return true;
		}
	}
	
	
	/**
	 * Describes a page in the viewer.
	 * May contain different regions and positions.
	 *  - left/right/top/bottom margins
	 *  - inner bounds (corresponds to area between margins)
	 */
	private static class Page
	{
		/** Index of the page */
		private int fIndex;
		/** Page total width */
		private int fWidth;
		/** Page total height */
		private int fHeight;
		
		private int fLeftMargin;
		private int fTopMargin;
		private int fRightMargin;
		private int fBottomMargin;
		
		// Position of first line in page buffer
		private int fFirstParagraphIndex;
		private int fFirstParagraphLine;
		
		// Position of last line in page buffer
		private int fLastParagraphIndex;
		private int fLastParagraphLine;
		
		private int fNextFootNoteIndex;
		
		private List<BorderParagraph> fHeaderParagraphs;
		private int fHeaderHeight;
		private int fHeaderBodySpacing;
		
		private List<BorderParagraph> fFooterParagraphs;
		private int fFooterHeight;
		private int fBodyFooterSpacing;
		
		
		/**
		 * Only header, footer and footnote numbering are reset. Size, margins and line range are
		 * set again by the layouter.
		 */
		public void clear() {
			disposeBorderParagraphs(fHeaderParagraphs);
			fHeaderParagraphs = null;
			fHeaderHeight = 0;
			fHeaderBodySpacing = 0;
			
			disposeBorderParagraphs(fFooterParagraphs);
			fFooterParagraphs = null;
			fFooterHeight = 0;
			fBodyFooterSpacing = 0;
			
			fNextFootNoteIndex = 0;
		}
		
		/**
		 * Returns index of page.
		 * 
		 * @return the index of the page
		 */
		public int getIndex() {
			return fIndex;
		}
		
		
		/**
		 * Sets index of page.
		 * 
		 * @param index the index of the page
		 */
		public void setIndex(int index) {
			fIndex = index;
		}
		
		
		/**
		 * Sets page total size.
		 * 
		 * @param width the page total width
		 * @param height the page total height
		 */
		public void setSize(int width, int height) {
			fWidth = width;
			fHeight = height;
		}
		
		
		/**
		 * Sets page margins.
		 * 
		 * @param left left margin
		 * @param top top margin
		 * @param right right margin
		 * @param bottom bottom margin
		 */
		public void setMargins(int left, int top, int right, int bottom) {
			fLeftMargin = left;
			fTopMargin = top;
			fRightMargin = right;
			fBottomMargin = bottom;
		}
		
		
		/**
		 * Return list of header paragraphs.
		 * 
		 * @return the header paragraphs
		 */
		public List<BorderParagraph> getHeaderParagraphs() {
			return fHeaderParagraphs;
		}
		
		
		/**
		 * Sets lits of header paragraphs. This is the header contribution to
		 * the page.
		 * 
		 * @param paragraphs the paragraphs
		 */
		public void setHeaderParagraphs(
			List<BorderParagraph> paragraphs, int height, int bodyHeaderSpacing) {
			
			fHeaderParagraphs = paragraphs == null || paragraphs.isEmpty() ? null : paragraphs;
			fHeaderHeight = height;
			fHeaderBodySpacing = bodyHeaderSpacing;
		}

		
		/**
		 * Return list of footer paragraphs.
		 * 
		 * @return the paragraphs
		 */
		public List<BorderParagraph> getFooterParagraphs() {
			return fFooterParagraphs;
		}
		
		
		/**
		 * Sets lits of footer paragraphs. This is the footer contribution to
		 * the page.
		 * 
		 * @param paragraphs the paragraphs
		 */
		public void setFooterParagraphs(
			List<BorderParagraph> paragraphs, int height, int bodyFooterSpacing) {
			
			fFooterParagraphs = paragraphs == null || paragraphs.isEmpty() ? null : paragraphs;
			fFooterHeight = height;
			fBodyFooterSpacing = bodyFooterSpacing;
		}

		
		/**
		 * Returns left margin
		 * @return the left margin
		 */
		public int getLeftMargin() {
			return fLeftMargin;
		}

		
		/**
		 * Returns right margin
		 * @return the right margin
		 */
		public int getRightMargin() {
			return fRightMargin;
		}
		
		
		/**
		 * Returns bottom margin
		 * @return the bottom margin
		 */
		public int getBottomMargin() {
			return fBottomMargin;
		}
		
		
		/**
		 * Returns page width without margins.
		 * 
		 * @return the net width
		 */
		public int getNetWidth() {
			return fWidth - fLeftMargin - fRightMargin;
		}
		
		
		/**
		 * Returns page height without margins.
		 * 
		 * @return the net height
		 */
		public int getNetHeight() {
			return fHeight - fTopMargin - fBottomMargin;
		}
		
		
		public Rectangle getInnerBounds() {
			return new Rectangle(fLeftMargin, fTopMargin, getNetWidth(), getNetHeight());
		}
		
		public Rectangle getHeaderBounds() {
			return new Rectangle(fLeftMargin, fTopMargin, getNetWidth(), fHeaderHeight);
		}
		
		
		/**
		 * Returns the height of the body of the page (below header and footer).
		 * @return the body height
		 */
		public int getBodyHeight() {
			// Body height excludes header, footer and both spacings; getBodyBounds instead runs
			// down to the footer top.
			return getNetHeight() - 
				fHeaderHeight - fHeaderBodySpacing -
				fFooterHeight - fBodyFooterSpacing;
		}
		
		
		public Rectangle getBodyBounds() {
			int y = getFirstLineTop();
			return new Rectangle(fLeftMargin, y, 
				getNetWidth(), getFooterTop() - y);
		}
		
		
		/**
		 * Returns y-coordinate of the footer within page.
		 * @return the top y-coordinate
		 */
		public int getFooterTop() {
			// The footer sits against the bottom margin, and its height includes the footnotes
			// placed in it.
			return fHeight - fBottomMargin - fFooterHeight;
		}
		
		
		public Rectangle getFooterBounds() {
			return new Rectangle(fLeftMargin, getFooterTop(), 
				getNetWidth(), fFooterHeight);
		}

		
		/**
		 * Gets page's first paragraph index
		 * 
		 * @return index of first paragraph
		 */
		public int getFirstParagraphIndex()	{
			return fFirstParagraphIndex;
		}
		
		
		public int getFirstParagraphLine() {
			return fFirstParagraphLine;
		}

		
		/**
		 * Sets page's first line
		 * 
		 * @param paragraphIndex index of first paragraph
		 * @param line index of first line in that paragraph
		 */
		public void setFirstLine(int paragraphIndex, int line) {
			fFirstParagraphIndex = paragraphIndex;
			fFirstParagraphLine = line;
		}
		
		public int getLastParagraphIndex() {
			return fLastParagraphIndex;
		}
		
		
		public int getLastParagraphLine() {
			return fLastParagraphLine;
		}


		public void setLastLine(int paragraphIndex, int line) {
			fLastParagraphIndex = paragraphIndex;
			fLastParagraphLine = line;
		}

		
		public int getFirstLineTop() {
			return fTopMargin + fHeaderHeight + fHeaderBodySpacing;
		}
		
		
		/**
		 * Offsets first and end paragraph indices on page. Should be called when
		 * number of paragraphs preceding this page has changed.
		 * 
		 * @param offset offset in paragraphs
		 */
		public void offsetParagraphs(int offset) {
			fFirstParagraphIndex += offset;
			fLastParagraphIndex += offset;
		}
		
		
		/**
		 * Called from footnote token production in filterParagraphStyle,
		 * returns current counter of footnotes in this page and increment this to
		 * get next counter.
		 */
		public int nextFootnoteIndex() {
			return fNextFootNoteIndex++;
		}
	}

	
	private static class Paragraph {
		private int fStartPage;
		// If only one page, fPageLineIndices is null (cover fStartPage only)
		private int[] fPageLineIndices;
		
		private int fTopOffset;
		private int[] fLineOffsets;
		private int fTextLength;
		private int[] fLineBottoms;
		private int[] fNextLineTop;
		private StyledTextPageContentProvider.ParagraphInfo fInfo;
		
		// Ordered by InParagraphOffset
		private List<TextObject> fTextObjects;
		
		public void dispose() {
			if (fTextObjects != null) {
				for (TextObject textObject : fTextObjects) {
					textObject.dispose();
				}
			}
		}
		

		/**
		 * fPageLineIndices[k] is the first line that lies on page fStartPage + k + 1. Line 0
		 * resets the mapping. The first split must go to the very next page, and later pages are
		 * appended one at a time. Moving an existing page truncates the pages after it and can
		 * only lower its first line. Example: starting on page 4 and split at line 6 gives {6};
		 * line 3 maps to page 4 and line 7 to page 5.
		 */
		public void setPageAtLine(int line, int pageIndex) {
			if (line == 0) {
				fStartPage = pageIndex;
				fPageLineIndices = null;
				return;
			}
			
			// Laying out a later line on the start page means the paragraph no longer reaches
			// another page.
			if (pageIndex == fStartPage) {
				// Line does not introduce another page
				fPageLineIndices = null;
				return;
			}
			
			if (fPageLineIndices == null) {
				// Add second page, first incremental add
				if (pageIndex != fStartPage + 1) {
					throw new IllegalArgumentException();
				}
				fPageLineIndices = new int[] { line };
				return;
			}
			
			int pageOffset = pageIndex - fStartPage - 1;
			if (fStartPage > pageIndex || pageOffset > fPageLineIndices.length) {
				// Wrong page
				throw new IllegalArgumentException();
			}
			
			if (pageOffset > 0) {
				// Should be lower
				if (line < fPageLineIndices[pageOffset - 1]) {
					throw new IllegalArgumentException();
				}
			}
			
			if (pageOffset == fPageLineIndices.length) {
				// Append new info
				int[] oldLines = fPageLineIndices;
				fPageLineIndices = new int[pageOffset + 1];
				System.arraycopy(
					oldLines, 0, fPageLineIndices, 0, pageOffset);
				fPageLineIndices[pageOffset] = line;
			} else {
				// Update existing info
				if (pageOffset < fPageLineIndices.length - 1) {
					// Truncate lines in page after
					int[] oldLines = fPageLineIndices;
					fPageLineIndices = new int[pageOffset + 1];
					System.arraycopy(
						oldLines, 0, fPageLineIndices, 0, pageOffset + 1);
				}
				// The early page line can only decrease
				if (line < fPageLineIndices[pageOffset]) {
					fPageLineIndices[pageOffset] = line;
				}
			}
		}
		
		
		public int pageIndexAtLine(int line) {
			if (fPageLineIndices == null) {
				return fStartPage;
			}
			
			for (int index = 0; index < fPageLineIndices.length; index++) {
				if (line < fPageLineIndices[index]) {
					return fStartPage + index;
				}
			}
			
			// No break above, then line is after specified active lines
			return fStartPage + fPageLineIndices.length;
		}
		
		
		public int pageIndexAtOffset(int offset) {
			return pageIndexAtLine(lineIndexAtOffset(offset));
		}
		
		
		public final int getTextLength() {
			return fTextLength;
		}
		
		
		public int lineIndexAtOffset(int offset) {
			if (fLineOffsets == null) {
				// Only one line
				return 0;
			}
			
			// fLineOffsets holds the start offset of each line, and entry i + 1 ends line i.
			// Offsets at or after the last start map to the last line.
			for (int index = 1; index < fLineOffsets.length; index++) {
				if (offset < fLineOffsets[index]) {
					return index - 1;
				}
			}
			
			// Last line (or past it)
			return countLines() - 1;
		}
		
		
		public void addTextObject(TextObject textObject) {
			if (fTextObjects == null) {
				fTextObjects = new ArrayList<TextObject>();
			}
			if (fTextObjects.isEmpty()) {
				fTextObjects.add(textObject);
			} else {
				// The list stays sorted by in-paragraph offset. A second object at the same offset
				// is rejected, which is why filterParagraphStyle first looks for an existing one.
				int index = Collections.binarySearch(
					fTextObjects, textObject,
					new Comparator<TextObject>() {
						@Override
						public int compare(TextObject to0, TextObject to1) {
							return to0.getInParagraphOffset() - to1.getInParagraphOffset();
						}
					});
				if (index >= 0) {
					// Two text object at same position !!
					throw new IllegalArgumentException();
				}
				fTextObjects.add(-index - 1, textObject);
			}
		}


		public void removeTextObjectsAfterLine(int line) {
			int offset = 0;
			// With no offsets or an out-of-range line, the bound is 0, so every text object is
			// removed.
			if (fLineOffsets != null && line >= 0 && line < fLineOffsets.length) {
				offset = fLineOffsets[line];
			}
			removeTextObjectsAfterOffset(offset);
		}
		
		
		public void removeTextObjectsAfterOffset(int offset) {
			if (fTextObjects == null) {
				return;
			}
			
			for (Iterator<TextObject> iter = fTextObjects.iterator(); iter.hasNext();) {
				TextObject textObject = iter.next();
				// Removed objects are disposed here, since the paragraph owns them.
				if (textObject.getInParagraphOffset() >= offset) {
					iter.remove();
					textObject.dispose();
				}
			}
		}
		

		public boolean hasTextObjects() {
			return fTextObjects != null && !fTextObjects.isEmpty();
		}
		
		
		public TextObject getTextOffsetAtOffset(int offset) {
			if (fTextObjects == null) {
				return null;
			}
			for (TextObject textObject : fTextObjects) {
				if (textObject.getInParagraphOffset() == offset) {
					return textObject;
				}
			}
			return null;
		}
		
		
		public List<Footnote> getFootnotesInLine(int line) {
			if (fTextObjects == null || fLineOffsets == null) {
				return null;
			}
			// Line line + 1 must exist in fLineOffsets to bound the line. Null is returned instead
			// of an empty list.
			if (line < 0 || line + 1 >= fLineOffsets.length) {
				return null;
			}
			
			int lineStart = fLineOffsets[line];
			int lineEnd = fLineOffsets[line + 1];
			List<Footnote> result = new ArrayList<Footnote>();
			for (TextObject textObject : fTextObjects) {
				int offset = textObject.getInParagraphOffset();
				if (offset >= lineStart && offset < lineEnd) {
					if (textObject instanceof Footnote) {
						result.add((Footnote) textObject);
					}
				}
			}
			return result.isEmpty() ? null : result;
		}
		
		
		public void setInfo(StyledTextPageContentProvider.ParagraphInfo info) {
			fInfo = info;
		}
		
		
		public StyledTextPageContentProvider.ParagraphInfo getInfo() {
			return fInfo;
		}
		
		
		public int countLines()	{
			return fLineBottoms.length;
		}

		
		public int getHeight() {
			return fLineBottoms[fLineBottoms.length - 1];
		}

		
		public int getSpacing() {
			// The spacing after the last line includes the paragraph's bottom spacing.
			return getLineSpacing(fNextLineTop.length - 1);
		}

		
		public int getHeightWithSpacing() {
			return fNextLineTop[fNextLineTop.length - 1];
		}

		
		public int getLineTop(int index) {
			return index == 0 ? fTopOffset : fNextLineTop[index - 1];
		}

		
		public int getLineHeight(int index) {
			// Line 0 is measured from the paragraph top, not from getLineTop(0), so its height
			// includes the top offset.
			return index == 0 ? 
				fLineBottoms[0] : fLineBottoms[index] - fNextLineTop[index - 1];
		}
		
		
		public int getLineSpacing(int index) {
			return fNextLineTop[index] - fLineBottoms[index];
		}

		
		/**
		 * y is relative to the paragraph top. PREVIOUS and the default keep the line above a gap,
		 * NEXT takes the line after for any y above that line's top, and CLOSEST splits the gap at
		 * its midpoint. A y past every gap gives the last line.
		 */
		public int lineIndexForY(int y, LocationCriterion criterion) {
			for (int index = 0; index < fLineBottoms.length - 1; index++) {
				if (y < fNextLineTop[index]) {
					switch (criterion) {
					case CLOSEST:
						return y < (fLineBottoms[index] + fNextLineTop[index]) / 2 ?
							index : index + 1;
					case NEXT:
						return index + 1;
					default:
						break;
					}
					return index;
				}
			}
			
			return fLineBottoms.length - 1;
		}
		
		
		/**
		 * fLineBottoms[i] is the bottom of line i and fNextLineTop[i] the top of line i + 1, both
		 * from the paragraph top. The last entry of fNextLineTop adds line spacing and bottom
		 * paragraph spacing, giving the height with spacing. The layout must have at least one
		 * line.
		 */
		public void update(SpacedTextLayout textLayout) {
			fTopOffset = textLayout.getParagraphSpacingTop();
			
			fLineOffsets = textLayout.getLineOffsets();
			fTextLength = textLayout.getText().length();
			
			// Initialize line arrays
			int lineCount = textLayout.getLineCount();
			// Arrays are reused when the line count is unchanged, and every entry is rewritten
			// below.
			if (fLineBottoms == null || fLineBottoms.length != lineCount) {
				fLineBottoms = new int[lineCount];
				fNextLineTop = new int[lineCount];
			}
			
			Rectangle bounds = textLayout.getLineBounds(0);
			fLineBottoms[0] = bounds.y + bounds.height;
			for (int index = 1; index < lineCount; index++) {
				bounds = textLayout.getLineBounds(index);
				fNextLineTop[index - 1] = bounds.y;
				fLineBottoms[index] = bounds.y + bounds.height;
			}
			fNextLineTop[lineCount - 1] = fLineBottoms[lineCount - 1] +
				textLayout.getSpacing() + textLayout.getParagraphSpacingBottom();
		}
	}
	
	
	private static class Footnote extends TextObject implements Comparable<Footnote> {
		
		private List<BorderParagraph> fParagraphs;
		
		public Footnote(String text, SpacedTextLayout textLayout, int inParagraphOffset, List<BorderParagraph> paragraphs) {
			super(text, textLayout, inParagraphOffset);
			fParagraphs = paragraphs;
		}
		
		@Override
		public void dispose() {
			disposeBorderParagraphs(fParagraphs);
			super.dispose();
		}
		
		public List<BorderParagraph> getParagraphs() {
			return fParagraphs;
		}
		
		@Override
		public int compareTo(Footnote footnote) {
			// Footnotes are disposed all together with text change, so no need
			// to test
			return 0;
		}
	}
	
	
	private static class BorderParagraph extends Paragraph {
		private StyledTextPageContentProvider.StyledParagraph fText;
		private BorderTextLayout fTextLayout;
		
		public BorderParagraph(StyledTextPageContentProvider.StyledParagraph text) {
			super();
			// The border paragraph keeps its own clone of the styled paragraph. init must be
			// called before any metric is read.
			fText = text.clone();
		}
		
		public void init(BorderTextLayout textLayout) {
			fTextLayout = textLayout;
			update(fTextLayout);
		}
		
		@Override
		public void dispose() {
			if (fTextLayout != null) {
				fTextLayout.dispose();
			}
			super.dispose();
		}
		
		public StyledTextPageContentProvider.StyledParagraph getText() {
			return fText;
		}
		
		public BorderTextLayout getTextLayout() {
			return fTextLayout;
		}
	}
	
	private static class BorderTextLayout extends SpacedTextLayout {

		/**
		 * The bullet is kept on the layout because border paragraphs draw it explicitly with their
		 * line.
		 */
		private Bullet fBullet = null;
		private int fBulletIndex = 0;
		
		public BorderTextLayout(Device device) {
			super(device);
		}
		
		public void setBullet(Bullet bullet, int styleOffset) {
			fBullet = bullet;
			fBulletIndex = styleOffset;
		}
		
		public Bullet getBullet() {
			return fBullet;
		}
		
		public int getBulletIndex() {
			return fBulletIndex;
		}
	}

}
