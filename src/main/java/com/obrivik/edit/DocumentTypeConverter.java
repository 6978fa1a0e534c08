/*
 * Builds a converted copy of a script document for a target document type. getConvertedDocument
 * clones the document when the type already matches, and otherwise dispatches to the prose or
 * movie conversion. Each conversion clones the original with the new type and walks the steps,
 * their scenes and those scenes' frames. It rewrites each frame's text document on the clone, so
 * the original is only read. finishConvertedDocumentSetup then marks the clone as set up, drops
 * its saved file info and flags it unsaved. Prose conversion turns name, parenthetical and
 * dialogue paragraphs into inline quoted text and drops transitions; movie conversion remaps
 * styles through TextLevelManager.
 */
package com.obrivik.edit;

import com.obrivik.model.DocumentLanguage;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.text.QuotationMarkCorrecter;

import java.util.Collections;

/**
 * A class with methods for converting script documents to other DocumentTypes.
 * 
 */
public class DocumentTypeConverter {

    public static ScriptDocument getConvertedDocument(ScriptDocument originalDocument,
            DocumentType newDocType) {
        ScriptDocument converted;

        // The same-type branch clones with the original i18n and skips
        // finishConvertedDocumentSetup.
        if (originalDocument.getType() == newDocType) {
            converted = originalDocument.clone(originalDocument.getI18n(),
                    ObriVik.sAsynchronousRunner);
        } else {
            switch (newDocType) {
            case NOVEL:
                converted = convertToProse(originalDocument);
                break;
            case MOVIE:
                converted = convertToMovie(originalDocument);
                break;
            default:
                // From a different type, only NOVEL and MOVIE are accepted targets; any other
                // value ends in a RuntimeException.
                throw new RuntimeException("Unknown DocumentType " + newDocType.name());
            }
        }

        return converted;
    }

    static ScriptDocument convertToProse(ScriptDocument originalDocument) {
        ScriptDocument converted = cloneDocumentAndChangeType(originalDocument,
                DocumentType.NOVEL);


        QuotationMarkCorrecter quotationMarkCorrecter = new QuotationMarkCorrecter();
        // 188: the document's language option property
        OptionProperty localeProp = (OptionProperty) converted.findProperty(PropertyIDs.DOCUMENT_LANGUAGE);
        if (localeProp != null) {
            // Without a language property, the correcter keeps whatever locale it starts with.
            DocumentLanguage language = DocumentLanguage.getLanguageFor(localeProp.getValue());
            quotationMarkCorrecter.setLocale(language.getLanguageCode(), language.getCountryCode());
        }
        // One set of quotation marks is chosen for the whole document and shared by every frame.
        QuotationMarkCorrecter.QuotationMarks quotationMarks = quotationMarkCorrecter
                .getDefaultQuotationMarks();

        DefaultDocumentFactory documentFactory = new DefaultDocumentFactory(originalDocument
                .getI18n());

        // Only elements exactly three levels down (step, scene, frame) are converted; other
        // elements keep their text.
        for (ScriptElement step : converted.getSteps()) {
            for (ScriptElement scene : step.getChildren()) {
                for (ScriptElement frame : scene.getChildren()) {
                    convertFrameTextElementsToProse(converted, frame, quotationMarks,
                            documentFactory);
                }
            }
        }

        finishConvertedDocumentSetup(converted);

        return converted;
    }

    static ScriptDocument convertToMovie(ScriptDocument originalDocument) {
        ScriptDocument converted = cloneDocumentAndChangeType(originalDocument,
                DocumentType.MOVIE);

        for (ScriptElement step : converted.getSteps()) {
            for (ScriptElement scene : step.getChildren()) {
                for (ScriptElement frame : scene.getChildren()) {
                    convertFrameTextElementsToScript(converted, frame);
                }
            }
        }

        finishConvertedDocumentSetup(converted);

        return converted;
    }



    static ScriptDocument cloneDocumentAndChangeType(ScriptDocument originalDocument,
            DocumentType newDocType) {

        // The clone's i18n is derived from the original's with a single "doctype" entry mapped to
        // the target type.
        ScriptDocument clone = originalDocument.clone(originalDocument.getI18n()
                .deriveI18n(Collections.singletonMap("doctype", newDocType)),
                ObriVik.sAsynchronousRunner);

        clone.setType(newDocType);

        return clone;
    }

    /**
     * @note TODO decide whether we should convert <script> blocks and replace
     *       <newpage> field
     */
    static void convertFrameTextElementsToProse(ScriptDocument document, ScriptElement frame,
            QuotationMarkCorrecter.QuotationMarks quotationMarks, DocumentFactory documentFactory) {
        // 1: the frame text property
        TextProperty frameTextProperty = (TextProperty) frame.findProperty(PropertyIDs.TEXT);
        // Frames without a text property are left untouched.
        if (frameTextProperty == null) {
            return;
        }

        Document frameTextDoc = frameTextProperty.getValue();
        // The frame keeps its Document object; only its content is replaced by the newly built
        // document.
        frameTextDoc.setText(convertFrameTextElementsToProse(frameTextDoc, document
                .getScriptTextSettings().getMappedCharacterStyles(), quotationMarks,
                documentFactory));
    }

    /**
     * @note TODO decide whether we should convert <script> blocks and replace
     *       <newpage> field
     */
    static Document convertFrameTextElementsToProse(Document originalDoc,
            TextSettings.CharacterStyleCollection originalCS,
            QuotationMarkCorrecter.QuotationMarks quotationMarks,
            DocumentFactory documentFactory) {

        // The target starts empty, with the source's default paragraph and character styles.
        Document target = documentFactory.createDocument(originalDoc.getDefaultParagraphStyle(),
                originalDoc.getDefaultCharacterStyle());

        String scriptElementStyleName = ScriptTextSettings.kScriptSpec.name;
        String dialogNameStyleName = ScriptTextSettings.kDialogNameSpec.name;
        String dialogTextStyleName = ScriptTextSettings.kDialogSpec.name;
        String parentheticalStyleName = ScriptTextSettings.kParentheticalSpec.name;
        String transitionStyleName = ScriptTextSettings.kTransitionSpec.name;

        // inDialogue is true while an opening quote has been written but not yet closed; it can
        // stay true across several consecutive dialogue paragraphs.
        boolean inDialogue = false;
        int paragraphCount = originalDoc.countParagraphs();

        for (int i = 0; i < paragraphCount; ++i) {
            Paragraph paragraph = originalDoc.paragraphAt(i);
            ParagraphStyle namedAncestor = paragraph.getParagraphStyle().getNamedAncestor();
            // Paragraphs with no named style ancestor or with the plain script style are copied
            // unchanged, text objects included.
            if (namedAncestor == null
                    || scriptElementStyleName.equals(namedAncestor.getName())) { // TODO
                // what
                // about
                // script<n>
                // styles?
                DocumentPart part = originalDoc.getPart(paragraph.getDocumentOffset(),
                        paragraph.getTextLength());
                target.append(part.getText(), part.getCharacterStyles(), part.getTextObjects());
                continue;
            }

            if (transitionStyleName.equals(namedAncestor.getName())) {
                // skip transitions
                continue;
            }

            int bytesToConsider = paragraph.getTextLength();
            // surroundWithBrackets is false only for name and parenthetical paragraphs. Only those
            // get their trailing newline trimmed and a separator appended, so that the following
            // paragraph continues the same line.
            boolean surroundWithBrackets = !dialogNameStyleName.equals(namedAncestor.getName())
                    && !parentheticalStyleName.equals(namedAncestor.getName());
            if (!surroundWithBrackets && (bytesToConsider > 0)) {
                // trim terminal '\n' from parenthetical and name frame texts
                if ("\n".equals(paragraph.getText(bytesToConsider - 1, 1))) {
                    --bytesToConsider;
                }
            }
            DocumentPart part = originalDoc.getPart(paragraph.getDocumentOffset(), bytesToConsider);

            // The opening quote goes in before the first dialogue paragraph of a run. It takes the
            // character style at the paragraph's last offset, clamped by getStyle.
            if (!inDialogue && dialogTextStyleName.equals(namedAncestor.getName())) {
                target.append(quotationMarks.doubleStart, getStyle(originalDoc,
                        paragraph.getDocumentEndOffset() - 1));
                inDialogue = true;
            }

            target.append(part.getText(), part.getCharacterStyles(), part.getTextObjects());

            // Example: the paragraphs "ANNA\n", "(softly)\n" and "Hi.\n" become "ANNA: (softly) "
            // followed by doubleStart, "Hi.", doubleEnd and "\n".
            if (!surroundWithBrackets) {
                CharacterStyle styleToUse = getStyle(originalDoc, paragraph.getDocumentEndOffset() - 1);
                if (dialogNameStyleName.equals(namedAncestor.getName())) {
                    target.append(": ", styleToUse);
                } else {
                    target.append(" ", styleToUse);
                }
            }

            // The last paragraph always closes the quote. Otherwise the quote closes unless the
            // next paragraph is also dialogue, so adjacent dialogue paragraphs share one pair of
            // quotes.
            if (inDialogue) {
                boolean endQuote = true;
                if (i < paragraphCount - 1) {
                    // look ahead if we are about to merge two frames of
                    // the same actor
                    Paragraph nextParagraph = originalDoc.paragraphAt(i + 1);
                    ParagraphStyle nextNamedAncestor = nextParagraph.getParagraphStyle()
                            .getNamedAncestor();
                    endQuote = nextNamedAncestor == null
                            || !dialogTextStyleName.equals(nextNamedAncestor.getName());
                }

                if (endQuote) {
                    // The target always holds at least the opening quote here, so endOffset - 1 is
                    // never negative. The closing quote is placed before a trailing newline, not
                    // after it.
                    int endOffset = target.getTextLength();
                    if ("\n".equals(target.getText(endOffset - 1, 1))) {
                        --endOffset;
                    }
                    target.insert(endOffset, quotationMarks.doubleEnd, getStyle(originalDoc,
                            paragraph.getDocumentEndOffset() - 1));
                    inDialogue = false;
                }
            }
        }

        // re-establish base (script) style
        CharacterStyle baseStyle = originalCS
                .getStyle(ScriptTextSettings.kScriptSpec.name);
        // The whole target range, from 0 to its length, is rebased onto the script style taken
        // from the document's mapped character styles.
        TextLevelManager.rebaseCharacterStyles(target, 0, target.getTextLength(),
                baseStyle, originalCS);

        return target;
    }

    /**
     * @note TODO use new splitting stuff TODO define and throw exception for
     *       text overflow
     */
    static void convertFrameTextElementsToScript(ScriptDocument document, ScriptElement frame) {

        // 1: the frame text property
        TextProperty frameTextProperty = (TextProperty) frame.findProperty(PropertyIDs.TEXT);
        if (frameTextProperty == null) {
            return;
        }

        Document frameTextDoc = frameTextProperty.getValue();
        frameTextDoc.setText(convertFrameTextElementsToScript(frameTextDoc, document
                .getScriptTextSettings()));
    }

    static Document convertFrameTextElementsToScript(Document originalDoc,
            ScriptTextSettings scriptTextSettings) {
        DefaultDocumentFactory documentFactory = new DefaultDocumentFactory(scriptTextSettings.getI18n());
        // Movie conversion is delegated entirely to TextLevelManager.replaceStyles, using the
        // settings' default and mapped styles and a factory built on the settings' i18n.
        return TextLevelManager.replaceStyles(originalDoc, scriptTextSettings
                .getDefaultParagraphStyle(), scriptTextSettings.getDefaultCharacterStyle(),
                scriptTextSettings.getMappedParagraphStyles(), scriptTextSettings
                        .getMappedCharacterStyles(), documentFactory);
    }

    private static CharacterStyle getStyle(Document document, int offset) {
        int docLength = document.getTextLength();
        CharacterStyle style;
        // An in-range offset uses that character's style. A negative offset uses the first
        // character's style, and an offset past the end uses the last character's style. An empty
        // document falls back to its default style. For example, offset -1 from an empty paragraph
        // at offset 0 of a non-empty document gives the style of character 0.
        if (offset >= 0 && offset < docLength) {
            style = document.getCharacterStyle(offset);
        } else if (offset < 0 && docLength > 0) {
            style = document.getCharacterStyle(0);
        } else if (docLength > 0) {
            style = document.getCharacterStyle(docLength - 1);
        } else {
            style = document.getDefaultCharacterStyle();
        }
        return style;
    }

    /**
     * Calls actions that are generally necessary after a script document's
     * content has been converted (e.g., after a script document has been cloned
     * and the clone has been converted to another DocumentType).
     * 
     * @param document
     */
    private static void finishConvertedDocumentSetup(ScriptDocument document) {
        // Clearing the file info and the saved flag after setupFinished makes the converted copy
        // count as a new, unsaved document.
        document.setupFinished();
        // the converted document is still being reported as having the file
        // name it was loaded from, so void it.
        document.setSavedFileInfo(null);
        document.setSaved(false);
    }

}
