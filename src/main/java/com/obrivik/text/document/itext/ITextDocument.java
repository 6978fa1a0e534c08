/*
 * Converts the application's document model into RTF through iText's RtfWriter2. A caller may
 * first call initDocument(PageModel, ...) to take page size, margins and an optional page-number
 * header or footer from a page model. Otherwise writeDocumentPartAsRtfToStream builds a default A4
 * layout. A visitor then walks the document part and fills one iText paragraph at a time, adding
 * it to the document when the next paragraph starts or the walk ends. Styles are mapped to
 * Helvetica or Courier fonts, leading, indents, alignment and tab stops, and images are scaled to
 * their stated size.
 */
package com.obrivik.text.document.itext;

import com.obrivik.exporters.DocumentPartVisitor;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.impl.EmbeddedImageObject;
import com.obrivik.text.document.impl.ReferencedImageObject;
import com.obrivik.text.pagemodel.PageFooter;
import com.obrivik.text.pagemodel.PageHeader;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TabStop;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.FontFamilyInfo;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.util.Length;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.text.RtfTab;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public final class ITextDocument {
	
	/**
	 * Bound once by initRtfWriter; once it is non-null, the document is attached to an output
	 * stream and already open.
	 */
	private RtfWriter2 fWriter;
	
	private Document fITextDocument;
	
	/**
	 * Pixels per inch used for PIXEL lengths; at 72, one pixel converts to exactly one point.
	 */
	private int fScreenDPI = 72;
	
	/**
	 * Converts a length to points at 72 per inch. For example, 2.54 CM gives 72, 10 MM gives about
	 * 28.35, and FONT_SIZE_RELATIVE 1.5 gives 18 because it is taken as a multiple of 12 points. A
	 * unit with no case here keeps its value unchanged.
	 */
	private float lengthToPoints(Length length) {
		float value = length.getValue();
		switch (length.getUnit()) {
			case PIXEL:				
				value = 72F * value / fScreenDPI;
				break;
			case CM:				
				value = 72F * value / 2.54F;
				break;
			case INCH:
				value = 72F * value;
				break;
			case MM:				
				value = 72F * value / 25.4F;
				break;
			case FONT_SIZE_RELATIVE:
				value = 12 * value;
				break;
		}
		return value;
	}
	
	/**
	 * When positive is true, negative results become 0; page size and margins use this so they
	 * cannot go below zero.
	 */
	private float lengthToPoints(Length length, boolean positive) {
		float result = lengthToPoints(length);
		if(positive && result < 0F)
			result = 0F;
		return result;
	}
	
	private float inchToPoint(float value) {
		return 72F * value;
	}
	
	/**
	 * Only the first margin set (index 0) is used. Header text and footer text are not copied: a
	 * non-empty header or footer only decides whether a generated page-number header or footer is
	 * installed. The model index shifts by one when a title page is present.
	 */
	public void initDocument(PageModel model, boolean hasTitlePage, OutputStream out) {		
		Rectangle rect = new Rectangle(lengthToPoints(model.getPageWidth(), true), 
				lengthToPoints(model.getPageHeight(), true));
		fITextDocument = new Document(rect);
		Margins margins = model.getPageMargins(0);
		fITextDocument.setMargins(lengthToPoints(margins.getLeftMargin(), true), 
				lengthToPoints(margins.getRightMargin(), true),
				lengthToPoints(margins.getTopMargin(), true),
				lengthToPoints(margins.getBottomMargin(), true));
		// Opens the document on out here, so a later writeDocumentPartAsRtfToStream keeps this
		// stream and ignores its own.
		initRtfWriter(out);
		PageHeader header = model.getPageHeader(hasTitlePage ? 2 : 1);
		if(	header != null && 
			header.getText().getTextLength() > 0  ){
			addScriptPageNumberHeader(fITextDocument, hasTitlePage);
		}
		PageFooter footer = model.getPageFooter(hasTitlePage ? 1 : 0);
		if(	footer != null &&
			footer.getBottomText().getTextLength() > 0) {
			addPageNumberFooter(fITextDocument, hasTitlePage);
		}
	}
	
	/**
	 * The early return keeps the first stream and settings when this is called again. The writer
	 * is obtained before open() so that it receives the document's content.
	 */
	private void initRtfWriter(OutputStream out) {
		if(fWriter != null)
			return;
		fWriter = RtfWriter2.getInstance(fITextDocument, out);
		fWriter.getDocumentSettings().setAlwaysGenerateSoftLinebreaks(true);
		fITextDocument.open();
	}
	
	/**
	 * Default A4 layout. Left margin is 72 points. Right and bottom are 36 + 24.48 = 60.48 points.
	 * Top is 79.2 − 18.72 = 60.48 points.
	 */
	private Document initDocument() {
		Document document = new Document(PageSize.A4);
		float topMargin = inchToPoint(0.26F);
		float bottomMargin = inchToPoint(0.34F);
		document.setMargins(inchToPoint(1F), inchToPoint(0.5F) + bottomMargin, inchToPoint(1.1F) - topMargin, 
				inchToPoint(0.5F) + bottomMargin);
		return document;
	}
	
	/**
	 * Returns null on success, otherwise the exception's localized message, or its class name when
	 * that message is null. The document is closed at the end, which finishes the RTF output.
	 */
	public String writeDocumentPartAsRtfToStream(DocumentPart part, OutputStream stream) {
		if(fITextDocument == null) {
			fITextDocument = initDocument();
		}
		String errMessage = null;
		try {
			initRtfWriter(stream);
			
			createITextDocumentContentForPart(part);
			
			fITextDocument.close();
		}
		catch(Exception exc) {
			Logger.getLogger(ITextDocument.class).error("Failed to generate RTF", exc);
			errMessage = exc.getLocalizedMessage();
			if(errMessage == null) {
				errMessage = exc.getClass().getName();
			}			
		}
		return errMessage;
	}
	
	private void createITextDocumentContentForPart(DocumentPart part) throws DocumentException {
		// fCurrentParagraph is the paragraph being filled. Text, line separators and images are
		// appended to it, and each appendParagraph first adds the previous paragraph to the
		// document, then starts a new styled one.
		DocumentPartVisitor visitor = new DocumentPartVisitor() {
			private Paragraph fCurrentParagraph;
			
			@Override
			protected void appendPageBreak() {
				fITextDocument.newPage();
			}

			@Override
			protected void appendText(String text, CharacterStyle style) {
				appendChunk(fCurrentParagraph, text, style);
			}

			@Override
			protected void appendImage(ImageObject obj) {
				if(obj instanceof ReferencedImageObject) {
					ITextDocument.this.appendImage(fCurrentParagraph, (ReferencedImageObject)obj);
				}
				else if(obj instanceof EmbeddedImageObject) {
					ITextDocument.this.appendImage(fCurrentParagraph, (EmbeddedImageObject)obj);		
				}
			}

			@Override
			protected void appendParagraph(
					com.obrivik.text.document.Paragraph paragraph) {
				addParagraphToDocument();
				fCurrentParagraph = createStyledITextParagraph(paragraph);
			}

			// A failed add is logged rather than rethrown, so later paragraphs are still written.
			// Resetting to null stops the same paragraph from being added twice.
			private void addParagraphToDocument() {
				if(fCurrentParagraph != null) {
					try {
						fITextDocument.add(fCurrentParagraph);
					} 
					catch (DocumentException exc) {
						Logger.getLogger(ITextDocument.class).warn("Failed to add paragraph", exc);
					}
				}
				fCurrentParagraph = null;
			}
			
			@Override
			protected void appendLineSeparator(CharacterStyle style) {
				// A line separator becomes a newline chunk inside the current paragraph instead of
				// starting a new paragraph.
				appendChunk(fCurrentParagraph, "\n", style);
			}
			
			// Annotations and footnotes produce no RTF output.
			@Override
			protected void appendAnnotation(AnnotationTextObject object) {
				// Ignore
			}
			
			@Override
			protected void appendFootnote(Footnote footnote) {
				// Ignore
			}

			@Override
			protected void end() {
				// Adds the last paragraph, which no later appendParagraph call would add.
				addParagraphToDocument();
			}
		};
		visitor.visitDocumentPart(part);
	}
	
	/**
	 * Right-aligned 12-point Courier header. Per HeaderFooter, the page number sits between the
	 * empty before-phrase and the ".     \n" after-phrase, so page 3 shows "3.". fPageNumber
	 * records the number iText passes in, and paragraph() uses it to leave page 1 blank, plus page
	 * 2 when there is a title page.
	 */
	private static void addScriptPageNumberHeader(Document doc, final boolean hasTitlePage) {
		final Font f = new Font();
		f.setFamily("Courier");
		f.setSize(12f);
		HeaderFooter header = new HeaderFooter(new Phrase(12f, "", f), new Phrase(12f, ".     \n", f)) {
			int fPageNumber = 1;
			@Override
			public void setPageNumber(int p) {
				fPageNumber = p;
				super.setPageNumber(p);
			}
			@Override
			public Paragraph paragraph() {
				// The single-space paragraph keeps the header present but shows no number.
				if(fPageNumber == 1 || (hasTitlePage && fPageNumber == 2)) {
					Paragraph p = new Paragraph(12f);
					p.add(new Phrase(12f, " ", f));
					p.setAlignment(alignment());
					return p;
				}
				else
					return super.paragraph();
			}
		};		
		header.setBorder(Rectangle.NO_BORDER);
		header.setAlignment(Element.ALIGN_RIGHT);
		doc.setHeader(header);
	}
	
	/**
	 * Centered 12-point Helvetica footer with a newline before the page number. Only page 1 is
	 * left blank, and only when there is a title page.
	 */
	private static void addPageNumberFooter(Document doc, final boolean hasTitlePage) {
		final Font f = new Font();
		f.setFamily("Helvetica");
		f.setSize(12f);
		HeaderFooter footer = new HeaderFooter(new Phrase(12f, "\n", f), new Phrase(12f, "", f)) {
			int fPageNumber = 1;
			@Override
			public void setPageNumber(int p) {
				fPageNumber = p;
				super.setPageNumber(p);
			}
			@Override
			public Paragraph paragraph() {
				if(hasTitlePage && fPageNumber == 1) {
					Paragraph p = new Paragraph(12f);
					p.add(new Phrase(12f, " ", f));
					p.setAlignment(alignment());
					return p;
				}
				else
					return super.paragraph();
			}
		};		
		footer.setBorder(Rectangle.NO_BORDER);
		footer.setAlignment(Element.ALIGN_CENTER);
		doc.setFooter(footer);
	}
	
	private Paragraph createStyledITextParagraph(com.obrivik.text.document.Paragraph paragraph) {
		Paragraph p = initStyledParagraph(paragraph);
		prependTextBullet(paragraph, p, paragraph.getCharacterStyles());
		return p;
	}
	
	/**
	 * A bullet is added only for a paragraph with at least one style run and a TEXT-style bullet
	 * with non-empty after-text. The bullet takes the style at offset 0 and is followed by two
	 * spaces.
	 */
	private void prependTextBullet(com.obrivik.text.document.Paragraph paragraph, Paragraph p, CharacterStyleRunList list) {
		if(list.countRuns() == 0)
			return;
		Bullet b = paragraph.getParagraphStyle().getBullet();
		if(b == null || !Bullet.Style.TEXT.equals(b.getStyle()))
			// No text bullet
			return;
		String text = b.getTextAfter();
		if(text == null || text.length() == 0)
			return;
		appendChunk(p, text + "  ", list.styleAtOffset(0));		
	}
	
	/**
	 * The font family is Helvetica only when the font manager knows the family and it is not
	 * fixed-width; unknown or fixed-width families become Courier. Underline and strikethrough
	 * flags are ORed onto the source style bits. Only ALL_CAPS changes the text; the background
	 * colour is set on every chunk.
	 */
	private void appendChunk(Paragraph p, String text, CharacterStyle style) {
		Color fg = style.getForegroundColor();
		Color bgc = style.getBackgroundColor();			
		com.obrivik.textengine.Font f = style.getFont();
		int fStyle = f.getStyle();
		Font frag = new Font();
		FontFamilyInfo fontInfo = ObriVik.getFontManager().getFontFamily(f.getName());
		if(fontInfo != null && !fontInfo.isFixedWidth())
			frag.setFamily("Helvetica");
		else
			frag.setFamily("Courier");
		frag.setSize(f.getSize());
		frag.setColor(fg.getRed(), fg.getGreen(), fg.getBlue());
		if(style.getUnderlined() != null)
			fStyle |= Font.UNDERLINE;
		if(style.getStrikeThrough() != null)
			fStyle |= Font.STRIKETHRU;
		frag.setStyle(fStyle);	
		if(style.getCapsStyle() == CapsStyle.ALL_CAPS)
			text = text.toUpperCase();
		Chunk c = new Chunk(text, frag);
		c.setBackground(new java.awt.Color(bgc.getRed(), bgc.getGreen(), bgc.getBlue()));
		p.add(c);
	}

	/**
	 * Font-size-relative spacing is read as a percentage, so 150 becomes 1.5× leading. Other units
	 * give absolute leading equal to the spacing plus the first character's font size; for
	 * example, 6 points of spacing with a 12-point font gives 18. If the first character's style
	 * cannot be read, single leading is used.
	 */
	private Paragraph initStyledParagraph(com.obrivik.text.document.Paragraph paragraph) {
		Paragraph p = new Paragraph();
		ParagraphStyle style = paragraph.getParagraphStyle();
		Length spacing = style.getLineSpacing();
		if(spacing != null) {
			if(spacing.getUnit() == Length.Unit.FONT_SIZE_RELATIVE)
				p.setMultipliedLeading(spacing.getValue() / 100F);
			else {
				try {
					p.setLeading(lengthToPoints(spacing) + paragraph.getCharacterStyle(0).getFont().getSize());
				}
				catch(Exception exc) {
					p.setMultipliedLeading(1F);
				}
			}
		}
		else {
			p.setMultipliedLeading(1F);
		}
		if(style.getFirstLineIndent() != null)
			p.setFirstLineIndent(lengthToPoints(style.getFirstLineIndent()));
		if(style.getLeftIndent() != null)
			p.setIndentationLeft(lengthToPoints(style.getLeftIndent()));
		if(style.getRightIndent() != null)
			p.setIndentationRight(lengthToPoints(style.getRightIndent()));
		if(style.getParagraphSpacingTop() != null)
			p.setSpacingBefore(lengthToPoints(style.getParagraphSpacingTop()));
		if(style.getParagraphSpacingBottom() != null)
			p.setSpacingAfter(lengthToPoints(style.getParagraphSpacingBottom()));
		// LEFT and any alignment not listed map to left.
		switch(style.getAlignment()) {
			case RIGHT:
				p.setAlignment(Element.ALIGN_RIGHT);
				break;
			case CENTERED:
				p.setAlignment(Element.ALIGN_CENTER);
				break;
			case JUSTIFIED:
				p.setAlignment(Element.ALIGN_JUSTIFIED);
				break;
			default:
				p.setAlignment(Element.ALIGN_LEFT);
		}
		List stops = style.getTabStops();
		if(stops != null) {
			for(Iterator iter = stops.iterator(); iter.hasNext(); ) {
				TabStop stop = (TabStop)iter.next();
				// The tab position is truncated to whole points, so 72.9 becomes 72.
				int pos = (int)lengthToPoints(stop.getPosition());
				int alignment;
				switch(stop.getAlignment()) {
					case RIGHT:
						alignment = Element.ALIGN_RIGHT;
						break;
					case CENTERED:
						alignment = Element.ALIGN_CENTER;
						break;
					default:
						// do not support decimal alignment
						alignment = Element.ALIGN_LEFT;
				}
				p.add(new RtfTab(pos, alignment));
			}
		}
		// Keeps the paragraph on one page when the style asks for no page break before the next
		// paragraph.
		if(style.getNoPageBreakBeforeNextParagraph()) {
			p.setKeepTogether(true);
		}
		return p;
	}
	
	/**
	 * Loads the image from its URL; any failure is logged and the image is left out.
	 */
	private void appendImage(Paragraph p, ReferencedImageObject imageObject) {		
		try {
			Image image = Image.getInstance(imageObject.getURL());
			appendImage(p, image, imageObject);
		}
        catch(Exception exc) {
        	Logger.getLogger(getClass()).warn("Could not add image to the document", exc);
        }
	}
	
	/**
	 * Uses the stored compressed bytes when present; otherwise the raw image data is converted to
	 * PNG. Failures are logged and the image is skipped.
	 */
	private void appendImage(Paragraph p, EmbeddedImageObject imageObject) {		
		try {
			byte[] imgData = imageObject.getImageDataRef().getCompressedData();
			Image image = null;
			if(imgData != null)
				image = Image.getInstance(imgData);
			if(image == null) {
				byte[] pngData = ImageUtils.convertToPng(imageObject.getImageData());
				image = Image.getInstance(pngData);				
			}
			appendImage(p, image, imageObject);
		}
        catch(Exception exc) {
        	Logger.getLogger(getClass()).warn("Could not add image to the document", exc);
        }
	}
	
	/**
	 * Scales to the declared width and height in points, each set independently; a failed add is
	 * only logged.
	 */
	private void appendImage(Paragraph p, Image image, ImageObject imageObject) {
		image.scaleAbsolute(lengthToPoints(imageObject.getWidth()), 
				lengthToPoints(imageObject.getHeight()));
        if(!p.add(image)) {
        	Logger.getLogger(getClass()).warn("Could not add image to the document");
        }
	}

}
