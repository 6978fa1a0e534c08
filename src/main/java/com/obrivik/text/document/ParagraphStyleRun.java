/*
 * Binds GenericStyleRun to ParagraphStyle, passing the style and run length straight to the
 * superclass constructor.
 */
package com.obrivik.text.document;

import com.obrivik.text.style.ParagraphStyle;

public class ParagraphStyleRun extends GenericStyleRun<ParagraphStyle>
{
	//	================================================================================
	public ParagraphStyleRun(ParagraphStyle style, int length)
	{
		super(style, length);
	}
}
