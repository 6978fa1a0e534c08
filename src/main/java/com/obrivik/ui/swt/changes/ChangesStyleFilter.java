/*
 * Colors the text of every change the display manager chooses to show, using the author or
 * revision color according to the inline color mode, and optionally underlines it. For each
 * change, a dark foreground and a bright background are derived from one base color. The result is
 * applied to the change's span of the paragraph's style runs. The setters let the owner change the
 * mode and the underline flag after construction.
 */
package com.obrivik.ui.swt.changes;

import com.obrivik.model.changes.ChangeDisplaySettings;
import com.obrivik.model.changes.InlineColorMode;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyle.Property;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.text.stylefilters.ChainedCharacterStyleFilter;
import com.obrivik.util.ColorUtils;

import java.util.EnumSet;
import java.util.HashMap;

public class ChangesStyleFilter implements ChainedCharacterStyleFilter.SubFilter
{
	private static final Color			BLUE = new Color( 0x00, 0x00, 0xff );
	private static final EnumSet<Property>	FG_PROPERTIES = EnumSet.of( Property.FOREGROUND_COLOR );
	private static final EnumSet<Property>	BG_PROPERTIES = EnumSet.of( Property.BACKGROUND_COLOR );
	
	private final ChangeDisplayManager	fChangeDisplayManager;
	private InlineColorMode				fColorMode;
	private boolean						fUnderline;
	
	public ChangesStyleFilter( ChangeDisplayManager changeDisplayManager, 
			ChangeDisplaySettings changeDisplaySettings )
	{
		fChangeDisplayManager = changeDisplayManager; 
		setInlineColorMode( changeDisplaySettings.getInlineColorMode() );
		setUnderlineText( changeDisplaySettings.getUnderlineText() );
	}
	
	public void filterCharacterStyles( Paragraph paragraph, String text,
			MutableCharacterStyleRunList styleList, HashMap<CharacterStyleData, CharacterStyle> styleMap )
	{
		// Colors each visible change by author or revision, falling back to blue.
		for( TextChange textChange : paragraph.getTextChanges() )
		{
			TextChangeInfo tci = textChange.getTextChangeInfo();
			if( ! fChangeDisplayManager.showTextChange( tci ) )
			{
				continue;
			}

		    Color bgColor = BLUE;
		    CharacterStyleData csData = new CharacterStyleData();
		    // These static sets are shared by every call, so they are copied before any property
		    // is added to them.
		    EnumSet<Property> colorUsed = FG_PROPERTIES;
		    
			switch( fColorMode )
			{
				case AUTHOR_COLOR:
				{
					bgColor = fChangeDisplayManager.getAuthorColor( tci.getAuthor(), bgColor );
					break;
				}
				case AUTHOR_COLOR_BG:
				{
					bgColor = fChangeDisplayManager.getAuthorColor( tci.getAuthor(), bgColor );
					colorUsed = BG_PROPERTIES;
					break;
				}
				case REVISION_COLOR:
				{
					bgColor = fChangeDisplayManager.getRevisionColor( tci.getRevisionID(), bgColor );
					break;
				}
				case REVISION_COLOR_BG:
				{
					bgColor = fChangeDisplayManager.getRevisionColor( tci.getRevisionID(), bgColor );
					colorUsed = BG_PROPERTIES;
					break;
				}
				default:
					break;
			}
			
			// Both colors derive from the same base color. The default blue (0,0,255) sums to 255:
			// it is kept as the foreground because 255 < 360, and its luminance is set to 85 for
			// the background because 255 is not above 510.
			Color fgColor = ensureDarkColor( bgColor );			
			bgColor = ensureBrightColor( bgColor );
			csData = csData.setForegroundColor( fgColor );
			csData = csData.setBackgroundColor( bgColor );
			if( fUnderline )
			{
				csData = csData.setUnderlined( new UnderlineStyle( LineStyle.SINGLE, fgColor ) );
				// The plain modes name only the foreground property and the _BG modes only the
				// background. Underlining adds the underline color and style properties to that
				// set.
				colorUsed = EnumSet.copyOf( colorUsed );
				colorUsed.add( Property.UNDERLINE_COLOR );
				colorUsed.add( Property.UNDERLINE_STYLE );
			}

			styleList.modifyStyles( textChange.getStart(), textChange.getLength(), csData, colorUsed, null );
		}
		
	}
	
	private Color ensureBrightColor( Color in )
	{		
		// Force to a bright color.
		if( in.getRed() + in.getGreen() + in.getBlue() > 510 )
		{
			return in;
		}
		return ColorUtils.setLuminance( in, 85 );		
	}
	
	private Color ensureDarkColor( Color in )
	{		
		// Force to a dark color.
		if( in.getRed() + in.getGreen() + in.getBlue() < 360 )
		{
			return in;
		}
		return ColorUtils.setLuminance( in, 45 );		
	}
	
	public void setInlineColorMode( InlineColorMode newMode )
	{
		fColorMode = newMode;
	}
	
	public void setUnderlineText( boolean underline )
	{
		fUnderline = underline;
	}
	
}
