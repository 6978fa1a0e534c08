package com.obrivik.ui.swt.pagedtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrivik.textengine.FontFamilyInfo;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.ProgramFixture;
import com.obrivik.ui.swt.mainpanels.text.TextPanelFixture;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J21: typing into the script view of a document's main window changes the text of its frame.
 */
public class ScriptViewTypingTest extends TextPanelFixture {

	/**
	 * As ObriVik.main prepares the program before it opens a document window; the font manager
	 * keeps its listeners, so the script's font must be installed.
	 */
	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramFixture.start(ProgramFixture.Without.QUIET_FONT_MANAGER, ProgramFixture.Without.TEMPORARY_HOME, ProgramFixture.Without.FOCUS_MANAGER, ProgramFixture.Without.START_DIALOG);
		// without the script's font the program stops at a "font replaced" message box
		boolean scriptFont = false;
		for (FontFamilyInfo family : ObriVik.getFontManager().getFontFamilies()) {
			scriptFont |= family.getFamilyName().equals("Courier Prime");
		}
		assertTrue("font Courier Prime (Debian fonts-courier-prime) is installed", scriptFont);
	}

	@Test
	public void typingIntoTheScriptChangesTheFrameText() {
		String before = frameText().getText();

		// click at the end of the text: the caret goes to the frame, the only text part
		clickAtEnd();
		type("Rain");

		String after = frameText().getText();
		assertTrue(after, after.contains("Rain"));
		assertEquals(before.length() + 4, after.length());
		assertTrue(fText.getText(0, fText.getCharCount() - 1).contains("Rain"));
	}
}
