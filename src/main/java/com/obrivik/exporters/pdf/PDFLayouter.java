/*
 * Renders an already laid-out text document into a PDF. The constructor sizes the page from the
 * page model and sets up the document and its metadata; transferDocumentLayout then opens the
 * document, walks the pages through a PdfPageContentIterator, and closes it. The iterator receives
 * each page start, glyph and image as a callback. It draws each one directly onto the writer's
 * content layer, converting the layout's top-down y coordinates into PDF's bottom-up ones using
 * the page height. Fonts are resolved once for each family and style and then cached for the rest
 * of the run.
 */
package com.obrivik.exporters.pdf;

import com.obrivik.exporters.TextDocumentLayouter;
import com.obrivik.font.FontManagerFontResolver;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.FontFamilyAndStyle;
import com.obrivik.textengine.FontReference;
import com.obrivik.textengine.FontResolver;
import com.obrivik.textengine.ImageBuffer;
import com.obrivik.textengine.ImageSource;
import com.obrivik.textengine.TextStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.pagedtext.PageContentIterator;
import com.obrivik.util.Length;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.ImageData;

/**
 * Class for transferring a laid-out document model (i.e. classes derived from
 * {@link TextDocumentLayouter}) model to PDF using the lowagie PDF API.
 *
 */
public class PDFLayouter {
    private static final Logger sLogger = Logger.getLogger(PDFLayouter.class);
    private final Document fITextDocument;
    private final PdfWriter fPdfWriter;

    public PDFLayouter(PageModel pageModel, String title, OutputStream outputStream) throws DocumentException,
            IOException {
        // Both dimensions are converted to points first, because the Rectangle below and the later
        // coordinate flips all work in points.
        Length pageWidth = pageModel.getPageWidth().toUnit(Length.Unit.POINT);
        Length pageHeight = pageModel.getPageHeight().toUnit(Length.Unit.POINT);
        Rectangle rect = new Rectangle(0, 0, pageWidth.getValue(), pageHeight.getValue());
        fITextDocument = new Document(rect);
        // Binds the writer to both the document and the output stream, so everything later added
        // to fITextDocument ends up in outputStream.
        fPdfWriter = PdfWriter.getInstance(fITextDocument, outputStream);
        fPdfWriter.setViewerPreferences(128);
        // Zero margins are needed because every glyph and image is placed at an absolute position
        // taken from the layout, which has already applied its own margins.
        fITextDocument.setMargins(0, 0, 0, 0);

        // Metadata is set here in the constructor so that it is in place before
        // transferDocumentLayout opens the document.
        fITextDocument.addTitle(title);
        fITextDocument.addSubject("");
        fITextDocument.addKeywords("");
        fITextDocument.addAuthor("");
        fITextDocument.addCreator("ObriVik");

    }

    /**
     * The document has to be opened before any page content is drawn, and closing it completes the
     * PDF output; this instance is therefore meant for a single call.
     */
    public void transferDocumentLayout(TextDocumentLayouter model) throws DocumentException, IOException {
        fITextDocument.open();
        transferDocument(model, fITextDocument, fPdfWriter);
        fITextDocument.close();
    }

    private void transferDocument(TextDocumentLayouter model, Document iTextDocument, PdfWriter pdfWriter)
            throws DocumentException, IOException {
        double pageHeight = model.getPageModel().getPageHeight().toUnit(Length.Unit.POINT).getValue();
        // The page height goes to the iterator as a float because every drawing call uses it to
        // mirror y values, for example to place the bottom of a box at pageHeight - (y + height).
        model.iteratePages(new PdfPageContentIterator(iTextDocument, pdfWriter, (float) pageHeight));
    }

    private static class PdfPageContentIterator implements PageContentIterator {

        private final Document fDocument;

        private final PdfWriter fPdfWriter;

        private final BaseFont fDefaultFont;

        /**
         * Reused scratch buffer that turns one char into the String that showText needs; it is
         * emptied after each glyph.
         */
        private final StringBuilder fStringBuilder;

        private FontResolver fFontResolver;

        /**
         * Cache keyed by family and style. It can hold null values, which record lookups that
         * failed so they are not tried again.
         */
        private final HashMap<FontFamilyAndStyle, BaseFont> fFontMap;

        private final float fPageHeight;

        public PdfPageContentIterator(Document document, PdfWriter pdfWriter, float pageHeight) throws IOException,
                DocumentException {
            fDocument = document;
            fPdfWriter = pdfWriter;
            fDefaultFont = BaseFont.createFont();
            fStringBuilder = new StringBuilder();
            fFontResolver = new FontManagerFontResolver(ObriVik.getFontManager());
            fFontMap = new HashMap<FontFamilyAndStyle, BaseFont>();
            fPageHeight = pageHeight;
        }

        @Override
        public void startPage(int pageNumber) {
            // Each page callback starts a fresh PDF page. endPage needs no work because drawing
            // already happened directly on the content layer.
            fDocument.newPage();
        }

        @Override
        public void endPage() {
        }

        @Override
        public void drawGlyph(double x, double y, double availableWidth, double height, double baseline,
                double usedWidth, double wordSpacing, double fontSize, char ch, TextStyle style) {
            // Line and paragraph separators produce no output at all, not even a background fill.
            if ((ch == '\n') || (ch == '\u2028')) {
                return;
            }
            // The defaults (built-in font, black text, no background) apply when the style or its
            // parts are missing, and also when font resolution returns null.
            BaseFont baseFont = fDefaultFont;
            Color foregroundColor = Color.BLACK;
            Color backgroundColor = null;
            if (style != null) {
                if (style.font != null) {
                    baseFont = getFont(style.font);
                    if (baseFont == null) {
                        baseFont = fDefaultFont;
                    }
                }
                if (style.foreground != null) {
                    foregroundColor = new Color(style.foreground.getRed(), style.foreground.getGreen(),
                            style.foreground.getBlue());
                }
                // Only set color, if not white
                if ((style.background != null)
                        && ((style.background.getRed() + style.background.getGreen() + style.background.getBlue()) < 255f * 3)) {
                    // The sum test skips only pure white: with channels of 0..255, any value below
                    // 255 in any channel makes the sum fall below 765.
                    backgroundColor = new Color(style.background.getRed(), style.background.getGreen(),
                            style.background.getBlue());
                }
            }
            // The direct content is drawn on immediately. saveState and restoreState keep the fill
            // and stroke colours set for this glyph from leaking into the next one.
            PdfContentByte cb = fPdfWriter.getDirectContent();

            cb.saveState();
            if ((availableWidth > 0) && (backgroundColor != null)) {
                cb.setColorFill(backgroundColor);
                // With page height 842, y = 100 and height 12, the fill box starts at 730 and
                // rises 12 points to the top of the line box.
                cb.rectangle((float) x, fPageHeight - (float) (y + height), (float) availableWidth, (float) height);
                cb.fill();
            }
            // Tabs and object replacement characters are not rendered as text
            if ((ch != '\t') && (ch != '\ufffc')) {
                fStringBuilder.append(ch);
                String string = fStringBuilder.toString();
                cb.beginText();
                cb.setColorFill(foregroundColor);
                // The text is positioned at the baseline and not at the box top, so the y value is
                // pageHeight - (y + baseline).
                cb.moveText((float) x, fPageHeight - (float) (y + baseline));
                cb.setFontAndSize(baseFont, (float) fontSize);
                cb.showText(string);
                cb.endText();
                fStringBuilder.delete(0, fStringBuilder.length());
            }

            // Decorations span the full availableWidth, so glyphs with zero width get none.
            if ((availableWidth > 0) && (style != null)
                    && ((style.strikeThroughStyle != null) || (style.underlineStyle != null))) {
                if (style.strikeThroughStyle != null) {
                    com.obrivik.textengine.Color color = style.strikeThroughStyle.getColor();
                    if (color != null) {
                        cb.setColorStroke(new Color(color.getRed(), color.getGreen(), color.getBlue()));
                    }
                    // The strike line sits a quarter of the font size above the baseline; at size
                    // 12 that is 3 points above it.
                    float strikethroughY = fPageHeight - (float) (y + baseline - fontSize / 4);
                    cb.moveTo((float) (x), strikethroughY);
                    cb.lineTo((float) (x + availableWidth), strikethroughY);
                    cb.stroke();
                }
                if (style.underlineStyle != null) {
                    com.obrivik.textengine.Color color = style.underlineStyle.getColor();
                    if (color != null) {
                        cb.setColorStroke(new Color(color.getRed(), color.getGreen(), color.getBlue()));
                    }
                    // The underline sits a sixth of the font size below the baseline; at size 12
                    // that is 2 points below it.
                    float underlineY = fPageHeight - (float) (y + baseline) - (float) fontSize / 6;
                    cb.moveTo((float) (x), underlineY);
                    cb.lineTo((float) (x + availableWidth), underlineY);
                    cb.stroke();
                }
            }
            cb.restoreState();
        }

        @Override
        public void drawImage(ImageSource imgSource, double x, double y, double availableWidth, double height) {
            String url = null;
            Object imageData = null;
            try {
                Image img;
                url = imgSource.getURL();
                if (url != null) {
                    // A URL takes precedence; raw image data is used only when the source has no
                    // URL.
                    img = Image.getInstance(new URL(url));
                } else {
                    imageData = imgSource.getImageData();
                    if (imageData instanceof ImageData) {
                        ImageData swtImgData = (ImageData) imageData;
                        // Raw pixels are passed to iText as three components of eight bits each.
                        img = Image.getInstance(swtImgData.width, swtImgData.height, 3, 8, swtImgData.data);
                    } else if (imageData instanceof ImageBuffer) {
                        ImageBuffer imageBuffer = (ImageBuffer) imageData;
                        img = Image.getInstance(imageBuffer.getWidth(), imageBuffer.getHeight(), 3, 8,
                                imageBuffer.getColorData());
                    } else {
                        throw new RuntimeException("Unknonwn image data class");
                    }
                }

                img.setAbsolutePosition((float) x, fPageHeight - (float) (y + height));
                img.scaleAbsolute((float) availableWidth, (float) height);
                // The image's absolute position and scaled size override the document flow, so the
                // zero margins do not move it.
                boolean added = fDocument.add(img);
                if (!added) {
                    sLogger.warn("Could not add image to the document");
                }
            } catch (Exception e) {
                sLogger.warn("Failed to create PDF image instance for URL '" + url + "' or image data '" + imageData
                        + "'", e);
            }
        }

        private BaseFont getFont(Font font) {
            String fontName = font.getName();
            // One specific font name is swapped for another before the lookup, so the cache key
            // uses the replacement name.
            if ("Courier Final Draft".equals(fontName)) {
                fontName = "Courier10 BT";
            }
            FontFamilyAndStyle fontFamilyAndStyle = new FontFamilyAndStyle(fontName, font.getStyle());
            BaseFont baseFont = fFontMap.get(fontFamilyAndStyle);
            // The containsKey check separates "not yet looked up" from "looked up and got null". A
            // failed lookup caches null, and drawGlyph then falls back to the default font.
            if ((baseFont == null) && !fFontMap.containsKey(fontFamilyAndStyle)) {
                try {
                    FontReference fontReference = fFontResolver.resolveFont(fontFamilyAndStyle.getName(),
                            fontFamilyAndStyle.getStyle());
                    if (fontReference != null) {
                        // Resolved font files are embedded with Identity-H encoding so that any
                        // character the file covers can be shown.
                        baseFont = BaseFont.createFont(encodedFontFilePath(fontReference.getFilePath(),
                                fontReference.getFaceIndex()), BaseFont.IDENTITY_H, true);
                    } else {
                        if (fontName.startsWith("Courier")) {
                            // Without a resolved file, names starting with Courier map to the
                            // built-in non-embedded Courier with CP1252 encoding, and all other
                            // names map to the default built-in font.
                            baseFont = BaseFont.createFont(BaseFont.COURIER, BaseFont.CP1252, false);
                        } else {
                            baseFont = BaseFont.createFont();
                        }
                    }
                } catch (DocumentException e) {
                    sLogger.warn(e);
                } catch (IOException e) {
                    sLogger.warn(e);
                }
                fFontMap.put(fontFamilyAndStyle, baseFont);
            }
            return baseFont;
        }

        private String encodedFontFilePath(String filePath, int faceIndex) {
            // A ",index" suffix is how iText picks one face out of a multi-face font file;
            // single-face files are passed through unchanged.
            if (filePath.endsWith(".ttc") || filePath.endsWith(".dfont")) {
                // Append the face index for true type collections (i.e. *.ttc)
                // and data fork fonts (i.e. *.dfont).
                return filePath + ',' + faceIndex;
            }
            return filePath;
        }
    }
}
