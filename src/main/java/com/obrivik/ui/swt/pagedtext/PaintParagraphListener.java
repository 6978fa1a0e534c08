/*
 * Callback through which listeners receive a PaintParagraphEvent to decorate drawn paragraphs.
 */
package com.obrivik.ui.swt.pagedtext;

import java.util.EventListener;

public interface PaintParagraphListener extends EventListener {
	public void paintParagraph(PaintParagraphEvent event);
}
