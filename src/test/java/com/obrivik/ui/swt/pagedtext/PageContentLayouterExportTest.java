/*
 * Lays out a new movie's script text with the layouter from CompoundDocumentCreator and walks its
 * pages with a Collector. The Collector records each page's index, its glyph characters and every
 * glyph's font size. Class setup finds the platform's fonts, registers them with a FontManager and
 * installs one resolver in TextLayout and TextEngineRenderer. The resolver is cleared again after
 * the class. The tests check the page count, page order and inclusive page ranges, the refusal of
 * a range past the end, and the sizes of small capitals. Each test disposes its layouter in a
 * finally block.
 */
package com.obrivik.ui.swt.pagedtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.exporters.TextDocumentLayouter;
import com.obrivik.font.FontDiscoveryFinishedEvent;
import com.obrivik.font.FontDiscoveryListener;
import com.obrivik.font.FontDiscoveryProgressEvent;
import com.obrivik.font.FontFinder;
import com.obrivik.font.FontFoundEvent;
import com.obrivik.font.FontManager;
import com.obrivik.font.FontManagerFontResolver;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.TextProperty;
import com.obrivik.platform.Platform;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.ImageSource;
import com.obrivik.textengine.TextEngine;
import com.obrivik.textengine.TextEngineRenderer;
import com.obrivik.textengine.TextLayout;
import com.obrivik.textengine.TextStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J9/J15: the PDF export and printing lay the script text out on pages with the document's page
 * model and walk them glyph by glyph (PageContentLayouter.iteratePages).
 */
public class PageContentLayouterExportTest {

	/**
	 * Holds the font cache for this class only and is removed after the class.
	 */
	@ClassRule
	public static TemporaryFolder sFolder = new TemporaryFolder();

	/** Registers the platform's fonts with the text engine, as ObriVik.initFontManager does. */
	@BeforeClass
	public static void initFonts() throws Exception {
		TextEngine.createFontAccessor();
		final FontManager fontManager = new FontManager("en", "DejaVu Sans");
		// Scans the platform's font directories with a cache in the temporary folder. Each family
		// found is registered with the manager, and progress and finish events are ignored.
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
		// The same resolver goes to layout and renderer, so text is measured and drawn with the
		// same fonts.
		TextLayout.setFontResolver(resolver);
		TextEngineRenderer.setFontResolver(resolver);
	}

	@AfterClass
	public static void resetFonts() {
		// The resolvers are static, so they are reset here to keep this class's fonts away from
		// later tests.
		TextLayout.setFontResolver(null);
		TextEngineRenderer.setFontResolver(null);
	}

	/** Collects the glyphs of each page. */
	private static class Collector implements PageContentIterator {
		/**
		 * One builder per startPage. fPageIndices runs parallel to it.
		 */
		final List<StringBuilder> fPages = new ArrayList<StringBuilder>();
		final List<Integer> fPageIndices = new ArrayList<Integer>();
		/**
		 * One entry per glyph across all pages, in drawing order. So an index into text() is also
		 * an index here.
		 */
		final List<Double> fFontSizes = new ArrayList<Double>();
		/**
		 * True between startPage and endPage, and used to catch nesting and glyphs outside a page.
		 */
		boolean fOpen;

		public void startPage(int pageIndex) {
			assertTrue("pages do not nest", !fOpen);
			fOpen = true;
			fPageIndices.add(pageIndex);
			fPages.add(new StringBuilder());
		}

		public void endPage() {
			fOpen = false;
		}

		public void drawGlyph(double x, double y, double width, double lineHeight, double baseline, double ascent,
				double descent, double fontSize, char ch, TextStyle style) {
			assertTrue(fOpen);
			fPages.get(fPages.size() - 1).append(ch);
			fFontSizes.add(fontSize);
		}

		/**
		 * Images are ignored, as only text and sizes are checked.
		 */
		public void drawImage(ImageSource image, double x, double y, double width, double height) {
		}

		String text() {
			StringBuilder all = new StringBuilder();
			for (StringBuilder page : fPages) {
				all.append(page);
			}
			return all.toString();
		}
	}

	@Test
	public void scriptTextIsLaidOutOnPagesForExport() {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		ScriptElement frame = document.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		// Property 1 holds the frame's script text, as in the text panel fixture.
		Document frameText = ((TextProperty) frame.findProperty(1)).getValue();
		StringBuilder text = new StringBuilder();
		// Yields 120 numbered lines plus "The end.", 121 lines in all.
		for (int i = 0; i < 120; i++) {
			text.append("Line ").append(i).append(" of the frame text.\n");
		}
		text.append("The end.");
		frameText.append(text.toString());

		// Makes sure an SWT display exists before the layouter is created.
		Display.getDefault();
		TextDocumentLayouter layouter = new CompoundDocumentCreator().createTextDocumentLayouter(document,
				ExportLevel.SCRIPT, new ExportOptions(document.getMainPlot()));
		try {
			int pages = layouter.countPages();
			// 121 lines of a script do not fit on one page
			assertTrue(pages > 1);

			Collector all = new Collector();
			layouter.iteratePages(all);
			// Iterating without a range visits every page exactly once, with indices 0 to pages -
			// 1 in order, and none empty.
			assertEquals(pages, all.fPages.size());
			for (int i = 0; i < pages; i++) {
				assertEquals(i, (int) all.fPageIndices.get(i));
				assertTrue(all.fPages.get(i).length() > 0);
			}
			// every line of the frame is on a page, in order (line breaks are not glyphs; pages
			// add their header)
			String laidOut = all.text();
			int from = 0;
			for (int i = 0; i < 120; i++) {
				int at = laidOut.indexOf("Line " + i + " of the frame text.", from);
				assertTrue("line " + i, at >= from);
				from = at + 1;
			}
			assertTrue(laidOut.indexOf("The end.", from) > 0);
			// a page range visits only those pages
			Collector last = new Collector();
			// The range is inclusive at both ends, so (pages - 1, pages - 1) gives just the last
			// page.
			layouter.iteratePages(pages - 1, pages - 1, last);
			assertEquals(1, last.fPages.size());
			assertTrue(last.text().contains("The end."));
		} finally {
			layouter.dispose();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void pageRangeOutsideTheLayoutIsRefused() {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		Display.getDefault();
		TextDocumentLayouter layouter = new CompoundDocumentCreator().createTextDocumentLayouter(document,
				ExportLevel.SCRIPT, new ExportOptions(document.getMainPlot()));
		try {
			// countPages is one past the last page index, so an inclusive end of countPages must
			// be refused with IllegalArgumentException.
			layouter.iteratePages(0, layouter.countPages(), new Collector());
		} finally {
			layouter.dispose();
		}
	}

	/** Small caps are exported as the layout sized them: upper-case letters at 0.8 of the size. */
	@Test
	public void smallCapsAreExportedAsSmallCapitals() {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		ScriptElement frame = document.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		Document frameText = ((TextProperty) frame.findProperty(1)).getValue();
		frameText.append("Small caps.");
		int start = frameText.getText().indexOf("caps");
		// Copies the style of the first run over "caps" and sets SMALL_CAPS on it for those 4
		// characters.
		CharacterStyle style = frameText.getCharacterStylesNoCopy(start, 4).iterator().next().getStyle();
		frameText.setCharacterStyles(start, new MutableCharacterStyleRunList(
				new CharacterStyle(style, style.getStyleData().setCapsStyle(CapsStyle.SMALL_CAPS)), 4));

		Display.getDefault();
		TextDocumentLayouter layouter = new CompoundDocumentCreator().createTextDocumentLayouter(document,
				ExportLevel.SCRIPT, new ExportOptions(document.getMainPlot()));
		try {
			Collector all = new Collector();
			layouter.iteratePages(all);
			// The glyph characters come out upper-case, so the text reads "Small CAPS.".
			int at = all.text().indexOf("Small CAPS.");
			assertTrue(at >= 0);
			// 'm' (at + 1) gives the normal size, and 'S' must match it. "Small " is 6 characters,
			// so at + 6 to at + 9 are C, A, P and S. For a 12 pt size each must be 9.6.
			double size = all.fFontSizes.get(at + 1);
			assertEquals(size, all.fFontSizes.get(at), 1e-9);
			for (int i = at + 6; i < at + 10; i++) {
				assertEquals(size * 0.8, all.fFontSizes.get(i), 1e-9);
			}
		} finally {
			layouter.dispose();
		}
	}
}
