package com.obrivik.font;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds information on a font style.
 */
public class FontStyle
{
	/** Identifies a font slope. */
	public enum Slope {ROMAN, ITALIC, OBLIQUE};
	
	
	// constants
	
	/** Ultra light weight. -- The thickness of the strokes is minimal. */
	public final static int ULTRA_LIGHT_WEIGHT   = 100;
	
	/** Thin weight. -- The thickness of the strokes is very thin. */
	public final static int THIN_WEIGHT          = 200;
	
	/** Light weight. -- The thickness of the strokes is thin. */
	public final static int LIGHT_WEIGHT         = 300;
	
	/** Regular weight. -- The thickness of the strokes is the same as for plain text. */
	public final static int REGULAR_WEIGHT       = 400;
	
	/** Medium weight. -- The thickness of the strokes is slightly thicker as the regular weight. */
	public final static int MEDIUM_WEIGHT        = 500;
	
	/** Semi bold weight. -- The thickness of the strokes is between the medium and the bold weight. */
	public final static int SEMI_BOLD_WEIGHT     = 550;
	
	/** Bold weight. -- The thickness of the strokes is greater than normal. */
	public final static int BOLD_WEIGHT          = 600;
	
	/** Heavy weight. -- The thickness of the strokes is much greater than normal. */
	public final static int HEAVY_WEIGHT         = 700;
	
	/** Black weight. -- The thickness of the strokes is as thick as possible. */
	public final static int BLACK_WEIGHT         = 800;
	
	/** Extra black weight. -- The thickness of the strokes is very much thicker. */
	public final static int EXTRA_BLACK_WEIGHT   = 900;
	
	/** Compressed width. -- The width of the characters is compressed. */
	public final static int COMPRESSED_WIDTH     = 1;
	
	/** Condensed width. -- The width of the characters is condensed. */
	public final static int CONDENSED_WIDTH      = 2;
	
	/** Normal width. -- The normal width of the characters is used. */
	public final static int BASIC_WIDTH          = 3;
	
	/** Extended width. -- The width of the characters is extended. */
	public final static int EXTENDED_WIDTH       = 4;
	
	/**
	 * Creates a font style object.
	 *
	 * @param weight 100 for ultra light, 400 for regular, 600 for bold (value can be any number in the range 100 to 900)
	 * @param slope ROMAN, ITALIC, OBLIQUE
	 * @param width 1 for compressed, 4 for extended (value can be any number in the range 1 to 4)
	 * @param designStyles optional design styles
	 * @throws IllegalArgumentException if the weight, slope or width is not valid
	 */
	public FontStyle
	(
		int weight,
		Slope slope,
		int width,
		Set<String> designStyles
	)
	{
		// Any weight from 100 to 900 is accepted, not only the named constants.
		if (weight < ULTRA_LIGHT_WEIGHT || weight > EXTRA_BLACK_WEIGHT) throw new IllegalArgumentException ("Invalid weight value: " + weight);
		if (slope == null) throw new IllegalArgumentException ("null slope");
		// Any width from 1 to 4 is accepted.
		if (width < COMPRESSED_WIDTH || width > EXTENDED_WIDTH) throw new IllegalArgumentException ("Invalid width value: " + width);
		
		fWeight = weight;
		fSlope = slope;
		fWidth = width;
		// An empty set is stored as null, so equals, hashCode and toString treat empty and missing
		// design styles alike. The copy keeps later changes by the caller out of this style.
		if (designStyles != null && ! designStyles.isEmpty ()) fDesignStyles = new HashSet<> (designStyles);
	}
	
	/**
	 * Returns the font style weight.
	 *
	 * @return a weight, with a value between 100 and 900
	 */
	public int getWeight
	()
	{
		return fWeight;
	}

	/**
	 * Returns the font slope.
	 *
	 * @return a slope
	 */
	public Slope getSlope
	()
	{
		return fSlope;
	}
	
	/** Returns whether or not this font is an italic font.
	 *  @return true, if this font is an italic font
	 */
	public boolean isItalic
	()
	{
		return fSlope == Slope.ITALIC;
	}
	
	/** Returns whether or not this font is an oblique font.
	 *  @return true, if this font is an oblique font
	 */
	public boolean isOblique
	()
	{
		return fSlope == Slope.OBLIQUE;
	}
	
	/** Returns whether or not this font is either an italic or an oblique font.
	 *  @return true, if this font is an italic or oblique font
	 */
	public boolean isItalicOrOblique
	()
	{
		return fSlope != Slope.ROMAN;
	}
	
	/**
	 * Returns the font style width.
	 *
	 * @return a width, with a value between 1 (compressed) and 4 (extended)
	 */
	public int getWidth
	()
	{
		return fWidth;
	}

	/**
	 * Returns the design styles. This value might be an empty set, if no design style is specified.
	 *
	 * @return an unmodifiable set of design styles
	 */
	public Set<String> getDesignStyles
	()
	{
		// Null is never returned, so callers such as the font finder can count the styles
		// directly.
		if (fDesignStyles == null)
			return Collections.emptySet ();
		else
			return Collections.unmodifiableSet (fDesignStyles);
	}

	@Override
	public boolean equals
	(
		Object obj
	)
	{
		if (obj == this)
			return true;
		else if (obj == null || obj.getClass () != getClass ())
			return false;
		else
		{
			FontStyle other = (FontStyle) obj;
			// The design style comparison relies on empty sets having been stored as null.
			return
				this.fWeight == other.fWeight &&
				this.fSlope == other.fSlope &&
				this.fWidth == other.fWidth &&
				(fDesignStyles != null ? this.fDesignStyles.equals (other.fDesignStyles) : other.fDesignStyles == null);
		}
	}
	
	@Override
	public int hashCode
	()
	{
		// For example, weight 400, width 3 and ROMAN give 26214400 + 768 + 0 = 26215168.
		int hashCode = (fWeight << 16) + (fWidth << 8) + fSlope.ordinal ();
		if (fDesignStyles != null) hashCode = hashCode * 23 + fDesignStyles.hashCode ();
		return hashCode;
	}
	
	@Override
	public String toString
	()
	{
		StringBuilder sb = new StringBuilder ();
		sb.append ("FontStyle(");
		sb.append ("weight: "); sb.append (fWeight);
		sb.append (", "); sb.append (fSlope.name ());
		sb.append (", width: "); sb.append (fWidth);
		// Design styles appear only when present.
		if (fDesignStyles != null) { sb.append (", "); sb.append (fDesignStyles); }
		sb.append (')');
		return sb.toString ();
	}
	
	// instance variables
	private int fWeight;
	private Slope fSlope;
	private int fWidth;
	private Set<String> fDesignStyles;
}
