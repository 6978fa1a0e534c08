/*
 * Shared base for heading generators. It holds the numbering mode, the layout and the styles for
 * each part, and writes the left-hand number that headings start with. Subclasses implement
 * generateHeading and call generateLeftNumbering between their own beginHeading and finishHeading
 * calls. Whether a number appears depends on the mode and, for frames, on the auto sub-frame
 * setting and any locked enumeration.
 */
package com.obrivik.model.compound_text;

import com.obrivik.model.Frame;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptElement;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.Color;

abstract class HeadingGenerator
{
    protected final NumberingMode fNumberingMode;
    protected final boolean fGenerateAutoSubFrameNumbers;
    protected final SceneHeadingLayout fHeadingLayout;
    protected final CharacterStyle fNormalStyle;
    protected final CharacterStyle fNumberingStyle;
    protected final CharacterStyle fHeadingStyle;
    protected final CharacterStyle fWhitespaceStyle;

    protected final ParagraphStyle fHeadingParagraphStyle;

    protected HeadingGenerator( final NumberingMode numberingMode,
                                final boolean generateAutoSubFrameNumbers,
                                final SceneHeadingLayout headingLayout,
                                final CharacterStyle normalStyle,
                                final CharacterStyle numberingStyle,
                                final CharacterStyle headingStyle,
                                final ParagraphStyle headingParagraphStyle )
    {
        // The four styles are required; a null one fails with IllegalArgumentException before any
        // field is set. numberingMode and headingLayout are not checked.
        if( normalStyle == null )
        {
            throw new IllegalArgumentException();
        }
        if( numberingStyle == null )
        {
            throw new IllegalArgumentException();
        }
        if( headingStyle == null )
        {
            throw new IllegalArgumentException();
        }
        if( headingParagraphStyle == null )
        {
            throw new IllegalArgumentException();
        }

        fNumberingMode = numberingMode;
        fGenerateAutoSubFrameNumbers = generateAutoSubFrameNumbers;
        fHeadingLayout = headingLayout;
        // Built with new CharacterStyle(normalStyle), so clearing underline and strike-through and
        // forcing a white background act on a new object, not the one passed in.
        fNormalStyle = new CharacterStyle( normalStyle );
        fNormalStyle.setUnderlined( null );
        fNormalStyle.setStrikeThrough( null );
        fNormalStyle.setBackgroundColor( Color.WHITE );

        fNumberingStyle = numberingStyle;
        fHeadingStyle = headingStyle;
        fHeadingParagraphStyle = headingParagraphStyle;
        // Style for the tab before an inline number: the normal style with the heading font, and
        // with underline and strike-through dropped.
        fWhitespaceStyle = new CharacterStyle( normalStyle );
        fWhitespaceStyle.setFont( fHeadingStyle.getFont() );
        fWhitespaceStyle.setUnderlined( null );
        fWhitespaceStyle.setStrikeThrough( null );
        fWhitespaceStyle.setBackgroundColor( Color.WHITE );
    }

    abstract public void generateHeading( final DocumentBuilder storage, final ScriptElement element );

    protected String generateLeftNumbering( final DocumentBuilder storage,
                                            final ScriptElement element,
                                            final boolean preceedingTab )
    {
        final String enumeration;
        // No number is shown when the mode is NONE or appendNumber rejects the element; the empty
        // string still passes through the layout steps below.
        if( fNumberingMode == NumberingMode.NONE || !appendNumber( element ) )
        {
            enumeration = "";
        }
        else
        {
            enumeration = element.getEnumerationString();
        }

        // In both margin modes the number and a tab are written even when the number is empty, so
        // the heading text still starts at the left tab stop.
        if( fNumberingMode == NumberingMode.LEFT_AND_RIGHT_IN_MARGIN || fNumberingMode == NumberingMode.LEFT_IN_MARGIN )
        {
            // Numbering outside the margin with the left tab stop
            storage.appendHeadingPart( enumeration, fNumberingStyle, null );
            storage.appendHeadingPart( "\t", fNumberingStyle, null );
        }
        else
        {
            // If we are including the number in the text body generate the left number
            if( preceedingTab )
            {
                // Tab to trigger the left tab stop
                storage.appendHeadingPart( "\t", fWhitespaceStyle, null );
            }
            if( fNumberingMode == NumberingMode.LEFT_IN_TEXT )
            {
                // Append the enumeration
                storage.appendHeadingPart( enumeration, fNumberingStyle, null );
                // Example: "12" becomes "12." while "12." is kept; an empty enumeration yields a
                // lone ".". The returned string never includes the added dot.
                if( !enumeration.endsWith( "." ) )
                {
                    storage.appendHeadingPart( ".", fNumberingStyle, null );
                }

                // Space to trigger the right tab stop
                storage.appendHeadingPart( " ", fHeadingStyle, null );
            }
        }
        return enumeration;
    }

    private boolean appendNumber( final ScriptElement element )
    {
        // Anything other than a frame with an index above zero is numbered. Such a frame is
        // numbered only when auto sub-frame numbering is on or it has a non-empty locked
        // enumeration.
        if( fGenerateAutoSubFrameNumbers || !(element instanceof Frame) || element.getIndex() <= 0 )
        {
            return true;
        }
        else
        {
            final String lockedEnumeration = element.getLockedEnumeration();
            return lockedEnumeration != null && lockedEnumeration.length() > 0;
        }
    }
}
