/*
 * Lays out a text document into pages without a visible widget and reports each page's characters
 * and images to a caller-supplied iterator. The constructor attaches the document to a paged-text
 * adapter, then wires a text engine, a paged renderer and a page content renderer around a private
 * renderer that draws nothing itself but forwards glyphs and images. iteratePages sets the
 * iterator on that renderer, paints each page into a fixed square area and then clears the
 * iterator, so glyph callbacks reach an iterator only during that loop. A fixed target supplies
 * black-on-white, left-to-right, unscaled settings, with wrap width and indent taken from the page
 * bounds.
 */
package com.obrivik.exporters;

import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.changes.ChangeHighlightType;
import com.obrivik.model.changes.LineMarkPaintParagraphListener;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.compound_text.ScriptPageBreakInfoProvider;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.CoordinateMapper;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.FontCache;
import com.obrivik.textengine.ImageSource;
import com.obrivik.textengine.Renderer;
import com.obrivik.textengine.TextEngine;
import com.obrivik.textengine.TextLayout;
import com.obrivik.textengine.TextStyle;
import com.obrivik.ui.swt.pagedtext.PageContentIterator;
import com.obrivik.ui.swt.pagedtext.PageContentRenderer;
import com.obrivik.ui.swt.pagedtext.PagedTextPageContentProvider;
import com.obrivik.ui.swt.pagedtext.PagedTextRenderer;
import com.obrivik.ui.swt.pagedtext.PagedTextRendererTarget;
import com.obrivik.ui.swt.text.PagedTextDocumentAdapter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.IME;

public class SimpleTextDocumentLayouter extends TextDocumentLayouter {
	
	/**
	 * Links the document to the page model; attached in the constructor and detached at the end of
	 * dispose.
	 */
	final PagedTextDocumentAdapter fDocumentAdapter;

	final PagedTextRenderer fRenderer;
	final PageContentRenderer fContentRenderer;

	final FontCache fFontCache;
	final TextEngine fTextEngine;
	
	/**
	 * Used both as the paint rectangle for each page and as the clipping bounds reported when no
	 * clip is set.
	 */
	private final static int kAreaSize = 100000; // fixed size of the drawing area 
	
	/**
	 * Receives all drawing calls made while a page is painted and holds the iterator those calls
	 * are forwarded to.
	 */
	private final IteratingRenderer fIteratingRenderer;

	public SimpleTextDocumentLayouter(CharacterStyle defaultCharacterStyle, Document text, PageModel pageModel, Device device) {
		fDocumentAdapter = new PagedTextDocumentAdapter(defaultCharacterStyle);
		fDocumentAdapter.attach(text);
		// The provider returned here is needed by the page content renderer created below.
		PagedTextPageContentProvider pageContentProvider = fDocumentAdapter.setPageModel(pageModel);

        fFontCache = new FontCache();
        fTextEngine = new TextEngine(device, fFontCache);
        fIteratingRenderer = new IteratingRenderer();
        // Drawing goes through fIteratingRenderer, and layout parameters come from the fixed
        // RendererTarget.
        fRenderer = new PagedTextRenderer(fTextEngine, fIteratingRenderer, new CoordinateMapper(), new RendererTarget());
        fRenderer.setContent(fDocumentAdapter);
		// Dirty regions are discarded, since pages are painted only when iteratePages asks for
		// them.
		fContentRenderer = new PageContentRenderer(fDocumentAdapter, pageContentProvider, fRenderer, new PageContentRenderer.DirtyRegionListener() {
			@Override
			public void addPageDirtyRect(int pageIndex, Rectangle rect) {
				/* do nothing */
			}
		});
		// The content renderer serves both as page layouter and as listener for paint objects.
		fRenderer.setPageContentLayouter(fContentRenderer);
		fRenderer.addPaintObjectListener(fContentRenderer);
	}

	public SimpleTextDocumentLayouter(Document text, PageModel pageModel, Device device) {
		this(text.getDefaultCharacterStyle(), text, pageModel, device);
	}
	
	public SimpleTextDocumentLayouter(DocumentAndPageModel documentAndPageModel, Device device) {
		this(documentAndPageModel.textSettings.getDefaultCharacterStyle(), documentAndPageModel.document, documentAndPageModel.pageModel, device);
	}
	
	public SimpleTextDocumentLayouter(DocumentAndPageModel documentAndPageModel) {
		// Uses SWT's Display.getCurrent(), which returns null when called from a thread that has
		// no display.
		this(documentAndPageModel, Display.getCurrent());
	}

	public SimpleTextDocumentLayouter(DocumentAndPageModel documentAndPageModel, ScriptDocument scriptDocument, ExportLevel exportLevel, ExportOptions exportOptions) {
		this(documentAndPageModel);
		// These run after the full constructor chain because they use fDocumentAdapter and
		// fRenderer.
		setupPageBreakInfoProvider(documentAndPageModel, scriptDocument, exportLevel);
		setupPaintParagraphListener(documentAndPageModel, exportOptions);
	}

	private void setupPageBreakInfoProvider(DocumentAndPageModel documentAndPageModel, ScriptDocument scriptDocument,
			ExportLevel exportLevel) {
		// A page break provider is installed only for movie documents exported at SCRIPT level
		// with dialog page breaks switched on; otherwise the adapter keeps its current setting.
		if (scriptDocument.getType() != DocumentType.MOVIE) return;
		if (exportLevel != ExportLevel.SCRIPT) return;
		if (!scriptDocument.getValue(ScriptElementFactory.kDialogPageBreaksPropertyInfo)) return;

		String dialogMoreString = scriptDocument.getDialogMoreString();
		String dialogContinuedString = scriptDocument.getDialogContinuedString();
		// The cloned script settings get their text styles initialised and are finished for this
		// document type before the provider uses them.
		TextSettings defaultTextSettings = scriptDocument.getScriptTextSettings().clone();
		defaultTextSettings.initTextStyles();
		defaultTextSettings.finishInit(scriptDocument.getType(), null);

		fDocumentAdapter.setPageBreakInfoProvider(new ScriptPageBreakInfoProvider(dialogMoreString, dialogContinuedString, documentAndPageModel.document, defaultTextSettings));
	}

	private void setupPaintParagraphListener(DocumentAndPageModel documentAndPageModel, ExportOptions exportOptions) {
		// The line mark listener is added only when text changes are shown, a change manager
		// exists and its display settings enable LINE_MARK highlights.
		if (!exportOptions.showTextChanges) return;
		if (exportOptions.changeManager == null) return;
		
		if (!exportOptions.changeManager.getChangeDisplaySettings().getEnabledHighlights().contains(ChangeHighlightType.LINE_MARK)) return;
		
		fRenderer.addPaintParagraphListener(new LineMarkPaintParagraphListener(documentAndPageModel.document, exportOptions.changeManager));
	}
	
	@Override
	public void dispose() {		
		// Disposed in the reverse order of construction: the content renderer wraps the renderer,
		// which uses the text engine, which was built on the font cache.
		fContentRenderer.dispose();
		fRenderer.dispose();
        fTextEngine.dispose();
        fFontCache.dispose();
		
		fDocumentAdapter.detach();
	}

	@Override
	public int countPages() {
		return fContentRenderer.countPages();
	}
	
	@Override
	public void iteratePages(PageContentIterator pageContentIterator) {
		// With zero pages the range becomes 0 to -1, which fails the bounds check below and
		// throws.
		iteratePages(0, fContentRenderer.countPages() - 1, pageContentIterator);
	}
	
	@Override
	public void iteratePages(int startPage, int endPage, PageContentIterator pageContentIterator) {
		int numPages = fContentRenderer.countPages();
		// Both ends must lie inside the document and be in order; with 5 pages, 1..3 passes, while
		// 3..5 or 2..1 throws.
		if (!(startPage >= 0 && startPage <= endPage && startPage < numPages && endPage < numPages)) {
			throw new IllegalArgumentException("Page range out of bounds!");
		}
		
		// Limits the content renderer to the pages about to be painted.
		fContentRenderer.setVisiblePageRange(startPage, endPage);

		// Must be set before painting, because drawString, drawText and drawImage forward to this
		// iterator.
		fIteratingRenderer.setIterator(pageContentIterator);
		for (int pageIndex = startPage; pageIndex <= endPage; pageIndex++) {
			pageContentIterator.startPage(pageIndex);
			
			// A fresh mapper per page, so each page is painted with its own coordinate state.
			CoordinateMapper coordinateMapper = new CoordinateMapper();
			fContentRenderer.paint(fRenderer.getRenderer(), pageIndex, new Rectangle(0, 0, kAreaSize, kAreaSize), coordinateMapper, Color.WHITE, Color.BLACK);
			
			pageContentIterator.endPage();
		}
		// Removes the reference to the caller's iterator once every page in the range has been
		// reported.
		fIteratingRenderer.setIterator(null);
	}

	@Override
	public PageModel getPageModel() {
		return fDocumentAdapter.getPageModel();
	}
	
	public int pageIndexForLine(int paragraphIndex, int lineOffset) {
		// Delegates to the content renderer's layout for the given paragraph and line offset.
		return fContentRenderer.pageIndexForLine(paragraphIndex, lineOffset);
	}

	public int getParagraphLineCount(int index) {
		return fContentRenderer.getParagraphLineCount(index);
	}

	/**
	 * Fixed rendering parameters for offline layout: black text on white, empty selection, unit
	 * scale and oversampling, left-to-right and left-aligned, no justification or extra line
	 * spacing.
	 */
	private class RendererTarget implements PagedTextRendererTarget {
	
		@Override
		public Color getTextBackground() {
			return Color.WHITE;
		}
	
		@Override
		public Color getTextForeground() {
			return Color.BLACK;
		}
	
		@Override
		public Color getTextSelectionBackground() {
			// Selection colours match the normal ones, so a selection would not change the output.
			return getTextBackground();
		}
	
		@Override
		public Color getTextSelectionForeground() {
			return getTextForeground();
		}
	
		@Override
		public Point getSelection() {
			return new Point(0, 0);
		}
	
		@Override
		public IME getInputMethodEditor() {
			return null;
		}
	
		@Override
		public int getTopIndex() {
			return 0;
		}
	
		@Override
		public int getOrientation() {
			return SWT.LEFT_TO_RIGHT;
		}
	
		@Override
		public double getImageOversamplingX() {
			return 1.0;
		}
	
		@Override
		public double getImageOversamplingY() {
			return 1.0;
		}
		
		@Override
		public double getScaleX() {
			return 1.0;
		}
	
		@Override
		public double getScaleY() {
			return 1.0;
		}
		
		@Override
		public int getStyle() {
			return 0;
		}
	
		@Override
		public int getAlignment() {
			return SWT.LEFT;
		}
		
		@Override
		public boolean getJustify() {
			return false;
		}
		
		@Override
		public int getIndent() {
			// Takes the left edge of page 0's inner bounds, so every page is laid out with the
			// first page's left inset.
			return (int)SimpleTextDocumentLayouter.this.fContentRenderer.getInnerPageBounds(0).x;
		}
	
		@Override
		public int getLineSpacing() {
			return 0;
		}
	
		@Override
		public double getWrapWidth() {
			// Lines wrap at the net page width reported by the content renderer.
			return SimpleTextDocumentLayouter.this.fContentRenderer.getNetPageWidth();
		}
	
		@Override
		public int getWrapIndent() {
			return getIndent();
		}
	}

	/**
	 * Ignores colours, patterns, antialiasing and shapes, tracks only the font and the clip
	 * rectangle, and turns text and images into iterator callbacks.
	 */
	private class IteratingRenderer implements Renderer {
    	
        // flag for text drawing behavior:
        public static final int kDrawTransparent= 0x00000100;

    	/**
    	 * The iterator set during iteratePages; every forwarded glyph or image goes here.
    	 */
    	private PageContentIterator fIterator;

    	private Rectangle fClippingRect;
    	
    	private Font fFont;
    	
    	public void setIterator(PageContentIterator iterator) {
    		fIterator = iterator;
    	}
    	
    	public IteratingRenderer() {
			// Sets the default font so drawString has a font size even if no font is ever set.
			setFont(null);
			
		}
    	
		public void setAdvanced(boolean advanced) {
			/* ignore */
		}

		public boolean getAdvanced() {
			return true;
		}

		public void setAntialias(int antialias) {
			/* ignore */
		}

		@Override
		public void setForeground(int r, int g, int b, int a) {
			/* ignore */
		}

		@Override
		public void setBackground(int r, int g, int b, int a) {
			/* ignore */
		}

		@Override
		public void setForeground(Color color) {
			/* ignore */
		}

		@Override
		public void setBackground(Color color) {
			/* ignore */
		}

		public void setForegroundPattern(Pattern pattern) {
			/* ignore */
		}

		public void setBackgroundPattern(Pattern pattern) {
			/* ignore */
		}

		@Override
		public void setFont(Font font) {
			if (font != null) {
				fFont = font;
			} else {
				// A null font selects a fixed 12-point default.
				fFont = new Font("Courier Prime", SWT.NORMAL, 12.0f);
			}
		}

		@Override
		public void setClipping(Rectangle rect) {
			if (rect != null) {
				setClipping(rect.x, rect.y, rect.width, rect.height);
			} else {
				unsetClipping();
			}
		}

		public void setClipping(int x, int y, int width, int height) {
			// Stores a new rectangle, so clipping is active until setClipping(null) or
			// unsetClipping is called.
			fClippingRect = new Rectangle(x, y, width, height);
		}

		@Override
		public Rectangle getClipping() {
			// Returns a new rectangle each time, so callers cannot change the stored clip; when no
			// clip is set, the whole drawing area is returned.
			Rectangle r = new Rectangle(0, 0, kAreaSize, kAreaSize);
			if (fClippingRect != null) {
				r.x = fClippingRect.x;
				r.y = fClippingRect.y;
				r.width = fClippingRect.width;
				r.height = fClippingRect.height;
			} 
			return r;
		}

		@Override
		public boolean isClipped() {
			return fClippingRect != null;
		}

		public void unsetClipping() {
			fClippingRect = null;
		}

		@Override
		public void drawPolygon(double[] polygonPoints, boolean fill) {
			/* ignore */
		}

		@Override
		public void fillPolygon(double[] path) {
			/* ignore */
		}

		@Override
		public void drawLine(double x1, double y1, double x2, double y2) {
			/* ignore */
		}

		public void drawRectangle(double x, double y, double width, double height) {
			/* ignore */
		}

		@Override
		public void fillRectangle(double x, double y, double width, double height) {
			/* ignore */
		}

		public void fillRectangle(Rectangle rect) {
			/* ignore */
		}

		public void drawOval(double x, double y, double width, double height) {
			/* ignore */
		}

		public void fillOval(double x, double y, double width, double height) {
			/* ignore */
		}

		public void drawArc(double x, double y, double width, double height, double startAngle, double arcAngle) {
			/* ignore */
		}

		public void fillArc(double x, double y, double width, double height, double startAngle, double arcAngle) {
			/* ignore */
		}

		@Override
		public void drawString(String string, double x, double y) {
			// simplified glyph iterating code, so this method does not fit into any 
			// current constraints of font metrics, newlines, control characters, etc.
	        TextLayout.LocationInfo locationInfo = new TextLayout.LocationInfo();
	        locationInfo.fontSize = fFont.getSize();
	        // Metrics are fixed fractions of the font size: at 12 points, ascent is about 8.9,
	        // descent about 3.1 and each glyph is 6 wide and 12 high.
	        locationInfo.ascent = locationInfo.fontSize * 0.74167;
	        locationInfo.descent = locationInfo.fontSize - locationInfo.ascent;
	        locationInfo.baseLineOffset = locationInfo.ascent;
			double glyphWidth = 0.5 * locationInfo.fontSize;
			double glyphHeight = locationInfo.fontSize;
			TextStyle style =  null;
			for (int i = 0; i < string.length(); i++) {
				char character = string.charAt(i);
				// Glyphs from drawString carry no text style, and x advances by the fixed glyph
				// width, so the fourth character of a 12-point string starts 18 past the first.
				fIterator.drawGlyph(x, y, glyphWidth, glyphHeight, locationInfo.baseLineOffset, locationInfo.ascent, locationInfo.descent, locationInfo.fontSize, character, style);
				x += glyphWidth;
			}
		}

		@Override
		public void drawText(TextLayout layout, double x, double y, double areaWidth, double areaHeight, int startChar, int numChars, int flags) {
			// Both drawText variants ignore the area size and override styles and colours, and
			// report only the laid-out characters.
			iterateLayout(x, y, layout.getText(), layout, startChar, numChars, flags);
		}

		@Override
		public void drawText(TextLayout layout, double x, double y, double areaWidth, double areaHeight, int startChar, int numChars, int overrideStyle, int overrideSelectionStyle, Color overrideColor, Color emptySpaceColor, int flags) {
			iterateLayout(x, y, layout.getText(), layout, startChar, numChars, flags);
		}

		@Override
		public void drawImage(ImageSource image, double x, double y, double width, double height) {
			// Images go to the iterator unchanged, with their position and size.
			fIterator.drawImage(image, x, y, width, height);
		}

		@Override
		public void drawNoImageRect(double x, double y, double width, double height) {
			/* ignore broken image rectangles */
		}

		private void iterateLayout(double x, double y, String string, TextLayout layout, int startChar, int numChars, int flags) {
			// Returns without reporting anything when the transparent-drawing bit is missing.
			if ((flags & kDrawTransparent) == 0) {
				// only transparent text drawing is supported:
				return;
			}

			// A negative count means the full text length; the loop uses numChars as the index to
			// stop before.
			if (numChars < 0) numChars = string.length();
			
			// Bit 1 of the layout flags uppercases the whole paragraph.
			boolean paragraphUppercase = (layout.getFlags() & 1) != 0;
			
			TextLayout.LocationInfo location = new TextLayout.LocationInfo();
			TextLayout.LocationInfo nextLocation = new TextLayout.LocationInfo();
	        int currentLineIndex = -1;
	        double lineHeight = 0;
			for (int index = startChar; index < numChars; index++) {
	            
				// determine the active line metrics:
	            int lineIndex = layout.getLineIndex(index); 
	            // Line height is fetched only when the character moves to a new line and is reused
	            // as the glyph height.
	            if (lineIndex != currentLineIndex) {
		            currentLineIndex = lineIndex;
		            lineHeight = layout.getLineHeight(lineIndex);
	            }
	            TextStyle textStyle = layout.getStyle(index);
	            
	            // determine layout info for the character:
	            layout.getLocation(index, location, false);
	            double glyphWidth;
	            // A character followed by another on the same line is as wide as the gap to it,
	            // e.g. x=10 and next x=16 gives 6; the last character of a line measures to its
	            // own trailing location.
	            if (index < numChars - 1 && layout.getLineIndex(index) == layout.getLineIndex(index + 1)) {
	            	// width = relative distance to next character in same line:
	            	layout.getLocation(index + 1, nextLocation, false);
	            	glyphWidth = nextLocation.x - location.x;
	            } else {
	            	// width = to the logical end of the line (arbitrarily defined by the font):
	            	layout.getLocation(index, nextLocation, true);
	            	glyphWidth = nextLocation.x - location.x;
	            }
	            double glyphHeight = lineHeight;
	            
	            // extract the character that needs to be printed:
				char character = string.charAt(index);
	            double fontSize = location.fontSize;
	            // Object replacement characters are skipped here; images reach the iterator
	            // through drawImage instead.
	            if (character == '\ufffc') {
	            	continue; // hide paint objects
	            }
	            
	            // ...and apply simple uppercasing when needed:
	            if (paragraphUppercase || textStyle != null && textStyle.capsStyle == CapsStyle.ALL_CAPS) {
	            	// Under uppercasing, ß becomes two S glyphs, each half its width: with width 8
	            	// at x=20, they start at 20 and 24, each 4 wide.
	            	if (character == 'ß') {
	            		// HACK: let the German ß always appear uppercase as double S:
	            		fIterator.drawGlyph(x + location.x, y + location.y, glyphWidth / 2, glyphHeight, location.baseLineOffset, location.ascent, location.descent, location.fontSize, 'S', textStyle);
	            		fIterator.drawGlyph(x + location.x + glyphWidth / 2, y + location.y, glyphWidth / 2, glyphHeight, location.baseLineOffset, location.ascent, location.descent, location.fontSize, 'S', textStyle);
	            		continue;
	            	} else {
	            		character = Character.toUpperCase(character);
	            	}
	            } else if (textStyle != null && textStyle.capsStyle == CapsStyle.SMALL_CAPS && Character.isLowerCase(character)) {
	            	// a small capital: the upper-case letter at 0.8 of the size, as laid out
	            	character = Character.toUpperCase(character);
	            	// Only lowercase letters are changed; at 12 points a small capital is reported
	            	// at 9.6.
	            	fontSize = location.fontSize * 0.8;
	            }
	            // Positions are the layout location offset by the drawing origin, with the font
	            // size adjusted only for small capitals.
	            fIterator.drawGlyph(x + location.x, y + location.y, glyphWidth, glyphHeight, location.baseLineOffset, location.ascent, location.descent, fontSize, character, textStyle);
	        }
		}
    }
}
