package com.obrivik.ui.swt.custom;

import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;

/**
 * The line style event of {@link StyledText}: the fields of SWT's LineStyleEvent plus the
 * paragraph values SWT's event has none for. Lengths are in pixels.
 */
public class LineStyleEvent 
{
	public int lineOffset;
	public String lineText;
	public int[] ranges;
	public StyleRange[] styles;
	public int alignment;
	public int indent;
	public int wrapIndent;
	public int rightIndent;
	public int lineSpacing;
	public int paragraphSpacingTop;
	public int paragraphSpacingBottom;
	public boolean justify;
	public Bullet bullet;
	public int bulletIndex;
	public int[] tabStops;
	public Font lineFont;
}
