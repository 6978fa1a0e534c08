/*
 * A document part exposing its document start and end offsets and its paragraph style.
 */
package com.obrivik.text.document;

import com.obrivik.text.style.ParagraphStyle;

public interface Paragraph extends DocumentPart
{
	//	================================================================================
	public int getDocumentOffset();

	public int getDocumentEndOffset();

	public ParagraphStyle getParagraphStyle();
}
