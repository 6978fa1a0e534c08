/*
 * Exercises the Edit actions, drag-and-drop listeners and element transfer of a real main window
 * over a new movie document, then checks the document model. Before each test a fresh document is
 * opened in a window showing frames, a clipboard is made on the default display, and "Hello world"
 * is appended to the first frame's text. After each test both are disposed. Drag and drop is
 * simulated by building SWT's own DNDEvent through reflection and calling the registered listeners
 * in the order SWT does: dragStart and dragSetData, then dragEnter, dragOver and drop, then
 * dragFinished. The data travels from source to target through the clipboard.
 */
package com.obrivik.ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.StyledTextTransfer;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextSelection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Locale;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J18: cut, copy, paste and select all from the Edit menu in the outline and in the script text,
 * drag and drop of text, and the clipboard transfer of elements.
 */
public class EditTransfersTest {

	/**
	 * A new document, window and clipboard are made for each test, so no test sees another's
	 * edits.
	 */
	private ScriptDocument fDocument;
	private MainWindow fWindow;
	private Clipboard fClipboard;

	@BeforeClass
	public static void startProgram() throws Exception {
		// The program is prepared once per class; windows come and go per test.
		ProgramFixture.start();
	}

	@Before
	public void openWindow() {
		fDocument = ScriptDocumentCreator.createNewDocument(new I18nManager(Locale.US, null).getDefaultI18n(), null,
				DocumentType.MOVIE);
		// Setup is finished before the window opens, as in every test here.
		fDocument.setupFinished();
		fWindow = ProgramFixture.openWindow(fDocument, ContentType.FRAMES);
		fClipboard = new Clipboard(Display.getDefault());
		// The text goes into the model first, and flush lets the window's scheduled updates carry
		// it into the paged text.
		frameText().append("Hello world");
		ProgramFixture.flush();
	}

	@After
	public void closeWindow() {
		// The clipboard is disposed before the window closes.
		fClipboard.dispose();
		ProgramFixture.close(fWindow);
	}

	private Document frameText() {
		// Goes down to the first step, its first child, and that child's first child. Property 1
		// of that element is read as a TextProperty.
		ScriptElement frame = fDocument.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		// Returns the live Document, so callers can append to it as well as read it.
		return ((TextProperty) frame.findProperty(1)).getValue();
	}

	/** The text of the first frame of the step. */
	private String frameText(int step) {
		ScriptElement frame = fDocument.getSteps().get(step).getChildren().get(0).getChildren().get(0);
		return ((TextProperty) frame.findProperty(1)).getValue().getText();
	}

	private TextEditor textEditor() {
		return ProgramFixture.panel(fWindow, TextPanel.class).getGenerator().getEditor();
	}

	private PagedText pagedText() {
		return ProgramFixture.panel(fWindow, TextPanel.class).getGenerator().getControl();
	}

	/** Selects the first occurrence of the text in the script text. */
	private void select(String text) {
		// Searches the editor's whole document, whose offsets are the ones setSelection expects.
		// The assert message names the missing text.
		int start = textEditor().getDocument().getText().indexOf(text);
		assertTrue(text, start >= 0);
		textEditor().setSelection(new TextSelection(start, start + text.length()), true);
	}

	private void focus(org.eclipse.swt.widgets.Control control) {
		// The shell is activated before setFocus so the focus can land. updateActions runs after
		// flush so enablement follows the new focus owner.
		fWindow.getShell().forceActive();
		control.setFocus();
		ProgramFixture.flush();
		fWindow.getEditActions().updateActions();
	}

	@Test
	public void editMenuCopiesPastesAndCutsStepsAndText() {
		EditActions edit = fWindow.getEditActions();
		// the outline: a step row copied and pasted after itself
		ScriptElement step = fDocument.getSteps().get(0);
		// Property 9 gets a value so the pasted copy can be recognised by it.
		step.setValue(this, 9, "Arrival");
		Tree tree = ProgramFixture.find(ProgramFixture.panel(fWindow, OutlinePanel.class), Tree.class);
		focus(tree);
		// Tree.setSelection sends no selection event, so the actions are updated again by hand.
		tree.setSelection(tree.getItem(0));
		fWindow.getEditActions().updateActions();
		assertTrue(edit.getCopyAction().isEnabled());
		edit.getCopyAction().run();
		edit.getPasteAction().run();
		ProgramFixture.flush();
		// With the row still selected, paste adds a second step. The copy carries the same value
		// under a new ID.
		assertEquals(2, fDocument.getSteps().size());
		ScriptElement pasted = fDocument.getSteps().get(1);
		assertNotEquals(step.getID(), pasted.getID());
		assertEquals("Arrival", pasted.getValue(9, ""));

		// the script text: the copy is plain text, RTF and styled text
		focus(pagedText());
		select("world");
		edit.getCopyAction().run();
		// One copy puts both plain text and RTF on the clipboard.
		assertEquals("world", fClipboard.getContents(TextTransfer.getInstance()));
		String rtf = (String) fClipboard.getContents(RTFTransfer.getInstance());
		assertTrue(rtf, rtf.startsWith("{\\rtf") && rtf.contains("world"));
		int end = textEditor().getSelection().getEnd();
		// Collapsing the selection to its end makes paste insert after "world" instead of
		// replacing it, giving "Hello worldworld".
		textEditor().setSelection(new TextSelection(end, end), true);
		edit.getPasteAction().run();
		assertEquals("Hello worldworld", frameText().getText());

		select("Hello ");
		// Cut removes "Hello " from the model and leaves it on the clipboard as plain text.
		edit.getCutAction().run();
		assertEquals("worldworld", frameText().getText());
		assertEquals("Hello ", fClipboard.getContents(TextTransfer.getInstance()));

		edit.getSelectAllAction().run();
		assertEquals(0, textEditor().getSelection().getStart());
		// Select all runs from 0 to the length of the editor's whole document.
		assertEquals(textEditor().getDocument().getTextLength(), textEditor().getSelection().getEnd());
	}

	@Test
	public void textCopiedAcrossScenesIsPastedAsScenes() {
		ScriptElement step = fDocument.getSteps().get(0);
		// Adds a second step, whose frame text then gets "Goodbye".
		ProgramFixture.panel(fWindow, OutlinePanel.class).getElementManager().insertStep(step, null, fDocument, null,
				false, true);
		((TextProperty) fDocument.getSteps().get(1).getChildren().get(0).getChildren().get(0).findProperty(1)).getValue()
				.append("Goodbye");
		// Both frames get the same value in property 278, so the selected text runs across two
		// steps.
		for (int i = 0; i < 2; i++) {
			ScriptElement frame = fDocument.getSteps().get(i).getChildren().get(0).getChildren().get(0);
			((TextProperty) frame.findProperty(278)).getValue().append("INT. HOUSE - DAY");
		}
		ProgramFixture.flush();
		focus(pagedText());
		EditActions edit = fWindow.getEditActions();
		edit.getSelectAllAction().run();
		edit.getCopyAction().run();
		TextEditor editor = textEditor();
		// A one-offset selection at the text's end makes paste append rather than replace.
		editor.setSelection(new TextSelection(editor.getDocument().getTextLength()), true);
		edit.getPasteAction().run();
		ProgramFixture.flush();
		// The pasted text comes back as two new steps after the originals, holding their frame
		// texts in the same order.
		assertEquals(4, fDocument.getSteps().size());
		assertEquals("Hello world", frameText(2));
		assertEquals("Goodbye", frameText(3));
	}

	@Test
	public void dragOfTextMovesItInOneUndoableStep() throws Exception {
		PagedText text = pagedText();
		focus(text);
		select("Hello ");
		// SWT keeps a control's drag source and drop target as data under these keys.
		DragSource source = (DragSource) text.getData(DND.DRAG_SOURCE_KEY);
		DropTarget target = (DropTarget) text.getData(DND.DROP_TARGET_KEY);
		// The program's own styled-text transfer is used at both ends, with its first supported
		// type.
		StyledTextTransfer styled = transferOf(target.getTransfer(), StyledTextTransfer.class);
		TransferData type = styled.getSupportedTypes()[0];

		DragSourceEvent drag = dndEvent(DragSourceEvent.class, text, 0, 0, DND.DROP_MOVE, type);
		for (DragSourceListener listener : source.getDragListeners()) {
			listener.dragStart(drag);
		}
		// doit stays true because the selection is not empty (compare
		// dragFromAnEmptySelectionDoesNotStart).
		assertTrue(drag.doit);
		for (DragSourceListener listener : source.getDragListeners()) {
			listener.dragSetData(drag);
		}
		// from the source to the target as the drag and drop passes it on
		fClipboard.setContents(new Object[] { drag.data }, new Transfer[] { styled });

		// A drag that started in this same control is offered as a move.
		DropTargetEvent drop = dragOverBehindWorld(text, type);
		assertEquals(DND.DROP_MOVE, drop.detail);
		// The target reads the data back through the same transfer that wrote it.
		drop.data = fClipboard.getContents(styled);
		for (DropTargetListener listener : target.getDropListeners()) {
			listener.drop(drop);
		}
		// dragFinished runs after the drop, as SWT orders it; for a move it must not delete the
		// text a second time, and it clears DRAG_START_DATA.
		for (DragSourceListener listener : source.getDragListeners()) {
			listener.dragFinished(drag);
		}
		ProgramFixture.flush();
		// "Hello " left its place and landed behind "world".
		assertEquals("worldHello ", frameText().getText());
		assertNull(text.getData("DRAG_START_DATA"));

		// One undo restores both the removal and the insertion, so the move was recorded as one
		// edit.
		fDocument.getEditManager().undo();
		assertEquals("Hello world", frameText().getText());
	}

	@Test
	public void textDraggedInFromElsewhereIsCopied() throws Exception {
		PagedText text = pagedText();
		DropTarget target = (DropTarget) text.getData(DND.DROP_TARGET_KEY);
		// No drag started in this control, so the drop counts as coming from elsewhere.
		TransferData type = TextTransfer.getInstance().getSupportedTypes()[0];
		DropTargetEvent drop = dragOverBehindWorld(text, type);
		// a move would have the other application delete its text
		assertEquals(DND.DROP_COPY, drop.detail);
		// The dropped text lands at offset 11, behind "world".
		drop.data = "!";
		for (DropTargetListener listener : target.getDropListeners()) {
			listener.drop(drop);
		}
		ProgramFixture.flush();
		assertEquals("Hello world!", frameText().getText());
	}

	@Test
	public void dragFromAnEmptySelectionDoesNotStart() throws Exception {
		PagedText text = pagedText();
		// An empty selection at offset 3 leaves nothing to drag.
		textEditor().setSelection(new TextSelection(3, 3), true);
		DragSource source = (DragSource) text.getData(DND.DRAG_SOURCE_KEY);
		// A null type gives the event an empty dataTypes array.
		DragSourceEvent drag = dndEvent(DragSourceEvent.class, text, 0, 0, DND.DROP_MOVE, null);
		for (DragSourceListener listener : source.getDragListeners()) {
			listener.dragStart(drag);
		}
		// The listeners veto the drag and store no start data.
		assertFalse(drag.doit);
		assertNull(text.getData("DRAG_START_DATA"));
	}

	@Test
	public void stepDraggedIntoTheOutlineOfAnotherDocumentIsCopied() throws Exception {
		fDocument.getSteps().get(0).setValue(this, 9, "Arrival");
		ScriptDocument other = ScriptDocumentCreator.createNewDocument(fDocument.getI18n(), null, DocumentType.MOVIE);
		other.setupFinished();
		// The second window shows outlines, so its panel has a tree to drop on.
		MainWindow otherWindow = ProgramFixture.openWindow(other, ContentType.OUTLINES);
		try {
			Tree sourceTree = ProgramFixture.find(ProgramFixture.panel(fWindow, OutlinePanel.class), Tree.class);
			Tree targetTree = ProgramFixture.find(ProgramFixture.panel(otherWindow, OutlinePanel.class), Tree.class);
			// Selects the first row, the step labelled "Arrival".
			sourceTree.setSelection(sourceTree.getItem(0));
			DragSource source = (DragSource) sourceTree.getData(DND.DRAG_SOURCE_KEY);
			DropTarget target = (DropTarget) targetTree.getData(DND.DROP_TARGET_KEY);
			// Each window registers its own element transfer: the source's writes to the clipboard
			// and the target's reads from it.
			ScriptElementTransfer sourceTransfer = transferOf(source.getTransfer(), ScriptElementTransfer.class);
			ScriptElementTransfer targetTransfer = transferOf(target.getTransfer(), ScriptElementTransfer.class);
			TransferData type = targetTransfer.getSupportedTypes()[0];

			DragSourceEvent drag = dndEvent(DragSourceEvent.class, sourceTree, 5, 5, DND.DROP_MOVE, type);
			for (DragSourceListener listener : source.getDragListeners()) {
				// Here each listener gets dragStart and then dragSetData in a single pass.
				listener.dragStart(drag);
				listener.dragSetData(drag);
			}
			assertTrue(drag.doit);
			fClipboard.setContents(new Object[] { drag.data }, new Transfer[] { sourceTransfer });

			// onto the other document's step
			org.eclipse.swt.graphics.Rectangle row = targetTree.getItem(0).getBounds();
			// The drop point lies 5 px right of and 1 px below the top-left of the target's first
			// row, given in display coordinates as dndEvent expects.
			Point location = targetTree.toDisplay(row.x + 5, row.y + 1);
			DropTargetEvent drop = dndEvent(DropTargetEvent.class, targetTree, location.x, location.y, DND.DROP_MOVE, type);
			// SWT would fill in the row under the pointer; here it is set directly.
			drop.item = targetTree.getItem(0);
			drop.data = fClipboard.getContents(targetTransfer);
			for (DropTargetListener listener : target.getDropListeners()) {
				listener.dragEnter(drop);
				listener.dragOver(drop);
				listener.drop(drop);
			}
			ProgramFixture.flush();

			// The source keeps its step even though a move was requested, so a drop into another
			// document copies.
			assertEquals(1, fDocument.getSteps().size());
			assertEquals(2, other.getSteps().size());
			// The copy may land before or after the existing step, so it is found by its label.
			ScriptElement copy = "Arrival".equals(other.getSteps().get(0).getValue(9, "")) ? other.getSteps().get(0)
					: other.getSteps().get(1);
			assertEquals("Arrival", copy.getValue(9, ""));
			assertSame(other, copy.getRootElement());
		} finally {
			ProgramFixture.close(otherWindow);
		}
	}

	@Test
	public void elementTransferCarriesSeveralElementsWithNewIDs() {
		ScriptElement step = fDocument.getSteps().get(0);
		ScriptElement scene = step.getChildren().get(0);
		// One transfer carries an array of two elements: the step and its first child.
		fClipboard.setContents(new Object[] { new ScriptElement[] { step, scene } },
				new Transfer[] { new ScriptElementTransfer(fDocument) });

		// into the document they come from: elements with IDs of their own
		ScriptElement[] copies = (ScriptElement[]) fClipboard.getContents(new ScriptElementTransfer(fDocument));
		assertEquals(2, copies.length);
		assertEquals(step.getTypeLabel(), copies[0].getTypeLabel());
		assertEquals(scene.getTypeLabel(), copies[1].getTypeLabel());
		assertNotEquals(step.getID(), copies[0].getID());
		assertNotEquals(scene.getID(), copies[1].getID());
		assertNull(fDocument.findElement(copies[0].getID()));

		// where the IDs may stay, they stay
		ScriptElement[] same = (ScriptElement[]) fClipboard.getContents(new ScriptElementTransfer(fDocument, false));
		assertEquals(step.getID(), same[0].getID());
		assertEquals(scene.getID(), same[1].getID());

		// one element comes back as one element
		fClipboard.setContents(new Object[] { scene }, new Transfer[] { new ScriptElementTransfer(fDocument) });
		ScriptElement single = (ScriptElement) fClipboard.getContents(new ScriptElementTransfer(fDocument));
		assertEquals(scene.getTypeLabel(), single.getTypeLabel());
		// Reading copies leaves the original element in the document.
		assertSame(scene, fDocument.findElement(scene.getID()));
	}

	@Test
	public void pasteInTheOutlineIsOfferedOnlyForElements() {
		Tree tree = ProgramFixture.find(ProgramFixture.panel(fWindow, OutlinePanel.class), Tree.class);
		focus(tree);
		tree.setSelection(tree.getItem(0));
		// Only plain text is on the clipboard.
		fClipboard.setContents(new Object[] { "plain text" }, new Transfer[] { TextTransfer.getInstance() });
		fWindow.getEditActions().updateActions();
		// Paste stays disabled for plain text, and running it anyway adds no step.
		assertFalse(fWindow.getEditActions().getPasteAction().isEnabled());
		fWindow.getEditActions().getPasteAction().run();
		assertEquals(1, fDocument.getSteps().size());
	}

	/**
	 * Returns the first transfer of the class, or fails the test with the class name if there is
	 * none.
	 */
	private static <T extends Transfer> T transferOf(Transfer[] transfers, Class<T> type) {
		for (Transfer transfer : transfers) {
			if (type.isInstance(transfer)) {
				return type.cast(transfer);
			}
		}
		throw new AssertionError(type.getName());
	}

	/** Drags over the text to just behind "world", as the pointer does before a drop there. */
	private DropTargetEvent dragOverBehindWorld(PagedText text, TransferData type) throws Exception {
		// Adding 5, the length of "world", gives the offset right after it: 6 + 5 = 11 in "Hello
		// world".
		int behindWorld = textEditor().getDocument().getText().indexOf("world") + 5;
		Point location = text.toDisplay(text.getLocationAtOffset(behindWorld));
		// The point is 2 px below the character's top so it falls inside the line. DROP_DEFAULT
		// leaves the listeners to choose between move and copy.
		DropTargetEvent drop = dndEvent(DropTargetEvent.class, text, location.x, location.y + 2, DND.DROP_DEFAULT, type);
		for (DropTargetListener listener : ((DropTarget) text.getData(DND.DROP_TARGET_KEY)).getDropListeners()) {
			listener.dragEnter(drop);
			listener.dragOver(drop);
		}
		return drop;
	}

	/**
	 * A drag or drop event as SWT hands it to the listeners (SWT builds it from an event class of
	 * its own); x and y are display coordinates.
	 */
	public static <E> E dndEvent(Class<E> eventType, Widget widget, int x, int y, int detail, TransferData type)
			throws Exception {
		// DNDEvent is not public API and its constructor is not accessible, so both are reached by
		// reflection.
		Class<?> eventClass = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> constructor = eventClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		event.widget = widget;
		event.display = widget.getDisplay();
		event.x = x;
		event.y = y;
		event.detail = detail;
		event.doit = true;
		setField(eventClass, event, "dataType", type);
		setField(eventClass, event, "dataTypes", type == null ? new TransferData[0] : new TransferData[] { type });
		// Both move and copy are allowed, so the listeners' choice of operation is what the tests
		// see.
		setField(eventClass, event, "operations", DND.DROP_MOVE | DND.DROP_COPY);
		// The public event classes are built from a DNDEvent through a constructor that takes one,
		// which copies its fields over.
		return eventType.getConstructor(eventClass).newInstance(event);
	}

	private static void setField(Class<?> type, Object object, String name, Object value) throws Exception {
		// getDeclaredField looks only in the given class, so the field must be declared there and
		// not in a superclass.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}
}
