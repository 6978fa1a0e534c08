/*
 * Moves the elements of a Fragment into a three-level script tree (steps, scenes, frames) at a
 * text offset, and adds helpers that measure and collect per-level text. insertFragment splits the
 * text of the target part at the offset and builds one linked TextLevelInsertPosition per level.
 * It fills that chain from the initial level downwards and then upwards, and appends the
 * fragment's title page, pre-text and partial-end text. Next it pushes each fragment child through
 * insertElement, re-appends the cut-off text and detaches the fragment. expandFragment builds
 * throwaway part lists over a fragment and rejects one author's revision in them, and rejectChange
 * calls insertFragment again for each removed-fragment marker it finds.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.Fragment;
import com.obrivik.model.Frame;
import com.obrivik.model.OwningScriptElementList;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.TextLevel;
import com.obrivik.model.changes.FragmentRemovedText;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.mainpanels.text.parts.CompoundDocumentConnection;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.EnumeratedTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.NonElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class FragmentUtils {
	private static final Logger sLogger = Logger.getLogger(FragmentUtils.class);

	// title page, pre-text and partial end property IDs per text level
	private static final int[] sExposePropertyIDs = { 210, 281, 342 };
	private static final int[] sTreatmentPropertyIDs = { 211, 282, 343 };
	private static final int[] sScriptPropertyIDs = { 212, 283, 344 };
	/**
	 * Used by createInsertPositionArray for any level index beyond the three known levels.
	 */
	private static final int[] sNullPropertyIDs = { -1, -1, -1 };

	/**
	 * Requires states to hold the step, scene and frame levels in that order, with part contained
	 * in one of them; offset is a compound offset inside part. A failure while inserting elements
	 * is kept until the rest texts have been appended and the fragment detached. After that it is
	 * rethrown, and it takes precedence over an append failure.
	 */
	public static void insertFragment(Object owner, ElementTextPartState[] states, ElementTextPart part, int offset,
			Fragment fragment, DocumentFactory documentFactory) throws IllegalOffsetException {
		if (part == null) throw new IllegalArgumentException();
		if (fragment == null) throw new IllegalArgumentException();
		if (documentFactory == null) throw new IllegalArgumentException();
		if (offset < 0) throw new IllegalArgumentException();
		// Exactly three states are needed because the property-ID arrays and element classes in
		// createInsertPositionArray are indexed 0 to 2 for steps, scenes and frames.
		if (states.length != 3) throw new IllegalArgumentException();

		// For example, a part found in the scene state gives 1, so the split happens at scene
		// level and levels 2 and 0 are derived from it.
		int initialLevelIndex = findInitialLevel(states, part);

		TextLevelInsertPosition[] insertPositions = createInsertPositionArray(states.length);

		// "initialize" the first insert position (i.e. the one in the state layer where the fragment is actually
		// inserted into the ScriptDocument tree)
		initInsertPosition(insertPositions[initialLevelIndex], part, offset, fragment);

		// Going down, each level's container comes from the element chosen one level above. Going
		// up, it comes from the parent of the element chosen one level below. Both need the
		// initial level already set.
		initInsertPositionsDown(initialLevelIndex, insertPositions, states, fragment);
		initInsertPositionsUp(initialLevelIndex, insertPositions, states, fragment);

		// If the step level found no container, it falls back to the start of the document's step
		// list or of the root fragment's children. setContainer accepts a document-owned list here
		// only because position 0 has the Step class.
		if (insertPositions[0].getContainer() == null) {
			ScriptElement rootElement = part.fElement.getRootElement();
			if (rootElement instanceof ScriptDocument) {
				ScriptDocument scriptDocument = (ScriptDocument)rootElement;
				insertPositions[0].setContainer(scriptDocument.getSteps(), 0);
			}
			else if (rootElement instanceof Fragment) {
				insertPositions[0].setContainer(rootElement.getChildren(), 0);
			}
		}

		if (sLogger.isTraceEnabled()) {
			for (TextLevelInsertPosition insertPos : insertPositions) {
				sLogger.trace(insertPos.toString(fragment));
			}
		}

		// Each level appends the fragment's title page, pre-text and partial-end text to its
		// preceding document. The provider answers with the root's own property document when no
		// element text precedes the insert point.
		for (int i = 0; i < insertPositions.length; i++) {
			TextLevelInsertPosition pos = insertPositions[i];
			final ElementTextPartList.PartListController controller = states[i].controller;
			pos.appendTextRemainders(fragment, new NoElementTextProvider() {
				public Document getPropertyDocument(int propertyID) {
					PropertyContainer container = controller.getContainerForProperty(propertyID);
					if (container == null) return null;

					TextProperty property = (TextProperty)container.findProperty(propertyID);
					if (property == null) return null;
					return property.getValue();
				}
			});
		}

		// Insertion starts at the deepest level. insertElement returns the position that actually
		// took the element, so the next child continues from there. The loop relies on every
		// insert moving child 0 out of the fragment.
		Exception insertException = null;
		try {
			TextLevelInsertPosition pos = insertPositions[insertPositions.length - 1];
			while (fragment.hasChildren()) {
				pos = pos.insertElement(fragment.getChildren().get(0));
			}
		}
		catch (Exception e) {
			insertException = e;
		}

		// Rest text is re-appended for every level from top to bottom, even when element insertion
		// failed.
		Exception appendException = null;
		try {
			for (int i = 0; i < insertPositions.length; i++) {
				insertPositions[i].appendElementRest();
			}
		}
		catch (Exception e) {
			appendException = e;
		}

		// A null container with index -1 detaches the now-empty fragment under the given owner
		// before any failure is reported.
		fragment.moveIntoContainer(owner, null, -1, null);

		if (insertException != null) {
			throw new RuntimeException("Failed to insert all of the fragment", insertException);
		}

		if (appendException != null) {
			throw new RuntimeException("Failed to append cut off text after fragment insertion", appendException);
		}
	}


	/**
	 * Builds part lists over the fragment itself and rejects, in each level's list, every change
	 * matching textChangeInfo's author and revision. Removed-fragment markers are restored through
	 * rollbackStates, and markers in the live states are retargeted to this fragment.
	 */
	public static void expandFragment(Object owner, Fragment fragment, TextChangeInfo textChangeInfo,
			DocumentFactory documentFactory, ScriptDocument scriptDocument, ElementTextPartState[] states) {
		CompoundDocumentInfo[] compoundDocumentInfos = generateCompoundDocumentInfos(scriptDocument, fragment, documentFactory);
		ElementTextPartState[] rollbackStates = generatePartStates(compoundDocumentInfos);
		for (CompoundDocumentInfo compoundDocumentInfo : compoundDocumentInfos) {
			rejectChanges(owner, rollbackStates, compoundDocumentInfo.partList, textChangeInfo, documentFactory, fragment, states);
		}
	}

	/**
	 * Level 0 lists steps directly under rootElement. Level 1 lists scenes under the fragment or a
	 * step, and level 2 lists frames under the fragment or a scene. Each controller takes its
	 * title-page, pre-text and partial-end properties from rootElement and the text settings from
	 * the script document.
	 */
	public static CompoundDocumentInfo[] generateCompoundDocumentInfos(final ScriptDocument scriptDocument, final ScriptElement rootElement, final DocumentFactory documentFactory) {
		final CompoundDocumentInfo[] compoundDocumentInfos = new CompoundDocumentInfo[3];

		compoundDocumentInfos[0] = initCompoundDocumentInfo(rootElement, new AbstractPartListController(documentFactory, rootElement, sExposePropertyIDs) {
			@Override
			public boolean isParentOfAcceptedElements(ScriptElement element) {
				return element == rootElement;
			}

			@Override
			public ElementTextPart createElementPart(ScriptElement element) {
				return new EnumeratedTextPart(documentFactory, element);
			}

			@Override
			public boolean acceptsElement(ScriptElement element) {
				return element instanceof Step;
			}
		}, scriptDocument.getExposeTextSettings());

		compoundDocumentInfos[1] = initCompoundDocumentInfo(rootElement, new AbstractPartListController(documentFactory, rootElement, sTreatmentPropertyIDs) {
			@Override
			public boolean isParentOfAcceptedElements(ScriptElement element) {
				return element instanceof Fragment || element instanceof Step;
			}

			@Override
			public ElementTextPart createElementPart(ScriptElement element) {
				return new EnumeratedTextPart(documentFactory, element);
			}

			@Override
			public boolean acceptsElement(ScriptElement element) {
				return element instanceof Scene;
			}
		}, scriptDocument.getTreatmentTextSettings());

		compoundDocumentInfos[2] = initCompoundDocumentInfo(rootElement, new AbstractPartListController(documentFactory, rootElement, sScriptPropertyIDs) {
			@Override
			public boolean isParentOfAcceptedElements(ScriptElement element) {
				return element instanceof Fragment || element instanceof Scene;
			}

			@Override
			public ElementTextPart createElementPart(ScriptElement element) {
				// Frame parts here always show scene headings and read frame properties from their
				// own element.
				return new SceneHeadingTextPart(documentFactory, element) {
					@Override
					public boolean getSceneHeadingsEnabled() {
						return true;
					}

					@Override
					public ScriptElement getFramePropertyElement() {
						return fElement;
					}

					@Override
					public boolean supportsScriptParagraphStyles() {
						return true;
					}
				};
			}

			@Override
			public boolean acceptsElement(ScriptElement element) {
				return element instanceof Frame;
			}
		}, scriptDocument.getScriptTextSettings());

		return compoundDocumentInfos;
	}

	/**
	 * Keeps the array order of the infos, so index i of the result pairs level i's controller with
	 * level i's part list.
	 */
	public static ElementTextPartState[] generatePartStates(CompoundDocumentInfo[] compoundDocumentInfos) {
		ElementTextPartState[] states = new ElementTextPartState[compoundDocumentInfos.length];
		for (int i = 0; i < compoundDocumentInfos.length; i++) {
			CompoundDocumentInfo compoundDocumentInfo = compoundDocumentInfos[i];
			states[i] = new ElementTextPartState(compoundDocumentInfo.controller, compoundDocumentInfo.partList);
		}
		return states;
	}

	/**
	 * Counts the characters collectText would produce for the level without a limit: the root's
	 * three level properties, then every element of exactly the level class in visit order.
	 * Element text includes its scene heading when showSceneHeadings is set.
	 */
	public static int getTextLength(ScriptElement scriptElement, TextLevel textLevel, final boolean showSceneHeadings) {
		int length = 0;
		switch (textLevel) {
			case STEPS: length = collectLength(scriptElement, Step.class, sExposePropertyIDs, showSceneHeadings); break;
			case SCENES: length = collectLength(scriptElement, Scene.class, sTreatmentPropertyIDs, showSceneHeadings); break;
			case FRAMES: length = collectLength(scriptElement, Frame.class, sScriptPropertyIDs, showSceneHeadings); break;
		}
		return length;
	}

	private static int collectLength(ScriptElement scriptElement, final Class<? extends ScriptElement> clazz, int[] propertyIDs, final boolean showSceneHeadings) {
		// A one-element array lets the anonymous visitor update the running total.
		final int[] length = { 0 };
		for (int propertyID : propertyIDs) {
			TextProperty textProperty = (TextProperty)scriptElement.findProperty(propertyID);
			length[0] = collectLength(length[0], textProperty);
		}
		scriptElement.visit(new DefaultScriptElementVisitor() {
			@Override
			public boolean beginVisitingElement(ScriptElement element) {
				// Exact class comparison, so subclasses of the level class are not counted.
				if (element.getClass() == clazz) {
					if (showSceneHeadings) {
						TextProperty textProperty = (TextProperty)element.findProperty(PropertyIDs.SCENE_HEADING);
						length[0] = collectLength(length[0], textProperty);
					}
					TextProperty textProperty = (TextProperty)element.findProperty(PropertyIDs.TEXT);
					length[0] = collectLength(length[0], textProperty);
				}
				
				return true;
			}
		}, false);
		return length[0];
	}

	/**
	 * A missing property adds nothing, and each present property adds one separator when something
	 * was counted before. For example, a title page of 5 characters followed by a step text of 3
	 * gives 5 + 1 + 3 = 9. An empty property still adds its separator when the total is already
	 * above zero.
	 */
	private static int collectLength(int currentLength, TextProperty textProperty) {
		if (textProperty == null) return currentLength;
		if (currentLength > 0) currentLength++; // account for newline
		return currentLength + textProperty.getValue().getTextLength();
	}

	/**
	 * Fills builder with the same text getTextLength measures, stopping once builder reaches limit
	 * characters.
	 */
	public static void collectText(TextBuilder builder, int limit, ScriptElement scriptElement, TextLevel textLevel, boolean showSceneHeadings) {
		switch (textLevel) {
			case STEPS: collectText(builder, limit, scriptElement, Step.class, sExposePropertyIDs, showSceneHeadings); break;
			case SCENES: collectText(builder, limit, scriptElement, Scene.class, sTreatmentPropertyIDs, showSceneHeadings); break;
			case FRAMES: collectText(builder, limit, scriptElement, Frame.class, sScriptPropertyIDs, showSceneHeadings); break;
		}
	}

	private static void collectText(final TextBuilder builder, final int limit, ScriptElement scriptElement, final Class<? extends ScriptElement> clazz, int[] propertyIDs, final boolean showSceneHeadings) {
		for (int propertyID : propertyIDs) {
			TextProperty textProperty = (TextProperty)scriptElement.findProperty(propertyID);
			collectText(builder, limit - builder.length(), textProperty);
			// Stops before visiting elements once the root's own texts filled the limit exactly.
			if (builder.length() == limit) return;
		}

		scriptElement.visit(new DefaultScriptElementVisitor() {
			@Override
			public boolean beginVisitingElement(ScriptElement element) {
				// With one character or less left, a further property could add only a line break
				// and no text, so nothing more is appended.
				if (builder.length() >= (limit - 1)) return false;
				if (element.getClass() == clazz) {
					if (showSceneHeadings) {
						TextProperty textProperty = (TextProperty)element.findProperty(PropertyIDs.SCENE_HEADING);
						collectText(builder, limit - builder.length(), textProperty);
					}
					TextProperty textProperty = (TextProperty)element.findProperty(PropertyIDs.TEXT);
					collectText(builder, limit - builder.length(), textProperty);
				}
				return true;
			}
		}, false);
	}

	/**
	 * limit is the remaining budget, and a separating line break counts against it. For example,
	 * with 4 characters already built and a remaining budget of 3, a 10-character document adds a
	 * break and 2 characters, giving 7.
	 */
	private static void collectText(TextBuilder builder, int limit, TextProperty textProperty) {
		if (limit <= 0) return;
		if (textProperty == null) return;
		if (builder.length() > 0) {
			builder.appendLineBreak();
			limit--;
		}
		Document document = textProperty.getValue();
		int length = Math.min(limit, document.getTextLength());
		builder.appendDocument(document, length);
	}

	/**
	 * Cuts everything from offset to the end out of the document and returns it. An offset equal
	 * to the length yields an empty document, and only an offset past the end yields null. For
	 * example, length 10 and offset 4 return 6 characters and leave 4.
	 */
	public static Document removePartEnd(Document scriptDocument, int offset) {
		int textLength = scriptDocument.getTextLength();
		if (offset > textLength) return null;
		int length = textLength - offset;
		Document endDocument = scriptDocument.getDocument(offset, length);
		scriptDocument.remove(offset, length);
		return endDocument;
	}

	/**
	 * Moves the text after offset to the front of the element's TEXT property, restyled with
	 * textSettings. With partialSentence, a newline right at or right before offset is dropped.
	 * For example, "ab\ncd" with offset 3 moves "cd" and removes "\ncd", leaving "ab".
	 */
	public static void moveText(Document document, ScriptElement scriptElement, int offset, boolean partialSentence, TextSettings textSettings) {
		int length = (document.getTextLength() - offset);
		int partOffset = offset;
		int partLength = length;
		if (partialSentence && partLength > 0 && document.charAt(partOffset) == '\n') {
			partOffset++;
			partLength--;
		}

		DocumentPart textParagraphs = null;
		if (partLength > 0) {
			textParagraphs = document.getPart(partOffset, partLength);
		}

		if (partialSentence && offset > 0 && document.charAt(offset - 1) == '\n') {
			offset--;
			length++;
		}

		if (length > 0) {
			// The paragraph index and style are read before removing, because the removal can join
			// paragraphs. The style of the paragraph at offset is then put back.
			int index = document.paragraphIndexForOffset(offset);
			ParagraphStyle paragraphStyle = document.paragraphAt(index).getParagraphStyle();
			document.remove(offset, length);
			document.setParagraphStyle(index, paragraphStyle);
		}

		if (textParagraphs != null) {
			TextProperty textProperty = (TextProperty)scriptElement.findProperty(PropertyIDs.TEXT);
			if (textProperty != null) {
				Document styledText = TextLevelManager.replaceStyles(textParagraphs, textSettings);
				textProperty.getValue().insert(0, styledText);
			}
		}
	}

	/**
	 * Returns the first level whose parts contain part, or throws if none does.
	 */
	private static int findInitialLevel(ElementTextPartState[] states, ElementTextPart part) throws IllegalOffsetException {
		for (int i = 0; i < states.length; i++) {
			if (states[i].textParts.contains(part)) {
				return i;
			}
		}
		throw new IllegalOffsetException("Part is not contained in states");
	}

	/**
	 * Builds the chain top-down so each position knows its parent, then links each position to its
	 * child. Levels past the third get the null IDs and the ScriptElement class, which
	 * insertElement matches only exactly.
	 */
	private static TextLevelInsertPosition[] createInsertPositionArray(int stateCount) {
		TextLevelInsertPosition[] positions = new TextLevelInsertPosition[stateCount];
		int[][] propertyIDs = new int[][] { sExposePropertyIDs, sTreatmentPropertyIDs, sScriptPropertyIDs };
		Class<?>[] elementClasses = new Class<?>[] { Step.class, Scene.class, Frame.class };

		positions[0] = new TextLevelInsertPosition(null, propertyIDs[0], elementClasses[0]);
		for (int i = 1; i < stateCount; i++) {
			int[] ids;
			Class<?> elementClass;
			if ( i < propertyIDs.length ) {
				ids = propertyIDs[i];
				elementClass = elementClasses[i];
			}
			else {
				ids = sNullPropertyIDs;
				elementClass = ScriptElement.class;
			}
			TextLevelInsertPosition parentPos = positions[i - 1];
			TextLevelInsertPosition childPos = new TextLevelInsertPosition(parentPos, ids, elementClass);
			positions[i] = childPos;
		}

		for (int i = 0; i < stateCount - 1; i++) {
			positions[i].setChildInsertPosition(positions[i + 1]);
		}

		return positions;
	}

	/**
	 * Searches all text pieces of the part for a FragmentRemovedText carrying the fragment's ID
	 * and returns its compound offset, or -1. For example, a piece at compound offset 120 whose
	 * document offset is 20, with the marker at document offset 25, gives 125.
	 */
	private static int findFragment(ElementTextPart part, final Fragment fragment) {
		UUID fragmentID = fragment.getID();
		ElementTextPart.TextPartInfo[] textPartInfos = part.getTextPartsForCompoundRange(part.getOffset(), part.getLength());
		for (ElementTextPart.TextPartInfo textPartInfo : textPartInfos) {
			TextObjectList objects = textPartInfo.document.getTextObjects();
			for (int index = 0, end = objects.countObjects(); index < end; index++) {
				TextObject object = objects.objectAt(index);
				if (object instanceof FragmentRemovedText) {
					FragmentRemovedText fragmentRemovedText = (FragmentRemovedText)object;
					if (fragmentID.equals(fragmentRemovedText.getFragmentID())) {
						return (textPartInfo.compoundOffset - textPartInfo.offset) + objects.offsetAt(index);
					}
				}
			}
		}
		return -1;
	}

	/**
	 * First tries a part whose element lies in childContainer and that holds the fragment marker,
	 * splitting there. Otherwise it inserts after the last container element that has a part,
	 * appending to that part's text with no rest. Failing that, it inserts after the container's
	 * last element with no preceding text.
	 */
	private static void initInsertPosition(final TextLevelInsertPosition insertPosition, List<ElementTextPart> parts,
			ScriptElementList childContainer, final Fragment fragment) throws IllegalOffsetException {

		for (ElementTextPart part : parts) {
			if (childContainer.contains(part.fElement)) {
				int offset = findFragment(part, fragment);
				if (offset < 0) continue;

				initInsertPosition(insertPosition, part, offset, fragment);
				return;
			}
		}

		for (int i = childContainer.size() - 1; i >= 0; i--) {
			ScriptElement element = childContainer.get(i);
			for (int j = parts.size() - 1; j >= 0; j--) {
				ElementTextPart part = parts.get(j);
				if (part.fElement != element) continue;

				initInsertPosition(insertPosition, element, new PropertyDocument(part.getTextPropertyID(), part.getText()));
				return;
			}
		}

		ScriptElement lastElement = childContainer.get(childContainer.size() - 1);
		initInsertPosition(insertPosition, lastElement, null);
	}

	/**
	 * Used going upwards: if a part shows the parent element, insertion splits at its marker or
	 * appends to its text; otherwise it goes after the element with no preceding text.
	 */
	private static void initInsertPosition(TextLevelInsertPosition insertPosition, List<ElementTextPart> parts, ScriptElement lastElementChildren,
			final Fragment fragment) throws IllegalOffsetException {
		for (ElementTextPart part : parts) {
			if (lastElementChildren == part.fElement) {
				initInsertPosition(insertPosition, part, fragment);
				return;
			}
		}
		initInsertPosition(insertPosition, lastElementChildren, null);
	}

	private static void initInsertPosition(TextLevelInsertPosition insertPosition, ElementTextPart part, final Fragment fragment) throws IllegalOffsetException {
		int offset = findFragment(part, fragment);
		if (offset >= 0) {
			initInsertPosition(insertPosition, part, offset, fragment);
		}
		else {
			PropertyDocument precedingDocument = new PropertyDocument(part.getTextPropertyID(), part.getText());
			initInsertPosition(insertPosition, part.fElement, precedingDocument);
		}
	}

	/**
	 * An element without a split has an empty rest, so appendElementRest does nothing for it.
	 */
	private static void initInsertPosition(TextLevelInsertPosition insertPosition, ScriptElement lastElement, PropertyDocument precedingDocument) {
		ElementTextPartRest rest = new ElementTextPartRest(lastElement);
		initInsertPosition(insertPosition, lastElement, precedingDocument, rest);
	}

	/**
	 * A Fragment or Plot receives elements at the start of the matching child container (index -1
	 * becomes 0). An element of the level's class receives them directly after itself. Anything
	 * else, including null, leaves the container null.
	 */
	private static void initInsertPosition(TextLevelInsertPosition insertPosition, ScriptElement element,
				PropertyDocument precedingDocument, ElementTextPartRest rest) {
		ScriptElementList container = null;
		int index = -1;

		if ((element instanceof Fragment) || (element instanceof Plot)) {
			container = childContainerFor(element, insertPosition);
		}
		else if ((element != null) && (element.getClass() == insertPosition.getElementClass())) {
			container = element.getContainer();
			index = element.getIndex();
		}

		insertPosition.setInsertInfo(container, index + 1, precedingDocument, rest);
	}

	/**
	 * A Plot that is not the document is replaced by its parent, and ElementManager is limited to
	 * that plot. Steps come from the document's step list, and scenes or frames from the container
	 * of the first one the manager finds. Other elements give their own children. The result is
	 * null when nothing matches.
	 */
	private static ScriptElementList childContainerFor(ScriptElement parentOrSelf, TextLevelInsertPosition insertPosition) {
		Plot plot = null;
		if (parentOrSelf instanceof Plot && !(parentOrSelf instanceof ScriptDocument)) {
			plot = (Plot) parentOrSelf;
			parentOrSelf = parentOrSelf.getParent();
		}

		if (parentOrSelf instanceof ScriptDocument) {
			ScriptDocument document = (ScriptDocument)parentOrSelf;
			if (insertPosition.fElementClass == Step.class) {
				return document.getSteps();
			}

			ElementManager manager = new ElementManager(document);
			if (plot != null)
				manager.setPlot(plot);

			if (insertPosition.fElementClass == Scene.class) {
				List<?> scenes = manager.getAllScenes();
				if (!scenes.isEmpty()) {
					return ((ScriptElement)scenes.get(0)).getContainer();
				}
			}
			else {
				List<?> frames = manager.getAllFrames();
				if (!frames.isEmpty()) {
					return ((ScriptElement)frames.get(0)).getContainer();
				}
			}
		}
		else if (parentOrSelf != null && parentOrSelf.getChildren() != null) {
			return parentOrSelf.getChildren();
		}

		return null;
	}

	/**
	 * Collects the text pieces from the compound offset to the part's text end. The first piece
	 * becomes the preceding document, and a marker of this fragment at the split point is removed
	 * first so it is not carried on. Each piece's tail from its offset is cut off into the rest in
	 * order.
	 */
	private static void initInsertPosition(TextLevelInsertPosition insertPosition, ElementTextPart part,
			int compoundOffset, Fragment fragment) throws IllegalOffsetException {
		ElementTextPart.TextPartInfo partInfo = part.getTextPartForCompoundOffset(compoundOffset);
		if (partInfo == null) throw new IllegalOffsetException("No TextPartInfo for offset");

		ElementTextPartRest rest = new ElementTextPartRest(part.fElement);
		ElementTextPart.TextPartInfo[] partInfos = part.getTextPartsForCompoundRange(compoundOffset, part.getTextEnd() - compoundOffset);
		PropertyDocument precedingDocument = null;
		for (ElementTextPart.TextPartInfo info : partInfos) {
			if (precedingDocument == null) {
				precedingDocument = new PropertyDocument(info.propertyID, info.document);

				if (info.length > 0) {
					TextObject textObject = info.document.textObjectAt(info.offset);
					if (textObject instanceof FragmentRemovedText) {
						FragmentRemovedText fragmentRemovedText = (FragmentRemovedText)textObject;
						if (fragment.getID().equals(fragmentRemovedText.getFragmentID())) {
							info.document.remove(info.offset, 1);
						}
					}
				}
			}

			Document endDocument = removePartEnd(info.document, info.offset);
			rest.append(info.propertyID, endDocument);
		}

		initInsertPosition(insertPosition, part.fElement, precedingDocument, rest);
	}

	/**
	 * Each lower level searches the child container of the element the level above will insert
	 * after.
	 */
	private static void initInsertPositionsDown(int initialLevel, TextLevelInsertPosition[] insertPositions, ElementTextPartState[] states, Fragment fragment)
			throws IllegalOffsetException {
		for (int i = initialLevel + 1; i < states.length; i++) {
			ElementTextPartState state = states[i];
			ScriptElementList fragmentChildren = childContainerFor(insertPositions[i - 1].getElement(), insertPositions[i]);
			initInsertPosition(insertPositions[i], state.textParts, fragmentChildren, fragment);
		}
	}

	/**
	 * An element without a parent stands in for itself, so the level above searches its parts for
	 * that element.
	 */
	private static void initInsertPositionsUp(int initialLevel, TextLevelInsertPosition[] insertPositions, ElementTextPartState[] states, Fragment fragment)
			throws IllegalOffsetException {
		for (int i = initialLevel - 1; i >= 0; i--) {
			ElementTextPartState state = states[i];
			ScriptElement childElement = insertPositions[i + 1].getElement();
			ScriptElement parent = childElement;
			if (childElement != null && childElement.getParent() != null) {
				parent = childElement.getParent();
			}
			initInsertPosition(insertPositions[i], state.textParts, parent, fragment);
		}
	}

	/**
	 * Insert point for one text level: the container and next index for new elements, plus the
	 * document that receives text appended after the point. It also holds the rest text cut off at
	 * the split and the last inserted element. Elements of another class are handed to the parent
	 * position, and last-element updates are pushed to the child position.
	 */
	static final class TextLevelInsertPosition {
		private final TextLevelInsertPosition fParentPosition;
		private final int[] fTextProperties;
		private final Class<?> fElementClass;

		private ScriptElementList fContainer;
		private int fNextIndex;

		private PropertyDocument fPrecedingDocument;
		private ScriptElement fLastInsertedElement;

		private ElementTextPartRest fElementRest;

		private TextLevelInsertPosition fChildPosition;

		public TextLevelInsertPosition(TextLevelInsertPosition parentPosition, int[] textProperties, Class<?> elementClass) {
			fParentPosition = parentPosition;
			fTextProperties = textProperties;
			fElementClass = elementClass;
		}

		public void setInsertInfo(ScriptElementList container, int nextIndex, PropertyDocument precedingDocument, ElementTextPartRest elementRest) {
			setContainer(container, nextIndex);
			fPrecedingDocument = precedingDocument;
			fElementRest = elementRest;
		}

		/**
		 * A list owned by the ScriptDocument holds steps, so only a position with the Step class
		 * may use it.
		 */
		public void setContainer(ScriptElementList container, int nextIndex) {
			if (container instanceof OwningScriptElementList) {
				OwningScriptElementList owningList = (OwningScriptElementList)container;
				if (owningList.getOwner() instanceof ScriptDocument && fElementClass != Step.class) {
					throw new IllegalArgumentException("Handling steps container is only allowed for top-level TextLevelInsertPosition!");
				}
			}

			fContainer = container;
			fNextIndex = nextIndex;
		}

		public ScriptElementList getContainer() {
			return fContainer;
		}

		public void setChildInsertPosition(TextLevelInsertPosition childPosition) {
			fChildPosition = childPosition;
		}

		/**
		 * Gives the element just before the insert index, or the split element of the rest when
		 * the container has none there.
		 */
		public ScriptElement getElement() {
			if (fContainer != null) {
				int index = fNextIndex - 1;
				if (index >= 0 && index < fContainer.size()) {
					return fContainer.get(index);
				}
			}
			return fElementRest.getElement();
		}

		public Class<?> getElementClass() {
			return fElementClass;
		}

		/**
		 * Without a preceding document, the root's title-page document is used, and the
		 * constructor rejects a null one. A fragment property whose ID matches the preceding
		 * document's property is appended without a newline, and the next root property document
		 * then takes over. Other properties go after a newline.
		 */
		public void appendTextRemainders(Fragment fragment, NoElementTextProvider noElementTextProvider) {
			if (fPrecedingDocument == null)
				fPrecedingDocument = new PropertyDocument(fTextProperties[0], noElementTextProvider.getPropertyDocument(fTextProperties[0]));
			for (int i = 0; i < fTextProperties.length; i++) {
				boolean isPrecedingDocument = fTextProperties[i] == fPrecedingDocument.propertyID;
				appendDocument(fragment, fTextProperties[i], fPrecedingDocument.document, !isPrecedingDocument);

				if (isPrecedingDocument && i < (fTextProperties.length - 1)) {
					Document nextDocument = noElementTextProvider.getPropertyDocument(fTextProperties[i + 1]);
					if (nextDocument != null) {
						fPrecedingDocument = new PropertyDocument(fTextProperties[i + 1], nextDocument);
					}
				}
			}
		}

		/**
		 * Appends only non-empty source text. It returns false when the property or the
		 * destination is missing.
		 */
		private boolean appendDocument(PropertyContainer container, int propertyID, Document dstDocument, boolean useNewLine) {
			TextProperty textProperty = (TextProperty)container.findProperty(propertyID);
			if (textProperty == null)
				return false;
			if (dstDocument == null)
				return false;

			Document srcDocument = textProperty.getValue();
			if (srcDocument.getTextLength() > 0) {
				if (useNewLine) {
					dstDocument.append("\n");
				}
				dstDocument.append(srcDocument);
			}

			return true;
		}

		/**
		 * The first rest piece joins the preceding document directly, and each later non-empty
		 * piece follows a newline. Text is appended only while a preceding document exists. If the
		 * last insert was a Frame with empty text and the rest starts with scene-heading text,
		 * that heading goes into the frame's heading and the next piece starts in the frame's
		 * text.
		 */
		public void appendElementRest() {
			if (fElementRest == null || fElementRest.isEmpty())
				return;

			Iterator<PropertyDocument> iterator = fElementRest.iterator();
			PropertyDocument precedingDocument = iterator.next();
			if(fLastInsertedElement != null && fLastInsertedElement instanceof Frame && precedingDocument.propertyID == PropertyIDs.SCENE_HEADING) {
				TextProperty textProperty = (TextProperty)fLastInsertedElement.findProperty(PropertyIDs.TEXT);
				TextProperty sceneHeadingProperty = (TextProperty)fLastInsertedElement.findProperty(PropertyIDs.SCENE_HEADING);
				if( textProperty.getValue().isEmpty() ) {
					sceneHeadingProperty.getValue().append(precedingDocument.document);
					if( iterator.hasNext() ) { //otherwise we are done
						precedingDocument = iterator.next();
						fPrecedingDocument = new PropertyDocument(textProperty);
					}
					else {
						return;
					}
				}
			}
			if (fPrecedingDocument != null) {
				fPrecedingDocument.document.append(precedingDocument.document);

				while (iterator.hasNext()) {
					PropertyDocument remainingDocument = iterator.next();
					if (!remainingDocument.document.isEmpty()) {
						fPrecedingDocument.document.append("\n");
						fPrecedingDocument.document.append(remainingDocument.document);
					}
				}
			}
		}

		/**
		 * Returns the position that took the element, so the caller's loop continues at that
		 * level.
		 */
		public TextLevelInsertPosition insertElement(ScriptElement element) {
			ScriptElement parent = element.getParent();
			if (element.getClass() != fElementClass) {
				if (fParentPosition == null) {
					throw new RuntimeException("TextLevelInsertPosition has no parent, but does not know how to insert an element of class "
							+ element.getClass().getSimpleName());
				}
				return fParentPosition.insertElement(element);
			}

			// An element that is first in a real parent (not the document or a fragment) is
			// replaced by that parent one level up, which carries the element along. For example,
			// the first frame of a scene makes the scene level insert the scene.
			boolean needToSwapParent =
				fParentPosition != null &&
				parent != null &&
				!(parent instanceof ScriptDocument) &&
				!(parent instanceof Fragment) &&
				element.isFirstInContainer(null);

			if (needToSwapParent) {
				return fParentPosition.insertElement(parent);
			}

			// When the first frame lands after a split inside a scene heading, the frame is not
			// kept. Its heading is appended to the split heading, its text to the split element's
			// text, and the split element becomes the last element.
			if (element instanceof Frame && fPrecedingDocument != null && fLastInsertedElement == null) {
				if(fPrecedingDocument.propertyID == PropertyIDs.SCENE_HEADING) {
					TextProperty sceneHeadingProperty = (TextProperty)element.findProperty(PropertyIDs.SCENE_HEADING);
					TextProperty textProperty = (TextProperty)element.findProperty(PropertyIDs.TEXT);
					fPrecedingDocument.document.append(sceneHeadingProperty.getValue());
					ScriptElement restElement = fElementRest.getElement();
					TextProperty textPropertyOfRestElement = (TextProperty)restElement.findProperty(PropertyIDs.TEXT);
					Document textDoc = textPropertyOfRestElement.getValue();
					textDoc.append(textProperty.getValue());
					element.moveIntoContainer(this, null, -1, null);
					updateLastElement(fContainer, restElement);
					return this;
				}
			}

			if (fContainer == null)
				throw new RuntimeException("Cannot insert element " + element);
			element.moveIntoContainer(this, fContainer, fNextIndex, null);
			fNextIndex++;

			updateLastElement(fContainer, element);

			return this;
		}

		/**
		 * Records the element and makes its TEXT the preceding document, or none when it has no
		 * TEXT. The child level then continues after the element's last child, or null when it has
		 * no children.
		 */
		public void updateLastElement(ScriptElementList container, ScriptElement element) {
			element = moveElementsIfNecessary(container, element);
			if (element == null) return;

			fLastInsertedElement = element;
			TextProperty textProperty = (TextProperty)element.findProperty(PropertyIDs.TEXT);
			if (textProperty != null) {
				fPrecedingDocument = new PropertyDocument(textProperty);
			}
			else {
				fPrecedingDocument = null;
			}

			if (fChildPosition != null && element.getChildren() != null) {
				ScriptElementList childContainer = element.getChildren();
				ScriptElement lastChild = null;
				if (childContainer.size() > 0) {
					lastChild = childContainer.get(childContainer.size() - 1);
				}
				fChildPosition.updateLastElement(childContainer, lastChild);
			}
		}

		/**
		 * When insertion moved to another container, the elements still after the insert index in
		 * the old container follow into the new one. They go after the given element, or at the
		 * end when it is null, and the position then uses the new container. It returns the last
		 * element moved, or the given one if none moved. No move happens when the element's
		 * parent's next sibling owns the current container.
		 */
		private ScriptElement moveElementsIfNecessary(ScriptElementList newContainer, ScriptElement element) {
			if (newContainer == fContainer || fContainer == null) {
				return element;
			}

			if (element != null) {
				ScriptElement parent = element.getParent();
				if (parent != null) {
					ScriptElement nextSibling = parent.getNextSibling();
					if (nextSibling != null && nextSibling.getChildren() == fContainer) {
						return element;
					}
				}
			}

			int index;
			if (element != null) {
				index = element.getIndex() + 1;
			}
			else {
				index = newContainer.size();
			}

			int newNextIndex = index;

			// The loop relies on each move taking the element out of fContainer, which shrinks its
			// size. For example, 5 elements with next index 2 move 3 elements.
			while (fNextIndex < fContainer.size()) {
				element = fContainer.get(fNextIndex);
				element.moveIntoContainer(this, newContainer, index, null);
				index++;
			}

			fContainer = newContainer;
			fNextIndex = newNextIndex;

			return element;
		}

		/**
		 * Reads three entries of fTextProperties, which holds for every position built here.
		 */
		public String toString(Fragment fragment) {
			StringBuilder sb = new StringBuilder();
			sb.append("TextLevelInsertPosition:");
			sb.append("\n  preceding document: ");
			sb.append(fPrecedingDocument);
			sb.append("\n  text remainders: ");
			sb.append("\n       title page: ");
			sb.append(findFragmentText(fragment, fTextProperties[0]));
			sb.append("\n         pre-text: ");
			sb.append(findFragmentText(fragment, fTextProperties[1]));
			sb.append("\n      partial end: ");
			sb.append(findFragmentText(fragment, fTextProperties[2]));
			sb.append("\n  container: " + fContainer);
			sb.append("\n      index: " + fNextIndex);
			return sb.toString();
		}

		private String findFragmentText(ScriptElement element, int propertyID) {
			TextProperty textProperty = (TextProperty)element.findProperty(propertyID);
			if (textProperty == null)
				return null;
			return textProperty.getValue().getText();
		}
	}

	/**
	 * Pairs a document with the property ID it belongs to, and rejects a null document.
	 */
	private static final class PropertyDocument {
		public final int propertyID;
		public final Document document;
		public PropertyDocument(TextProperty textProperty) {
			this(textProperty.getID(), textProperty.getValue());
		}

		public PropertyDocument(int propertyID, Document document) {
			if (document == null) throw new IllegalArgumentException();
			this.propertyID = propertyID;
			this.document = document;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("PropertyDocument{");

			// Looks up the name of an int constant in PropertyIDs equal to the ID by reflection,
			// and ignores fields that cannot be read as int.
			boolean found = false;
			try {
				for (Field field : PropertyIDs.class.getDeclaredFields()) {
					if (field.getInt(null) == propertyID) {
						sb.append(field.getName());
						found = true;
					}
				}
			}
			catch (Exception e) {}

			if (!found)
				sb.append(Integer.toString(propertyID));
			sb.append(": ");
			// Newlines are printed as '#' to keep trace lines on one line.
			sb.append(document.getText().replace("\n", "#"));
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Text cut from one element at a split, kept in the order it was cut, together with that
	 * element.
	 */
	private static final class ElementTextPartRest implements Iterable<PropertyDocument> {
		private final List<PropertyDocument> fParts = new ArrayList<PropertyDocument>();
		private final ScriptElement fElement;

		public ElementTextPartRest(ScriptElement element) {
			fElement = element;
		}

		public ScriptElement getElement() {
			return fElement;
		}

		public void append(int propertyID, Document document) {
			fParts.add(new PropertyDocument(propertyID, document));
		}

		//////////////////////////
		// Iterable interface
		//////////////////////////

		public Iterator<PropertyDocument> iterator() {
			return fParts.iterator();
		}

		public boolean isEmpty() {
			return fParts.isEmpty();
		}
	}

	/**
	 * Builds the part list from the controller and connects the parts with running compound
	 * offsets. For example, parts of length 4 and 7 start at offsets 0 and 4.
	 */
	private static CompoundDocumentInfo initCompoundDocumentInfo(ScriptElement rootElement, ElementTextPartList.PartListController partListController,
			TextSettings textSettings) {
		ElementTextPartList partList = new ElementTextPartList(rootElement);
		partList.setParts(partList.generatePartList(partListController));

		CompoundDocumentConnection connection = new DummyCompoundDocumentConnection(textSettings, partList);
		int offset = 0;
		for (int i = 0; i < partList.countParts(); i++) {
			ElementTextPart part = partList.getPart(i);
			part.connect(connection, i, offset);
			offset += part.getLength();
		}
		return new CompoundDocumentInfo(partListController, partList, connection);
	}

	/**
	 * Groups one level's controller, part list and connection, in the order the level index gives.
	 */
	static final class CompoundDocumentInfo {
		public final ElementTextPartList.PartListController controller;
		public final ElementTextPartList partList;
		public final CompoundDocumentConnection connection;

		CompoundDocumentInfo(ElementTextPartList.PartListController controller, ElementTextPartList partList, CompoundDocumentConnection connection) {
			this.controller = controller;
			this.partList = partList;
			this.connection = connection;
		}
	}

	/**
	 * Parts are handled from last to first, so changes rejected near the end cannot move the
	 * offsets of changes not yet visited.
	 */
	private static void rejectChanges(Object owner, ElementTextPartState[] rollbackStates, ElementTextPartList partList, TextChangeInfo textChangeInfo,
			DocumentFactory documentFactory, Fragment fragment, ElementTextPartState[] states) {
		for (int i = partList.countParts() - 1; i >= 0; i--) {
			rejectChanges(owner, rollbackStates, partList.getPart(i), textChangeInfo, documentFactory, fragment, states);
		}
	}

	private static void rejectChanges(Object owner, ElementTextPartState[] rollbackStates, ElementTextPart part, TextChangeInfo textChangeInfo,
			DocumentFactory documentFactory, Fragment fragment, ElementTextPartState[] states) {
		ElementTextPart.TextPartInfo[] partInfos = part.getTextParts();

		if (partInfos == null)
			return;

		for (int i = partInfos.length - 1; i >= 0; i--) {
			ElementTextPart.TextPartInfo partInfo = partInfos[i];
			TextChangeList textChanges = partInfo.document.getTextChanges();
			for (int j = textChanges.countChanges() - 1; j >= 0; j--) {
				TextChange change = textChanges.changeAt(j);
				TextChangeInfo info = change.getTextChangeInfo();
				if (info.isSameAuthorAndRevision(textChangeInfo)) {
					rejectChange(owner, rollbackStates, part, partInfo, change, documentFactory, fragment, states);
				}
			}
		}
	}

	/**
	 * A REMOVE change whose start holds a removed-fragment marker restores that fragment's
	 * elements instead of a plain rejection. An offset error is logged and the change is left as
	 * it is. All other changes go to ChangeManager.
	 */
	private static void rejectChange(Object owner, ElementTextPartState[] rollbackStates, ElementTextPart part, ElementTextPart.TextPartInfo partInfo,
			TextChange change, DocumentFactory documentFactory, Fragment fragment, ElementTextPartState[] states) {
		if (change.getTextChangeInfo().getType() == TextChangeInfo.Type.REMOVE) {
			int offset = change.getStart();
			TextObject textObject = partInfo.document.textObjectAt(change.getStart());
			if (textObject instanceof FragmentRemovedText) {
				FragmentRemovedText fragmentRemovedText = (FragmentRemovedText)textObject;
				Fragment removedFragment = fragmentRemovedText.getRemovedFragment();
				// Converts the document offset to a compound one. For example, a piece at compound
				// offset 50 whose document offset is 10, with the change at 14, gives 54.
				int compoundOffset = partInfo.compoundOffset - partInfo.offset + offset;
				try {
					// a removed fragment is restored by re-inserting its elements at the removal offset
					insertFragment(owner, rollbackStates, part, compoundOffset, removedFragment, documentFactory);
					replaceFragment(removedFragment, fragment, states);
				}
				catch (IllegalOffsetException e) {
					sLogger.error("Failed to expand complex remove into Fragment", e);
				}
				return;
			}
		}

		ChangeManager.rejectChange(partInfo.document, change);
	}

	/**
	 * Markers that referenced the restored fragment now carry the ID of the fragment it was
	 * inserted into, across all given states.
	 */
	private static void replaceFragment(Fragment oldFragment, Fragment newFragment, ElementTextPartState[] states) {
		for (ElementTextPartState state : states) {
			replaceFragment(oldFragment, newFragment, state.textParts);
		}
	}

	private static void replaceFragment(Fragment oldFragment, Fragment newFragment, List<ElementTextPart> parts) {
		for (ElementTextPart part : parts) {
			replaceFragment(oldFragment, newFragment, part);
		}
	}

	private static void replaceFragment(Fragment oldFragment, Fragment newFragment, ElementTextPart part) {
		ElementTextPart.TextPartInfo[] partInfos = part.getTextPartsForCompoundRange(part.getOffset(), part.getLength());
		for (ElementTextPart.TextPartInfo info : partInfos) {
			replaceFragment(oldFragment, newFragment, info);
		}
	}

	private static void replaceFragment(Fragment oldFragment, Fragment newFragment, ElementTextPart.TextPartInfo info) {
		// Only text objects within the piece's own range are inspected.
		TextObjectList objects = info.document.getTextObjects(info.offset, info.length, false);
		for (int i = 0; i < objects.countObjects(); i++) {
			TextObject object = objects.objectAt(i);
			if (object instanceof FragmentRemovedText) {
				FragmentRemovedText fragmentRemovedText = (FragmentRemovedText)object;
				if (oldFragment.getID().equals(fragmentRemovedText.getFragmentID())) {
					sLogger.trace("Replacing fragment ID");
					fragmentRemovedText.setFragmentID(newFragment.getID());
				}
			}
		}
	}

	/**
	 * Supplies the root's document for a property when no element text is available, or null.
	 */
	private interface NoElementTextProvider {
		public Document getPropertyDocument(int propertyID);
	}

	/**
	 * Shared controller for the throwaway part lists. Title page and pre-text parts are always
	 * present, and a partial-end part only when the root has that property. Only "children"
	 * documents are accepted, and every property is read from the root.
	 */
	private static abstract class AbstractPartListController implements ElementTextPartList.PartListController {
		private final DocumentFactory fDocumentFactory;
		private final ScriptElement fRootElement;

		private final int fTitlePageID;
		private final int fPreTextID;
		private final int fPartialEndID;

		public AbstractPartListController(DocumentFactory documentFactory, ScriptElement rootElement, int[] propertyIDs) {
			fDocumentFactory = documentFactory;
			fRootElement = rootElement;
			fTitlePageID = propertyIDs[0];
			fPreTextID = propertyIDs[1];
			fPartialEndID = propertyIDs[2];
		}

		public boolean isValid() {
			return true;
		}

		public boolean getInsertTitlePage() {
			return true;
		}

		public ElementTextPart createTitlePagePart() {
			return new NonElementTextPart(fDocumentFactory, fRootElement, fTitlePageID);
		}

		public boolean getInsertPreText() {
			return true;
		}

		public ElementTextPart createPreTextPart() {
			return new NonElementTextPart(fDocumentFactory, fRootElement, fPreTextID);
		}

		public boolean getInsertPartialEnd() {
			return fRootElement.findProperty(fPartialEndID) != null;
		}

		public ElementTextPart createPartialEndPart() {
			return new NonElementTextPart(fDocumentFactory, fRootElement, fPartialEndID);
		}

		public boolean acceptsDocumentChildren(String documentID) {
			return "children".equals(documentID);
		}

		public void checkShouldHavePreTextAfterElementAddedOrRemoved() {
			// do nothing
		}

		public PropertyContainer getContainerForProperty(int propertyID) {
			return fRootElement;
		}
	}

	/**
	 * Receives text from collectText. length() must count every appended character, line breaks
	 * included, since the remaining limit is computed from it.
	 */
	public interface TextBuilder {
		public void appendLineBreak();
		public void appendDocument(Document document, int length);
		public int length();
	}
}
