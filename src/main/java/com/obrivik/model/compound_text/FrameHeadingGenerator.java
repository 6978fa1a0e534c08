/*
 * Builds the full heading for a scene or frame. It writes the left numbering, then the frame's
 * scene heading text, restyled or converted to the target heading layout, then tabs and a repeated
 * number on the right when numbers go in both margins. A Scene with children is represented by its
 * first child's heading text. All parts go into a DocumentBuilder between beginHeading and
 * finishHeading with the HEADING style, using the styles held by HeadingGenerator.
 */
package com.obrivik.model.compound_text;

import com.obrivik.edit.SceneHeadingLayoutConverter;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

class FrameHeadingGenerator extends HeadingGenerator
{
    private final DocumentFactory fDocumentFactory;
    private final TextSettings fTextSettings;
    private final SceneHeadingLayoutConverter fHeadingConverter;
    /**
     * Layout the stored heading text is currently written in; compared by reference with
     * fHeadingLayout to decide whether the text must be converted.
     */
    private final SceneHeadingLayout fCurrentHeadingLayout;

    FrameHeadingGenerator( final DocumentFactory documentFactory,
                           final TextSettings textSettings,
                           final NumberingMode numberingMode,
                           final boolean generateAutoSubFrameNumbers,
                           final SceneHeadingLayout currentHeadingLayout,
                           final SceneHeadingLayout headingLayout,
                           final CharacterStyle normalStyle,
                           final CharacterStyle numberingStyle,
                           final CharacterStyle headingStyle,
                           final ParagraphStyle headingParagraphStyle )
    {
        super( numberingMode, generateAutoSubFrameNumbers, headingLayout, normalStyle, numberingStyle, headingStyle, headingParagraphStyle );
        fDocumentFactory = documentFactory;
        fTextSettings = textSettings;
        fHeadingConverter = new SceneHeadingLayoutConverter();
        fCurrentHeadingLayout = currentHeadingLayout;
    }

    @Override
    public void generateHeading( final DocumentBuilder storage,
                                 final ScriptElement element )
    {
        // Generate heading
        storage.beginHeading( DocumentBuilder.HeadingStyle.HEADING, fHeadingStyle, fHeadingParagraphStyle );
        // The returned enumeration is kept so it can be repeated on the right in
        // LEFT_AND_RIGHT_IN_MARGIN mode; it is empty when no number applies.
        final String enumeration = generateLeftNumbering( storage, element, true );

        // Get frame heading
        ScriptElement frameElement = element;
        // For a Scene with children, only the first child is inspected, and the heading text comes
        // from it rather than from the scene itself.
        if( frameElement instanceof Scene && frameElement.hasChildren() )
        {
            frameElement = element.getChildren().get( 0 );
        }
        if( frameElement instanceof Frame )
        {
            // Heading text; an extra tab is needed unless the text already contains one
            boolean hasTab = true;
            // The cast assumes SCENE_HEADING holds a TextProperty; when the property is missing,
            // no heading text is appended and hasTab stays true.
            final TextProperty textProperty = (TextProperty) frameElement.findProperty( PropertyIDs.SCENE_HEADING );
            if( textProperty != null )
            {
                final Document headingText = textProperty.getValue();

                // If the current heading layout is different than the new heading layout,
                // we need to convert the heading text.
                final Document frameHeadingText;
                // Layouts are compared by reference, so two equal but distinct layout objects
                // still take the conversion path. The converter is given a fresh document created
                // with the heading styles, and that document is what gets appended.
                if( fCurrentHeadingLayout != fHeadingLayout )
                {
                    frameHeadingText = fDocumentFactory.createDocument( fHeadingParagraphStyle, fHeadingStyle );
                    fHeadingConverter.convertSceneHeading( frameElement,
                                                           fCurrentHeadingLayout,
                                                           fHeadingLayout,
                                                           new StringBuilder(),
                                                           frameHeadingText,
                                                           fHeadingStyle, true );
                }
                else
                {
                    // With the same layout, the stored heading text is reused with its styles
                    // replaced by the heading styles and the text settings' mapped styles.
                    frameHeadingText = TextLevelManager.replaceStyles(
                        headingText,
                        fHeadingParagraphStyle, fHeadingStyle,
                        fTextSettings.getMappedParagraphStyles(),
                        fTextSettings.getMappedCharacterStyles(), fDocumentFactory );

                }

                storage.appendHeadingPart( frameHeadingText );
                // hasTab is true when the heading text holds no tab, meaning one extra tab must be
                // added below.
                hasTab = !frameHeadingText.getText().contains( "\t" );
            }

            // Right numbering
            if( fNumberingMode == NumberingMode.LEFT_AND_RIGHT_IN_MARGIN )
            {
                // Example in LEFT_AND_RIGHT_IN_MARGIN: text "INT. ROOM" has no tab, so the tabs
                // here plus the one before the number give three tabs ahead of the right number;
                // text already holding a tab gets two.
                if( hasTab )
                {
                    storage.appendHeadingPart( "\t", fHeadingStyle, null );
                }
                storage.appendHeadingPart( "\t", fHeadingStyle, null );
            }
        }

        // Right numbering
        if( fNumberingMode == NumberingMode.LEFT_AND_RIGHT_IN_MARGIN )
        {
            // This runs for any element, Frame or not, so a non-frame element in this mode gets a
            // single tab before its repeated number.
            storage.appendHeadingPart( "\t", fHeadingStyle, null );
            storage.appendHeadingPart( enumeration, fNumberingStyle, null );
        }

        storage.finishHeading( DocumentBuilder.HeadingStyle.HEADING, fHeadingStyle, fHeadingParagraphStyle );
    }
}
