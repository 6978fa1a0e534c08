/*
 * Tests that a StyledText bound to a frame's annotation through a TextPropertyEditor keeps the
 * widget and the annotation Document in step. setUp builds a fresh movie document, takes a frame
 * nested under its first step and wires the editor to it. Keys are then sent as synthetic
 * SWT.KeyDown events through key and type. The tests read the annotation Document to check typed
 * text, bold formatting from the Ctrl+B binding, and the caret-not-moved reports for arrow keys
 * that cannot move the caret.
 */
package com.obrivik.ui.swt.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.custom.CaretNotMovedEvent;
import com.obrivik.ui.swt.custom.CaretNotMovedListener;
import com.obrivik.ui.swt.custom.StyledText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J22: a frame's annotation edited in its StyledText editor (a TextPropertyEditor, as the
 * element properties view builds it) changes the frame's annotation; the editor's keys act on it.
 */
public class AnnotationTextEditingTest {

	private Shell fShell;
	private StyledText fWidget;
	private Document fAnnotation;

	@Before
	public void setUp() {
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		doc.setupFinished();
		// The frame is reached by taking the first child twice below the first step, so the new
		// movie document must have at least one step with a nested child.
		ScriptElement frame = doc.getSteps().get(0).getChildren().get(0).getChildren().get(0);

		Display display = Display.getDefault();
		// as at the program's start; the editor's actions take their icons from it
		ObriVik.initPlatform();
		IconFactory.init(display);
		fShell = new Shell(display);
		fWidget = new StyledText(fShell, SWT.MULTI | SWT.WRAP);
		fWidget.setSize(400, 200);
		TextPropertyEditor editor = new TextPropertyEditor(fWidget,
				ScriptElementFactory.kAnnotationsPropertyInfo, doc.getDefaultTextSettings());
		// The editor is set up before it is bound to the frame, and the annotation is read from
		// the frame only after binding.
		editor.doCommonSetup(doc, display, false);
		editor.setPropertyContainer(frame);
		// The tests check this Document for the edits made in the widget.
		fAnnotation = ((TextProperty) frame.findProperty(ScriptElementFactory.kAnnotationsPropertyInfo.getID())).getValue();
	}

	@After
	public void tearDown() {
		fShell.dispose();
	}

	/**
	 * Delivers the event straight to the widget's listeners, so no real keyboard or focus is
	 * needed.
	 */
	private void key(int keyCode, char character, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = character;
		event.stateMask = stateMask;
		fWidget.notifyListeners(SWT.KeyDown, event);
	}

	/**
	 * Sends each character as its own key event, using the character as its key code with no
	 * modifiers; for example, "abc" gives three events.
	 */
	private void type(String text) {
		for (char c : text.toCharArray()) {
			key(c, c, 0);
		}
	}

	@Test
	public void typedTextBecomesTheFrameAnnotation() {
		type("Call Anna");

		assertEquals("Call Anna", fAnnotation.getText());
		assertEquals("Call Anna", fWidget.getText());
	}

	@Test
	public void ctrlBRunsTheBoldActionOnTheAnnotation() {
		type("Call Anna");
		// Offset 4 is just after "Call"; Shift+Home (MOD2) then extends the selection back to the
		// line start, covering offsets 0 to 4.
		fWidget.setCaretOffset(4);
		key(SWT.HOME, (char) 0, SWT.MOD2);

		// Ctrl+B arrives as key 'b' with control character 2 and MOD1 set.
		key('b', (char) 2, SWT.MOD1);

		// Offset 0 lies inside the selected "Call", and offset 6, the "n" of "Anna", lies outside
		// it.
		assertTrue(fAnnotation.getCharacterStyle(0).getFont().isBold());
		assertFalse(fAnnotation.getCharacterStyle(6).getFont().isBold());
		// the key binding only formats, it types nothing
		assertEquals("Call Anna", fAnnotation.getText());
	}

	@Test
	public void arrowKeyThatCannotMoveTheCaretIsReported() {
		// Final so that the anonymous listener can add to it.
		final List<CaretNotMovedEvent> events = new ArrayList<CaretNotMovedEvent>();
		fWidget.addCaretNotMovedListener(new CaretNotMovedListener() {
			@Override
			public void caretNotMoved(CaretNotMovedEvent event) {
				events.add(event);
			}
		});
		type("one");
		key(SWT.CR, '\r', 0);
		type("two");

		// From the second line, ARROW_UP can still move to the first line, so nothing is reported
		// yet.
		key(SWT.ARROW_UP, (char) 0, 0);
		assertTrue(events.isEmpty());

		// On the first line, ARROW_UP has nowhere to go and is reported; ARROW_RIGHT at the very
		// end of the text is reported too.
		key(SWT.ARROW_UP, (char) 0, 0);
		fWidget.setCaretOffset(fWidget.getCharCount());
		key(SWT.ARROW_RIGHT, (char) 0, 0);

		assertEquals(2, events.size());
		assertEquals(SWT.ARROW_UP, events.get(0).keyCode);
		assertEquals(SWT.ARROW_RIGHT, events.get(1).keyCode);
		// The refused ARROW_RIGHT reports the caret's x at the end of the text, where the caret
		// stayed.
		assertEquals(fWidget.getLocationAtOffset(fWidget.getCharCount()).x, events.get(1).anchorX);
	}
}
