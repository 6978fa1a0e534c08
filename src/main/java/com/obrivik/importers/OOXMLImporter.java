/*
 * Converts a .docx stream into a ScriptDocument: Apache POI parses the file, and each paragraph
 * becomes an ImportedTextPart that the inherited importTextPart consumes. importDocument reads the
 * page width first, then passes the paragraphs in order through buildTextPart. For every run,
 * buildTextPart resolves character formatting (the run's own properties first, then the paragraph
 * style's), tracked insertions and deletions, attached comments, page breaks and footnotes. toText
 * flattens a run's XML children into text using a StringBuilder that callers share and that it
 * clears on each call. Comment dates come from a lazily built id map, and change dates from a
 * shared UTC formatter.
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
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFComments;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTEmpty;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFtnEdnRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkup;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPTab;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CommentsDocument;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Each instance keeps per-import state in fPageWidth and fComments alongside the inherited
 * document state.
 */
public class OOXMLImporter extends SmartImporter
{
    private static final Logger sLogger = Logger.getLogger(OOXMLImporter.class);

    public static final String sFileExtension = ".docx";

    public OOXMLImporter(InputStreamProvider streamProvider, I18n i18n)
    {
        super(streamProvider, i18n);
    }

    @Override
    protected ScriptDocument importDocument(InputStream is) throws IOException
    {
        // Prepares the inherited document state; it must run before any importTextPart call, and
        // finalizeDocument at the end returns the built result.
        initalizeDocument();

        XWPFDocument doc = new XWPFDocument(is);

        // Page width in twentieths of a point, taken from the body's section properties; it has to
        // be set before buildTextPart, which divides each paragraph's left indentation by it.
        fPageWidth = doc.getDocument().getBody().getSectPr().getPgSz().getW().longValue();

        // One buffer reused by toText for every run of every body paragraph; toText clears it
        // first, so no text carries over from one run to the next.
        StringBuilder collectBuilder = new StringBuilder();

        for (XWPFParagraph p : doc.getParagraphs())
        {
            ImportedTextPart textPart = buildTextPart(p, doc, collectBuilder);

            importTextPart(textPart);
        }

        return finalizeDocument();
    }

    /**
     * Written only in importDocument and read in buildTextPart for the relative indentation.
     */
    private float fPageWidth;

    /** The comments of the document by id, read on first use. */
    private Map<String, CTComment> fComments;

    /**
     * POI's XWPFComment keeps no date, so the comment is read again from the comments part.
     */
    private CTComment getComment(XWPFDocument doc, String id) throws IOException, XmlException
    {
        // Built once per importer instance: every package part with the comments content type is
        // parsed, and each comment is stored under its id as a string, so later lookups are map
        // reads; an unknown id gives null.
        if (fComments == null)
        {
            fComments = new HashMap<>();
            for (PackagePart part : doc.getPackage().getPartsByContentType(XWPFComments.XML_RELATION.getContentType()))
            {
                try (InputStream in = part.getInputStream())
                {
                    for (CTComment comment : CommentsDocument.Factory.parse(in).getComments().getCommentList())
                    {
                        fComments.put(comment.getId().toString(), comment);
                    }
                }
            }
        }
        return fComments.get(id);
    }

    private ImportedTextPart buildTextPart(XWPFParagraph p, XWPFDocument doc, StringBuilder collectBuilder)
    {
        ImportedTextPart itp = new ImportedTextPart(fDocumentFactory);

        // style
        CTRPr rsty = null;

        if (p.getDocument().getStyles() != null)
        {
            // The paragraph style's run properties (rsty) are the fallback for each formatting
            // check below; a document without styles, or a paragraph with an unknown style id,
            // leaves rsty null, so only run properties count.
            XWPFStyle style = p.getDocument().getStyles().getStyle(p.getStyleID());

            if (style != null)
            {
                rsty = style.getCTStyle().getRPr();
            }
        }

        for (int i = 0; i < p.getRuns().size(); i++)
        {
            XWPFRun r = p.getRuns().get(i);

            CTR ctr = r.getCTR();

            // Tracked changes wrap runs in an element, so the run's DOM parent gives the change
            // kind: w:del and w:moveFrom mark removed text, w:ins and w:moveTo inserted text, and
            // any other parent means plain text.
            Node parentNode = ctr.getDomNode().getParentNode();

            boolean removedChange = false;
            boolean insertedChange = false;
            // Defaults used when the change element lacks w:author or w:date: the literal name
            // "author" and the current time.
            String author = "author";
            long timestamp = System.currentTimeMillis();

            if (parentNode != null)
            {
                if ("w:moveFrom".equals(parentNode.getNodeName()) || "w:del".equals(parentNode.getNodeName()))
                {
                    removedChange = true;
                }
                else if ("w:ins".equals(parentNode.getNodeName()) || "w:moveTo".equals(parentNode.getNodeName()))
                {
                    insertedChange = true;
                }

                if (removedChange || insertedChange)
                {
                    NamedNodeMap attributes = parentNode.getAttributes();

                    Node authorNode = attributes.getNamedItem("w:author");

                    if (authorNode != null && authorNode.getNodeValue() != null)
                    {
                        author = authorNode.getNodeValue();
                    }

                    Node dateNode = attributes.getNamedItem("w:date");

                    if (dateNode != null && dateNode.getNodeValue() != null)
                    {
                        String ds = "?";

                        try
                        {
                            ds = dateNode.getNodeValue();

                            // If the value doesn't match the format, the warning is logged and
                            // timestamp keeps the current time.
                            timestamp = kDateFormat.parse(ds).getTime();
                        }
                        catch (Exception e)
                        {
                            Logger.getLogger(getClass()).warn("Failed to parse date of text-change '" + ds + "'", e);
                        }
                    }
                }
            }

            // Comments referenced in this run become note annotations appended before the run's
            // text; author and text come from POI's XWPFComment, and the date comes from the
            // comments part through getComment.
            List<CTMarkup> cl = ctr.getCommentReferenceList();

            if (cl.size() > 0)
            {
                // add comments
                Iterator<CTMarkup> it2 = cl.iterator();

                while (it2.hasNext())
                {
                    CTMarkup cm = it2.next();

                    XWPFComment co = doc.getCommentByID(cm.getId().toString());

                    AnnotationTextObject ao = new AnnotationTextObject("note");

                    ao.setAuthor(co.getAuthor());
                    ao.setText(co.getText());

                    try
                    {
                        // Creation and modification time get the same value; if anything here
                        // fails, the warning is logged and the annotation is still appended
                        // without those times being set.
                        CTComment co1 = getComment(doc, cm.getId().toString());

                        if (co1.getDate() != null)
                        {
                            long ts = co1.getDate().getTimeInMillis();

                            ao.setCreationTime(ts);
                            ao.setModificationTime(ts);
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.getLogger(getClass()).warn("Failed to parse date of comment", e);
                    }

                    itp.append(ao);
                }
            }

            String text = toText(ctr, collectBuilder);

            // Starts from the part's base style; each setter's result is assigned back to sd, so
            // later checks build on earlier ones.
            CharacterStyle style = itp.getBaseStyle();

            CharacterStyleData sd = style.getStyleData();

            // Each check prefers the run's own property, even when it switches the feature off,
            // and only then falls back to the style: a bold style with a run carrying w:b
            // w:val="false" gives non-bold text.
            if (isAllCaps(r, rsty))
            {
                sd = sd.setCapsStyle(CapsStyle.ALL_CAPS);
            }

            if (isBold(r, rsty))
            {
                sd = sd.setFont(sd.getFont().setBold(true));
            }

            if (isItalic(r, rsty))
            {
                sd = sd.setFont(sd.getFont().setItalic(true));
            }

            Color fgColor = getTextForeground(r, rsty);

            // Black foreground and white background count as defaults and aren't stored; a null
            // from an unset or non-hex colour also leaves the style data untouched.
            if (fgColor != null && !Color.BLACK.equals(fgColor))
            {
                sd = sd.setForegroundColor(fgColor);
            }

            Color bgcolor = getTextBackground(r, rsty);

            if (bgcolor != null && !Color.WHITE.equals(bgcolor))
            {
                sd = sd.setBackgroundColor(bgcolor);
            }

            if (isUnderline(r, rsty))
            {
                // Underline and strike-through take the resolved foreground colour, including
                // black, or black when no colour was resolved.
                UnderlineStyle dl = new UnderlineStyle(LineStyle.SINGLE, fgColor != null ? fgColor
                        : Color.BLACK);

                sd = sd.setUnderlined(dl);
            }

            if (isStrike(r, rsty))
            {
                StrikeThroughStyle dl = new StrikeThroughStyle(fgColor != null ? fgColor : Color.BLACK);

                sd = sd.setStrikeThrough(dl);
            }

            // Reference comparison: a new CharacterStyle is made only when some setter produced a
            // different data object; otherwise the base style is reused as is.
            if (sd != style.getStyleData())
            {
                style = new CharacterStyle(style, sd);
            }

            List<CTBr> brList = ctr.getBrList();

            // Only typed page breaks act here: the first one adds a single page break and ends the
            // loop, so several page breaks in one run give one. toText has already written every
            // break, page breaks included, as a character.
            if (!brList.isEmpty())
            {
                for (CTBr br : brList)
                {
                    if (!br.isSetType())
                    {
                        // default: line-break
                    }
                    else
                    {
                        if (br.getType() == kPageBreak)
                        {
                            itp.addPageBreak();

                            break;
                        }
                    }
                }
            }

            // Removed and inserted runs carry the author and timestamp found above; a run outside
            // any change element uses the plain append.
            if (removedChange)
            {
                itp.appendRemovedText(text, style, author, timestamp);
            }
            else if (insertedChange)
            {
                itp.appendInsertedText(text, style, author, timestamp);
            }
            else
            {
                itp.append(text, style);
            }

            // Footnotes referenced in the run are appended after the run's text and style have
            // been added.
            importFootnotes(doc, ctr, itp);
        }

        // indentation
        itp.setIndentation(p.getIndentationLeft());
        itp.setRelativeIndentation(p.getIndentationLeft() / fPageWidth);

        return itp;
    }

    private void importFootnotes(XWPFDocument doc, CTR ctr, ImportedTextPart itp)
    {
        try
        {
            // A run without footnote references returns here, before any text settings are
            // fetched.
            List<CTFtnEdnRef> ftrl = ctr.getFootnoteReferenceList();

            if (ftrl.isEmpty())
            {
                return;
            }

            // A separate buffer for the footnote paragraphs, which buildTextPart hands on to
            // toText; it is cleared after each paragraph.
            StringBuilder collectBuilder = new StringBuilder();

            TextSettings ts = getTextSettingsForContentType();

            // The content type's footnote paragraph and character styles are used both to create
            // each footnote document and to copy each paragraph's part.
            ParagraphStyle fs = ts.getParagraphStyle("footnote");
            CharacterStyle fc = ts.getCharacterStyle("footnote");

            for (CTFtnEdnRef fr : ftrl)
            {
                try
                {
                    Document footnoteDoc = fDocumentFactory.createDocument(fs, fc);

                    // Each reference gets its own footnote document built from the paragraphs POI
                    // holds under that id; a failure for one footnote is logged, and only that
                    // footnote is skipped.
                    XWPFFootnote footnote = doc.getFootnoteByID(fr.getId().intValue());

                    boolean first = true;

                    for (XWPFParagraph p : footnote.getParagraphs())
                    {
                        ImportedTextPart itp2 = buildTextPart(p, doc, collectBuilder);

                        int itp2start = 0;
                        int itp2end = itp2.getTextLength();

                        if (first)
                        {
                            first = false;

                            // Only the first paragraph is checked; a leading space or tab moves
                            // the start offset past that character.
                            if (itp2.startsWith(" ") || itp2.startsWith("\t"))
                            {
                                itp2start++;
                                itp2end--;
                            }
                        }

                        // The chosen range is copied out of the built part with the footnote
                        // styles and appended to the footnote document.
                        DocumentPart fdoc2 = itp2.getPart(itp2start, itp2end, fs, fc);

                        footnoteDoc.append(fdoc2);

                        collectBuilder.delete(0, collectBuilder.length());
                    }

                    // The whole footnote enters the outer part as one object, placed after the
                    // run's text.
                    itp.append(new Footnote(footnoteDoc));
                }
                catch (Exception e)
                {
                    // Catching per footnote lets the remaining references of the run still be
                    // imported.
                    sLogger.warn("Failed to get footnote with id " + fr, e);
                }
            }
        }
        catch (Exception e)
        {
            sLogger.warn("Failed to get footnote references", e);
        }
    }

    /**
     * Derived from POI's BreakType.PAGE integer so that it can be compared by identity with the
     * STBrType of parsed breaks.
     */
    private static final STBrType.Enum kPageBreak = STBrType.Enum.forInt(BreakType.PAGE.getValue());

    private static String toText(CTR ctr, StringBuilder textBuffer)
    {
        // Clearing first is what makes the shared buffer safe to pass from run to run.
        textBuffer.delete(0, textBuffer.length());

        // Visits only the run's direct children, in document order; the cursor is disposed after
        // the loop.
        XmlCursor c = ctr.newCursor();

        c.selectPath("./*");

        while (c.toNextSelection())
        {
            XmlObject o = c.getObject();

            if (o instanceof CTText)
            {
                // Field instruction text (w:instrText) is also a CTText but holds field codes, so
                // it is left out of the imported text.
                if ("w:instrText".equals(o.getDomNode().getNodeName()))
                {
                    // ignore
                }
                else
                {
                    String v = ((CTText) o).getStringValue();

                    textBuffer.append(v);
                }
            }
            else if (o instanceof CTPTab)
            {
                textBuffer.append('\t');
            }
            else if (o instanceof CTBr)
            {
                CTBr br = (CTBr) o;

                // A text-wrapping break becomes U+2028, a line separator within the paragraph;
                // untyped, page and column breaks become '\n'.
                if (br.isSetType() && br.getType() == STBrType.TEXT_WRAPPING)
                {
                    textBuffer.append('\u2028');
                }
                else
                {
                    textBuffer.append('\n');
                }
            }
            else if (o instanceof CTEmpty)
            {
                // Elements parsed as CTEmpty are told apart by name, with or without the w:
                // prefix: tab gives '\t', br gives U+2028 and cr gives '\n'; any other name adds
                // nothing.
                String name = o.getDomNode().getNodeName();

                if ("w:tab".equals(name) || "tab".equals(name))
                {
                    textBuffer.append('\t');
                }

                if ("w:br".equals(name) || "br".equals(name))
                {
                    textBuffer.append('\u2028');
                }

                if ("w:cr".equals(name) || "cr".equals(name))
                {
                    textBuffer.append("\n");
                }
            }
        }

        c.dispose();

        return textBuffer.toString();
    }

    /**
     * Reads an OOXML on/off flag: an element without w:val means on, as in <w:b/>; otherwise only
     * ON and TRUE count, and any other value yields false.
     */
    private static boolean isCTOnOff(CTOnOff onoff)
    {
        if (!onoff.isSetVal())
        {
            return true;
        }
        else
        {
            if (onoff.getVal() == STOnOff.ON)
            {
                return true;
            }

            if (onoff.getVal() == STOnOff.TRUE)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Style-level fallback: a null style or an unset property means the feature is off.
     */
    private static boolean isAllCaps(CTRPr rpr)
    {
        if (rpr != null && rpr.isSetCaps())
        {
            return isCTOnOff(rpr.getCaps());
        }

        return false;
    }

    /**
     * Run-level check; the same pattern is repeated below for bold, italic, underline and
     * strike-through.
     */
    private static boolean isAllCaps(XWPFRun run, CTRPr rsty)
    {
        CTRPr rpr = run.getCTR().getRPr();

        if (rpr != null && rpr.isSetCaps())
        {
            return isCTOnOff(rpr.getCaps());
        }

        return isAllCaps(rsty);
    }

    private static boolean isBold(CTRPr rpr)
    {
        if (rpr != null && rpr.isSetB())
        {
            return isCTOnOff(rpr.getB());
        }

        return false;
    }

    private static boolean isBold(XWPFRun run, CTRPr rsty)
    {
        CTRPr rpr = run.getCTR().getRPr();

        if (rpr != null && rpr.isSetB())
        {
            return isCTOnOff(rpr.getB());
        }

        return isBold(rsty);
    }

    private static boolean isItalic(CTRPr rpr)
    {
        if (rpr != null && rpr.isSetI())
        {
            return isCTOnOff(rpr.getI());
        }

        return false;
    }

    private static boolean isItalic(XWPFRun run, CTRPr rsty)
    {
        CTRPr rpr = run.getCTR().getRPr();

        if (rpr != null && rpr.isSetI())
        {
            return isCTOnOff(rpr.getI());
        }

        return isItalic(rsty);
    }

    private static boolean isUnderline(CTRPr rpr)
    {
        if (rpr != null && rpr.isSetU())
        {
            // Maps the w:u value to POI's patterns; every pattern except NONE counts, so double or
            // wavy underlines are imported as the single line built in buildTextPart.
            return !UnderlinePatterns.NONE.equals(UnderlinePatterns.valueOf(rpr.getU().getVal().intValue()));
        }

        return false;
    }

    private static boolean isUnderline(XWPFRun run, CTRPr rsty)
    {
        CTRPr rpr = run.getCTR().getRPr();

        if (rpr != null && rpr.isSetU())
        {
            return !UnderlinePatterns.NONE.equals(UnderlinePatterns.valueOf(rpr.getU().getVal().intValue()));
        }

        return isUnderline(rsty);
    }

    private static boolean isStrike(CTRPr rpr)
    {
        if (rpr != null && rpr.isSetStrike())
        {
            return isCTOnOff(rpr.getStrike());
        }

        return false;
    }

    private static boolean isStrike(XWPFRun run, CTRPr rsty)
    {
        CTRPr rpr = run.getCTR().getRPr();

        if (rpr != null && rpr.isSetStrike())
        {
            return isCTOnOff(rpr.getStrike());
        }

        return isStrike(rsty);
    }

    private static Color getColor(CTShd shd)
    {
        return getColor(shd.getFill());
    }

    private static Color getColor(CTColor colour)
    {
        return getColor(colour.getVal());
    }

    /**
     * A String value is read as hex text and a byte[] as raw RGB bytes; a value that isn't hex,
     * such as auto, throws NumberFormatException and gives null, as does any other type.
     */
    private static Color getColor(Object colourObj)
    {
        if (colourObj != null)
        {
            try
            {
                if (colourObj instanceof String)
                {
                    return parseHexColor((String) colourObj);
                }

                if (colourObj instanceof byte[])
                {
                    return parseHexColor((byte[]) colourObj);
                }
            }
            catch (NumberFormatException x)
            {
                // not a hex colour value
            }
            catch (Exception x)
            {
                // Any other failure is printed, and the method still falls through to return null.
                x.printStackTrace();
            }
        }

        return null;
    }

    private static Color getTextBackground(CTRPr rpr)
    {
        // The shading fill is used as the text background colour.
        if (rpr != null && rpr.isSetShd())
        {
            return getColor(rpr.getShd());
        }

        return null;
    }

    private static Color getTextBackground(XWPFRun run, CTRPr rsty)
    {
        CTRPr rpr = run.getCTR().getRPr();

        if (rpr != null && rpr.isSetShd())
        {
            return getColor(rpr.getShd());
        }

        return getTextBackground(rsty);
    }

    private static Color getTextForeground(CTRPr rpr)
    {
        if (rpr != null && rpr.isSetColor())
        {
            return getColor(rpr.getColor());
        }

        return null;
    }

    private static Color getTextForeground(XWPFRun run, CTRPr rsty)
    {
        CTRPr rpr = run.getCTR().getRPr();

        if (rpr != null && rpr.isSetColor())
        {
            return getColor(rpr.getColor());
        }

        return getTextForeground(rsty);
    }

    /**
     * Removes the first '#' and reads the rest as hex: "FF8000" gives 0xFF8000, then red 255,
     * green 128, blue 0.
     */
    private static Color parseHexColor(String v)
    {
        int rgb = Integer.parseInt(v.replaceFirst("#", ""), 16);

        return new Color((rgb & 0xFF0000) >> 16, (rgb & 0xFF00) >> 8, rgb & 0xFF);
    }

    private static Color parseHexColor(byte[] rgb)
    {
        if (rgb.length == 6)
        {
            return new Color(rgb[0] << 8 | rgb[1], rgb[2] << 8 | rgb[3], rgb[4] << 8 | rgb[5]);
        }

        // Java bytes are signed, so negative values are shifted into 0..255: (byte) 0xC0 reads as
        // -64 and becomes 192. Lengths other than 3 or 6 give null.
        if (rgb.length == 3)
        {
            return new Color(rgb[0] < 0 ? 256 + rgb[0] : rgb[0], rgb[1] < 0 ? 256 + rgb[1] : rgb[1],
                    rgb[2] < 0 ? 256 + rgb[2] : rgb[2]);
        }

        return null;
    }

    /**
     * The quoted Z is matched as a literal letter, so no offset is read and the time is
     * interpreted in UTC.
     */
    private static final DateFormat kDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Runs once when the class loads, so every parse through the shared formatter uses UTC.
     */
    static
    {
        kDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
