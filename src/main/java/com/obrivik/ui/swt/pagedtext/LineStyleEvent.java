package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.Font;
import com.obrivik.textengine.TextStyleRange;

import java.util.EventObject;

/**
 * Asks the content for the styles of one line (paragraph) starting at lineOffset.
 */
public class LineStyleEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public int lineOffset;
	public String lineText;
	public int alignment;
	public float indent;
	public float wrapIndent;
	public float rightIndent;
	public float lineSpacing;
	public float glyphSpacing;
	public float paragraphSpacingTop;
	public float paragraphSpacingBottom;
	public boolean justify;
	public Bullet bullet;
	public int bulletIndex;
	public int flags;
	public Font lineFont;
	public float[] tabStops;
	public int[] tabAlignments;
	/** start/length pairs for styles, or null when the styles carry their own offsets */
	public int[] ranges;
	public TextStyleRange[] styles;

	public LineStyleEvent(Object source) {
		super(source);
	}
}
