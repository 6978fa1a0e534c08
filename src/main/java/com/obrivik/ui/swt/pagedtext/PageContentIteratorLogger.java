/*
 * Prints laid-out pages as text: each page starts with a header line, and glyphs sharing a y
 * position are collected into one line printed with the x and y of its first glyph. A change of y,
 * an image or the end of a page flushes the collected line, so images appear between text lines in
 * the order they were drawn.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.ImageSource;
import com.obrivik.textengine.TextStyle;

import java.io.PrintStream;

/**
 * Debug aid: prints the laid-out pages of a {@link PagedText}, one line of glyphs per text line.
 */
public class PageContentIteratorLogger implements PageContentIterator {

	private final PrintStream fOut;
	private final StringBuilder fLine = new StringBuilder();
	private double fLineY = Double.NaN;
	private double fLineX;

	public PageContentIteratorLogger(PrintStream out) {
		fOut = out;
	}

	public static void printLayout(PagedText pagedText) {
		PageContentIterable iterable = pagedText.getPageContentIterable();
		if (iterable.countPages() == 0) {
			System.out.println("no pages");
			return;
		}
		iterable.iteratePages(new PageContentIteratorLogger(System.out));
	}

	public void startPage(int pageIndex) {
		fOut.println("page " + pageIndex);
	}

	public void endPage() {
		flushLine();
	}

	public void drawGlyph(double x, double y, double width, double lineHeight, double baseline, double ascent,
			double descent, double fontSize, char ch, TextStyle style) {
		// NaN equals no value, not even itself, so the first glyph after a flush always starts a
		// new line and records its own position.
		if (y != fLineY) {
			flushLine();
			fLineY = y;
			fLineX = x;
		}
		fLine.append(ch);
	}

	public void drawImage(ImageSource image, double x, double y, double width, double height) {
		flushLine();
		fOut.println(String.format("  image %s at (%.1f, %.1f) size %.1f x %.1f", image.getURL(), x, y, width, height));
	}

	private void flushLine() {
		if (fLine.length() > 0) {
			fOut.println(String.format("  (%.1f, %.1f) %s", fLineX, fLineY, fLine));
			fLine.setLength(0);
		}
		fLineY = Double.NaN;
	}
}
