/*
 * Feeds a paged SWT text viewer from a Document. It answers the viewer's line and text queries
 * from the document's paragraphs and turns each paragraph's paragraph and character styles into
 * styled-paragraph data in pixels. Footnotes, text fields, images and toolkit objects become
 * one-character style ranges that carry them. Document edits arrive through the DocumentListener
 * callbacks and go to the registered TextChangeListeners as changing/changed event pairs. Filter,
 * page-break and position-filter changes are sent the same way, as same-text replacements of whole
 * paragraph ranges. An optional page model is wrapped by an inner provider that converts page
 * sizes, margins, headers and footers, using the points-per-pixel factors stored by attach.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentCharacterStyleEvent;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentParagraphStyleEvent;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.DocumentStyleListener;
import com.obrivik.text.document.DocumentStyleTracker;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.ToolKitTextObject;
import com.obrivik.text.document.impl.ReferencedImageObject;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.pagemodel.FootnoteSettings;
import com.obrivik.text.pagemodel.PageFooter;
import com.obrivik.text.pagemodel.PageHeader;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.pagemodel.PageSubSet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TabStop;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.GlyphMetrics;
import com.obrivik.textengine.TextStyle;
import com.obrivik.textengine.TextStyleRange;
import com.obrivik.ui.swt.pagedtext.Bullet;
import com.obrivik.ui.swt.pagedtext.LineStyleEvent;
import com.obrivik.ui.swt.pagedtext.PageBreakListener;
import com.obrivik.ui.swt.pagedtext.PageContentLayouter;
import com.obrivik.ui.swt.pagedtext.PagedTextContent;
import com.obrivik.ui.swt.pagedtext.PagedTextPageContentProvider;
import com.obrivik.ui.swt.pagedtext.ParagraphPositionFilter;
import com.obrivik.ui.swt.pagedtext.ParagraphPositionInfo;
import com.obrivik.ui.swt.pagedtext.TextChangeListener;
import com.obrivik.ui.swt.pagedtext.TextChangedEvent;
import com.obrivik.ui.swt.pagedtext.TextChangingEvent;
import com.obrivik.util.IndexMap;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.graphics.ImageData;

/**
 * An adapter for the {@link PagedTextViewer} to autopatically fill the viewer with the content of {@link Document}
 * objects.
 * 
 */
public class PagedTextDocumentAdapter implements PagedTextContent, DocumentListener, PageBreakListener,
        ParagraphPositionFilter {

    private static final Logger sLogger = Logger.getLogger(PagedTextDocumentAdapter.class);

    /**
     * Selects which of the two points-per-pixel factors LengthConverter applies to a pixel-unit
     * length.
     */
    private enum Orientation {
        HORIZONTAL, VERTICAL
    };

    private Document fDocument;
    private PageContentProvider fPageContentProvider;
    /**
     * Receives the viewer-facing change events; the fire methods iterate over a copy, so a
     * listener may add or remove listeners while being notified.
     */
    private List<TextChangeListener> fTextChangeListeners = new ArrayList<TextChangeListener>();
    private CharacterStyle fCharacterStyle;
    /**
     * Null when the one-argument constructor is used; replaceTextRange and setText hand all edits
     * to it.
     */
    private final DocumentEditor fDocumentEditor;
    /**
     * Tracks the styles of the attached document plus every registered footnote, header and footer
     * document; its listener is wired once in the constructor.
     */
    private final DocumentStyleTracker fStyleTracker;
    /**
     * Added to each footnote document of the attached document, so that an edit inside a footnote
     * restyles the footnote's anchor character in the main text.
     */
    private final DocumentListener fFootnoteListener;
    private CharacterStyleFilter fCharacterStyleFilter;
    private CharacterStyleFilter.ChangeListener fCharacterStyleFilterListener;
    /**
     * Per paragraph index, the last character-style list the filter returned when it differed by
     * identity from the paragraph's own list; an entry is dropped once the filter returns the
     * input list unchanged.
     */
    private IndexMap<CharacterStyleRunList> fFilteredCharacterStyles = new IndexMap<CharacterStyleRunList>();
    private ParagraphStyleFilter fParagraphStyleFilter;
    private ParagraphStyleFilter.ChangeListener fParagraphStyleFilterListener;
    /**
     * Per paragraph index, the last paragraph style the filter returned when it differed by
     * identity from the paragraph's own style; kept the same way as the character-style cache.
     */
    private IndexMap<ParagraphStyle> fFilteredParagraphStyles = new IndexMap<ParagraphStyle>();
    private PageBreakInfoProvider fPageBreakInfoProvider;
    private ParagraphPositionFilter fParagraphPositionFilter;

    /**
     * Scale factors for pixel-unit lengths, set on each attach; the one-argument attach sets both
     * to 1.0.
     */
    private float fHorizontalPointsPerPixel;
    private float fVerticalPointsPerPixel;

    public PagedTextDocumentAdapter(CharacterStyle defaultCharacterStyle) {
        this(defaultCharacterStyle, null);
    }

    /**
     * The style tracker and the footnote listener are created once here, so they stay the same
     * across any number of attach and detach calls; no document is attached yet.
     */
    public PagedTextDocumentAdapter(CharacterStyle defaultCharacterStyle, DocumentEditor documentEditor) {
        fCharacterStyle = defaultCharacterStyle;
        fDocumentEditor = documentEditor;
        fStyleTracker = new DocumentStyleTracker();
        fStyleTracker.addDocumentStyleListener(new DocumentStyleListener() {

            public void documentCharacterStyleEventHappened(DocumentCharacterStyleEvent event) {
                handleCharacterStyleEvent(event);
            }

            public void documentParagraphStyleEventHappened(DocumentParagraphStyleEvent event) {
                handleParagraphStyleEvent(event);
            }
        });

        fFootnoteListener = new DocumentListener() {

            public void textChanging(TextChangeEvent event) {
            }

            // Reports the footnote's anchor as a one-character replacement with itself, so the
            // viewer lays out that character, and the footnote it carries, again. For example, a
            // footnote that is object 3 at document offset 120 yields start 120, one character
            // replaced by the same one character, and no line change.
            public void textChanged(TextChangeEvent event) {
                TextObjectList objects = fDocument.getTextObjects();
                // A result of -1 means no footnote in the attached document holds the changed
                // document, and the change is only logged.
                int objectIndex = findFootnoteWithDocument(objects, event.getDocument());
                if (objectIndex < 0) {
                    sLogger.warn("Failed to find changed footnote for " + event);
                    return;
                }

                int offset = objects.offsetAt(objectIndex);

                TextChangingEvent changingEvent = new TextChangingEvent(PagedTextDocumentAdapter.this);
                changingEvent.start = offset;
                changingEvent.newText = fDocument.getText(offset, 1);
                changingEvent.replaceCharCount = 1;
                changingEvent.newCharCount = 1;
                changingEvent.replaceLineCount = 0;
                changingEvent.newLineCount = 0;
                fireTextChangingEvent(changingEvent);
                fireTextChangedEvent(new TextChangedEvent(PagedTextDocumentAdapter.this));
            }

            // Scans all text objects in order and returns the index of the first footnote whose
            // document is the same instance as footnoteDoc, or -1.
            private int findFootnoteWithDocument(TextObjectList objects, Document footnoteDoc) {
                int objectCount = objects.countObjects();
                for (int i = 0; i < objectCount; ++i) {
                    TextObject object = objects.objectAt(i);
                    if (object instanceof com.obrivik.text.document.Footnote) {
                        Document doc = ((com.obrivik.text.document.Footnote) object).getDocument();
                        if (doc == footnoteDoc) {
                            return i;
                        }
                    }
                }
                return -1;
            }
        };
    }

    /**
     * Attaches with one point per pixel in both directions.
     */
    public void attach(Document document) {
        attach(document, 1.0f, 1.0f);
    }

    /**
     * Replaces any previously attached document, then listens to the new one and tracks its
     * styles. Footnotes already present are registered here, since textChanging only registers
     * footnotes that arrive with inserted text.
     */
    public void attach(Document document, float horizontalPointsPerPixel, float verticalPointsPerPixel) {
        // Detaching first removes this adapter and the footnote listener from the old document, so
        // its events no longer reach this adapter.
        detach();

        fDocument = document;
        fDocument.addDocumentListener(this);
        fStyleTracker.addDocument(fDocument);

        fHorizontalPointsPerPixel = horizontalPointsPerPixel;
        fVerticalPointsPerPixel = verticalPointsPerPixel;

        registerResources(fDocument.getTextObjects());
    }

    /**
     * Reverses attach: unregisters footnotes, clears the character-style filter cache and stops
     * listening. An exception from these steps is logged at debug level and swallowed, and the
     * document reference is cleared either way, so a later attach starts with no document.
     */
    public void detach() {
        if (fDocument == null)
            return;

        try {
            unregisterResources(fDocument.getTextObjects());
            fFilteredCharacterStyles.clear();
            fStyleTracker.removeDocument(fDocument);
            fDocument.removeDocumentListener(this);
        } catch (Exception e) {
            Logger.getLogger(PagedTextDocumentAdapter.class).debug("Bug in resource management.", e);
        }
        fDocument = null;
    }

    /**
     * Null until setPageModel has been given a non-null model.
     */
    public PageModel getPageModel() {
        return fPageContentProvider != null ? fPageContentProvider.getPageModel() : null;
    }

    /**
     * Passing the current model again returns the existing provider unchanged. Otherwise the old
     * provider is disposed, which removes its header and footer documents from the style tracker,
     * and a new one is built for a non-null model; a null model leaves no provider and returns
     * null.
     */
    public PagedTextPageContentProvider setPageModel(PageModel pageModel) {
        if (pageModel == getPageModel())
            return fPageContentProvider;

        if (fPageContentProvider != null) {
            fPageContentProvider.dispose();
            fPageContentProvider = null;
        }

        if (pageModel != null) {
            fPageContentProvider = new PageContentProvider(pageModel);
        }

        return fPageContentProvider;
    }

    public CharacterStyle getCharacterStyle() {
        return fCharacterStyle;
    }

    public void setCharacterStyle(CharacterStyle defaultStyle) {
        fCharacterStyle = defaultStyle;
    }

    public DocumentStyleTracker getStyleTracker() {
        return fStyleTracker;
    }

    /**
     * Swaps the character-style filter. The old filter loses this adapter's listener, and the new
     * one gets a listener that restyles only the paragraphs it reports. If a document is attached,
     * every paragraph is then reported changed once so the new filter takes effect. Passing the
     * current filter does nothing.
     */
    public void setCharacterStyleFilter(CharacterStyleFilter filter) {
        if (filter == fCharacterStyleFilter)
            return;

        if (fCharacterStyleFilter != null) {
            fCharacterStyleFilter.removeCharacterStyleFilterChangeListener(fCharacterStyleFilterListener);
            fCharacterStyleFilterListener = null;
        }

        fCharacterStyleFilter = filter;

        if (fCharacterStyleFilter != null) {
            fCharacterStyleFilterListener = new CharacterStyleFilter.ChangeListener() {
                public void characterStyleFilterChanged(CharacterStyleFilter.ChangeEvent event) {
                    // For example, a change at paragraph 4 covering 2 paragraphs restyles
                    // paragraphs 4 and 5, because the end index 6 is exclusive.
                    int start = event.getParagraphIndex();
                    int end = start + event.getParagraphCount();
                    fireChangeEvents(start, end);
                }
            };
            fCharacterStyleFilter.addCharacterStyleFilterChangeListener(fCharacterStyleFilterListener);
        }

        if (fDocument != null) {
            fireChangeEvents(0, fDocument.countParagraphs());
        }
    }

    public CharacterStyleFilter getCharacterStyleFilter() {
        return fCharacterStyleFilter;
    }

    /**
     * Same sequence as setCharacterStyleFilter, for the filter applied to paragraph styles.
     */
    public void setParagraphStyleFilter(ParagraphStyleFilter filter) {
        if (filter == fParagraphStyleFilter)
            return;

        if (fParagraphStyleFilter != null) {
            fParagraphStyleFilter.removeParagraphStyleFilterChangeListener(fParagraphStyleFilterListener);
            fParagraphStyleFilterListener = null;
        }

        fParagraphStyleFilter = filter;

        if (fParagraphStyleFilter != null) {
            fParagraphStyleFilterListener = new ParagraphStyleFilter.ChangeListener() {
                public void paragraphStyleFilterChanged(ParagraphStyleFilter.ChangeEvent event) {
                    int start = event.getParagraphIndex();
                    int end = start + event.getParagraphCount();
                    fireChangeEvents(start, end);
                }
            };
            fParagraphStyleFilter.addParagraphStyleFilterChangeListener(fParagraphStyleFilterListener);
        }

        if (fDocument != null) {
            fireChangeEvents(0, fDocument.countParagraphs());
        }
    }

    public ParagraphStyleFilter getParagraphStyleFilter() {
        return fParagraphStyleFilter;
    }

    /**
     * A different provider changes the styled page-break paragraphs, so every paragraph of an
     * attached document is reported changed.
     */
    public void setPageBreakInfoProvider(PageBreakInfoProvider provider) {
        if (fPageBreakInfoProvider == provider)
            return;

        fPageBreakInfoProvider = provider;

        if (fDocument != null) {
            fireChangeEvents(0, fDocument.countParagraphs());
        }
    }

    public PageBreakInfoProvider getPageBreakInfoProvider() {
        return fPageBreakInfoProvider;
    }

    /**
     * A different position filter likewise restyles every paragraph of an attached document.
     */
    public void setParagraphPositionFilter(ParagraphPositionFilter filter) {
        if (fParagraphPositionFilter == filter)
            return;

        fParagraphPositionFilter = filter;

        if (fDocument != null) {
            fireChangeEvents(0, fDocument.countParagraphs());
        }
    }

    /**
     * With no document attached, this and the other line queries answer 0 or the empty string.
     */
    public int getCharCount() {
        if (fDocument == null)
            return 0;
        return fDocument.getTextLength();
    }

    /**
     * Each document paragraph is one viewer line, so line and paragraph indices are the same
     * throughout this class.
     */
    public int getLineCount() {
        if (fDocument == null)
            return 0;
        return fDocument.countParagraphs();
    }

    /**
     * Returns the paragraph text without its trailing newline, so abc followed by a newline
     * becomes abc; a paragraph that does not end in a newline comes back whole.
     */
    public String getLine(int lineIndex) {
        if (fDocument == null)
            return "";

        Paragraph paragraph = fDocument.paragraphAt(lineIndex);
        String text = paragraph.getText();
        int len = text.length();
        if (len > 0) {
            if (text.charAt(len - 1) == '\n')
                text = text.substring(0, len - 1);
        }
        return text;
    }

    public int getLineAtOffset(int characterOffset) {
        if (fDocument == null)
            return 0;
        return fDocument.paragraphIndexForOffset(characterOffset);
    }

    public int getOffsetAtLine(int lineIndex) {
        if (fDocument == null)
            return 0;
        Paragraph paragraph = fDocument.paragraphAt(lineIndex);
        return paragraph.getDocumentOffset();
    }

    /**
     * The same newline that getLine strips from the end of each paragraph.
     */
    public String getLineDelimiter() {
        return "\n";
    }

    public String getTextRange(int startOffset, int length) {
        DocumentPart part = fDocument.getPart(startOffset, length);
        return part.getText();
    }

    /**
     * The document editor receives the default character style to apply to the new text.
     */
    public void replaceTextRange(int startOffset, int length, String text) {
        fDocumentEditor.replace(fDocument, startOffset, length, text, fCharacterStyle);
    }

    public void setText(String text) {
        fDocumentEditor.setText(fDocument, text, fCharacterStyle);
    }

    // Document listener stuff

    public void addTextChangeListener(TextChangeListener l) {
        fTextChangeListeners.add(l);
    }

    public void removeTextChangeListener(TextChangeListener l) {
        fTextChangeListeners.remove(l);
    }

    /**
     * Turns a document change into the viewer's changing event before the change is applied. When
     * the event carries no new text, the affected part of the current document is reported as both
     * the replaced and the new text, a same-length replacement that makes the viewer restyle that
     * span. Line counts are paragraph counts minus one: a part spanning three paragraphs holds two
     * delimiters and reports 2.
     */
    public void textChanging(TextChangeEvent event) {
        DocumentPart replacedText = event.getReplacedText();
        DocumentPart newText = event.getText();

        if (newText == null) {
            newText = replacedText = fDocument.getPart(event.getOffset(), event.getLength());
        } else {
            // Make sure newly added text objects are registered
            registerResources(newText.getTextObjectsNoCopy());
        }

        TextChangingEvent pagedTextEvent = new TextChangingEvent(this);
        pagedTextEvent.start = event.getOffset();
        pagedTextEvent.newText = newText.getText();
        pagedTextEvent.replaceCharCount = event.getLength();
        pagedTextEvent.newCharCount = pagedTextEvent.newText.length();
        pagedTextEvent.replaceLineCount = replacedText.countParagraphs() - 1;
        pagedTextEvent.newLineCount = newText.countParagraphs() - 1;
        fireTextChangingEvent(pagedTextEvent);
    }

    /**
     * Sends the changed event first, then decides whether the bulleted paragraphs after the edit
     * need restyling. Only a paragraph-style change where the old or the new styles contain a
     * bullet does this, since each bulleted paragraph's bulletIndex is computed by
     * TextUtils.getBulletIndex from the part and its paragraph index.
     */
    public void textChanged(TextChangeEvent event) {
        fireTextChangedEvent(new TextChangedEvent(this));

        // If the event contains only changes to the character styles we can
        // optimize and return here because we don't have to check for anything
        // with the paragraph styles
        if (event.isCharacterStylesOnlyEvent())
            return;

        ParagraphStyleRunList replacedStyles, newStyles;
        DocumentPart replacedText = event.getReplacedText();
        // A text replacement carries its paragraph styles inside the replaced and new parts, while
        // a style-only change supplies them directly. Footnotes in the replaced text are
        // unregistered here, after the change.
        if (replacedText != null) {
            replacedStyles = replacedText.getParagraphStyles();
            newStyles = event.getText().getParagraphStyles();
            unregisterResources(replacedText.getTextObjectsNoCopy());
        } else {
            replacedStyles = event.getReplacedParagraphStyles();
            newStyles = event.getParagraphStyles();
        }

        if (replacedStyles == null || replacedStyles.equals(newStyles))
            return;

        if (!paragraphStylesContainBullet(replacedStyles) && !paragraphStylesContainBullet(newStyles))
            return;

        // The first paragraph after the edit. With replaced text it is the paragraph holding the
        // end of the inserted text. Otherwise it is the offset's paragraph advanced by the new
        // style list's length: paragraph 5 and a length of 2 give 7.
        int start;
        if (replacedText != null) {
            int endOffset = event.getOffset() + event.getText().getTextLength();
            start = fDocument.paragraphIndexForOffset(endOffset);
        } else {
            start = fDocument.paragraphIndexForOffset(event.getOffset()) + newStyles.getLength();
        }
        int paragraphCount = fDocument.countParagraphs();
        int end = start;
        // Extends the range over the bulleted paragraphs that follow in a row and stops at the
        // first one without a bullet; if the start paragraph has no bullet, nothing is reported.
        while (end < paragraphCount) {
            Paragraph paragraph = fDocument.paragraphAt(end);
            if (paragraph.getParagraphStyle().getBullet() == null) {
                break;
            }
            ++end;
        }
        if (start < end) {
            fireChangeEvents(start, end);
        }
    }

    /**
     * Fills a viewer line-style request with filtering enabled. The whole document is the part, so
     * the paragraph index also serves as the part index. The event's ranges are cleared and its
     * styles carry document offsets, because the style ranges are numbered from event.lineOffset.
     */
    public boolean lineGetStyle(LineStyleEvent event) {
        int paragraphIndex = fDocument.paragraphIndexForOffset(event.lineOffset);
        Paragraph paragraph = fDocument.paragraphAt(paragraphIndex);
        // Rejects a line whose text would run past its paragraph: a 10-character paragraph at
        // offset 50 asked for 5 characters at 57 gives 57 - 50 + 5 = 12, which exceeds 10 and
        // throws.
        if (event.lineOffset - paragraph.getDocumentOffset() + event.lineText.length() > paragraph.getTextLength())
            throw new IndexOutOfBoundsException();

        PagedTextPageContentProvider.StyledParagraph p = convertToStyledParagraph(fDocument, paragraphIndex,
                paragraph, event.lineOffset, true);

        event.justify = p.justify;
        event.alignment = p.alignment;
        event.wrapIndent = p.wrapIndent;
        event.indent = p.indent;
        event.rightIndent = p.rightIndent;
        event.lineSpacing = p.lineSpacing;
        event.glyphSpacing = p.glyphSpacing;
        event.paragraphSpacingTop = p.paragraphSpacingTop;
        event.paragraphSpacingBottom = p.paragraphSpacingBottom;
        event.flags = p.flags;
        event.bullet = p.bullet;
        event.bulletIndex = p.bulletIndex;

        event.ranges = null;
        event.styles = p.styles;

        event.tabStops = p.tabStops;
        event.tabAlignments = p.tabAlignments;

        event.lineFont = p.lineFont;

        return true;
    }

    /**
     * Converts the provider's leading and trailing paragraphs, each as paragraph 0 of its own
     * part, without filtering. Returns null when there is no provider or it has nothing for this
     * page.
     */
    public StyledPageBreakInfo getPageBreakInfo(int pageIndex, boolean leaveParagraphIntact) {
        if (fPageBreakInfoProvider == null)
            return null;

        PageBreakInfo info = fPageBreakInfoProvider.getPageBreakInfo(pageIndex, leaveParagraphIntact);
        if (info == null)
            return null;

        StyledPageBreakInfo result = new StyledPageBreakInfo();

        DocumentPart part = info.getLeadingParagraph();
        result.leadingParagraph = convertToStyledParagraph(part, 0, part.paragraphAt(0), 0, false);

        part = info.getTrailingParagraph();
        result.trailingParagraph = convertToStyledParagraph(part, 0, part.paragraphAt(0), 0, false);

        return result;
    }

    /**
     * Uses a converter with the default 12-point size, so a font-relative reserved height is
     * scaled by 12.
     */
    public double getReservedLeadingHeight(int pageIndex) {
        if (fPageBreakInfoProvider == null)
            return 0;
        LengthConverter converter = new LengthConverter();
        return converter.lengthToPixels(fPageBreakInfoProvider.getReservedLeadingHeight(pageIndex), Orientation.VERTICAL);
    }

    public double getReservedTrailingHeight(int pageIndex) {
        if (fPageBreakInfoProvider == null)
            return 0;
        LengthConverter converter = new LengthConverter();
        return converter.lengthToPixels(fPageBreakInfoProvider.getReservedTrailingHeight(pageIndex), Orientation.VERTICAL);
    }

    /**
     * Without a delegate filter the position info is returned as given.
     */
    public ParagraphPositionInfo getParagraphOffset(PageContentLayouter layouter, ParagraphPositionInfo info) {
        if (fParagraphPositionFilter != null) {
            return fParagraphPositionFilter.getParagraphOffset(layouter, info);
        } else {
            return info;
        }
    }

    // private methods

    private void fireChangeEvents(int start, int end) {
        // Reports paragraphs start to end, end exclusive, as replaced by identical text so the
        // viewer restyles them; nothing is sent without listeners or for an empty span. With 10
        // paragraphs, start 2 and end 4 span from paragraph 2's offset to paragraph 4's offset and
        // report 2 lines. With end 10 the span ends at the text length and reports 7 lines.
        if (fTextChangeListeners.isEmpty())
            return;

        int startOffset = fDocument.paragraphAt(start).getDocumentOffset();
        int endOffset;
        int lineCount = end - start - 1;
        if (end < fDocument.countParagraphs()) {
            // The range ends after the line break of the last affected paragraph, so an empty
            // paragraph is reported too.
            endOffset = fDocument.paragraphAt(end).getDocumentOffset();
            ++lineCount;
        } else {
            endOffset = fDocument.getTextLength();
        }
        int length = endOffset - startOffset;
        if (length == 0)
            return;

        TextChangingEvent pagedTextEvent = new TextChangingEvent(this);
        pagedTextEvent.start = startOffset;
        pagedTextEvent.newText = fDocument.getText(startOffset, length);
        pagedTextEvent.replaceCharCount = length;
        pagedTextEvent.newCharCount = length;
        pagedTextEvent.replaceLineCount = lineCount;
        pagedTextEvent.newLineCount = pagedTextEvent.replaceLineCount;
        fireTextChangingEvent(pagedTextEvent);
        fireTextChangedEvent(new TextChangedEvent(this));
    }

    private void fireTextChangingEvent(TextChangingEvent event) {
        // Iterates over a copy, so a listener that adds or removes listeners during notification
        // does not disturb this loop.
        ArrayList<TextChangeListener> listeners = new ArrayList<TextChangeListener>(fTextChangeListeners);
        for (Iterator<TextChangeListener> it = listeners.iterator(); it.hasNext();) {
            TextChangeListener l = it.next();
            l.textChanging(event);
        }
    }

    /**
     * Same copy-then-notify sequence as for changing events.
     */
    private void fireTextChangedEvent(TextChangedEvent event) {
        ArrayList<TextChangeListener> listeners = new ArrayList<TextChangeListener>(fTextChangeListeners);
        for (Iterator<TextChangeListener> it = listeners.iterator(); it.hasNext();) {
            TextChangeListener l = it.next();
            l.textChanged(event);
        }
    }

    private void handleCharacterStyleEvent(DocumentCharacterStyleEvent event) {
        switch (event.getEventType()) {
        default:
            break;
        }
    }

    private void handleParagraphStyleEvent(DocumentParagraphStyleEvent event) {

    }

    /**
     * Only footnotes are registered: each footnote's document joins the style tracker and gets the
     * footnote listener, while other object kinds are ignored.
     */
    private void registerResources(TextObjectList objects) {
        int count = objects.countObjects();
        for (int i = 0; i < count; ++i) {
            TextObject object = objects.objectAt(i);
            if (object instanceof com.obrivik.text.document.Footnote) {
                com.obrivik.text.document.Footnote footnote = (com.obrivik.text.document.Footnote) object;
                Document doc = footnote.getDocument();
                fStyleTracker.addDocument(doc);
                doc.addDocumentListener(fFootnoteListener);
            }
        }
    }

    /**
     * Mirror of registerResources, called for the whole document on detach and for replaced text
     * after an edit.
     */
    private void unregisterResources(TextObjectList objects) {
        int count = objects.countObjects();
        for (int i = 0; i < count; ++i) {
            TextObject object = objects.objectAt(i);
            if (object instanceof com.obrivik.text.document.Footnote) {
                com.obrivik.text.document.Footnote footnote = (com.obrivik.text.document.Footnote) object;
                Document doc = footnote.getDocument();
                fStyleTracker.removeDocument(doc);
                doc.removeDocumentListener(fFootnoteListener);
            }
        }
    }

    /**
     * Converts every paragraph of a part, each starting at its own first character because its
     * line offset equals its document offset. Filtering is off, so the filters and their per-index
     * caches, which follow the attached document's paragraph indices, are not consulted. Returns
     * null for a null part.
     */
    public PagedTextPageContentProvider.StyledParagraph[] convertDocumentPart(DocumentPart part) {
        if (part == null)
            return null;
        PagedTextPageContentProvider.StyledParagraph[] styledParagraphs = new PagedTextPageContentProvider.StyledParagraph[part
                .countParagraphs()];
        for (int i = 0; i < styledParagraphs.length; ++i) {
            Paragraph paragraph = part.paragraphAt(i);
            PagedTextPageContentProvider.StyledParagraph styledParagraph = convertToStyledParagraph(part, i,
                    paragraph, paragraph.getDocumentOffset(), false);
            styledParagraphs[i] = styledParagraph;
        }
        return styledParagraphs;
    }

    /**
     * Wraps a footnote, header or footer document as border content; a null document gives null.
     */
    private PagedTextPageContentProvider.BorderContribution convertToBorderContribution(DocumentPart part) {
        if (part == null)
            return null;
        PagedTextPageContentProvider.BorderContribution contribution = new PagedTextPageContentProvider.BorderContribution();
        contribution.paragraphs = convertDocumentPart(part);
        return contribution;
    }

    /**
     * Runs the paragraph filter and caches its result when it differs from the input by identity.
     * A returned style that is equal to the input but a different instance therefore still counts
     * as filtered and is cached.
     */
    private ParagraphStyle filterStyle(ParagraphStyle paragraphStyle, int paragraphIndex) {
        if (fParagraphStyleFilter != null) {
            ParagraphStyle filteredStyle = fParagraphStyleFilter.filterParagraphStyle(new ParagraphStyleFilter.Info(
                    fDocument, paragraphIndex, paragraphStyle));

            ParagraphStyle oldFilteredStyle = fFilteredParagraphStyles.get(paragraphIndex);
            if (filteredStyle != paragraphStyle) {
                fFilteredParagraphStyles.put(paragraphIndex, filteredStyle);
                paragraphStyle = filteredStyle;
            } else {
                if (oldFilteredStyle != null) {
                    fFilteredParagraphStyles.remove(paragraphIndex);
                }
            }
        }
        return paragraphStyle;
    }

    /**
     * Builds the viewer's styled paragraph from the text starting at lineOffset: the paragraph
     * style in pixels, the character style ranges, an optional bullet and sorted tab stops.
     * Lengths use a converter built for this paragraph, so font-relative lengths scale by its
     * largest font size.
     */
    private PagedTextPageContentProvider.StyledParagraph convertToStyledParagraph(DocumentPart part,
            int partParagraphIndex, Paragraph paragraph, int lineOffset, boolean allowFiltering) {
        PagedTextPageContentProvider.StyledParagraph result = new PagedTextPageContentProvider.StyledParagraph();
        int lineOffsetInParagraph = lineOffset - paragraph.getDocumentOffset();

        // The text of a styled paragraph must be everything except final line
        // delimiter (except for the last paragraph)
        int textLength = paragraph.getTextLength();
        if (partParagraphIndex + 1 < part.countParagraphs()) {
            --textLength;
        }
        // For example, a non-last paragraph holding hello plus its delimiter at offset 10, with
        // lineOffset 12, has a text length of 5 and gives lineText llo.
        result.lineText = paragraph.getText(lineOffsetInParagraph, textLength - lineOffsetInParagraph);

        LengthConverter converter = new LengthConverter(paragraph);

        // Apply paragraph style
        ParagraphStyle paragraphStyle = paragraph.getParagraphStyle();
        if (allowFiltering)
            paragraphStyle = filterStyle(paragraphStyle, partParagraphIndex);
        result.justify = false;
        // Justified text is sent as left alignment with the justify flag set.
        switch (paragraphStyle.getAlignment()) {
        case LEFT:
            result.alignment = SWT.LEFT;
            break;
        case CENTERED:
            result.alignment = SWT.CENTER;
            break;
        case RIGHT:
            result.alignment = SWT.RIGHT;
            break;
        case JUSTIFIED:
            result.alignment = SWT.LEFT;
            result.justify = true;
            break;
        }
        float firstLineIndent = converter.lengthToPixels(paragraphStyle.getFirstLineIndent(), Orientation.HORIZONTAL);
        result.wrapIndent = converter.lengthToPixels(paragraphStyle.getLeftIndent(), Orientation.HORIZONTAL);
        // indent is where the first line starts and wrapIndent where later lines start, so a left
        // indent of 20 and a first-line indent of -10 give wrapIndent 20 and indent 10.
        result.indent = result.wrapIndent + firstLineIndent;
        result.rightIndent = converter.lengthToPixels(paragraphStyle.getRightIndent(), Orientation.HORIZONTAL);
        result.lineSpacing = converter.lengthToPixels(paragraphStyle.getLineSpacing(), Orientation.VERTICAL);
        result.glyphSpacing = converter.lengthToPixels(paragraphStyle.getGlyphSpacing(), Orientation.HORIZONTAL);
        result.paragraphSpacingTop = converter.lengthToPixels(paragraphStyle.getParagraphSpacingTop(),
                Orientation.VERTICAL);
        result.paragraphSpacingBottom = converter.lengthToPixels(paragraphStyle.getParagraphSpacingBottom(),
                Orientation.VERTICAL);

        result.flags = paragraphStyle.getFlags();

        // Determine style ranges and text objects
        result.styles = convertToStyleRanges(partParagraphIndex, paragraph, lineOffset, allowFiltering);

        // Determine bullet
        if (paragraphStyle.getBullet() != null) {
            // With a bullet the first line starts at 0, and convertToBullet uses wrapIndent as the
            // bullet's glyph width.
            result.indent = 0;

            TextStyleRange firstStyleRange = null;

            // A paragraph without style ranges still needs a look for its bullet. It takes the
            // last run of the previous paragraph in the part, or the default character style for
            // the first paragraph, as a one-character range at 0.
            if (result.styles == null || result.styles.length <= 0) {
                CharacterStyle style;
                if (partParagraphIndex > 0) {
                    Paragraph prevParagraph = part.paragraphAt(partParagraphIndex - 1);
                    CharacterStyleRunList list = prevParagraph.getCharacterStyles();
                    style = list.runAt(list.countRuns() - 1).getStyle();
                } else {
                    style = fCharacterStyle;
                }
                firstStyleRange = convertToStyleRange(new CharacterStyleRun(style, 1), 0);
            } else {
                firstStyleRange = result.styles[0];
            }

            result.bullet = convertToBullet(paragraphStyle.getBullet(), firstStyleRange, converter, result.wrapIndent);

            int bulletIndex = TextUtils.getBulletIndex(part, partParagraphIndex);

            result.bulletIndex = bulletIndex;
        } else {
            result.bullet = null;
            result.bulletIndex = 0;
        }

        // Convert tab stops
        if (paragraphStyle.countTabStops() > 0) {
            // Tab stops are converted to pixels and ordered by position. compareTo returns 0 for
            // equal positions, so two stops at the same pixel position collapse into the first one
            // added.
            class TabStopInfo implements Comparable<TabStopInfo> {
                final float position;
                final int alignment;

                TabStopInfo(float position, int alignment) {
                    this.position = position;
                    this.alignment = alignment;
                }

                public int compareTo(TabStopInfo o) {
                    float diff = position - o.position;
                    return diff > 0f ? 1 : (diff < 0f ? -1 : 0);
                }

            }

            SortedSet<TabStopInfo> set = new TreeSet<TabStopInfo>();
            int tabStopCount = paragraphStyle.countTabStops();
            for (int i = 0; i < tabStopCount; ++i) {
                TabStop tabStop = paragraphStyle.tabStopAt(i);
                float pos = converter.lengthToPixels(tabStop.getPosition(), Orientation.HORIZONTAL);
                // The alignment is sent as the enum's ordinal, so reordering that enum's constants
                // changes the values passed on.
                set.add(new TabStopInfo(pos, tabStop.getAlignment().ordinal()));
            }

            result.tabStops = new float[set.size()];
            result.tabAlignments = new int[set.size()];
            int i = 0;
            for (TabStopInfo info : set) {
                result.tabStops[i] = info.position;
                result.tabAlignments[i] = info.alignment;
                ++i;
            }

        } else {
            result.tabStops = null;
            result.tabAlignments = null;
        }

        // lineFont is the font of the character at lineOffset when it lies inside the part. An
        // offset outside the part, such as the end of the text, falls back to the default
        // character style's font.
        if (lineOffset >= 0 && lineOffset < part.getTextLength()) {
            result.lineFont = part.getCharacterStyle(lineOffset).getFont();
        } else {
            result.lineFont = fCharacterStyle.getFont();
        }
        
        return result;
    }

    /**
     * Turns the paragraph's character runs into consecutive style ranges numbered from offset, so
     * runs of 3 and 4 characters at offset 10 give ranges starting at 10 and 13. When the
     * paragraph holds text objects, each run is further split around them.
     */
    private TextStyleRange[] convertToStyleRanges(int paragraphIndex, Paragraph paragraph, int offset,
            boolean allowFiltering) {
        CharacterStyleRunList styles = paragraph.getCharacterStylesNoCopy();
        if (allowFiltering)
            styles = filterStyles(styles, paragraphIndex);

        int styleCount = styles.countRuns();
        TextObjectList objects = paragraph.getTextObjectsNoCopy();

        if (objects.countObjects() == 0) {
            // Case: no objects. Then we only return the style ranges from
            // the styleRunList.

            TextStyleRange[] ranges = new TextStyleRange[styleCount];
            for (int i = 0; i < styleCount; ++i) {
                CharacterStyleRun run = styles.runAt(i);
                ranges[i] = convertToStyleRange(run, offset);
                offset += run.getLength();
            }
            return ranges;

        } else {
            // Case: objects.
            // In this case we split each style range according to any objects
            // it contains
            int paragraphOffset = paragraph.getDocumentOffset();
            List<TextStyleRange> ranges = new ArrayList<TextStyleRange>();
            for (int i = 0; i < styleCount; ++i) {
                CharacterStyleRun run = styles.runAt(i);
                int runLength = run.getLength();
                TextStyleRange range = convertToStyleRange(run, offset);

                // Objects are looked up in paragraph-relative coordinates, and splitStyleRange
                // treats the offsets in the returned sub-list as relative to the run's start.
                int inOffset = offset - paragraphOffset;
                TextObjectList objectsInRange = objects.subListNoCopy(inOffset, runLength, true);
                if (objectsInRange.countObjects() == 0) {
                    ranges.add(range);
                } else {
                    splitStyleRange(range, objectsInRange, ranges);
                }

                offset += runLength;
            }
            return ranges.toArray(new TextStyleRange[ranges.size()]);
        }
    }

    /**
     * Same identity-based caching as filterStyle, keyed by paragraph index, for character runs.
     */
    private CharacterStyleRunList filterStyles(CharacterStyleRunList styles, int paragraphIndex) {
        if (fCharacterStyleFilter != null) {
            CharacterStyleRunList filteredStyles = fCharacterStyleFilter.filterCharacterStyles(new CharacterStyleFilter.Info(
                    fDocument, paragraphIndex, styles));

            CharacterStyleRunList oldFilteredStyles = fFilteredCharacterStyles.get(paragraphIndex);
            if (filteredStyles != styles) {
                fFilteredCharacterStyles.put(paragraphIndex, filteredStyles);
                styles = filteredStyles;
            } else {
                if (oldFilteredStyles != null) {
                    fFilteredCharacterStyles.remove(paragraphIndex);
                }
            }
        }
        return styles;
    }

    /**
     * Copies the visible attributes of one run and leaves rise, metrics and data empty, so metrics
     * and data appear only where splitStyleRange or convertToBullet set them.
     */
    private TextStyleRange convertToStyleRange(CharacterStyleRun run, int rangeStart) {
        TextStyleRange range = new TextStyleRange();
        range.start = rangeStart;
        range.length = run.getLength();
        CharacterStyle style = run.getStyle();
        Font font = style.getFont();
        range.fontStyle = font.getStyle();
        range.background = style.getBackgroundColor();
        range.foreground = style.getForegroundColor();
        range.underlineStyle = style.getUnderlined();
        range.strikeThroughStyle = style.getStrikeThrough();
        range.capsStyle = style.getCapsStyle();
        range.font = font;
        range.rise = 0; // TODO: Maybe the ranges should be merged on import and
                        // transform the vertical shift to a rise?
        range.metrics = null;
        range.data = null;
        return range;
    }

    /**
     * Maps a document bullet onto the viewer's bullet flags. Its look comes from the paragraph's
     * first style range, and its glyph width is the wrap indent, raised to 0 if negative. Style
     * NONE returns null.
     */
    private Bullet convertToBullet(com.obrivik.text.style.Bullet bullet, TextStyle textStyle,
            LengthConverter converter, float wrapIndent) {

        TextStyleRange textStyleRange;
        if (textStyle != null)
            textStyleRange = new TextStyleRange(textStyle);
        else
            textStyleRange = new TextStyleRange();

        if (wrapIndent < 0)
            wrapIndent = 0;
        textStyleRange.metrics = new GlyphMetrics(0, 0, wrapIndent);

        int style = 0;

        switch (bullet.getStyle()) {
        case CUSTOM:
            style = ST.BULLET_CUSTOM;
            textStyleRange.data = bullet.getCustomObject();
            break;
        case DOT:
            style = ST.BULLET_DOT;
            break;
        case LOWER_CASE_LETTER:
            style = ST.BULLET_LETTER_LOWER;
            break;
        case UPPER_CASE_LETTER:
            style = ST.BULLET_LETTER_UPPER;
            break;
        case NONE:
            return null;
        case TEXT:
            style = ST.BULLET_TEXT;
            break;
        case NUMBER:
            style = ST.BULLET_NUMBER;
            break;
        }
        // The BULLET_TEXT flag and the text after the bullet are always set together.
        if (bullet.getTextAfter() != null) {
            style |= ST.BULLET_TEXT;
        }

        // For example, a NUMBER bullet with text after it gets BULLET_NUMBER combined with
        // BULLET_TEXT, and its text is that trailing text; without trailing text the bullet's text
        // stays null.
        Bullet bullet_ = new Bullet(style, textStyleRange);
        bullet_.text = bullet.getTextAfter();

        return bullet_;
    }

    /**
     * True as soon as any run's style has a bullet; an empty list gives false.
     */
    private static boolean paragraphStylesContainBullet(ParagraphStyleRunList list) {
        Iterator<ParagraphStyleRun> it = list.iterator();
        while (it.hasNext()) {
            ParagraphStyleRun run = it.next();
            if (run.getStyle().getBullet() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits the pieces of range in order: a plain stretch before each object, then a one-character
     * range for the object carrying its metrics or data, then the tail. cursor is the position,
     * relative to range.start, just past the last emitted character. A range at 100 of length 10
     * with objects at 3 and 4 yields 3 characters at 100, objects at 103 and 104 with no gap
     * between them, then 5 characters at 105.
     */
    private void splitStyleRange(TextStyleRange range, TextObjectList objects, Collection<TextStyleRange> styleRanges) {
        int cursor = 0;
        int objectCount = objects.countObjects();
        for (int objectNr = 0; objectNr < objectCount; ++objectNr) {
            int objectOffset = objects.offsetAt(objectNr);
            TextObject object = objects.objectAt(objectNr);

            // Split off the part before each object
            if (objectOffset > cursor) {
                TextStyleRange partRange = (TextStyleRange) range.clone();
                partRange.start += cursor;
                partRange.length = objectOffset - cursor;
                styleRanges.add(partRange);
            }

            // Add the style range containing the object.
            // The range is one character long.
            TextStyleRange rangePart = (TextStyleRange) range.clone();
            rangePart.start = range.start + objectOffset;
            rangePart.length = 1;

            if (object instanceof ToolKitTextObject) {
                ToolKitTextObject toolKitObject = (ToolKitTextObject) object;
                // Ascent and descent are read at index 0, and the toolkit object itself goes along
                // as the range's data.
                rangePart.metrics = new GlyphMetrics(toolKitObject.getAscent(0), toolKitObject.getDescent(0),
                        toolKitObject.getWidth());
                rangePart.data = toolKitObject.getToolKitObject();
            } else if (object instanceof com.obrivik.text.document.TextField) {
                com.obrivik.text.document.TextField field = (com.obrivik.text.document.TextField) object;

                // A field type other than these three leaves data empty.
                switch (field.getType()) {
                case PAGE_NUMBER:
                    rangePart.data = PagedTextPageContentProvider.TextField.PAGE_NUMBER;
                    break;
                case TOTAL_PAGES:
                    rangePart.data = PagedTextPageContentProvider.TextField.TOTAL_PAGES;
                    break;
                case DATE:
                    rangePart.data = PagedTextPageContentProvider.TextField.DATE;
                    break;
                }

            } else if (object instanceof com.obrivik.text.document.Footnote) {
                com.obrivik.text.document.Footnote footnote = (com.obrivik.text.document.Footnote) object;

                com.obrivik.ui.swt.pagedtext.PagedTextPageContentProvider.Footnote footnote_ = new com.obrivik.ui.swt.pagedtext.PagedTextPageContentProvider.Footnote();
                footnote_.footnote = footnote;
                // The footnote's own document is converted to border content and sent together
                // with the document-side footnote.
                footnote_.text = convertToBorderContribution(footnote.getDocument());

                rangePart.data = footnote_;

            } else if (object instanceof ImageObject) {
                final ImageObject image = (ImageObject) object;
                String url = null;
                if (image instanceof ReferencedImageObject) {
                    url = ((ReferencedImageObject) image).getURL().toString();
                }

                Margins margins = image.getMargins();
                // A default converter is used, so font-relative image sizes and margins scale by
                // 12 rather than by the paragraph's font size.
                LengthConverter converter = new LengthConverter();

                rangePart.data = new PagedTextPageContentProvider.Image(converter.lengthToPixels(image.getWidth(),
                        Orientation.HORIZONTAL), converter.lengthToPixels(image.getHeight(), Orientation.VERTICAL),
                        converter.lengthToPixels(margins.getLeftMargin(), Orientation.HORIZONTAL),
                        converter.lengthToPixels(margins.getRightMargin(), Orientation.HORIZONTAL),
                        converter.lengthToPixels(margins.getTopMargin(), Orientation.VERTICAL),
                        converter.lengthToPixels(margins.getBottomMargin(), Orientation.VERTICAL), url,
                        new PagedTextPageContentProvider.ImageLoader() {

                            public String getImageID() {
                                return image.getImageID();
                            }

                            public ImageData loadImage() {
                                return image.getImageData();
                            }
                        });
            }

            styleRanges.add(rangePart);

            cursor = objectOffset + 1;
        }

        // The tail after the last object reuses the original range, shortened in place, rather
        // than a clone.
        if (cursor < range.length) {
            range.start += cursor;
            range.length -= cursor;
            styleRanges.add(range);
        }
    }

    /**
     * Converts document lengths to the viewer's float sizes. Pixel lengths scale by the adapter's
     * points-per-pixel factor for the orientation, font-relative lengths by fFontSize, and
     * millimetre-based lengths by the unit's conversion factor to points. Any other base unit
     * throws UnsupportedOperationException.
     */
    private class LengthConverter {
        private float fFontSize;

        /**
         * Without a paragraph, font-relative lengths use a size of 12.
         */
        public LengthConverter() {
            fFontSize = 12.0f;
        }

        /**
         * Uses the largest font size among the paragraph's runs: runs of 10 and 14 give 14, so 1.5
         * font-relative becomes 21. With no runs the size stays 0.
         */
        public LengthConverter(Paragraph paragraph) {
            float maxSize = 0.0f;
            CharacterStyleRunList styles = paragraph.getCharacterStylesNoCopy();
            for (CharacterStyleRun run : styles) {
                float size = run.getStyle().getFont().getSize();
                if (size > maxSize) {
                    maxSize = size;
                }
            }
            fFontSize = maxSize;
        }

        private float lengthToPixels(Length length, Orientation orientation) {
            switch (length.getUnit().getBaseUnit()) {
            case PIXEL:
                float pixelValue = length.getValue();
                // The factors are read from the adapter on each call, so a converter created
                // before an attach uses the values from the latest attach.
                switch (orientation) {
                case HORIZONTAL:
                    return pixelValue * fHorizontalPointsPerPixel;
                case VERTICAL:
                    return pixelValue * fVerticalPointsPerPixel;
                default:
                    return 0.0f;
                }
            case FONT_SIZE_RELATIVE:
                return fFontSize * length.getValue();
            case MM:
                return length.getValue() * length.getUnit().getConversionFactor(Length.Unit.POINT);
            default:
                throw new UnsupportedOperationException("Unsupported Length unit: " + length.getUnit());
            }
        }
    }

    // Page content provider implementation

    private class PageContentProvider implements PagedTextPageContentProvider {

        /**
         * Wraps one page model for the viewer. The header and footer documents of every page
         * subset join the style tracker when the provider is built and leave it in dispose.
         * dispose must run before a provider is dropped, as setPageModel does, or those documents
         * stay in the tracker.
         */
        private PageModel fPageModel;
        /**
         * Built once with the default 12-point size, and its pixel scaling follows the adapter's
         * current factors.
         */
        private LengthConverter fLengthConverter;

        public PageContentProvider(PageModel pageModel) {
            fPageModel = pageModel;
            fLengthConverter = new LengthConverter();

            for (PageSubSet subSet : PageSubSet.values()) {
                registerPageHeader(fPageModel.getPageHeader(subSet));
                registerPageFooter(fPageModel.getPageFooter(subSet));
            }
        }

        public void dispose() {
            for (PageSubSet subSet : PageSubSet.values()) {
                unregisterPageHeader(fPageModel.getPageHeader(subSet));
                unregisterPageFooter(fPageModel.getPageFooter(subSet));
            }
        }

        public PageModel getPageModel() {
            return fPageModel;
        }

        /**
         * The converted width is truncated to whole pixels, so 595.9 becomes 595.
         */
        public int getPageWidth() {
            return (int) fLengthConverter.lengthToPixels(fPageModel.getPageWidth(), Orientation.HORIZONTAL);
        }

        public int getPageHeight() {
            return (int) fLengthConverter.lengthToPixels(fPageModel.getPageHeight(), Orientation.VERTICAL);
        }

        public int getFirstPageNumber() {
            return fPageModel.getFirstPageNumber();
        }

        public FootnoteSettings getFootnoteSettings() {
            return fPageModel.getFootnoteSettings();
        }

        /**
         * Builds per-page layout data: margins truncated to ints, plus header and footer content
         * and spacing only when the page has them; otherwise those fields keep PageInfo's
         * defaults.
         */
        public PageInfo getPageInfo(int pageIndex) {
            PageInfo info = new PageInfo();
            Margins margins = fPageModel.getPageMargins(pageIndex);
            info.leftMargin = (int) fLengthConverter.lengthToPixels(margins.getLeftMargin(), Orientation.HORIZONTAL);
            info.topMargin = (int) fLengthConverter.lengthToPixels(margins.getTopMargin(), Orientation.VERTICAL);
            info.rightMargin = (int) fLengthConverter.lengthToPixels(margins.getRightMargin(), Orientation.HORIZONTAL);
            info.bottomMargin = (int) fLengthConverter.lengthToPixels(margins.getBottomMargin(), Orientation.VERTICAL);

            PageHeader header = fPageModel.getPageHeader(pageIndex);
            if (header != null) {
                info.headerBodySpacing = (int) fLengthConverter.lengthToPixels(header.getSpacing(), Orientation.VERTICAL);
                info.headerLines = convertToBorderContribution(header.getText());
            }

            PageFooter footer = fPageModel.getPageFooter(pageIndex);
            if (footer != null) {
                info.footerTopLines = convertToBorderContribution(footer.getTopText());
                info.footerBottomLines = convertToBorderContribution(footer.getBottomText());
                info.bodyFooterSpacing = (int) fLengthConverter.lengthToPixels(footer.getSpacing(), Orientation.VERTICAL);
            }

            return info;
        }

        /**
         * Applies the paragraph filter, which also updates its cache, and copies the page-break
         * rules of the resulting style.
         */
        public ParagraphInfo getParagraphInfo(int paragraphIndex) {
            ParagraphStyle style = fDocument.paragraphAt(paragraphIndex).getParagraphStyle();
            style = filterStyle(style, paragraphIndex);

            ParagraphInfo info = new ParagraphInfo();

            info.forcePageBreakBefore = convertPageType(style.getForcePageBreakBefore());
            info.forcePageBreakAfter = convertPageType(style.getForcePageBreakAfter());
            info.minLinesBeforePageBreak = style.getMinLinesBeforePageBreak();
            info.minLinesAfterPageBreak = style.getMinLinesAfterPageBreak();
            info.noPageBreakBeforeParagraph = style.getNoPageBreakBeforeParagraph();
            info.noPageBreakBeforeNextParagraph = style.getNoPageBreakBeforeNextParagraph();

            return info;
        }

        /**
         * Maps the style's page type onto the viewer's page type; any value not listed becomes
         * NONE.
         */
        private PageType convertPageType(com.obrivik.text.style.PageType pageType) {
            switch (pageType) {
            case EVEN:
                return PageType.EVEN;
            case ODD:
                return PageType.ODD;
            case FIRST:
                return PageType.FIRST;
            case NOT_FIRST:
                return PageType.NOT_FIRST;
            case ANY:
                return PageType.ANY;
            default:
                return PageType.NONE;
            }
        }

        /**
         * A null header or a header without text is skipped, and the unregister methods make the
         * same null checks, so removal matches registration.
         */
        private void registerPageHeader(PageHeader header) {
            if (header == null)
                return;
            Document doc = header.getText();
            if (doc == null)
                return;
            fStyleTracker.addDocument(doc);
        }

        private void registerPageFooter(PageFooter footer) {
            if (footer == null)
                return;
            Document doc = footer.getTopText();
            if (doc != null)
                fStyleTracker.addDocument(doc);
            doc = footer.getBottomText();
            if (doc != null)
                fStyleTracker.addDocument(doc);
        }

        private void unregisterPageHeader(PageHeader header) {
            if (header == null)
                return;
            Document doc = header.getText();
            if (doc == null)
                return;
            fStyleTracker.removeDocument(doc);
        }

        private void unregisterPageFooter(PageFooter footer) {
            if (footer == null)
                return;
            Document doc = footer.getTopText();
            if (doc != null)
                fStyleTracker.removeDocument(doc);
            doc = footer.getBottomText();
            if (doc != null)
                fStyleTracker.removeDocument(doc);
        }

    }

}
