/*
 * Checks that changes made through the model land in the document's EditManager and can be undone
 * and redone. The cases are a single value change, a scene insert grouped as one action, a
 * compound edit and its cancellation, undo texts for a storyline whose name holds a dollar sign,
 * and two edits of a station summary. Each test starts from a new movie document marked as set up,
 * whose history the first test asserts is empty.
 */
package com.obrivik.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Plot;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.Station;
import com.obrivik.model.structure.StructureTemplates;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;
import com.obrivik.undo.UndoableEditEvent;

/**
 * J17: changes recorded by the document undo and redo through its EditManager.
 */
public class EditManagerUndoTest {

	private ScriptDocument fDoc;
	private EditManager fEditManager;
	private ScriptElement fStep;

	@Before
	public void setUp() {
		fDoc = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		fDoc.setupFinished();
		fEditManager = fDoc.getEditManager();
		// The first step of the document; the tests edit its value 0 and its child scenes.
		fStep = fDoc.getSteps().get(0);
	}

	@Test
	public void propertyChangeUndoesAndRedoes() {
		// Marking the document saved first lets the test see undo bring back the saved state, not
		// just the value.
		fDoc.setSaved(true);
		assertFalse(fEditManager.canUndo());

		fStep.setValue(this, 0, "Opening");
		assertEquals("Opening", fStep.getValue(0, ""));
		assertTrue(fEditManager.canUndo());
		assertFalse(fDoc.isSaved());

		// Undoing back to the saved point marks the document saved again.
		fEditManager.undo();
		assertEquals("", fStep.getValue(0, ""));
		assertTrue(fDoc.isSaved());
		assertTrue(fEditManager.canRedo());

		fEditManager.redo();
		assertEquals("Opening", fStep.getValue(0, ""));
		// After redo the position is at the end of the history, so nothing more can be redone.
		assertFalse(fEditManager.canRedo());
	}

	@Test
	public void elementInsertUndoesAndRedoes() {
		ScriptElement firstScene = fStep.getChildren().get(0);
		// As the insert actions do: one compound edit named after the action.
		fDoc.startCompoundEdit();
		ScriptElement newScene = new ElementManager(fDoc).insertScene(firstScene, null, fDoc.getMainPlot(),
				new GlobalSelectionProvider(), false);
		fDoc.endCompoundEdit("Insert scene");

		assertTrue(newScene instanceof Scene);
		assertEquals(2, fStep.getChildren().size());
		// The new scene goes after firstScene, at index 1 of two children.
		assertSame(newScene, fStep.getChildren().get(1));

		// One undo removes the whole insert because it was recorded as one compound edit.
		fEditManager.undo();
		assertEquals(1, fStep.getChildren().size());
		assertSame(firstScene, fStep.getChildren().get(0));

		fEditManager.redo();
		assertEquals(2, fStep.getChildren().size());
		assertSame(newScene, fStep.getChildren().get(1));
	}

	@Test
	public void compoundEditIsOneStepAndCancelTakesItBack() {
		fDoc.startCompoundEdit();
		fStep.setValue(this, 0, "A");
		fStep.setValue(this, 0, "B");
		fDoc.endCompoundEdit("rename");
		// Both value changes form one step, so one undo goes past "A" back to the empty value and
		// leaves nothing more to undo.
		fEditManager.undo();
		assertEquals("", fStep.getValue(0, ""));
		assertFalse(fEditManager.canUndo());

		fEditManager.redo();
		fDoc.startCompoundEdit();
		fStep.setValue(this, 0, "C");
		// Cancelling takes back "C" from the open compound edit, leaving the "B" restored by the
		// redo above.
		fEditManager.cancelCompoundEdit();
		assertEquals("B", fStep.getValue(0, ""));
		assertFalse(fEditManager.isInCompoundEdit());
	}

	@Test
	public void storylineNamedWithDollarSignNamesItsUndoSteps() {
		Plot plot = ScriptElementFactory.createPlot(null, fDoc, true);
		// The name contains "$1"; the assertions below require it to appear literally in both undo
		// texts.
		plot.setName("Plan $1");
		AddPlotAction.addPlot(this, plot, fDoc, null);
		ScriptElement scene = fStep.getChildren().get(0);
		PlotAssigner.includePlot(this, scene, plot.getID(), false);

		// as "Remove from storyline" in an element's menu does
		PlotAssigner.removePlotOrDeleteElement(this, fDoc, scene, plot, null);
		assertFalse(fEditManager.isInCompoundEdit());
		// The removal is recorded outside any open compound edit and is named after the storyline.
		assertEquals("Undo Remove from Plan $1", fEditManager.getUndoPresentationName());

		// as "Delete storyline" does
		fDoc.startCompoundEdit();
		fDoc.notifyUndoableEditHappened(plot, new UndoableEditEvent(this, new DeletePlotEdit(plot, null)));
		// The compound edit is closed without a name, yet its undo text names the deletion and the
		// storyline.
		fDoc.endCompoundEdit();
		assertEquals("Undo Delete storyline Plan $1", fEditManager.getUndoPresentationName());
	}

	/** Undo of a second edit of a station's stage summary gives back the first edit. */
	@Test
	public void stationSummaryUndoGivesBackEarlierEdit() {
		ScriptElement station = null;
		for (ScriptElement child : fDoc.getChildren()) {
			if (child instanceof Station) {
				station = child;
				break;
			}
		}
		// Both edits below write to the field with this ID.
		int summaryID = StructureTemplates.findSummaryTemplates(4, 0).getSummaryInfo().getID();
		station.setValue(this, summaryID, "Meets the mentor");
		station.setValue(this, summaryID, "Refuses the call");

		// The two edits stay separate steps: one undo gives back the first text, not the empty
		// value.
		fEditManager.undo();
		assertEquals("Meets the mentor", station.getValue(summaryID, ""));
	}
}
