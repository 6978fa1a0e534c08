/*
 * Wraps an SWT TextLayout and adds empty space above and below its paragraph while keeping the
 * wrapped layout's own coordinates unchanged. Most methods simply forward to the inner layout.
 * Every vertical position that goes out (line bounds, range bounds, locations, drawing) is moved
 * down by the top spacing, and getOffset moves incoming y back up, so a point and its offset map
 * to each other. The bottom spacing only makes the overall bounds taller.
 */
package org.eclipse.swt.custom;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;

/**
 * A proxy for a TextLayout that adds additional spacing between paragraphs.
 */
public class SpacedTextLayout {
	/**
	 * The inner layout, created in the constructor and released by dispose; callers must dispose
	 * this proxy to free it.
	 */
	private TextLayout fLayout;
	/**
	 * Top spacing, default 0, so until it is set the proxy reports exactly what the inner layout
	 * reports.
	 */
	private int fParagraphSpacingTop= 0;
	/**
	 * Bottom spacing affects nothing but the height from getBounds(); no line or point is moved by
	 * it.
	 */
	private int fParagraphSpacingBottom= 0;
	
	public SpacedTextLayout(Device device) {
		fLayout= new TextLayout(device);
	}

	public void dispose() {
		fLayout.dispose();
	}

	public TextStyle[] getStyles() {
		return fLayout.getStyles();
	}

	public TextStyle getStyle(int offset) {
		return fLayout.getStyle(offset);
	}

	public void setStyle(TextStyle style, int start, int end) {
		fLayout.setStyle(style, start, end);
	}

	public int[] getRanges() {
		return fLayout.getRanges();
	}

	public void setFont(Font font) {
		fLayout.setFont(font);
	}

	public void setAscent(int ascent) {
		fLayout.setAscent(ascent);
	}

	public void setDescent(int descent) {
		fLayout.setDescent(descent);
	}

	public String getText() {
		return fLayout.getText();
	}

	public void setText(String text) {
		fLayout.setText(text);
	}

	public void setOrientation(int orientation) {
		fLayout.setOrientation(orientation);
	}

	public void setSegments(int[] offsets) {
		fLayout.setSegments(offsets);
	}

	public void setSegmentsChars(char[] chars) {
		fLayout.setSegmentsChars(chars);
	}

	public int getWidth() {
		return fLayout.getWidth();
	}

	public void setWidth(int width) {
		fLayout.setWidth(width);
	}

	public int getSpacing() {
		return fLayout.getSpacing();
	}

	public void setSpacing(int spacing) {
		fLayout.setSpacing(spacing);
	}
	
	public int getParagraphSpacingTop() {
		return fParagraphSpacingTop;
	}

	public void setParagraphSpacingTop(int paragraphSpacingTop) {
		fParagraphSpacingTop= paragraphSpacingTop;
	}

	public int getParagraphSpacingBottom() {
		return fParagraphSpacingBottom;
	}

	public void setParagraphSpacingBottom(int paragraphSpacingBottom) {
		fParagraphSpacingBottom= paragraphSpacingBottom;
	}

	public void setTabs(int[] tabs) {
		fLayout.setTabs(tabs);
	}

	public int getIndent() {
		return fLayout.getIndent();
	}

	public void setIndent(int indent) {
		fLayout.setIndent(indent);
	}

	public void setWrapIndent(int wrapIndent) {
		fLayout.setWrapIndent(wrapIndent);
	}

	public void setAlignment(int alignment) {
		fLayout.setAlignment(alignment);
	}

	public int getAlignment() {
		return fLayout.getAlignment();
	}

	public Font getFont() {
		return fLayout.getFont();
	}

	public boolean getJustify() {
		return fLayout.getJustify();
	}

	public int[] getTabs() {
		return fLayout.getTabs();
	}

	public int getWrapIndent() {
		return fLayout.getWrapIndent();
	}

	public int getOrientation() {
		return fLayout.getOrientation();
	}

	public void setJustify(boolean justify) {
		fLayout.setJustify(justify);
	}

	public Device getDevice() {
		return fLayout.getDevice();
	}

	public int getLineCount() {
		return fLayout.getLineCount();
	}

	public Rectangle getLineBounds(int lineIndex) {
		Rectangle r= fLayout.getLineBounds(lineIndex);
		// The rectangle from the inner layout is changed in place before it is returned; with top
		// spacing 4, a line the inner layout puts at y 0 is reported at y 4.
		r.y += fParagraphSpacingTop;
		return r;
	}

	public Rectangle getBounds() {
		Rectangle r= fLayout.getBounds();
		// Spacing is added only when the layout has a non-zero height, so a zero height stays
		// zero; for height 20, top 4 and bottom 6 the result is 30, with width unchanged.
		if (r.height > 0)
			r.height= r.height + fParagraphSpacingTop + fParagraphSpacingBottom;
		return r;
	}

	public Rectangle getBounds(int start, int end) {
		Rectangle r= fLayout.getBounds(start, end);
		// Range bounds get the same top shift as lines, so selection and hit areas line up with
		// where draw() paints the text.
		r.y= r.y + fParagraphSpacingTop;
		return r;
	}

	public FontMetrics getLineMetrics(int lineIndex) {
		return fLayout.getLineMetrics(lineIndex);
	}

	public Point getLocation(int offset, boolean trailing) {
		Point location= fLayout.getLocation(offset, trailing);
		location.y= location.y + fParagraphSpacingTop;
		return location;
	}

	public int getLineIndex(int offset) {
		return fLayout.getLineIndex(offset);
	}

	public int getLevel(int offset) {
		return fLayout.getLevel(offset);
	}

	public int[] getLineOffsets() {
		return fLayout.getLineOffsets();
	}
	
	public int getOffset(int x, int y, int[] trailing) {
		// This reverses the shift used in draw: with top spacing 4, a click at y 4 is looked up at
		// inner y 0, and a click inside the top spacing becomes a negative y for the inner layout.
		y -= fParagraphSpacingTop;
		return fLayout.getOffset(x, y, trailing);
	}
	
	public int getNextOffset(int offset, int movement) {
		return fLayout.getNextOffset(offset, movement);
	}

	public int getPreviousOffset(int offset, int movement) {
		return fLayout.getPreviousOffset(offset, movement);
	}

	public void draw(GC gc, int x, int y) {
		// The text is drawn below the top spacing, leaving that band empty above the paragraph.
		y= y + fParagraphSpacingTop;
		fLayout.draw(gc, x, y);
	}

	public void draw(GC gc, int x, int y, int selectionStart, int selectionEnd, Color selectionForeground, Color selectionBackground, int flags) {
		// The selection variant is shifted the same way so that selected and unselected drawing
		// stay aligned.
		y= y + fParagraphSpacingTop;
		fLayout.draw(gc, x, y, selectionStart, selectionEnd, selectionForeground, selectionBackground, flags);
	}
}
