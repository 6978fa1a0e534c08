/*
 * Rewrites scene heading text when the heading layout changes, building each frame's heading from
 * the old and the new layout. convertSceneHeadings visits every scene under each step and act. A
 * frame whose stored heading differs from what the old layout would generate is left untouched and
 * remembered in fSkippedFrames. convertRemainingSceneHeadings later forces those frames through
 * with the same layouts and empties the list, so the full pass must run first.
 * getSkippedFramesCount tells the caller whether that forced pass has anything to do.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.model.CompoundDocumentCreator.SceneHeadingLayout;
import com.obrivik.model.Frame;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyle;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class SceneHeadingLayoutConverter {
	
	private static final Logger sLogger = Logger.getLogger(SceneHeadingLayoutConverter.class);
	/**
	 * Filled only by non-forced conversions whose stored heading does not match; it survives
	 * between calls until the next full pass or the forced pass clears it.
	 */
	private final ScriptElementList fSkippedFrames = new ScriptElementList();

	public SceneHeadingLayoutConverter() {
		
	}

	public final void convertSceneHeadings(
			ScriptDocument scriptDocument,
			SceneHeadingLayout oldLayout,
			SceneHeadingLayout newLayout) {
		
		// Identical layouts need no rewrite; returning this early also leaves frames skipped by an
		// earlier pass in the list.
		if (oldLayout == newLayout) {
			return;
		}
		
        // One builder serves every scene in the pass, and each conversion empties it before
        // generating text.
        final StringBuilder stringBuilder = new StringBuilder();

		sLogger.debug("Converting scene headings");
		// Cleared so that the list holds only frames skipped in this pass.
		fSkippedFrames.clear();
		for (ScriptElement step : scriptDocument.getSteps()) {
			// Only the third level (step, then act, then scene) is visited; elements nested deeper
			// are never converted.
			for (Iterator<ScriptElement> actIter = step.getChildren().iterator(); actIter.hasNext(); ) {
				for (ScriptElement scene : actIter.next().getChildren()) {
					convertSceneHeading(scene, oldLayout, newLayout, stringBuilder, false);
				}
			}
		}
	}
	
	public final void convertRemainingSceneHeadings(
			SceneHeadingLayout oldLayout,
			SceneHeadingLayout newLayout) {
		
		if (oldLayout == newLayout) {
			return;
		}
		
        final StringBuilder stringBuilder = new StringBuilder();

		sLogger.debug("Converting scene headings (forcing rest)");
		// Each frame is converted with force set, so a heading that differs from the old layout is
		// overwritten anyway.
		for (ScriptElement scene : fSkippedFrames) {
			convertSceneHeading(scene, oldLayout, newLayout, stringBuilder, true);
		}
		fSkippedFrames.clear();
	}
	
	/**
	 * Passes no target document and no style, so the heading document is rewritten in place with
	 * its own default character style.
	 */
	public final void convertSceneHeading(
			ScriptElement scene,
			SceneHeadingLayout oldLayout,
			SceneHeadingLayout newLayout,
			StringBuilder stringBuilder,
			boolean force) {
		convertSceneHeading(scene, oldLayout, newLayout, stringBuilder, null, null, force);
	}
	
	public final void convertSceneHeading(
			ScriptElement scene,
			SceneHeadingLayout oldLayout,
			SceneHeadingLayout newLayout,
			StringBuilder stringBuilder,
			Document documentToAppendTo,
			CharacterStyle style,
			boolean force
			) {
		// Elements that are not frames, and frames without the heading property, return without
		// being recorded as skipped, so even a forced pass never reaches them.
		if (!(scene instanceof Frame)) {
			sLogger.debug("Not a frame: " + scene);
			return;
		}
		final Frame frame = (Frame) scene;
		// 278 is the scene heading property id
		final TextProperty heading = (TextProperty) frame.findProperty(278);
		if (heading == null) {
			sLogger.debug("Scene heading property not found: " + scene);
			return;
		}
		
		// Emptied first so that the header generated for this frame is not mixed with text left
		// from the previous scene.
		stringBuilder.delete(0, stringBuilder.length());
		frame.generateHeaderString(stringBuilder, oldLayout);
		String oldLayoutHeading = stringBuilder.toString().toUpperCase();
		final Document document = heading.getValue();
		String documentText = document.getText();
		documentText = documentText.toUpperCase();
		// Both sides are uppercased and U+FFFC object replacement characters are removed, so
		// stored "int. kitchen" with an embedded object still matches a generated "INT. KITCHEN".
		documentText = documentText.replaceAll("\uFFFC", "");
		// Read before the text is rewritten; these objects are appended again after the new
		// heading.
		final TextObjectList textObjectList = document.getTextObjects();
		if (!oldLayoutHeading.equals(documentText)) {
			sLogger.debug("Generated heading does not match heading: "
					+ scene
					+ " - generated: '" + oldLayoutHeading
					+ "' actual: '" + documentText + "'");
			// Without force the frame is queued and keeps its text; with force a heading that
			// differs is replaced.
			if (!force) {
				fSkippedFrames.add(scene);
				return;
			}
		}
		
		stringBuilder.delete(0, stringBuilder.length());
		frame.generateHeaderString(stringBuilder, newLayout);
		// Unlike the old-layout string, this one is not uppercased, so the generated casing is
		// what gets written.
		String newLayoutHeading = stringBuilder.toString();
		
		if (style == null) {
			style = document.getDefaultCharacterStyle();
		}
		// With no target, the whole heading document is replaced in place. Otherwise the new text
		// is appended to the given document and the heading document is left unchanged.
		if (documentToAppendTo == null) {
			document.replace(0, document.getTextLength(), newLayoutHeading, style);
			documentToAppendTo = document;
		} else {
			documentToAppendTo.append(newLayoutHeading, style);
		}
		
		// The objects land after the heading text, whatever their position in the original
		// heading.
		for (int i = 0, n = textObjectList.countObjects(); i < n; i++) {
			documentToAppendTo.append(textObjectList.objectAt(i));
		}
	}
	
	/**
	 * A non-zero count after convertSceneHeadings means convertRemainingSceneHeadings has frames
	 * to force.
	 */
	final int getSkippedFramesCount() {
		return fSkippedFrames.size();
	}
}
