/*
 * Produces a NUMBERING_ONLY heading holding only the left number, with no heading text and no
 * right-hand number. With mode NONE, no part is appended between begin and finish.
 */
package com.obrivik.model.compound_text;

import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptElement;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

class InlineNumberHeadingGenerator extends HeadingGenerator
{
    InlineNumberHeadingGenerator( final NumberingMode numberingMode,
                                  final boolean generateAutoSubFrameNumbers,
                                  final SceneHeadingLayout headingLayout,
                                  final CharacterStyle normalStyle,
                                  final CharacterStyle numberingStyle,
                                  final CharacterStyle headingStyle,
                                  final ParagraphStyle headingParagraphStyle )
    {
        super( numberingMode, generateAutoSubFrameNumbers, headingLayout, normalStyle, numberingStyle, headingStyle, headingParagraphStyle );
    }

    @Override
    public void generateHeading( final DocumentBuilder storage, final ScriptElement element )
    {
        storage.beginHeading( DocumentBuilder.HeadingStyle.NUMBERING_ONLY, fHeadingStyle, fHeadingParagraphStyle );
        // Passing false leaves out the whitespace tab that LEFT_IN_TEXT and NONE would otherwise
        // write before the number.
        generateLeftNumbering( storage, element, false );
        storage.finishHeading( DocumentBuilder.HeadingStyle.NUMBERING_ONLY, fHeadingStyle, fHeadingParagraphStyle );
    }
}
