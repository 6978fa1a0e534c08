/*
 * Renders laid-out pages of paged text into an image and works out which image regions must be
 * repainted after a layout change. A LayoutCache keeps, for the visible page range, per-page
 * snapshots of where each paragraph and line lands in image pixels. It also keeps scaled text
 * layouts keyed by the identity of a paragraph or text object. paint validates the layout and
 * hands one page's snapshot to a PageRenderer, which draws the page's areas in three flag passes;
 * inline images and text objects are drawn through paintObject. During relayout,
 * RendererPageLayouter has LayoutChanges snapshot the old page states and record old line offsets,
 * then rebuilds the states and diffs old against new. Each dirty rectangle from that diff, or from
 * markRangeDirty for a character range, passes through a DirtyNotifier that merges neighbours
 * before the DirtyRegionListener sees it.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.debug.DebugContext;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.CoordinateMapper;
import com.obrivik.textengine.CoordinateMapper.RoundingMode;
import com.obrivik.textengine.ImageBuffer;
import com.obrivik.textengine.Renderer;
import com.obrivik.textengine.TextLayout;
import com.obrivik.textengine.TextStyleRange;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Implements PaintObjectListener so that paintObject and getObjectRenderingBounds can draw and
 * measure inline images and text objects with the same placement arithmetic.
 */
public class PageContentRenderer extends PageContentLayouter implements PaintObjectListener {

	private static final Logger sLogger = Logger.getLogger(PageContentRenderer.class);
	
	/**
	 * Receives every merged dirty rectangle, per page and in image coordinates; notifyAddDirtyRect
	 * is the only place it is called.
	 */
	private DirtyRegionListener fDirtyRegionListener;
	/**
	 * Assigned only after super(...) returns, so an overridden method invoked from the superclass
	 * constructor would see null; invalidateLayout guards against that.
	 */
	private LayoutCache fLayoutCache;
	
	public PageContentRenderer(PagedTextContent content, PagedTextPageContentProvider contentProvider, PagedTextRenderer textRenderer, DirtyRegionListener dirtyRegionListener) {
		super(content, contentProvider, textRenderer);
		fLayoutCache = new LayoutCache();
		fDirtyRegionListener = dirtyRegionListener;
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	@Override
	public void setContent(PagedTextContent content) {
		super.setContent(content);
	}
	
	@Override
	public void invalidateLayout() {
		if ( fLayoutCache != null )
			fLayoutCache.invalidate();
		super.invalidateLayout();
	}
	
	/**
	 * The visible range decides which pages get layout states and which cached text layouts
	 * survive; see TextLayoutCache.setVisiblePageRange.
	 */
	public void setVisiblePageRange(int firstVisiblePageIndex, int lastVisiblePageIndex) {
		fLayoutCache.setVisiblePageRange(firstVisiblePageIndex, lastVisiblePageIndex);
	}
	
	/**
	 * A changed scale drops all page states and scaled text layouts, because every cached
	 * rectangle is in image pixels.
	 */
	public void setImageScale(double scaleX, double scaleY) {
		fLayoutCache.setImageScale(scaleX, scaleY);
	}
	
	/**
	 * The layout is validated first so that the page's layout state exists; redrawRect is in the
	 * image coordinates of rectMapper, whose image of the content origin becomes the offset
	 * applied to the cached bounds.
	 */
	public void paint(Renderer renderer, int pageIndex, Rectangle redrawRect, CoordinateMapper rectMapper,
			Color background, Color foreground) {
		validateLayout();
		
		PageRenderer pageRenderer = new PageRenderer(renderer, pageIndex, redrawRect, rectMapper, background, foreground);
		pageRenderer.paint();
	}

	@Override
	public void paintObject(PaintObjectEvent event) {
		TextStyleRange style = event.style;
		if ( style.data instanceof Image ) {
			paintImageObject(event, (Image)style.data);
		} else if ( style.data instanceof TextObject ) {
			paintTextObject(event, (TextObject)style.data);
		}
	}
	
	/**
	 * Draws a nested text object as a single line at its position, clipped to its inner bounds.
	 * The top edge is the baseline (event.y + event.ascent) minus the object's scaled ascent; for
	 * example, event.y 100, event.ascent 12 and an ascent of 10 at vertical scale 1.5 give y = 100
	 * + 12 - 15 = 97.
	 */
	private void paintTextObject(PaintObjectEvent event, TextObject textObject) {
		Renderer renderer = event.renderer;
		CoordinateMapper contentToImageMapper = event.contentToImageMapper;
		
		Color background = fRenderer.getTarget().getTextBackground();
		Color foreground = fRenderer.getTarget().getTextForeground();
		
		double x = event.x;
		double ascent = contentToImageMapper.mapHeight(textObject.getAscent());
		double y = event.y + event.ascent - ascent;
		
		// The existing clip is saved so that it can be intersected with the object's bounds and
		// restored afterwards; null stands for no clip.
		Rectangle previousClipping = renderer.isClipped() ? renderer.getClipping() : null;
		
		// This mapper has the content scale but uses the object's top-left as origin, so the
		// object's inner bounds map straight to image pixels.
		CoordinateMapper renderMapper = new CoordinateMapper(contentToImageMapper.getScaleX(), 
				contentToImageMapper.getScaleY(), 
				x, y);
		Rectangle clipping = renderMapper.map(textObject.getInnerBounds(), RoundingMode.OUTER);
		
		// If nothing of the object falls inside the current clip, drawing is skipped; the clip has
		// not been changed yet, so returning early needs no restore.
		if ( previousClipping != null ) {
			clipping.intersect(previousClipping);
			if ( clipping.isEmpty() )
				return;
		}
		
		renderer.setClipping(clipping);
		
		// The scaled layout is cached per text object, so repeated paints reuse it instead of
		// rebuilding it.
		ParagraphTextLayout textLayout = fLayoutCache.getScaledTextLayout(event.pageIndex, textObject);
		// Passes paragraph index -1 and character offsets 0 to -1, the same shape paintParagraphs
		// uses for border paragraphs, with content offset 0.
		fRenderer.drawLine(event.pageIndex, -1, 0, -1, x, y, background, foreground, textLayout, textObject.getText(), 
				0, event.renderingFlags);
		
		// Restores the saved clip on the only path that changed it.
		renderer.setClipping(previousClipping);
	}
	
	/**
	 * Draws an image inset by its scaled left margin, with its top placed above the baseline by
	 * the ascent minus the top margin. Example: event.y 50, event.ascent 20, image ascent 30 and
	 * top margin 4 at scale 1 give y = 50 + 20 - 26 = 44.
	 */
	private void paintImageObject(PaintObjectEvent event, Image image) {
		// Images are painted only in a pass whose rendering flags include DRAW_FOREGROUND; every
		// other pass skips them.
		if ( (event.renderingFlags & Renderer.DRAW_FOREGROUND) == 0 )
			return; // Nothing to do		
		
		Renderer renderer = event.renderer;
		CoordinateMapper contentToImageMapper = event.contentToImageMapper;
		
		double x = event.x + contentToImageMapper.mapWidth(image.getMarginLeft());
		double topOffset = image.getAscent() - image.getMarginTop();
		double y = event.y + event.ascent - contentToImageMapper.mapHeight(topOffset);
		double imageWidth = contentToImageMapper.mapWidth(image.getImageWidth());
		double imageHeight = contentToImageMapper.mapHeight(image.getImageHeight());
		
		Rectangle previousClipping = renderer.isClipped() ? renderer.getClipping() : null;

		// The clip covers the image rectangle rounded outward to whole pixels and is then narrowed
		// by any existing clip.
		Rectangle clipping = CoordinateMapper.roundRectangle( 
				new Rectangle2D.Double(x, y, imageWidth, imageHeight), CoordinateMapper.RoundingMode.OUTER);
		if ( previousClipping != null ) {
			clipping.intersect(previousClipping);
			if ( clipping.isEmpty() )
				return;
		}
		
		renderer.setClipping(clipping);
		
		// The loop repeats the draw only after an OutOfMemoryError has freed cache space.
		boolean retry = true;
		while ( retry ) {
			retry = false;
			try {
				// Cached data that was scaled down and is smaller than the target in both
				// dimensions is dropped, so the next draw loads the image at full size. For
				// example, cached 200x150 against a target of 400x300 is dropped, while 200x400
				// against 400x300 is kept.
				if ( image.hasCachedImageData() && image.getImageData() instanceof ImageBuffer ) {
					ImageBuffer scaledDownImage = (ImageBuffer)image.getImageData();
					if ( scaledDownImage.wasScaledDown() 
							&& scaledDownImage.getWidth() < imageWidth
							&& scaledDownImage.getHeight() < imageHeight ) {
						// Scaling down the image data is not enough to fill
						// the image. Therefore, the image will be loaded in
						// full size
						image.disposeImage();
					}
				}
				renderer.drawImage(image, x, y, imageWidth, imageHeight);
			} catch ( OutOfMemoryError error ) {
				// Retries only when two oldest images could be evicted; because of &&, the second
				// eviction is tried only if the first succeeded. System.gc then asks the VM to
				// reclaim memory before the next attempt.
				retry = getImageCache().disposeOldestImage() && getImageCache().disposeOldestImage();
				System.gc();
				if ( !retry ) {
					// Without a retry, a placeholder rectangle is drawn instead of the image and
					// the loop ends.
					renderer.drawNoImageRect(x, y, imageWidth, imageHeight);
				}
			}
		}
		
		renderer.setClipping(previousClipping);
	}
	
	@Override
	public Rectangle getObjectRenderingBounds(PaintObjectEvent event) {
		TextStyleRange style = event.style;
		if ( style.data instanceof Image ) {
			return getImageRenderingBounds(event, (Image)style.data);
		} else if ( style.data instanceof TextObject ) {
			return getTextObjectRenderingBounds(event, (TextObject)style.data);
		} else {
			return null;
		}
	}
	
	/**
	 * Uses the same placement arithmetic as paintTextObject, so the reported bounds equal the clip
	 * that paint uses before intersecting it with the current clip.
	 */
	private Rectangle getTextObjectRenderingBounds(PaintObjectEvent event, TextObject textObject) {
		CoordinateMapper contentToImageMapper = event.contentToImageMapper;
		
		double x = event.x;
		double ascent = contentToImageMapper.mapHeight(textObject.getAscent());
		double y = event.y + event.ascent - ascent;
		
		CoordinateMapper renderMapper = new CoordinateMapper(contentToImageMapper.getScaleX(), 
				contentToImageMapper.getScaleY(), 
				x, y);
		return renderMapper.map(textObject.getInnerBounds(), RoundingMode.OUTER);
	}
	
	/**
	 * Places the image's inner bounds at the event point, offset by the scaled left and top
	 * margins, and rounds outward so that the result encloses every pixel touched.
	 */
	private Rectangle getImageRenderingBounds(PaintObjectEvent event, Image image) {
		CoordinateMapper contentToImageMapper = event.contentToImageMapper;

		double x = event.x + contentToImageMapper.mapWidth(image.getMarginLeft());
		double y = event.y + contentToImageMapper.mapHeight(image.getMarginTop());

		CoordinateMapper renderMapper = new CoordinateMapper(contentToImageMapper.getScaleX(), 
				contentToImageMapper.getScaleY(), 
				x, y);		
		return renderMapper.map(image.getInnerBounds(), CoordinateMapper.RoundingMode.OUTER);
	}
	
	/**
	 * The layout is validated first so that the cached page states match the current content
	 * before character offsets are mapped onto them.
	 */
	public void markRangeDirty(int fromOffset, int toOffset) {
		validateLayout(); // Need the updated layout
		fLayoutCache.markRangeDirty(fromOffset, toOffset);
	}
	
	
	@Override
	public void registerChildren(DebugContext context) {
		super.registerChildren(context);
		DebugContext.register(fLayoutCache, context);
	}
	
	@Override
	protected void validateLayout() {
		if ( isLayoutValid() )
			// Still need to update page layout states if the layout is already
			// valid (e.g. in order to add rendering bounds for newly visible pages)
			fLayoutCache.updatePageLayoutStates();
		else
			super.validateLayout();
	}
	
	@Override
	protected void disposeParagraph(Paragraph paragraph) {
		for ( TextObject textObject : paragraph.getTextObjects() ) {
			fLayoutCache.disposeScaledTextLayout(textObject);
		}
		fLayoutCache.disposeScaledTextLayout(paragraph);
		super.disposeParagraph(paragraph);
	}

	/**
	 * Supplies the layouter whose prepare, updateParagraph and finish hooks feed LayoutChanges
	 * during relayout.
	 */
	protected PageLayouter createPageLayouter() {
		return new RendererPageLayouter();
	}
	
	private void notifyAddDirtyRect(int pageIndex, int x, int y, int width, int height) {
		Rectangle rect = new Rectangle(x, y, width, height);
		fDirtyRegionListener.addPageDirtyRect(pageIndex, rect);
	}
	
	/**
	 * Returns a new rectangle; callers such as paintParagraphs intersect the result in place, so
	 * the cached bounds must not be handed out directly.
	 */
	private static Rectangle moveBy(Rectangle rect, Point delta) {
		return new Rectangle(rect.x + delta.x, rect.y + delta.y, rect.width, rect.height);
	}
	
	/**
	 * Holds everything needed to paint one page: that page's cached layout state, the redraw
	 * rectangle and the mapper of the current paint call. A new instance is made for each paint
	 * call.
	 */
	private class PageRenderer {

		private Renderer fRenderer;
		private int fPageIndex;
		private Page fPage;
		private PageLayoutState fPageState;
		private Point fPageOffset;
		private Rectangle fImageRedrawRect;
		private CoordinateMapper fContentToImageMapper;
		private Color fBackground;
		private Color fForeground;
		
		public PageRenderer(Renderer renderer, int pageIndex, Rectangle imageRedrawRect, CoordinateMapper contentToImageMapper, Color background, Color foreground) {
			fRenderer = renderer;
			fPageIndex = pageIndex;
			fPage = getPage(pageIndex);
			
			// Null when the page has no layout state in the cache; paint then logs an error and
			// draws nothing.
			fPageState = fLayoutCache.getPageLayoutState(pageIndex);
			// The image position of the content origin under this paint's mapper; cached rendering
			// bounds are shifted by it before they are compared with the redraw rectangle.
			fPageOffset = contentToImageMapper.map(0.0, 0.0, RoundingMode.CLOSEST);
			fImageRedrawRect = imageRedrawRect;
			fContentToImageMapper = contentToImageMapper;
			fBackground = background;
			fForeground = foreground;
		}
		
		public void paint() {
			if ( fPageState == null ) {
				sLogger.error("No layout state for page " + fPageIndex);
				return;
			}
			fRenderer.setBackground(fBackground);
			// The whole redraw rectangle is cleared with the background before any text pass.
			fRenderer.fillRectangle(fImageRedrawRect.x, fImageRedrawRect.y, fImageRedrawRect.width, fImageRedrawRect.height);
			
			// Three passes in fixed order, each over all areas of the page: first with the
			// combined flag value, then selection, then foreground, so each later pass draws over
			// the earlier ones.
			paint(1073742336);
			paint(Renderer.DRAW_SELECTION);
			paint(Renderer.DRAW_FOREGROUND);
		}
		
		private void paint(int renderingFlags) {
			// Areas are painted in the order header, leading body, body, trailing body, footer;
			// header and footer only when the page has them, while the three body groups take
			// their left edge from the body bounds.
			if ( fPage.hasHeader() ) {
				paintParagraphs(fPageState.getHeaderParagraphs(), fPage.getHeaderBounds(), renderingFlags);
			}
			paintParagraphs(fPageState.getLeadingBodyParagraphs(), fPage.getBodyBounds(), renderingFlags);
			paintParagraphs(fPageState.getBodyParagraphs(), fPage.getBodyBounds(), renderingFlags);
			paintParagraphs(fPageState.getTrailingBodyParagraphs(), fPage.getBodyBounds(), renderingFlags);
			if ( fPage.hasFooter() ) {
				paintParagraphs(fPageState.getFooterParagraphs(), fPage.getFooterBounds(), renderingFlags);
			}
		}
		
		/**
		 * Skips the whole area when its shifted bounds miss the redraw rectangle, and then each
		 * paragraph whose own bounds miss what remains. The rectangles come fresh from moveBy, so
		 * intersecting them in place leaves the cache unchanged.
		 */
		private void paintParagraphs(ParagraphsLayoutState paragraphs, Rectangle2D.Double bounds, int renderingFlags) {
			Rectangle paragraphsClippingRect = paragraphs.getRenderingBounds(fPageOffset);
			paragraphsClippingRect.intersect(fImageRedrawRect);
			if ( paragraphsClippingRect.isEmpty() )
				return;
			
			// All paragraphs of an area share the area's left edge; each paragraph's top comes
			// from its own layout state.
			double x = fContentToImageMapper.mapX(bounds.x);
			int paragraphCount = paragraphs.getParagraphCount();
			for ( int paragraphIndexInState=0; paragraphIndexInState<paragraphCount; ++paragraphIndexInState ) {

				ParagraphLayoutState paragraph = paragraphs.getParagraphState(paragraphIndexInState);
				Rectangle paragraphClippingRect = paragraph.getRenderingBounds(fPageOffset);
				paragraphClippingRect.intersect(paragraphsClippingRect);
				if ( paragraphClippingRect.isEmpty() )
					continue;
				
				Paragraph logicalParagraph = paragraph.getParagraph();
				
				int paragraphIndex;
				int paragraphOffset;				
				int firstInParagraphOffset;
				int lastInParagraphOffset;
				
				ParagraphTextLayout textLayout;
				String paragraphText;
				// Border paragraphs are drawn from their own line text with index -1 and offset
				// range 0 to -1; their scaled layout is cached under the paragraph object.
				if ( logicalParagraph instanceof BorderParagraph ) {
					BorderParagraph borderParagraph = (BorderParagraph)logicalParagraph;
					paragraphIndex = -1;
					paragraphOffset = 0;
					firstInParagraphOffset = 0;
					lastInParagraphOffset = -1;
					textLayout = fLayoutCache.getScaledTextLayout(fPageIndex, borderParagraph);
					paragraphText = borderParagraph.getText().lineText;
				} else {
					// Content paragraphs are numbered from the area's first paragraph index, so
					// the position within the state is added to it.
					paragraphIndex = paragraphs.getFirstParagraphIndex() + paragraphIndexInState;
					
					textLayout = fLayoutCache.getScaledTextLayout(fPageIndex, paragraphIndex);
					paragraphText = textLayout.getText();
					paragraphOffset = fContent.getOffsetAtLine(paragraphIndex);
					
					int firstLine = paragraph.getFirstLineIndex();
					int lastLine = paragraph.getLastLineIndex();
					// Restricts drawing to the lines on this page: from the start of the first
					// shown line to the start of the line after the last one, so a paragraph split
					// across pages draws only its part.
					firstInParagraphOffset = logicalParagraph.getLineStartOffset(firstLine);
					lastInParagraphOffset = logicalParagraph.getLineStartOffset(lastLine+1);
				}
				
				double top = fContentToImageMapper.mapY(paragraph.getTop());
				PageContentRenderer.this.fRenderer.drawLine(fPageIndex, paragraphIndex, firstInParagraphOffset, lastInParagraphOffset, x, top, fBackground, fForeground, 
						textLayout, paragraphText, 
						paragraphOffset, renderingFlags);
			}
		}
	}
	
	/**
	 * Hooks into each relayout: prepare runs before paragraphs are updated, updateParagraph runs
	 * for each updated paragraph, and finish runs afterwards to rebuild page states and report
	 * differences.
	 */
	private class RendererPageLayouter extends PageLayouter {

		private LayoutChanges fLayoutChanges;
		
		@Override
		public void prepare(int updateStartIndex, int firstInvalidParagraph,
				int firstInvalidCharIndex, int invalidEndLineIndex,
				int invalidLineCharCount, int lastLineReverseOffset) {
			// A new LayoutChanges for each relayout; its constructor snapshots the current page
			// states before any paragraph is updated.
			fLayoutChanges = new LayoutChanges(updateStartIndex, 
					firstInvalidParagraph, firstInvalidCharIndex, 
					invalidEndLineIndex, invalidLineCharCount, lastLineReverseOffset);
		}

		@Override
		public void finish() {
			// Rebuilds the states from the first tracked page up to the superclass's update end
			// index, then diffs them against the snapshot; the diff reads the rebuilt states, so
			// this order matters.
			fLayoutCache.updatePageLayoutStates(fLayoutChanges.getFirstPageIndex(), getPageUpdateEndIndex());
			fLayoutChanges.finish();
		}
		
		@Override
		protected void updateParagraph(Paragraph newParagraph,
				int oldParagraphIndex, int outdatedCharCount) {
			// The cached layout is dropped and the line offsets are recorded before
			// super.updateParagraph runs, so the snapshot holds the paragraph's state from before
			// the superclass handles it.
			fLayoutCache.disposeScaledTextLayout(newParagraph); // Needs recomputation
			fLayoutChanges.prepareParagraphLayoutChanges(newParagraph, oldParagraphIndex);
			super.updateParagraph(newParagraph, oldParagraphIndex, outdatedCharCount);
		}
	}
	
	/**
	 * Keeps one pending rectangle and merges each new rectangle into it where possible, so
	 * adjacent lines of a paragraph reach the listener as one region. Callers must end with
	 * flushDirty, or the last pending rectangle is never reported.
	 */
	private class DirtyNotifier {
		
		/**
		 * Edges are stored as inclusive left/top and exclusive right/bottom; page index -1 means
		 * nothing is pending.
		 */
		private int fDirtyPageIndex = -1;
		private int fDirtyLeft = 0;
		private int fDirtyTop = 0;
		private int fDirtyRight = -1;
		private int fDirtyBottom = -1;
		
		public final void notifyDirty(int pageIndex, Rectangle dirtyRect) {
			notifyDirty(pageIndex, dirtyRect.x, dirtyRect.y, dirtyRect.x+dirtyRect.width, dirtyRect.y+dirtyRect.height);
		}
		
		public final void notifyDirty(int pageIndex, int left, int top, int right, int bottom) {
			// A merge needs a true horizontal overlap but also accepts vertically touching edges,
			// so a rectangle directly below the pending one can join it. Example: pending
			// (0,0)-(100,20) and new (0,20)-(100,40) have equal left and right edges and become
			// (0,0)-(100,40).
			if ( pageIndex == fDirtyPageIndex 
					&& !(left >= fDirtyRight || fDirtyLeft >= right)
					&& !(top > fDirtyBottom || fDirtyTop > bottom) ) {
				// There is some overlapping
				if ( left == fDirtyLeft && right == fDirtyRight ) {
					top = Math.min(fDirtyTop, top);
					bottom = Math.max(fDirtyBottom, bottom);
					fDirtyTop = top;
					fDirtyBottom = bottom;
					return;
				} else if ( left >= fDirtyLeft && right <= fDirtyRight 
						&& top >= fDirtyTop && bottom <= fDirtyBottom ) {
					// Rect is completely contained in the dirty rect
					return;
				} else if ( left <= fDirtyLeft && right >= fDirtyRight
						&& top <= fDirtyTop && bottom >= fDirtyBottom ) {
					// Dirty rect is completely contained in rect
					fDirtyLeft = left;
					fDirtyTop = top;
					fDirtyRight = right;
					fDirtyBottom = bottom;
					return;
				}
			}
		
			// The rects cannot be merged. Notify the current dirty rect and reset 
			// it to the new one
			flushDirty();
			
			fDirtyPageIndex = pageIndex;
			fDirtyLeft = left;
			fDirtyTop = top;
			fDirtyRight = right;
			fDirtyBottom = bottom;
		}
		
		public final void flushDirty() {
			if ( fDirtyPageIndex < 0 )
				return; // Nothing to do
			
			// Converts the exclusive right and bottom edges back into width and height.
			notifyAddDirtyRect(fDirtyPageIndex, fDirtyLeft, fDirtyTop, fDirtyRight-fDirtyLeft, fDirtyBottom-fDirtyTop);
			
			fDirtyPageIndex = -1;
		}
	}
	
	/**
	 * A paragraph's text length and line start offsets taken before relayout; they are compared
	 * with the paragraph's current values to decide which lines need repainting.
	 */
	private static class ParagraphLayoutChanges {
		
		private Paragraph fParagraph;
		private int fParagraphIndex;
		private int fOldTextLength;
		private int[] fOldLineOffsets;
		
		public ParagraphLayoutChanges(Paragraph paragraph, int paragraphIndex) {
			fParagraph = paragraph;
			fParagraphIndex = paragraphIndex;
			fOldTextLength = paragraph.getTextLength();
			fOldLineOffsets = paragraph.getLineOffsets();
		}
		
		public final int getParagraphIndex() {
			return fParagraphIndex;
		}
		
		/**
		 * A line counts as changed when its start or end offset moved. When both are unchanged,
		 * the result comes from doTextObjectsMatch, which is true when the line holds text
		 * objects, so such lines are repainted anyway.
		 */
		public final boolean hasLineChanged(int lineIndex) {
			if ( !doLineStartOffsetsMatch(lineIndex) ) // Line has been split
				return true;
			if ( !doLineStartOffsetsMatch(lineIndex+1) ) // Line has been split
				return true;
			return doTextObjectsMatch(lineIndex);
		}
		
		public final boolean hasLineChanged(int lineIndex, int firstInvalidCharIndex, int lastLineReverseOffset) {
			int oldCutTextLength = fOldTextLength - lastLineReverseOffset;
			int oldLineStart = getOldLineStartOffset(lineIndex);
			int oldLineEnd = getOldLineStartOffset(lineIndex+1);
			if ( oldLineStart < oldCutTextLength && oldLineEnd > firstInvalidCharIndex ) // Line has been split
				return true;
			int cutTextLength = fParagraph.getTextLength() - lastLineReverseOffset;
			int lineStart = fParagraph.getLineStartOffset(lineIndex);
			int lineEnd = fParagraph.getLineStartOffset(lineIndex+1);
			if ( lineStart < cutTextLength && lineEnd > firstInvalidCharIndex ) // Line has been split
				return true;
			if ( !doLineStartOffsetsMatch(lineIndex, firstInvalidCharIndex, cutTextLength) ) // Line has been split
				return true;
			if ( !doLineStartOffsetsMatch(lineIndex+1, firstInvalidCharIndex, cutTextLength) ) // Line has been split
				return true;
			return doTextObjectsMatch(lineIndex);
		}

		/**
		 * Old line start with fallbacks: no recorded offsets give 0, and an index past the
		 * recorded lines gives the old text length, which serves as the end of the last line.
		 */
		private int getOldLineStartOffset(int lineIndex) {
			if ( fOldLineOffsets == null )
				return 0;
			if ( lineIndex >= fOldLineOffsets.length )
				return fOldTextLength;
			return fOldLineOffsets[lineIndex];
		}
		
		private boolean doLineStartOffsetsMatch(int lineIndex) {
			return getOldLineStartOffset(lineIndex) == fParagraph.getLineStartOffset(lineIndex);
		}
		
		/**
		 * Offsets before the changed span are compared as they are; offsets after it are measured
		 * from the paragraph end, since an edit shifts all later text. Example: old length 50, new
		 * length 55, first invalid 10, old start 30 and new start 35 both give 20, so they match.
		 */
		private boolean doLineStartOffsetsMatch(int lineIndex, int firstInvalidCharIndex, int cutTextLength) {
			int oldLineStart = getOldLineStartOffset(lineIndex);
			int lineStart = fParagraph.getLineStartOffset(lineIndex);
			if ( oldLineStart > firstInvalidCharIndex ) {
				oldLineStart = fOldTextLength - oldLineStart;
				lineStart = fParagraph.getTextLength() - lineStart;
			}
			return oldLineStart == lineStart;
		}
		
		private boolean doTextObjectsMatch(int lineIndex) {
			return fParagraph.hasTextObjectsInLine(lineIndex);
		}
	}
	
	/**
	 * Records one relayout: the old page states from the first tracked page on, the edited
	 * paragraph and character range, and per-paragraph snapshots. finish compares the old states
	 * with the rebuilt ones and reports differences as dirty rectangles.
	 */
	private class LayoutChanges {
		
		private int fFirstPageIndex;
		private int fFirstInvalidParagraph;
		private int fFirstInvalidCharOffset;
		private int fLastInvalidParagraph;
		private int fLastInvalidCharReverseOffset;
		private List<PageLayoutState> fOldPageStates;
		private List<PageLayoutState> fNewPageStates;
		/**
		 * Keyed by identity; a null value marks a paragraph that was on a tracked page but has no
		 * recorded snapshot.
		 */
		private Map<Paragraph, ParagraphLayoutChanges> fParagraphChanges;
		/**
		 * A single notifier is shared by the whole diff, so rectangles from different areas of a
		 * page can merge.
		 */
		private DirtyNotifier fDirtyNotifier = new DirtyNotifier();
		
		public LayoutChanges(int firstPageIndex, 
				int firstInvalidParagraph, int firstInvalidCharOffset,
				int lastInvalidLineIndex, int lastInvalidLineReverseOffset, int paragraphCountDelta) {
			// Pages before the first visible one are not tracked
			fFirstPageIndex = Math.max(firstPageIndex, fLayoutCache.getFirstVisiblePageIndex());
			fFirstInvalidParagraph = firstInvalidParagraph;
			fFirstInvalidCharOffset = firstInvalidCharOffset;
			
			// Example: lastInvalidLineIndex 8 and paragraphCountDelta 2 give 8 - 2 - 1 = 5 as the
			// last edited paragraph.
			fLastInvalidParagraph = lastInvalidLineIndex - paragraphCountDelta - 1;
			fLastInvalidCharReverseOffset = lastInvalidLineReverseOffset;
			// When the edit starts and ends in the same paragraph and paragraphCountDelta is
			// positive, the reverse offset is cleared, so the span runs to the end of that
			// paragraph.
			if ( fFirstInvalidParagraph == fLastInvalidParagraph && paragraphCountDelta > 0 ) {
				fLastInvalidCharReverseOffset = 0;
			}
			
			// A copy of the current states; finish later compares it with the rebuilt states.
			fOldPageStates = fLayoutCache.getPageLayoutStates(fFirstPageIndex);
			fParagraphChanges = new IdentityHashMap<Paragraph, ParagraphLayoutChanges>();

			if ( !fOldPageStates.isEmpty() ) {
				// Registers every paragraph index from the first old page's first paragraph to the
				// last old page's last paragraph, so only paragraphs that were on tracked pages
				// can get snapshots.
				int firstOldParagraphIndex = fOldPageStates.get(0).getFirstParagraphIndex();
				int lastOldParagraphIndex = fOldPageStates.get(fOldPageStates.size()-1).getLastParagraphIndex();
				for ( int paragraphIndex=firstOldParagraphIndex; paragraphIndex<=lastOldParagraphIndex; ++paragraphIndex ) {
					Paragraph oldParagraph = getParagraph(paragraphIndex);
					// Register the paragraph; its changes are recorded in
					// prepareParagraphLayoutChanges()
					fParagraphChanges.put(oldParagraph, null);
				}
				
				// Header and footer paragraphs are registered without
				// recorded changes
				for ( PageLayoutState pageState : fOldPageStates ) {
					Page page = getPage(pageState.getPageIndex());
					addUnchangedParagraphs(page.getHeaderParagraphs());
					addUnchangedParagraphs(page.getFooterParagraphs());
				}
			}
		}
		
		public void finish() {
			// Current page states now reflect the new layout. Find out what changed
			fNewPageStates = fLayoutCache.getPageLayoutStates(fFirstPageIndex);
			notifyDirty();
		}

		public final int getFirstPageIndex() {
			return fFirstPageIndex;
		}
		
		/**
		 * Creates the snapshot on the first call for a registered paragraph and returns the same
		 * snapshot on later calls, so the earliest state is kept. Unregistered paragraphs get null
		 * and are not tracked.
		 */
		public ParagraphLayoutChanges prepareParagraphLayoutChanges(Paragraph paragraph, int paragraphIndex) {
			if ( !fParagraphChanges.containsKey(paragraph) )
				return null; // No change recording/reporting necessary
			
			ParagraphLayoutChanges changes = fParagraphChanges.get(paragraph);
			if ( changes == null ) {
				changes = new ParagraphLayoutChanges(paragraph, paragraphIndex);
				fParagraphChanges.put(paragraph, changes);
			}
			return changes;
		}

		private void addUnchangedParagraphs(List<? extends Paragraph> paragraphs) {
			if ( paragraphs == null )
				return; // Nothing to do
			for ( Paragraph paragraph : paragraphs ) {
				fParagraphChanges.put(paragraph, null);
			}
		}
		
		/**
		 * Walks the two page lists, both ordered by page index. Pages present in both are compared
		 * in detail, and pages in only one list are repainted whole. When the loop ends, at most
		 * one list has pages left, and those are repainted whole as well.
		 */
		private void notifyDirty() {
			
			int oldPageCount = fOldPageStates.size();
			int newPageCount = fNewPageStates.size();
			
			int oldPageIndex = 0;
			int newPageIndex = 0;
			while ( oldPageIndex < oldPageCount && newPageIndex < newPageCount ) {
				
				PageLayoutState oldPage = fOldPageStates.get(oldPageIndex);
				PageLayoutState newPage = fNewPageStates.get(newPageIndex);
				
				int oldIndex = oldPage.getPageIndex();
				int newIndex = newPage.getPageIndex();
				
				if ( oldIndex == newIndex ) {
					notifyDirty(oldPage, newPage);
					
					++oldPageIndex;
					++newPageIndex;
				} else if ( oldIndex < newIndex ) {
					notifyDirty(oldPage);
					++oldPageIndex;
				} else {
					notifyDirty(newPage);
					++newPageIndex;
				}
			}
			
			if ( oldPageIndex < oldPageCount ) {
				notifyDirty(fOldPageStates.subList(oldPageIndex, oldPageCount));
			} else if ( newPageIndex < newPageCount ) {
				notifyDirty(fNewPageStates.subList(newPageIndex, newPageCount));
			}
			
			// The last pending merged rectangle is only sent here.
			fDirtyNotifier.flushDirty();
		}

		/**
		 * When a page's mapped inner bounds differ, both its old and new extents are repainted
		 * completely; otherwise its five areas are compared one by one.
		 */
		private void notifyDirty(PageLayoutState oldPage, PageLayoutState newPage) {
			int pageIndex = oldPage.getPageIndex();
			
			CoordinateMapper mapper = fLayoutCache.getContentToImageMapper();
			Rectangle oldBounds = mapper.map(oldPage.getInnerBounds(), RoundingMode.OUTER);
			Rectangle newBounds = mapper.map(newPage.getInnerBounds(), RoundingMode.OUTER);
			
			if ( !oldBounds.equals(newBounds) ) {
				// Simply redraw both regions
				fDirtyNotifier.notifyDirty(pageIndex, oldBounds);
				fDirtyNotifier.notifyDirty(pageIndex, newBounds);
				return;
			}
			
			notifyDirty(pageIndex, oldPage.getBodyParagraphs(), 	newPage.getBodyParagraphs());
			notifyDirty(pageIndex, oldPage.getHeaderParagraphs(), 	newPage.getHeaderParagraphs());
			notifyDirty(pageIndex, oldPage.getFooterParagraphs(), 	newPage.getFooterParagraphs());
			notifyDirty(pageIndex, oldPage.getLeadingBodyParagraphs(), newPage.getLeadingBodyParagraphs());
			notifyDirty(pageIndex, oldPage.getTrailingBodyParagraphs(), newPage.getTrailingBodyParagraphs());
		}

		/**
		 * Areas with equal bounds are compared paragraph by paragraph, pairing paragraphs by the
		 * top of their rendering bounds; the one with the smaller top has no partner and is
		 * repainted. Example: old tops 0, 20, 40 and new tops 0, 30, 40: the two 0s pair, old 20
		 * is repainted, then new 30, then the two 40s pair.
		 */
		private void notifyDirty(int pageIndex, ParagraphsLayoutState oldParagraphs, ParagraphsLayoutState newParagraphs) {
			if ( !oldParagraphs.getRenderingBounds().equals(newParagraphs.getRenderingBounds()) ) {
				// Simply redraw both regions
				fDirtyNotifier.notifyDirty(pageIndex, oldParagraphs.getRenderingBounds());
				fDirtyNotifier.notifyDirty(pageIndex, newParagraphs.getRenderingBounds());
				return;
			}
			
			int oldParIndex = 0;
			int newParIndex = 0;
			
			int oldParagraphCount = oldParagraphs.getParagraphCount();
			int newParagraphCount = newParagraphs.getParagraphCount();
			
			int commonParagraphCount = Math.min(oldParagraphCount, newParagraphCount);
			
			// Both indices stay below the common count; paragraphs left over in either list are
			// repainted by the loops below.
			while ( oldParIndex < commonParagraphCount && newParIndex < commonParagraphCount ) {
				
				ParagraphLayoutState oldPar = oldParagraphs.getParagraphState(oldParIndex);
				ParagraphLayoutState newPar = newParagraphs.getParagraphState(newParIndex);
				
				Rectangle oldBounds = oldPar.getRenderingBounds();
				Rectangle newBounds = newPar.getRenderingBounds();
				
				if ( oldBounds.y == newBounds.y ) {
					notifyDirty(pageIndex, oldPar, newPar);
					
					++oldParIndex;
					++newParIndex;
				} else if ( oldBounds.y < newBounds.y ) {
					fDirtyNotifier.notifyDirty(pageIndex, oldBounds);
					++oldParIndex;
				} else {
					fDirtyNotifier.notifyDirty(pageIndex, newBounds);
					++newParIndex;
				}
			}
			
			while ( oldParIndex < oldParagraphCount ) {
				Rectangle oldBounds = oldParagraphs.getParagraphState(oldParIndex).getRenderingBounds();
				fDirtyNotifier.notifyDirty(pageIndex, oldBounds);
				++oldParIndex;
			}

			while ( newParIndex < newParagraphCount ) {
				Rectangle newBounds = newParagraphs.getParagraphState(newParIndex).getRenderingBounds();
				fDirtyNotifier.notifyDirty(pageIndex, newBounds);
				++newParIndex;
			}
		}

		private void notifyDirty(List<PageLayoutState> pages) {
			for ( PageLayoutState page : pages )
				notifyDirty(page);
		}

		private void notifyDirty(PageLayoutState page) {
			Rectangle dirtyRect = fLayoutCache.getContentToImageMapper().map(page.getInnerBounds(), RoundingMode.OUTER);
			fDirtyNotifier.notifyDirty(page.getPageIndex(), dirtyRect);
		}
		
		/**
		 * Repaints the full old and new paragraph bounds whenever the line-by-line comparison
		 * cannot account for every change.
		 */
		private void notifyDirty(int pageIndex, ParagraphLayoutState oldPar, ParagraphLayoutState newPar) {
			
			if ( notifyDirtyInternal(pageIndex, oldPar, newPar) )
				return; // All changes could be detected

			// The paragraph styles may have changed. Simply repaint the old and new
			// paragraph bounds
			fDirtyNotifier.notifyDirty(pageIndex, oldPar.getRenderingBounds());
			fDirtyNotifier.notifyDirty(pageIndex, newPar.getRenderingBounds());
		}

		/**
		 * Returns true when the changes were reported line by line or none needed reporting, and
		 * false when the caller must repaint both whole paragraphs. It returns false for a
		 * different paragraph object, different bounds, a different range of lines on the page, or
		 * a paragraph lying entirely inside the edited range.
		 */
		private boolean notifyDirtyInternal(int pageIndex, ParagraphLayoutState oldPar, ParagraphLayoutState newPar) {
			Paragraph paragraph = oldPar.getParagraph();
			if ( paragraph != newPar.getParagraph() )
				// There is no way to say what has changed -> simply redraw both areas
				return false;
			
			Rectangle oldBounds = oldPar.getRenderingBounds();
			Rectangle newBounds = newPar.getRenderingBounds();
			
			if ( !oldBounds.equals(newBounds) )
				// There is no way to say what has changed -> simply redraw both areas
				return false;
			
			// No snapshot means updateParagraph never recorded this paragraph, so equal bounds
			// leave nothing to repaint.
			ParagraphLayoutChanges changes = fParagraphChanges.get(paragraph);
			if ( changes == null ) // Not interested here
				return true;
			
			int oldFirstInvalidLine = oldPar.getFirstLineIndex();
			int newFirstInvalidLine = newPar.getFirstLineIndex();
			if ( oldFirstInvalidLine != newFirstInvalidLine ) // Something has changed
				return false;
			
			int oldLastInvalidLine = oldPar.getLastLineIndex();
			int newLastInvalidLine = newPar.getLastLineIndex();
			if ( oldLastInvalidLine != newLastInvalidLine ) // Something has changed
				return false;
			
			int paragraphIndex = changes.getParagraphIndex();

			// Inside the range means: after the first edited paragraph, or that paragraph itself
			// when the edit starts at offset 0; and before the last edited paragraph, or that
			// paragraph when the edit reaches its end and the paragraph is not empty.
			if ( 	// It is a paragraph lying entirely within the changed range
					( 
							( paragraphIndex > fFirstInvalidParagraph 
									|| ( paragraphIndex == fFirstInvalidParagraph && fFirstInvalidCharOffset == 0 )
							)
					&&
							( paragraphIndex < fLastInvalidParagraph
									|| ( paragraphIndex == fLastInvalidParagraph && fLastInvalidCharReverseOffset == 0 && paragraph.getTextLength() > 0 )
							)
				) ) {
				// The lines cannot be compared -> redraw both areas
				return false;
			}

			// Updated paragraphs that are neither the first nor the last edited one check each
			// line's bounds and its start and end offsets.
			if ( paragraphIndex != fFirstInvalidParagraph && paragraphIndex != fLastInvalidParagraph ) {
			  // The paragraph lies outside the changed range; compare the lines one by one
			  int startLine = newFirstInvalidLine;
			  int lastLine = newLastInvalidLine;
			  
			  for ( int lineIndex=startLine; lineIndex<=lastLine; ++lineIndex ) {
				  Rectangle oldLineBounds = oldPar.getLineRenderingBounds(lineIndex);
				  Rectangle newLineBounds = newPar.getLineRenderingBounds(lineIndex);
				  if ( !oldLineBounds.equals(newLineBounds) || changes.hasLineChanged(lineIndex) ) {
					  // Something has changed -> redraw
					  fDirtyNotifier.notifyDirty(pageIndex, oldLineBounds);
					  fDirtyNotifier.notifyDirty(pageIndex, newLineBounds);
				  }
			  }
			} else {
				// The paragraph borders the changed range. Compare the lines
				// taking the changed character range into account
				int invalidFirstCharOffset = 0;
				int invalidLastReverseCharOffset = 0;
				if ( paragraphIndex == fFirstInvalidParagraph ) {
					invalidFirstCharOffset = fFirstInvalidCharOffset;
				} 
				if ( paragraphIndex == fLastInvalidParagraph ) {
					invalidLastReverseCharOffset = fLastInvalidCharReverseOffset;
				}
				
				for ( int lineIndex=newFirstInvalidLine; lineIndex<=newLastInvalidLine; ++lineIndex ) {
					
					Rectangle oldLineBounds = oldPar.getLineRenderingBounds(lineIndex);
					Rectangle newLineBounds = newPar.getLineRenderingBounds(lineIndex);
					if ( !oldLineBounds.equals(newLineBounds) 
							|| changes.hasLineChanged(lineIndex, invalidFirstCharOffset, invalidLastReverseCharOffset) ) {
						// The line has changed -> redraw both areas
						fDirtyNotifier.notifyDirty(pageIndex, oldLineBounds);
						fDirtyNotifier.notifyDirty(pageIndex, newLineBounds);
					}
				}
			}

			return true; // All changes could be detected
		}
	}
	
	/**
	 * Where one paragraph, or its part on one page, lands: its origin in content coordinates, plus
	 * integer image bounds for the whole part and for each line. Line bounds are stored starting
	 * from the first line on the page, so getLineRenderingBounds subtracts that index.
	 */
	private static class ParagraphLayoutState {
		
		private Paragraph fParagraph;
		private int fFirstLineIndex;
		private double fLeft;
		private double fTop;
		private Rectangle fRenderingBounds;
		private Rectangle[] fLineRenderingBounds;
		
		public ParagraphLayoutState(Paragraph paragraph, int firstLine, double left, double top, Rectangle renderingBounds, Rectangle[] lineRenderingBounds) {
			fParagraph = paragraph;
			fFirstLineIndex = firstLine;
			fLeft = left;
			fTop = top;
			fRenderingBounds = renderingBounds;
			fLineRenderingBounds = lineRenderingBounds;
		}
		
		public final Paragraph getParagraph() { return fParagraph; }
		
		public final double getLeft() { return fLeft; }
		public final double getTop() { return fTop; }
		public final int getFirstLineIndex() { return fFirstLineIndex; }
		public final int getLastLineIndex() { return fFirstLineIndex + fLineRenderingBounds.length - 1; }
		public final Rectangle getRenderingBounds() { return fRenderingBounds; }
		public final Rectangle getRenderingBounds(Point pageOffset) { return moveBy(fRenderingBounds, pageOffset); }
		
		public final Rectangle getLineRenderingBounds(int lineIndex) { return fLineRenderingBounds[lineIndex - fFirstLineIndex]; }
	}
	
	/**
	 * The paragraph states of one page area, with the content index of the first paragraph and the
	 * union of their bounds, which also encloses the area itself.
	 */
	private static class ParagraphsLayoutState {
		
		private ParagraphLayoutState[] fParagraphStates;
		private int fFirstParagraphIndex;
		private Rectangle fRenderingBounds;
		
		public ParagraphsLayoutState(ParagraphLayoutState[] paragraphs, int firstParagraphIndex, Rectangle renderingBounds) {
			fParagraphStates = paragraphs;
			fFirstParagraphIndex = firstParagraphIndex;
			fRenderingBounds = renderingBounds;
		}

		public int getParagraphCount() {
			return fParagraphStates.length;
		}
		
		public final int getFirstParagraphIndex() { return fFirstParagraphIndex; }
		
		public final ParagraphLayoutState getParagraphState(int paragraphIndexInState) { return fParagraphStates[paragraphIndexInState]; }
		
		public final Rectangle getRenderingBounds() { return fRenderingBounds; }
		public final Rectangle getRenderingBounds(Point offset) { return moveBy(fRenderingBounds, offset); }
	}
	
	/**
	 * Layout snapshot of one page: its index and the five paragraph areas, each with its image
	 * bounds.
	 */
	private static class PageLayoutState extends PageMetrics {
		
		private int fPageIndex;
		private ParagraphsLayoutState fBodyParagraphs;
		private ParagraphsLayoutState fHeaderParagraphs;
		private ParagraphsLayoutState fFooterParagraphs;
		private ParagraphsLayoutState fLeadingBodyParagraphs;
		private ParagraphsLayoutState fTrailingBodyParagraphs;
		
		public PageLayoutState(Page page, 
				ParagraphsLayoutState bodyParagraphs, ParagraphsLayoutState headerParagraphs, 
				ParagraphsLayoutState footerParagraphs, ParagraphsLayoutState leadingBodyParagraphs, 
				ParagraphsLayoutState trailingBodyParagraphs) {
			super(page);
			fPageIndex = page.getIndex();
			fBodyParagraphs = bodyParagraphs;
			fHeaderParagraphs = headerParagraphs;
			fFooterParagraphs = footerParagraphs;
			fLeadingBodyParagraphs = leadingBodyParagraphs;
			fTrailingBodyParagraphs = trailingBodyParagraphs;
		}
		
		public final int getPageIndex() { return fPageIndex; }
		
		public final ParagraphsLayoutState getBodyParagraphs() { return fBodyParagraphs; }
		public final ParagraphsLayoutState getHeaderParagraphs() { return fHeaderParagraphs; }
		public final ParagraphsLayoutState getFooterParagraphs() { return fFooterParagraphs; }
		public final ParagraphsLayoutState getLeadingBodyParagraphs() { return fLeadingBodyParagraphs; }
		public final ParagraphsLayoutState getTrailingBodyParagraphs() { return fTrailingBodyParagraphs; }
	}
	
	/**
	 * Cache for scaled text layouts (visible pages only). 
	 */
	private class TextLayoutCache {

		/**
		 * The visible range starts empty (0 to -1).
		 */
		protected int fFirstVisiblePageIndex;
		protected int fLastVisiblePageIndex;
		
		/**
		 * Keyed by identity on the Paragraph, BorderParagraph or TextObject the layout was built
		 * for, so distinct objects never share a layout.
		 */
		private Map<Object, CachedTextLayout> fCachedTextLayouts;
		
		public TextLayoutCache() {
			fFirstVisiblePageIndex = 0;
			fLastVisiblePageIndex = -1;
			fCachedTextLayouts = new IdentityHashMap<Object, CachedTextLayout>();
		}
		
		public int getFirstVisiblePageIndex() {
			return fFirstVisiblePageIndex;
		}
		
		/**
		 * Restricts the cached text layouts to the visible pages. Cached layouts
		 * that are no longer used on any of the visible pages are disposed.
		 */
		public void setVisiblePageRange(int firstPageIndex, int lastPageIndex) {
			// Only a range that drops pages at either end needs pruning; a range that grows keeps
			// every layout. Example: old 2..5, new 4..7: a layout used on pages 2..3 is cut to
			// 4..3, which is empty, so it is disposed, while one used on 3..5 becomes 4..5 and
			// stays.
			if ( firstPageIndex > fFirstVisiblePageIndex || lastPageIndex < fLastVisiblePageIndex ) {
				// The new visible page range does not fully contain the old one -> 
				// text layouts may be outside of the new visible page range and have
				// to be invalidated
				Iterator<Map.Entry<Object, CachedTextLayout>> iterator = fCachedTextLayouts.entrySet().iterator();
				while ( iterator.hasNext() ) {
					Map.Entry<Object, CachedTextLayout> entry = iterator.next();
					CachedTextLayout cachedLayout = entry.getValue();
					if ( !cachedLayout.restrictToPageRange(firstPageIndex, lastPageIndex) ) {
						// Removed through the iterator, so the map can be changed while it is
						// being walked.
						iterator.remove();
						cachedLayout.dispose();
					}
				}
			}
			fFirstVisiblePageIndex = firstPageIndex;
			fLastVisiblePageIndex = lastPageIndex;
		}

		public void invalidate() {
			for ( CachedTextLayout layout: fCachedTextLayouts.values() )
				layout.dispose();
			fCachedTextLayouts.clear();
		}

		/**
		 * Unknown keys are ignored.
		 */
		public void disposeScaledTextLayout(Object key) {
			CachedTextLayout removedLayout = fCachedTextLayouts.remove(key);
			if ( removedLayout != null )
				removedLayout.dispose();
		}
		
		/**
		 * For content paragraphs, the renderer's unscaled layout is copied into a scaled one and
		 * then disposed, since only the copy is cached. Style filters run again on every request
		 * until a run reports no delayed redraw.
		 */
		public ParagraphTextLayout getScaledTextLayout(int pageIndex, int paragraphIndex) {
			Paragraph paragraph = getParagraph(paragraphIndex);
			CachedTextLayout cachedLayout = getCachedTextLayout(pageIndex, paragraph);
			if ( cachedLayout == null ) {
				ParagraphTextLayout textLayout = fRenderer.getTextLayout(paragraphIndex);
				cachedLayout = createCachedTextLayout(pageIndex, paragraph, textLayout);
				fRenderer.disposeTextLayout(textLayout);
			}
			if ( !cachedLayout.textStyleFiltersApplied ) {
				TextStyleFilterEvent event = new TextStyleFilterEvent(paragraphIndex, cachedLayout);
				fRenderer.filterTextStyles(event);
				cachedLayout.textStyleFiltersApplied = !event.delayedRedraw;
			}
			return cachedLayout.getTextLayout();
		}
		
		/**
		 * Border paragraph and text object layouts belong to those objects and are not disposed
		 * here; only the scaled copy is cached.
		 */
		public ParagraphTextLayout getScaledTextLayout(int pageIndex, BorderParagraph paragraph) {
			CachedTextLayout cachedLayout = getCachedTextLayout(pageIndex, paragraph);
			if ( cachedLayout == null ) {
				ParagraphTextLayout textLayout = paragraph.getTextLayout();
				cachedLayout = createCachedTextLayout(pageIndex, paragraph, textLayout);
			}
			return cachedLayout.getTextLayout();
		}
		
		public ParagraphTextLayout getScaledTextLayout(int pageIndex, TextObject textObject) {
			CachedTextLayout cachedLayout = getCachedTextLayout(pageIndex, textObject);
			if ( cachedLayout == null ) {
				ParagraphTextLayout textLayout = textObject.getTextLayout();
				cachedLayout = createCachedTextLayout(pageIndex, textObject, textLayout);
			}
			return cachedLayout.getTextLayout();
		}
		
		/**
		 * Chooses the cache key by paragraph type: border paragraphs by object, other paragraphs
		 * by content index.
		 */
		public ParagraphTextLayout getScaledTextLayout(int pageIndex, int paragraphIndex, Paragraph paragraph) {
			if ( paragraph instanceof BorderParagraph )
				return getScaledTextLayout(pageIndex, (BorderParagraph)paragraph);
			else
				return getScaledTextLayout(pageIndex, paragraphIndex);
		}
		
		/**
		 * Each hit widens the layout's page range to include the requesting page, which keeps the
		 * layout alive through later setVisiblePageRange calls.
		 */
		private CachedTextLayout getCachedTextLayout(int pageIndex, Object key) {
			CachedTextLayout cachedLayout = fCachedTextLayouts.get(key);
			if ( cachedLayout != null ) {
				cachedLayout.addPageIndex(pageIndex);
			}
			return cachedLayout;
		}

		/**
		 * The scaled copy uses the scale of the text renderer's mapper and adds HINTING to the
		 * original flags; the new entry's page range holds only the requesting page.
		 */
		private CachedTextLayout createCachedTextLayout(int pageIndex, Object key, ParagraphTextLayout textLayout) {
			CoordinateMapper contentToImageMapper = fRenderer.getContentToImageMapper();
			// This is scaled
			ParagraphTextLayout scaledTextLayout = new ParagraphTextLayout(textLayout, 
					contentToImageMapper.getScaleX(), contentToImageMapper.getScaleY(),
					textLayout.getFlags() | TextLayout.HINTING );
			CachedTextLayout cachedLayout = new CachedTextLayout(scaledTextLayout, pageIndex);
			fCachedTextLayouts.put(key, cachedLayout);
			return cachedLayout;
		}
	}
	
	/**
	 * Cache for all layout data.
	 */
	private class LayoutCache extends TextLayoutCache {

		/**
		 * Ordered by page index with no gaps, so a page's state sits at its page index minus the
		 * first state's page index; getPageLayoutStates and updatePageLayoutStates rely on this.
		 */
		private List<PageLayoutState> fPageLayoutStates;
		/**
		 * The scale of all cached rectangles; setImageScale is where it changes.
		 */
		private CoordinateMapper fContentToImageMapper;
		
		private LayoutCache() {
			fPageLayoutStates = new ArrayList<PageLayoutState>();
			fContentToImageMapper= new CoordinateMapper();
		}
		
		public final CoordinateMapper getContentToImageMapper() {
			return fContentToImageMapper;
		}
		
		@Override
		public void setVisiblePageRange(int firstPageIndex, int lastPageIndex) {
			super.setVisiblePageRange(firstPageIndex, lastPageIndex);
		}
		
		@Override
		public void invalidate() {
			fPageLayoutStates.clear();
			super.invalidate();
		}
		
		public void setImageScale(double scaleX, double scaleY) {
			// Equal scales keep everything; any change invalidates all states and layouts, and the
			// next validation rebuilds the states.
			if ( scaleX == fContentToImageMapper.getScaleX()
					&& scaleY == fContentToImageMapper.getScaleY() )
				return; // No change
			fContentToImageMapper.setScale(scaleX, scaleY);
			invalidate(); // The text layouts have to be recomputed at another scale factor
		}

		
		public final void updatePageLayoutStates() {
			// An empty update range (0 to 0) reuses the existing states, and only pages not yet
			// covered get new ones.
			updatePageLayoutStates(0, 0);
		}
		
		/**
		 * Rebuilds the list for the visible pages, up to the last existing page. A page is created
		 * anew when it lies in [updateStartIndex, updateEndIndex) or outside the old states;
		 * otherwise its old state is reused. Example: old pages 3..5, visible 2..6 and update
		 * range 4..5: pages 2, 4 and 6 are created, while 3 and 5 are reused.
		 */
		public void updatePageLayoutStates(int updateStartIndex, int updateEndIndex) {
			int lastValidPageIndex = Math.min(getPages().size()-1, fLastVisiblePageIndex);
			
			List<PageLayoutState> newPageStates = new ArrayList<PageLayoutState>();
			// With no old states, the start lies past the last page, so every page counts as
			// outside and is created.
			int oldPageIndexStart = fPageLayoutStates.isEmpty() ? lastValidPageIndex+1 : fPageLayoutStates.get(0).getPageIndex();
			int oldPageIndexEnd = oldPageIndexStart + fPageLayoutStates.size();
			for ( int pageIndex=fFirstVisiblePageIndex; pageIndex<=lastValidPageIndex; ++pageIndex ) {
				
				if ( (pageIndex >= updateStartIndex && pageIndex < updateEndIndex) // Page needs update
						|| pageIndex < oldPageIndexStart || pageIndex >= oldPageIndexEnd )
					newPageStates.add(createPageLayoutState(pageIndex));
				else
					newPageStates.add(fPageLayoutStates.get(pageIndex - oldPageIndexStart));
			}
			fPageLayoutStates = newPageStates;
		}
		
		/**
		 * Returns the states from fromPageIndex, raised to the first visible page and the first
		 * stored page, through the last stored page; the list is empty when nothing remains.
		 */
		public List<PageLayoutState> getPageLayoutStates(int fromPageIndex) {
			if ( fPageLayoutStates.isEmpty() )
				return Collections.emptyList();
			
			int firstPageIndex = fPageLayoutStates.get(0).getPageIndex();
			int lastPageIndex = firstPageIndex + fPageLayoutStates.size() - 1;
			fromPageIndex = Math.max(fromPageIndex, fFirstVisiblePageIndex);
			fromPageIndex = Math.max(fromPageIndex, firstPageIndex);
			if ( fromPageIndex > lastPageIndex )
				return Collections.emptyList();
			
			List<PageLayoutState> states = fPageLayoutStates.subList(fromPageIndex - firstPageIndex, lastPageIndex - firstPageIndex + 1);
			// Copied to avoid accidental modifications from outside
			return new ArrayList<PageLayoutState>(states);
		}
		
		/**
		 * Linear search; returns null when the page has no stored state.
		 */
		public PageLayoutState getPageLayoutState(int pageIndex) {
			for ( PageLayoutState state : fPageLayoutStates )
				if ( state.getPageIndex() == pageIndex )
					return state;
			return null;
		}

		/**
		 * Marks a character range of the content dirty using the cached states. Offsets are
		 * clamped to 0..charCount, and an empty or reversed range, or no page states, does
		 * nothing. Each end becomes a content paragraph plus the wrapped line inside it.
		 */
		public void markRangeDirty(int fromOffset, int toOffset) {
			int charCount = fContent.getCharCount();
			fromOffset = Math.max(Math.min(fromOffset, charCount), 0); // To be sure
			toOffset = Math.max(Math.min(toOffset, charCount), 0); // To be sure
			if ( fromOffset >= toOffset || fPageLayoutStates.isEmpty() )
				// Empty or reversed range
				return;

			// The content line index is used as the paragraph index, since getParagraph is called
			// with it.
			int lineIndex1 = fContent.getLineAtOffset(fromOffset);
			int lineCharIndex1 = fromOffset - fContent.getOffsetAtLine(lineIndex1);
			Paragraph paragraph1 = getParagraph(lineIndex1);
			int paragraphIndex1 = paragraph1.lineIndexAtOffset(lineCharIndex1);
			ParagraphLineIndex start = new ParagraphLineIndex(lineIndex1, paragraphIndex1);

			int lineIndex2 = fContent.getLineAtOffset(toOffset);
			int lineCharIndex2 = toOffset - fContent.getOffsetAtLine(lineIndex2);
			Paragraph paragraph2 = getParagraph(lineIndex2);
			int paragraphIndex2 = paragraph2.lineIndexAtOffset(lineCharIndex2);
			ParagraphLineIndex end = new ParagraphLineIndex(lineIndex2, paragraphIndex2);

			DirtyNotifier dirtyNotifier = new DirtyNotifier();
			for ( PageLayoutState pageState : fPageLayoutStates ) {
				markRangeDirty(pageState, start, lineCharIndex1, end, lineCharIndex2, dirtyNotifier);
			}
			dirtyNotifier.flushDirty();
		}
		
		/**
		 * Skips pages that end at or before the range start or begin after its end, then limits
		 * the loop to body paragraphs that are both in the range and on the page.
		 */
		private void markRangeDirty(PageLayoutState pageState, ParagraphLineIndex start, int startCharOffset, 
				ParagraphLineIndex end, int endCharOffset, DirtyNotifier dirtyNotifier) {
			
			ParagraphLineIndex pageFirstLine = pageState.getFirstParagraphLineIndex();
			ParagraphLineIndex pageEndLine = pageState.getEndParagraphLineIndex();
			
			if ( pageFirstLine.compareTo(end) > 0 || pageEndLine.compareTo(start) <= 0 )
				return; // Page end before change range, or page start after change range
				
			int pageFirstPar = pageState.getFirstParagraphIndex();
			int pageLastPar = pageState.getLastParagraphIndex();

			int firstParagraphIndex = Math.max(start.getParagraph(), pageFirstPar);
			int endParagraphIndex = Math.min(end.getParagraph(), pageLastPar);
			
			ParagraphsLayoutState bodyParagraphs = pageState.getBodyParagraphs();
			
			for ( int paragraphIndex = firstParagraphIndex; paragraphIndex <= endParagraphIndex; ++paragraphIndex ) {
				
				ParagraphLayoutState paragraph = bodyParagraphs.getParagraphState(paragraphIndex - pageFirstPar);
				markRangeDirty(paragraph, pageState.getPageIndex(), paragraphIndex, start, startCharOffset, end, endCharOffset, dirtyNotifier);
			}
		}

		/**
		 * When the range covers the paragraph's part on this page exactly from edge to edge, the
		 * whole part is repainted; otherwise each affected line is. notifyEntire turns false as
		 * soon as the range starts or ends inside the part rather than at its edge.
		 */
		private void markRangeDirty(ParagraphLayoutState paragraph, int pageIndex, int paragraphIndex, ParagraphLineIndex start, int startCharOffset, 
				ParagraphLineIndex end, int endCharOffset, DirtyNotifier dirtyNotifier) {
			
			Paragraph paragraphLayout = paragraph.getParagraph();
			
			boolean notifyEntire = true;
			
			int pageStartLine = paragraph.getFirstLineIndex();
			int pageStartOffset = paragraphLayout.getLineStartOffset(pageStartLine);
			if ( paragraphIndex == start.getParagraph() && pageStartLine <= start.getLine() ) {
				notifyEntire &= (pageStartOffset == startCharOffset);
				pageStartLine = start.getLine();
				pageStartOffset = startCharOffset;
			}
			
			int pageEndLine = paragraph.getLastLineIndex();
			int pageEndOffset = paragraphLayout.getLineStartOffset(pageEndLine + 1);
			if ( paragraphIndex == end.getParagraph() && pageEndLine >= end.getLine() ) {
				notifyEntire &= (pageEndOffset == endCharOffset);
				pageEndLine = end.getLine();
				pageEndOffset = endCharOffset;
			}
			
			if ( notifyEntire ) {
				// The range covers whole lines of the paragraph part on this
				// page -> Simply repaint the entire paragraph part
				dirtyNotifier.notifyDirty(pageIndex, paragraph.getRenderingBounds());
				return;
			}
			
			for ( int lineIndex=pageStartLine; lineIndex<=pageEndLine; ++lineIndex ) {
				notifyEntire = true;
				
				// Only the first and last line of the range can be partial; the lines between them
				// are repainted whole.
				if ( lineIndex == pageStartLine || lineIndex == pageEndLine ) {
					
					int lineStart = paragraphLayout.getLineStartOffset(lineIndex);
					if ( lineIndex == pageStartLine ) {
						notifyEntire &= (lineStart == pageStartOffset);
						lineStart = pageStartOffset;
					}
					int lineEnd = paragraphLayout.getLineStartOffset(lineIndex+1);
					int rangeEnd = lineEnd;
					if ( lineIndex == pageEndLine ) {
						notifyEntire &= (rangeEnd == pageEndOffset);
						rangeEnd = pageEndOffset;
					}
					
					Rectangle lineRect = paragraph.getLineRenderingBounds(lineIndex);
					
					if ( notifyEntire ) {
						// The range covers the whole line -> Simply repaint
						// the entire line
						dirtyNotifier.notifyDirty(pageIndex, lineRect);
					} else {
						// For a partial line, the bounds of the covered characters come from the
						// scaled text layout, placed at the paragraph origin in image coordinates.
						TextLayout textLayout = getScaledTextLayout(pageIndex, paragraphIndex);
						double lineLeft = paragraph.getLeft();
						double lineTop = paragraph.getTop();
						Point2D.Double paragraphRenderPoint = fContentToImageMapper.map(lineLeft, lineTop);
						Rectangle rect;
						if ( lineStart < rangeEnd ) {
							rect = textLayout.getRenderingBounds(lineStart, rangeEnd, paragraphRenderPoint.x, paragraphRenderPoint.y);
						} else if ( rangeEnd == lineEnd ) {
							// Just repaint the empty range at the end of the line. There should be a line feed, hence
							// the style is not a big problem.
							Rectangle2D.Double rect2D = textLayout.getBounds(rangeEnd-1, rangeEnd-1); 
							// A zero-width rectangle at the right edge of the character before
							// rangeEnd, spanning the line's height; it is widened below to the
							// line's right edge.
							rect = new Rectangle(lineRect.x, lineRect.y, lineRect.width, lineRect.height);
							rect.x = (int)Math.floor(rect2D.x + rect2D.width);
							rect.width = 0;
						} else {
							// Empty range that does not reach the line end -> nothing to repaint
							continue;
						}
						// Ranges that reach the line end are widened to the right edge of the line
						// bounds, which include any object bounds.
						if ( rangeEnd == lineEnd )
							rect.width = Math.max(rect.width, lineRect.x + lineRect.width - rect.x); // Include the object rendering bounds
						dirtyNotifier.notifyDirty(pageIndex, rect);
					}
				} else {
					dirtyNotifier.notifyDirty(pageIndex, paragraph.getLineRenderingBounds(lineIndex));
				}
			}
		}
		
		private PageLayoutState createPageLayoutState(int pageIndex) {
			Page page = getPage(pageIndex);
			ParagraphsLayoutState bodyParagraphs = createParagraphsLayoutState(getParagraphs().subList(
						page.getFirstParagraphIndex(), page.getEndParagraphIndex()), pageIndex, 
						page.getFirstParagraphIndex(), page.getFirstParagraphLine(), page.getLastParagraphLine(), page.getBodyBounds());
			ParagraphsLayoutState headerParagraphs = createParagraphsLayoutState(page.getHeaderParagraphs(), pageIndex, 
					0, 0, -1, page.getHeaderBounds());
			ParagraphsLayoutState footerParagraphs = createParagraphsLayoutState(page.getFooterParagraphs(), pageIndex, 
					0, 0, -1, page.getFooterBounds());
			ParagraphsLayoutState leadingBodyParagraphs = createParagraphsLayoutState(page.getLeadingParagraphs(), pageIndex, 
					0, 0, -1, page.getLeadingBounds());
			ParagraphsLayoutState trailingBodyParagraphs = createParagraphsLayoutState(page.getTrailingParagraphs(), pageIndex, 
					0, 0, -1, page.getTrailingBounds());
			return new PageLayoutState(page, bodyParagraphs, headerParagraphs, footerParagraphs, leadingBodyParagraphs, trailingBodyParagraphs);
		}
		

		/**
		 * Lays the paragraphs out top to bottom from bounds.y, advancing by each paragraph's
		 * height plus spacing. The union of their bounds starts from the area's own bounds mapped
		 * outward (floor for left and top, ceil for right and bottom), so it encloses the area
		 * even when the area is empty.
		 */
		private ParagraphsLayoutState createParagraphsLayoutState(List<? extends Paragraph> paragraphs, int pageIndex, 
				int firstParagraphIndex, int firstLine, int lastLine, Rectangle2D.Double bounds) {
			
			int paragraphCount = paragraphs != null ? paragraphs.size() : 0;
			
			ParagraphLayoutState[] paragraphStates = new ParagraphLayoutState[paragraphCount];
			
			if ( lastLine < 0 && paragraphCount > 0 )
				lastLine = paragraphs.get(paragraphCount-1).countLines() - 1;
			
			int left = (int)Math.floor(fContentToImageMapper.mapX(bounds.x));
			int top = (int)Math.floor(fContentToImageMapper.mapY(bounds.y));
			int right = (int)Math.ceil(fContentToImageMapper.mapX(bounds.x + bounds.width));
			int bottom = (int)Math.ceil(fContentToImageMapper.mapY(bounds.y + bounds.height));

			double y = bounds.y;

			for ( int paragraphIndexInState=0; paragraphIndexInState<paragraphCount; ++paragraphIndexInState ) {
				Paragraph paragraph = paragraphs.get(paragraphIndexInState);
				
				// Paragraph may have been split at the end of the page
				double paragraphHeight = paragraph.getHeight();
				int paragraphLastLineIndex;
				double spacing;
				// The last paragraph may end early on this page: its height becomes the bottom of
				// its last shown line, and no spacing follows it.
				if ( paragraphIndexInState + 1 == paragraphCount ) {
					paragraphLastLineIndex = lastLine;
					if ( paragraphLastLineIndex != paragraph.countLines()-1 )
						paragraphHeight = paragraph.getLineBottom(paragraphLastLineIndex); 
					spacing = 0.0;
				} else {
					paragraphLastLineIndex = paragraph.countLines()-1;
					spacing = paragraph.getSpacing();
				}
				
				// Paragraph may have been split at the start of the page
				int paragraphFirstLineIndex = paragraphIndexInState == 0 ? firstLine : 0;
				if ( paragraphFirstLineIndex != 0 ) {
					paragraphHeight -= paragraph.getLineTop(paragraphFirstLineIndex);
				} else {
					if ( paragraph.hasStartPageTopOffset() ) {
						// The top offset for paragraphs at the start of a page are specified
						// in the paragraph itself
						y = paragraph.getStartPageTopOffset();
					}
					// Additional space before the current paragraph
					double topSpacing = PageContentLayouter.getParagraphTopSpacing(0, paragraph, paragraphIndexInState, paragraphs);
					y += topSpacing;
				}
				
				int paragraphIndexInContent = firstParagraphIndex + paragraphIndexInState;
				ParagraphTextLayout textLayout = getScaledTextLayout(pageIndex, paragraphIndexInContent, paragraph);
				
				ParagraphLayoutState layoutState = createParagraphLayoutState(paragraph, pageIndex, paragraphIndexInContent, bounds.x, y, 
						paragraphFirstLineIndex, paragraphLastLineIndex, textLayout);
				paragraphStates[paragraphIndexInState] = layoutState;
				
				Rectangle paragraphRect = layoutState.getRenderingBounds();
				left = Math.min(left, paragraphRect.x);
				top = Math.min(top, paragraphRect.y);
				right = Math.max(right, paragraphRect.x + paragraphRect.width);
				bottom = Math.max(bottom, paragraphRect.y + paragraphRect.height);
				
				// Example: y 100, height 40 and spacing 6 put the next paragraph's base at 146,
				// before its own top spacing is added.
				y += paragraphHeight + spacing;
			}
			
			Rectangle renderingBounds = new Rectangle(left, top, right - left, bottom - top);
			
			return new ParagraphsLayoutState(paragraphStates, firstParagraphIndex, renderingBounds);
		}
		
		private ParagraphLayoutState createParagraphLayoutState(Paragraph paragraph, int pageIndex, int paragraphIndex, 
				double x, double y, int firstLineIndex, int lastLineIndex, ParagraphTextLayout textLayout) {

			Rectangle[] lineRenderingBounds = new Rectangle[lastLineIndex-firstLineIndex+1];
			
			int renderingLeft = (int)Math.floor(fContentToImageMapper.mapX(x));
			int renderingTop = (int)Math.floor(fContentToImageMapper.mapY(y));
			int renderingRight = renderingLeft;
			int renderingBottom = renderingTop;
			
			// Rendering origin of the paragraph; moved up if the paragraph part
			// does not start with the first line
			if ( firstLineIndex > 0 )
				y -= paragraph.getLineTop(firstLineIndex);
			Point2D.Double paragraphRenderingLocation = fContentToImageMapper.map(x, y);
			
			// Border paragraphs use index -1 and offset 0; content paragraphs use their index and
			// the content offset of their first character.
			int paragraphOffset = 0;
			if ( paragraph instanceof BorderParagraph) {
				paragraphIndex = -1;
			} else {
				paragraphOffset = fContent.getOffsetAtLine(paragraphIndex);
			}
			
			for ( int lineIndex = firstLineIndex; lineIndex<=lastLineIndex; ++lineIndex ) {
				
				if ( lineIndex >= textLayout.getLineCount() ) {
					// The text layout does not contain enough lines.
					// Just return something empty here
					lineRenderingBounds[lineIndex-firstLineIndex] = new Rectangle((int)paragraphRenderingLocation.x, (int)paragraphRenderingLocation.y, 0, 0);
					continue;
				}
				
				Rectangle lineRect = textLayout.getRenderingLineBounds(
						lineIndex, paragraphRenderingLocation.x, paragraphRenderingLocation.y);
				
				if ( lineIndex == 0 ) {
					Rectangle bulletBounds = fRenderer.getBulletRenderingBounds(pageIndex, paragraphIndex, paragraphRenderingLocation.x, paragraphRenderingLocation.y,
							textLayout, paragraphOffset);
					if ( bulletBounds != null )
						lineRect.add(bulletBounds);
				}
				
				int lineOffset 		= paragraph.getLineStartOffset(lineIndex);
				int nextLineOffset 	= paragraph.getLineStartOffset(lineIndex+1);
				Rectangle imageRect = fRenderer.getObjectRenderingBounds(pageIndex, 
						paragraphRenderingLocation.x, paragraphRenderingLocation.y, textLayout, 
						lineOffset, nextLineOffset, paragraphOffset);
				if ( imageRect != null )
					lineRect.add(imageRect);
				
				lineRenderingBounds[lineIndex-firstLineIndex] = lineRect;
				
				renderingLeft = Math.min(renderingLeft, lineRect.x);
				renderingTop = Math.min(renderingTop, lineRect.y);
				renderingRight = Math.max(renderingRight, lineRect.x + lineRect.width);
				renderingBottom = Math.max(renderingBottom, lineRect.y + lineRect.height);
			}
			
			Rectangle renderingBounds = new Rectangle(renderingLeft, renderingTop, renderingRight - renderingLeft, renderingBottom - renderingTop);
			return new ParagraphLayoutState(paragraph, firstLineIndex, x, y, renderingBounds, lineRenderingBounds);
		}		
	}
	
	/**
	 * Called by CachedTextLayout.dispose after the layout itself has been disposed.
	 */
	public static interface CachedTextLayoutDisposeListener {
		public void disposed(CachedTextLayout cachedTextLayout);
	}
	
	/**
	 * One scaled layout together with the range of pages it is used on; the range grows only
	 * through addPageIndex and shrinks only through restrictToPageRange.
	 */
	public static final class CachedTextLayout {
		
		// Initially false, since the text layout has to be filtered with the current settings
		boolean textStyleFiltersApplied = false;
		
		private ParagraphTextLayout fTextLayout;
		private int fFirstPageIndex;
		private int fLastPageIndex;
		private CachedTextLayoutDisposeListener fDisposeListener;
		private TextStyleRange[] fUnfilteredTextStyleRanges;
		
		public CachedTextLayout(ParagraphTextLayout textLayout, int pageIndex) {
			fTextLayout = textLayout;
			fFirstPageIndex = pageIndex;
			fLastPageIndex = pageIndex;
		}
		
		public ParagraphTextLayout getTextLayout() {
			return fTextLayout;
		}
		
		/**
		 * The dispose listener is notified when the layout is disposed.
		 */
		public void setDisposeListener(CachedTextLayoutDisposeListener disposeListener) {
			fDisposeListener = disposeListener;
		}
		
		public void setUnfilteredTextStyleRanges(TextStyleRange[] unfiltered) {
			fUnfilteredTextStyleRanges = unfiltered;
		}
		
		public TextStyleRange[] getUnfilteredTextStyleRanges() {
			return fUnfilteredTextStyleRanges;
		}
		
		public CachedTextLayoutDisposeListener getDisposeListener() {
			return fDisposeListener;
		}
		
		/**
		 * The listener is notified after the layout has been disposed.
		 */
		public void dispose() {
			fTextLayout.dispose();
			if ( fDisposeListener != null ) {
				fDisposeListener.disposed(this);
			}
		}

		/**
		 * Extends the range to include pageIndex; a page already inside the range changes nothing.
		 */
		public final void addPageIndex(int pageIndex) {
			if ( pageIndex < fFirstPageIndex )
				fFirstPageIndex = pageIndex;
			else if ( pageIndex > fLastPageIndex )
				fLastPageIndex = pageIndex;
		}
		
		/**
		 * Clips the range to the visible pages: range 3..8 with visible 5..6 becomes 5..6, while
		 * 2..3 becomes 5..3 and the method returns false.
		 */
		public final boolean restrictToPageRange(int firstVisiblePageIndex, int lastVisiblePageIndex) {
			if ( firstVisiblePageIndex > fFirstPageIndex )
				fFirstPageIndex = firstVisiblePageIndex;
			if ( lastVisiblePageIndex < fLastPageIndex )
				fLastPageIndex = lastVisiblePageIndex;
			return fFirstPageIndex <= fLastPageIndex; // False if no page of the range remains
		}
	}
	
	/**
	 * Receives per-page image rectangles to repaint, already merged by DirtyNotifier.
	 */
	public static interface DirtyRegionListener {
		public void addPageDirtyRect(int pageIndex, Rectangle dirtyRect);
	}
}
