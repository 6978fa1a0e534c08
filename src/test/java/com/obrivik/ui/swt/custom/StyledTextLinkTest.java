package com.obrivik.ui.swt.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.stylefilters.ChainedCharacterStyleFilter;
import com.obrivik.ui.swt.text.stylefilters.LinkSubFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Links in the small text editors (annotations, footnotes, text properties): a click on a link
 * asks for it to be opened, a click elsewhere does not. Line spacing shows where no paragraph style
 * filter drops it (help and info panes).
 */
public class StyledTextLinkTest {

	private Shell fShell;
	private StyledText fWidget;
	private final List<String> fOpened = new ArrayList<String>();

	@Before
	public void setUp() {
		// as at the program's start; the editor's actions take their icons from it
		ObriVik.initPlatform();
		IconFactory.init(Display.getDefault());
		fShell = new Shell(Display.getDefault());
		fWidget = new StyledText(fShell, SWT.MULTI | SWT.WRAP);
		fWidget.setSize(500, 200);
		StyledTextEditor editor = new StyledTextEditor(new I18nManager(Locale.US, null).getDefaultI18n(), fWidget);
		ChainedCharacterStyleFilter filter = new ChainedCharacterStyleFilter();
		filter.addSubFilter(new LinkSubFilter());
		editor.setCharacterStyleFilter(filter);
		editor.getDocument().append("see www.example.org, then call");
		fWidget.addOpenLinkListener(new OpenLinkListener() {
			@Override
			public void openLink(OpenLinkEvent event) {
				fOpened.add(event.text);
			}
		});
	}

	@After
	public void tearDown() {
		fShell.dispose();
	}

	private void click(int offset) {
		Point location = fWidget.getLocationAtOffset(offset);
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			Event event = new Event();
			event.button = 1;
			event.count = 1;
			event.x = location.x + 2;
			event.y = location.y + 2;
			fWidget.notifyListeners(type, event);
		}
	}

	@Test
	public void clickOnLinkOpensTheWholeLink() {
		click("see www.exa".length());

		assertEquals(1, fOpened.size());
		assertEquals("www.example.org", fOpened.get(0));
	}

	@Test
	public void clickOutsideLinkOpensNothing() {
		click("see www.example.org, th".length());
		click(1);

		assertTrue(fOpened.isEmpty());
	}

	/** A sharp s, two letters in upper case, does not stretch the link over the comma behind it. */
	@Test
	public void linkWithSharpSEndsBeforeTheComma() {
		TextEditor editor = (TextEditor) fWidget.getData(TextEditor.class.getSimpleName());
		editor.getDocument().append("\nwww.straße.de, then call");
		click(fWidget.getText().indexOf("straße"));

		assertEquals(1, fOpened.size());
		assertEquals("www.straße.de", fOpened.get(0));
	}

	@Test
	public void lineSpacingMovesTheNextParagraphDown() {
		TextEditor editor = (TextEditor) fWidget.getData(TextEditor.class.getSimpleName());
		editor.getDocument().append("\nnext");
		int singleSpaced = fWidget.getLocationAtOffset(fWidget.getCharCount()).y;

		editor.selectAll();
		editor.getAction(TextEditor.ActionID.LINE_SPACING_15).run();

		// 1.5 lines: half a line more above the next paragraph
		assertTrue(fWidget.getLocationAtOffset(fWidget.getCharCount()).y >= singleSpaced + fWidget.getLineHeight() / 3);
	}
}
