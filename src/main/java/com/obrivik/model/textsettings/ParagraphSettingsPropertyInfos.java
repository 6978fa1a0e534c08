/*
 * Declares one static final descriptor for each paragraph setting, pairing a PropertyIDs key with
 * a display label, a tooltip (often empty), a default value and, for some lengths and booleans,
 * extra arguments such as bounds, allowed units or a name string. Fields are built in textual
 * order, and the static block then fills the alignment descriptor's option list. Alignment values
 * are TextAlignment ordinals, the same int form ParagraphSettingsSpec stores in textAlignment.
 */
package com.obrivik.model.textsettings;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.ColorPropertyInfo;
import com.obrivik.model.property.IntegerPropertyInfo;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.StringPropertyInfo;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.Color;
import com.obrivik.util.Length;

public class ParagraphSettingsPropertyInfos
{
	/**
	 * Shared upper bound for line spacing, glyph spacing and font size. It is declared above those
	 * fields because Java initializes static fields in textual order, and referring to it before
	 * its declaration would not compile.
	 */
	public static final Length					kMaxFontSize						= new Length("1000pt");

	/**
	 * The default is the LEFT ordinal, which is also the value of the first option added in the
	 * static block. Reordering TextAlignment constants would change every stored alignment number.
	 */
	public static final OptionPropertyInfo		kAlignmentPropertyInfo				= new OptionPropertyInfo(PropertyIDs.PARAGRAPH_ALIGNMENT, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_ALIGNMENT,
																						"", TextAlignment.LEFT.ordinal(), OptionPropertyInfo.kDisplayAsIconButtons);
	/**
	 * Top and bottom spacing pass no explicit min or max, only a default of zero and the
	 * kAllButPixelsUnits unit set.
	 */
	public static final LengthPropertyInfo		kSpacingTopPropertyInfo				= new LengthPropertyInfo(PropertyIDs.PARAGRAPH_SPACING_TOP, com.obrivik.model.Messages.PROPERTY_TOP,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_SPACING_BEFORE, Length.ZERO,
																						LengthPropertyInfo.kAllButPixelsUnits);
	public static final LengthPropertyInfo		kSpacingBottomPropertyInfo			= new LengthPropertyInfo(PropertyIDs.PARAGRAPH_SPACING_BOTTOM, com.obrivik.model.Messages.PROPERTY_BOTTOM,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_SPACING_AFTER, Length.ZERO,
																						LengthPropertyInfo.kAllButPixelsUnits);
	/**
	 * The booleans give their string forms as "true" and "false" with default false; the last
	 * argument is null here but a name string for all caps and the font style flags.
	 */
	public static final BooleanPropertyInfo		kHasNumberingPropertyInfo			= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_HAS_NUMBERING,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_HAS_NUMBERING_IN_MARGIN, "",
																						"true", "false", false, null);

	/**
	 * The only indent with explicit bounds, from -10000 mm to 10000 mm, so a negative first-line
	 * indent is accepted. The left and right indents below use the constructor without bounds.
	 */
	public static final LengthPropertyInfo		kFirstLineIndentPropertyInfo		= new LengthPropertyInfo(PropertyIDs.PARAGRAPH_FIRST_LINE_INDENT,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_FIRST_LINE_INDENT, "", Length.ZERO,
																						new Length(-10000.0F, Length.Unit.MM),
																						new Length(10000.0F, Length.Unit.MM),
																						LengthPropertyInfo.kAllButPixelsUnits);
	public static final LengthPropertyInfo		kLeftIndentPropertyInfo				= new LengthPropertyInfo(PropertyIDs.PARAGRAPH_LEFT_INDENT, com.obrivik.model.Messages.PROPERTY_LEFT, "", Length.ZERO,
																						LengthPropertyInfo.kAllButPixelsUnits);
	public static final LengthPropertyInfo		kRightIndentPropertyInfo			= new LengthPropertyInfo(PropertyIDs.PARAGRAPH_RIGHT_INDENT, com.obrivik.model.Messages.PROPERTY_RIGHT, "", Length.ZERO,
																						LengthPropertyInfo.kAllButPixelsUnits);
	/**
	 * Defaults to 100 percent and ranges from zero up to kMaxFontSize (1000pt).
	 */
	public static final LengthPropertyInfo		kLineSpacingPropertyInfo			= new LengthPropertyInfo(PropertyIDs.PARAGRAPH_LINE_SPACING,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_LINE_SPACING,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_LINE_SPACING_TOOL_TIP,
																						Length.HUNDRED_PERCENT, Length.ZERO, kMaxFontSize,
																						LengthPropertyInfo.kAllButPixelsUnits);
	/**
	 * Same default and range as line spacing, but restricted to kPercentUnits instead of
	 * kAllButPixelsUnits.
	 */
	public static final LengthPropertyInfo		kGlyphSpacingPropertyInfo			= new LengthPropertyInfo(PropertyIDs.PARAGRAPH_GLYPH_SPACING,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_GLYPH_SPACING,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_GLYPH_SPACING_TOOL_TIP,
																						Length.HUNDRED_PERCENT, Length.ZERO, kMaxFontSize,
																						LengthPropertyInfo.kPercentUnits);

	public static final BooleanPropertyInfo		kFlagsAllCapsPropertyInfo			= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_FLAGS_ALL_CAPS,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_ALL_CAPS, "", "true",
																						"false", false, "format text all caps");

	/**
	 * Each of the four page-break settings is a separate boolean with default false.
	 */
	public static final BooleanPropertyInfo		kPageBreakBeforePropertyInfo		= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_PAGE_BREAK_BEFORE,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_PAGE_BREAK_FORCE_BEFORE, "",
																						"true", "false", false, null);
	public static final BooleanPropertyInfo		kPageBreakAfterPropertyInfo			= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_PAGE_BREAK_AFTER,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_PAGE_BREAK_FORCE_AFTER, "",
																						"true", "false", false, null);
	public static final BooleanPropertyInfo		kNoPageBreakAfterPropertyInfo		= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_NO_PAGE_BREAK_AFTER,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_PAGE_BREAK_NONE_AFTER, "",
																						"true", "false", false, null);
	public static final BooleanPropertyInfo		kNoPageBreakBeforePropertyInfo		= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_NO_PAGE_BREAK_BEFORE,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_PAGE_BREAK_NONE_BEFORE, "",
																						"true", "false", false, null);
	/**
	 * The minimum line counts are plain integers with a default of 0 and no bounds passed here.
	 */
	public static final IntegerPropertyInfo		kLinesBeforePageBreakPropertyInfo	= new IntegerPropertyInfo(PropertyIDs.PARAGRAPH_LINES_BEFORE_PAGE_BREAK,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_PAGE_BREAK_MIN_LINES_BEFORE, "",
																						0);
	public static final IntegerPropertyInfo		kLinesAfterPageBreakPropertyInfo	= new IntegerPropertyInfo(PropertyIDs.PARAGRAPH_LINES_AFTER_PAGE_BREAK,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_PAGE_BREAK_MIN_LINES_AFTER,
																						"", 0);
	public static final StringPropertyInfo		kOverriddenFontNamePropertyInfo		= new StringPropertyInfo(PropertyIDs.PARAGRAPH_OVERRIDDEN_FONT_NAME, com.obrivik.model.Messages.PROPERTY_FONT, "", "");
	/**
	 * Uses kFontSizeAndPercentUnits with a 100 percent default and a range from 2pt to
	 * kMaxFontSize.
	 */
	public static final LengthPropertyInfo		kFontSizePropertyInfo				= new LengthPropertyInfo(PropertyIDs.PARAGRAPH_FONT_SIZE, com.obrivik.model.Messages.PROPERTY_FONT_SIZE,
																						com.obrivik.model.Messages.PROPERTY_PARAGRAPH_RELATIVE_FONT_SIZE_TOOL_TIP,
																						Length.HUNDRED_PERCENT, new Length("2pt"), kMaxFontSize,
																						LengthPropertyInfo.kFontSizeAndPercentUnits);
	/**
	 * Bold, italic, underline and strikeout take their labels from the text editor Messages rather
	 * than the model Messages, and each passes a name string as its last argument.
	 */
	public static final BooleanPropertyInfo		kFontBoldPropertyInfo				= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_FONT_BOLD, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_BOLD, "", "true",
																						"false", false, "format text bold");
	public static final BooleanPropertyInfo		kFontItalicPropertyInfo				= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_FONT_ITALIC, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_ITALIC, "", "true",
																						"false", false, "format text italic");
	public static final BooleanPropertyInfo		kFontUnderlinePropertyInfo			= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_FONT_UNDERLINED, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_UNDERLINE, "", "true",
																						"false", false, "format text underline");
	public static final BooleanPropertyInfo		kFontStrikeoutPropertyInfo			= new BooleanPropertyInfo(PropertyIDs.PARAGRAPH_FONT_STRIKEOUT, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_STRIKE_OUT, "",
																						"true", "false", false, "format text strikethrough");
	/**
	 * Foreground defaults to Color.BLACK and background to Color.WHITE.
	 */
	public static final ColorPropertyInfo		kFontFgColorPropertyInfo			= new ColorPropertyInfo(PropertyIDs.PARAGRAPH_FONT_FG_COLOR, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_COLOR_FOREGROUND, "",
																						Color.BLACK);
	public static final ColorPropertyInfo		kFontBgColorPropertyInfo			= new ColorPropertyInfo(PropertyIDs.PARAGRAPH_FONT_BG_COLOR, com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_COLOR_BACKGROUND, "",
																						Color.WHITE);

	
	/**
	 * Runs after every field initializer above, so kAlignmentPropertyInfo already exists. The
	 * options are added in the order left, right, center, justify, each with its TextAlignment
	 * ordinal as the value.
	 */
	static
	{
		kAlignmentPropertyInfo.addOption(com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_ALIGN_LEFT, "format justify left", TextAlignment.LEFT.ordinal());
		kAlignmentPropertyInfo.addOption(com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_ALIGN_RIGHT, "format justify right", TextAlignment.RIGHT.ordinal());
		kAlignmentPropertyInfo.addOption(com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_ALIGN_CENTER, "format justify center", TextAlignment.CENTERED.ordinal());
		kAlignmentPropertyInfo.addOption(com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_ALIGN_JUSTIFY, "format justify fill", TextAlignment.JUSTIFIED.ordinal());
	}	
}
