package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.ImageSource;
import com.obrivik.textengine.TextStyle;

/**
 * Receives the laid-out content of pages glyph by glyph, e.g. for export and printing.
 */
public interface PageContentIterator {

	void startPage(int pageIndex);

	void endPage();

	void drawGlyph(double x, double y, double width, double lineHeight, double baseline, double ascent, double descent,
			double fontSize, char ch, TextStyle style);

	void drawImage(ImageSource image, double x, double y, double width, double height);
}
