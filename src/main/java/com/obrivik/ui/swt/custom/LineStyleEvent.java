package com.obrivik.ui.swt.custom;

import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Font;

/**
 * The line style event {@link StyledText} sends to its {@link ExtendedLineStyleListener}s: the
 * fields of SWT's LineStyleEvent plus the paragraph values SWT's event has none for. Lengths are
 * in pixels.
 */
public class LineStyleEvent extends TypedEvent 
{

	private static final long serialVersionUID = 1L;

	public int lineOffset;
	public String lineText;
	public int[] ranges;
	public StyleRange[] styles;
	public int alignment;
	public int indent;
	public int wrapIndent;
	public boolean justify;
	public Bullet bullet;
	public int bulletIndex;
	public int[] tabStops;

	/** Space kept free right of the text */
	public int rightIndent;
	/** Space added below each line */
	public int lineSpacing;
	public int paragraphSpacingTop;
	public int paragraphSpacingBottom;
	/** Font of the line's text that has no font of its own */
	public Font lineFont;

	public LineStyleEvent(StyledText source) 
	{
		super(source);
	}
}
