/*
 * Produces input files in several formats, either by exporting the script ExportFormatsTest builds
 * or by writing the bytes directly, then opens them through the program's open or import path and
 * checks where the text lands. The directly written inputs are a hand-built Word 97 file, plain
 * text, RTF and generated PDFs. Most tests check only that the two known actions end up in two
 * frames in the right order, using frames and frameTexts, which walk steps, then scenes, then
 * frames. Other tests check character styles, notes, headers removed from PDF pages and
 * transitions. startUp delegates to ExportFormatsTest, so both classes share one initialisation.
 */
package com.obrivik.importers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hwpf.model.types.DOPAbstractType;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.LittleEndian;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obrivik.exporters.ExportFormatsTest;
import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.importers.smartimport.SmartImporter;
import com.obrivik.importers.utils.FileInputStreamProvider;
import com.obrivik.model.ContentType;
import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.ui.swt.ObriVik;

/**
 * Open or import FDX, DOCX, DOC, RTF, PDF and plain text: each file lands in the scenes and
 * frames (or, for a novel, the frames) its text belongs to.
 */
public class ImportFormatsTest {

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * Used only to build and export the script that several import tests start from.
	 */
	private final I18n fI18n = new I18nManager(java.util.Locale.US, null).getDefaultI18n();

	@BeforeClass
	public static void startUp() {
		// Reuses the export class's setup so fonts and the display exist before any file is
		// opened.
		ExportFormatsTest.startUp();
	}

	/** Opens a file as File > Open does for a non-native file: preferred importer, then the chain. */
	private static ScriptDocument open(File file) {
		// A missing document fails the test with the file's name as the message before the cast.
		ObriVik.OpenedDocumentInfo opened = ObriVik.openOrImportDocument(file.getAbsolutePath(), null);
		assertNotNull(file.getName(), opened.document);
		return (ScriptDocument) opened.document;
	}

	private File exported(String extension) throws Exception {
		// Every exported input starts from a freshly built script, so all import tests see the
		// same known content.
		return ExportFormatsTest.export(ExportFormatsTest.createScript(fI18n), fI18n,
				new File(fFolder.getRoot(), "story" + extension), null);
	}

	/** The frames in outline order: steps, their scenes, their frames. */
	private static List<ScriptElement> frames(ScriptDocument doc) {
		// Walks exactly three levels below the document; every child of a scene is collected as a
		// frame without checking its type.
		List<ScriptElement> frames = new ArrayList<>();
		for (ScriptElement step : doc.getSteps())
			for (ScriptElement scene : step.getChildren())
				frames.addAll(scene.getChildren());
		return frames;
	}

	private static List<String> frameTexts(ScriptDocument doc) {
		List<String> texts = new ArrayList<>();
		for (ScriptElement frame : frames(doc))
			texts.add(ExportFormatsTest.textOf(frame).getText());
		return texts;
	}

	/** The two actions land in two different frames, in their order. */
	private static void assertTwoScenes(ScriptDocument doc) {
		// Records the last frame index containing each action; e.g. texts [kitchen frame, garden
		// frame] give first 0 and second 1 and pass, while both actions in one frame give equal
		// indices and fail, as does an action left at -1.
		List<String> texts = frameTexts(doc);
		int first = -1;
		int second = -1;
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i).contains(ExportFormatsTest.kFirstAction))
				first = i;
			if (texts.get(i).contains(ExportFormatsTest.kSecondAction))
				second = i;
		}
		assertTrue(texts.toString(), first >= 0 && second > first);
	}

	@Test
	public void finalDraftImportsIntoScenes() throws Exception {
		assertTwoScenes(open(exported(".fdx")));
	}

	@Test
	public void docxImportsIntoScenesWithItsNote() throws Exception {
		ScriptDocument doc = open(exported(".docx"));
		assertTwoScenes(doc);
		AnnotationTextObject note = null;
		// Every offset of every frame's text is scanned, and the last annotation object found
		// wins.
		for (ScriptElement frame : frames(doc)) {
			Document text = ExportFormatsTest.textOf(frame);
			for (int i = 0; i < text.getTextLength(); i++) {
				TextObject object = text.textObjectAt(i);
				if (object instanceof AnnotationTextObject)
					note = (AnnotationTextObject) object;
			}
		}
		// The author, the text and the exact time value set in createScript must survive the DOCX
		// round trip.
		assertNotNull(note);
		assertEquals("tester", note.getAuthor());
		assertEquals("check this", note.getText());
		// the date comes from the comments part
		assertEquals(1500000000000L, note.getModificationTime());
	}

	@Test
	public void rtfImportsIntoScenes() throws Exception {
		assertTwoScenes(open(exported(".rtf")));
	}

	@Test
	public void docThatHoldsRtfFallsBackToTheRtfImporter() throws Exception {
		// Export as Word 97 writes RTF under .doc; the Word importer refuses it, the chain goes on.
		assertTwoScenes(open(exported(".doc")));
	}

	@Test
	public void wordDocImportsIntoScenesWithItsColours() throws Exception {
		File file = new File(fFolder.getRoot(), "story.doc");
		// Paragraphs end with carriage returns, and door is the word wordDocument colours through
		// its middle character run.
		Files.write(file.toPath(), wordDocument("INT. KITCHEN - DAY\r" + ExportFormatsTest.kFirstAction + "\rEXT. GARDEN - NIGHT\r"
				+ ExportFormatsTest.kSecondAction + "\r", "door"));
		ScriptDocument doc = open(file);
		assertTwoScenes(doc);
		// Only the frame holding door is checked: the word must take the palette colour while
		// offset 0 keeps the default black.
		for (ScriptElement frame : frames(doc)) {
			Document text = ExportFormatsTest.textOf(frame);
			int door = text.getText().indexOf("door");
			if (door >= 0) {
				// Word's palette entry 6 is red
				assertEquals(new Color(255, 0, 0), text.getCharacterStyle(door).getForegroundColor());
				assertEquals(Color.BLACK, text.getCharacterStyle(0).getForegroundColor());
			}
		}
	}

	/**
	 * A minimal Word 97 file: FIB, one Unicode text piece, one section, no styles; the word
	 * {@code red} gets palette colour 6 (sprmCIco), all else the default format.
	 */
	private static byte[] wordDocument(String text, String red) throws Exception {
		// Text is stored as UTF-16LE, two bytes per char: the 80-character text of the colour test
		// gives fcMac = 1024 + 160 = 1184. It must end before the character FKP page at 1536, so
		// at most 256 characters fit.
		int len = text.length();
		int fcMin = 1024;
		int fcMac = fcMin + 2 * len;
		// Five 512-byte pages: the header at the start, the text from fcMin, the character FKP on
		// page 3 and the paragraph FKP on page 4.
		byte[] main = new byte[2560];
		// FibBase: wIdent, nFib 193, lid en-US, fWhichTblStm (1Table), nFibBack, fcMin, fcMac
		LittleEndian.putUShort(main, 0, 0xA5EC);
		LittleEndian.putUShort(main, 2, 0x00C1);
		LittleEndian.putUShort(main, 6, 0x0409);
		LittleEndian.putUShort(main, 10, 0x0200);
		LittleEndian.putUShort(main, 12, 0x00BF);
		LittleEndian.putInt(main, 24, fcMin);
		LittleEndian.putInt(main, 28, fcMac);
		// csw, cslw, cbMac, ccpText, cbRgFcLcb
		LittleEndian.putUShort(main, 32, 14);
		LittleEndian.putUShort(main, 62, 22);
		LittleEndian.putInt(main, 64, main.length);
		LittleEndian.putInt(main, 76, len);
		LittleEndian.putUShort(main, 152, 93);
		// The UTF-16LE bytes are copied at fcMin, so the text's position matches the fcMin and
		// fcMac values written above.
		byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(chars, 0, main, fcMin, chars.length);
		// character FKP on page 3: three runs, the middle one with CHPX {sprmCIco 6} at word 250
		int page = 3 * 512;
		// The runs split the text around the red word; door at char 34 gives redStart 1024 + 68 =
		// 1092 and runs 1024 to 1092, 1092 to 1100, 1100 to 1184. A word absent from the text
		// would give indexOf -1 and put redStart before fcMin.
		int redStart = fcMin + 2 * text.indexOf(red);
		int[] fcs = { fcMin, redStart, redStart + 2 * red.length(), fcMac };
		// The four boundaries fill the page's first sixteen bytes, one int each.
		for (int i = 0; i < fcs.length; i++)
			LittleEndian.putInt(main, page + 4 * i, fcs[i]);
		main[page + 17] = (byte) 250;
		main[page + 500] = 3;
		main[page + 501] = 0x42;
		main[page + 502] = 0x2A;
		main[page + 503] = 6;
		main[page + 511] = 3;
		// paragraph FKP on page 4: one run, PAPX at word 240 holding istd 0
		page = 4 * 512;
		LittleEndian.putInt(main, page, fcMin);
		LittleEndian.putInt(main, page + 4, fcMac);
		main[page + 8] = (byte) 240;
		main[page + 481] = 1;
		main[page + 511] = 1;
		// table stream: STSH (no styles), CLX, bin tables, section table, empty font table, DOP
		int dop = DOPAbstractType.getSize();
		// The DOP starts at offset 256 and is sized by POI's DOPAbstractType, so it fills the
		// table stream exactly to its end.
		byte[] table = new byte[256 + dop];
		LittleEndian.putUShort(table, 0, 18);
		LittleEndian.putUShort(table, 4, 10);
		table[32] = 2;
		LittleEndian.putInt(table, 33, 16);
		LittleEndian.putInt(table, 41, len);
		LittleEndian.putInt(table, 47, fcMin);
		LittleEndian.putInt(table, 64, fcMin);
		LittleEndian.putInt(table, 68, fcMac);
		LittleEndian.putInt(table, 72, 3);
		LittleEndian.putInt(table, 80, fcMin);
		LittleEndian.putInt(table, 84, fcMac);
		LittleEndian.putInt(table, 88, 4);
		LittleEndian.putInt(table, 100, len);
		LittleEndian.putInt(table, 106, -1);
		// fc/lcb pairs: STSHF, CLX, PLCFBTECHPX, PLCFBTEPAPX, PLCFSED, STTBFFFN, DOP
		int[][] pairs = { { 1, 0, 20 }, { 33, 32, 21 }, { 12, 64, 12 }, { 13, 80, 12 }, { 6, 96, 20 }, { 15, 128, 4 }, { 31, 256, dop } };
		// Each row holds a slot index, an offset in the table stream and a length; slot i's pair
		// lands at 154 + 8i and 158 + 8i in the main stream, e.g. the DOP's slot 31 at 402 and
		// 406.
		for (int[] pair : pairs) {
			LittleEndian.putInt(main, 154 + 8 * pair[0], pair[1]);
			LittleEndian.putInt(main, 158 + 8 * pair[0], pair[2]);
		}
		// The two streams are packed into one compound file under the names WordDocument and
		// 1Table and returned as bytes for the caller to write.
		POIFSFileSystem fs = new POIFSFileSystem();
		fs.createDocument(new ByteArrayInputStream(main), "WordDocument");
		fs.createDocument(new ByteArrayInputStream(table), "1Table");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.writeFilesystem(out);
		return out.toByteArray();
	}

	@Test
	public void pdfImportsIntoScenes() throws Exception {
		// The file the PDF exporter wrote is read back through the same open path as the other
		// formats.
		assertTwoScenes(open(exported(".pdf")));
	}

	@Test
	public void asciiTextImportsIntoScenes() throws Exception {
		File file = new File(fFolder.getRoot(), "story.txt");
		// Blank lines separate the paragraphs, and each action follows its own heading.
		Files.write(file.toPath(), ("INT. KITCHEN - DAY\n\n" + ExportFormatsTest.kFirstAction + "\n\n"
				+ "EXT. GARDEN - NIGHT\n\n" + ExportFormatsTest.kSecondAction + "\n").getBytes(StandardCharsets.US_ASCII));
		assertTwoScenes(open(file));
	}

	@Test
	public void damagedDocumentIsNotOpenedAsAnEmptyRtf() throws Exception {
		// neither a .dq nor RTF: the RTF reader refuses it and the plain-text reader takes it
		File file = new File(fFolder.getRoot(), "story.dq");
		// Despite the two trailing NUL bytes and the .dq name, the first frame must start with the
		// action, so the heading line is not left in that frame's text.
		Files.write(file.toPath(), ("INT. KITCHEN - DAY\n\n" + ExportFormatsTest.kFirstAction + "\0\0")
				.getBytes(StandardCharsets.US_ASCII));
		assertTrue(frameTexts(open(file)).get(0).startsWith(ExportFormatsTest.kFirstAction));
	}

	@Test
	public void rtfKeepsStylesAndNotes() throws Exception {
		File file = new File(fFolder.getRoot(), "styled.rtf");
		// The leading semicolon leaves colour entry 0 empty, so cf1 selects 200,0,0; uldb must
		// read back as a double underline, uld as LineStyle.ERROR, and the annotation group gives
		// the note its author and text.
		Files.write(file.toPath(), ("{\\rtf1\\ansi{\\colortbl;\\red200\\green0\\blue0;}"
				+ "\\pard INT. KITCHEN - DAY\\par\\pard\\plain John {\\b opens} {\\uldb the} {\\uld back} {\\cf1 door}."
				+ "{\\*\\atnid AB}{\\*\\atnauthor Ann}\\chatn{\\*\\annotation\\pard Check it}\\par}")
				.getBytes(StandardCharsets.US_ASCII));
		ScriptDocument doc = open(file);
		Document text = null;
		// The frame holding opens is found by its text; if several match, the last one wins.
		for (ScriptElement frame : frames(doc))
			if (ExportFormatsTest.textOf(frame).getText().contains("opens"))
				text = ExportFormatsTest.textOf(frame);
		assertNotNull(frameTexts(doc).toString(), text);
		String plain = text.getText();
		assertTrue(text.getCharacterStyle(plain.indexOf("opens")).getFont().isBold());
		assertTrue(!text.getCharacterStyle(plain.indexOf("John")).getFont().isBold());
		CharacterStyle doubled = text.getCharacterStyle(plain.indexOf("the"));
		assertEquals(LineStyle.DOUBLE, doubled.getUnderlined().getStyle());
		assertEquals(LineStyle.ERROR, text.getCharacterStyle(plain.indexOf("back")).getUnderlined().getStyle());
		assertEquals(new Color(200, 0, 0), text.getCharacterStyle(plain.indexOf("door")).getForegroundColor());
		AnnotationTextObject note = null;
		for (int i = 0; i < text.getTextLength(); i++)
			if (text.textObjectAt(i) instanceof AnnotationTextObject)
				note = (AnnotationTextObject) text.textObjectAt(i);
		assertNotNull(plain, note);
		assertEquals("Ann", note.getAuthor());
		assertEquals("Check it", note.getText());
	}

	@Test
	public void novelImportPutsChaptersIntoFrames() throws Exception {
		File file = new File(fFolder.getRoot(), "novel.txt");
		// Two numbered chapters with one paragraph each; document type and content type are set on
		// the importer before importDocument, and the two chapter texts must land in different
		// frames, in order.
		Files.write(file.toPath(), "1. The Night\n\nIt was dark.\n\n2. The Morning\n\nThe sun rose.\n"
				.getBytes(StandardCharsets.US_ASCII));
		// As File > Import > Novel > Novel does.
		Importer importer = new ImporterFactory(new FileInputStreamProvider(file), fI18n).getPreferredImporterFor(".txt");
		((SmartImporter) importer).setDocumentType(DocumentType.NOVEL);
		((SmartImporter) importer).setContentType(ContentType.FRAMES);
		ScriptDocument doc = (ScriptDocument) importer.importDocument();
		assertSame(DocumentType.NOVEL, doc.getType());
		List<String> texts = frameTexts(doc);
		int dark = -1;
		int sun = -1;
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i).contains("It was dark."))
				dark = i;
			if (texts.get(i).contains("The sun rose."))
				sun = i;
		}
		assertTrue(texts.toString(), dark >= 0 && sun > dark);
	}

	/** A line of page text: one repeated letter, so the lines of neighbouring pages differ. */
	private static String line(int page, int line) {
		return StringUtils.repeat((char) ('a' + (page + line) % 26), 12) + " waits.";
	}

	/**
	 * 35 pages: a title page, then pages that repeat a header line above seven lines of their own
	 * text; page 17 is blank.
	 */
	private File pdfWithHeaders() throws Exception {
		// Lines go 48 points apart, from 720 down to 384; page 0 draws the title in place of the
		// header, and page 17 gets a content stream closed at once so the page exists but stays
		// blank.
		File file = new File(fFolder.getRoot(), "headers.pdf");
		PDDocument pdf = new PDDocument();
		try {
			for (int page = 0; page < 35; page++) {
				PDPage pdPage = new PDPage();
				pdf.addPage(pdPage);
				PDPageContentStream content = new PDPageContentStream(pdf, pdPage);
				if (page == 17) {
					content.close();
					continue;
				}
				content.beginText();
				content.setFont(PDType1Font.COURIER, 12);
				content.moveTextPositionByAmount(72, 720);
				content.drawString(page == 0 ? "THE TITLE" : "Draft of the story");
				for (int line = 0; line < 7; line++) {
					content.moveTextPositionByAmount(0, -48);
					content.drawString(line(page, line));
				}
				content.endText();
				content.close();
			}
			pdf.save(file.getAbsolutePath());
		} finally {
			pdf.close();
		}
		return file;
	}

	private static String allText(ScriptDocument doc) {
		final StringBuilder text = new StringBuilder();
		// Appends the text of every text property the walk meets, one per line; returning true
		// keeps the walk going.
		doc.visit(new DefaultScriptElementVisitor() {
			@Override
			public boolean visitProperty(ScriptElement element, Property property) {
				if (property instanceof TextProperty)
					text.append(((TextProperty) property).getValue().getText()).append('\n');
				return true;
			}
		}, true);
		return text.toString();
	}

	@Test
	public void pdfImportDropsTheHeaderOfEveryPage() throws Exception {
		// The last line of the last page must survive while the header drawn on 33 of the 35 pages
		// must be gone everywhere.
		String text = allText(open(pdfWithHeaders()));
		assertTrue(text, text.contains(line(34, 6)));
		assertFalse(text, text.contains("Draft of the story"));
	}

	@Test
	public void novelPdfImportDropsTheHeaderOfEveryPage() throws Exception {
		// Same file through the preferred .pdf importer set to the novel type, without the open
		// path.
		Importer importer = new ImporterFactory(new FileInputStreamProvider(pdfWithHeaders()), fI18n).getPreferredImporterFor(".pdf");
		((SmartImporter) importer).setDocumentType(DocumentType.NOVEL);
		String text = allText((ScriptDocument) importer.importDocument());
		assertTrue(text, text.contains(line(34, 6)));
		assertFalse(text, text.contains("Draft of the story"));
	}

	@Test
	public void transitionBeforeTheFirstSceneStaysInPlace() throws Exception {
		File file = new File(fFolder.getRoot(), "prologue.txt");
		Files.write(file.toPath(), ("Rain falls on the city.\n\nCUT TO:\n\nThunder rolls over the hills.\n\nINT. KITCHEN - DAY\n\n"
				+ ExportFormatsTest.kFirstAction + "\n").getBytes(StandardCharsets.US_ASCII));
		// The text before the first heading is read from property 283 of the document, and CUT TO:
		// must be there ahead of Thunder.
		String preText = ((TextProperty) open(file).findProperty(283)).getValue().getText();
		assertTrue(preText, preText.indexOf("CUT TO:") >= 0 && preText.indexOf("CUT TO:") < preText.indexOf("Thunder"));
	}

	@Test
	public void transitionAtTheEndOfTheScriptIsKept() throws Exception {
		File file = new File(fFolder.getRoot(), "ending.txt");
		Files.write(file.toPath(), ("INT. KITCHEN - DAY\n\n" + ExportFormatsTest.kFirstAction + "\n\nFADE OUT\n")
				.getBytes(StandardCharsets.US_ASCII));
		// The first frame's text must keep FADE OUT after the action even though it is the last
		// line of the file.
		String text = frameTexts(open(file)).get(0);
		assertTrue(text, text.indexOf("FADE OUT") > text.indexOf(ExportFormatsTest.kFirstAction));
	}
}
