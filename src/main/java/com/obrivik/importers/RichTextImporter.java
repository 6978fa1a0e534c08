/*
 * Imports an RTF stream into a script document. importDocument wraps parseDocument between the
 * SmartImporter setup and finalize calls, and parseDocument checks the signature, parses with
 * rtfparserkit and walks sections and paragraphs. Each paragraph becomes an ImportedTextPart
 * through buildTextPart, which converts annotations, footnotes, inserted and deleted revisions and
 * plain chunks; that part then goes to importTextPart in document order. convertStyle and
 * convertColor turn the parser's character formatting into the editor's style data, and
 * convertFootnote reuses buildTextPart for footnote bodies. Failures become a localized message
 * that is rethrown as IOException.
 */
package com.obrivik.importers;

import com.obrivik.i18n.I18n;
import com.obrivik.importers.smartimport.ImportedTextPart;
import com.obrivik.importers.smartimport.SmartImporter;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.rtfparserkit.document.Annotation;
import com.rtfparserkit.document.Chunk;
import com.rtfparserkit.document.DeletedChunk;
import com.rtfparserkit.document.Element;
import com.rtfparserkit.document.Footnote;
import com.rtfparserkit.document.Paragraph;
import com.rtfparserkit.document.RevisedChunk;
import com.rtfparserkit.document.Section;
import com.rtfparserkit.document.impl.DefaultDocument;
import com.rtfparserkit.parser.RtfStreamSource;
import com.rtfparserkit.parser.builder.DocumentBuilder;
import com.rtfparserkit.parser.standard.StandardRtfParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class RichTextImporter extends SmartImporter {

	/**
	 * File name extension handled by this importer.
	 */
	public static final String sFileExtension = ".rtf";

	public RichTextImporter(InputStreamProvider aInputStreamProvider, I18n aI18n) {
		super(aInputStreamProvider, aI18n);
	}
	@Override
	protected ScriptDocument importDocument(InputStream aInputStream) throws IOException {
		// Setup runs first and parsing second, and finalizeDocument is reached only when
		// parseDocument reported no error.
		initalizeDocument();
		// The buffer gives every stream the mark/reset that the signature check needs.
		String lErrorMessage = parseDocument(new BufferedInputStream(aInputStream));

		// A non-null message means parsing failed; paragraphs already passed to importTextPart
		// before the failure are not undone here.
		if (lErrorMessage != null) {
			throw new IOException(lErrorMessage);
		}
		return finalizeDocument();
	}

	/**
	 * Returns null on success or a localized error message; every exception, including the
	 * signature check's RuntimeException and any parser failure, is caught and turned into that
	 * message rather than propagated.
	 */
	private String parseDocument(InputStream aInputStream) throws IOException {
		String lErrorMessage = null;
		try {
			// The header check needs mark/reset, which importDocument's buffer gives every stream.
			// The first five bytes must be the RTF signature {\rtf.
			if (aInputStream.markSupported()) {
				byte[] lBuffer = new byte[5];
				// A mark limit of five bytes is enough to rewind to the start after the signature
				// is read, so the parser still sees the whole stream.
				aInputStream.mark(lBuffer.length);
				aInputStream.read(lBuffer);

				if (!(lBuffer[0] == '{' && lBuffer[1] == '\\' && lBuffer[2] == 'r' && lBuffer[3] == 't' && lBuffer[4] == 'f')) {
					throw new RuntimeException("Not an RTF file");
				}
				// Rewinds so the parser reads the opening brace itself.
				aInputStream.reset();
			}

			StandardRtfParser lParser = new StandardRtfParser();

			DefaultDocument lDoc = new DefaultDocument();
			lParser.parse(new RtfStreamSource(aInputStream), new DocumentBuilder(lDoc));

			// Page width feeds the relative indentation of every paragraph; a width of zero leaves
			// it unset.
			float lDocumentWidth = lDoc.getPageSize().width;
			Iterator<Section> lSections = lDoc.iterator();
			while (lSections.hasNext()) {
				Section lSection = lSections.next();

				Iterator<Paragraph> lParagraphs = lSection.iterator();
				while (lParagraphs.hasNext()) {
					Paragraph lParagraph = lParagraphs.next();

					// Each paragraph is converted and imported at once, so the imported order
					// follows the RTF order.
					ImportedTextPart lImportedPart = buildTextPart(lParagraph, lDocumentWidth);
					importTextPart(lImportedPart);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger(RichTextImporter.class).error(e);
			// The localized prefix is joined directly to the exception text, with no separator
			// added.
			lErrorMessage = fI18n.format(Messages.RTF_IMPORTER_ERROR) + e.getLocalizedMessage();
		}
		return lErrorMessage;
	}

	/**
	 * Converts one paragraph's elements in order; every chunk's style starts again from the part's
	 * base style, so formatting never carries over from one chunk to the next.
	 */
	private ImportedTextPart buildTextPart(Paragraph aParagraph, float aDocumentWidth) {
		ImportedTextPart lImportedPart = new ImportedTextPart(fDocumentFactory);
		Iterator<Element> lElements = aParagraph.iterator();
		while (lElements.hasNext()) {
			Element lElement = lElements.next();
			// The tests run top to bottom and the first match wins; an element matching none of
			// them is dropped.
			if (lElement instanceof Annotation) {
				Annotation lAnnotation = (Annotation) lElement;
				lImportedPart.append(convertAnnotation(lAnnotation));
			}
			else if (lElement instanceof Footnote) {
				Footnote lFootnote = (Footnote) lElement;
				lImportedPart.append(convertFootnote(lFootnote));
			}
			else if (lElement instanceof DeletedChunk) {
				DeletedChunk lInsertedPart = (DeletedChunk) lElement;
				CharacterStyle lCharacterStyle = convertStyle(lImportedPart.getBaseStyle(), lInsertedPart.getStyle());
				// Deleted text is kept as removed text with its author and time rather than
				// discarded.
				lImportedPart.appendRemovedText(lInsertedPart.getText(), lCharacterStyle, lInsertedPart.getAuthor().getName(), lInsertedPart.getDate().getTime());
			}
			else if (lElement instanceof Chunk) {
				Chunk lChunk = (Chunk) lElement;
				CharacterStyle lCharacterStyle = convertStyle(lImportedPart.getBaseStyle(), lChunk.getStyle());
				if (lChunk instanceof RevisedChunk) {
					RevisedChunk lInsertedPart = (RevisedChunk) lChunk;
					lImportedPart.appendInsertedText(lChunk.getText(), lCharacterStyle, lInsertedPart.getAuthor().getName(), lInsertedPart.getDate().getTime());
				}
				else {
					lImportedPart.append(lChunk.getText(), lCharacterStyle);
				}
			}
		}

		// Example: a left indent of 1440 on a document width of 12240 gives a relative indentation
		// of 1440 / 12240 ≈ 0.118.
		lImportedPart.setIndentation(aParagraph.getStyle().getLeftIndent());
		// Footnotes pass 0 here, which skips the division and leaves relative indentation unset.
		if (aDocumentWidth != 0) {
			lImportedPart.setRelativeIndentation(lImportedPart.getIndentation() / aDocumentWidth);
		}

		return lImportedPart;
	}

	/**
	 * Starts from the current style's data and overrides bold, italic, underline, strike-through
	 * and both colours from the RTF style; returns aCurrentStyle itself when the resulting data
	 * object is the same instance, otherwise a new style derived from it.
	 */
	public static CharacterStyle convertStyle(CharacterStyle aCurrentStyle, com.rtfparserkit.document.CharacterStyle aStyle) {
		CharacterStyleData lStyleData = aCurrentStyle.getStyleData();
		lStyleData = lStyleData.setFont(lStyleData.getFont().setBold(aStyle.getBold()));
		lStyleData = lStyleData.setFont(lStyleData.getFont().setItalic(aStyle.getItalic()));
		// The ten dashed or dotted variants map to ERROR, single, thick and word to SINGLE, the
		// three wave kinds to SQUIGGLE and DOUBLE to DOUBLE; NONE or any unlisted value removes
		// the underline.
		switch (aStyle.getUnderlined()) {
			case DASH_DOT_DOTTED:
			case DASH_DOTTED:
			case DASHED:
			case DOTTED:
			case LONG_DASHED:
			case THICK_DASH_DOT_DOTTED:
			case THICK_DASH_DOTTED:
			case THICK_DASHED:
			case THICK_DOTTED:
			case THICK_LONG_DASHED:
				// Underline and strike-through take the foreground colour the data has at this
				// point, before the RTF foreground colour is applied below.
				lStyleData = lStyleData.setUnderlined(new UnderlineStyle(LineStyle.ERROR, lStyleData.getForegroundColor()));
				break;
			case SINGLE:
			case THICK:
			case WORD:
				lStyleData = lStyleData.setUnderlined(new UnderlineStyle(LineStyle.SINGLE, lStyleData.getForegroundColor()));
				break;
			case WAVE:
			case DOUBLE_WAVE:
			case HEAVY_WAVE:
				lStyleData = lStyleData.setUnderlined(new UnderlineStyle(LineStyle.SQUIGGLE, lStyleData.getForegroundColor()));
				break;
			case DOUBLE:
				lStyleData = lStyleData.setUnderlined(new UnderlineStyle(LineStyle.DOUBLE, lStyleData.getForegroundColor()));
				break;
			case NONE:
			default:
				lStyleData = lStyleData.setUnderlined(null);
				break;
		}

		if (aStyle.getStrikeOut()) {
			lStyleData = lStyleData.setStrikeThrough(new StrikeThroughStyle(lStyleData.getForegroundColor()));
		} else {
			lStyleData = lStyleData.setStrikeThrough(null);
		}

		lStyleData = lStyleData.setBackgroundColor(convertColor(aStyle.getBackgroundColor()));
		lStyleData = lStyleData.setForegroundColor(convertColor(aStyle.getForegroundColor()));

		CharacterStyle lNewStyle = aCurrentStyle;
		// This is a reference comparison, so a new style is built whenever any setter above
		// returned a different data object.
		if (lStyleData != aCurrentStyle.getStyleData()) {
			lNewStyle = new CharacterStyle(aCurrentStyle, lStyleData);
		}
		return lNewStyle;
	}

	private static Color convertColor(com.rtfparserkit.document.Color aColor) {
		// Copies only the red, green and blue channels.
		return new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue());
	}

	/**
	 * Wraps an RTF annotation as a "note" object that carries its author, its text and the date's
	 * getTime value as modification time.
	 */
	public static AnnotationTextObject convertAnnotation(Annotation aAnnotation) {
		AnnotationTextObject lAnnotationObject = new AnnotationTextObject("note");
		lAnnotationObject.setAuthor(aAnnotation.getAuthor());
		lAnnotationObject.setText(aAnnotation.getText());
		lAnnotationObject.setModificationTime(aAnnotation.getDate().getTime());
		return lAnnotationObject;
	}

	public com.obrivik.text.document.Footnote convertFootnote(Footnote aFootnote) {
		// The footnote body uses the "footnote" paragraph and character styles of the current
		// content type's text settings as defaults.
		TextSettings lTextSettings = getTextSettingsForContentType();
		ParagraphStyle lDefaultParagraphStyle = lTextSettings.getParagraphStyle("footnote");
		CharacterStyle lDefaultCharacterStyle = lTextSettings.getCharacterStyle("footnote");
		Document lContent = fDocumentFactory.createDocument(lDefaultParagraphStyle, lDefaultCharacterStyle);
		Iterator<Paragraph> lParagraphs = aFootnote.iterator();
		while (lParagraphs.hasNext()) {
			Paragraph lParagraph = lParagraphs.next();
			// Width 0 skips relative indentation for footnote paragraphs.
			ImportedTextPart lImportedPart = buildTextPart(lParagraph, 0f);
			// Each paragraph is rendered with the footnote defaults and appended, in order, to one
			// shared content document.
			lContent.append(lImportedPart.getPart(lDefaultParagraphStyle, lDefaultCharacterStyle));
		}
		return new com.obrivik.text.document.Footnote(lContent);
	}

}
