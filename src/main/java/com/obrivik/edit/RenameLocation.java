/*
 * Counts and replaces occurrences of a name across a script document, and checks whether renaming
 * would make element names clash. scanDocumentForMentions walks the title-page properties, the
 * act/step/frame tree and the location, idea, plot and character lists, and tallies hits for the
 * old and new names into per-area counters that the getters read back. replaceString walks the
 * same areas, edits rich-text paragraphs in place through Document.replace and rewrites plain
 * string properties. The whole-word flag, the mode and the include-names flag are instance state
 * set by the scan or replace call and read by every helper. replaceString and namesCollide read
 * the include-names flag without setting it, so their result depends on which scan ran before
 * them.
 */
package com.obrivik.edit;

import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class RenameLocation
{
    /**
     * Chooses how matching treats letter case and location names; the scanning and replacing
     * helpers each branch on it.
     */
    public static enum Mode
    {
        /**
         * When replacing, matches the exact spelling and then the all-upper-case form as a second
         * pass; when scanning, both the names and the text are upper-cased, so any casing counts.
         */
        EXACT_CASE_AND_UPPER_CASE,
        /**
         * Matches only the spelling given, with no case folding in either scanning or replacing.
         */
        EXACT_CASE,
        /**
         * Matches regardless of case; when replacing, the new name is inserted exactly as passed.
         */
        IGNORE_CASE,
        /**
         * Location names and each frame's location property must equal the name as a whole; other
         * text is matched with exact case, as in EXACT_CASE.
         */
        EXACT_LOCATION_NAME
    }

    /**
     * Holds the document for all later scans and replacements; no counting happens until
     * scanDocumentForMentions runs.
     */
    public RenameLocation(ScriptDocument document)
    {
        fDocument = document;
    }

    /**
     * Stores the options in the shared fields and resets every counter, so each call gives a fresh
     * tally. It then scans each area once for the old name and once for the new name, letting a
     * caller compare how often each already appears.
     */
    public void scanDocumentForMentions(String oldName, String newName, boolean wholeWords, boolean names, Mode mode)
    {
        fWholeWords = wholeWords;
        fIncludeCharacterNames = names;
        fMode = mode;

        // In these two modes scanTextForString upper-cases the searched text, so the names must be
        // upper-cased as well for matches to line up.
        if ((fMode == Mode.EXACT_CASE_AND_UPPER_CASE) || (fMode == Mode.IGNORE_CASE))
        {
            oldName = oldName.toUpperCase();
            newName = newName.toUpperCase();
        }

        // All eighteen counters are zeroed here because the code below only ever adds to them.
        fOldExposeMentions = 0;
        fOldTreatmentMentions = 0;
        fOldScriptMentions = 0;
        fOldLocationMentions = 0;
        fOldLocationNameMentions = 0;
        fOldCharacterMentions = 0;
        fOldIdeaMentions = 0;
        fOldPlotMentions = 0;
        fOldAnnotationsMentions = 0;

        fNewExposeMentions = 0;
        fNewTreatmentMentions = 0;
        fNewScriptMentions = 0;
        fNewLocationMentions = 0;
        fNewLocationNameMentions = 0;
        fNewCharacterMentions = 0;
        fNewIdeaMentions = 0;
        fNewPlotMentions = 0;
        fNewAnnotationsMentions = 0;

        // Paragraphs in this style are skipped by the text scan, so lines that carry a speaker's
        // name are not counted as mentions.
        ParagraphStyle dialogStyle = fDocument.getScriptTextSettings().getParagraphStyle(
            ScriptTextSettings.kDialogNameSpec.name);
        
        // Each title-page text is counted into the counter of the tier it belongs to: expose,
        // treatment or script.
        TextProperty titlePageExposeProperty = (TextProperty)fDocument.findProperty(PropertyIDs.TITLE_PAGE_EXPOSE);

        fOldExposeMentions += scanElementForString(titlePageExposeProperty, dialogStyle, oldName);
        fNewExposeMentions += scanElementForString(titlePageExposeProperty, dialogStyle, newName);

        TextProperty titlePageTreatmentProperty = (TextProperty)fDocument.findProperty(PropertyIDs.TITLE_PAGE_TREATMENT);

        fOldTreatmentMentions += scanElementForString(titlePageTreatmentProperty, dialogStyle, oldName);
        fNewTreatmentMentions += scanElementForString(titlePageTreatmentProperty, dialogStyle, newName);

        TextProperty titlePageScriptProperty = (TextProperty)fDocument.findProperty(PropertyIDs.TITLE_PAGE_SCRIPT);

        fOldScriptMentions += scanElementForString(titlePageScriptProperty, dialogStyle, oldName);
        fNewScriptMentions += scanElementForString(titlePageScriptProperty, dialogStyle, newName);

        TextProperty annotationsTemplate = (TextProperty)fDocument.findProperty(PropertyIDs.ANNOTATIONS_TEMPLATE);

        fOldAnnotationsMentions += scanElementForString(annotationsTemplate, dialogStyle, oldName);
        fNewAnnotationsMentions += scanElementForString(annotationsTemplate, dialogStyle, newName);

        // Acts count toward the expose tier, their step children toward treatment and the steps'
        // children toward script, each scanning the TEXT and OUTLINE properties.
        for (var act : fDocument.getSteps())
        {
            fOldExposeMentions += scanElementForString(act, dialogStyle, oldName, sTextElementIDs);
            fNewExposeMentions += scanElementForString(act, dialogStyle, newName, sTextElementIDs);

            for (var step : act.getChildren())
            {
                fOldTreatmentMentions += scanElementForString(step, dialogStyle, oldName, sTextElementIDs);
                fNewTreatmentMentions += scanElementForString(step, dialogStyle, newName, sTextElementIDs);

                for (var scriptElement : step.getChildren())
                {
                    // Every child of a step is treated as a Frame; a child of any other type would
                    // fail this cast.
                    Frame frame = (Frame)scriptElement;

                    fOldScriptMentions += scanElementForString(frame, dialogStyle, oldName, sTextElementIDs);
                    fNewScriptMentions += scanElementForString(frame, dialogStyle, newName, sTextElementIDs);
                    fOldAnnotationsMentions += scanElementForString(frame, dialogStyle, oldName, sAnnotationsIDs);
                    fNewAnnotationsMentions += scanElementForString(frame, dialogStyle, newName, sAnnotationsIDs);

                    // Frames without a location property add nothing to the location-name
                    // counters.
                    Property property = frame.findProperty(PropertyIDs.LOCATION);
                    
                    if (property == null)
                        continue;

                    String name = property.valueAsString();

                    // Example: with the old name "Barn", a frame whose location is "Barn" counts
                    // once, but one whose location is "Old Barn" counts only in the other modes,
                    // where substring search is used.
                    if (fMode == Mode.EXACT_LOCATION_NAME)
                    {
                        if ((oldName.length() > 0) && oldName.equals(name))
                            ++fOldLocationNameMentions;

                        if ((newName.length() > 0) && newName.equals(name))
                            ++fNewLocationNameMentions;
                    }
                    else
                    {
                        fOldLocationNameMentions += scanTextForString(name, oldName);
                        fNewLocationNameMentions += scanTextForString(name, newName);
                    }
                }
            }
        }

        // The development-related location properties are always scanned; how the location's own
        // name is counted depends on the mode. In both branches the hits go to
        // fOldLocationMentions and fNewLocationMentions.
        for (var location : fDocument.getLocations())
        {
            fOldLocationMentions += scanElementForString(location, dialogStyle, oldName, sLocationIDs);
            fNewLocationMentions += scanElementForString(location, dialogStyle, newName, sLocationIDs);

            // A location's name counts at most once here, and only on exact equality; an empty
            // name never counts.
            if (fMode == Mode.EXACT_LOCATION_NAME)
            {
                if ((oldName.length() > 0) && oldName.equals(location.getName()))
                    ++fOldLocationMentions;

                if ((newName.length() > 0) && newName.equals(location.getName()))
                    ++fNewLocationMentions;
            }
            else
            {
                fOldLocationMentions += scanElementForString(location, dialogStyle, oldName, sLocationNameIDs);
                fNewLocationMentions += scanElementForString(location, dialogStyle, newName, sLocationNameIDs);
            }
        }

        for (var idea : fDocument.getIdeas())
        {
            fOldIdeaMentions += scanElementForString(idea, dialogStyle, oldName, sIdeaIDs);
            fNewIdeaMentions += scanElementForString(idea, dialogStyle, newName, sIdeaIDs);
        }

        for (var plot : fDocument.getPlots())
        {
            fOldPlotMentions += scanElementForString(plot, dialogStyle, oldName, sPlotIDs);
            fNewPlotMentions += scanElementForString(plot, dialogStyle, newName, sPlotIDs);
        }

        // Character names, full names and alias names are scanned only when the caller asked to
        // include names.
        for (var character : fDocument.getCharacters())
        {
            fOldCharacterMentions += scanElementForString(character, dialogStyle, oldName, sCharacterIDs);
            fNewCharacterMentions += scanElementForString(character, dialogStyle, newName, sCharacterIDs);

            if (fIncludeCharacterNames)
            {
                fOldCharacterMentions += scanElementForString(character, dialogStyle, oldName, sCharacterNameIDs);
                fNewCharacterMentions += scanElementForString(character, dialogStyle, newName, sCharacterNameIDs);
            }
        }
    }

    public int getOldExposeMentions() { return fOldExposeMentions; }
    public int getOldTreatmentMentions() { return fOldTreatmentMentions; }
    public int getOldScriptMentions() { return fOldScriptMentions; }
    public int getOldLocationMentions() { return fOldLocationMentions; }
    public int getOldLocationNameMentions() { return fOldLocationNameMentions; }
    public int getOldCharacterMentions() { return fOldCharacterMentions; }
    public int getOldIdeaMentions() { return fOldIdeaMentions; }
    public int getOldPlotMentions() { return fOldPlotMentions; }
    public int getOldAnnotationsMentions() { return fOldAnnotationsMentions; }
    public int getNewExposeMentions() { return fNewExposeMentions; }
    public int getNewTreatmentMentions() { return fNewTreatmentMentions; }
    public int getNewScriptMentions() { return fNewScriptMentions; }
    public int getNewLocationMentions() { return fNewLocationMentions; }
    public int getNewLocationNameMentions() { return fNewLocationNameMentions; }
    public int getNewCharacterMentions() { return fNewCharacterMentions; }
    public int getNewIdeaMentions() { return fNewIdeaMentions; }
    public int getNewPlotMentions() { return fNewPlotMentions; }
    public int getNewAnnotationsMentions() { return fNewAnnotationsMentions; }
    /**
     * Only the old-name counters are checked, since a hit for the new name alone does not mean
     * anything would be renamed.
     */
    public boolean foundAnyMention()
    {
        return (fOldExposeMentions > 0) || (fOldTreatmentMentions > 0) || (fOldScriptMentions > 0) ||
            (fOldLocationMentions > 0) || (fOldLocationNameMentions > 0) || (fOldIdeaMentions > 0) ||
            (fOldPlotMentions > 0) || (fOldCharacterMentions > 0) || (fOldAnnotationsMentions > 0);
    }

    /**
     * Sums the matches over the listed property IDs of one element. IDs the element lacks, or
     * whose property is neither rich text nor a plain string, add nothing.
     */
    private int scanElementForString(ScriptElement element, ParagraphStyle matchStyle, String string, int[] propertyIDs)
    {
        int mentions = 0;
        
        // A null or empty search string returns zero at once, which also keeps an empty name from
        // matching at every position.
        if ((string == null) || (string.length() == 0))
            return mentions;

        for (var id : propertyIDs)
        {
            var property = element.findProperty(id);
            
            if (property instanceof TextProperty)
                mentions += scanElementForString((TextProperty)property, matchStyle, string);
            else if (property instanceof StringProperty)
                mentions += scanTextForString(((StringProperty)property).getValue(), string);
        }

        return mentions;
    }
        
    /**
     * Counts the matches in a rich-text property in two parts: first the paragraph text, skipping
     * paragraphs in the given style and those too short to hold the string, then the text of every
     * annotation object attached to the document.
     */
    private int scanElementForString(TextProperty property, ParagraphStyle element, String string)
    {
        int mentions = 0;

        Document document = property.getValue();
        int count = document.countParagraphs();
        
        for (int i = 0; i < count; ++i)
        {
            Paragraph paragraph = document.paragraphAt(i);
            
            // Paragraphs in the dialog-name style are never counted, matching the skip done by
            // replaceAllMentions.
            if (paragraph.getParagraphStyle().equals(element))
                continue;

            // A paragraph shorter than the search string cannot contain it, so its text is not
            // fetched.
            if (paragraph.getTextLength() < string.length())
                continue;

            String text = paragraph.getText();

            mentions += scanTextForString(text, string);
        }

        // Annotations live as text objects beside the paragraphs, so they need their own pass;
        // other kinds of text object are ignored.
        TextObjectList objects = document.getTextObjects();
        count = objects.countObjects();

        for (int i = 0; i < count; ++i)
        {
            TextObject object = objects.objectAt(i);

            if (object instanceof AnnotationTextObject)
                mentions += scanTextForString(((AnnotationTextObject)object).getText(), string);
        }
            
        return mentions;
    }

    /**
     * Only letters break a whole word, so digits, spaces and punctuation count as boundaries.
     * Example: "MILL" inside "MILLBROOK" fails because 'B' follows it, while "MILL" in "MILL-2"
     * passes.
     */
    private boolean isWholeWord(String text, int i, int length)
    {
        if (i > 0)
        {
            if (Character.isLetter(text.charAt(i - 1)))
            {
                // The text before this occurrence is also a letter, so this isn't a whole word.
                
                return false;
            }
        }

        // This bound check lets a match that ends the text pass without reading past its end.
        if (text.length() > (i + length))
        {
            if (Character.isLetter(text.charAt(i + length)))
            {
                // The text after this occurrence is also a letter, so this isn't a whole word.
                
                return false;
            }
        }

        return true;
    }
    
    /**
     * Counts non-overlapping occurrences of the search string in one plain text, following the
     * current mode and whole-word flag. A null text or an empty search string gives zero.
     */
    private int scanTextForString(String text, String string)
    {
        if ((text == null) || (string.length() == 0))
            return 0;
        
        if (text.length() < string.length())
            return 0;

        int mentions = 0;
        int index = 0;

        // The search string was already upper-cased by scanDocumentForMentions in these modes, so
        // only the text needs converting here.
        if ((fMode != Mode.EXACT_CASE) && (fMode != Mode.EXACT_LOCATION_NAME))
        {
            // Convert the text to upper case so it can be matched against an upper case
            // search string.
            
            text = text.toUpperCase();
        }
        
        // Example: searching "AA" in "AAAA" finds index 0, then resumes at index 2 and finds a
        // second match, giving 2, because each hit skips its own length.
        while ((index = text.indexOf(string, index)) >= 0)
        {
            // A hit that is part of a longer word is stepped over and not counted.
            if (fWholeWords && (!isWholeWord(text, index, string.length())))
            {
                index += string.length();
                continue;
            }
            
            ++mentions;
            index += string.length();
        }

        return mentions;
    }

    /**
     * Reports whether renaming would empty a name or make two names in one list equal. Only
     * element names are compared. Whole-word matching follows the fWholeWords flag left by the
     * last scan or replace call, not the wholeWords argument.
     */
    public boolean namesCollide(String oldName, String newName, boolean wholeWords, boolean locationsOnly, Mode mode)
    {
        if ((oldName == null) || (oldName.length() == 0))
            return false;
        
        ScriptElementList[] collections;

        // With locationsOnly set, only location names are checked; otherwise characters are
        // included only if the last scan included names.
        if (locationsOnly)
        {
            collections = new ScriptElementList[] { fDocument.getLocations() };
        }
        else if (fIncludeCharacterNames)
        {
            collections = new ScriptElementList[] { fDocument.getCharacters(), fDocument.getLocations(),
                fDocument.getIdeas(), fDocument.getPlots() };
        }
        else
        {
            collections = new ScriptElementList[] { fDocument.getLocations(), fDocument.getIdeas(), fDocument.
                getPlots() };
        }

        for (var list : collections)
        {
            if (namesCollide(oldName, newName, wholeWords, mode, list))
                return true;
        }

        return false;
    }

    /**
     * Builds the set of distinct names before the rename and the set after it. A rename that
     * merges two names shrinks the second set, and a rename that empties a name counts as a
     * collision at once.
     */
    private boolean namesCollide(String oldName, String newName, boolean wholeWords, Mode mode, 
        ScriptElementList list)
    {
        // Elements with null or empty names are left out of both sets, so they can never cause a
        // collision.
        HashSet<String> before = new HashSet<String>();
        HashSet<String> after = new HashSet<String>();

        for (var element : list)
        {
            var string = element.getName();
            
            if ((string == null) || (string.length() == 0))
                continue;
            
            before.add(string);
            
            // Example in EXACT_CASE: locations "Barn" and "Shed" with "Barn" renamed to "Shed"
            // give before {Barn, Shed} and after {Shed}, so the sizes 2 and 1 differ and the
            // method returns true.
            string = replaceAllWords(string, oldName, newName, mode);

            // Renaming a whole name to an empty string would leave an element with no name, so it
            // is reported as a collision.
            if (string.length() == 0)
                return true;
            
            after.add(string);
        }

        if (before.size() != after.size())
        {
            // Names collide since one or more names became identical after the replacement.

            return true;
        }

        return false;
    }

    /**
     * Sets the whole-word flag and mode for the helpers, but reads fIncludeCharacterNames from the
     * last scan. With findInHeadings set, only frame scene headings and location names are changed
     * and nothing else is touched.
     */
    public void replaceString(String oldString, String newString, boolean wholeWords, boolean findInHeadings, 
        Mode mode)
    {
        fWholeWords = wholeWords;
        fMode = mode;

        var dialogStyle = fDocument.getScriptTextSettings().getParagraphStyle(ScriptTextSettings.kDialogNameSpec.name);

        // The heading-only path uses the fMode set above for each property and does not apply the
        // exact-location-name check made in replaceAllMentions.
        if (findInHeadings)
        {
            for (var act : fDocument.getSteps())
            {
                for (var step : act.getChildren())
                    replaceAllMentions(step.getChildren(), sSceneHeadingIDs, oldString, newString, dialogStyle);
            }

            replaceAllMentions(fDocument.getLocations(), sLocationNameIDs, oldString, newString, dialogStyle);

            return;
        }

        // Lines in dialog-name style are skipped by the general pass, so speaker names are renamed
        // here, in upper case, and only when names are included.
        if (fIncludeCharacterNames)
            replaceAllDialogMentions(oldString.toUpperCase(), newString.toUpperCase(), dialogStyle);

        replaceAllMentions(oldString, newString, dialogStyle);
    }

    /**
     * Visits every frame under every step of every act and renames only inside dialog-name
     * paragraphs.
     */
    private void replaceAllDialogMentions(String oldString, String newString, ParagraphStyle dialogStyle)
    {
        for (var act : fDocument.getSteps())
        {
            for (var step : act.getChildren())
            {
                for (var frame : step.getChildren())
                    replaceAllDialogMentions(frame, oldString, newString, dialogStyle);
            }
        }
    }

    /**
     * Matches ignore case, so a speaker line in any casing is found, and the upper-cased new name
     * is written in its place.
     */
    private void replaceAllDialogMentions(ScriptElement frame, String oldString, String newString, 
        ParagraphStyle dialogStyle)
    {
        TextProperty property = (TextProperty)frame.findProperty(PropertyIDs.TEXT);

        if (property == null)
            return;
        
        Document document = property.getValue();

        for (int i = 0; i < document.countParagraphs(); ++i)
        {
            Paragraph paragraph = document.paragraphAt(i);

            // Only dialog-name paragraphs are edited here; every other paragraph is left to the
            // general pass.
            if (paragraph.getParagraphStyle().equals(dialogStyle))
                replaceAllWords(document, paragraph, oldString, newString, true);
        }
    }

    /**
     * Renames across every area, in an order that follows the scan: title pages and annotation
     * template, then acts, steps and frames, then ideas, characters, plots and locations.
     */
    private void replaceAllMentions(String oldString, String newString, ParagraphStyle dialogStyle)
    {
        // The document itself holds the title-page and annotation-template properties, so it is
        // passed as the element.
        replaceAllMentions(fDocument, sTitlePageIDs, oldString, newString, dialogStyle);
        replaceAllMentions(fDocument, sAnnotationsTemplateIDs, oldString, newString, dialogStyle);

        for (ScriptElement act : fDocument.getSteps())
        {
            replaceAllMentions(act, sTextElementIDs, oldString, newString, dialogStyle);

            for (ScriptElement step : act.getChildren())
            {
                replaceAllMentions(step, sTextElementIDs, oldString, newString, dialogStyle);

                for (var frame : step.getChildren())
                {
                    replaceAllMentions(frame, sTextElementIDs, oldString, newString, dialogStyle);
                    replaceAllMentions(frame, sAnnotationsIDs, oldString, newString, dialogStyle);

                    // In exact-location mode a frame's heading is edited only when that frame's
                    // location property equals the old name. The edit then ignores case, so a
                    // heading written as "INT. BARN" still matches "Barn".
                    if (fMode == Mode.EXACT_LOCATION_NAME)
                    {
                        // Only update the scene heading of frames whose location name matches the
                        // old string exactly.

                        var sceneHeading = (TextProperty)frame.findProperty(PropertyIDs.SCENE_HEADING);
                        var sceneLocationName = frame.findProperty(PropertyIDs.LOCATION);

                        if (sceneLocationName != null)
                        {
                            if (sceneHeading != null)
                            {
                                String oldLocationName = sceneLocationName.valueAsString();
                                
                                // An empty old name never matches here, which keeps every heading
                                // from being rewritten.
                                if ((oldString.length() != 0) && (oldString.equals(oldLocationName)))
                                    replaceAllMentions(frame, sceneHeading, oldString, newString, dialogStyle, Mode.IGNORE_CASE);
                            }
                        }
                    }
                    else
                    {
                        replaceAllMentions(frame, sSceneHeadingIDs, oldString, newString, dialogStyle);
                    }
                }
            }
        }

        replaceAllMentions(fDocument.getIdeas(), sIdeaIDs, oldString, newString, dialogStyle);
        replaceAllMentions(fDocument.getCharacters(), sCharacterIDs, oldString, newString, dialogStyle);

        if (fIncludeCharacterNames)
            replaceAllMentions(fDocument.getCharacters(), sCharacterNameIDs, oldString, newString, dialogStyle);
        
        replaceAllMentions(fDocument.getPlots(), sPlotIDs, oldString, newString, dialogStyle);
        replaceAllMentions(fDocument.getLocations(), sLocationIDs, oldString, newString, dialogStyle);

        // In exact-location mode only whole names are swapped, so "Barn" is renamed but "Old Barn"
        // keeps its name.
        if (fMode == Mode.EXACT_LOCATION_NAME)
        {
            // We don't call replaceAllMentions() for location names in this case. Instead, just
            // replace all location names that exactly match the old string with the new string.

            for (var location : fDocument.getLocations())
            {
                // The name is written through setValue with this object as the source of the
                // change.
                if (oldString.equals(location.getName()))
                    location.setValue(this, PropertyIDs.NAME, newString);
            }
        }
        else
        {
            replaceAllMentions(fDocument.getLocations(), sLocationNameIDs, oldString, newString, dialogStyle);
        }

    }

    /**
     * Applies the per-element replacement to each element of a list with the same property IDs.
     */
    private void replaceAllMentions(ScriptElementList collection, int[] propertyIDs, String oldString, String newString, 
        ParagraphStyle dialogStyle)
    {
        for (var element : collection)
            replaceAllMentions(element, propertyIDs, oldString, newString, dialogStyle);
    }

    /**
     * Sends rich-text properties to the paragraph-and-annotation path and plain string properties
     * to the string path. Missing properties and other property types are skipped.
     */
    private void replaceAllMentions(ScriptElement element, int[] propertyIDs, String oldString, String newString, 
        ParagraphStyle dialogStyle)
    {
        for (var id : propertyIDs)
        {
            var property = element.findProperty(id);
            
            if (property instanceof TextProperty)
                replaceAllMentions(element, (TextProperty)property, oldString, newString, dialogStyle);
            else if (property instanceof StringProperty)
                replaceAllMentions(element, (StringProperty)property, oldString, newString);
        }
    }

    private void replaceAllMentions(ScriptElement element, TextProperty property, String oldString, String newString, 
        ParagraphStyle dialogStyle)
    {
        replaceAllMentions(element, property, oldString, newString, dialogStyle, fMode);
    }

    /**
     * Edits the paragraphs of the document in place, then rewrites matching annotation texts and
     * records an undo entry for each one changed. The mode is passed in so the exact-location path
     * can force IGNORE_CASE for one heading.
     */
    private void replaceAllMentions(ScriptElement element, TextProperty property, String oldString, String newString, 
        ParagraphStyle dialogStyle, Mode mode)
    {
        Document document = property.getValue();

        for (int i = 0; i < document.countParagraphs(); ++i)
        {
            Paragraph paragraph = document.paragraphAt(i);

            // Dialog-name paragraphs are excluded here; replaceAllDialogMentions handles them when
            // names are included.
            if (paragraph.getParagraphStyle().equals(dialogStyle))
                continue;

            // A paragraph shorter than the old string cannot contain it, so it is skipped without
            // reading its text.
            if (paragraph.getTextLength() < oldString.length())
                continue;

            // Example in EXACT_CASE_AND_UPPER_CASE: "Barn ... BARN" with "Barn" renamed to "Shed"
            // becomes "Shed ... SHED", while "barn" stays unchanged because neither pass matches
            // it.
            if ((mode == Mode.EXACT_CASE) || (mode == Mode.EXACT_LOCATION_NAME))
            {
                // Do an exact search and replace.

                replaceAllWords(document, paragraph, oldString, newString, false);
            }
            else if (mode == Mode.EXACT_CASE_AND_UPPER_CASE)
            {
                // Do the exact search and replace first, and then search for all upper case.

                replaceAllWords(document, paragraph, oldString, newString, false);
                replaceAllWords(document, paragraph, oldString.toUpperCase(), newString.toUpperCase(), false);
            }
            else if (mode == Mode.IGNORE_CASE)
            {
                // Search for the string without regard for case.

                replaceAllWords(document, paragraph, oldString, newString, true);
            }
            else
            {
                Logger.getLogger(getClass()).debug("Unhandled search and replace mode");
            }
        }

        TextObjectList objects = document.getTextObjects();
        int count = objects.countObjects();

        for (int i = 0; i < count; ++i)
        {
            TextObject object = objects.objectAt(i);

            // Annotations are plain strings, not paragraphs, so they go through the string version
            // of replaceAllWords with the same mode.
            if (object instanceof AnnotationTextObject)
            {
                AnnotationTextObject annotation = (AnnotationTextObject)object;
                String annotationText = annotation.getText();
                
                if (annotationText != null)
                {
                    String newText = replaceAllWords(annotationText, oldString, newString, mode);
                    
                    // The text is set and an undo entry is recorded only when the replacement
                    // actually changed the annotation.
                    if (!annotationText.equals(newText))
                    {
                        annotation.setText(newText);

                        // The edit keeps the text from before the change so that undo can restore
                        // it, and it is reported against the owning element.
                        fDocument.notifyUndoableEditHappened(element, new UndoableEditEvent(this, new 
                            ChangeAnnotationEdit(fDocument.getI18n(), annotation, annotationText, 
                            annotation.getModificationTime(), true)));
                    }
                }
            }
        }
    }

    /**
     * Rewrites a plain string property with the mode-aware replacement. Null values and values
     * shorter than the old string are left alone.
     */
    private void replaceAllMentions(ScriptElement element, StringProperty property, String oldString, String newString)
    {
        String stringValue = property.getValue();

        if ((stringValue == null) || (stringValue.length() < oldString.length()))
            return;

        // The result is written back whether or not any match was found.
        property.setValue(this, replaceAllWords(stringValue, oldString, newString, fMode), true);
    }

    /**
     * Replaces the matches within one paragraph by editing the whole document at absolute offsets.
     * It searches a copy of the paragraph text taken before the first edit.
     */
    private void replaceAllWords(Document document, Paragraph paragraph, String oldString, String newString, boolean ignoreCase)
    {
        String text = paragraph.getText();

        if (ignoreCase)
        {
            // Only the search side is upper-cased, char by char so that the offsets still fit the
            // paragraph. newString is inserted exactly as passed.
            text = StringUtils.toUpperCaseEachChar(text);
            oldString = StringUtils.toUpperCaseEachChar(oldString);
        }

        // index moves through the unchanged text copy, while adjustment holds the length change
        // that earlier replacements made to the live paragraph.
        int index = 0;
        int adjustment = 0;
        ParagraphStyle expectedParagraphStyle = paragraph.getParagraphStyle();

        while ((index = text.indexOf(oldString, index)) >= 0)
        {
            if (fWholeWords && (!isWholeWord(text, index, oldString.length())))
            {
                index += oldString.length();
                continue;
            }

            // When the new name begins with the old one and is already present here, the match is
            // skipped past the new name, so repeating a rename does not grow the text.
            if (testNewWordAtReplaceIndex(text, oldString, newString, index))
            {
                index += newString.length();
                continue;
            }
            
            // Example: a paragraph at offset 100 holding "Barn and Barn", with "Barn" renamed to
            // "Stable". The first match goes to 100 and adjustment becomes 2; the second match, at
            // index 9 in the copy, goes to 100+9+2=111.
            int replaceIndex = paragraph.getDocumentOffset() + index + adjustment;
            
            // The character style at the match is reused, so the new text keeps the formatting of
            // what it replaces.
            document.replace(replaceIndex, oldString.length(), newString, document.getCharacterStyle(replaceIndex), 
                expectedParagraphStyle);

            index += oldString.length();
            adjustment += newString.length() - oldString.length();
        }
    }

    /**
     * Applies the mode to a plain string and returns the new text. An unknown mode is logged and
     * the text is returned unchanged.
     */
    private String replaceAllWords(String text, String oldString, String newString, Mode mode)
    {
        String newText = text;

        if ((mode == Mode.EXACT_CASE) || (mode == Mode.EXACT_LOCATION_NAME))
        {
            // Do an exact search and replace.

            newText = replaceAllWords(text, oldString, newString, false);
        }
        else if (mode == Mode.EXACT_CASE_AND_UPPER_CASE)
        {
            // Do the exact search and replace first, and then search for all upper case.

            newText = replaceAllWords(text, oldString, newString, false);
            newText = replaceAllWords(newText, oldString.toUpperCase(), newString.toUpperCase(), false);
        }
        else if (mode == Mode.IGNORE_CASE)
        {
            // Search for the string without regard for case.

            newText = replaceAllWords(text, oldString, newString, true);
        }
        else
        {
            Logger.getLogger(getClass()).debug("Unhandled search and replace mode");
        }

        return newText;
    }

    /**
     * Compares ignoring case and returns true only when the new string extends the old one and
     * already starts at this index.
     */
    private boolean testNewWordAtReplaceIndex(String text, String oldString, String newString, int replaceIndex)
    {
        text = StringUtils.toUpperCaseEachChar(text);
        oldString = StringUtils.toUpperCaseEachChar(oldString);
        newString = StringUtils.toUpperCaseEachChar(newString);

        // Example: renaming "Kitchen" to "Kitchen Table" in "Kitchen Table" finds "KITCHEN TABLE"
        // at index 0 and returns true, so the text does not become "Kitchen Table Table".
        if ((oldString.length() < newString.length()) && newString.startsWith(oldString))
        {
            // The new string starts with the old one, e.g. "kitchen" becomes "kitchen table". If the
            // text already holds the new string at this position, it is skipped so that the new part
            // isn't appended again.

            int test = text.indexOf(newString, replaceIndex);

            if (test == replaceIndex)
                return true;
        }

        return false;
    }
    
    /**
     * Edits a StringBuilder while searching the unedited text, with adjustment mapping each index
     * in the original onto the growing or shrinking builder.
     */
    private String replaceAllWords(String newText, String oldString, String newString, boolean ignoreCase)
    {
        int index = 0;
        int adjustment = 0;
        String oldText = newText;
        StringBuilder builder = new StringBuilder(oldText);

        // The search copy and the old string are upper-cased char by char so indexes still line up
        // with the builder; the new string is inserted as given.
        if (ignoreCase)
        {
            oldText = StringUtils.toUpperCaseEachChar(oldText);
            oldString = StringUtils.toUpperCaseEachChar(oldString);
        }
        
        while ((index = oldText.indexOf(oldString, index)) >= 0)
        {
            if (fWholeWords && (!isWholeWord(oldText, index, oldString.length())))
            {
                index += oldString.length();
                continue;
            }

            // The index moves past the new string when skipping, since that text already reads as
            // renamed.
            if (testNewWordAtReplaceIndex(oldText, oldString, newString, index))
            {
                index += newString.length();
                continue;
            }
            
            // Remove the old word and insert the new one.
            
            builder.replace(index + adjustment, index + adjustment + oldString.length(), newString);

            // Example: "Hut, Hut" renamed to "Cabin" replaces [0,3), so adjustment becomes 2; the
            // second hit at 5 then replaces [7,10), giving "Cabin, Cabin".
            index += oldString.length();
            adjustment += newString.length() - oldString.length();
        }

        return builder.toString();
    }

    /**
     * Splits a name into parts: each run of letters is one part and each other character is a part
     * on its own. An empty name gives an empty list.
     */
    public static List<String> separateNameParts(String name)
    {
        var list = new ArrayList<String>();
        var buffer = new StringBuilder();
        // Starting with true keeps the first letter from flushing the buffer, which is still empty
        // at that point anyway.
        boolean wasLetter = true;
        
        for (int i = 0; i < name.length(); ++i)
        {
            char ch = name.charAt(i);
            boolean isLetter = Character.isLetter(ch);

            // Example: "O'Brien House" splits into "O", "'", "Brien", " ", "House", because every
            // non-letter, and every letter that follows a non-letter, flushes the buffer.
            if ((!isLetter || !wasLetter) && (buffer.length() > 0))
            {
                // Letters are grouped into words; every other character becomes a part of its own.

                list.add(buffer.toString());
                buffer.delete(0, buffer.length());
            }

            wasLetter = isLetter;
            buffer.append(ch);
        }

        // The last run of letters is never flushed inside the loop, so it is added here.
        if (buffer.length() > 0)
            list.add(buffer.toString());

        return list;
    }

    /**
     * Joins the parts with no separator, which rebuilds the text that separateNameParts split.
     */
    public static String combineNameParts(List<String> list)
    {
        StringBuilder builder = new StringBuilder();

        for (var item : list)
            builder.append(item);

        return builder.toString();
    }

    /**
     * Removes, in place, the parts shared at the start and then at the end of both lists, leaving
     * only the parts that differ. Both lists must be modifiable.
     */
    public static void trimNameParts(List<String> oldList, List<String> newList)
    {
        // Example: "Old Mill Road" and "Old Water Road" lose "Old" and " " here and then " " and
        // "Road" below, leaving ["Mill"] and ["Water"].
        while ((oldList.size() > 0) && (newList.size() > 0) && oldList.get(0).equals(newList.get(0)))
        {
            oldList.remove(0);
            newList.remove(0);
        }

        // The trailing pass works on what is left after the leading pass, so two equal lists both
        // end up empty.
        while ((oldList.size() > 0) && (newList.size() > 0) && oldList.get(oldList.size() - 1).equals(
            newList.get(newList.size() - 1)))
        {
            oldList.remove(oldList.size() - 1);
            newList.remove(newList.size() - 1);
        }
    }
    
    /**
     * The document every scan and replacement reads and edits.
     */
    private final ScriptDocument fDocument;
    /**
     * Shared by the scanning, matching and replacing helpers; set only by scanDocumentForMentions
     * and replaceString.
     */
    private boolean fWholeWords = false;
    /**
     * Set only by scanDocumentForMentions, yet read by namesCollide and replaceString, which
     * depend on the last scan.
     */
    private boolean fIncludeCharacterNames = false;
    /**
     * Mode used by the helpers until a scan or replace call sets a new one.
     */
    private Mode fMode = Mode.EXACT_CASE_AND_UPPER_CASE;

    /**
     * Hit counts for the old name per area, filled by scanDocumentForMentions; foundAnyMention
     * reads only these.
     */
    private int fOldExposeMentions;
    private int fOldTreatmentMentions;
    private int fOldScriptMentions;
    private int fOldLocationMentions;
    private int fOldLocationNameMentions;
    private int fOldCharacterMentions;
    private int fOldIdeaMentions;
    private int fOldPlotMentions;
    private int fOldAnnotationsMentions;
    /**
     * Hit counts for the new name in the same areas, letting a caller see where the new name
     * already appears.
     */
    private int fNewExposeMentions;
    private int fNewTreatmentMentions;
    private int fNewScriptMentions;
    private int fNewLocationMentions;
    private int fNewLocationNameMentions;
    private int fNewCharacterMentions;
    private int fNewIdeaMentions;
    private int fNewPlotMentions;
    private int fNewAnnotationsMentions;

    /**
     * Property IDs scanned and edited for acts, steps and frames.
     */
    private static final int[] sTextElementIDs = new int[]{ PropertyIDs.TEXT, PropertyIDs.OUTLINE };
    private static final int[] sAnnotationsIDs = new int[]{ PropertyIDs.ANNOTATIONS };
    private static final int[] sSceneHeadingIDs = new int[]{ PropertyIDs.SCENE_HEADING };
    /**
     * Location properties scanned regardless of mode; the name, in sLocationNameIDs, is handled
     * separately by mode.
     */
    private static final int[] sLocationIDs = new int[]{ PropertyIDs.TEXT, PropertyIDs.LOCATION_DEVELOPMENT, PropertyIDs.LOCATION_DRAMATURGIC_FUNCTION };
    private static final int[] sLocationNameIDs = new int[]{ PropertyIDs.NAME };
    private static final int[] sCharacterNameIDs = new int[]{ PropertyIDs.NAME, PropertyIDs.CHARACTER_FULL_NAME, PropertyIDs.CHARACTER_ALIAS_NAMES };
    /**
     * Character property IDs, given as raw numbers rather than PropertyIDs constants, that are
     * scanned and edited for every character.
     */
    private static final int[] sCharacterIDs = new int[]{ 1, 98, 164, 104, 317, 112, 105, 114, 109, 163, 165, 161,
        117, 103, 99, 111, 319, 113, 102, 108, 100, 368, 313, 162, 101, 160, 107, 367, 110, 106 };
    private static final int[] sIdeaIDs = new int[]{ PropertyIDs.TEXT, PropertyIDs.NAME };
    private static final int[] sPlotIDs = new int[]{ PropertyIDs.TEXT, PropertyIDs.NAME, PropertyIDs.PRE_TEXT_EXPOSE, PropertyIDs.PRE_TEXT_TREATMENT, PropertyIDs.PRE_TEXT_SCRIPT };

    /**
     * Title-page properties taken from the document itself during replacement; the scan looks each
     * one up separately instead.
     */
    private static final int[] sTitlePageIDs = new int[]{ PropertyIDs.TITLE_PAGE_EXPOSE, PropertyIDs.TITLE_PAGE_TREATMENT, PropertyIDs.TITLE_PAGE_SCRIPT };
    private static final int[] sAnnotationsTemplateIDs = new int[]{ PropertyIDs.ANNOTATIONS_TEMPLATE };
}
