/*
 * Checks the annotations panel on a fresh movie document: typed keys must land in the annotations
 * property of the first frame, undo must step back a word at a time, and the gear menu's
 * save-as-template and clear-all actions must keep the template and the element's annotation
 * apart. Each test builds its own document and outlines window and closes the window in finally
 * after marking the document saved. Keys reach the panel as synthetic KeyDown events sent to the
 * first visible, editable StyledText. ElementPanelsTest supplies the program start, the event
 * flushing and the reflective field reads.
 */
package com.obrivik.ui.swt.mainpanels.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPanelsTest;

import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.BeforeClass;
import org.junit.Test;

/** J26: the annotations panel edits the annotation of the active element. */
public class AnnotationsPanelTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// Shares the program start of ElementPanelsTest, so these tests run in the same prepared
		// program.
		ElementPanelsTest.startProgram();
	}

	/**
	 * Depth-first search for the first StyledText that is both visible and editable; hidden or
	 * read-only texts are skipped, and null is returned when there is none.
	 */
	private static StyledText findEditableText(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof StyledText && child.isVisible() && ((StyledText) child).getEditable()) {
				return (StyledText) child;
			}
			if (child instanceof Composite) {
				StyledText text = findEditableText((Composite) child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/**
	 * Each char becomes one KeyDown event that uses the char as its key code too; no KeyUp is
	 * sent.
	 */
	private static void type(StyledText text, String keys) {
		for (char c : keys.toCharArray()) {
			Event key = new Event();
			key.character = c;
			key.keyCode = c;
			text.notifyListeners(SWT.KeyDown, key);
		}
	}

	/**
	 * Finds the gear menu action whose text equals the given localised label and fails with an
	 * AssertionError naming the label when none matches; only ActionContributionItem entries are
	 * looked at, so other menu items are passed over.
	 */
	private static Action gearAction(AnnotationsPanel panel, String text) throws Exception {
		for (IContributionItem item : ((MenuManager) ElementPanelsTest.field(panel, "fGearMenuManager")).getItems()) {
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
				return (Action) ((ActionContributionItem) item).getAction();
			}
		}
		throw new AssertionError(text);
	}

	@Test
	public void typedAnnotationBelongsToTheActiveElement() {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		MainWindow window = (MainWindow) ObriVik.createMainWindow(document, ContentType.OUTLINES);
		try {
			AnnotationsPanel panel = (AnnotationsPanel) window.forcePanelOpen(PanelID.ANNOTATIONS).getMainPanel();
			// Lets the panel build its controls before they are searched.
			ElementPanelsTest.flushEvents();
			StyledText text = findEditableText(panel);
			assertNotNull(text);
			text.setFocus();
			type(text, "Meet at dawn");
			ElementPanelsTest.flushEvents();

			// The typed text is expected in the first frame of the first scene of the first step.
			ScriptElement frame = document.getSteps().get(0).getChildren().get(0).getChildren().get(0);
			TextProperty annotations = (TextProperty) frame.findProperty(PropertyIDs.ANNOTATIONS);
			assertEquals("Meet at dawn", annotations.getValue().getText().trim());

			// One undo removes only the last word, dawn, and leaves Meet at.
			document.getEditManager().undo();
			ElementPanelsTest.flushEvents();
			// typing is undone word by word
			assertEquals("Meet at", annotations.getValue().getText().trim());
		} finally {
			document.setSaved();
			window.getShell().close();
			ElementPanelsTest.flushEvents();
		}
	}

	@Test
	public void emptyAnnotationShowsTheTemplateUntilTyping() throws Exception {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		MainWindow window = (MainWindow) ObriVik.createMainWindow(document, ContentType.OUTLINES);
		try {
			AnnotationsPanel panel = (AnnotationsPanel) window.forcePanelOpen(PanelID.ANNOTATIONS).getMainPanel();
			ElementPanelsTest.flushEvents();
			StyledText text = findEditableText(panel);
			text.setFocus();
			type(text, "Goal");
			ElementPanelsTest.flushEvents();
			ScriptElement frame = document.getSteps().get(0).getChildren().get(0).getChildren().get(0);
			TextProperty annotations = (TextProperty) frame.findProperty(PropertyIDs.ANNOTATIONS);
			TextProperty template = (TextProperty) document.findProperty(PropertyIDs.ANNOTATIONS_TEMPLATE);

			// Stores the panel's current text, Goal, as the document's annotations template.
			gearAction(panel, panel.getI18n().format(Messages.ANNOTATIONS_PANEL_SAVE_AS_TEMPLATE)).run();
			assertEquals("Goal", template.getValue().getText().trim());

			// Clear all empties the element's annotation, while the panel goes on showing the
			// template text.
			gearAction(panel, panel.getI18n().format(Messages.ANNOTATIONS_PANEL_CLEAR_ALL)).run();
			ElementPanelsTest.flushEvents();
			assertEquals("", annotations.getValue().getText().trim());
			assertEquals("Goal", text.getText().trim());

			// typing into the shown template starts the element's own annotation from it
			text.setSelection(text.getCharCount());
			// The caret is moved after the template's last char first, so the ! lands at the end.
			type(text, "!");
			ElementPanelsTest.flushEvents();
			// The element now holds Goal!, and the template keeps Goal.
			assertEquals("Goal!", annotations.getValue().getText().trim());
			assertEquals("Goal", template.getValue().getText().trim());
		} finally {
			document.setSaved();
			window.getShell().close();
			ElementPanelsTest.flushEvents();
		}
	}
}
