/*
 * Resets text, moves text between the step, scene and frame levels of a script document, and
 * rebases paragraph and character styles onto each level's mapped style catalogs. The clear and
 * transfer methods walk steps, their child scenes and the scenes' child frames. They use
 * ElementManager so that each step keeps at least one scene and each scene at least one frame.
 * Copied text always passes through replaceStyles, which delegates to
 * replaceStylesWithNamedStyles. That method in turn calls rebaseParagraphStyle per paragraph and
 * rebaseCharacterStyles per paragraph range, so the result uses the target level's named styles.
 * The query methods report whether a level holds any text or edited elements, for one plot or for
 * the whole document.
 */
package com.obrivik.edit;

import com.obrivik.model.Plot;
import com.obrivik.model.PropertyDefaultTester;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettings.CharacterStyleCollection;
import com.obrivik.model.textsettings.TextSettings.ParagraphStyleCollection;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

import java.util.EnumSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class TextLevelManager {
    /**
     * Used only for a debug message when transferTextProperty finds no property and for warnings
     * when a footnote cannot be rebased.
     */
    private static final Logger sLogger = Logger.getLogger(TextLevelManager.class);

    /**
     * The four document-level paragraph getters below only choose which of the document's settings
     * objects this reads from.
     */
    public static ParagraphStyleCollection getParagraphStyles(TextSettings settings) {
        return settings.getMappedParagraphStyles();
    }

    public static ParagraphStyleCollection getDefaultParagraphStyles(ScriptDocument doc) {
        return getParagraphStyles(doc.getDefaultTextSettings());
    }

    public static ParagraphStyleCollection getExposeParagraphStyles(ScriptDocument doc) {
        return getParagraphStyles(doc.getExposeTextSettings());
    }

    public static ParagraphStyleCollection getTreatmentParagraphStyles(ScriptDocument doc) {
        return getParagraphStyles(doc.getTreatmentTextSettings());
    }
    
    public static ParagraphStyleCollection getScriptParagraphStyles(ScriptDocument doc) {
        return getParagraphStyles(doc.getScriptTextSettings());
    }

    /**
     * Character counterpart of getParagraphStyles; the document-level getters below differ only in
     * the settings object they pass in.
     */
    public static CharacterStyleCollection getCharacterStyles(TextSettings settings) {
        return settings.getMappedCharacterStyles();
    }

    public static CharacterStyleCollection getDefaultCharacterStyles(ScriptDocument doc) {
        return getCharacterStyles(doc.getDefaultTextSettings());
    }

    public static CharacterStyleCollection getExposeCharacterStyles(ScriptDocument doc) {
        return getCharacterStyles(doc.getExposeTextSettings());
    }

    public static CharacterStyleCollection getTreatmentCharacterStyles(ScriptDocument doc) {
        return getCharacterStyles(doc.getTreatmentTextSettings());
    }
    
    public static CharacterStyleCollection getScriptCharacterStyles(ScriptDocument doc) {
        return getCharacterStyles(doc.getScriptTextSettings());
    }

    /**
     * Empties the text of every step and gives its first paragraph the expose default paragraph
     * style; scenes and frames below the steps are not touched.
     */
    public static void clearExpose(ScriptDocument doc) {
        ParagraphStyle defaultStyle = doc.getExposeTextSettings().getDefaultParagraphStyle();
        Iterator<ScriptElement> sIt = doc.getSteps().iterator();
        while (sIt.hasNext()) {
            ScriptElement step = sIt.next();
            clearText(step, defaultStyle);
        }
    }

    /**
     * Clears every scene's text with the treatment default style, then makes sure each step has a
     * scene. The check comes after clearing, so a scene created for an empty step is not cleared
     * here.
     */
    public static void clearTreatment(ScriptDocument doc) {
        ParagraphStyle defaultStyle = doc.getTreatmentTextSettings().getDefaultParagraphStyle();
        ElementManager elementManager = new ElementManager(doc);
        Iterator<ScriptElement> sIt = doc.getSteps().iterator();
        while (sIt.hasNext()) {
            ScriptElement step = sIt.next();
            ScriptElementList scenes = step.getChildren();
            for (ScriptElement scene : scenes) {
                clearText(scene, defaultStyle);
            }
            validateOneSceneExists(step, scenes, doc, elementManager);
        }
    }

    /**
     * Reduces every scene to a single cleared frame. modelId is passed to the frame removal, and
     * deleteSceneHeadings also resets the kept frame's scene heading property to the script's
     * primary heading style.
     */
    public static void clearScript(Object modelId, ScriptDocument doc, boolean deleteSceneHeadings) {
        ParagraphStyle sceneHeadingStyle = doc.getScriptTextSettings().getPrimaryHeadingParagraphStyle();
        ParagraphStyle frameDefaultStyle = doc.getScriptTextSettings().getDefaultParagraphStyle();
        ElementManager elementManager = new ElementManager(doc);
        Iterator<ScriptElement> sIt = doc.getSteps().iterator();
        while (sIt.hasNext()) {
            ScriptElement step = sIt.next();
            ScriptElementList scenes = step.getChildren();
            // Runs before the scene loop, so a scene added for an empty step is also visited and
            // receives a frame.
            validateOneSceneExists(step, scenes, doc, elementManager);

            for (ScriptElement scene : scenes) {
                ScriptElementList frames = scene.getChildren();
                // keep only the first frame and remove all others
                for (int i = frames.size() - 1; i >= 0; i--) {
                    ScriptElement frame = frames.get(i);
                    // Counting down means that removing frame i, if it shrinks the list, cannot
                    // shift frames that are still to be visited. Index 0 is reached last and is
                    // the one kept.
                    if (i == 0) {
                        clearText(frame, frameDefaultStyle);
                        if (deleteSceneHeadings) {
                            // ensure a non-weird scene heading
                            clearText((TextProperty) frame.findProperty(PropertyIDs.SCENE_HEADING), sceneHeadingStyle);
                        }
                    } else {
                        // TODO: This is really not nice.
                        frame.removeFromContainer(modelId, null);
                    }
                }
                // Only acts when the scene had no frames to begin with, because the loop above
                // never removes index 0.
                validateOneFrameExists(scene, frames, doc, elementManager);
            }
        }
    }
    
    /**
     * Ensures that a step has at least one scene, using ElementManager to create or return one
     * when the list is empty.
     */
    private static void validateOneSceneExists(ScriptElement step, ScriptElementList scenes, ScriptDocument doc,
            ElementManager elementManager) {
        if (!scenes.isEmpty()) {
            // Early out on common case
            return;
        }
        ScriptElement existingScene = elementManager.createOrReturnScene(null, step, doc);
        // Places the scene at index 0 of the step's child list, so the scene loops that follow see
        // it.
        existingScene.moveIntoContainer(doc, scenes, 0, null);
    }
    
    /**
     * Frame counterpart of validateOneSceneExists: an empty frame list of a scene receives one
     * frame at index 0.
     */
    private static void validateOneFrameExists(ScriptElement scene, ScriptElementList frames, ScriptDocument doc, 
            ElementManager elementManager) {
        if (!frames.isEmpty()) {
            return;
        }
        ScriptElement existingFrame = elementManager.createOrReturnFrame(null, scene, doc);
        existingFrame.moveIntoContainer(doc, frames, 0, null);
    }

    /**
     * Replaces frame text with step text. Each step is given at least one scene and each scene at
     * least one frame. Every frame is cleared, and the first frame of each scene receives a copy
     * of the step's text. For a step with 2 scenes of 3 frames each, this makes 2 copies, and the
     * other 4 frames end up empty.
     */
    public static void transferTextExposeToScript(ScriptDocument doc) {
        // The defaults and collections come from the script settings, so the copied text is
        // rebased onto the script level's catalogs.
        ParagraphStyle sourceDefaultParagraphStyle = doc.getScriptTextSettings().getDefaultParagraphStyle();
        CharacterStyle sourceDefaultCharacterStyle = doc.getScriptTextSettings().getDefaultCharacterStyle();
        ParagraphStyleCollection sourceParagraphStyles = getScriptParagraphStyles(doc);
        CharacterStyleCollection sourceCharacterStyles = getScriptCharacterStyles(doc);

        ElementManager elementManager = new ElementManager(doc);
        Iterator<ScriptElement> sIt = doc.getSteps().iterator();

        // every step is processed
        while (sIt.hasNext()) {
            ScriptElement step = sIt.next();
            ScriptElementList scenes = step.getChildren();
            validateOneSceneExists(step, scenes, doc, elementManager);

            for (ScriptElement scene : scenes) {
                ScriptElementList frames = scene.getChildren();
                validateOneFrameExists(scene, frames, doc, elementManager);

                for (int i = 0; i < frames.size(); i++) {
                    ScriptElement frame = frames.get(i);
                    clearText(frame, sourceDefaultParagraphStyle);
                    if (i == 0) {
                        copyText(step, frame, sourceDefaultParagraphStyle, sourceDefaultCharacterStyle, sourceParagraphStyles, sourceCharacterStyles, false);
                    }
                }
            }

        }
        // The document-level pre-text and title page follow the element text. Each show flag takes
        // the source level's value, or false when that value is unset.
        transferTextProperty(doc, PropertyIDs.PRE_TEXT_EXPOSE, PropertyIDs.PRE_TEXT_SCRIPT);
        doc.setValue(doc, PropertyIDs.SHOW_PRE_TEXT_SCRIPT, doc.getValue(PropertyIDs.SHOW_PRE_TEXT_EXPOSE, false));

        transferTextProperty(doc, PropertyIDs.TITLE_PAGE_EXPOSE, PropertyIDs.TITLE_PAGE_SCRIPT);
        doc.setValue(doc, PropertyIDs.SHOW_TITLE_PAGE_IN_SCRIPT, doc.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_EXPOSE, false));
    }

    /**
     * Replaces scene text with step text. Each step is given at least one scene, every scene is
     * cleared, and only the first scene of each step receives the step's text, restyled with the
     * treatment catalogs.
     */
    public static void transferTextExposeToTreatment(ScriptDocument doc) {
        ParagraphStyle sourceDefaultParagraphStyle = doc.getTreatmentTextSettings().getDefaultParagraphStyle();
        CharacterStyle sourceDefaultCharacterStyle = doc.getTreatmentTextSettings().getDefaultCharacterStyle();
        ParagraphStyleCollection sourceParagraphStyles = getTreatmentParagraphStyles(doc);
        CharacterStyleCollection sourceCharacterStyles = getTreatmentCharacterStyles(doc);

        ElementManager elementManager = new ElementManager(doc);
        Iterator<ScriptElement> sIt = doc.getSteps().iterator();
        while (sIt.hasNext()) {
            ScriptElement step = sIt.next();
            ScriptElementList scenes = step.getChildren();
            validateOneSceneExists(step, scenes, doc, elementManager);

            for (int i = 0; i < scenes.size(); i++) {
                ScriptElement scene = scenes.get(i);
                clearText(scene, sourceDefaultParagraphStyle);
                if (i == 0) {
                    copyText(step, scene, sourceDefaultParagraphStyle, sourceDefaultCharacterStyle, sourceParagraphStyles, sourceCharacterStyles, false);
                }
            }
        }
        transferTextProperty(doc, PropertyIDs.PRE_TEXT_EXPOSE, PropertyIDs.PRE_TEXT_TREATMENT);
        doc.setValue(doc, PropertyIDs.SHOW_PRE_TEXT_TREATMENT, doc.getValue(PropertyIDs.SHOW_PRE_TEXT_EXPOSE, false));

        transferTextProperty(doc, PropertyIDs.TITLE_PAGE_EXPOSE, PropertyIDs.TITLE_PAGE_TREATMENT);
        doc.setValue(doc, PropertyIDs.SHOW_TITLE_PAGE_IN_TREATMENT, doc.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_EXPOSE, false));
    }

    /**
     * Replaces frame text with scene text. Scenes are not validated here, so a step without scenes
     * contributes nothing. Each scene is given at least one frame, all of its frames are cleared,
     * and the first frame receives the scene's text.
     */
    public static void transferTextTreatmentToScript(ScriptDocument doc) {
        ParagraphStyle sourceDefaultParagraphStyle = doc.getScriptTextSettings().getDefaultParagraphStyle();
        CharacterStyle sourceDefaultCharacterStyle = doc.getScriptTextSettings().getDefaultCharacterStyle();
        ParagraphStyleCollection sourceParagraphStyles = getScriptParagraphStyles(doc);
        CharacterStyleCollection sourceCharacterStyles = getScriptCharacterStyles(doc);

        ElementManager elementManager = new ElementManager(doc);
        Iterator<ScriptElement> sIt = doc.getSteps().iterator();
        while (sIt.hasNext()) {
            ScriptElement step = sIt.next();
            ScriptElementList scenes = step.getChildren();
            Iterator<ScriptElement> front = scenes.iterator();
            while (front.hasNext()) {
                ScriptElement scene = front.next();
                ScriptElementList frames = scene.getChildren();
                validateOneFrameExists(scene, frames, doc, elementManager);

                for (int i = 0; i < frames.size(); i++) {
                    ScriptElement frame = frames.get(i);
                    clearText(frame, sourceDefaultParagraphStyle);
                    if (i == 0) {
                        copyText(scene, frame, sourceDefaultParagraphStyle, sourceDefaultCharacterStyle, sourceParagraphStyles, sourceCharacterStyles, false);
                    }
                }
            }
        }
        transferTextProperty(doc, PropertyIDs.PRE_TEXT_TREATMENT, PropertyIDs.PRE_TEXT_SCRIPT);
        doc.setValue(doc, PropertyIDs.SHOW_PRE_TEXT_SCRIPT, doc.getValue(PropertyIDs.SHOW_PRE_TEXT_TREATMENT, false));

        transferTextProperty(doc, PropertyIDs.TITLE_PAGE_TREATMENT, PropertyIDs.TITLE_PAGE_SCRIPT);
        doc.setValue(doc, PropertyIDs.SHOW_TITLE_PAGE_IN_SCRIPT, doc.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_TREATMENT, false));
    }

    /**
     * Rebuilds each scene's text from its frames, restyled with the treatment catalogs; frames
     * themselves keep their text.
     */
    public static void transferTextScriptToTreatment(ScriptDocument doc) {
        ParagraphStyle sourceDefaultParagraphStyle = doc.getTreatmentTextSettings().getDefaultParagraphStyle();
        CharacterStyle sourceDefaultCharacterStyle = doc.getTreatmentTextSettings().getDefaultCharacterStyle();
        ParagraphStyleCollection sourceParagraphStyles = getTreatmentParagraphStyles(doc);
        CharacterStyleCollection sourceCharacterStyles = getTreatmentCharacterStyles(doc);

        Iterator<ScriptElement> sIt = doc.getSteps().iterator();
        while (sIt.hasNext()) {
            ScriptElement step = sIt.next();
            ScriptElementList scenes = step.getChildren();
            Iterator<ScriptElement> front = scenes.iterator();
            while (front.hasNext()) {
                ScriptElement scene = front.next();
                clearText(scene, sourceDefaultParagraphStyle);

                // append the text of all frames, separated by paragraph breaks
                ScriptElementList frames = scene.getChildren();
                // Every frame after index 0 asks for a leading paragraph break, but copyText skips
                // frames whose text is default-valued, and that skip includes the break. For
                // frames A, empty B and C, the scene gets A, then a break, then C. If only the
                // second frame has text, the scene starts with a break.
                for (int i = 0; i < frames.size(); i++) {
                    copyText(scene.getChildren().get(i), scene, sourceDefaultParagraphStyle, sourceDefaultCharacterStyle, sourceParagraphStyles, sourceCharacterStyles, i > 0);
                }
            }
        }
        transferTextProperty(doc, PropertyIDs.PRE_TEXT_SCRIPT, PropertyIDs.PRE_TEXT_TREATMENT);
        doc.setValue(doc, PropertyIDs.SHOW_PRE_TEXT_TREATMENT, doc.getValue(PropertyIDs.SHOW_PRE_TEXT_SCRIPT, false));

        transferTextProperty(doc, PropertyIDs.TITLE_PAGE_SCRIPT, PropertyIDs.TITLE_PAGE_TREATMENT);
        doc.setValue(doc, PropertyIDs.SHOW_TITLE_PAGE_IN_TREATMENT, doc.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_SCRIPT, false));
    }

    /**
     * Copies one document-level text property onto another. The result is restyled with the target
     * property's own text settings and the target document's default styles. If either property is
     * missing, this logs a debug message and returns without changing anything.
     */
    public static void transferTextProperty(ScriptDocument doc, int sourcePropertyId, int targetPropertyId) {
        TextProperty source = (TextProperty) doc.findProperty(sourcePropertyId);
        TextProperty target = (TextProperty) doc.findProperty(targetPropertyId);
        if (source == null || target == null) {
            sLogger.debug("Text properties not found (" + sourcePropertyId + " -> " + source + ", " + targetPropertyId + " -> " + target);
            return;
        }
        Document targetValue = target.getValue();
        TextSettings defaults = target.getTextSettings();

        ParagraphStyleCollection pStyles = defaults.getMappedParagraphStyles();
        CharacterStyleCollection cStyles = defaults.getMappedCharacterStyles();
        DocumentFactory factory = new DefaultDocumentFactory(doc.getI18n());

        // Clearing first matters because copyText appends at the end of the target; without it the
        // source would be added after the old text.
        clearText(target, targetValue.getDefaultParagraphStyle());

        copyText(source, target, targetValue.getDefaultParagraphStyle(), targetValue.getDefaultCharacterStyle(), pStyles, cStyles, false, factory);
    }

    /**
     * Copies an element's TEXT property onto another element's TEXT property. A default-valued
     * source is ignored entirely, and the factory is built from the source element's i18n.
     */
    public static void copyText(ScriptElement source, ScriptElement target,
            ParagraphStyle sourceDefaultParagraphStyle, CharacterStyle sourceDefaultCharacterStyle,
            ParagraphStyleCollection sourceParagraphStyles, CharacterStyleCollection sourceCharacterStyles, boolean insertParagraph) {
        TextProperty source2 = (TextProperty) source.findProperty(PropertyIDs.TEXT);
        if (source2.isDefaultValue()) {
            return;
        }
        TextProperty target2 = (TextProperty) target.findProperty(PropertyIDs.TEXT);
        DocumentFactory factory = new DefaultDocumentFactory(source.getI18n());

        copyText(source2, target2, sourceDefaultParagraphStyle, sourceDefaultCharacterStyle, sourceParagraphStyles, sourceCharacterStyles, insertParagraph, factory);
    }

    /**
     * Appends a restyled copy of the source document to the end of the target, optionally preceded
     * by a paragraph break in the given default styles. Annotations at the copied positions are
     * then swapped for clones of the source annotations.
     */
    public static void copyText(TextProperty source, TextProperty target,
            ParagraphStyle sourceDefaultParagraphStyle, CharacterStyle sourceDefaultCharacterStyle,
            ParagraphStyleCollection sourceParagraphStyles, CharacterStyleCollection sourceCharacterStyles, boolean insertParagraph, DocumentFactory factory) {
        Document targetDoc = target.getValue();
        // offset where the copied text starts, used to place the annotations
        int insertOffset = targetDoc.getTextLength();
        // insertOffset was taken before this break is added, so annotation offsets below are
        // shifted by one when insertParagraph is set.
        if (insertParagraph) {
            targetDoc.insert(targetDoc.getTextLength(), "\n", sourceDefaultCharacterStyle, sourceDefaultParagraphStyle);
        }
        Document sourceDoc = source.getValue();
        // replaceStyles returns a new document rebased onto the given catalogs; that document, not
        // sourceDoc, is what gets inserted.
        targetDoc.insert(targetDoc.getTextLength(), replaceStyles(sourceDoc, sourceDefaultParagraphStyle, sourceDefaultCharacterStyle, sourceParagraphStyles, sourceCharacterStyles, factory));
        
        // replace the annotations by clones of the source annotations
        TextObjectList nodes = sourceDoc.getTextObjects();
        // Each annotation found in the source is located in the target at insertOffset plus its
        // source offset, one position is removed there and a clone is inserted. Example: with
        // target length 10, a break inserted and an annotation at source offset 3, the clone goes
        // to offset 14 (10 + 3 + 1).
        int annotationCount = nodes.countObjects();
        if (annotationCount > 0) {
            for (int i = 0; i < annotationCount; i++) {
                TextObject next = nodes.objectAt(i);
                if (next instanceof AnnotationTextObject) {
                    int offset = insertOffset + nodes.offsetAt(i);
                    if (insertParagraph) {
                        offset++;
                    }

                    AnnotationTextObject clone = ((AnnotationTextObject)next).clone();
                    targetDoc.remove(offset, 1);
                    targetDoc.insert(offset, clone);
                }
            }
        }
    }

    /**
     * Clears an element's TEXT property; the cast assumes the element carries that property.
     */
    private static void clearText(ScriptElement element, ParagraphStyle defaultParagraphStyle) {
        clearText((TextProperty) element.findProperty(PropertyIDs.TEXT), defaultParagraphStyle);
    }

    /**
     * Removes all text, then styles the paragraph left at index 0 with the given default, so an
     * emptied document does not keep the old first paragraph's style.
     */
    private static void clearText(TextProperty textProperty, ParagraphStyle defaultParagraphStyle) {
        Document doc = textProperty.getValue();
        doc.remove(0, doc.getTextLength());
        doc.setParagraphStyle(0, defaultParagraphStyle);
    }

    /**
     * Convenience form that takes the defaults, both mapped catalogs and the i18n for the factory
     * from a single TextSettings.
     */
    public static final Document replaceStyles(DocumentPart text, TextSettings local) {
        return replaceStyles(text, local.getDefaultParagraphStyle(), local.getDefaultCharacterStyle(), local.getMappedParagraphStyles(), local.getMappedCharacterStyles(), new DefaultDocumentFactory(local.getI18n()));
    }

    /**
     * Same as the full form, but passes the EMPTY collections in place of global catalogs.
     */
    public static final Document replaceStyles(DocumentPart text, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, DocumentFactory docFactory) {
        return replaceStyles(text, defaultParagraphStyle, defaultCharacterStyle, ParagraphStyleCollection.EMPTY, CharacterStyleCollection.EMPTY, docFactory);
    }

    /**
     * Builds a new document from the part and rebases every paragraph onto the named catalogs. Any
     * null argument is rejected with an IllegalArgumentException that lists all five values.
     */
    public static final Document replaceStyles(DocumentPart text, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, ParagraphStyleCollection globalParagraphStyles, CharacterStyleCollection globalCharacterStyles, DocumentFactory docFactory) {
        if (text == null || defaultParagraphStyle == null || defaultCharacterStyle == null || globalParagraphStyles == null || globalCharacterStyles == null) {
            throw new IllegalArgumentException("part: " + text + ", paragraphStyle: " + defaultParagraphStyle + ", characterStyle: " + defaultCharacterStyle + ", globalParagraphStyles: " + globalParagraphStyles + ", globalCharacterStyles: " + globalCharacterStyles + ", ");
        }

        Document doc = docFactory.createDocument(defaultParagraphStyle, defaultCharacterStyle);
        // Filling the new document from the part keeps paragraph indices and offsets aligned.
        // replaceStylesWithNamedStyles relies on this: it reads paragraphs from text and writes
        // styles into doc.
        doc.setText(text);

        // force is true here, so the character styles of every paragraph are rebased even when its
        // paragraph style is left unchanged.
        replaceStylesWithNamedStyles(text, doc, defaultParagraphStyle, defaultCharacterStyle, globalParagraphStyles, globalCharacterStyles, docFactory, true);
        return doc;
    }

    /**
     * For each paragraph of text, finds the nearest named style in its ancestry and looks that
     * name up in the global catalog, falling back to the default paragraph style. It then rebases
     * the paragraph style in doc at the same index. When the style changed or force is set, it
     * also rebases the paragraph's character runs onto the character style of the same name.
     * Footnotes in doc are then rebased recursively.
     */
    public static final void replaceStylesWithNamedStyles(DocumentPart text, Document doc, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, ParagraphStyleCollection globalParagraphStyles, CharacterStyleCollection globalCharacterStyles, DocumentFactory docFactory, boolean force) {

        ParagraphStyle deriveFrom;
        String paragraphStyleName;
        CharacterStyle characterStyle;

        for (int pIdx = text.countParagraphs() - 1; pIdx >= 0; pIdx--) {
            Paragraph paragraph = text.paragraphAt(pIdx);
            ParagraphStyle currentStyle = paragraph.getParagraphStyle();
            boolean newParagraphStyle = force;

            // we iterate up the hierarchy to ensure youngest generation wins
            paragraphStyleName = currentStyle.getName();
            if (paragraphStyleName == null) {
                deriveFrom = currentStyle;
                // Walks parent links until a named style is found. If no ancestor has a name,
                // paragraphStyleName stays null and no catalog lookup is made.
                while (paragraphStyleName == null) {
                    deriveFrom = deriveFrom.getParentStyle();
                    if (deriveFrom == null) {
                        break;
                    }
                    paragraphStyleName = deriveFrom.getName();
                }
            }
            ParagraphStyle matchingGlobalStyle = null;
            if (paragraphStyleName != null) {
                matchingGlobalStyle = globalParagraphStyles.getStyle(paragraphStyleName);
            }

            // Example: a paragraph whose nearest named ancestor is called "Note", with no "Note"
            // in the catalog, is rebased onto the default paragraph style, and the default's name
            // is then used for the character lookup.
            if (matchingGlobalStyle == null) {
                // fall back to default style
                matchingGlobalStyle = defaultParagraphStyle;
                paragraphStyleName = matchingGlobalStyle.getName();
            }

            ParagraphStyle rebasedPStyle = rebaseParagraphStyle(currentStyle, matchingGlobalStyle, globalParagraphStyles);
            // A changed style both replaces the paragraph's style in doc and forces the character
            // runs below to be rebased, even when force is false.
            if (rebasedPStyle != null && rebasedPStyle != currentStyle) {
                newParagraphStyle = true;
                // replace the paragraph style
                doc.setParagraphStyle(pIdx, rebasedPStyle);
            }

            if (newParagraphStyle) {
                // Paragraph and character catalogs are paired by name: the character style chosen
                // is the one named like the paragraph's matched style, else the default.
                characterStyle = globalCharacterStyles.getStyle(paragraphStyleName);
                if (characterStyle == null) {
                    characterStyle = defaultCharacterStyle;
                }
                // The offset and length come from the paragraph in text and are applied to doc,
                // which is valid only because doc was filled from text.
                rebaseCharacterStyles(doc, paragraph.getDocumentOffset(), paragraph.getTextLength(), characterStyle, globalCharacterStyles);
            }
        }
        
        // Footnotes are read from doc, the rebuilt document, so the setText at the end replaces
        // the footnote content held by doc.
        TextObjectList nodes = doc.getTextObjects();
        for (int aIdx = 0; aIdx < nodes.countObjects(); aIdx++) {
            TextObject next = nodes.objectAt(aIdx);
            if (next instanceof Footnote) {
                Footnote footnote = (Footnote)next;
                Document fNote = footnote.getDocument();
                // We rebase this footnote as we would any other mere document.
                Paragraph fP = null;
                try {
                    // Only the footnote's first paragraph decides which paragraph and character
                    // styles it is rebased onto.
                    fP = fNote.paragraphAt(0);
                    ParagraphStyle currentStyle = null;
                    currentStyle = fP.getParagraphStyle();
                    ParagraphStyle matchingStyle = globalParagraphStyles.getStyle(currentStyle.getName());
                    if (matchingStyle == null) {
                        matchingStyle = defaultParagraphStyle;
                    }
                    
                    CharacterStyle matchingCharacterStyle = globalCharacterStyles.getStyle(matchingStyle.getName());
                    if (matchingCharacterStyle == null) {
                        matchingCharacterStyle = defaultCharacterStyle;
                    }

                    Document rebaseDoc = docFactory.createDocument(matchingStyle, matchingCharacterStyle);
                    rebaseDoc.setText(fNote);

                    // Recursive call on the footnote text, with the same catalogs and force flag.
                    // The rebased copy then replaces the footnote's own document.
                    TextLevelManager.replaceStylesWithNamedStyles(fNote, rebaseDoc, matchingStyle, matchingCharacterStyle, globalParagraphStyles, globalCharacterStyles, docFactory, force);
                    
                    fNote.setText(rebaseDoc);
                } catch (Exception ex) {
                    // logged only, so that a broken footnote does not fail the whole operation
                    sLogger.warn("Exception while rebasing footnote styles", ex);
                }
            }
            
        }

    }

    /**
     * Returns the character style in local that is named like the paragraph style's named
     * ancestor.
     */
    public static final CharacterStyle getMatchingCharacterStyle(ParagraphStyle currentStyle, TextSettings local) {
        return local.getCharacterStyle(currentStyle.getNamedAncestor().getName());
    }

    /**
     * Rebuilds the run list of the range run by run, keeping each run's length and replacing its
     * style with the rebased one. Example: runs of 5 chars in X and 3 chars in Y become runs of 5
     * and 3 chars in their rebased styles.
     */
    public static void rebaseCharacterStyles(Document doc, int offset, int length, CharacterStyle defaultCharacterStyle, CharacterStyleCollection globalStyles) {
        CharacterStyleRunList currentStyles = doc.getCharacterStyles(offset, length);
        MutableCharacterStyleRunList newStyles = new MutableCharacterStyleRunList();
        Iterator<CharacterStyleRun> sIt = currentStyles.iterator();
        CharacterStyle currentStyle = null;
        CharacterStyle rebasedStyle = null;

        while (sIt.hasNext()) {
            CharacterStyleRun run = sIt.next();
            currentStyle = run.getStyle();

            rebasedStyle = rebaseCharacterStyle(currentStyle, defaultCharacterStyle, globalStyles);
            newStyles.append(rebasedStyle, run.getLength());
        }
        // Writes back only when at least one run changed, so an unchanged range leaves the
        // document untouched.
        if (!newStyles.equals(currentStyles)) {
            doc.setCharacterStyles(offset, newStyles);
        }
    }

    /**
     * Chooses the style a run should use under the target style defaultCharacterStyle. The current
     * style is kept if it is the target or descends from it. A named style becomes the target, or
     * a catalog namesake that descends from the target. An unnamed style becomes the target when
     * it adds nothing to its nearest named ancestor; otherwise it becomes a catalog style built on
     * the target from the differing attributes.
     */
    public static CharacterStyle rebaseCharacterStyle(CharacterStyle currentStyle, CharacterStyle defaultCharacterStyle, CharacterStyleCollection globalStyles) {
        if (defaultCharacterStyle == null) {
            // we know nothing, leave it be.
            return currentStyle;
        }

        if (currentStyle == defaultCharacterStyle) {
            // no action needed, good.
            return currentStyle;
        }

        String rebasedStyleName = defaultCharacterStyle.getName();

        // obviously if we choose the global paragraph style as target, 
        // the character style can only be its namesake.
        if (currentStyle.getName() != null && currentStyle.getName().equals(rebasedStyleName)) {
            return defaultCharacterStyle;
        }

        // check if we encounter the global style in the current hierarchy
        CharacterStyle walkUp = currentStyle;
        boolean nameMatches = false;
        // nameMatches records whether any style in the chain, the current one included, carries
        // the target's name. Finding the target object itself as an ancestor ends the method and
        // keeps the current style.
        while (walkUp != null) {
            if (rebasedStyleName != null && rebasedStyleName.equals(walkUp.getName())) {
                nameMatches = true;
            }
            walkUp = walkUp.getParentStyle();
            if (walkUp == defaultCharacterStyle) {
                return currentStyle;
            }
        }

        // For a named current style, a namesake in the catalog is used only if the target's name
        // also appeared in the old chain and that namesake descends from, or is, the target;
        // otherwise the result is the target.
        if (currentStyle.getName() != null) {
            // check if the current style has a named global ancestor in the new hierarchy.
            // However this only counts if there was already a namesake elsewhere in the hierarchy.
            if (nameMatches) {
                CharacterStyle matchingAncestor = globalStyles.getStyle(currentStyle.getName());
                if (matchingAncestor != null) {
                    CharacterStyle check = matchingAncestor;
                    while (check != null) {
                        if (defaultCharacterStyle == check) {
                            return matchingAncestor;
                        }
                        check = check.getParentStyle();
                    }
                }
            }
            return defaultCharacterStyle;
        }

        // Stops at the first named ancestor, or at the root when none is named. A parentless style
        // compares with itself, which gives no differences.
        CharacterStyle namedAncestor = currentStyle;
        while (namedAncestor.getParentStyle() != null) {
            namedAncestor = namedAncestor.getParentStyle();
            if (namedAncestor.getName() != null) {
                break;
            }
        }

        // dif holds the attributes in which the unnamed style differs from its named ancestor.
        // These are the attributes carried over onto a style derived from the target.
        EnumSet dif = CharacterStyle.computeDifferences(namedAncestor.getStyleData(), currentStyle.getStyleData());
        if (dif.isEmpty()) {
            // nothing to modify. fine.
            return defaultCharacterStyle;
        }
        // at least one mod. Hence no way around rebuilding.
        return globalStyles.getStyle(defaultCharacterStyle, CharacterStyle.merge(currentStyle.getStyleData(), defaultCharacterStyle.getStyleData(), dif));
    }

    /**
     * Paragraph counterpart of rebaseCharacterStyle, with one difference. A named style whose
     * chain contains the target's name is not looked up by name. Like an unnamed style, it goes on
     * to the attribute comparison with its nearest named ancestor.
     */
    public static ParagraphStyle rebaseParagraphStyle(ParagraphStyle currentStyle, ParagraphStyle defaultParagraphStyle, ParagraphStyleCollection globalStyles) {
        if (defaultParagraphStyle == null) {
            // we know nothing, leave it be.
            return currentStyle;
        }

        if (currentStyle == defaultParagraphStyle) {
            // no action needed, good.
            return currentStyle;
        }
        
        String defaultName = defaultParagraphStyle.getName();
        // obviously if we choose the global paragraph style as target, 
        // the paragraph style can only be its namesake.
        if (currentStyle.getName() != null && currentStyle.getName().equals(defaultName)) {
            return defaultParagraphStyle;
        }
        
        // first, check if we encounter the global style in the current hierarchy
        ParagraphStyle walkUp = currentStyle;
        boolean nameMatches = false;
        while (walkUp != null) {
            if (defaultName != null && defaultName.equals(walkUp.getName())) {
                nameMatches = true;
            }
            walkUp = walkUp.getParentStyle();
            if (walkUp == defaultParagraphStyle) {
                return currentStyle;
            }
        }
        
        if (currentStyle.getName() != null && !nameMatches) {
            // a named style whose hierarchy does not contain the target's name is replaced by the target
            return defaultParagraphStyle;
        }

        // Both unnamed styles and named styles with a name match in their chain reach this point.
        ParagraphStyle namedAncestor = currentStyle;
        while (namedAncestor.getParentStyle() != null) {
            namedAncestor = namedAncestor.getParentStyle();
            if (namedAncestor.getName() != null) {
                break;
            }
        }

        EnumSet dif = ParagraphStyle.computeDifferences(namedAncestor.getStyleData(), currentStyle.getStyleData());
        if (dif.isEmpty()) {
            // nothing to modify. fine.
            return defaultParagraphStyle;
        }
        // at least one mod. Hence no way around rebuilding.
        return globalStyles.getStyle(defaultParagraphStyle, ParagraphStyle.merge(currentStyle.getStyleData(), defaultParagraphStyle.getStyleData(), dif));
    }
    
    /**
     * Reports pre-text only when the include flag property is true and the pre-text property
     * exists with a non-default value. A false or unset flag wins over any text.
     */
    private static boolean hasPreText(ScriptElement scriptElement, int preTextProperty, int includeProperty) {
        // the include flag decides whether the pre-text counts at all
        boolean useSourceText = scriptElement.getValue(includeProperty, false);
        
        if (!useSourceText) {
            return false;
        }
        
        TextProperty prop = (TextProperty) scriptElement.findProperty(preTextProperty);
        if (prop == null || prop.isDefaultValue()) {
            return false;
        }
        return true;
    }
    
    /**
     * Tests whether the expose level of the given plot, or of the whole document if no plot
     * is given, contains any text, including the included pre-text.
     * 
     * @param doc the affected script document
     * @param currentPlot optional current plot
     * @return whether elements with text on the expose level were found
     */
    public static boolean containsTextOnExposeLevel(ScriptDocument doc, Plot currentPlot) {
        // The two numeric ids are passed as the pre-text property and the include-flag property of
        // hasPreText, so enabled pre-text alone makes the level count as containing text.
        if (currentPlot != null) {
            return hasPreText(currentPlot, 281, 284) ||
                   elementsContainAnyText(ElementManager.getAllSteps(currentPlot));
        }
        
        return hasPreText(doc, 281, 284) ||
               elementsContainAnyText(doc.getSteps());
    }
    
    /**
     * Tests whether the treatment level of the given plot, or of the whole document if no plot
     * is given, contains any text, including the included pre-text.
     * 
     * @param doc the affected script document
     * @param currentPlot optional current plot
     * @return whether elements with text on the treatment level were found
     */
    public static boolean containsTextOnTreatmentLevel(ScriptDocument doc, Plot currentPlot) {
        if (currentPlot != null) {
            return hasPreText(currentPlot, 282, 285) || 
                   elementsContainAnyText(ElementManager.getAllScenes(currentPlot));
        }
        
        // Without a plot, the scenes of all steps are gathered into one list before the text
        // check.
        ScriptElementList allScenes = new ScriptElementList();
        Iterator<ScriptElement> steps = doc.getSteps().iterator();
        while (steps.hasNext()) {
            allScenes.addAll(steps.next().getChildren());
        }
        return hasPreText(doc, 282, 285) || 
               elementsContainAnyText(allScenes);
    }
    
    /**
     * Tests whether the script level of the given plot, or of the whole document if no plot
     * is given, contains any text, including the included pre-text.
     * 
     * @param doc the affected script document
     * @param currentPlot optional current plot
     * @return whether elements with text on the script level were found
     */
    public static boolean containsTextOnScriptLevel(ScriptDocument doc, Plot currentPlot) {
        if (currentPlot != null ) {
            return hasPreText(currentPlot, 283, 286) || 
                   elementsContainAnyText(ElementManager.getAllFrames(currentPlot));
        }
        
        // Without a plot, the frames of every scene of every step are gathered into one list
        // before the text check.
        ScriptElementList allFrames = new ScriptElementList();
        Iterator<ScriptElement> steps = doc.getSteps().iterator();
        while (steps.hasNext()) {
            ScriptElementList scenes = steps.next().getChildren();
            Iterator<ScriptElement> sIt = scenes.iterator();
            while(sIt.hasNext()) {
                allFrames.addAll(sIt.next().getChildren());
            }
        }
        return hasPreText(doc, 283, 286) || 
               elementsContainAnyText(allFrames);
    }
    
    /**
     * Tests whether the expose level of the given plot, or of the whole document if no plot
     * is given, contains elements with edited properties.
     * 
     * @param doc the affected script document
     * @param currentPlot optional current plot
     * @param tester decides which property values count as default
     * @return whether edited elements on the expose level were found
     */
    public static boolean containsEditedElementsOnExposeLevel(ScriptDocument doc, Plot currentPlot, PropertyDefaultTester tester) {
        // Unlike the text checks, the edited-element checks ignore pre-text and ask each element
        // whether the tester finds edited properties.
        if (currentPlot != null) {
            return containsNonDefaultElements(ElementManager.getAllSteps(currentPlot), tester);
        }
        
        return containsNonDefaultElements(doc.getSteps(), tester);
    }

    public static boolean containsEditedElementsOnTreatmentLevel(ScriptDocument doc, Plot currentPlot, PropertyDefaultTester tester) {
        if (currentPlot != null) {
            return containsNonDefaultElements(ElementManager.getAllScenes(currentPlot), tester);
        }

        ScriptElementList allScenes = new ScriptElementList();
        Iterator<ScriptElement> steps = doc.getSteps().iterator();
        while (steps.hasNext()) {
            allScenes.addAll(steps.next().getChildren());
        }
        return containsNonDefaultElements(allScenes, tester);
    }

    public static boolean containsEditedElementsOnScriptLevel(ScriptDocument doc, Plot currentPlot, PropertyDefaultTester tester) {
        if (currentPlot != null) {
            return containsNonDefaultElements(ElementManager.getAllFrames(currentPlot), tester);
        }

        ScriptElementList allFrames = new ScriptElementList();
        Iterator<ScriptElement> steps = doc.getSteps().iterator();
        while (steps.hasNext()) {
            ScriptElementList scenes = steps.next().getChildren();
            Iterator<ScriptElement> sIt = scenes.iterator();
            while(sIt.hasNext()) {
                allFrames.addAll(sIt.next().getChildren());
            }
        }
        return containsNonDefaultElements(allFrames, tester);
    }
    
    /**
     * Stops at the first element whose TEXT property is not default-valued; an empty list gives
     * false. Each element must carry a TEXT property.
     */
    private static boolean elementsContainAnyText(ScriptElementList scriptElements) {
        Iterator<ScriptElement> sIt = scriptElements.iterator();
        boolean foundOne = false;
        while (sIt.hasNext()) {
            ScriptElement next = sIt.next();
            TextProperty textProperty = (TextProperty) next.findProperty(PropertyIDs.TEXT);
            if (!textProperty.isDefaultValue()) {
                foundOne = true;
                break;
            }
        }
        return foundOne;
    }

    /**
     * Stops at the first element reporting edited properties under the tester; an empty list gives
     * false.
     */
    public static boolean containsNonDefaultElements(ScriptElementList scriptElements, PropertyDefaultTester tester) {
        Iterator<ScriptElement> sIt = scriptElements.iterator();
        boolean foundOne = false;
        while (sIt.hasNext()) {
            ScriptElement next = sIt.next();
            if (next.containsEditedProperties(tester)) {
                foundOne = true;
                break;
            }
        }
        return foundOne;
    }

    /**
     * Scans through the document to rebase all paragraph styles to conform to a (supposedly loaded) and initialized paragraph style catalog.
     *  It is important to initialize the paragraph style collections on the script first.<br>
     * @param doc the script document to clean up
     */
    public static void cleanupParagraphStyles(ScriptDocument doc) {
        // Gathers the default styles and mapped catalogs of all four settings objects, so that
        // each element kind can be rebased with its own level's set.
        ParagraphStyle dpstyle = doc.getDefaultTextSettings().getDefaultParagraphStyle();
        CharacterStyle dcstyle = doc.getDefaultTextSettings().getDefaultCharacterStyle();

        ParagraphStyle epstyle = doc.getExposeTextSettings().getDefaultParagraphStyle();
        CharacterStyle ecstyle = doc.getExposeTextSettings().getDefaultCharacterStyle();

        ParagraphStyle tpstyle = doc.getTreatmentTextSettings().getDefaultParagraphStyle();
        CharacterStyle tcstyle = doc.getTreatmentTextSettings().getDefaultCharacterStyle();

        ParagraphStyle spstyle = doc.getScriptTextSettings().getDefaultParagraphStyle();
        CharacterStyle scstyle = doc.getScriptTextSettings().getDefaultCharacterStyle();

        ParagraphStyleCollection pestyles = getExposeParagraphStyles(doc);
        CharacterStyleCollection cestyles = getExposeCharacterStyles(doc);

        ParagraphStyleCollection pdstyles = getDefaultParagraphStyles(doc);
        CharacterStyleCollection cdstyles = getDefaultCharacterStyles(doc);

        ParagraphStyleCollection ptstyles = getTreatmentParagraphStyles(doc);
        CharacterStyleCollection ctstyles = getTreatmentCharacterStyles(doc);

        ParagraphStyleCollection pstyles = getScriptParagraphStyles(doc);
        CharacterStyleCollection cstyles = getScriptCharacterStyles(doc);

        // First we rebase the text fields.
        Iterator<ScriptElement> sIt = doc.getSteps().iterator();
        while (sIt.hasNext()) {

            ScriptElement next = sIt.next();
            // Steps are rebased with the expose set, scenes with the treatment set and frames with
            // the script set.
            cleanupParagraphStyles(next, epstyle, ecstyle, pestyles, cestyles);

            ScriptElementList scenes = next.getChildren();
            Iterator<ScriptElement> sIt2 = scenes.iterator();

            while (sIt2.hasNext()) {
                ScriptElement scene = sIt2.next();
                cleanupParagraphStyles(scene, tpstyle, tcstyle, ptstyles, ctstyles);

                ScriptElementList frames = scene.getChildren();
                Iterator<ScriptElement> sIt3 = frames.iterator();
                while (sIt3.hasNext()) {
                    ScriptElement frame = sIt3.next();
                    cleanupParagraphStyles(frame, spstyle, scstyle, pstyles, cstyles);
                }
            }
        }
        // Characters, ideas, locations and plots all use the document's default settings.
        ScriptElementList elements = doc.getCharacters();
        Iterator<ScriptElement> sIt2 = elements.iterator();
        while (sIt2.hasNext()) {
            cleanupParagraphStyles(sIt2.next(), dpstyle, dcstyle, pdstyles, cdstyles);
        }

        elements = doc.getIdeas();
        sIt2 = elements.iterator();
        while (sIt2.hasNext()) {
            cleanupParagraphStyles(sIt2.next(), dpstyle, dcstyle, pdstyles, cdstyles);
        }

        elements = doc.getLocations();
        sIt2 = elements.iterator();
        while (sIt2.hasNext()) {
            cleanupParagraphStyles(sIt2.next(), dpstyle, dcstyle, pdstyles, cdstyles);
        }

        elements = doc.getPlots();
        sIt2 = elements.iterator();
        while (sIt2.hasNext()) {
            cleanupParagraphStyles(sIt2.next(), dpstyle, dcstyle, pdstyles, cdstyles);
        }

        // text properties of the document itself
        cleanupParagraphStyles(doc, 127, dpstyle, dcstyle, pdstyles, cdstyles);
        // Each numeric id names a text property of the document itself and is paired with the
        // settings of one level.
        cleanupParagraphStyles(doc, 210, epstyle, ecstyle, pestyles, cestyles);
        cleanupParagraphStyles(doc, 211, tpstyle, tcstyle, ptstyles, ctstyles);
        cleanupParagraphStyles(doc, 212, spstyle, scstyle, pstyles, cstyles);
    }

    /**
     * Rebases the element's text property with id 1.
     */
    private static void cleanupParagraphStyles(ScriptElement elem, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, ParagraphStyleCollection paragraphStyles, CharacterStyleCollection characterStyles) {

        cleanupParagraphStyles(elem, 1, defaultParagraphStyle, defaultCharacterStyle, paragraphStyles, characterStyles);

    }

    /**
     * Does nothing when the element lacks the property; the factory is built from the element's
     * i18n.
     */
    private static void cleanupParagraphStyles(ScriptElement elem, int property, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, ParagraphStyleCollection paragraphStyles, CharacterStyleCollection characterStyles) {
        TextProperty tp = (TextProperty) elem.findProperty(property);
        if (tp == null) {
            return;
        }

        DocumentFactory documentFactory = new DefaultDocumentFactory(elem.getI18n());

        cleanupParagraphStyles(tp, defaultParagraphStyle, defaultCharacterStyle, paragraphStyles, characterStyles, documentFactory);
    }

    /**
     * Builds a rebased copy with replaceStyles and replaces the whole content of the property's
     * document with it.
     */
    private static void cleanupParagraphStyles(TextProperty tp, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, ParagraphStyleCollection paragraphStyles, CharacterStyleCollection characterStyles, DocumentFactory documentFactory) {
        Document doc = tp.getValue();

        Document rebaseDoc = TextLevelManager.replaceStyles(doc, defaultParagraphStyle, defaultCharacterStyle, paragraphStyles, characterStyles, documentFactory);
        if (doc != rebaseDoc) {
            doc.replace(0, doc.getTextLength(), rebaseDoc);
        }
    }

    
    /**
     * Tests two title page documents to be approximately equivalent: they must have the
     * same text, the same number of paragraphs and the same paragraph alignments.
     * @param title1 the first title page
     * @param title2 the second title page
     * @return whether both title pages are equivalent
     */
    
    public static boolean titlePagesAreEqual(Document title1, Document title2) {

        // Compares the cheapest facts first: full text, then paragraph count, then alignment per
        // paragraph. Character styles and other paragraph attributes do not affect the result.
        String text1 = title1.getText();
        String text2 = title2.getText();
        if (!text1.equals(text2)) {
            return false;
        }
        int pars1 = title1.countParagraphs();
        int pars2 = title2.countParagraphs();
        if (pars1 != pars2) {
            return false;
        }

        for (int i = 0; i < title1.countParagraphs(); i++) {
            ParagraphStyle left = title1.paragraphAt(i).getParagraphStyle();
            ParagraphStyle right = title2.paragraphAt(i).getParagraphStyle();
            if (left.getAlignment() != right.getAlignment()) {
                return false;
            }
        }
        return true;
    }
}
