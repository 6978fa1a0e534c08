/*
 * Tests tracked changes in the text panel fixture. Before each test the word Rain is typed with
 * tracking still off, and tracking is then switched on, so every test starts from plain text with
 * no changes. Each test makes one edit and reads the change count and change type from the change
 * manager. It then accepts or rejects all changes and checks the frame text.
 */
package com.obrivik.ui.swt.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.ui.swt.mainpanels.text.TextPanelFixture;

import org.eclipse.jface.action.IAction;
import org.junit.Before;
import org.junit.Test;

/**
 * J24: with changes tracked in the text panel, typed and deleted text shows as a change until it is
 * accepted or rejected.
 */
public class ChangeTrackingTest extends TextPanelFixture {

	private ChangeManager fChanges;

	@Before
	public void trackAndShowChanges() {
		// Rain is typed before tracking is on, so it is base text and not a change, and the caret
		// stays at its end for the tests.
		clickAtEnd();
		type("Rain");
		fChanges = generator().getChangeManager();
		IAction track = fChanges.getTrackAndShowChangesAction();
		// The check mark is set before run, so the action runs in its checked state.
		track.setChecked(true);
		track.run();
		// Gives the panel 200 ms to process the switch before a test types.
		waitAndFlush(200);
	}

	@Test
	public void insertionIsAChangeUntilAcceptedOrRejected() {
		type(" falls");
		waitAndFlush(200);
		// All six characters of the typing count as a single change.
		assertEquals(1, fChanges.getChangeCount());
		assertTrue(fChanges.getChangeAt(0).isType(TextChangeInfo.Type.INSERT));

		fChanges.getAcceptAllChangesAction().run();
		waitAndFlush(200);
		assertEquals(0, fChanges.getChangeCount());
		// Accepting keeps the inserted text as ordinary text.
		assertTrue(frameText().getText().contains("Rain falls"));

		type(" hard");
		waitAndFlush(200);
		assertEquals(1, fChanges.getChangeCount());
		// The second insertion is rejected, so the text goes back to what was accepted before it.
		fChanges.getRejectAllChangesAction().run();
		waitAndFlush(200);
		assertEquals(0, fChanges.getChangeCount());
		String text = frameText().getText();
		assertTrue(text, text.contains("Rain falls"));
		assertFalse(text, text.contains("hard"));
	}

	/** A tracked deletion is a change too: rejecting it brings the text back, accepting removes it. */
	@Test
	public void deletionIsAChangeUntilAcceptedOrRejected() {
		// A backspace at the end of Rain removes the n, and that removal is tracked as a change.
		type("\b");
		waitAndFlush(200);
		assertEquals(1, fChanges.getChangeCount());
		assertTrue(fChanges.getChangeAt(0).isType(TextChangeInfo.Type.REMOVE));

		fChanges.getRejectAllChangesAction().run();
		waitAndFlush(200);
		assertEquals(0, fChanges.getChangeCount());
		assertTrue(frameText().getText().contains("Rain"));

		// The caret is put back at the end so that the second backspace again removes the last
		// letter.
		clickAtEnd();
		type("\b");
		waitAndFlush(200);
		fChanges.getAcceptAllChangesAction().run();
		waitAndFlush(200);
		assertEquals(0, fChanges.getChangeCount());
		String text = frameText().getText();
		// After accepting, the n is gone for good.
		assertTrue(text, text.contains("Rai") && !text.contains("Rain"));
	}
}
