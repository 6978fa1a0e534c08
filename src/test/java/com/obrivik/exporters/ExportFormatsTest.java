/*
 * Builds a small movie script in memory, exports it through the same exporter factory the menus
 * use, and reads each result back with that format's own library to check text, order, notes and
 * layout details. PDFBox, an RTF parser, POI, JAXB over Final Draft XML and plain zip reading for
 * EPUB do the reading back. createScript, export and textOf are public and static, so the import
 * tests reuse them to produce their input files. startUp runs once for the class before any test
 * and repeats the program's own initialisation. Every output goes into a per-test temporary
 * folder, so tests never share files.
 */
package com.obrivik.exporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.stream.XMLInputFactory;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrivik.edit.ElementManager;
import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.importers.finaldraftproxies.FinalDraftType;
import com.obrivik.importers.finaldraftproxies.ParagraphType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ParagraphSettingsPropertyInfos;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;
import com.rtfparserkit.converter.text.StringTextConverter;
import com.rtfparserkit.parser.RtfStreamSource;

/**
 * Export as PDF, RTF, DOC, DOCX, Final Draft, EPUB and Export text by level: each file is read
 * back with the format's own reader.
 */
public class ExportFormatsTest {

	/**
	 * Fixed texts the assertions search for in the exported output; the import tests search for
	 * the same constants, so changing one changes what both classes expect.
	 */
	public static final String kFirstAction = "John opens the door.";
	public static final String kSecondAction = "Mary waits outside.";
	public static final String kStepText = "They arrive at night.";

	/**
	 * JUnit hands each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * As the program starts: platform, messages, the display on this thread and the fonts.
	 */
	@BeforeClass
	public static void startUp() {
		// Same order as at program start; Display.getDefault creates the display on the calling
		// thread when none exists yet, so this thread becomes the SWT display thread for the whole
		// class.
		ObriVik.initPlatform();
		ObriVik.initI18n();
		ObriVik.initXmlObjectManager();
		ObriVik.initFontManager(Display.getDefault());
		ObriVik.ensureFontDiscoveryFinished();
	}

	/**
	 * A movie with one step holding two scenes; each frame has a heading and a line of action, the
	 * first one with a note.
	 */
	public static ScriptDocument createScript(I18n i18n) {
		// setupFinished is called on the new document before any edit is made to it.
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(i18n, null, DocumentType.MOVIE);
		doc.setupFinished();
		ScriptElement step = doc.getSteps().get(0);
		textOf(step).append(kStepText);

		// The cast relies on the new document's first step already holding a scene with a frame; a
		// second scene with one frame is then built, attached under the same step after the first,
		// and passed to ElementManager.assignPlot.
		Frame first = (Frame) step.getChildren().get(0).getChildren().get(0);
		Scene scene = ScriptElementFactory.createScene(null, doc, step);
		Frame second = ScriptElementFactory.createFrame(null, doc, scene);
		scene.getChildren().add(second);
		step.getChildren().add(scene);
		ElementManager.assignPlot(second, doc, doc);

		fillFrame(first, "INT. KITCHEN - DAY", kFirstAction);
		fillFrame(second, "EXT. GARDEN - NIGHT", kSecondAction);
		// The note is inserted at the current end of the first frame's text, after the action,
		// with a fixed author, text and time that the DOCX export and import tests look for.
		AnnotationTextObject note = new AnnotationTextObject(AnnotationTextObject.NOTE);
		note.setText("check this");
		note.setAuthor("tester");
		note.setModificationTime(1500000000000L);
		Document text = textOf(first);
		text.insert(text.getTextLength(), note);
		return doc;
	}

	/**
	 * Both values are appended, not replaced: the heading goes into property 278 and the action
	 * into the text that textOf returns.
	 */
	private static void fillFrame(Frame frame, String heading, String action) {
		((TextProperty) frame.findProperty(278)).getValue().append(heading);
		textOf(frame).append(action);
	}

	/**
	 * The text property with id 1 is where all action and step text in these tests is written and
	 * read.
	 */
	public static Document textOf(ScriptElement element) {
		return ((TextProperty) element.findProperty(1)).getValue();
	}

	/**
	 * Exports as File > Export as does: the factory picks the exporter by extension; a level is
	 * set for the text exporters as Export text does.
	 */
	public static File export(ScriptDocument doc, I18n i18n, File file, ExportLevel level) throws Exception {
		// The extension is taken with its dot, e.g. story_Expose.rtf gives .rtf; a name without a
		// dot makes substring(-1) throw.
		String name = file.getName();
		FileOutputStreamProvider out = new FileOutputStreamProvider(file);
		Exporter exporter = new ExporterFactory(new CompoundDocumentCreator(), i18n)
				.createExporterForExtension(name.substring(name.lastIndexOf('.')), out);
		exporter.setExportOptions(new ExportOptions(doc));
		// Only text exporters take a level, so passing a level for an extension whose exporter is
		// not a TextExporter fails with a ClassCastException.
		if (level != null)
			((TextExporter) exporter).setExportLevel(level);
		String error;
		try {
			// The stream provider is closed in the finally block even when exportDocument throws,
			// and the file length is checked only after that close.
			error = exporter.exportDocument(doc);
		} finally {
			out.close();
		}
		// A null return means success; any string is an error message and fails the test here.
		assertNull(error);
		assertTrue(file.length() > 0);
		return file;
	}

	/**
	 * JUnit builds one instance per test method, so each test gets its own US English I18n.
	 */
	private final I18n fI18n = new I18nManager(Locale.US, null).getDefaultI18n();

	private File export(String extension) throws Exception {
		return export(createScript(fI18n), fI18n, new File(fFolder.getRoot(), "story" + extension), null);
	}

	@Test
	public void pdfHoldsTheScript() throws Exception {
		File file = export(".pdf");
		// Every font on every page must carry +Courier Prime in its name; the plus follows the
		// subset tag PDF puts before an embedded subset font, so a standard font that is not
		// embedded fails.
		PDDocument pdf = PDDocument.load(file);
		try {
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text, text.contains(kFirstAction));
			// If the second action is missing, indexOf returns -1 and this order check fails as
			// well.
			assertTrue(text.indexOf(kFirstAction) < text.indexOf(kSecondAction));
			// the script's font is embedded: the bundled Courier Prime, not a built-in fallback
			for (Object page : pdf.getDocumentCatalog().getAllPages())
				for (PDFont font : ((PDPage) page).findResources().getFonts().values())
					assertTrue(font.getBaseFont(), font.getBaseFont().contains("+Courier Prime"));
		} finally {
			// The loaded document is closed even when an assertion fails.
			pdf.close();
		}
	}

	@Test
	public void pdfPutsTheSceneNumberOnTheHeadingsLine() throws Exception {
		PDDocument pdf = PDDocument.load(export(".pdf"));
		try {
			PDFTextStripper stripper = new PDFTextStripper();
			// Sorting by position emits text in visual line order, so the left scene number, the
			// heading and the right scene number come out on one line as the regex needs; (?s)
			// lets .* cross the other lines.
			stripper.setSortByPosition(true);
			String text = stripper.getText(pdf);
			// the heading paragraph reads "1<tab>INT. KITCHEN - DAY<tabs>1" on one line
			assertTrue(text, text.matches("(?s).*\\b1[ \\t]+INT\\. KITCHEN - DAY[ \\t]+1\\r?\\n.*"));
		} finally {
			pdf.close();
		}
	}

	@Test
	public void rtfAndDocHoldTheScript() throws Exception {
		// Word 97 export writes RTF content under the .doc name.
		for (String extension : new String[] { ".rtf", ".doc" }) {
			// Both extensions are checked with the same RTF reader.
			String text = rtfText(export(extension));
			assertTrue(extension + ": " + text, text.contains(kFirstAction));
			assertTrue(text.indexOf(kFirstAction) < text.indexOf(kSecondAction));
		}
	}

	@Test
	public void docxHoldsTheScriptAndTheNote() throws Exception {
		File file = export(".docx");
		try (InputStream in = new FileInputStream(file)) {
			// The extractor gives body text only; the note is checked through getComments, which
			// must hold exactly the one comment createScript added, with its author and text.
			XWPFDocument docx = new XWPFDocument(in);
			String text = new XWPFWordExtractor(docx).getText();
			assertTrue(text, text.contains(kFirstAction));
			assertTrue(text.indexOf(kFirstAction) < text.indexOf(kSecondAction));
			assertNotNull(docx.getComments());
			assertEquals(1, docx.getComments().length);
			assertEquals("tester", docx.getComments()[0].getAuthor());
			assertEquals("check this", docx.getComments()[0].getText());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void finalDraftHoldsHeadingsActionAndNarrator() throws Exception {
		File file = export(".fdx");
		FinalDraftType root;
		try (InputStream in = new FileInputStream(file)) {
			// The JAXB context is built from the package of the Final Draft proxy classes and fed
			// a StAX reader; the root comes back wrapped in a JAXBElement, hence the unchecked
			// cast.
			JAXBContext context = JAXBContext.newInstance(FinalDraftType.class.getPackage().getName());
			root = ((JAXBElement<FinalDraftType>) context.createUnmarshaller()
					.unmarshal(XMLInputFactory.newInstance().createXMLStreamReader(in))).getValue();
		}
		List<String> headings = new ArrayList<>();
		StringBuilder all = new StringBuilder();
		// A paragraph's text is the concatenation of its Text children, other child kinds ignored;
		// Scene Heading paragraphs are collected, and every paragraph is joined with newlines for
		// the order check.
		for (ParagraphType paragraph : root.getContent().getParagraphs()) {
			StringBuilder text = new StringBuilder();
			for (Object child : paragraph.getChildren())
				if (child instanceof ParagraphType.Text)
					text.append(((ParagraphType.Text) child).getValue());
			if ("Scene Heading".equals(paragraph.getType()))
				headings.add(text.toString());
			all.append(text).append('\n');
		}
		// One heading per frame; the cast must also carry a narrator entry with actor Man 1 and
		// two elements.
		assertEquals(2, headings.size());
		assertTrue(headings.toString(), headings.get(0).contains("KITCHEN"));
		assertTrue(all.toString(), all.indexOf(kFirstAction) < all.indexOf(kSecondAction));
		assertNotNull(root.getCast().getNarrator());
		assertEquals("Man 1", root.getCast().getNarrator().getActor());
		assertEquals(2, root.getCast().getNarrator().getElement().size());
	}

	@Test
	public void epubStartsWithStoredMimetype() throws Exception {
		File file = export(".epub");
		try (ZipFile zip = new ZipFile(file)) {
			List<String> names = new ArrayList<>();
			StringBuilder xhtml = new StringBuilder();
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				names.add(entry.getName());
				if (entry.getName().endsWith(".xhtml") || entry.getName().endsWith(".html"))
					xhtml.append(IOUtils.toString(zip.getInputStream(entry), StandardCharsets.UTF_8));
			}
			// EPUB requires the mimetype entry first, stored uncompressed and holding exactly
			// application/epub+zip, so readers can identify the file from its opening bytes.
			assertEquals("mimetype", names.get(0));
			ZipEntry mimetype = zip.getEntry("mimetype");
			assertEquals(ZipEntry.STORED, mimetype.getMethod());
			assertEquals("application/epub+zip", IOUtils.toString(zip.getInputStream(mimetype), StandardCharsets.US_ASCII));
			assertTrue(names.toString(), names.contains("META-INF/container.xml"));
			assertTrue(names.toString(), names.contains("OEBPS/content.opf"));
			// the container and the package close the archive, after the parts they list
			assertEquals(Arrays.asList("META-INF/container.xml", "OEBPS/content.opf"), names.subList(names.size() - 2, names.size()));
			// Text is searched across all xhtml and html entries joined, in archive order.
			assertTrue(xhtml.toString(), xhtml.indexOf(kFirstAction) >= 0);
			assertTrue(xhtml.indexOf(kFirstAction) < xhtml.indexOf(kSecondAction));
		}
	}

	@Test
	public void exportTextByLevelWritesOnlyThatLevel() throws Exception {
		// At EXPOSE level the RTF must carry the step text and not the frames' action, which shows
		// that only that level was written.
		File file = export(createScript(fI18n), fI18n, new File(fFolder.getRoot(), "story_Expose.rtf"), ExportLevel.EXPOSE);
		String text = rtfText(file);
		assertTrue(text, text.contains(kStepText));
		assertFalse(text, text.contains(kFirstAction));
	}

	@Test
	public void exportOfStepOutlinesHoldsTheShownTitlePage() throws Exception {
		// as the program does at start; the outline reads the enabled features
		ObriVik.initFeatureSet();
		// The title-page flag is switched on with this test as the change source, and property 210
		// of the document gets the line that must appear in the outline export.
		ScriptDocument doc = createScript(fI18n);
		doc.setValue(this, ScriptElementFactory.kShowTitlePageInExposePropertyInfo.getID(), true);
		((TextProperty) doc.findProperty(210)).getValue().append("A story by Jo");
		File file = export(doc, fI18n, new File(fFolder.getRoot(), "story_Outline.rtf"), ExportLevel.OUTLINES_STEPS);
		String text = rtfText(file);
		assertTrue(text, text.contains("A story by Jo"));
		assertTrue(text, text.contains(kStepText));
	}

	/**
	 * Converts the RTF to plain text; the stream is closed before the collected text is returned.
	 */
	private static String rtfText(File file) throws Exception {
		StringTextConverter converter = new StringTextConverter();
		try (InputStream in = new FileInputStream(file)) {
			converter.convert(new RtfStreamSource(in));
		}
		return converter.getText();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void finalDraftKeepsTheHeadingsCaseWithoutAllCaps() throws Exception {
		ScriptDocument doc = createScript(fI18n);
		// The first frame's heading is emptied and rewritten in mixed case; with All caps then
		// turned off for the primary heading settings of the current template, the exported Scene
		// Heading text must keep that exact case.
		Frame first = (Frame) doc.getSteps().get(0).getChildren().get(0).getChildren().get(0);
		Document heading = ((TextProperty) first.findProperty(278)).getValue();
		heading.remove(0, heading.getTextLength());
		heading.append("Int. Kitchen - Day");
		// as unticking All caps of the scene heading in the layout settings does
		doc.getScriptTextSettings().getCurrentTemplate().findParagraphSettings(ScriptTextSettings.kPrimaryHeadingSpec.name)
				.setValue(doc, ParagraphSettingsPropertyInfos.kFlagsAllCapsPropertyInfo.getID(), false);
		File file = export(doc, fI18n, new File(fFolder.getRoot(), "story.fdx"), null);
		FinalDraftType root;
		try (InputStream in = new FileInputStream(file)) {
			JAXBContext context = JAXBContext.newInstance(FinalDraftType.class.getPackage().getName());
			root = ((JAXBElement<FinalDraftType>) context.createUnmarshaller()
					.unmarshal(XMLInputFactory.newInstance().createXMLStreamReader(in))).getValue();
		}
		StringBuilder headings = new StringBuilder();
		for (ParagraphType paragraph : root.getContent().getParagraphs())
			if ("Scene Heading".equals(paragraph.getType()))
				for (Object child : paragraph.getChildren())
					if (child instanceof ParagraphType.Text)
						headings.append(((ParagraphType.Text) child).getValue());
		assertTrue(headings.toString(), headings.indexOf("Int. Kitchen - Day") >= 0);
	}

	@Test
	public void epubClosesTheBoldTextOfEachListItem() throws Exception {
		// two bold list items in the step text, exported at the expose level
		ScriptDocument doc = createScript(fI18n);
		// Copies of the styles at offset 0 keep the remaining formatting while bold and a dot
		// bullet are added; the leading newline ends the step's existing paragraph, so the two
		// items become separate bulleted paragraphs.
		Document text = textOf(doc.getSteps().get(0));
		CharacterStyle bold = new CharacterStyle(text.getCharacterStyle(0));
		bold.setBold(true);
		ParagraphStyle item = new ParagraphStyle(text.getParagraphStyleAtOffset(0));
		item.setBullet(new Bullet(Bullet.Style.DOT));
		text.append("\nFirst item\nSecond item", bold, item);
		File file = export(doc, fI18n, new File(fFolder.getRoot(), "list.epub"), ExportLevel.EXPOSE);
		StringBuilder xhtml = new StringBuilder();
		try (ZipFile zip = new ZipFile(file)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.getName().endsWith(".xhtml") || entry.getName().endsWith(".html"))
					xhtml.append(IOUtils.toString(zip.getInputStream(entry), StandardCharsets.UTF_8));
			}
		}
		// The expected string has each b element closed inside its own li with nothing between the
		// items, so any whitespace or markup placed between them fails this exact search.
		assertTrue(xhtml.toString(), xhtml.indexOf("<li><b>First item</b></li><li><b>Second item</b></li>") >= 0);
	}
}
