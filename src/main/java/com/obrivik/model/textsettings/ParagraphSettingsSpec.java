/*
 * Holds one paragraph style: a fixed name, label and icon name plus mutable values that start at
 * defaults. Each setter returns this so calls can be chained after construction. clone goes
 * through the copy constructor, which gives the copy its own flag set, while Length and String
 * values are shared by reference.
 */
package com.obrivik.model.textsettings;

import com.obrivik.text.style.TextAlignment;
import com.obrivik.util.Length;

import java.util.EnumSet;

public class ParagraphSettingsSpec implements Cloneable
{
	/**
	 * Package-private, so only code in this package can name these flags.
	 */
	enum Flag
	{
		ALL_CAPS,
		HAS_NUMBERING,
		PAGE_BREAK_BEFORE,
		PAGE_BREAK_AFTER,
		NO_PAGE_BREAK_BEFORE,
		NO_PAGE_BREAK_AFTER,
		BOLD,
		ITALIC,
		UNDERLINED
	}

	public final String				name;
	public final String				label;
	public final String				iconName;
	
	/**
	 * Mutable set that addFlag changes in place; each instance needs its own set, which is why the
	 * copy constructor clones it.
	 */
	public EnumSet<Flag>			flags				= EnumSet.noneOf(Flag.class);
	/**
	 * Stored as a TextAlignment ordinal; both setTextAlignment overloads write this int.
	 */
	public int						textAlignment		= TextAlignment.LEFT.ordinal();
	public Length					spacingTop			= Length.ZERO;
	public Length					spacingBottom		= Length.ZERO;
	public Length					firstLineIndent		= Length.ZERO;
	public Length					leftIndent			= Length.ZERO;
	public Length					rightIndent			= Length.ZERO;
	public Length					lineSpacing			= Length.HUNDRED_PERCENT;
	/**
	 * Both minimum line counts default to 2.
	 */
	public int						minLinesBeforePageBreak = 2;
	public int						minLinesAfterPageBreak = 2;
	public String					fontName			= "";                            //$NON-NLS-1$
	public Length					fontSize			= Length.HUNDRED_PERCENT;

	/**
	 * Constructor
	 */
	ParagraphSettingsSpec(String name, String label, String iconName)
	{
		this.name			= name;
		this.label			= label;
		this.iconName		= iconName;
	}


	/**
	 * Copy Constructor
	 */
	ParagraphSettingsSpec(ParagraphSettingsSpec other)
	{
		this.name			= other.name;
		this.label			= other.label;
		this.iconName		= other.iconName;
		
		// The flag set is cloned so that addFlag on one instance does not change the other. The
		// remaining fields are plain assignments, so original and copy refer to the same Length
		// and String objects.
		this.flags			= other.flags.clone();
		this.textAlignment	= other.textAlignment;
		this.spacingTop		= other.spacingTop;
		this.spacingBottom	= other.spacingBottom;
		this.firstLineIndent= other.firstLineIndent;
		this.leftIndent		= other.leftIndent;
		this.rightIndent	= other.rightIndent;
		this.lineSpacing	= other.lineSpacing;
		this.minLinesBeforePageBreak = other.minLinesBeforePageBreak;
		this.minLinesAfterPageBreak = other.minLinesAfterPageBreak;
		this.fontName		= other.fontName;
		this.fontSize		= other.fontSize;
	}

	
	/**
	 * Stores the given set itself, not a copy, so later addFlag calls also change the caller's
	 * set. Passing null makes the next addFlag throw NullPointerException.
	 */
	public ParagraphSettingsSpec setFlags(EnumSet<Flag> flags)
	{
		this.flags = flags;
		return this;
	}
	

	public ParagraphSettingsSpec addFlag(Flag flag)
	{
		this.flags.add(flag);
		return this;
	}


	public ParagraphSettingsSpec setTextAlignment(int textAlignment)
	{
		this.textAlignment = textAlignment;
		return this;
	}
	

	/**
	 * Stores the ordinal of the given constant; a null argument throws NullPointerException.
	 */
	public ParagraphSettingsSpec setTextAlignment(TextAlignment textAlignment)
	{
		this.textAlignment = textAlignment.ordinal();
		return this;
	}


	public ParagraphSettingsSpec setSpacingTop(Length spacingTop)
	{
		this.spacingTop = spacingTop;
		return this;
	}
	

	public ParagraphSettingsSpec setSpacingBottom(Length spacingBottom)
	{
		this.spacingBottom = spacingBottom;
		return this;
	}
	

	public ParagraphSettingsSpec setFirstLineIndent(Length firstLineIndent)
	{
		this.firstLineIndent = firstLineIndent;
		return this;
	}
	

	public ParagraphSettingsSpec setLeftIndent(Length leftIndent)
	{
		this.leftIndent = leftIndent;
		return this;
	}
	

	public ParagraphSettingsSpec setRightIndent(Length rightIndent)
	{
		this.rightIndent = rightIndent;
		return this;
	}
	

	public ParagraphSettingsSpec setLineSpacing(Length lineSpacing)
	{
		this.lineSpacing = lineSpacing;
		return this;
	}


	public ParagraphSettingsSpec setMinLinesBeforePageBreak(int minLinesBeforePageBreak)
	{
		this.minLinesBeforePageBreak = minLinesBeforePageBreak;
		return this;
	}
	

	public ParagraphSettingsSpec setMinLinesAfterPageBreak(int minLinesAfterPageBreak)
	{
		this.minLinesAfterPageBreak = minLinesAfterPageBreak;
		return this;
	}
	

	public ParagraphSettingsSpec setFontName(String fontName)
	{
		this.fontName = fontName;
		return this;
	}
	

	public ParagraphSettingsSpec setFontSize(Length fontSize)
	{
		this.fontSize = fontSize;
		return this;
	}


	/**
	 * Does not call super.clone, so no CloneNotSupportedException can arise. The return type is
	 * narrowed to ParagraphSettingsSpec, so callers need no cast.
	 */
	@Override
	public ParagraphSettingsSpec clone()
	{
		return new ParagraphSettingsSpec(this);
	}
}
