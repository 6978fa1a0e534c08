/*
 * Round-trip tests for the native .dq format. Each test builds a new movie document in memory,
 * writes it with NativeExporter into a JUnit temporary folder, reads it back with NativeImporter
 * and compares the reopened document with the one it built. The first test saves and opens inline
 * and checks IDs, a step value, styled text, an annotation and a removed-fragment marker. The
 * other two go through saveAndOpen and check local styles and revision handling. Created and
 * opened documents both get setupFinished before they are used.
 */
package com.obrivik.importers.dq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrivik.exporters.FileOutputStreamProvider;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.importers.NativeImporter;
import com.obrivik.importers.utils.FileInputStreamProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Fragment;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.changes.RevisionInfo;
import com.obrivik.model.changes.RevisionManager;
import com.obrivik.model.changes.FragmentRemovedText;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.ObriVik;

/**
 * J5: a document saved as .dq and opened again holds the same elements, properties and styled
 * text, with its annotation and its removed fragment.
 */
public class SaveOpenNativeDocumentTest {

	/**
	 * Gives each test its own empty directory, which JUnit deletes after the test, so the .dq
	 * files never collide between tests.
	 */
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * Runs once before all tests of the class, so the registration is in place before the first
	 * export or import.
	 */
	@BeforeClass
	public static void registerObjectTypes() {
		// As the program does at start.
		ObriVik.initXmlObjectManager();
	}

	@Test
	public void savedDocumentOpensWithSameContent() throws Exception {
		I18n i18n = new I18nManager(Locale.US, null).getDefaultI18n();
		// A fresh movie document; the test relies on it holding one step whose first child has a
		// first child, which is the frame used below.
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(i18n, null, DocumentType.MOVIE);
		doc.setupFinished();

		ScriptElement step = doc.getSteps().get(0);
		// The frame sits two levels under the step (the step, then its first child, then that
		// child's first child); its property 1 holds the frame's text document.
		ScriptElement frame = step.getChildren().get(0).getChildren().get(0);
		// Index 0 is read back after reopening with getValue(0, "") and must still be "Arrival".
		step.setValue(this, 0, "Arrival");

		// The fragment is added to the document's list so that the removed-text marker inserted
		// later refers to an ID the saved file also holds; after reopening, that marker must
		// resolve to the same list entry.
		Fragment fragment = ScriptElementFactory.createFragment(null, doc);
		doc.getFragments().add(fragment);

		Document text = ((TextProperty) frame.findProperty(1)).getValue();
		// The text becomes "Hello " at offsets 0 to 5 in the default style, then "world" at 6 to
		// 10 in the marked style, so offset 7 lies in the marked run and offset 0 in the default
		// one.
		text.append("Hello ");
		// Copying the default style keeps its other attributes, so only the double red underline
		// and all-caps differ.
		CharacterStyle marked = new CharacterStyle(text.getDefaultCharacterStyle());
		marked.setUnderlined(new UnderlineStyle(LineStyle.DOUBLE, new Color(200, 0, 0)));
		marked.setCapsStyle(CapsStyle.ALL_CAPS);
		text.append("world", marked);
		AnnotationTextObject note = new AnnotationTextObject(AnnotationTextObject.NOTE);
		note.setText("check this");
		note.setAuthor("tester");
		// The annotation goes at the current end of the text; its offset is kept to look the
		// object up again after reopening.
		int notePos = text.getTextLength();
		text.insert(notePos, note);
		// The length is read only after the annotation is in, so the removed-text marker lands
		// behind it.
		int removedPos = text.getTextLength();
		text.insert(removedPos, new FragmentRemovedText(doc, fragment.getID()));

		File file = new File(fFolder.getRoot(), "story.dq");
		FileOutputStreamProvider out = new FileOutputStreamProvider(file);
		String error;
		try {
			// A null result counts as a successful save here; the stream is closed in finally even
			// when the export throws.
			error = NativeExporter.create(out, null, i18n).exportDocument(doc);
		} finally {
			out.close();
		}
		assertNull(error);

		NativeImporter importer = new NativeImporter(new FileInputStreamProvider(file), i18n);
		ScriptDocument opened = (ScriptDocument) importer.importDocument();
		opened.setupFinished();

		// IDs of the document, step and frame must survive the round trip, not only their content.
		assertEquals(doc.getID(), opened.getID());
		assertEquals(1, opened.getSteps().size());
		ScriptElement openedStep = opened.getSteps().get(0);
		assertEquals(step.getID(), openedStep.getID());
		assertEquals("Arrival", openedStep.getValue(0, ""));
		ScriptElement openedFrame = openedStep.getChildren().get(0).getChildren().get(0);
		assertEquals(frame.getID(), openedFrame.getID());

		Document openedText = ((TextProperty) openedFrame.findProperty(1)).getValue();
		// The plain texts must match, including the places taken by the two text objects.
		assertEquals(text.getText(), openedText.getText());
		// Offset 7 is the "o" of "world", inside the marked run, so it must carry the underline
		// and caps; offset 0 must still be regular caps.
		CharacterStyle openedStyle = openedText.getCharacterStyle(7);
		assertEquals(new UnderlineStyle(LineStyle.DOUBLE, new Color(200, 0, 0)), openedStyle.getUnderlined());
		assertEquals(CapsStyle.ALL_CAPS, openedStyle.getCapsStyle());
		assertEquals(CapsStyle.REGULAR, openedText.getCharacterStyle(0).getCapsStyle());

		// The saved offsets are reused, so each object must come back at the same position.
		TextObject openedNote = openedText.textObjectAt(notePos);
		assertTrue(openedNote instanceof AnnotationTextObject);
		assertEquals("check this", ((AnnotationTextObject) openedNote).getText());
		assertEquals("tester", ((AnnotationTextObject) openedNote).getAuthor());

		TextObject openedRemoved = openedText.textObjectAt(removedPos);
		assertTrue(openedRemoved instanceof FragmentRemovedText);
		UUID fragmentID = ((FragmentRemovedText) openedRemoved).getFragmentID();
		assertEquals(fragment.getID(), fragmentID);
		// The marker must do more than keep the fragment ID: it must resolve to the very fragment
		// object held by the reopened document's list.
		assertNotNull(((FragmentRemovedText) openedRemoved).getRemovedFragment());
		assertSame(opened.getFragments().find(fragmentID), ((FragmentRemovedText) openedRemoved).getRemovedFragment());
	}

	/** A text style that shares a global style's name keeps its own formatting when saved and opened. */
	@Test
	public void styleNamedLikeAGlobalStyleKeepsItsFormatting() throws Exception {
		I18n i18n = new I18nManager(Locale.US, null).getDefaultI18n();
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(i18n, null, DocumentType.MOVIE);
		doc.setupFinished();
		ScriptElement frame = doc.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		Document text = ((TextProperty) frame.findProperty(1)).getValue();
		CharacterStyle global = text.getDefaultCharacterStyle();
		// Both local styles copy the current style and take its name, so only their formatting
		// sets them apart; setText applies them to all of "Hello".
		CharacterStyle local = new CharacterStyle(global);
		local.setCapsStyle(CapsStyle.ALL_CAPS);
		local.setName(global.getName());
		ParagraphStyle localParagraph = new ParagraphStyle(text.getParagraphStyleAtOffset(0));
		localParagraph.setAlignment(TextAlignment.RIGHT);
		localParagraph.setName(text.getParagraphStyleAtOffset(0).getName());
		text.setText("Hello", local, localParagraph);

		ScriptDocument opened = saveAndOpen(doc, "local.dq", i18n);

		ScriptElement openedFrame = opened.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		Document openedText = ((TextProperty) openedFrame.findProperty(1)).getValue();
		// Offset 0 must show the local all-caps and right alignment, not the formatting of the
		// global style whose name it shares.
		assertEquals(CapsStyle.ALL_CAPS, openedText.getCharacterStyle(0).getCapsStyle());
		assertEquals(TextAlignment.RIGHT, openedText.getParagraphStyleAtOffset(0).getAlignment());
	}

	/** J24 on an opened document: deleting the current revision makes the one left current. */
	@Test
	public void deletingCurrentRevisionOfOpenedDocumentMakesTheOtherCurrent() throws Exception {
		I18n i18n = new I18nManager(Locale.US, null).getDefaultI18n();
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(i18n, null, DocumentType.MOVIE);
		doc.setupFinished();
		// Two revisions are created and the second one is made current; after the current one is
		// deleted, exactly one is expected to remain.
		doc.getRevisionManager().createRevision();
		doc.getRevisionManager().setCurrentRevision(doc.getRevisionManager().createRevision());

		ScriptDocument opened = saveAndOpen(doc, "revisions.dq", i18n);

		RevisionManager revisions = opened.getRevisionManager();
		RevisionInfo current = revisions.getCurrentRevision();
		// After the deletion in ACCEPT_CHANGES mode, the ID of the remaining revision must be the
		// current revision ID.
		revisions.deleteRevision(current, RevisionManager.DeleteRevisionMode.ACCEPT_CHANGES);

		assertEquals(1, revisions.getRevisions().size());
		assertEquals(revisions.getRevisions().get(0).getID(), revisions.getCurrentRevisionID());
	}

	/**
	 * Shared save-then-open path: writes the document to the named file in the temporary folder
	 * and fails if the export returns a message. It closes the stream even on error, then imports
	 * the file and finishes setup on the result.
	 */
	private ScriptDocument saveAndOpen(ScriptDocument doc, String name, I18n i18n) throws Exception {
		File file = new File(fFolder.getRoot(), name);
		FileOutputStreamProvider out = new FileOutputStreamProvider(file);
		try {
			assertNull(NativeExporter.create(out, null, i18n).exportDocument(doc));
		} finally {
			out.close();
		}
		ScriptDocument opened = (ScriptDocument) new NativeImporter(new FileInputStreamProvider(file), i18n).importDocument();
		opened.setupFinished();
		return opened;
	}
}
