/*
 * Tests the undo classes: the done and dead states of AbstractUndoableEdit, UndoManager stepping
 * over insignificant edits and dropping its redo tail, and CompoundEdit's reverse undo, end and
 * detachOnlyEdit. LoggingEdit writes each undo and redo into a list shared by a test, so the order
 * of calls can be asserted.
 */
package com.obrivik.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The undo contract the edit manager rests on.
 */
public class UndoManagerTest {

	/** Records its undo and redo calls in a shared log. */
	private static class LoggingEdit extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private final String fName;
		private final List<String> fLog;
		private final boolean fSignificant;

		LoggingEdit(String name, List<String> log, boolean significant) {
			super(null);
			fName = name;
			fLog = log;
			fSignificant = significant;
		}

		@Override
		public void undo() {
			// The base call runs first, so an undo it refuses throws before anything is logged.
			super.undo();
			fLog.add("undo " + fName);
		}

		@Override
		public void redo() {
			super.redo();
			fLog.add("redo " + fName);
		}

		@Override
		public boolean isSignificant() {
			return fSignificant;
		}
	}

	@Test
	public void editStartsDoneAndRefusesRepeatedOrDeadUndo() {
		// A new edit starts as done: it can be undone but not redone.
		AbstractUndoableEdit edit = new AbstractUndoableEdit(null);
		assertTrue(edit.canUndo());
		assertFalse(edit.canRedo());
		edit.undo();
		try {
			edit.undo();
			fail("second undo must be refused");
		} catch (CannotUndoException expected) {
		}
		// Redo is allowed again after one undo; die then turns off both directions.
		edit.redo();
		edit.die();
		assertFalse(edit.canUndo());
		assertFalse(edit.canRedo());
	}

	@Test
	public void undoRunsBackToLastSignificantEditAndAddDropsRedoTail() {
		List<String> log = new ArrayList<String>();
		UndoManager manager = new UndoManager(null);
		LoggingEdit a = new LoggingEdit("a", log, true);
		LoggingEdit b = new LoggingEdit("b", log, true);
		LoggingEdit c = new LoggingEdit("c", log, false);
		// c is not significant, so one undo goes through c back to b, and editToBeUndone names b.
		manager.addEdit(a);
		manager.addEdit(b);
		manager.addEdit(c);

		assertSame(b, manager.editToBeUndone());
		manager.undo();
		assertEquals(List.of("undo c", "undo b"), log);
		manager.redo();
		assertEquals(List.of("undo c", "undo b", "redo b"), log);
		// Only the insignificant c is ahead, which is not redone on its own.
		assertFalse(manager.canRedo());
		// b is undone again, leaving b and c as the redo tail that the next addEdit throws away.
		manager.undo();

		LoggingEdit d = new LoggingEdit("d", log, true);
		manager.addEdit(d);
		assertFalse(manager.canRedo());
		assertFalse(b.canRedo()); // dropped edits are dead
		assertSame(d, manager.editToBeUndone());

		// After discarding, there is nothing left to undo and editToBeUndone is null.
		manager.discardAllEdits();
		assertFalse(manager.canUndo());
		assertNull(manager.editToBeUndone());
	}

	@Test
	public void compoundEditUndoesInReverseAndEndedEmptyOneStillUndoes() {
		List<String> log = new ArrayList<String>();
		CompoundEdit compound = new CompoundEdit(null);
		compound.addEdit(new LoggingEdit("a", log, true));
		compound.addEdit(new LoggingEdit("b", log, true));
		// A compound that has not ended cannot be undone; after end it takes no more edits and
		// addEdit returns false.
		assertFalse(compound.canUndo());
		compound.end();
		assertFalse(compound.addEdit(new LoggingEdit("c", log, true)));
		compound.undo();
		compound.redo();
		assertEquals(List.of("undo b", "undo a", "redo a", "redo b"), log);

		CompoundEdit empty = new CompoundEdit(null);
		empty.end();
		// An ended compound with no edits still counts as undoable, and its undo throws nothing.
		assertTrue(empty.canUndo());
		empty.undo();
		assertNull(empty.detachOnlyEdit());
	}

	@Test
	public void detachOnlyEditTakesTheSingleEdit() {
		CompoundEdit compound = new CompoundEdit(null);
		UndoableEdit only = new AbstractUndoableEdit(null);
		compound.addEdit(only);
		compound.end();
		// The single edit is handed out once; a second call finds none and gives null.
		assertSame(only, compound.detachOnlyEdit());
		assertNull(compound.detachOnlyEdit());
	}
}
