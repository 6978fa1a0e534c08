/*
 * Builds a standalone ScriptDocument from the text parts a range operation visits. For each part,
 * handlePart either appends text into the clone's PARTIAL_TEXT_BEGINNING property or clones the
 * element itself. When it clones a frame or scene, it nests the clone under newly created parent
 * containers and clips the clone's text to the selection. Elements that the copied steps, scenes
 * and frames refer to are only cloned in getClonedDocument, so that call belongs after the last
 * handlePart. The inner clone factory repoints text properties at the cloned document's text
 * settings.
 */
package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Location;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.DefaultCloneFactory;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart.TextPartInfo;
import com.obrivik.ui.swt.mainpanels.text.parts.NonElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

import org.apache.log4j.Logger;

public class OperationHandlerCopy implements OperationHandler {
	private static final Logger sLogger = Logger.getLogger(OperationHandlerCopy.class);
	private final I18n fI18n;
	private final ScriptDocument fDocument;
	private final Plot fPlot;
	private final ScriptDocument fClonedDocument;
	private final TransferCloneFactory fCloneFactory;
	/**
	 * IDs collected from the copied steps, scenes and frames; they are resolved among the source
	 * document's characters only when getClonedDocument runs.
	 */
	private final HashSet<UUID> fUsedCharacters;
	/**
	 * fLastStep and fLastScene hold the original parents of the most recent clone. fClonedStep and
	 * fClonedScene hold their copies, so consecutive frames from one scene share one cloned scene.
	 */
	private Step fLastStep;
	private Scene fLastScene;
	private Step fClonedStep;
	private Scene fClonedScene;

	public OperationHandlerCopy(I18n i18n, ScriptDocument document, Plot currentPlot) {
		fI18n = i18n;
		fDocument = document;
		fPlot = currentPlot;
		fClonedDocument = ObriVik.createEmptyDocument(fDocument.getType());
		fCloneFactory = new TransferCloneFactory();
		fUsedCharacters = new HashSet<UUID>();
	}

	@Override
	public void handlePart(ElementTextPart part, int partOffset, int length, boolean wholeText, TextRangeOperation rangeOp) {
		int headerLength = part.getHeaderLength();
		// Text-only path: the element has no parent, the part is a NonElementTextPart, or the
		// selection starts at or past the header without covering the whole part. A full selection
		// from offset 0 falls through to element cloning.
		if (part.fElement.getParent() == null || part instanceof NonElementTextPart
				|| (partOffset >= headerLength && (partOffset != 0 || length != part.getLength()))) {
			Document text = ((TextProperty)fClonedDocument.findProperty(PropertyIDs.PARTIAL_TEXT_BEGINNING)).getValue();
			int offset;
			// Only want the header if we are only copying the header, otherwise ignore it
			if (partOffset < headerLength) {
				// Here the selection starts inside the header. For example, with headerLength 5
				// and partOffset 2, tmp is 3, copying starts at body offset 0, and length drops by
				// the 3 header characters.
				int tmp = headerLength - partOffset;
				offset = 0;
				length -= tmp;
			} else {
				offset = partOffset - headerLength;
			}
			DocumentPart content = part.getPart(offset, length);
			// A newline goes between successive fragments, never before the first.
			if (text.getTextLength() > 0) {
				text.append("\n", text.getDefaultCharacterStyle());
			}
			text.append(content);
		} else {
			if (headerLength > 0 && part instanceof SceneHeadingTextPart) {
				SceneHeadingTextPart scenePart = (SceneHeadingTextPart)part;
				// The heading's start relative to the part; with the heading at 3 and
				// partOffset 5, sceneLen is 2.
				int sceneOffset = scenePart.getHeaderOffset() - scenePart.getOffset();
				Document sceneHeader = scenePart.getHeading();
				int sceneHeaderLength = sceneHeader.getTextLength();
				int sceneLen = partOffset - sceneOffset;
				// The selection lies wholly inside the heading text. For example, with a heading
				// of length 10 and sceneLen 2, any length up to 8 appends just that slice, and no
				// element is cloned.
				if (sceneLen >= 0 && length <= sceneHeaderLength - sceneLen) {
					Document text = ((TextProperty)fClonedDocument.findProperty(PropertyIDs.PARTIAL_TEXT_BEGINNING)).getValue();
					text.append(sceneHeader.getPart(sceneLen, length));
					return;
				}
			}
			// A one-character selection at the very start of a part that is not first is ignored
			// entirely.
			if (partOffset == 0 && length == 1 && !part.isFirst()) {
				return;
			}
			ScriptElement clone = cloneElement(part.fElement);

			// Clipping happens only when less than the whole part was selected.
			if (length < part.getLength()) {
				clipTextProperties(clone, part, partOffset, length);
			}
		}
	}

	public ScriptDocument getClonedDocument() {
		// Referenced locations, plots, characters and turning points are gathered only from the
		// steps collected so far.
		cloneAllReferencedElements();
		return fClonedDocument;
	}

	private ScriptElement cloneElement(ScriptElement element) {
		ScriptElement result = element.clone(fI18n, fCloneFactory);

		if (result instanceof Frame) {
			addClonedFrame(element, (Frame)result);
		} else if (result instanceof Scene) {
			addClonedScene(element, (Scene)result);
		} else if (result instanceof Step) {
			addClonedStep(element, (Step)result);
		}
		// The contains check keeps one entry per cloned step when several clones share it. For a
		// Step clone, the clone itself is added.
		if (!fClonedDocument.getSteps().contains(fClonedStep)) {
			fClonedDocument.getSteps().add(fClonedStep);
		}
		return result;
	}

	private void addClonedFrame(ScriptElement element, Frame frame) {
		// WAS_FIRST_ELEMENT records whether the original was first in its container, judged
		// against fPlot.
		frame.setValue(this, PropertyIDs.WAS_FIRST_ELEMENT, element.isFirstInContainer(fPlot));
		// A new cloned scene is created, and its first-element flag is set, only when the frame's
		// parent scene differs from the previous one.
		if (fLastScene != element.getParent()) {
			fLastScene = (Scene)element.getParent();
			fClonedScene = new Scene(fI18n, fLastScene, false, fCloneFactory);
			fClonedScene.setValue(this, PropertyIDs.WAS_FIRST_ELEMENT, fLastScene.isFirstInContainer(fPlot));
		}
		fClonedScene.getChildren().add(frame);

		// The cloned step is likewise replaced only when the scene's parent step changes.
		if (fLastScene.getParent() != fLastStep) {
			fLastStep = (Step)fLastScene.getParent();
			fClonedStep = new Step(fI18n, fLastStep, false, fCloneFactory);
		}
		// The check avoids adding the same cloned scene again for each of its frames.
		if (!fClonedStep.getChildren().contains(fClonedScene)) { 
			fClonedStep.getChildren().add(fClonedScene);
		}
	}

	private void addClonedScene(ScriptElement element, Scene clone) {
		// The scene clone becomes current, so following frames of this scene attach to it once
		// fLastScene matches.
		fClonedScene = clone;
		fClonedScene.setValue(this, PropertyIDs.WAS_FIRST_ELEMENT, element.isFirstInContainer(fPlot));
		if (fLastStep != element.getParent()) {
			fLastStep = (Step)element.getParent();
			fClonedStep = new Step(fI18n, fLastStep, false, fCloneFactory);
		}
		fClonedStep.getChildren().add(fClonedScene);
	}

	private void addClonedStep(ScriptElement element, Step clone) {
		fClonedStep = clone;
	}

	private void cloneAllReferencedElements() {
		for (ScriptElement step : fClonedDocument.getSteps()) {
			for (ScriptElement scene : step.getChildren()) {
				for (ScriptElement frame : scene.getChildren()) {
					ReferenceProperty prop = (ReferenceProperty)frame.findProperty(PropertyIDs.LOCATION);
					// The location is looked up in the source document and cloned at most once,
					// keyed by its ID.
					Location location = (Location)fDocument.findElement(prop.getValue());
					if (location != null && fClonedDocument.getLocations().find(location.getID()) == null) {
						Location clone = new Location(fI18n, location, true, fCloneFactory);
						fClonedDocument.getLocations().add(clone);
					}
					addIncludedIDs(frame, 18, fUsedCharacters);
				}
				addIncludedIDs(scene, 18, fUsedCharacters);
			}
			addIncludedIDs(step, 18, fUsedCharacters);
			ReferenceListProperty plotsProp = (ReferenceListProperty)step.findProperty(PropertyIDs.PLOT);
			// Each plot a step refers to is cloned once. IDs already present in the clone, or
			// missing from the source, are skipped.
			for (ReferenceListProperty.Reference ref : plotsProp.getValue()) {
				// First lets see if this plot has been cloned already...
				if (fClonedDocument.getPlots().find(ref.getValue()) != null) {
					continue;
				}
				// see if we need to clone this plot...
				Plot plot = (Plot)fDocument.getPlots().find(ref.getValue());
				if (plot == null) {
					continue;
				}
				Plot clonedPlot = new Plot(fI18n, Plot.getTypeLabel(fI18n), plot, false, fCloneFactory);
				fClonedDocument.getPlots().add(clonedPlot);
			}
		}
		// Character IDs with no match in the source document are skipped.
		for (UUID characterID : fUsedCharacters) {
			ScriptElement character = fDocument.getCharacters().find(characterID);
			if (character != null) {
				fClonedDocument.getCharacters().add(character.clone(fI18n, fCloneFactory));
			}
		}

		// Assign the turning points...
		ScriptElementList plots = fClonedDocument.getPlots();
		// Turning points are paired by index, up to the shorter list. An assigned element is
		// looked up by ID in the cloned document, so it refers to the copy rather than the
		// original.
		for (int i = 0; i < plots.size(); ++i) {
			Plot newPlot = (Plot)plots.get(i);
			Plot origPlot = (Plot)fDocument.getPlots().find(newPlot.getID());
			if (origPlot == null) {
				continue;
			}
			ScriptElementList newTPs = newPlot.getTurningPoints();
			ScriptElementList origTPs = origPlot.getTurningPoints();
			for (int tpi = 0; tpi < origTPs.size() && tpi < newTPs.size(); ++tpi) {
				TurningPoint origTP = (TurningPoint)origTPs.get(tpi);
				TurningPoint newTP = (TurningPoint)newTPs.get(tpi);
				newTP.assign(this, origTP);
				newTP.setStationIndex(origTP.getStationIndex());

				ScriptElement element = origTP.getAssignedElement();
				if (element != null) {
					newTP.assignElementNoUndo(fClonedDocument.findElement(element.getID()));
				}
			}
		}
	}

	/**
	 * Gather the list of UUIDs for the items directly listed in the ReferenceList property
	 */
	private void addIncludedIDs(ScriptElement element, int prop, Collection<UUID> idMap) {
		// Elements without this property contribute no IDs.
		ReferenceListProperty rlp = (ReferenceListProperty)element.findProperty(prop);
		if (rlp != null) {
			rlp.addIncludedIDs(idMap);
		}
	}

	/**
	 * clip text properties based on the text parts.
	 * @param element Cloned ScripElement
	 */
	private void clipTextProperties(ScriptElement element, ElementTextPart part, int offset, int length) {
		// we need to clip this... if the part is complex...
		TextPartInfo[] clipInfo = part.getTextPartsForCompoundRange(part.getOffset() + offset, length);
		// Every text piece of the whole part is visited. A piece with no counterpart in clipInfo
		// (matched by document identity) is emptied; otherwise it is trimmed to that counterpart.
		// For example, with offset 3, length 4 and text length 10, the first 3 characters are
		// removed, leaving 7, and then the 3 after position 4 are removed, leaving 4.
		for (TextPartInfo tpi : part.getTextPartsForCompoundRange(part.getOffset(), part.getLength())) {
			TextProperty prop = (TextProperty)element.findProperty(tpi.propertyID);
			if (prop == null) {
				continue;
			}
			Document text = prop.getValue();

			TextPartInfo newTPI = null;
			for (TextPartInfo tmpTPI : clipInfo) {
				if (tmpTPI.document == tpi.document) {
					newTPI = tmpTPI;
					break;
				}
			}

			if (newTPI == null) {
				text.remove(0, text.getTextLength());
			} else {
				if (newTPI.offset > 0) {
					text.remove(0, newTPI.offset);
				}

				int len = text.getTextLength() - newTPI.length;
				if (len > 0) {
					text.remove(newTPI.length, len);
				}
			}
		}
	}

	/**
	 * Settings are matched by identity against the source document's four text settings and
	 * swapped for the clone's equivalents. An unmatched property is logged and falls back to the
	 * default clone.
	 */
	private class TransferCloneFactory extends DefaultCloneFactory {
		@Override
		public Property clone(Property orig) {
			if (orig instanceof TextProperty) {
				TextProperty textProp = (TextProperty)orig;
				TextSettings origTS = textProp.getTextSettings();
				if (origTS == fDocument.getDefaultTextSettings()) {
					return new TextProperty(textProp, fClonedDocument.getDefaultTextSettings());
				} else if (origTS == fDocument.getExposeTextSettings()) {
					return new TextProperty(textProp, fClonedDocument.getExposeTextSettings());
				} else if (origTS == fDocument.getTreatmentTextSettings()) {
					return new TextProperty(textProp, fClonedDocument.getTreatmentTextSettings());
				} else if (origTS == fDocument.getScriptTextSettings()) {
					return new TextProperty(textProp, fClonedDocument.getScriptTextSettings());
				} else {
					sLogger.debug("Unable to match TextSettings while extracting ScriptDocument!");
				}
			}
			return super.clone(orig);
		}
	}
}
