package com.obrivik.ui.swt.pagedtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obrivik.font.FontDiscoveryFinishedEvent;
import com.obrivik.font.FontDiscoveryListener;
import com.obrivik.font.FontDiscoveryProgressEvent;
import com.obrivik.font.FontFinder;
import com.obrivik.font.FontFoundEvent;
import com.obrivik.font.FontManager;
import com.obrivik.font.FontManagerFontResolver;
import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.platform.Platform;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.textengine.TextEngine;
import com.obrivik.textengine.TextEngineRenderer;
import com.obrivik.textengine.TextLayout;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.PagedTextEditor;

import java.io.File;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J21: the paged text widget as a PagedTextEditor joins it to a document: keys and mouse edit and
 * select, verify listeners and action filters have their say, scrolling and zoom move the pages.
 */
public class PagedTextEditingTest {

	@ClassRule
	public static TemporaryFolder sFolder = new TemporaryFolder();

	private static ScriptDocument sScriptDocument;

	private Shell fShell;
	private Document fDocument;
	private PagedTextEditor fEditor;
	private PagedText fText;

	/** Registers the platform's fonts with the text engine, as ObriVik.initFontManager does. */
	@BeforeClass
	public static void initFonts() throws Exception {
		TextEngine.createFontAccessor();
		final FontManager fontManager = new FontManager("en", "DejaVu Sans");
		new FontFinder(new File(sFolder.getRoot(), "font-cache").getPath(), Platform.create().getFontDirectories(),
				new FontDiscoveryListener() {
					public void fontFound(FontFoundEvent event) {
						fontManager.registerFontFamily(event.getFontFamilyInfo());
					}

					public void fontDiscoveryProgress(FontDiscoveryProgressEvent event) {
					}

					public void fontDiscoveryFinished(FontDiscoveryFinishedEvent event) {
					}
				}).findFonts();
		FontManagerFontResolver resolver = new FontManagerFontResolver(fontManager);
		TextLayout.setFontResolver(resolver);
		TextEngineRenderer.setFontResolver(resolver);
		// as at the program's start; the editor's actions take their icons from it
		ObriVik.initPlatform();
		IconFactory.init(Display.getDefault());
		sScriptDocument = ScriptDocumentCreator.createNewDocument(new I18nManager(Locale.US, null).getDefaultI18n(), null,
				DocumentType.MOVIE);
		sScriptDocument.setupFinished();
	}

	@AfterClass
	public static void resetFonts() {
		TextLayout.setFontResolver(null);
		TextEngineRenderer.setFontResolver(null);
	}

	@Before
	public void open() {
		I18n i18n = sScriptDocument.getI18n();
		TextSettings settings = sScriptDocument.getScriptTextSettings();
		fDocument = new DefaultDocumentFactory(i18n).createDocument(settings.getDefaultParagraphStyle(),
				settings.getDefaultCharacterStyle());
		fShell = new Shell(Display.getDefault());
		fShell.setSize(800, 600);
		fEditor = new PagedTextEditor(i18n, fShell, fDocument, settings.getDefaultParagraphStyle(),
				settings.getDefaultCharacterStyle());
		fEditor.setPageModel(settings.createPageModel(true, true));
		fText = fEditor.getControl();
		fText.setBounds(0, 0, 780, 580);
	}

	@After
	public void close() {
		fEditor.dispose();
		fShell.dispose();
	}

	private void key(int keyCode, char character, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = character;
		event.stateMask = stateMask;
		event.doit = true;
		fText.notifyListeners(SWT.KeyDown, event);
	}

	private void type(String text) {
		for (char c : text.toCharArray()) {
			key(c, c, 0);
		}
	}

	@Test
	public void keysEditAndSelectTheDocument() {
		type("Hello world");
		key(SWT.CR, '\r', 0);
		type("Second");
		assertEquals("Hello world\nSecond", fDocument.getText());
		assertEquals(2, fText.getLineCount());
		assertEquals(18, fText.getCaretOffset());

		// backspace removes the character before the caret, delete the one behind it
		key(SWT.BS, '\b', 0);
		key(SWT.HOME, (char) 0, 0);
		key(SWT.DEL, (char) 0x7f, 0);
		assertEquals("Hello world\necon", fDocument.getText());
		assertEquals(12, fText.getCaretOffset());

		// shift+arrows select from the anchor, typing replaces the selection
		key(SWT.ARROW_UP, (char) 0, 0);
		assertEquals(0, fText.getCaretOffset());
		key(SWT.ARROW_RIGHT, (char) 0, SWT.MOD1);
		key(SWT.END, (char) 0, SWT.SHIFT);
		assertEquals(new Point(6, 11), fText.getSelection());
		type("there");
		assertEquals("Hello there\necon", fDocument.getText());
		assertEquals(0, fText.getSelectionCount());

		// select all, then a cursor key collapses the selection at its end
		key('a', (char) 1, SWT.MOD1);
		assertEquals(new Point(0, 16), fText.getSelection());
		key(SWT.ARROW_RIGHT, (char) 0, 0);
		assertEquals(16, fText.getCaretOffset());
		assertEquals(0, fText.getSelectionCount());
	}

	@Test
	public void verifyListenersAndActionFiltersDecide() {
		type("abc");
		// an SWT.Verify listener may change or refuse the edit
		Listener upper = new Listener() {
			public void handleEvent(Event event) {
				if ("x".equals(event.text)) {
					event.doit = false;
				}
				event.text = event.text.toUpperCase();
			}
		};
		fText.addListener(SWT.Verify, upper);
		type("dx");
		fText.removeListener(SWT.Verify, upper);
		assertEquals("abcD", fDocument.getText());

		// a key binding runs only if every filter agrees; the editor's filter turns Ctrl+B into bold
		key(SWT.HOME, (char) 0, SWT.SHIFT);
		assertEquals(4, fText.getSelectionCount());
		key('b', (char) 2, SWT.MOD1);
		assertTrue(fDocument.styleAtOffsetOrDefault(1).getFont().isBold());

		PagedTextActionInvocationFilter refuseSelectAll = new PagedTextActionInvocationFilter() {
			public boolean filterActionInvocation(PagedText pagedText, int action) {
				return action != ST.SELECT_ALL;
			}
		};
		fText.setSelection(2);
		fText.addActionInvocationFilter(refuseSelectAll);
		key('a', (char) 1, SWT.MOD1);
		assertEquals(0, fText.getSelectionCount());
		fText.removeActionInvocationFilter(refuseSelectAll);
		key('a', (char) 1, SWT.MOD1);
		assertEquals(4, fText.getSelectionCount());

		// a read-only widget moves the caret but does not edit
		fText.setEditable(false);
		type("zz");
		key(SWT.BS, '\b', 0);
		assertEquals("abcD", fDocument.getText());
	}

	@Test
	public void mouseScrollAndZoomFollowThePages() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			text.append("Paragraph ").append(i).append('\n');
		}
		fText.setText(text.toString());
		assertTrue(fText.countPages() > 1);

		// a click puts the caret at the offset under the mouse; shift+click selects up to it
		Point location = fText.getLocationAtOffset(13);
		Event down = new Event();
		down.button = 1;
		down.count = 1;
		down.x = location.x + 1;
		down.y = location.y + 2;
		fText.notifyListeners(SWT.MouseDown, down);
		fText.notifyListeners(SWT.MouseUp, down);
		assertEquals(13, fText.getCaretOffset());
		Point later = fText.getLocationAtOffset(30);
		down.x = later.x + 1;
		down.y = later.y + 2;
		down.stateMask = SWT.SHIFT;
		fText.notifyListeners(SWT.MouseDown, down);
		fText.notifyListeners(SWT.MouseUp, down);
		assertEquals(new Point(13, 30), fText.getSelection());

		// scrolling moves the text up and is kept within the pages
		fText.setTopPixel(0);
		int y = fText.getLocationAtOffset(0).y;
		fText.setTopPixel(100);
		assertEquals(100, fText.getTopPixel());
		assertEquals(y - 100, fText.getLocationAtOffset(0).y);
		fText.setTopPixel(-5);
		assertEquals(0, fText.getTopPixel());
		fText.setTopPixel(Integer.MAX_VALUE);
		int bottom = fText.getTopPixel();
		assertTrue(bottom > 0);
		Point end = fText.getLocationAtOffset(fText.getCharCount());
		assertTrue(end.y < fText.getClientArea().height);

		// ctrl+home moves the caret to the start and scrolls it into view
		key(SWT.HOME, (char) 0, SWT.MOD1);
		assertEquals(0, fText.getCaretOffset());
		int caretY = fText.getLocationAtOffset(0).y;
		assertTrue(caretY >= 0 && caretY < fText.getClientArea().height);
		assertTrue(fText.getTopPixel() < bottom);

		// zooming scales the distances on the page
		int lineStep = fText.getLocationAtOffset(fText.getOffsetAtLine(1)).y - fText.getLocationAtOffset(0).y;
		fText.setScale(2.0, 2.0);
		assertEquals(2.0, fText.getScaleY(), 0);
		int zoomedStep = fText.getLocationAtOffset(fText.getOffsetAtLine(1)).y - fText.getLocationAtOffset(0).y;
		assertEquals(2 * lineStep, zoomedStep, 2);

		// fit page width makes the page as wide as the widget allows, within the maximum
		fText.setResizeMode(PagedText.ResizeMode.FIT_PAGE_WIDTH);
		fText.setMaxScale(3);
		assertTrue(fText.getPageBounds(0).width <= fText.getClientArea().width);
		assertTrue(fText.getPageBounds(0).width > fText.getClientArea().width * 3 / 4);
		assertFalse(fText.getScaleX() == 2.0);
	}

	/** Zoom "fit page contents" scales the text body to the widget and scrolls it into view. */
	@Test
	public void fitPageContentsWidthShowsTheBody() {
		fText.setText("Some text on the page.");
		fText.setResizeMode(PagedText.ResizeMode.FIT_PAGE_CONTENTS_WIDTH);
		Rectangle inner = fText.getInnerPageBounds(0);
		assertTrue(inner.x >= 0);
		assertTrue(inner.x + inner.width <= fText.getClientArea().width);
	}

	/** The footnote mark under the mouse is found in any paragraph, as the footnote hover asks. */
	@Test
	public void footnoteIsFoundAtItsPointInALaterParagraph() {
		fText.setText("First\nSecond ");
		TextSettings settings = sScriptDocument.getScriptTextSettings();
		Footnote footnote = new Footnote(new DefaultDocumentFactory(sScriptDocument.getI18n()).createDocument(
				settings.getDefaultParagraphStyle(), settings.getDefaultCharacterStyle()));
		fDocument.insert(13, footnote);
		Rectangle mark = fText.getTextBounds(13, 14);
		assertSame(footnote, fText.getObjectAtPoint(mark.x + mark.width / 2, mark.y + mark.height / 2));
	}
}
