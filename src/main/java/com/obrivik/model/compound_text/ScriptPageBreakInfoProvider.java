/*
 * Supplies extra paragraphs for a page break inside a dialog block: a trailing paragraph holding
 * the more string and a leading paragraph holding the speaker name plus the continued string.
 * getPageBreakInfo checks the paragraph style in the compound document. For dialog, it walks back
 * over dialog and parenthetical paragraphs to the speaker-name paragraph and builds both
 * paragraphs from that paragraph's style and text. It also reserves one speaker-name line of
 * height on each side of a break. The strings come from the script document when one is held,
 * otherwise from the constructor.
 */
package com.obrivik.model.compound_text;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.text.PageBreakInfo;
import com.obrivik.ui.swt.text.PageBreakInfoProvider;
import com.obrivik.util.Length;

public class ScriptPageBreakInfoProvider implements PageBreakInfoProvider
{
    private final ScriptDocument fDocument;
    private final DocumentFactory fDocumentFactory;
    private final String fMoreString;
    private final String fContinuedString;
    private final TextSettings fTextSettings;
    private final Document fCompoundDocument;

    public ScriptPageBreakInfoProvider( final ScriptDocument scriptDocument,
                                        final Document compoundDocument )
    {
        // Takes its text settings from the script document, so the document must not be null here.
        this( scriptDocument, compoundDocument, scriptDocument.getScriptTextSettings() );
    }

    public ScriptPageBreakInfoProvider( final ScriptDocument scriptDocument,
                                        final Document compoundDocument,
                                        final TextSettings textSettings )
    {
        // These default strings apply only if scriptDocument is null; with a document,
        // getMoreString and getContinuedString read the document's own strings on each call.
        this( scriptDocument, compoundDocument,
              textSettings,
              "(more)",
              " (cont\u2019d)" );
    }

    public ScriptPageBreakInfoProvider( final String moreString,
                                        final String continuedString,
                                        final Document compoundDocument,
                                        final TextSettings textSettings )
    {
        // No script document is held, so the given strings are always used.
        this( null, compoundDocument, textSettings, moreString, continuedString );
    }

    private ScriptPageBreakInfoProvider( final ScriptDocument scriptDocument,
                                         final Document compoundDocument,
                                         final TextSettings
                                             textSettings,
                                         final String moreString,
                                         final String continuedString )
    {
        fDocument = scriptDocument;
        // The factory is built from the text settings' i18n and is used by createParagraph.
        fDocumentFactory = new DefaultDocumentFactory( textSettings.getI18n() );
        fMoreString = moreString;
        fContinuedString = continuedString;
        fCompoundDocument = compoundDocument;
        fTextSettings = textSettings;
    }

    @Override
    public PageBreakInfo getPageBreakInfo( final int paragraphIndex, final boolean endOfPage )
    {
        final Paragraph compoundParagraph = fCompoundDocument.paragraphAt( paragraphIndex );
        final ParagraphStyle paragraphStyle = compoundParagraph.getParagraphStyle();
        // Only paragraphs whose style name equals the dialog style name get break info; every
        // other style returns null.
        if( ScriptTextSettings.kDialogSpec.name.equals( paragraphStyle.getName() ) )
        {
            return getDialogPageBreakInfo( paragraphIndex, endOfPage );
        }

        return null;
    }

    private PageBreakInfo getDialogPageBreakInfo( final int paragraphIndex, final boolean endOfPage )
    {
        // When not at a page end and a following paragraph exists, a split is offered only if that
        // paragraph is dialog or parenthetical with non-blank text; otherwise the result is null.
        // At a page end, or on the last paragraph, this check is skipped.
        if( !endOfPage && (paragraphIndex + 1 < fCompoundDocument.countParagraphs()) )
        {
            final Paragraph p = fCompoundDocument.paragraphAt( paragraphIndex + 1 );
            final String name = p.getParagraphStyle().getName();
            if( ScriptTextSettings.kDialogSpec.name.equals( name ) || ScriptTextSettings.kParentheticalSpec.name.equals( name ) )
            {
                // Split only if there is text
                if( getTrimmedParagraphText( p ).length() == 0 )
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

        int index = paragraphIndex;
        // Walks back over dialog and parenthetical paragraphs to the speaker name; any other style
        // ends the search with null. The loop stops after index 0.
        while( --index >= 0 )
        {
            Paragraph generatedParagraph;
            final Paragraph p = fCompoundDocument.paragraphAt( index );
            final ParagraphStyle paragraphStyle = p.getParagraphStyle();
            final String styleName = paragraphStyle.getName();
            if( ScriptTextSettings.kDialogSpec.name.equals( styleName ) || ScriptTextSettings.kParentheticalSpec.name.equals( styleName ) )
            {
                continue;
            }
            else if( ScriptTextSettings.kDialogNameSpec.name.equals( styleName ) )
            {
                // New style based on the name paragraph's style with top and bottom spacing
                // zeroed, so the added paragraphs take no paragraph spacing.
                final ParagraphStyle effectiveStyle = new ParagraphStyle( paragraphStyle );
                effectiveStyle.setParagraphSpacingTop( Length.ZERO );
                effectiveStyle.setParagraphSpacingBottom( Length.ZERO );

                final Paragraph trailingParagraph = createParagraph( effectiveStyle, getMoreString() );
                // Example: a name paragraph "ANNA" with the default strings gives a trailing
                // "(more)" and a leading "ANNA (cont’d)".
                generatedParagraph = createParagraph( effectiveStyle, getTrimmedParagraphText( p ) + getContinuedString() );
                final Paragraph leadingParagraph = generatedParagraph;

                class TrailingAndLeadingParagraph implements PageBreakInfo
                {
                    @Override
                    public Paragraph getTrailingParagraph()
                    {
                        return trailingParagraph;
                    }

                    @Override
                    public Paragraph getLeadingParagraph()
                    {
                        return leadingParagraph;
                    }
                }

                return new TrailingAndLeadingParagraph();
            }
            break;
        }

        return null;
    }

    @Override
    public Length getReservedLeadingHeight( final int index )
    {
        // The index is ignored. The reserve is the dialog name style's line spacing plus its font
        // size in points, or zero when either named style is missing.
        final CharacterStyle nameCharStyle = fTextSettings.getCharacterStyle( ScriptTextSettings.kDialogNameSpec.name );
        final ParagraphStyle nameParaStyle = fTextSettings.getParagraphStyle( ScriptTextSettings.kDialogNameSpec.name );
        if( nameCharStyle != null && nameParaStyle != null )
        {
            return nameParaStyle.getLineSpacing().add( new Length( nameCharStyle.getFont().getSize(), Length.Unit.POINT ) );
        }
        else
        {
            return Length.ZERO;
        }
    }

    @Override
    public Length getReservedTrailingHeight( final int paragraphIndex )
    {
        // Same height as the leading reserve: one speaker-name line.
        return getReservedLeadingHeight( paragraphIndex );
    }

    private String getMoreString()
    {
        if( fDocument != null )
        {
            return fDocument.getDialogMoreString();
        }
        else
        {
            return fMoreString;
        }
    }

    private String getContinuedString()
    {
        if( fDocument != null )
        {
            return fDocument.getDialogContinuedString();
        }
        else
        {
            return fContinuedString;
        }
    }

    private String getTrimmedParagraphText( final Paragraph p )
    {
        // Drops newlines and the Unicode object replacement character before trimming, so a
        // paragraph holding only embedded objects or line breaks counts as empty.
        return p.getText()
            .replace( "\n", "" )
            .replace( "\ufffc", "" )
            .trim();
    }

    private Paragraph createParagraph( final ParagraphStyle paragraphStyle, final String text )
    {
        // The character style is looked up by the name of the paragraph style's named ancestor.
        // One run of that style covers the whole text, and the text object and change lists are
        // empty.
        final ParagraphStyle namedParent = paragraphStyle.getNamedAncestor();
        final CharacterStyle characterStyle = fTextSettings.getCharacterStyle( namedParent.getName() );
        final MutableCharacterStyleRunList characterStyles = new MutableCharacterStyleRunList( characterStyle, text.length() );
        return fDocumentFactory.createParagraph( text, characterStyles, paragraphStyle, TextObjectList.EMPTY_LIST, TextChangeList.EMPTY_LIST );
    }
}
