package com.obrivik.ui.swt.custom;

import org.eclipse.swt.custom.StyleRange;

/**
 *
 * @see LineStyleListener
 */
public interface ExtendedLineStyleListener extends LineStyleListener 
{
	/**
	 * Returns the style at a text offset, or null. A StyledText with a line style listener keeps
	 * no styles of its own, so {@link StyledText} asks its extended listeners.
	 */
	StyleRange getStyleRangeAtOffset(int offset);
}
