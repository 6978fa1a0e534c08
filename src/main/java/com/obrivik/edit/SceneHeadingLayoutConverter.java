package com.obrivik.edit;

import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyle;

import org.apache.log4j.Logger;

/**
 * Rewrites each beat's scene heading from one layout to another. Headings that differ from what
 * the old layout would generate are held back. A caller can check getSkippedFramesCount and then
 * force them with convertRemainingSceneHeadings.
 */
public class SceneHeadingLayoutConverter
{
    private static final Logger sLogger = Logger.getLogger(SceneHeadingLayoutConverter.class);

    private final ScriptElementList fSkippedFrames;

    public SceneHeadingLayoutConverter()
    {
        fSkippedFrames = new ScriptElementList();
    }

    /**
     * Converts all the scene headings in a script to a different style/layout.
     *
     * @param document      Script to be modified.
     * @param fromLayout    Layout currently used by the scene headings.
     * @param toLayout      New layout for these scene headings.
     */
    public final void convertSceneHeadings(ScriptDocument document,
                                           SceneHeadingLayout fromLayout,
                                           SceneHeadingLayout toLayout)
    {
        // Layouts are compared by identity, so equal but distinct layout objects still run the
        // conversion.
        if (fromLayout == toLayout)
        {
            return;
        }

        StringBuilder b = new StringBuilder();
        sLogger.debug("Converting scene headings");

        // Frames skipped by an earlier run are dropped here, so convertRemainingSceneHeadings must
        // be called before starting another conversion.
        fSkippedFrames.clear();
        for (final ScriptElement act : document.getSteps())
        {
            for (final ScriptElement seq : act.getChildren())
            {
                for (final ScriptElement beat : seq.getChildren())
                {
                    convertSceneHeading(beat, fromLayout, toLayout, b, false);
                }
            }
        }

    }

    public final void convertRemainingSceneHeadings(SceneHeadingLayout fromLayout, SceneHeadingLayout toLayout)
    {
        if (fromLayout == toLayout)
        {
            return;
        }

        StringBuilder b = new StringBuilder();
        sLogger.debug("Converting scene headings (forcing rest)");

        for (final ScriptElement beat : fSkippedFrames)
        {
            convertSceneHeading(beat, fromLayout, toLayout, b, true);
        }
        // Forced frames are never added back, so the list is empty after this.
        fSkippedFrames.clear();
    }

    /**
     * Converts a scene heading appearing in a frame element from a layout to another
     *
     * @param frame     Frame containing the heading.
     * @param fromLayout    Layout currently used by the heading.
     * @param toLayout      New layout for this scene heading.
     * @param b             StringBuilder to use to hold the headings
     * @param forceRest     If true, causes this method to ignore inconsistencies.
     */
    public final void convertSceneHeading(ScriptElement frame,
                                          SceneHeadingLayout fromLayout,
                                          SceneHeadingLayout toLayout,
                                          StringBuilder b,
                                          boolean forceRest)
    {
        convertSceneHeading(frame, fromLayout, toLayout, b, null, null, forceRest);
    }

    /**
     * Converts a scene heading appearing in a frame element from a layout to another
     *
     * @param frame         Frame containing the heading.
     * @param fromLayout    Layout currently used by the heading.
     * @param toLayout      New layout for this scene heading.
     * @param b             StringBuilder to use to hold the headings
     * @param outputDoc     Document that will hold the converted heading and media.
     * @param headingStyle  Character style for the new heading; the heading's default style if null.
     * @param forceRest     If true, causes this method to ignore inconsistencies.
     */
    public final void convertSceneHeading(ScriptElement frame,
                                          SceneHeadingLayout fromLayout,
                                          SceneHeadingLayout toLayout,
                                          StringBuilder b,
                                          Document outputDoc,
                                          CharacterStyle headingStyle,
                                          boolean forceRest)
    {
        // Non-frames and frames without property 278 are left as they are and are not put on the
        // skipped list, so getSkippedFramesCount does not include them.
        if (!(frame instanceof Frame))
        {
            sLogger.debug("Not a frame: " + frame);
            return;
        }

        Frame f = (Frame)frame;
        TextProperty titleProperty =
                (TextProperty)f.findProperty(PropertyIDs.SCENE_HEADING);
        if (titleProperty == null)
        {
            sLogger.debug("Scene heading property not found: " + frame);
            return;
        }

        // The builder is shared between calls and is emptied before each heading is generated.
        b.delete(0, b.length());
        f.generateHeaderString(b, fromLayout);
        String generatedHeading = b.toString().toUpperCase();

        // Holds the heading style and media
        Document scriptHeading = titleProperty.getValue();

        // Extract the heading text only
        String heading = scriptHeading.getText().toUpperCase().replaceAll(TextObject.OBJECT_STRING, "");

        // Extract the media from the script (if any)
        TextObjectList textObjects = scriptHeading.getTextObjects();

        // The match ignores case, and the stored heading has its U+FFFC object replacement
        // characters removed, so embedded media does not break it.
        if (!generatedHeading.equals(heading))
        {
            sLogger.debug("Generated heading does not match heading: " + frame
                          + " - generated: '" + generatedHeading + "' actual: '" + heading + "'");

            // With forceRest the mismatch is only logged and the heading is rewritten anyway, so
            // any text that differs from the generated heading is lost.
            if (!forceRest)
            {
                // We were unable to generate the same heading because it may be inconsistent
                // Save the frame so we can try again later.
                fSkippedFrames.add(frame);
                return;
            }
        }

        b.delete(0, b.length());
        f.generateHeaderString(b, toLayout);
        String newHeading = b.toString();

        if (headingStyle == null)
        {
            headingStyle = scriptHeading.getDefaultCharacterStyle();
        }

        // Replace the heading in place, or append it to the output document (if any).
        if (outputDoc == null)
        {
            // Replacing the whole text in one style drops any per-word formatting of the old
            // heading.
            scriptHeading.replace(0,
                                  scriptHeading.getTextLength(),
                                  newHeading,
                                  headingStyle);
            // Lets the loop below append the media to the same document that received the heading.
            outputDoc = scriptHeading;
        }
        else
        {
            // Append the new heading to the output document
            outputDoc.append(newHeading, headingStyle);
        }

        // If there's any TextObject within, we should append them as well.
        int count = textObjects.countObjects();
        // The objects were read before the replace and are appended after the new heading, in
        // their original order.
        for (int i = 0; i < count; i++)
        {
            TextObject o = textObjects.objectAt(i);
            outputDoc.append(o);
        }

    }

    public final int getSkippedFramesCount()
    {
        return fSkippedFrames.size();
    }
}
