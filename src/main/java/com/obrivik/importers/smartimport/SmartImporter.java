/*
 * Collects imported text parts and then builds a ScriptDocument from them. importTextPart splits
 * each incoming part at form-feed page breaks, trims it, and then either merges it into the
 * previous buffered part or buffers it. initalizeDocument must run first: it creates the document
 * and picks the title-page and content detectors. finalizeDocument then routes each buffered part
 * to one of those detectors, which call back into createAndAddStep, createAndAddScene,
 * setTextDocument and writeTextPartToDocument. fCurrentTextDocument is the shared target those
 * write methods append to.
 */
package com.obrivik.importers.smartimport;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.i18n.I18n;
import com.obrivik.importers.Importer;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.Step;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;

import java.util.ArrayList;
import java.util.List;

public abstract class SmartImporter extends Importer {
	/**
	 * Parts buffered by importTextPart in arrival order; finalizeDocument analyses them and then
	 * routes them in that order.
	 */
	private final List<ImportedTextPart> fImportedParts = new ArrayList<ImportedTextPart>();

	/**
	 * Null until initalizeDocument runs; both setters use this to refuse changes once import has
	 * started.
	 */
	protected ScriptDocument fDocument;
	
	protected DocumentType fDocumentType = DocumentType.MOVIE;
	protected ContentType fContentType = ContentType.FRAMES;
	
	/**
	 * The most recently created step and scene. New scenes are attached under fLastStepAdded, and
	 * finalizeDocument treats a non-null step as proof that content was imported.
	 */
	private Step fLastStepAdded;
	private Scene fLastSceneAdded;
	
	/**
	 * Target that writeTextPartToDocument appends to and trimTextDocument trims; setTextDocument
	 * switches it.
	 */
	protected Document fCurrentTextDocument;
	/**
	 * Set by the first part routed to content detection. From then on isOnTitlePage answers false,
	 * so only the leading run of parts can reach the title page.
	 */
	private boolean fContentFound;
	
	protected CoverTextPartDetection fTitlePageDetection;
	protected TextPartDetection fContentDetection;
	protected TextPartDetection fCurrentTextPartDetection;
	
	
	public SmartImporter(InputStreamProvider fileProvider, I18n i18n) {
		super(fileProvider, i18n);
	}
	
	public void setDocumentType(DocumentType documentType) {
		if (fDocument != null) {
			throw new IllegalStateException("Cannot call setDocumentType() after import has started");
		}
		
		fDocumentType = documentType;
	}
	
	/**
	 * Only the three content types handled by the branches below are accepted, and the argument is
	 * checked before the started-import check.
	 */
	public void setContentType(ContentType defaultContentType) {
		if (defaultContentType != ContentType.STEPS && defaultContentType != ContentType.SCENES && defaultContentType != ContentType.FRAMES) {
			throw new IllegalArgumentException("Unsupported ContentType");
		}

		if (fDocument != null) {
			throw new IllegalStateException("Cannot call setContentType() after import has started");
		}
		
		fContentType = defaultContentType;
	}

	public ContentType getDefaultContentType() {
		return fContentType;
	}
	
	private TextProperty getTitlePageForContentType(ScriptDocument doc) {
		if (fContentType == ContentType.STEPS) {
			return (TextProperty) doc.findProperty(PropertyIDs.TITLE_PAGE_EXPOSE);
		} else if (fContentType == ContentType.SCENES) { 
			return (TextProperty) doc.findProperty(PropertyIDs.TITLE_PAGE_TREATMENT);
		} else { 
			return (TextProperty) doc.findProperty(PropertyIDs.TITLE_PAGE_SCRIPT);
		}
	}

	/**
	 * Returns the property id of the show-title-page flag that finalizeDocument sets for the
	 * active content type; any type other than STEPS or SCENES uses the script one.
	 */
	private int getShowTitlePageForContentType(ScriptDocument doc) {
		if (fContentType == ContentType.STEPS) {
			return 145;
		} else if (fContentType == ContentType.SCENES) { 
			return 146;
		} else { 
			return 147;
		}
	}
	
	/**
	 * Reads fDocument, so it is only valid after initalizeDocument.
	 */
	protected TextSettings getTextSettingsForContentType() {
		if (fContentType == ContentType.STEPS) {
			return fDocument.getExposeTextSettings();
		} else if (fContentType == ContentType.SCENES) { 
			return fDocument.getTreatmentTextSettings();
		} else { 
			return fDocument.getScriptTextSettings();
		}
	}
	
	/**
	 * Creates the document with the chosen types and makes the title page of the content type the
	 * write target. Parts routed to title-page detection land there until setTextDocument is
	 * called again.
	 */
	protected void initalizeDocument() {
		fDocument = ScriptDocumentCreator.createEmptyDocument(fI18n, ObriVik.sAsynchronousRunner, fDocumentType);
		fDocument.initializeActiveLevels(fContentType);
		
		fDocument.validateTimesOfDay();
		fDocument.validateStations(fDocument);
		
		setTextDocument(getTitlePageForContentType(fDocument));
		fTitlePageDetection = new CoverTextPartDetection();
		switch (fContentType) {
		case STEPS:
			fContentDetection = new ExposeTextPartDetection();
			break;
		case SCENES:
			TreatmentTextPartDetection treatmentDetection = new TreatmentTextPartDetection(); 
			// Movie treatments get one new element per paragraph.
			if (fDocumentType == DocumentType.MOVIE) {
				treatmentDetection.setForceNewElementPerParagraph(true);
			}
			fContentDetection = treatmentDetection;
			break;
		// For FRAMES, novels use novel detection and every other document type uses script
		// detection, which is given the document.
		default:
			if (fDocumentType == DocumentType.NOVEL) {
				fContentDetection = new NovelTextPartDetection();
			} else {
				fContentDetection = new ScriptTextPartDetection(fDocument);
			}
			break;
		}

	}
	
	/**
	 * Hook for subclasses; while it returns false, finalizeDocument calls
	 * transferSceneHeadingProperties once content was imported.
	 */
	protected boolean importsSceneHeadingText() {
		return false;
	}

	/**
	 * Hook; returning false returns a document without steps as it is, with its text left on the
	 * title page.
	 */
	protected boolean forceAtLeastOneStep() {
		return true;
	}

	protected ScriptDocument finalizeDocument() {
		// Content detection sees all parts before any is imported; the language it guesses is
		// stored below.
		fContentDetection.analyseAllParts(fImportedParts);

		boolean titlePageFound = false;
		boolean pageBreakFound = false;
		for (ImportedTextPart part : fImportedParts) {
			if (isOnTitlePage(part)) {
				titlePageFound = true;
				fTitlePageDetection.importTextPart(part, this);
			} else {
				fContentFound = true;
				fContentDetection.importTextPart(part, this);
			}
			
			// Any part with tracked changes turns on both show and track changes; after the first
			// hit, the remaining parts are not counted.
			if (!pageBreakFound) {
				pageBreakFound = part.getTextChanges().countChanges() > 0;
			}
		}
		
		fDocument.setValueNoUndo(this, getShowTitlePageForContentType(fDocument), titlePageFound);

		int guessedTextLanguage = fContentDetection.getGuessedTextLanguage();
		fDocument.setValue(this, PropertyIDs.DOCUMENT_LANGUAGE, guessedTextLanguage);

		if (pageBreakFound) {
			fDocument.setValueNoUndo(this, PropertyIDs.SHOW_CHANGES, true);
			fDocument.setValueNoUndo(this, PropertyIDs.TRACK_CHANGES, true);
		}

		// A step exists only if a detector called createAndAddStep or createAndAddScene.
		if (fLastStepAdded != null) {
			// some content found
			if (!importsSceneHeadingText()) {
				fDocument.transferSceneHeadingProperties();
			}
			return fDocument;
		}

		if (!forceAtLeastOneStep()) {
			return fDocument;
		}
		
		// No Step found. Copy everything from the title page to the first subframe/scene/step
		// and hide it from the title page

		Scene scene = createAndAddScene();
		
		Document titlePageText = getTitlePageForContentType(fDocument).getValue();
		int textLength = titlePageText.getTextLength();
		if (textLength > 0) {
			ScriptElement elementToPutTextIn;
			// STEPS writes into the step (the scene's parent), SCENES into the scene, and any
			// other type into the frame created with the scene.
			switch (fContentType) {
			case STEPS:
				elementToPutTextIn = scene.getParent();
				break;
			case SCENES:
				elementToPutTextIn = scene;
				break;
			default:
				elementToPutTextIn = scene.getChildren().get(0);
				break;
			}
			TextProperty textProperty = (TextProperty) elementToPutTextIn.findProperty(PropertyIDs.TEXT);
			// Restyles the copied title page text with the target's default and mapped styles so
			// it matches the target's text settings.
			Document replacementDoc = TextLevelManager.replaceStyles(titlePageText.getPart(0, textLength),
					textProperty.getTextSettings().getDefaultParagraphStyle(), textProperty.getTextSettings().getDefaultCharacterStyle(),
					textProperty.getTextSettings().getMappedParagraphStyles(), textProperty.getTextSettings().getMappedCharacterStyles(),
					fDocumentFactory);
			
			textProperty.getValue().insert(0, replacementDoc);
			// The title page text is removed only after it is inserted into the element, and its
			// show flag is then cleared.
			titlePageText.remove(0, textLength);
			
			fDocument.setValueNoUndo(this, getShowTitlePageForContentType(fDocument), false);
		}
		
		return fDocument;
	}

	/**
	 * splitInlinePageBreaks imports every segment but the last through this method recursively and
	 * returns the last one, which is handled here. For "A\fB", "A" is imported inside the split
	 * and "B" comes back.
	 */
	public void importTextPart(ImportedTextPart importedPart) {
		ImportedTextPart scenePart = splitInlinePageBreaks(importedPart);
		scenePart.trimEnd();
		
		if (appendPart(scenePart)) {
			return;
		}
		
		fImportedParts.add(scenePart);
	}
	
	/**
	 * Merges only when the buffer is non-empty, both parts have text, the previous part ends and
	 * the new part starts with a REMOVE change of the same author and revision, and both edge
	 * objects are RemovedText. A true result tells importTextPart to drop the new part.
	 */
	private boolean appendPart(ImportedTextPart importedPart) {
		if (fImportedParts.size() == 0) {
			return false;
		}
		
		if (importedPart.getTextLength() == 0) {
			return false;
		}
		
		ImportedTextPart prevPart = fImportedParts.get(fImportedParts.size() - 1);
		int prevLength = prevPart.getTextLength();
		
		if (prevLength == 0) {
			return false;
		}

		DocumentPart prevDocPart = prevPart.getPart();
		TextChangeInfo prevChange = prevDocPart.textChangeInfoAt(prevLength - 1);
		if (prevChange == null || prevChange.getType() != TextChangeInfo.Type.REMOVE) {
			return false;
		}

		DocumentPart docPart = importedPart.getPart();
		TextChangeInfo change = docPart.textChangeInfoAt(0);
		if (change == null || change.getType() != TextChangeInfo.Type.REMOVE) {
			return false;
		}

		if (!change.isSameAuthorAndRevision(prevChange)) {
			return false;
		}

		TextObject lastObj = prevDocPart.textObjectAt(prevLength - 1);
		TextObject firstObj = docPart.textObjectAt(0);
		if (!(lastObj instanceof RemovedText && firstObj instanceof RemovedText)) {
			return false;
		}
		
		RemovedText prevRemoved = (RemovedText) lastObj;
		RemovedText here = (RemovedText) firstObj;

		Document replacement = prevRemoved.getRemovedText(null);
		// Keeps the two removed runs as separate paragraphs inside the joined removed text.
		if (!replacement.endsWith("\n")) {
			replacement.append("\n");
		}
		replacement.append(here.getRemovedText(null));
		// Starts at offset 1, because the RemovedText at offset 0 was already folded into
		// prevRemoved above.
		prevPart.append(docPart.getPart(1, importedPart.getTextLength() - 1));
		
		return true;
	}

	public ScriptDocument getDocument() {
		return fDocument;
	}
	
	/**
	 * Each new step gets a first scene and frame right away through createAndAddScene.
	 */
	public Step createAndAddStep() {
		fLastStepAdded = ScriptElementFactory.createStep(null, fDocument);
		fDocument.getSteps().add(fLastStepAdded);
		createAndAddScene();
		return fLastStepAdded;
	}
	
	/**
	 * Without a step, this delegates to createAndAddStep, which calls back here and sets
	 * fLastSceneAdded. Before each later scene, trailing newlines are trimmed from the current
	 * text.
	 */
	public Scene createAndAddScene() {
		if (fLastStepAdded == null) {
			createAndAddStep();
			return fLastSceneAdded;
		}
		if (fLastSceneAdded != null) {
			trimTextDocument();
		}
		
		fLastSceneAdded = ScriptElementFactory.createScene(null, fDocument, fLastStepAdded);
		Frame frame = ScriptElementFactory.createFrame(null, fDocument, fLastSceneAdded);
		fLastSceneAdded.getChildren().add(frame);
		fLastStepAdded.getChildren().add(fLastSceneAdded);
		
		ElementManager.assignPlot(frame, fDocument, fDocument);
		
		return fLastSceneAdded;
	}
	
	public Step getLastAddedStep() {
		return fLastStepAdded;
	}
	
	public Scene getLastAddedScene() {
		return fLastSceneAdded;
	}
	
	public void setTextDocument(ScriptElement element) {
		// Uses property id 1 on the element.
		setTextDocument(element, 1);
	}
	
	public void setTextDocument(ScriptElement element, int propertyId) {
		setTextDocument((TextProperty) element.findProperty(propertyId));
	}

	public void setTextDocument(TextProperty textProperty) {
		fCurrentTextDocument = textProperty.getValue();
	}

	public void writeTextPartToDocument(ImportedTextPart part) {
		writeTextPartToDocument(part, fCurrentTextDocument.getDefaultParagraphStyle(), fCurrentTextDocument.getDefaultCharacterStyle());
	}

	/**
	 * Every written part is followed by a newline in the default styles, so successive parts
	 * become separate paragraphs.
	 */
	public void writeTextPartToDocument(ImportedTextPart part, ParagraphStyle defaultPS, CharacterStyle defaultCS) {
		DocumentPart docPart = part.getPart(defaultPS, defaultCS);
		fCurrentTextDocument.append(docPart);
		
		// When the part's first paragraph breaks pages with ANY, the closing newline gets a copy
		// of defaultPS with the same setting; the copy leaves the caller's style unchanged.
		if (docPart.getParagraphStyleAtOffset(0).getForcePageBreakAfter() == PageType.ANY && defaultPS.getForcePageBreakAfter() != PageType.ANY) {
			defaultPS = new ParagraphStyle(defaultPS);
			defaultPS.setForcePageBreakAfter(PageType.ANY);
		}
		
		appendToDoc("\n", defaultPS, defaultCS);
	}
	
	private void appendToDoc(String str, ParagraphStyle pstyle, CharacterStyle cstyle) {
		fCurrentTextDocument.append(str, cstyle, pstyle);
	}
	
	/**
	 * Removes newlines one at a time, so text made only of newlines ends up empty.
	 */
	private void trimTextDocument() {
		while (fCurrentTextDocument.endsWith("\n")) {
			fCurrentTextDocument.remove(fCurrentTextDocument.getTextLength() - 1, 1);
		}
	}

	/**
	 * Before content is found, empty parts, lone newlines and parts with a cover sheet keyword
	 * stay on the title page; any other part stays there until content detection reports a content
	 * start.
	 */
	private boolean isOnTitlePage(ImportedTextPart part) {
		if (fContentFound) {
			return false;
		}
		
		if (part.getTextLength() == 0) {
			return true;
		}

		String plainStr = part.getText();
		if (plainStr.equals("\n")) {
			return true;
		}

		if (fTitlePageDetection.containsCoverSheetKeyword(plainStr)) {
			return true;
		}
		
		return !fContentDetection.isContentStart(part);
	}

	
	private ImportedTextPart splitInlinePageBreaks(ImportedTextPart part) {
		return splitImportedTextPart(part, '\f');
	}
	
	/**
	 * For "A\f\fB", firstPart is "A", end moves from 1 to 2 over the second '\f', and "B" is split
	 * again. For "A\f", end equals length - 1, so "A" is returned and nothing follows.
	 */
	private ImportedTextPart splitImportedTextPart(ImportedTextPart part, char delimiter) {
		ImportedTextPart firstPart = null;
		
		String text = part.getText();
		int delimiterPos = text.indexOf(delimiter);
		if (delimiterPos < 0) {
			firstPart = part;
		} else {
			int start = 0;
			int end = delimiterPos;
			firstPart = part.subPart(start, end - start);
			// skip consecutive delimiters
			while (end + 1 < text.length()) {
				if (text.charAt(end + 1) != delimiter) {
					break;
				}
				end++;
			}

			if (end != text.length() - 1) {
				part = part.subPart(end + 1, text.length() - (end + 1));
				// An empty leading segment, as in "\fB", is not imported.
				if (firstPart.getTextLength() > 0) {
					importTextPart(firstPart);
				}
				firstPart = splitImportedTextPart(part, delimiter);
			}
		}
		
		return firstPart;
	}
}
