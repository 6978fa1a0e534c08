/*
 * Host-side settings a paged-text renderer reads: colors, selection, top index, orientation,
 * oversampling, style, paragraph alignment, justification, indent, spacing and wrapping, input
 * method editor, and scale.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.Color;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.IME;

public interface PagedTextRendererTarget {

	Color getTextBackground();
	Color getTextForeground();
	Color getTextSelectionBackground();
	Color getTextSelectionForeground();
	Point getSelection();
	int getTopIndex();
	int getOrientation();
	double getImageOversamplingX();
	double getImageOversamplingY();
	int getStyle();


	int getAlignment();
	boolean getJustify();
	int getIndent();
	int getLineSpacing();
	double getWrapWidth();
	int getWrapIndent();


	IME getInputMethodEditor();

	double getScaleX();

	double getScaleY();
}
