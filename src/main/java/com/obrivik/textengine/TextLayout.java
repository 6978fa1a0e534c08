package com.obrivik.textengine;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;

/**
 * <p>This class is meant to manage and hold the different {@link TextStyle TextStyles},
 * their boundaries, and alignment, flags and justify information for an
 * independent paragraph of text.</p>
 * <p>A text style is applied to this paragraph of text explicitly by giving a range:</p>
 * <pre>
 * 		layout.setText("Styles are 100% fun!!");
 * 		layout.setStyle(style, 0, 5);
 * </pre>
 */
public class TextLayout {
	/**
	 * Bit flags for setFlags. KERNING uses bit 31, the sign bit, so any flags value containing it
	 * is negative.
	 */
	public static final int 
		ALL_CAPS = 2,
			HINTING = 1 << 30,
			KERNING = 1 << 31;

	/**
	 * Static and shared by every TextLayout. A change reaches a layout only the next time that
	 * layout is rebuilt.
	 */
	public static void setFontResolver(FontResolver resolver) {
		sFontResolver = resolver;
	}
	
	/**
	 * This structure holds the 2D location of a particular text offset
	 *
	 * <p>Coordinates (x, y) are relative to the top left corner of the TextLayout
	 * (0, 0).
	 * The Y axis points down.
	 */
	public static class LocationInfo {
		/**
		 * Filled by getLocation(int, LocationInfo, boolean) from the native bounds array. x is the
		 * leading or the trailing edge.
		 */
		public double x;
		public double y;
		public double baseLineOffset;
		public double ascent;
		public double descent;
		public double fontSize;
	}

	private Font fFont;
	private String fText; // TODO: Should use StringBuilder? or a AttributedString/StyledDocument based code from javax.text?
	private double fAscent, fDescent;
	private Alignment fAlignment = Alignment.LEFT;
	private boolean fJustify;
	private double fFirstLineIndent;
	private double fWrapIndent;
	private double fWrapWidth = -1;
	private double fLineSpacing;
	private double fGlyphSpacing;
	private int fFlags = 0;
	private int[] fSegments; // TODO: Not needed atm.
	private char[] fSegmentsChars; // TODO: Not needed atm.
	private double[] fTabs = new double[0];
	private int[] fTabAlignments = new int[0];
	/**
	 * Sorted by start; setStyle describes the run rules and the bounding last item.
	 */
	private StyleItem[] fStyles;
	private int fStylesCount;
	private double fScale = 1f;
	private TextEngine fTextEngine;
	/** the layout is valid if this is not negative */ 
	private int fLayoutedLineCount = -1;
	
	private static FontResolver sFontResolver;

	private double fParagraphSpacingTop = 0.0f;
	private double fParagraphSpacingBottom = 0.0f;

	/**
	 * Native layout handle. Once it is 0, every call that checks the layout throws
	 * SWT.ERROR_GRAPHIC_DISPOSED.
	 */
	long fTextLayout;

	/**
	 * Ordinals are passed to the native layout, so the constant order is the value sent.
	 */
	enum Alignment {
		LEFT,
		RIGHT,
		CENTER;
	};

	static class StyleItem implements Cloneable {
		TextStyle style;
		int start;

		@Override
		public String toString() {
			return "StyleItem {"  + start + ", " + style + "}";
		}
		
		@Override
		public StyleItem clone() {
			StyleItem styleItem = new StyleItem();
			if (style != null)
				styleItem.style = (TextStyle) style.clone();
			styleItem.start = start;
			return styleItem;
		}
	}
	
	/**
	 * Constructs a new empty TextLayout.
	 *
	 * @param textEngine the text engine the layout belongs to
	 */
	public TextLayout(TextEngine textEngine) {
		fTextEngine = textEngine;
		fTextLayout = createTextLayout(fTextEngine.fAggContext);
	}

	/**
	 * @param layout
	 * @param wScale
	 * @param hScale
	 * @param flags
	 */
	// TODO: Use SWT style... this.foo = foo; :-)
	public TextLayout(TextLayout layout, double wScale, double hScale, int flags) {
		// The source is laid out first so the line count copied below matches the native layout
		// the new handle is built from.
		layout.validateLayout();
		fTextEngine = layout.fTextEngine;
		fTextLayout = createTextLayout(layout.fTextLayout, wScale, hScale, flags);
		fFont = layout.fFont;
		fText = layout.fText;
		// Vertical values are scaled by hScale and horizontal ones by wScale. fScale is multiplied
		// by hScale, so font sizes follow the vertical factor.
		fAscent = hScale * layout.fAscent;
		fDescent = hScale * layout.fDescent;
		fAlignment = layout.fAlignment;
		fJustify = layout.fJustify;
		fFirstLineIndent = wScale * layout.fFirstLineIndent;
		fWrapIndent = wScale * layout.fWrapIndent;
		// -1 means no wrapping and must stay -1. A width of 200 with wScale 1.5 becomes 300.
		fWrapWidth = (layout.fWrapWidth == -1) ? -1 : wScale * layout.fWrapWidth;
		fLineSpacing = hScale * layout.fLineSpacing;
		fGlyphSpacing = wScale * layout.fGlyphSpacing;
		// The flags argument replaces the source's flags entirely.
		this.fFlags = flags;
		if (layout.fSegments != null) this.fSegments = layout.fSegments.clone();
		if (layout.fSegmentsChars != null) fSegmentsChars = layout.fSegmentsChars.clone();
		fTabs = layout.fTabs.clone();
		fTabAlignments = layout.fTabAlignments.clone();
		for (int i = 0; i < fTabs.length; i++) fTabs[i] *= wScale;
		// Each StyleItem, the bounding one included, is cloned so later setStyle calls on either
		// layout do not affect the other.
		fStyles = layout.fStyles.clone();
		fStylesCount = layout.fStylesCount;
		for (int i = 0; i < fStylesCount; i++) fStyles[i] = fStyles[i].clone();
		fScale = hScale * layout.fScale;
		fLayoutedLineCount = layout.fLayoutedLineCount;
		fParagraphSpacingTop = hScale * layout.fParagraphSpacingTop;
		fParagraphSpacingBottom = hScale * layout.fParagraphSpacingBottom;
	}

	private void checkLayout() {
		if (isDisposed()) SWT.error(SWT.ERROR_GRAPHIC_DISPOSED);
	}
	
	/**
	 * Only drops the cached line count. The next query that calls validateLayout rebuilds the
	 * native runs.
	 */
	private void invalidateLayout() {
		fLayoutedLineCount = -1;
	}

	/**
	 * Every query that reads native layout results goes through here. Setters that only store a
	 * value rely on it to apply that value lazily.
	 */
	void validateLayout() {
		checkLayout();
		if (fLayoutedLineCount < 0) updateLayout();
	}
	
	/**
	 * Rebuilds the native layout from scratch: old runs are cleared, every run is re-sent, then
	 * the text is set and laid out. Storing the line count at the end marks the layout valid
	 * again.
	 */
	private void updateLayout() {
		clearStyleRuns(fTextLayout);
		setFlags(fTextLayout, fFlags);
		// Add the explicitly set styles to the layout.
		for (int runIndex = 0; runIndex < fStylesCount - 1; runIndex++) {
			StyleItem styleItem = fStyles[runIndex];
			TextStyle style = styleItem.style;
			String fontName;
			int fontStyle;
			float fontSize;
			// The font falls back from the run's font, to the layout font, to the device's system
			// font. For the system font the FontData height is taken as the size.
			if (style != null && style.font != null) {
				fontName = style.font.getName();
				fontStyle = style.font.getStyle();
				fontSize = style.font.getSize();
			} else if (fFont != null) {
				fontName = fFont.getName();
				fontStyle = fFont.getStyle();
				fontSize = fFont.getSize();
			} else {
				FontData defaultFontData = fTextEngine.fDevice.getSystemFont().getFontData()[0];
				fontName = defaultFontData.getName();
				fontStyle = defaultFontData.getStyle();
				fontSize = defaultFontData.getHeight();
			}
			FontReference fontFile = null;
			// The static resolver is shared by all layouts. Without one, or when it finds nothing,
			// the placeholder reference below is used.
			if (sFontResolver != null) {
				fontFile = sFontResolver.resolveFont(fontName, fontStyle);
			}
			if (fontFile == null) {
				// Fall back to a placeholder font reference when no font could be resolved.
				fontFile = new FontReference("dummy", 0, 0);
			}
			// fScale multiplies every run's size, e.g. 12 pt with a scale of 1.5 is sent as 18.
			double fontSizeScaled = fontSize * fScale;

			// -1 in a color channel stands for "no color set".
			int fgRed = -1;
			int fgGreen = -1;
			int fgBlue = -1;
			if (style != null && style.foreground != null) {
				fgRed = style.foreground.getRed();
				fgGreen = style.foreground.getGreen();
				fgBlue = style.foreground.getBlue();
			}
			int bgRed = -1;
			int bgGreen = -1;
			int bgBlue = -1;
			if (style != null && style.background != null) {
				bgRed = style.background.getRed();
				bgGreen = style.background.getGreen();
				bgBlue = style.background.getBlue();
			}
			// drawStrikeout and underline
			boolean drawStrikeout = style != null && 
					style.strikeThroughStyle != null  && 
					style.strikeThroughStyle.getColor() != null;
			// Underline needs both a color and a style, while strikeout needs only a color.
			boolean drawUnderline = style != null && 
					style.underlineStyle != null && 
					style.underlineStyle.getColor() != null &&
					style.underlineStyle.getStyle() != null;
			// The strike-through color takes precedence over the foreground color
			int strikeoutRed = fgRed, strikeoutGreen = fgGreen, strikeoutBlue = fgBlue;
			if (drawStrikeout) {
				strikeoutRed = style.strikeThroughStyle.getColor().getRed();
				strikeoutGreen = style.strikeThroughStyle.getColor().getGreen();
				strikeoutBlue = style.strikeThroughStyle.getColor().getBlue();
			}
			// The underline color takes precedence over the foreground color
			int underlineRed = fgRed, underlineGreen = fgGreen, underlineBlue = fgBlue;
			if (drawUnderline) {
				underlineRed = style.underlineStyle.getColor().getRed();
				underlineGreen = style.underlineStyle.getColor().getGreen();
				underlineBlue = style.underlineStyle.getColor().getBlue();
			}
			// The underline style's ordinal is what is sent, so reordering that enum changes the
			// value the native side receives.
			int underlineStyleInt = drawUnderline ? style.underlineStyle.getStyle().ordinal() : 0;
			// -1 leaves ascent, descent and width to the font. style.metrics overrides all three
			// together.
			double customAscent = -1;
			double customDescent = -1;
			double customWidth = -1;
			if (style != null && style.metrics != null) {
				customAscent = style.metrics.ascent;
				customDescent = style.metrics.descent;
				customWidth = style.metrics.width;
			}
			// The caps style's ordinal goes to the native layout in bits 8 and up of the font style;
			// the font itself was resolved from the plain font style above.
			int capsStyleBits = style != null ? style.capsStyle.ordinal() << 8 : 0;
			addStyleRun(fTextLayout, styleItem.start, fontFile.getFilePath(), 
					fontFile.getFaceIndex(), fontFile.getFauxStyle(),
					fontSizeScaled, fontStyle | capsStyleBits, customAscent, customDescent, customWidth,
					fgRed, fgGreen, fgBlue, bgRed, bgGreen, bgBlue,
					drawStrikeout, strikeoutRed, strikeoutGreen, strikeoutBlue, 
					drawUnderline, underlineStyleInt, underlineRed, underlineGreen, underlineBlue);
		}
		// finally update the text
		setText(fTextLayout, fText);
		// compute layout
		computeLayout(fTextLayout);
		// remember line count
		fLayoutedLineCount = getLineCount(fTextLayout);
	}

	/**
	 * Disposes the native layout and releases the references held by the receiver.
	 */
	public void dispose() {
		// isDisposed tests for a zero handle, so this guard also makes a second dispose do
		// nothing.
		if (fTextLayout != 0) {
			disposeTextLayout(fTextLayout);
			fTextLayout = 0;
		}
		fTextEngine = null;
		fFont = null;
		fText = null;
		fTabs = null;
		fTabAlignments = null;
		fStyles = null;
		fAlignment = null;
		fSegments = null;
		fSegmentsChars = null;
		if (fStyles != null) {
			for (StyleItem styleItem : fStyles) styleItem.style = null;
		}
	}

	/**
	 * Returns the receiver's alignment. The alignment is style of the first
	 * line of text in the layout.
	 *
	 * @return the layout alignment
	 *
	 */
	public int getAlignment() {
		checkLayout();
		switch (fAlignment) {
			case RIGHT: return SWT.RIGHT;
			case CENTER: return SWT.CENTER;
		}
		return SWT.LEFT;
	}
	
	/**
	 * Returns the ascent of the receiver.
	 *
	 * @return the ascent of the receiver
	 *
	 */
	public double getAscent() {
		checkLayout();
		return fAscent;
	}
	
	/**
	 * Returns the bounding rectangle of the receiver's text.
	 *
	 * @return a rectangle describing the bounding box of all the text
	 *
	 */
	public Rectangle2D.Double getBounds() {
		validateLayout();
		// While wrapping, the width is the wrap width rather than the width of the widest line.
		double width = fWrapWidth > 0 ? fWrapWidth : getWidth(fTextLayout);
		double height = getHeight(fTextLayout);
		// Bottom paragraph spacing is added only when there is laid-out content, so an empty
		// paragraph reports zero height. getHeight() adds it in every case.
		if (height > 0) {
			height += fParagraphSpacingBottom;
		}
		Rectangle2D.Double bounds = new Rectangle2D.Double(0, 0, width, height);
		return bounds;
	}

	/**
	 * Returns the bounding rectangle of the receiver's text, for the specified
	 * range of text.  The bounding rectangle is aligned with the current layout
	 * settings (alignment, justification, indentation, etc).
	 *
	 * @param start the start offset of the text for which to get a bounding rectangle
	 * @param end the end offset of the text for which to get a bounding rectangle
	 *
	 * @return a rectangle describing the bounding box of the text range specified
	 *
	 */
	// TODO: Should deliver correct bounds.
	public Rectangle2D.Double getBounds(int start, int end) {
		validateLayout();
		// The range is normalized: reversed ends are swapped and both ends are clamped into
		// 0..text length.
		if (start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		if (start < 0)
			start = 0;
		if (end > fText.length())
			end = fText.length();
		if (start > end)
			start = end;
		// getTextBounds fills left, top, right, bottom at 0..3, then baseline offset, ascent,
		// descent and font size at 4..7.
		double[] startInfo = new double[8];
		getTextBounds(fTextLayout, start, startInfo);
		if (start == end) {
			return new Rectangle2D.Double(
				startInfo[0], startInfo[1],
				startInfo[2] - startInfo[0],
				startInfo[3] - startInfo[1]
			);
		}
		double[] endInfo = new double[8];
		getTextBounds(fTextLayout, end, endInfo);
		int lineIndex = getLineIndex(start);
		int endLineIndex = getLineIndex(end);
		double height = endInfo[3] - startInfo[1];
		if (lineIndex == endLineIndex) {
			return new Rectangle2D.Double(
				startInfo[0], startInfo[1],
				endInfo[2] - startInfo[0],
				height
			);
		}
		// Across several lines the box starts at the smaller indent and extends to the widest
		// right edge among the covered lines.
		double x1 = Math.min(fFirstLineIndent, fWrapIndent);
		double x2 = Math.max(getLineWidth(fTextLayout, lineIndex), endInfo[2]);
		for (int i = lineIndex + 1; i < endLineIndex; i++)
			x2 = Math.max(x2, getLineWidth(fTextLayout, i));
		return new Rectangle2D.Double(
			x1, startInfo[1],
			x2 - x1, height
		);
	}

	/**
	 * Returns the height of the receiver.
	 * <p>
	 * The height of the receiver is the height of the layouted text
	 * plus the bottom paragraph spacing.
	 * </p>
	 * @return the height of the layout
	 *
	 */
	public final double getHeight() {
		validateLayout();
		return getHeight(fTextLayout) + fParagraphSpacingBottom;
	}

	/**
	 * Returns the descent of the receiver.
	 *
	 * @return the descent of the receiver
	 *
	 */
	public double getDescent() {
		checkLayout();
		return fDescent;
	}

	/**
	 * Returns the layout flags of the receiver.
	 *
	 * @return the layout flags
	 *
	 */
	public int getFlags() {
		checkLayout();
		return fFlags;
	}
	
	/**
	 * Returns the font that is currently being used
	 * by the receiver to draw and measure text.
	 *
	 * @return the receiver's font
	 *
	 */
	public Font getFont() {
		checkLayout();
		return fFont;
	}
	
	/**
	 * Returns the receiver's glyph spacing between characters in pixels.
	 *
	 * @return the glyph spacing of the layout
	 *
	 */
	public double getGlyphSpacing() {
		checkLayout();
		return fGlyphSpacing;
	}

	/**
	 * Returns the receiver's line indent in pixels.
	 * The line indent is indentation applied to the first line of the paragraph.
	 *
	 * @return the line indent in the layout
	 *
	 */
	public double getIndent() {
		checkLayout();
		return fFirstLineIndent;
	}

	/**
	 * Returns the receiver's justification state.
	 *
	 * @return the justification state of the layout
	 *
	 */
	public boolean getJustify() {
		checkLayout();
		return fJustify;
	}

	/**
	 * Returns the embedding level of the character at the given
	 * character offset.
	 *
	 * @param offset the character offset to return the level for
	 *
	 */
	public int getLevel(int offset) {
		checkLayout();
		// Always 0, so every character is treated as left-to-right.
		return 0;
	}

	/**
	 * Returns the bounding rectangle of the line with the given
	 * line index in the receiver.
	 *
	 * @param lineIndex the index of the line for which we're running the query
	 *
	 * @return the line bounds
	 *
	 */
	public final Rectangle2D.Double getLineBounds(int lineIndex) {
		validateLayout();
		if (lineIndex < 0 || lineIndex >= getLineCount()) {
			throw new IllegalArgumentException("Line index out of bounds: " + lineIndex + " / " + getLineCount());
		}
		double[] bounds = new double[4];
		getLineBounds(fTextLayout, lineIndex, bounds);
		// The native call reports edges, which are turned into width and height here.
		return new Rectangle2D.Double(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
	}

	/**
	 * Returns the rendering bounding rectangle of the line with the given
	 * line index in the receiver.
	 *
	 * @param lineIndex a valid line index in the receiver
	 * @param x the x origin
	 * @param y the y origin
	 *
	 * @return the line bounds
	 *
	 */
	public final Rectangle getRenderingLineBounds(int lineIndex, double x, double y) {
		validateLayout();
		if (lineIndex < 0 || lineIndex >= getLineCount()) {
			throw new IllegalArgumentException("Line index out of bounds: " + lineIndex + " / " + getLineCount());
		}
		int[] bounds = new int[4];
		getRenderingLineBounds(fTextLayout, lineIndex, x, y, bounds);
		return new Rectangle(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
	}

	// TODO: Maybe this is not needed. It's very simple and can be precomputed.
	public final Rectangle getRenderingBounds(int startOffset, int endOffset, double x, double y) {
		validateLayout();
		if (startOffset < 0 || startOffset > endOffset || endOffset > fText.length())
			throw new IllegalArgumentException("Text range out of bounds: (" + startOffset + ", " + endOffset + ") / " + getLineCount());
		int[] bounds = new int[4];
		// See also getLineBounds(...) and getRenderingLineBounds(...)
		getRenderingBounds(fTextLayout, startOffset, endOffset, x, y, bounds);
		return new Rectangle(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
	}

	
	/**
	 * Returns the height of the line with the given index
	 * in the receiver.
	 *
	 * @param lineIndex the index of the line for which we're running the query
	 *
	 * @return the line height
	 *
	 */
	public final double getLineHeight(int lineIndex) {
		validateLayout();
		if (lineIndex < 0 || lineIndex >= getLineCount()) {
			throw new IllegalArgumentException("Line index out of bounds: " + lineIndex + " / " + getLineCount());
		}
		return getLineHeight(fTextLayout, lineIndex);
	}

	/**
	 * Returns the number of lines in the text with respect to the receiver's width.
	 * A text that is width of the receivers width will take up one line.  A
	 * receiver with an width wrap consisting of two shorter pieces of text will
	 * have two lines.  If the receiver doesn't have an width (-1), then the
	 * line count will be the number of lines in the text, i.e. lines separated
	 * by any new line character.
	 *
	 * @return the number of lines in the text
	 * 
	 */
	public final int getLineCount() {
		validateLayout();
		return fLayoutedLineCount;
	}

	/**
	 * Returns the line number of the given offset.
	 *
	 * @param offset the character offset to return the line number for
	 *
	 * @return the text line index which encloses the given character offset
	 *
	 */
	public final int getLineIndex(int offset) {
		validateLayout();
		return getLineIndex(fTextLayout, offset);
	}

	/**
	 * Returns the font metrics of the line with the given index.
	 *
	 * @param lineIndex
	 * @return the metrics of the requested line
	 *
	 */
	public final FontMetrics getLineMetrics(int lineIndex) {
		validateLayout();
		if (lineIndex < 0 || lineIndex >= getLineCount())
			throw new IllegalArgumentException("Line index out of bounds: " + lineIndex + " / " + getLineCount());
		double[] metrics = new double[5];
		getLineMetrics(fTextLayout, lineIndex, metrics);
		return new FontMetrics(metrics[0], metrics[1], metrics[2], metrics[3], metrics[4]);
	}

	/**
	 * Returns the line offsets.
	 *
	 * @return the start offsets of the lines, followed by the text length
	 */
	public final int[] getLineOffsets() {
		validateLayout();
		// A text cannot have more lines than characters, so length + 2 leaves room for every line
		// start plus the closing text length.
		int size = fText.length() + 2;
		int[] lineOffsets = new int[size];
		int lineOffsetCount = size;
		if (fText.length() > 0) {
			lineOffsetCount = getLineOffsets(fTextLayout, lineOffsets);
			// One extra slot holds the text length that ends the array, e.g. "ab\ncd" on two lines
			// gives [0, 3, 5].
			++lineOffsetCount;
			if (lineOffsetCount < lineOffsets.length) {
				int[] trimmedLineOffsets = new int[lineOffsetCount];
				System.arraycopy(lineOffsets, 0, trimmedLineOffsets, 0, lineOffsetCount - 1);
				lineOffsets = trimmedLineOffsets;
			}
		} else {
			// Non-OO hack in case of empty text
			lineOffsets[0] = 0;
		}
		// For empty text the result is [0, 0].
		lineOffsets[lineOffsetCount - 1] = fText.length();
		return lineOffsets;
	}

	/**
	 * Returns the location for the character at the given offset.
	 * <p>
	 * If <code>trailing</code> is true, the location returned is the trailing
	 * edge of the character at the given offset.  The trailing edge may be on
	 * a different line than the leading edge, and the trailing edge may be
	 * the same or different on cluster boundaries than the leading edge.
	 * The width of a character may be reflected in the distance between the
	 * leading and trailing edge locations.
	 * <p>
	 * If <code>trailing</code> is false, the location is the same as the one
	 * returned by getLocation() for the given character offset.
	 * </p><p>
	 * The offset is assumed to be on a cluster boundary.
	 * </p>
	 * @param offset the character offset
	 * @param trailing whether to return the trailing edge location
	 * @return the leading or trailing edge location
	 *
	 */
	public final Point2D.Double getLocation(int offset, boolean trailing) {
		validateLayout();
		double[] location = new double[8];
		getTextBounds(fTextLayout, offset, location);
		if (trailing) {
			return new Point2D.Double(location[2], location[1]);
		} else {
			return new Point2D.Double(location[0], location[1]);
		}
	}
	
	/**
	 * Returns the location for the character at the given offset.
	 *
	 * @param offset the character offset
	 * @param location structure to return the location info into
	 * @param trailing whether to return the trailing edge location
	 *
	 */
	public final void getLocation(int offset, LocationInfo location, boolean trailing) {
		validateLayout();
		if (location == null)
			throw new IllegalArgumentException();
		double[] metrics = new double[8];
		getTextBounds(fTextLayout, offset, metrics);
		location.x = trailing ? metrics[2] : metrics[0];
		location.y = metrics[1];
		location.baseLineOffset = metrics[4];
		location.ascent = metrics[5];
		location.descent = metrics[6];
		location.fontSize = metrics[7];
	}

	public final int getNextOffset(int offset, int movement) {
		validateLayout();
		return getNextOffset(fTextLayout, offset, movement);
	}

	/**
	 * Returns the character offset for the given point.
	 * The trailing parameter is used if the point is over a leading edge of a character.
	 * In this case, the offset of the trailing side of the character is returned.
	 * This is useful for inserting characters at, for example, the mouse cursor
	 * position. For example, a position halfway up the glyph returns the end of
	 * the previous character. A position halfway down the glyph would be the
	 * end of the current character.
	 * An offset is considered to be on a cluster boundary if the given point is
	 * within the bounding box of the corresponding cluster.
	 * <p>
	 * Example:
	 * </p>
	 * <pre>
	 * int[] trailing = new int[1];
	 * int offset = textLayout.getOffset(new Point(200, 200), trailing);
	 * if (offset != -1) return;
	 * if (offset == text.length () || trailing[0] == 0) {
	 *     // point is over leading edge
	 * } else {
	 *     // point is over trailing edge
	 * }
	 * </pre>
	 *
	 * @param point the point used to locate the offset
	 * @param trailing a buffer of at least one element used for returning the
	 *			position of the trailing edge of the offset.  The trailing parameter
	 *			may be null
	 *
	 * @return the character offset which corresponds to the given x, y location
	 *
	 */
	public final int getOffset(Point2D.Double point, int[] trailing) {
		validateLayout();
		if (point == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
		return getOffset(point.x, point.y, trailing);
	}

	/**
	 * Returns the character offset for the given point. 
	 * The trailing parameter is used if the point is over a leading edge of a character.
	 * In this case, the offset of the trailing side of the character is returned.
	 * This is useful for inserting characters at, for example, the mouse cursor
	 * position. For example, a position halfway up the glyph returns the end of
	 * the previous character. A position halfway down the glyph would be the
	 * end of the current character.
	 * An offset is considered to be on a cluster boundary if the given point is
	 * within the bounding box of the corresponding cluster.
	 *<p>
	 * Notes:
	 * </p>
	 * <ul>
	 * <li>The x boundaries of a character actually span from the left edge to
	 * to the right edge of the bounding box.</li>
	 * <ul>
	 * <p>
	 * Example:
	 * </p>
	 * <pre>
	 * int[] trailing = new int[1];
	 * int offset = textLayout.getOffset(200, 200, trailing);
	 * if (offset != -1) return;
	 * if (offset == text.length () || trailing[0] == 0) {
	 *     // point is over leading edge
	 * } else {
	 *     // point is over trailing edge
	 * }
	 * </pre>
	 *
	 * @param x the x coordinate of the point used to locate the offset
	 * @param y the y coordinate of the point used to locate the offset
	 * @param trailing a buffer of at least one element used for returning the
	 *			position of the trailing edge of the offset.  The trailing parameter
	 *			may be null
	 *
	 * @return the character offset which corresponds to the given x, y location
	 *
	 */
	public final int getOffset(double x, double y, int[] trailing) {
		validateLayout();
		// A scratch array replaces a null trailing so the native call always has a slot to write
		// to.
		if (trailing == null) trailing = new int[1];
		else if (trailing.length < 1) throw new IllegalArgumentException("trailing argument must be of at least size one.");
		return getOffset(fTextLayout, x, y, trailing);
	}

	/**
	 * Returns the orientation of the receiver.
	 *
	 * @return the orientation style, always SWT.LEFT_TO_RIGHT
	 *
	 */
	// TODO: Remove / make compatible to SWT
	public final int getOrientation() {
		checkLayout();
		return SWT.LEFT_TO_RIGHT;
	}
	
	public final int getPreviousOffset(int offset, int movement) {
		validateLayout();
		return getPreviousOffset(fTextLayout, offset, movement);
	}

	/**
	 * Returns the ranges of text in the receiver that have explicitly set
	 * <code>TextStyle</code>s associated with them.
	 *
	 * @return the receiver's ranges
	 *
	 */
	public int[] getRanges() {
		checkLayout();
		// Each styled run yields an inclusive start, end pair; unstyled runs and the bounding item
		// yield nothing. For [{0,null},{3,s},{6,null},{10}] the result is [3, 5].
		int[] ranges = new int[fStylesCount * 2];
		int count = 0;
		for (int i = 0; i < fStylesCount - 1; i++) {
			if (fStyles[i].style != null) {
				ranges[count++] = fStyles[i].start;
				ranges[count++] = fStyles[i + 1].start - 1;
			}
		}
		if (count != ranges.length) {
			int [] trimmedRanges = new int [count];
			System.arraycopy(ranges, 0, trimmedRanges, 0, count);
			ranges = trimmedRanges;
		}
		return ranges;
	}
	
	public int[] getSegments() {
		checkLayout();
		return fSegments;
	}
	
	public char[] getSegmentsChars() {
		checkLayout();
		return fSegmentsChars;
	}
	
	/**
	 * Returns the receiver's line spacing in points.  The line spacing is the
	 * space left between lines.
	 *
	 * @return the line spacing of the layout
	 *
	 */
	public double getSpacing() {
		checkLayout();
		return fLineSpacing;
	}

	/**
	 * Gets the style of the receiver at the specified character offset,
	 * if one exists.
	 *
	 * @param offset the offset to return the style of the receiver at
	 *
	 * @return the style at the specified offset of the receiver or null
	 *
	 */
	public TextStyle getStyle(int offset) {
		int runIndex = getStyleRangeIndex(offset);
		return (runIndex >= 0) ? fStyles[runIndex].style : null;
	}
	
	/**
	 * Gets the style range of the receiver at the specified character offset,
	 * if one exists.
	 *
	 * @param offset the offset to return the style range of the receiver at
	 *
	 * @return the style range at the specified offset of the receiver or null
	 *
	 */
	public TextStyleRange getStyleRange(int offset) {
		int runIndex = getStyleRangeIndex(offset);
		if (runIndex < 0) return null;
		StyleItem styleItem = fStyles[runIndex];
		TextStyleRange styleRange = new TextStyleRange(styleItem.style);
		styleRange.start = styleItem.start;
		// fStyles[runIndex + 1] exists because getStyleRangeIndex only returns an index whose
		// successor it has examined.
		styleRange.length = fStyles[runIndex+1].start - styleRange.start;
		return styleRange;
	}

	/**
	 * Returns the style ranges of the receiver in text order, each with its start and length.
	 * Together they cover the whole text.
	 *
	 * @param styledOnly if true, runs without a style are left out; if false, such a run is
	 *        returned as a range with an uninitialized style
	 *
	 * @return the style ranges of the receiver
	 */
	public TextStyleRange[] getStyleRanges(boolean styledOnly) {
		checkLayout();
		java.util.List<TextStyleRange> ranges = new java.util.ArrayList<TextStyleRange>(fStylesCount);
		// The last item is the bounding entry and starts no run.
		for (int runIndex = 0; runIndex < fStylesCount - 1; runIndex++) {
			StyleItem styleItem = fStyles[runIndex];
			int length = fStyles[runIndex + 1].start - styleItem.start;
			if (length <= 0 || (styledOnly && styleItem.style == null)) continue;
			TextStyleRange styleRange = new TextStyleRange(styleItem.style);
			styleRange.start = styleItem.start;
			styleRange.length = length;
			ranges.add(styleRange);
		}
		return ranges.toArray(new TextStyleRange[ranges.size()]);
	}

	/**
	 * Returns the index of the range with the specified offset.
	 */
	private int getStyleRangeIndex(int offset) {
		// offset must lie in 0..length-1. The run whose successor starts after offset is returned.
		checkLayout();
		int length = fText.length();
		if (offset < 0 || offset >= length)
			SWT.error(SWT.ERROR_INVALID_RANGE);
		for (int runIndex = 1; runIndex < fStylesCount; runIndex++) {
			if (fStyles[runIndex].start > offset) {
				// Ignore the last style since it's the bounding range +1
				return runIndex - 1;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the receiver's styles
	 *
	 * @return the styles of the receiver
	 *
	 */
	public TextStyle[] getStyles() {
		checkLayout();
		// Styles appear in run order, and a style used by several runs appears once per run.
		TextStyle[] styles = new TextStyle[fStylesCount];
		int count = 0;
		for (int i = 0; i < fStylesCount; i++) {
			if (fStyles[i].style != null)
				styles[count++] = fStyles[i].style;
		}
		if (count != styles.length) {
			TextStyle[] newStyles = new TextStyle[count];
			System.arraycopy(styles, 0, newStyles, 0, count);
			styles = newStyles;
		}
		return styles;
	}

	/**
	 * Does not check for disposal. Runs with no background, or one equal to defaultBackground, do
	 * not count.
	 */
	public boolean hasNonDefaultBackground(Color defaultBackground) {
		for (int i = 0; i < fStylesCount; i++) {
			TextStyle style = fStyles[i].style;
			if (style != null && style.background != null && !style.background.equals(defaultBackground)) return true;
		}
		return false;
	}
	
	/**
	 * Returns the locations of the tab stops in the receiver.
	 *
	 * @return the array of tab stop locations
	 *
	 */
	public double[] getTabs() {
		checkLayout();
		// The empty array is returned as is. A non-empty one is copied so callers cannot alter the
		// tab stops.
		if (fTabs.length == 0) return fTabs;
		double[] copy = new double[fTabs.length];
		System.arraycopy(fTabs, 0, copy, 0, fTabs.length);
		return copy;
	}
	
	/**
	 * Returns the alignments of the tab stops in the receiver.
	 *
	 * @return the alignment array of tab stops
	 *
	 */
	public int[] getTabAlignments() {
		checkLayout();
		if (fTabAlignments.length == 0) return fTabAlignments;
		int[] copy = new int[fTabAlignments.length];
		System.arraycopy(fTabAlignments, 0, copy, 0, fTabAlignments.length);
		return copy;
	}
	
	/**
	 * Returns the text of this TextLayout.
	 *
	 * @return the raw text of the layout
	 *
	 */
	public String getText() {
		checkLayout();
		return fText;
	}
	
	/**
	 * Returns the text engine of this TextLayout.
	 *
	 * @return the text engine of the layout
	 *
	 */
	public TextEngine getTextEngine() {
		checkLayout();
		return fTextEngine;
	}
	
	/**
	 * Returns the wrap width of the receiver, or -1 if lines don't wrap.
	 *
	 * @return the width of the layout
	 *
	 */
	public double getWidth() {
		checkLayout();
		return fWrapWidth;
	}
	
	/**
	 * Returns the receiver's wrap indent in pixels.
	 * The wrap indent is the indentation applied
	 * to all lines in the receiver except the first one. 
	 *
	 * @return the wrap indent of the layout
	 *
	 */
	public double getWrapIndent() {
		checkLayout();
		return fWrapIndent;
	}

	public final boolean isDisposed() {
		return fTextLayout == 0;
	}
	
	public void printLayout(boolean onScreen) {
		checkLayout();
		printLayout(fTextLayout, onScreen);
	}

	/**
	 * Sets the receiver's alignment.  The alignment controls how a line of text
	 * is positioned horizontally.  The argument should be one of <code>LEFT</code>,
	 * <code>RIGHT</code> or <code>CENTER</code>.
	 * <p>
	 * The default alignment is <code>LEFT</code>.
	 * </p>
	 *
	 * @param alignment the new alignment
	 *
	 */
	public void setAlignment(int alignment) {
		checkLayout();
		Alignment newAlignment;
		switch (alignment) {
			case SWT.LEFT:
				newAlignment = Alignment.LEFT;
				break;
			case SWT.RIGHT:
				newAlignment = Alignment.RIGHT;
				break;
			case SWT.CENTER:
				newAlignment = Alignment.CENTER;
				break;
			default:
				throw new IllegalArgumentException("The alignment must be one of" + "SWT.LEFT, SWT.RIGHT or SWT.CENTER.");
		}
		if (fAlignment == newAlignment) {
			return;
		}
		fAlignment = newAlignment;
		// Sent straight to the native layout as the enum ordinal.
		setAlignment(fTextLayout, fAlignment.ordinal());
	}
	
	/**
	 * Sets the ascent of the receiver. Values below -1 are rejected.
	 *
	 * @param ascent the new ascent of the layout
	 *
	 */
	public void setAscent(double ascent) {
		checkLayout();
		// -1 is the smallest accepted value. The value is not sent to the native layout here; it
		// only invalidates the cached layout.
		if (ascent < -1) SWT.error(SWT.ERROR_INVALID_ARGUMENT);
		if (fAscent == ascent) return;
		fAscent = ascent;
		invalidateLayout();
	}
	
	/**
	 * Sets the descent of the receiver. Values below -1 are rejected.
	 *
	 * @param descent the new descent of the layout
	 *
	 */
	public void setDescent(double descent) {
		checkLayout();
		if (descent < -1) SWT.error(SWT.ERROR_INVALID_ARGUMENT);
		if (fDescent == descent) return;
		fDescent = descent;
		invalidateLayout();
	}
	
	/**
	 * Sets the layout flags of the receiver.
	 *
	 * @param flags 
	 *
	 */
	public void setFlags(int flags) {
		checkLayout();
		// Sent to the native layout at once, and updateLayout re-sends the flags on every rebuild.
		if (fFlags == flags) return;
		fFlags = flags;
		setFlags(fTextLayout, fFlags);
	}
	
	/**
	 * Sets the font that is currently being used by the receiver to draw and measure text.
	 *
	 * @param font the new font for the receiver, or null to indicate the default font
	 *
	 */
	public void setFont(Font font) {
		checkLayout();
		// Compared by identity, so an equal but distinct Font object still forces a relayout.
		if (fFont == font) return;
		invalidateLayout();
		fFont = font;
	}
	
	/**
	 * Sets the indent of the receiver. This indent it applied to the first line of each paragraph.
	 *
	 * @param indent new indent
	 *
	 */
	public void setIndent(double indent) {
		checkLayout();
		if (fFirstLineIndent == indent) return;
		fFirstLineIndent = indent;
		setFirstLineIndent(fTextLayout, indent);
	}
	
	/**
	 * Adds spacing between glyphs in points.
	 *
	 * @param spacing new glyph spacing
	 *
	 */
	public void setGlyphSpacing(double spacing) {
		checkLayout();
		if (fGlyphSpacing == spacing) return;
		fGlyphSpacing = spacing;
		setGlyphSpacing(fTextLayout, spacing);
	}
	
	/**
	 * Sets the justification of the receiver.
	 *
	 * @param justify new justify
	 *
	 */
	public void setJustify(boolean justify) {
		checkLayout();
		if (justify == fJustify) return;
		fJustify = justify;
		setJustify(fTextLayout, justify);
	}
	
	/**
	 * Has no effect; only left-to-right orientation is supported.
	 *
	 * @param orientation new orientation style
	 *
	 */
	// TODO: remove/make awtcompatible
	public void setOrientation(int orientation) {
		checkLayout();
	}
	
	/**
	 * Sets the line spacing of the receiver.  The line spacing
	 * is the space left between lines.
	 *
	 * @param spacing the new line spacing
	 *
	 */
	public void setSpacing(double spacing) {
		checkLayout();
		// Negative spacing throws, unlike setWrapIndent, which ignores bad input.
		if (spacing < 0) throw new IllegalArgumentException("Line spacing must not be negative");
		if (spacing == fLineSpacing) return;
		fLineSpacing = spacing;
		setLineSpacing(fTextLayout, fLineSpacing);
	}
	
	public void setSegments(int [] segments) {
		checkLayout();
	}
	
	public void setSegmentsChars(char [] segmentsChars) {
		checkLayout();
	}
	
	/**
	 * Sets the style of the receiver for the specified range. Styles previously
	 * set for that range will be overwritten. The start offset must be less
	 * than or equal to the end offset. Setting a style that is already set has
	 * no effect.
	 *
	 * @param style the style
	 * @param start the start offset of the range
	 * @param end the end offset of the range
	 *
	 */
	public void setStyle(TextStyle style, int start, int end) {
		setStyle(style, start, end, true);
	}

	/**
	 * Sets the style of the receiver for the specified range, like
	 * {@link #setStyle(TextStyle, int, int)}.
	 *
	 * @param relayout false when only drawing attributes change (underlines, colors). The style
	 *        runs reach the native layout only as a whole, so the layout is rebuilt on the next
	 *        query in either case.
	 */
	public void setStyle(TextStyle style, int start, int end, boolean relayout) {
		// fStyles is kept sorted by start. Run i covers start through fStyles[i + 1].start - 1,
		// and the last item is a bounding entry whose start equals the text length; every branch
		// below must preserve this. Example on a 10-char text: [{0,null},{10}] becomes
		// [{0,null},{3,s},{6,null},{10}] after setStyle(s, 3, 5).
		checkLayout();
		int length = fText.length();
		// Styles cannot be attached to empty text, and a reversed range is ignored rather than
		// swapped.
		if (length == 0) return;
		if (start > end) return;
		// Both ends are clamped into 0..length-1, so an end past the text styles up to the last
		// character.
		start = Math.min(Math.max(0, start), length - 1);
		end = Math.min(Math.max(0, end), length - 1);
		int low = -1;
		int high = fStylesCount;
		// Binary search for the run that contains start. It ends with high at the smallest index
		// whose following run begins after start; each probe reads fStyles[index + 1], which
		// relies on the bounding item.
		while (high - low > 1) {
			int index = (high + low) / 2;
			if (fStyles[index + 1].start > start) {
				high = index;
			} else {
				low = index;
			}
		}
		// The same range with an equal style, or null over null, changes nothing, so return before
		// invalidating the layout.
		if (0 <= high && high < fStylesCount) {
			StyleItem item = fStyles[high];
			if (item.start == start && fStyles[high + 1].start - 1 == end) {
				if (style == null) {
					if (item.style == null) return;
				} else {
					if (style.equals(item.style)) return;
				}
			}
		}
		invalidateLayout();
		// general case
		int modifyStart = high, modifyEnd = high;
		// Extend modifyEnd over every run that begins at or before end. The runs from modifyStart
		// to modifyEnd are the ones the new range touches.
		while (modifyEnd < fStylesCount - 1) {
			if (fStyles[modifyEnd + 1].start > end) break;
			modifyEnd++;
		}
		// The range lies inside a single run.
		if (modifyStart == modifyEnd) {
			int styleStart = fStyles[modifyStart].start;
			int styleEnd = fStyles[modifyEnd + 1].start - 1;
			// Exact match: only that run's style is replaced and no items move.
			if (styleStart == start && styleEnd == end) {
				fStyles[modifyStart].style = style;
				return;
			}
			// Strictly inside: split the run into three, which needs two new items. The third item
			// takes over the old run's style from end + 1.
			if (styleStart != start && styleEnd != end) {
				int newLength = fStylesCount + 2;
				if (newLength > fStyles.length) {
					// Capacity grows to max(64, 2 * needed) but never beyond needed + 1024, e.g. 4
					// gives 64 and 2000 gives 3024.
					StyleItem[] newStyles = new StyleItem[Math.min(newLength + 1024, Math.max(64, newLength * 2))];
					System.arraycopy(fStyles, 0, newStyles, 0, fStylesCount);
					fStyles = newStyles;
				}
				// Shift the tail, including the bounding item, two slots right to free modifyStart
				// + 1 and modifyStart + 2.
				System.arraycopy(fStyles, modifyEnd + 1, fStyles, modifyEnd + 3, fStylesCount - modifyEnd - 1);
				StyleItem item = new StyleItem();
				item.start = start;
				item.style = style;
				fStyles[modifyStart + 1] = item;
				item = new StyleItem();
				item.start = end + 1;
				item.style = fStyles[modifyStart].style;
				fStyles[modifyStart + 2] = item;
				fStylesCount = newLength;
				return;
			}
		}
		// A range that starts or ends exactly on a run edge fully covers that run, so the run is
		// dropped instead of trimmed.
		if (start == fStyles[modifyStart].start) modifyStart--;
		if (end == fStyles[modifyEnd + 1].start - 1) modifyEnd++;
		// One item is inserted and the modifyEnd - modifyStart - 1 runs strictly between the
		// bounds are removed.
		int newLength = fStylesCount + 1 - (modifyEnd - modifyStart - 1);
		if (newLength > fStyles.length) {
			StyleItem[] newStyles = new StyleItem[Math.min(newLength + 1024, Math.max(64, newLength * 2))];
			System.arraycopy(fStyles, 0, newStyles, 0, fStylesCount);
			fStyles = newStyles;
		}
		// Move the tail so the run after the range lands right after the new item.
		// System.arraycopy copies overlapping ranges correctly in either direction.
		System.arraycopy(fStyles, modifyEnd, fStyles, modifyStart + 2, fStylesCount - modifyEnd);
		StyleItem item = new StyleItem();
		item.start = start;
		item.style = style;
		fStyles[modifyStart + 1] = item;
		// The following run keeps its style but now begins after end.
		fStyles[modifyStart + 2].start = end + 1;
		fStylesCount = newLength;
	}
	
	/**
	 * Sets the tab stops in the receiver. The alignment array must be the
	 * same size as the tabs array, or both must be null.
	 *
	 * @param tabs the tab stop locations or null
	 * @param alignment the alignment array or null
	 *
	 */
	public void setTabs(double [] tabs, int [] alignment) {
		checkLayout();
		// Tabs and alignments must both be null, or both non-null with equal lengths. Null clears
		// the tab stops.
		if ((tabs == null && alignment != null) || (tabs != null && alignment == null) || (tabs != null && alignment != null && tabs.length != alignment.length)) {
			throw new IllegalArgumentException("The lengths of the tabs array and alignment arrays must match!");
		}
		if (tabs == null) {
			this.fTabs = new double[0];
			this.fTabAlignments = new int[0];
		} else {
			// Copies are taken, so later changes to the caller's arrays do not reach the layout.
			this.fTabs = new double[tabs.length];
			System.arraycopy(tabs, 0, this.fTabs, 0, tabs.length);
			this.fTabAlignments = new int[alignment.length];
			System.arraycopy(alignment, 0, this.fTabAlignments, 0, alignment.length);
		}
		
		setTabs(fTextLayout, fTabs, fTabAlignments);
	}
	
	/**
	 * Sets the text of the receiver.
	 *
	 * @param text the new text
	 *
	 */
	public void setText(String text) {
		checkLayout();
		if (text == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
		// Equal text keeps the existing styles; any other text discards all of them.
		if (text.equals(fText))  return;
		invalidateLayout();
		fText = text;
		// Fresh style list: one unstyled run at 0 and the bounding item at the text length.
		fStyles = new StyleItem[2];
		fStyles[0] = new StyleItem();
		// initial 0-length style
		fStyles[1] = new StyleItem(); // bounding 0-length style
		fStyles[1].start = text.length();
		fStylesCount = 2;
	}
	
	/**
	 * Sets the width of the receiver, which determines how text should wrap and
	 * align.
	 *
	 * @param width the new width of the layout, relative to left of the text engine (in points)
	 *
	 */
	public void setWidth(double width) {
		checkLayout();
		// -1 means no wrapping. Zero and values below -1 are rejected.
		if (width < -1 || width == 0) {
			SWT.error(SWT.ERROR_INVALID_ARGUMENT);
		}
		if (fWrapWidth == width) return;
		fWrapWidth = width;
		setWidth(fTextLayout,fWrapWidth);
	}
	
	/**
	 * Sets the indent of the receiver.  This indent it applied to all lines
	 * but the first in each paragraph.
	 *
	 * @param wrapIndent new indent
	 *
	 */
	public void setWrapIndent(double wrapIndent) {
		checkLayout();
		// Negative wrap indents are ignored without an error.
		if (wrapIndent < 0.0) return;
		if (fWrapIndent == wrapIndent) return;
		fWrapIndent = wrapIndent;
		setLineIndent(fTextLayout, fWrapIndent);
	}

	/**
	 * Multiplies every run's font size on the next layout. A layout built with the scaling
	 * constructor has this already multiplied by hScale.
	 */
	public void setFontSizeScale(double fontSizeScale) {
		checkLayout();
		if (fScale == fontSizeScale) return;
		invalidateLayout();
		fScale = fontSizeScale;
	}

	public double getParagraphSpacingTop() {
		return fParagraphSpacingTop;
	}

	/**
	 * No disposal check and no relayout, because only getBounds() and getHeight() read the
	 * spacing, at query time.
	 */
	public void setParagraphSpacingTop(double paragraphSpacingTop) {
		fParagraphSpacingTop = paragraphSpacingTop;
	}

	public double getParagraphSpacingBottom() {
		return fParagraphSpacingBottom;
	}

	public void setParagraphSpacingBottom(double paragraphSpacingBottom) {
		fParagraphSpacingBottom = paragraphSpacingBottom;
	}
	
	@Override
	public String toString() {
		if (isDisposed()) return "TextLayout {*DISPOSED*}";
		return super.toString();
	}

	private native long createTextLayout(long aggContext);
	private native long createTextLayout(long otherTextLayout, double wScale, double hScale, int flags);
	private native void disposeTextLayout(long textLayout);
	
	private native void setText(long textLayout, String text);
	private native void setFirstLineIndent(long textLayout, double indent);
	private native void setGlyphSpacing(long textLayout, double spacing);
	private native void setLineIndent(long textLayout, double wrapIndent);
	private native void setWidth(long textLayout, double width);
	private native void setAlignment(long textLayout, int alignment);
	private native void setJustify(long textLayout, boolean justify);
	private native void setLineSpacing(long textLayout, double lineSpacing);
	private native void setTabs(long textLayout, double[] tabs, int[] tabAlignments);
	private native void setFlags(long textLayout, int flags);

	private native void clearStyleRuns(long textLayout);
	private native void addStyleRun(long textLayout, int startIndex,
			String filePath, int faceIndex, int fauxStyle, double pointSize,
			int fontStyle, double customAscent, double customDescent, double customWidth,
			int fgRed, int fgGreen, int fgBlue, int bgRed, int bgGreen, int bgBlue,
			boolean drawStrikeout, int strikeRed, int strikeGreen, int strikeBlue,
			boolean drawUnderline, int underlineStyle, int underlineRed, int underlineGreen, int underlineBlue);

	private native void computeLayout(long textLayout);

	private native double getWidth(long textLayout);
	private native double getHeight(long textLayout);

	private native int getLineCount(long textLayout);
	private native int getLineIndex(long textLayout, int index);
	private native double getLineWidth(long textLayout, int index);
	private native void getLineBounds(long textLayout, int lineIndex, double[] lineBounds);
	private native void getRenderingLineBounds(long textLayout, int lineIndex,
			double origX, double origY, int[] renderingLineBounds);
	private native void getRenderingBounds(long textLayout, int startIndex,
			int endIndex, double origX, double origY, int[] renderingBounds);
	private native double getLineHeight(long textLayout, int lineIndex);
	private native void getTextBounds(long textLayout, int index, double[] bounds);

	private native int getLineOffsets(long textLayout, int[] lineOffsets);
	private native int getOffset(long textLayout, double x, double y, int[] includeTrailing);
	private native void getLineMetrics(long textLayout, int lineIndex, double[] lineMetrics);
	
	private native int getPreviousOffset(long textLayout, int offset, int movement);
	private native int getNextOffset(long textLayout, int offset, int movement);

	private native void printLayout(long textLayout, boolean onScreen);
}
