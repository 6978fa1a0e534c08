package com.obrivik.exporters;

import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.EmbeddedImageObject;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TabStop;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.util.Length;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.DqXWPFDocument;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import com.obrivik.ui.swt.image.ImageFormat;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTInline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFtnEdn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFtnEdnRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkup;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabTlc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalAlignRun;

/**
 * Document exporter that writes Microsoft OOXML documents (i.e. the Word 2007 file format).
 */
public class OOXMLExporter extends ParagraphExporter {
    
    private static final Logger sLogger = Logger.getLogger(OOXMLExporter.class);
    
    /**
     * The file extension to append to exported files.
     */
    public static final String sFileExtension = ".docx";
    
    /** The word document we are creating */
    private DqXWPFDocument fWordDocument;

    /**
     * Maps a named style's name to the Word style id created for it; filled only by
     * createNamedParagraphStyle.
     */
    private final HashMap<String, String> fNamedStyles = new HashMap<String, String>();

    /** Current paragraph object */
    private XWPFParagraph fCurrentParagraph;

    /** Next annotation identifier to be used, starts at zero and increment upwards */
    private BigInteger fNextCommentID = BigInteger.ZERO;

    /** Next footnote identifier to be used, starts at zero and increment upwards */
    private BigInteger fNextFootnoteID = BigInteger.ZERO;
    
    /** the string to write at the start of the next paragraph */
    private String fPendingNumber = "";

    
    
    /**
     * Public constructor.
     */
    public OOXMLExporter() {
        // Empty
    }
    
    
    public static ExporterInfo getExporterInfo() {
        return createTextExporterInfo(OOXMLExporter.class, 
                Messages.OOXML_EXPORTER_TYPE_NAME, 
                sFileExtension,
                com.obrivik.ui.swt.Messages.MAIN_WINDOW_SAVE_OOXML_DOCUMENT, 
                com.obrivik.ui.swt.Messages.MAIN_WINDOW_EXPORT_OOXML_MENU_LABEL);
    }


    @Override
    public String getName() {
        return getI18n().format(Messages.OOXML_EXPORTER_TYPE_NAME);
    }
    
    @Override
    protected String initializeDocument(DocumentAndPageModel documentSettings, String targetName, 
            OutputStreamProvider streamProvider) {
        PageModel pageStyle = documentSettings.pageModel;
        // set page size, margins etc
        initializeDocument(pageStyle, targetName, streamProvider);

        // set default character style
        CTFonts fonts = CTFonts.Factory.newInstance();
        TextSettings textSettings = documentSettings.textSettings;
        // The "base" character style must exist; its font becomes the document default name and
        // size.
        CharacterStyle baseStyle = textSettings.getCharacterStyle("base");
        final Font baseFont = baseStyle.getFont();
        storeFontName(fonts, baseFont);

        XWPFStyles xwpfStyles = fWordDocument.createStyles();
        xwpfStyles.setDefaultFonts(fonts);
        CTRPr runStyleProps = xwpfStyles.getDefaultRunStyle().getRPr();
        storeFontSize(runStyleProps, baseFont);
        
        // The footnote styles are registered up front so appendFootnote can refer to them by id.
        addFootnoteStyles(xwpfStyles);
        
        // Always returns null.
        return null;
    }
    
    /**
     * Add the Word styles used by footnotes.
     * @param xwpfStyles  Word styles collection object to add styles to
     */
    private void addFootnoteStyles(XWPFStyles xwpfStyles) {
        // add footnote reference style
        CTStyle ctFootnoteRef = CTStyle.Factory.newInstance();
        // appendFootnote refers to this id and to FootnoteText; renaming either here leaves
        // footnotes unstyled.
        ctFootnoteRef.setStyleId("FootnoteReference");
        ctFootnoteRef.setType(STStyleType.CHARACTER);
        
        ctFootnoteRef.addNewName().setVal("footnote reference");
        // Default Paragraph Font is the default style for character styles
        ctFootnoteRef.addNewBasedOn().setVal("DefaultParagraphFont");
        ctFootnoteRef.addNewUiPriority().setVal(new BigInteger("99"));
        // Semi-hidden plus unhide-when-used keeps these styles out of Word's style list until a
        // document uses them.
        ctFootnoteRef.addNewSemiHidden();
        ctFootnoteRef.addNewUnhideWhenUsed();
        
        CTRPr styleProps = ctFootnoteRef.addNewRPr();
        CTVerticalAlignRun ctVerticalAlignment = styleProps.addNewVertAlign();
        ctVerticalAlignment.setVal(STVerticalAlignRun.SUPERSCRIPT);

        xwpfStyles.addStyle(new XWPFStyle(ctFootnoteRef));
        
        // add footnote text style
        CTStyle ctFootnoteText = CTStyle.Factory.newInstance();
        ctFootnoteText.setType(STStyleType.PARAGRAPH);
        ctFootnoteText.setStyleId("FootnoteText");
        ctFootnoteText.addNewName().setVal("footnote text");
        // all paragraph text is based off of Normal unless otherwise specified
        ctFootnoteText.addNewBasedOn().setVal("Normal");
        // FootnoteText and FootnoteTextChar link to each other, and both set 10 pt (20
        // half-points).
        ctFootnoteText.addNewLink().setVal("FootnoteTextChar");
        ctFootnoteText.addNewUiPriority().setVal(new BigInteger("99"));
        ctFootnoteText.addNewSemiHidden();
        ctFootnoteText.addNewUnhideWhenUsed();
        
        CTRPr ctRpr = ctFootnoteText.addNewRPr();
        // 20 half points is 10 points
        ctRpr.addNewSz().setVal(new BigInteger("20"));
        ctRpr.addNewSzCs().setVal(new BigInteger("20"));
        
        xwpfStyles.addStyle(new XWPFStyle(ctFootnoteText));

        // add paragraph character style for footnote text
        CTStyle ctFootnoteTextChar = CTStyle.Factory.newInstance();
        ctFootnoteTextChar.setCustomStyle(STOnOff.X_1);
        ctFootnoteTextChar.setStyleId("FootnoteTextChar");
        ctFootnoteTextChar.setType(STStyleType.CHARACTER);
        
        ctFootnoteTextChar.addNewName().setVal("Footnote Text Char");
        // Default Paragraph Font is the default style for character styles
        ctFootnoteTextChar.addNewBasedOn().setVal("DefaultParagraphFont");
        ctFootnoteTextChar.addNewLink().setVal("FootnoteText");
        ctFootnoteTextChar.addNewUiPriority().setVal(new BigInteger("99"));
        ctFootnoteTextChar.addNewSemiHidden();
        
        CTRPr charStyleProps = ctFootnoteTextChar.addNewRPr();
        // 20 half points is 10 points
        charStyleProps.addNewSz().setVal(new BigInteger("20"));
        charStyleProps.addNewSzCs().setVal(new BigInteger("20"));
        
        xwpfStyles.addStyle(new XWPFStyle(ctFootnoteTextChar));
    }

    
    @Override
    protected String initializeDocument(PageModel documentStyle, 
            String targetName, OutputStreamProvider streamProvider) {
        fWordDocument = new DqXWPFDocument();
        fWordDocument.getProperties().getCoreProperties().setCreator("ObriVik");
        
        // Page size and margins are in twips, 20 per point. For example, 612 x 792 pt becomes
        // 12240 x 15840.
        CTSectPr pageSettings = fWordDocument.getDocument().getBody().addNewSectPr();
        CTPageSz pageSize = pageSettings.addNewPgSz();
        BigInteger pageWidth  = BigInteger.valueOf(lengthInPointsToUnit(documentStyle.getPageWidth(), word_UNITS_IN_POINTS, true));
        pageSize.setW(pageWidth);
        
        BigInteger pageHeight = BigInteger.valueOf(lengthInPointsToUnit(documentStyle.getPageHeight(), word_UNITS_IN_POINTS, true));
        pageSize.setH(pageHeight);
        
        // Only the margins at index 0 are written; the document has one section.
        Margins pageMargins = documentStyle.getPageMargins(0);
        
        Length tmargin = pageMargins.getTopMargin();
        sLogger.trace("topMargin: " + tmargin);
        // apply header
        tmargin = tmargin.add(ExportUtils.computeHeaderHeight(documentStyle));
        sLogger.trace("topMargin + header: " + tmargin);

        Length bmargin = pageMargins.getBottomMargin();
        sLogger.trace("bottomMargin: " + bmargin);
        // apply footer
        bmargin = bmargin.add(ExportUtils.computeFooterHeight(documentStyle));
        sLogger.trace("bottomMargin + footer: " + bmargin);

        CTPageMar margins = pageSettings.addNewPgMar();
        margins.setLeft(BigInteger.valueOf(lengthInPointsToUnit(pageMargins.getLeftMargin(), word_UNITS_IN_POINTS, true)));
        margins.setTop(BigInteger.valueOf(lengthInPointsToUnit(tmargin, word_UNITS_IN_POINTS, true)));
        margins.setRight(BigInteger.valueOf(lengthInPointsToUnit(pageMargins.getRightMargin(), word_UNITS_IN_POINTS, true)));
        margins.setBottom(BigInteger.valueOf(lengthInPointsToUnit(bmargin, word_UNITS_IN_POINTS, true)));

        return null;
    }

    @Override
    protected void appendParagraph(ParagraphStyle paragraphStyle, TextSettings textSettings) {
        fCurrentParagraph = fWordDocument.createParagraph();
        setParagraphStyle(fCurrentParagraph, paragraphStyle, textSettings);
        Bullet pBullet = paragraphStyle.getBullet();
        // Only TEXT bullets with a non-null trailing text are carried over; any other bullet
        // leaves nothing pending.
        if (pBullet != null && Bullet.Style.TEXT.equals(pBullet.getStyle())
                && pBullet.getTextAfter() != null) {
            // this paragraph starts a list item with a text bullet
            fPendingNumber = pBullet.getTextAfter();
        } else {
            fPendingNumber = "";
        }
    }

    @Override
    protected void appendText(String text, CharacterStyle characterStyle) {
        // write the pending bullet text first
        if (fPendingNumber.length() > 0) {
            // The bullet text is written only when the paragraph's first text arrives, in that
            // text's character style. A paragraph that receives no text never shows its bullet,
            // and the next appendParagraph clears it.
            XWPFRun bullet = createRun(fCurrentParagraph, characterStyle);
            bullet.setText(fPendingNumber + "  "); // space for tab emulation
            fPendingNumber = "";
        }
        appendText(fCurrentParagraph, text, characterStyle);
    }
    
    /**
     * Append text to the current paragraph.
     * @param wordParagraph  POI paragraph object to append text to
     * @param text           text to append
     * @param characterStyle  character style of text
     */
    private static void appendText(XWPFParagraph wordParagraph, String text, CharacterStyle characterStyle) {
        // Splits the text at tabs and gives each piece its own run in the same character style,
        // with each tab as a separate tab element. "a\tb" becomes three runs: "a", a tab, "b".
        // "\t\t" becomes two tab runs, and empty text adds no run at all.
        int curChar = 0;
        while (curChar < text.length()) {
            // create run with character style for this segment
            XWPFRun curRun = createRun(wordParagraph, characterStyle);
            // find the next tab
            int nextTab = text.length();
            int tabLoc;
            tabLoc = text.indexOf('\t', curChar);
            if (tabLoc == curChar) {
                // current write position is at a tab, output the tab character and move the write position up one character
                // so as to skip the tab and go onto writing the next bit of text
                curRun.getCTR().addNewTab();
                curChar = tabLoc + 1;
            } else {
                if (tabLoc > curChar) {
                    // tab found, truncate to tab position
                    nextTab = tabLoc;
                }
                curRun.setText(text.substring(curChar, nextTab));
                // move the write position to the start of the tab
                curChar = nextTab;
            }
        }
    }

    @Override
    protected void appendAnnotation(AnnotationTextObject annotationTextObject) {
        // create the annotation in the corresponding annotation document part
        CTComment ctAnnotation = 
                fWordDocument.createCommentsDocument().getComments().addNewComment();
        // The comment and its reference run share the current fNextCommentID before it is
        // incremented, so they pair up by id. Ids run 0, 1, 2 in document order.
        ctAnnotation.setId(fNextCommentID);
        // create the annotation marker in the document part
        XWPFRun run = fCurrentParagraph.createRun();
        CTMarkup ctr = run.getCTR().addNewCommentReference();
        ctr.setId(fNextCommentID);
        fNextCommentID = fNextCommentID.add(BigInteger.ONE);
        
        ctAnnotation.setAuthor(annotationTextObject.getAuthor());
        
        long time = annotationTextObject.getModificationTime();
        if (time < 0) {
            time = annotationTextObject.getCreationTime();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        ctAnnotation.setDate(cal);
        
        // add a paragraph for each line in the annotation
        String[] lines = annotationTextObject.getText().split("\n");
        // split drops trailing empty strings, so "a\n\n" gives one paragraph. Empty text still
        // gives one empty paragraph.
        for (String line : lines) {
            CTP wordParagraph = ctAnnotation.addNewP();
            CTR paragraphRun = wordParagraph.addNewR();
            paragraphRun.addNewT().setStringValue(line);
        }
    }

    @Override
    protected void appendFootnote(Footnote footnote) {
        // create the footnote in the corresponding footnote document part
        CTFtnEdn ctFootnote = CTFtnEdn.Factory.newInstance();
        // The footnote body and its reference marker share fNextFootnoteID, which is advanced
        // before the body paragraphs are written.
        ctFootnote.setId(fNextFootnoteID);
        // create the footnote marker in the document part
        XWPFRun run = fCurrentParagraph.createRun();
        // The marker uses the FootnoteReference character style from addFootnoteStyles, which
        // makes it superscript. The style ids used here must match the ones created there.
        run.getCTR().addNewRPr().addNewRStyle().setVal("FootnoteReference");
        CTFtnEdnRef footRef = run.getCTR().addNewFootnoteReference();
        footRef.setId(fNextFootnoteID);
        fNextFootnoteID = fNextFootnoteID.add(BigInteger.ONE);
        
        final XWPFFootnote ctAnnotation = fWordDocument.createFootnotes().addFootnote(ctFootnote);
        Document annotationDocument = footnote.getDocument();
        int numParagraphs = annotationDocument.countParagraphs();
        
        for (int count = 0; count < numParagraphs; count++) {
            Paragraph annotationPara = annotationDocument.paragraphAt(count);
            // add a paragraph for each paragraph in the footnote
            final XWPFParagraph xwpfParagraph = ctAnnotation.addNewParagraph(null);
            final CTP ctPara = xwpfParagraph.getCTP();
            CTPPr rpr = ctPara.addNewPPr();
            rpr.addNewPStyle().setVal("FootnoteText");
            // Only the first footnote paragraph gets the footnoteRef mark, so the number appears
            // once, at the start of the footnote text.
            if (count == 0) {
                // add footnote reference style and footnote ref marker
                CTR footnoteRef = ctPara.addNewR();
                footnoteRef.addNewRPr().addNewRStyle().setVal("FootnoteReference");
                footnoteRef.addNewFootnoteRef();
            }
            
            
            // create a visitor to handle writing footnote paragraph parts
            DocumentPartVisitor annotationVisitor = new DocumentPartVisitor() {
                
                private boolean fTextAppended = false;
                
                @Override
                protected void end() {
                    // no implementation required
                }
                
                @Override
                protected void appendText(String text, CharacterStyle characterStyle) {
                    if (fTextAppended) {
                        // now the first run has been add then all subequent runs need a space prefix
                        text = " " + text;
                        fTextAppended = true;
                    }
                    OOXMLExporter.appendText(xwpfParagraph, text, characterStyle);
                }
                
                @Override
                protected void appendPageBreak() {
                    // page breaks not supported in annotations
                }
                
                @Override
                protected void appendParagraph(Paragraph documentPara) {
                    // use the default OOXML base Normal style for paragraphs in footnotes
                }
                
                @Override
                protected void appendLineSeparator(CharacterStyle characterStyle) {
                    // no line separators supported in annotations
                }
                
                @Override
                protected void appendImage(ImageObject imageObject) {
                    // Images inside a footnote go into the footnote paragraph, not the body's
                    // current paragraph.
                    OOXMLExporter.this.appendImage(xwpfParagraph, imageObject);
                }

                @Override
                protected void appendFootnote(Footnote footnote) {
                    // no nested footnotes
                }
                
                @Override
                protected void appendAnnotation(AnnotationTextObject annotationTextObject) {
                    // no nested annotations
                }
            };
            
            // append the footnote paragraph parts the created paragraph
            annotationVisitor.visitDocumentPart(annotationPara);

        }
    }

    @Override
    protected void appendImage(ImageObject imageObject) {
        appendImage(fCurrentParagraph, imageObject);
    }

    /**
     * Append an image to the paragraph specified
     * @param wordParagraph  POI paragraph object to append image to
     * @param imageObject    image object to append
     */
    private void appendImage(XWPFParagraph wordParagraph, ImageObject imageObject) {
        // Any failure here, including an unrecognised format, is logged and the image is dropped.
        // The export itself carries on.
        try {
            byte [] imageData = null;
            if (imageObject instanceof EmbeddedImageObject) {
                EmbeddedImageObject embeddedImage = (EmbeddedImageObject) imageObject;
                // Embedded images keep their stored compressed bytes when their format is
                // detected. Any other image object is re-encoded as PNG.
                imageData = embeddedImage.getImageDataRef().getCompressedData();
            }
            // determine the Word picture type from the image data
            int imageFormatCode;
            if (imageData == null) {
                imageData = ImageUtils.convertToPng(imageObject.getImageData());
                imageFormatCode = XWPFDocument.PICTURE_TYPE_PNG;
            } else {
                String imageFormat = ImageFormat.detectFormat(new ByteArrayInputStream(imageData));
                if ("WinBMP".equals(imageFormat)) {
                    imageFormatCode = XWPFDocument.PICTURE_TYPE_BMP;
                } else if ("GIF".equals(imageFormat)) {
                    imageFormatCode = XWPFDocument.PICTURE_TYPE_GIF;
                } else if ("JPEG".equals(imageFormat)) {
                    imageFormatCode = XWPFDocument.PICTURE_TYPE_JPEG;
                } else if ("PNG".equals(imageFormat)) {
                    imageFormatCode = XWPFDocument.PICTURE_TYPE_PNG;
                } else if ("TIFF".equals(imageFormat)) {
                    imageFormatCode = XWPFDocument.PICTURE_TYPE_TIFF;
                } else if ("OS2BMP".equals(imageFormat)) {
                    // Both bitmap variants map to Word's single BMP picture type.
                    imageFormatCode = XWPFDocument.PICTURE_TYPE_BMP;
                } else {
                    // Thrown only to reach the catch below, which skips the image.
                    throw new RuntimeException("Image format not detected");
                }
            }
            
            ByteArrayInputStream imageStream = new ByteArrayInputStream(imageData);
            
            // sizes in EMU (12700 per point)
            int width = lengthInPointsToUnit(imageObject.getWidth(), 12700);
            int height = lengthInPointsToUnit(imageObject.getHeight(), 12700);
            
            Margins imageMargins = imageObject.getMargins();
            // Margins use the same EMU scale as width and height: 1 pt is 12700, so 72 pt is
            // 914400.
            int leftMargin = lengthInPointsToUnit(imageMargins.getLeftMargin(), 12700);
            int rightMargin = lengthInPointsToUnit(imageMargins.getRightMargin(), 12700);
            int topMargin = lengthInPointsToUnit(imageMargins.getTopMargin(), 12700);
            int bottomMargin = lengthInPointsToUnit(imageMargins.getBottomMargin(), 12700);
            
            XWPFRun imageRun = wordParagraph.createRun();
            imageRun.addPicture(imageStream, imageFormatCode, imageObject.getImageID(), width, height);
            // POI takes no margins; they go onto the inline drawing it has just added.
            CTInline inline = imageRun.getCTR().getDrawingArray(imageRun.getCTR().sizeOfDrawingArray() - 1).getInlineArray(0);
            inline.setDistL(leftMargin);
            inline.setDistR(rightMargin);
            inline.setDistT(topMargin);
            inline.setDistB(bottomMargin);

        } catch (Exception e) {
            sLogger.warn("Failed to add image", e);
        }
    }

    /**
     * Create a run for text with a particular character style and add it to the paragraph given.
     * @param wordParagraph  POI object to add run to
     * @param characterStyle  character style
     * @return  POI run object - text can be added to this object
     */
    private static XWPFRun createRun(XWPFParagraph wordParagraph, CharacterStyle characterStyle) {
        // Runs of a named character style get no run properties here. Only anonymous styles are
        // written, and then only their overridden properties.
        XWPFRun result = wordParagraph.createRun();
        if (characterStyle.getName() == null) {
            // only explicitly set run style if there if style is anonymous
            CTRPr props = null;
            if (result.getCTR().isSetRPr()) {
                props = result.getCTR().getRPr();
            } else {
                props = result.getCTR().addNewRPr();
            }
            applyCharacterStyle(characterStyle, props, true);
        }

        return result;
    }
    
    @Override
    protected void appendPageBreak() {
        // Ignored until a paragraph has been started, so a break before the first paragraph is
        // dropped.
        if (fCurrentParagraph != null) {
            XWPFRun run = fCurrentParagraph.createRun();
            run.addBreak(BreakType.PAGE);
        }
    }

    @Override
    protected void appendLineSeparator() {
        // Same rule: a line separator before the first paragraph is dropped.
        if (fCurrentParagraph != null) {
            XWPFRun run = fCurrentParagraph.createRun();
            run.addBreak(BreakType.TEXT_WRAPPING);
        }
    }

    @Override
    protected String writeToStream(OutputStream outputStream) {
        String errorMessage = null;
        try {
            // Returns null on success. An IOException is logged and returned as the localized
            // message with the exception text appended.
            fWordDocument.write(outputStream);
        } catch (IOException e) {
            errorMessage = getI18n().format(Messages.OOXML_EXPORTER_ERROR) 
                    + e.getLocalizedMessage();
            sLogger.error("Failed to export Word format", e);
        }
        return errorMessage;
    }

    /**
     * Convert the color value to a hex string of the format "rrggbb".
     * @param color  value of the color to convert
     * @return  rrggbb hex string
     */
    private static String toHexString(Color color) {
        // Each channel is padded to two lowercase hex digits. For example, red 255, green 128,
        // blue 0 gives "ff8000".
        int colorRed = color.getRed();
        int colorGreen = color.getGreen();
        int colorBlue = color.getBlue();
        
        String result = String.format("%02x%02x%02x", colorRed, colorGreen, colorBlue);

        return result;
    }
    
    /**
     * Set the paragraph style on the specified paragraph.
     * @param wordParagraph  paragraph object to set the style on
     * @param paragraphStyle  paragraph style to set on paragraph
     * @param textSettings  document level text settings
     */
    private void setParagraphStyle(XWPFParagraph wordParagraph, ParagraphStyle paragraphStyle, TextSettings textSettings) {
        // Word gets the style of the named ancestor. A paragraph whose named ancestor has no name
        // gets no Word style, only direct properties.
        ParagraphStyle namedStyle = paragraphStyle.getNamedAncestor();
        String paragraphStyleName = namedStyle.getName();
        if (paragraphStyleName != null) {
            // named style so get the mapped id or create the style if not yet used
            String styleId = fNamedStyles.get(paragraphStyleName);
            // fNamedStyles caches created style ids, so each named style is added to the styles
            // part once, however many paragraphs use it.
            if (styleId == null) {
                styleId = createNamedParagraphStyle(fWordDocument, namedStyle, textSettings);
            }
            wordParagraph.setStyle(styleId);
        }

        // getFontSize falls back to 12 pt when no character style exists for the name.
        CharacterStyle baseStyle = textSettings.getCharacterStyle(paragraphStyleName);
        float baseFontSize = getFontSize(baseStyle);
        // Direct paragraph properties are written only when the style differs from its named
        // ancestor or has no name. A paragraph using a named style unchanged relies on the Word
        // style alone.
        if (namedStyle != paragraphStyle || paragraphStyleName == null) {
            // any anonymous style or named style where there is an anonymous ancesor (or its name is null)
            setAnonymousParagraphStyle(wordParagraph, paragraphStyle, baseFontSize);
        }
    }
    
    /**
     * Set an anonymous paragraph style on the specified paragraph.
     * @param wordParagraph  paragraph object to set the style on
     * @param paragraphStyle  paragraph style to set on paragraph
     * @param baseFontSize    base font size to use in style
     */
    private void setAnonymousParagraphStyle(XWPFParagraph wordParagraph, ParagraphStyle paragraphStyle, float baseFontSize) {
        CTPPr ctPParagraphStyle = null;

        // Reuses the paragraph's pPr when one exists instead of adding a second one.
        if (wordParagraph.getCTP().isSetPPr()) {
            ctPParagraphStyle = wordParagraph.getCTP().getPPr();
        } else {
            ctPParagraphStyle = wordParagraph.getCTP().addNewPPr();
        }

        // although we've mapped all of our named styles, the actual attributes of the 
        // style may still have anonymous overrides
        applyParagraphStyle(paragraphStyle, ctPParagraphStyle, baseFontSize, /* allProperties= */true);
    }
    
    /**
     * Create a paragraph style for the specified style (with no reference to any other styles -
     * i.e. assume parent style definitions have been merged in ) and return the newly create style's id.
     * @param wordDocument  document object to create style for
     * @param namedStyle  style to map
     * @param textSettings  document level text settings - used for default attribute values
     * @return  id of newly created style
     */
    private String createNamedParagraphStyle(XWPFDocument wordDocument, ParagraphStyle namedStyle, TextSettings textSettings) {
        // Style ids are the name with spaces removed, so "Scene Heading" becomes "SceneHeading"
        // and names that differ only in spaces share one id. The name-to-id mapping is stored
        // before the style is built.
        String styleId = namedStyle.getName().replace(" ", ""); // hack to select an id that will be readable in Word

        // save mapping of style name to style id
        fNamedStyles.put(namedStyle.getName(), styleId);

        CTStyle ctStyle  = CTStyle.Factory.newInstance();
        ctStyle.setStyleId(styleId);

        CTString styleName = CTString.Factory.newInstance();
        styleName.setVal(namedStyle.getName());
        ctStyle.setName(styleName);

        CTOnOff onOffProperty = CTOnOff.Factory.newInstance();
        // An on/off element with no val counts as on, so both unhideWhenUsed and qFormat are
        // switched on.
        ctStyle.setUnhideWhenUsed(onOffProperty );
        ctStyle.setQFormat(onOffProperty);


        CTPPr pPr = CTPPr.Factory.newInstance();
        CharacterStyle namedCharStyle = textSettings.getCharacterStyle(namedStyle.getName());
        applyParagraphStyle(namedStyle, pPr, getFontSize(namedCharStyle), /* allProperties= */false);
        ctStyle.setPPr(pPr);

        CTRPr runProperties = ctStyle.isSetRPr() ? ctStyle.getRPr() : ctStyle.addNewRPr();
        // flag bit 1 marks a style written in capitals
        if ((namedStyle.getFlags() & ParagraphStyle.ALL_CAPS) != 0) {
            runProperties.addNewCaps();
        }

        if (namedCharStyle != null) {
            // Passing false writes every character property rather than only overrides, so the
            // Word style stands alone. CAPS_STYLE is among them: a REGULAR caps style switches the
            // caps flag added above back off, while ALL_CAPS or SMALL_CAPS keep it on.
            applyCharacterStyle(namedCharStyle, runProperties, false);
        }

        XWPFStyle newStyle = new XWPFStyle(ctStyle);
        // the native type and the style type don't seem to map too well (at least not in POI) so assume paragraph style
        newStyle.setType(STStyleType.PARAGRAPH);

        XWPFStyles ctStyles = wordDocument.createStyles();
        ctStyles.addStyle(newStyle);

        return styleId;
    }
    
    /**
     * Set the attributes stored on a character style on a POI run properties object.
     * @param characterStyle  character style to set onto run properties
     * @param ctRunProperties  run properties to set attributes to
     * @param allProperties    <code>true</code> if only the style's overridden properties are to be set<br>
     *                         <code>false</code> if all properties are to be set
     */
    private static void applyCharacterStyle(CharacterStyle characterStyle, CTRPr ctRunProperties, boolean allProperties) {
        Font requiredFont = characterStyle.getFont();
        // With allProperties true only the style's overridden properties are written. With false
        // every value of CharacterStyle.Property is written.
        EnumSet<CharacterStyle.Property> overriddenProperties = allProperties ? characterStyle.getOverriddenProperties() : EnumSet.allOf(CharacterStyle.Property.class);
        
        if (overriddenProperties.contains(CharacterStyle.Property.FONT_NAME)) {
            CTFonts rFont = ctRunProperties.isSetRFonts() ? ctRunProperties.getRFonts() : ctRunProperties.addNewRFonts();
            storeFontName(rFont, requiredFont);
        }
        
        if (overriddenProperties.contains(CharacterStyle.Property.FONT_SIZE)) {
            storeFontSize(ctRunProperties, requiredFont);
        }
        if (overriddenProperties.contains(CharacterStyle.Property.BOLD)) {
            CTOnOff rBold = ctRunProperties.isSetB() ? ctRunProperties.getB() : ctRunProperties.addNewB();
            if (requiredFont.isBold()) {
                rBold.setVal(STOnOff.TRUE);
            } else {
                rBold.setVal(STOnOff.FALSE);
            }
        }
        if (overriddenProperties.contains(CharacterStyle.Property.ITALIC)) {
            CTOnOff rItalic = ctRunProperties.isSetI() ? ctRunProperties.getI() : ctRunProperties.addNewI();
            if (requiredFont.isItalic()) {
                rItalic.setVal(STOnOff.TRUE);
            } else {
                rItalic.setVal(STOnOff.FALSE);
            }
        }
        if (overriddenProperties.contains(CharacterStyle.Property.CAPS_STYLE)) {
            CapsStyle capsStyle = characterStyle.getCapsStyle();
            switch (capsStyle) {
                // REGULAR only switches off caps flags that are already present; it adds none.
                case REGULAR:
                    if (ctRunProperties.isSetCaps()) {
                        CTOnOff rCaps = ctRunProperties.getCaps();
                        rCaps.setVal(STOnOff.FALSE);
                    }
                    if (ctRunProperties.isSetSmallCaps()) {
                        CTOnOff rCaps = ctRunProperties.getSmallCaps();
                        rCaps.setVal(STOnOff.FALSE);
                    }
                    break;
                case ALL_CAPS:
                    CTOnOff rCaps = ctRunProperties.isSetCaps() ? ctRunProperties.getCaps() : ctRunProperties.addNewCaps();
                    rCaps.setVal(STOnOff.TRUE);
                    if (ctRunProperties.isSetSmallCaps()) {
                        CTOnOff rSmallCaps = ctRunProperties.getSmallCaps();
                        rSmallCaps.setVal(STOnOff.FALSE);
                    }
                    break;
                // Small caps sets caps on as well as smallCaps.
                case SMALL_CAPS:
                    rCaps = ctRunProperties.isSetCaps() ? ctRunProperties.getCaps() : ctRunProperties.addNewCaps();
                    rCaps.setVal(STOnOff.TRUE);

                    CTOnOff rSmallCaps = ctRunProperties.isSetSmallCaps() ? ctRunProperties.getSmallCaps() : ctRunProperties.addNewSmallCaps();
                    rSmallCaps.setVal(STOnOff.TRUE);
                    break;
                default:
                    // no implementation required
                    break;
            }
        }
        
        // Strike-through and underline are written whenever the style has them, whatever the
        // overridden-property set holds.
        if (characterStyle.getStrikeThrough() != null) {
            CTOnOff rSTrike = ctRunProperties.isSetStrike() ? ctRunProperties.getStrike() : ctRunProperties.addNewStrike();
            rSTrike.setVal(STOnOff.TRUE);
        }
        UnderlineStyle requiredUnderlineStyle = characterStyle.getUnderlined();
        if (requiredUnderlineStyle != null) {
            UnderlinePatterns underLineStyle = null;
            switch (requiredUnderlineStyle.getStyle()) {
                case SINGLE:
                    underLineStyle = UnderlinePatterns.SINGLE;
                    break;
                case DOUBLE:
                    underLineStyle = UnderlinePatterns.DOUBLE;
                    break;
                // Both error and squiggle underlines become a wave underline.
                case ERROR:
                case SQUIGGLE:
                    underLineStyle = UnderlinePatterns.WAVE;
                    break;
                default:
                    // no Word equivalent, leave the underline unset
                    underLineStyle = null;
                    break;
            }
            
            if (underLineStyle != null) {
                CTUnderline rUnderline = ctRunProperties.getU() == null ? ctRunProperties.addNewU() : ctRunProperties.getU();
                // The conversion goes through the numeric value, so UnderlinePatterns and
                // STUnderline must number each pattern alike.
                rUnderline.setVal(STUnderline.Enum.forInt(underLineStyle.getValue()));
            }
        }

        if (overriddenProperties.contains(CharacterStyle.Property.FOREGROUND_COLOR)) {
            Color foregroundColor = characterStyle.getForegroundColor();
            if (foregroundColor != null) {
                String hexColor = toHexString(foregroundColor);
                CTColor rColor = ctRunProperties.isSetColor() ? ctRunProperties.getColor() : ctRunProperties.addNewColor();
                rColor.setVal(hexColor);
            }
        }

        if (overriddenProperties.contains(CharacterStyle.Property.BACKGROUND_COLOR)) {
            Color backgroundColor = characterStyle.getBackgroundColor();
            
            if (backgroundColor != null) {
                CTShd rShd = ctRunProperties.isSetShd() ? ctRunProperties.getShd() : ctRunProperties.addNewShd();
                rShd.setFill(toHexString(backgroundColor));
            }
        }
    }


    /**
     * Set the attributes stored on a paragraph style on a POI paragraph properties object.
     * @param paragraphStyle  paragraph style to set onto paragraph properties
     * @param ctParagraphProperties  paragraph properties to set attributes to
     * @param baseFontSize    base font size used for font size relative line spacing
     * @param allProperties    not used
     */
    private void applyParagraphStyle(ParagraphStyle paragraphStyle, CTPPr ctParagraphProperties, float baseFontSize, boolean allProperties) {
          ParagraphAlignment word_align = null;
          switch (paragraphStyle.getAlignment()) {
              case RIGHT:
                  word_align = ParagraphAlignment.RIGHT;
                  break;
              case CENTERED:
                  word_align = ParagraphAlignment.CENTER;
                  break;
              case JUSTIFIED:
                  word_align = ParagraphAlignment.BOTH;
                  break;
              case LEFT:
                  // default Word alignment is left
              default:
                  // all other alignments are written as left
                  word_align = ParagraphAlignment.LEFT;
                  break;
          }

        // Every branch of the switch assigns an alignment, so jc is always written.
        if (word_align != null) {
              CTJc ctJc = ctParagraphProperties.isSetJc() ? ctParagraphProperties.getJc() : ctParagraphProperties.addNewJc();
              // Same numeric conversion between ParagraphAlignment and STJc; both must number the
              // alignments alike.
              STJc.Enum jc = STJc.Enum.forInt(word_align.getValue());
              ctJc.setVal(jc);
          }

          // set line spacing, alignment, indentation and space above / below 
          CTSpacing spacing = ctParagraphProperties.isSetSpacing() ? ctParagraphProperties.getSpacing() : ctParagraphProperties.addNewSpacing();

          // Spacing before and after is in twips: 6 pt is 120.
          BigInteger topSpacing = lengthToBigInt(paragraphStyle.getParagraphSpacingTop());
          spacing.setBefore(topSpacing);

          BigInteger bottomSpacing = lengthToBigInt(paragraphStyle.getParagraphSpacingBottom());

          spacing.setAfter(bottomSpacing);
          // The AUTO rule is set for every paragraph, so the setLine value below is always a
          // fraction of a line in 240ths, never a height in twips.
          spacing.setLineRule(STLineSpacingRule.AUTO);
          // specify line size in single line steps
          if (paragraphStyle.getLineSpacing() != null) {
              float fixedLineHeight;
              Length lineHeightSpecifier = paragraphStyle.getLineSpacing();
              if (lineHeightSpecifier.getUnit() == Length.Unit.FONT_SIZE_RELATIVE) {
                  // units are relative to font size for the text style
                  fixedLineHeight = lineHeightSpecifier.getValue() * baseFontSize;
              } else {
                  // assume in points
                  fixedLineHeight = lengthInPointsToUnit(paragraphStyle.getLineSpacing(), 1);
              }
              // express the line height as a multiple of the base line height (1.2 times the font size)
              float lineSpacingMultiplier = (baseFontSize + fixedLineHeight) / baseFontSize;
              lineSpacingMultiplier = lineSpacingMultiplier / 1.2F;
              // Under the FONT_SIZE_RELATIVE unit the spacing is a gap added to one font size. For
              // example, base 12 pt and value 0.5 give 6 pt. Then (12 + 6) / 12 = 1.5, divided by
              // 1.2 gives 1.25, and 1.25 * 240 = 300. With the AUTO rule Word reads this value in
              // 240ths of a line, so 300 is one and a quarter lines.
              spacing.setLine(BigInteger.valueOf(Math.round(lineSpacingMultiplier * 240)));
          } else {
              // Without a line spacing the value is fixed at 200, which under the AUTO rule is
              // about 0.83 of a single line (200 / 240).
              spacing.setLine(BigInteger.valueOf(200L));
          }

          CTInd indent = ctParagraphProperties.isSetInd() ? ctParagraphProperties.getInd() : ctParagraphProperties.addNewInd();
          indent.setFirstLine(lengthToBigInt(paragraphStyle.getFirstLineIndent()));
          // Indents use the same twips scale: 36 pt is 720.
          indent.setLeft(lengthToBigInt(paragraphStyle.getLeftIndent()));
          indent.setRight(lengthToBigInt(paragraphStyle.getRightIndent()));
          
          List<TabStop> tabStops = paragraphStyle.getTabStops();
        
          if (tabStops != null && tabStops.size() > 0) {
              CTTabs tabs = ctParagraphProperties.addNewTabs();
              for (TabStop tabStop : tabStops) {
                  CTTabStop tab = tabs.addNewTab();
                  // Tab stops are written without a leader. Justified and any other alignment fall
                  // back to left.
                  tab.setLeader(STTabTlc.NONE);
                  // Tab positions are in twips: 72 pt is 1440.
                  BigInteger position = BigInteger.valueOf(lengthInPointsToUnit(tabStop.getPosition(), word_UNITS_IN_POINTS));
                  tab.setPos(position);
                  STTabJc.Enum alignment = null;
                  switch (tabStop.getAlignment()) {
                      case RIGHT:
                          alignment = STTabJc.RIGHT;
                          break;
                      case CENTERED:
                          alignment = STTabJc.CENTER;
                          break;
                      case LEFT:
                          // default align is left
                      default:
                          // treat all other alignments (such as justified) as left
                          alignment = STTabJc.LEFT;
                          break;
                  }
                  tab.setVal(alignment);
              }
        
          }
    }
    
    /**
     * Convert a length to a big integer in <i>native</i> word units.
     * @param length  length to convert
     * @return        length in <i>native</i> word units
     */
    private BigInteger lengthToBigInt(Length length) {
        // 20 twips per point, so 72 pt is 1440.
        return lengthToBigInt(length, word_UNITS_IN_POINTS);
    }
    
    /**
     * Convert the length given to the units specified and return the result as a BigInteger.
     * @param length  length to convert
     * @param unitsInPoint  units to convert the length to
     * @return  converted length
     */
    private BigInteger lengthToBigInt(Length length, int unitsInPoint) {
        return BigInteger.valueOf(lengthInPointsToUnit(length, unitsInPoint));
    }
    
    /** conversion factor between twips and points */
    private static final int word_UNITS_IN_POINTS = 20;

    /**
     * Falls back to 12 pt when there is no character style.
     */
    private static float getFontSize(CharacterStyle characterStyle) {
        float fontSize;
        if (characterStyle != null) {
            fontSize = characterStyle.getFont().getSize();
        } else {
            fontSize = 12.0F;
        }
          
        return fontSize;
    }

    private static void storeFontName(CTFonts ctFontSelection, Font font) {
        String fontName = font.getName();
        // Any name containing "Courier" maps to Courier New. The same name goes to all four font
        // slots, so the font applies in every script.
        if (fontName.contains("Courier")) {
            // map any Courier variant to Courier New
            fontName = "Courier New";
        }
        ctFontSelection.setCs(fontName);
        ctFontSelection.setAscii(fontName);
        ctFontSelection.setHAnsi(fontName);
        ctFontSelection.setEastAsia(fontName);
    }

    private static void storeFontSize(CTRPr ctRunProperties, Font font) {
          // Word font size uses points * 2
          BigInteger fontSize = BigInteger.valueOf(Math.round(font.getSize() * 2.0));
          CTHpsMeasure rSize = ctRunProperties.isSetSz() ? ctRunProperties.getSz() : ctRunProperties.addNewSz();
          rSize.setVal(fontSize );

          CTHpsMeasure rSizeCs = ctRunProperties.isSetSzCs() ? ctRunProperties.getSzCs() : ctRunProperties.addNewSzCs();
          rSizeCs.setVal(fontSize);

    }

}
