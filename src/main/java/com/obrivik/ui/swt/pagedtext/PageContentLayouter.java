/*
 * Lays out a paged text document and answers position queries against that layout. One Paragraph
 * record per content line holds line heights, text objects and the pages its lines fall on; a list
 * of Page records holds margins, header, footer, footnote and leading/trailing border paragraphs,
 * plus the first and end paragraph line each page shows. contentChanged only widens a pending
 * invalid range. Queries such as countPages, getLocationInfoForPoint and iteratePages first call
 * validateLayout, which runs updatePages: it inserts or removes Paragraph records, shifts page
 * indices and lets a PageLayouter refill pages from the first affected one. filterParagraphStyle
 * turns renderer style ranges into inline text objects (page fields, footnote markers, images)
 * with glyph metrics, and iteratePages walks each page's regions in drawing order, handing glyphs
 * to a PageContentIterator.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.debug.DebugContext;
import com.obrivik.debug.DebugObject;
import com.obrivik.text.pagemodel.FootnoteNumberScope;
import com.obrivik.text.pagemodel.FootnoteSettings;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.FontMetrics;
import com.obrivik.textengine.GlyphMetrics;
import com.obrivik.textengine.ImageSource;
import com.obrivik.textengine.ScriptLevel;
import com.obrivik.textengine.TextLayout;
import com.obrivik.textengine.TextStyle;
import com.obrivik.textengine.TextStyleRange;
import com.obrivik.ui.swt.util.ImageCache;
import com.obrivik.util.BetterArrayList;

import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Serves as the PageContentIterable that a renderer drives; every public query re-validates the
 * layout before it reads pages or paragraphs.
 */
public class PageContentLayouter implements PageContentIterable, DebugObject {

    /**
     * Besides supplying lines and the line count, the content is tested with instanceof for the
     * optional ParagraphPositionFilter and PageBreakListener roles, which change how paragraphs
     * are placed and how page breaks are decorated.
     */
    protected PagedTextContent fContent;
    /**
     * Supplies the page size, per-page margins and header/footer lines, per-paragraph break rules,
     * the first page number and the footnote settings.
     */
    private PagedTextPageContentProvider fContentProvider;
    /**
     * Builds paragraph text layouts and filtered style ranges; layouts taken from it are handed
     * back with disposeTextLayout after use.
     */
    protected PagedTextRenderer fRenderer;

    private FootnoteNumberListener fFootnoteNumberListener;

    /**
     * Index-aligned with the content lines: entry i describes fContent.getLine(i). updatePages
     * keeps this alignment by inserting or removing records when the paragraph count changes.
     */
    private BetterArrayList<Paragraph> fParagraphs = new BetterArrayList<Paragraph>();
    /**
     * Pages are appended in index order and only ever removed from the tail, so a page's position
     * in this list equals its getIndex().
     */
    private BetterArrayList<Page> fPages = new BetterArrayList<Page>();

    //page metrics
    private double fPageWidth;
    /**
     * Read once from the provider in the constructor; every page gets the same width and height,
     * and only the margins vary per page.
     */
    private double fPageHeight;

    /**
     * The number shown on page index 0. PAGE_NUMBER shows index plus this value and TOTAL_PAGES
     * shows page count plus this value minus one; with 1 and 5 pages the total reads 5.
     */
    private int fFirstPageNumber;

    /**
     * Gives the footnote number scope (document-wide or restarting per page) and the first
     * footnote number.
     */
    private FootnoteSettings fFootnoteSettings;

    //invalid layout range:
    //  0                                                            fLast...               fPages.size() -1
    //  |  page0                    fFirst&           pageN         |  pageN                      |   
    //  [-----------------------------|#############################|+++++++++++++++++++++++++++++]
    //      not invalid                |          invalid          |          invalid
    private int fFirstInvalidParagraphIndex = -1;
    /**
     * Character offset of the first change inside the first invalid paragraph. A first invalid
     * paragraph index of -1 means no change is pending, which isLayoutValid tests.
     */
    private int fFirstInvalidCharOffset = -1;
    /**
     * Last changed paragraph in the numbering of fParagraphs before the pending changes;
     * validateLayout passes it plus one as an exclusive end.
     */
    private int fLastInvalidParagraphIndex = -1;
    /**
     * Offset of the change end counted back from the end of the last invalid paragraph; it is only
     * handed on to PageLayouter.prepare.
     */
    private int fLastInvalidCharReverseOffset = -1;
    /**
     * Net number of paragraphs added (positive) or removed (negative) by all pending changes.
     * updatePages uses it to insert or remove Paragraph records at the end of the invalid range.
     */
    private int fInvalidParagraphCountDelta = 0;

    /**
     * Net width of page 0, computed lazily; a negative value means not computed yet, and
     * invalidateLayout resets it.
     */
    private double fCachedNetPageWidth = -1.0f;

    /**
     * StyledParagraph formatting context.
     */
    public static class ParagraphContext {
        /**
         * The paragraph that receives any text object created while filtering; lookups by offset
         * go to this paragraph's list.
         */
        Paragraph paragraph;
        /**
         * Page the filtered text lands on; PAGE_NUMBER fields print it, and footnote markers take
         * their number from this page's record.
         */
        int pageIndex;
        /**
         * Page count at the time of filtering, used for TOTAL_PAGES. Header and footer fields
         * built this way are rewritten after layout by fixBorderParagraphsTotalPagesFields once
         * the real count is known.
         */
        int previousPageCount;
        /**
         * Width given to the small layouts of text objects, never less than one unit.
         */
        double pageNetWidth;
        /**
         * Offset within the paragraph where the filtered range starts; it is the key under which
         * text objects are stored and found again.
         */
        int inParagraphOffset;
        /**
         * Base font and line metrics copied into text object layouts; for body paragraphs the
         * offset-based filterParagraphStyle leaves ascent and descent at zero.
         */
        Font lineFont;
        double lineAscent;
        double lineDescent;
    }

    /**
     * Decides which line or paragraph a point falls to when it lies in the spacing gap after an
     * item: getLocationInfoForPoint and Paragraph.lineIndexForY both switch on it.
     */
    public enum LocationCriterion {
        /** Pick the previous/enclosed item if the point is not exactly inside an item. */
        PREVIOUS,
        /** Pick the next item if the point is not exactly inside an item. */
        NEXT,
        /** Pick the next OR the previous item (based on which is nearer) if the point is not exactly inside an item. */
        CLOSEST
    }

    /**
     * Implements the page layout process.
     */
    protected class PageLayouter {

        // current page:
        private Page fPage;
        /**
         * Provider data for the page being filled: margins, header and footer lines and the
         * spacings next to the body.
         */
        private PagedTextPageContentProvider.PageInfo fPageInfo;
        private double fCurrentTopOffset; //pos is relative to the top of the page (including the margin)
        /**
         * Body height still free on the current page. Header, footer, leading and trailing space,
         * lines and footnotes are subtracted from it; it can go below zero when a page is forced
         * to take a line that does not fit.
         */
        private double fRemainingSpace;

        /**
         * Heights the PageBreakListener wants kept free at the top and bottom of each page; the
         * leading area is at least the reserved leading height, and the reserved trailing space
         * may be used by a trailing paragraph.
         */
        private double fReservedLeadingHeight;
        private double fReservedTrailingHeight;

        /**
         * Snapshot of the paragraph count, taken in layout after updatePages has already inserted
         * or removed records.
         */
        private int fParagraphCount;
        /**
         * Cursor of the next paragraph and line to place. It carries over from one page to the
         * next, and the break-point handling may move it back.
         */
        private int fParagraphIndex;
        private int fParagraphLineIndex;

        /**
         * Last line after which the current page may end, or -1 if none was found yet; when space
         * runs out the page is cut back to it.
         */
        private int fPossiblePageBreakParagraph;
        private int fPossiblePageBreakLine;
        /**
         * Break decoration that the PageBreakListener supplied for the recorded break point, or
         * null; it becomes the page's trailing paragraph and the next page's leading paragraph.
         */
        private PageBreakListener.StyledPageBreakInfo fPossiblePageBreakInfo;

        /**
         * Footer lists for the current page. Footnotes of lines after the last break point stay
         * pending; reaching a break point commits them, so footnotes move to the next page
         * together with their lines.
         */
        private List<BorderParagraph> fFooterTopParagraphs;
        private List<BorderParagraph> fPendingFootnoteParagraphs;
        private List<BorderParagraph> fCommittedFootnoteParagraphs;
        private List<BorderParagraph> fFooterBottomParagraphs;
        /**
         * Height of footer top and bottom paragraphs, the spacing between them and all committed
         * footnotes; the page shows a footer whenever this is above zero.
         */
        private double fFooterHeight;
        private double fPendingFootnotesHeight;
        /**
         * Spacing still owed before the next footnote block is added; it is charged once and then
         * cleared.
         */
        private double fPendingFooterSpacing;
        private int fPendingFootnoteCount;
        /**
         * Footnotes committed to this page; finishPage advances the page's next footnote index by
         * this count.
         */
        private int fCommittedFootnoteCount;

        /**
         * Index after the last page written in the most recent layout call; equals the page list
         * size when layout stopped early on an unchanged page.
         */
        private int fPageUpdateEndIndex;

        public PageLayouter() {
            // nop;
        }

        //prepare for the layout:
        public void prepare(int firstInvalidPageIndex, int firstInvalidParagraphIndex, int firstInvalidCharOffset,
                int lastInvalidParagraphIndex, int lastInvalidCharReverseOffset, int invalidParagraphCountDelta) {

        }

        //called after the layout
        public void finish() {

        }

        /**
         * Valid only after layout has run.
         */
        protected final int getPageUpdateEndIndex() {
            return fPageUpdateEndIndex;
        }

        //firstInvalidParagraphIndex is the first invalid paragraph
        //lastValidParagraphIndex is the first paragraph AFTER the updated text range that still uses the same text.
        //method returns the index after the last laid out page.
        public int layout(int startPageIndex, int firstInvalidParagraphIndex, int lastValidParagraphIndex,
                int firstParagraphIndex, int firstParagraphLineIndex) {

            // Paragraph records must already match the content here: updatePages inserts and
            // removes them before calling layout.
            fParagraphCount = fParagraphs.size();
            fParagraphIndex = firstParagraphIndex;
            fParagraphLineIndex = firstParagraphLineIndex;

            // Returns the index after the last page laid out, which updatePages uses to drop
            // surplus pages.
            int res = internalLayout(startPageIndex, firstInvalidParagraphIndex, lastValidParagraphIndex);

            // Runs once the page count is known, because header and footer TOTAL_PAGES fields were
            // formatted with the page count that existed while they were built.
            fixBorderParagraphsTotalPagesFields(res);

            return res;
        }

        private int internalLayout(int startPageIndex, int firstInvalidParagraphIndex, int lastValidParagraphIndex) {

            // Holds a paragraph index: the last paragraph whose layout or page mapping this run
            // changed. Starting it at the first paragraph means the first page of a run can never
            // be taken as unchanged.
            int lastValidPageIndex = fParagraphIndex;

            // One iteration fills one page; the loop ends when every paragraph is placed, so empty
            // content yields no pages.
            while (fParagraphIndex < fParagraphCount) {
                int firstFootnoteIndex = 0;
                // With document-wide numbering a page continues from the previous page's next
                // index; otherwise numbering restarts. The stored index is one below the printed
                // number because markers print nextFootnoteIndex() + 1; with first number 1 the
                // index is 0 and the first marker reads 1.
                if (startPageIndex > 0 && fFootnoteSettings.getNumberScope() == FootnoteNumberScope.DOCUMENT) {
                    firstFootnoteIndex = fPages.get(startPageIndex - 1).getNextFootnoteIndex();
                } else {
                    //give the first footnote index minus one for the first page
                    firstFootnoteIndex = fFootnoteSettings.getFirstNumber() - 1;
                }

                //reuse the page if it still clean
                if (startPageIndex < fPages.size()) {
                    // Existing page records are reused in place; they are cleared below before
                    // refilling.
                    fPage = fPages.get(startPageIndex);
                    // An old page still matches when its index, start line and first footnote
                    // index are the same and no paragraph at or after its start was changed in
                    // this run.
                    if (lastValidPageIndex < fParagraphIndex &&
                        fPage.getIndex() == startPageIndex &&
                        fPage.getFirstParagraphIndex() == fParagraphIndex &&
                        fPage.getFirstParagraphLine() == fParagraphLineIndex &&
                        fPage.getFirstFootnoteIndex() == firstFootnoteIndex) {

                        // Past the edited range a matching page means every later page is
                        // unchanged too, so layout stops and reports the whole list as laid out.
                        if (fParagraphIndex >= lastValidParagraphIndex) {
                            fPageUpdateEndIndex = fPages.size();
                            return fPages.size();
                        }
                    }

                } else {
                    // New pages are appended at the index being filled.
                    fPage = new Page(startPageIndex);
                    fPages.add(fPage);
                }

                // Margins and header/footer lines are fetched per page index, so they can differ
                // between pages; clear disposes the header, footer, leading and trailing
                // paragraphs of the old content first.
                fPageInfo = fContentProvider.getPageInfo(startPageIndex);
                fPage.clear();
                fPage.setSize(fPageWidth, fPageHeight);
                fPage.setMargins(fPageInfo.leftMargin, fPageInfo.topMargin, fPageInfo.rightMargin, fPageInfo.bottomMargin);

                // Start and end are set equal, meaning an empty page until the first line is
                // added.
                fPage.setFirstLine(fParagraphIndex, fParagraphLineIndex);
                fPage.setEndLine(fParagraphIndex, fParagraphLineIndex);
                fPage.setFirstFootnoteIndex(firstFootnoteIndex);

                // Starts from the net height; leading, trailing, header and footer space are
                // subtracted in the two init calls below.
                fRemainingSpace = fPage.getNetHeight();
                // the line is in global page coordinates:
                fCurrentTopOffset = fPage.getFirstLineTop();

                // Break points never carry over from the previous page.
                fPossiblePageBreakParagraph = -1;
                fPossiblePageBreakLine = -1;
                fPossiblePageBreakInfo = null;

                // Both calls move fCurrentTopOffset down and reduce fRemainingSpace, so they must
                // run before any body line is placed.
                initReservedLeadingAndTrailingParagraphs(startPageIndex);
                initPageHeaderAndFooter();

                // The first paragraph placed on a page gets its first line even when it does not
                // fit; without this a line taller than the body would never be placed and layout
                // would not advance.
                boolean fullParagraph = true;
                boolean hasPageBreak = false;

                while (fParagraphIndex < fParagraphCount) {

                    Paragraph paragraph = fParagraphs.get(fParagraphIndex);

                    // page must also be updated for paragraphs that have text objects (they can be updated, like totalPages fields)
                    boolean updatePage = (fParagraphIndex >= firstInvalidParagraphIndex && fParagraphIndex < lastValidParagraphIndex) || paragraph.hasTextObjects();
                    if (updatePage) {
                        updateParagraph(paragraph, fParagraphIndex, fParagraphLineIndex);
                        // Marks that this paragraph changed, which keeps later pages from being
                        // taken as unchanged too early.
                        lastValidPageIndex = fParagraphIndex;
                    }

                    PagedTextPageContentProvider.ParagraphInfo info = paragraph.getInfo();
                    // A forced break before the paragraph applies only at its first line and only
                    // when the paragraph is not already the first thing on this page; otherwise
                    // the same break would be demanded on every new page.
                    if (info != null &&
                            fParagraphLineIndex == 0 &&
                            isPageBreakRequired(fPage.getIndex(), info.forcePageBreakBefore) &&
                            (fPage.getFirstParagraphIndex() != fParagraphIndex || fPage.getFirstParagraphLine() != 0)) {

                        hasPageBreak = true;
                        break;

                    } else if (fContent instanceof ParagraphPositionFilter) {
                        ParagraphPositionInfo curr = new ParagraphPositionInfo(startPageIndex, fParagraphIndex, fCurrentTopOffset);
                        ParagraphPositionInfo next = ((ParagraphPositionFilter) fContent).getParagraphOffset(PageContentLayouter.this, curr);
                        if (next.getPage() > startPageIndex) {
                            hasPageBreak = true;
                            break;
                        } else if (next.getPage() < startPageIndex) {
                            throw new IndexOutOfBoundsException(
                                "The page index returned by the ParagraphPositionFilter cannot be smaller than the page index provided by the regular layout process.");
                        }
                        double nextPos = next.getPosition();
                        double delta = nextPos - fCurrentTopOffset;
                        if (delta >= 0.0f) {
                            fCurrentTopOffset += delta;
                            fRemainingSpace -= delta;
                        }
                    }

                    // Top of the paragraph's first line on this page, kept to record where the
                    // paragraph starts when it starts here.
                    double lineY = fCurrentTopOffset;
                    int firstLineIndex = fParagraphLineIndex;

                    PagedTextPageContentProvider.ParagraphInfo nextParagraphInfo = null;
                    // The next paragraph's break rules decide whether the page may end after this
                    // paragraph's last line.
                    if (fParagraphIndex < fParagraphs.size() - 1) {
                        nextParagraphInfo = fContentProvider.getParagraphInfo(fParagraphIndex + 1);
                    }

                    // check footnotes!!!!
                    boolean breakPage = addParagraphLines(paragraph, nextParagraphInfo, fullParagraph);
                    // True when at least one line of the paragraph went onto this page.
                    if (firstLineIndex != fParagraphLineIndex) {
                        if (!updatePage) {
                            // update the line => page mapping of the paragraph
                            paragraph.setPageAtLine(firstLineIndex, fPage.getIndex());
                            lastValidPageIndex = fParagraphIndex;
                        }

                        // Only a paragraph that begins on this page records its top offset;
                        // getPageRelativeParagraphY reads it when drawing and hit-testing.
                        int firstLinePageIndex = paragraph.pageIndexAtLine(0);
                        if (firstLinePageIndex == startPageIndex) {
                            paragraph.setStartPageTopOffset(lineY);
                        }
                    }

                    // No more lines fit; the cursor stays on the first line that did not fit.
                    if (breakPage) {
                        break;
                    }

                    // Moves on to the next paragraph; later paragraphs on this page are no longer
                    // forced and may be pushed to the next page.
                    ++fParagraphIndex;
                    fParagraphLineIndex = 0;
                    fullParagraph = false;

                    // A forced break after the paragraph ends the page once the paragraph is fully
                    // placed.
                    if (info != null && isPageBreakRequired(fPage.getIndex(), info.forcePageBreakAfter)) {
                        hasPageBreak = true;
                        break;
                    }
                }

                if (!hasPageBreak && fParagraphIndex < fParagraphCount && fPossiblePageBreakParagraph >= 0) {
                    // Cutting back is skipped when the page already ends exactly at the break
                    // point and there is no break decoration to add.
                    if (fPage.getLastParagraphIndex() != fPossiblePageBreakParagraph || fPage.getLastParagraphLine() != fPossiblePageBreakLine ||
                            fPossiblePageBreakInfo != null) {

                        // The end line is exclusive, hence the break line plus one.
                        fPage.setEndLine(fPossiblePageBreakParagraph, fPossiblePageBreakLine + 1);

                        // The trailing paragraph is attached to this page, and the stored break
                        // info later provides the next page's leading paragraph.
                        if (fPossiblePageBreakInfo != null) {
                            BorderParagraph trailing = createBorderParagraph(fPossiblePageBreakInfo.trailingParagraph);
                            fPage.setTrailingParagraph(trailing);
                            fPage.setPageBreakInfo(fPossiblePageBreakInfo);
                            double trailingHeight = trailing.getHeight();
                            fPage.setTrailingParagraphsHeight(trailingHeight);
                        }

                        // Layout resumes right after the break line.
                        fParagraphIndex = fPossiblePageBreakParagraph;
                        fParagraphLineIndex = fPossiblePageBreakLine + 1;

                        // A break after a paragraph's last line resumes at the start of the next
                        // paragraph.
                        if (fParagraphLineIndex >= fParagraphs.get(fParagraphIndex).countLines()) {
                            ++fParagraphIndex;
                            fParagraphLineIndex = 0;
                        }
                    }
                }

                // Builds the final footer and fixes the footnote index the next page starts from.
                finishPage();

                ++startPageIndex;
            }

            // Reached only when every paragraph is placed, so every page up to here was written.
            fPageUpdateEndIndex = startPageIndex;

            return startPageIndex;
        }

        /**
         * Resets leading and trailing space, then, if the content listens for page breaks,
         * reserves room at the page top for the previous page's break decoration and at the bottom
         * for the reserved trailing height.
         */
        private void initReservedLeadingAndTrailingParagraphs(int pageIndex) {
            fReservedLeadingHeight = 0.0f;
            fReservedTrailingHeight = 0.0f;

            // Without a PageBreakListener a page has no leading or trailing area.
            if (!(fContent instanceof PageBreakListener)) {
                return;
            }

            PageBreakListener listener = (PageBreakListener) fContent;
            fReservedLeadingHeight = listener.getReservedLeadingHeight(pageIndex);
            fReservedTrailingHeight = listener.getReservedTrailingHeight(pageIndex);

            double leadingHeight = 0.0f;
            // The leading paragraph comes from the break info the previous page stored when it was
            // cut at a break point.
            if (pageIndex > 0) {
                Page previousPage = fPages.get(pageIndex - 1);
                PageBreakListener.StyledPageBreakInfo pageBreakInfo = previousPage.getPageBreakInfo();
                if (pageBreakInfo != null) {
                    BorderParagraph leading = createBorderParagraph(pageBreakInfo.leadingParagraph);
                    fPage.setLeadingParagraph(leading);
                    leadingHeight = leading.getHeight();
                }
            }

            // The leading area is never smaller than the reserved leading height, even when no
            // leading paragraph exists.
            leadingHeight = Math.max(leadingHeight, fReservedLeadingHeight);

            fPage.setLeadingParagraphsHeight(leadingHeight);
            // Trailing space is taken from the body now; a trailing paragraph may later use it.
            fRemainingSpace -= leadingHeight + fReservedTrailingHeight;
            fCurrentTopOffset += leadingHeight;

            // Provisional trailing height; a page cut at a decorated break point replaces it with
            // the real trailing paragraph's height.
            fPage.setTrailingParagraphsHeight(fReservedTrailingHeight);
        }

        private void initPageHeaderAndFooter() {
            // Footnote lists and counters are fresh for every page; finishPage merges or disposes
            // the old ones.
            fPendingFootnoteParagraphs = new ArrayList<BorderParagraph>();
            fCommittedFootnoteParagraphs = new ArrayList<BorderParagraph>();
            fPendingFootnoteCount = 0;
            fCommittedFootnoteCount = 0;

            // Header paragraphs are built with this page, so fields in them resolve to this page's
            // number.
            List<BorderParagraph> headerParagraphs = createBorderParagraphs(fPage, fPageInfo.headerLines, null, null);
            double headerHeight = computeParagraphsHeight(headerParagraphs);

            // The header-to-body spacing is charged only when a header exists.
            if (headerHeight > 0.0f) {
                fRemainingSpace -= headerHeight + fPageInfo.headerBodySpacing;
                fCurrentTopOffset += headerHeight + fPageInfo.headerBodySpacing;
            }

            fPage.setHeaderParagraphs(headerParagraphs, headerHeight, headerHeight > 0.0f ? fPageInfo.headerBodySpacing : 0.0f);

            if (fContent instanceof PageBreakListener) {
                //adjust remaining size here if reserveLeadingHeight or reserveTrailingHeight is set!
                //TODO
            }

            fFooterHeight = 0.0f;
            fPendingFootnotesHeight = 0.0f;
            fPendingFooterSpacing = 0.0f;

            double lastFooterSpacing = 0.0f;
            // Footer top paragraphs come first, footnotes are later put between them and the
            // footer bottom paragraphs, and the bottom paragraphs close the footer.
            fFooterTopParagraphs = createBorderParagraphs(fPage, fPageInfo.footerTopLines, null, null);
            if (fFooterTopParagraphs != null) {
                fFooterHeight += computeParagraphsHeight(fFooterTopParagraphs);
                // Spacing after the last top paragraph; it separates top from bottom, or is owed
                // to the first footnote when there is no bottom part.
                lastFooterSpacing = fFooterTopParagraphs.get(fFooterTopParagraphs.size() - 1).getSpacing();
            }

            fFooterBottomParagraphs = createBorderParagraphs(fPage, fPageInfo.footerBottomLines, null, null);
            if (fFooterBottomParagraphs != null) {
                fFooterHeight += computeParagraphsHeight(fFooterBottomParagraphs);
                fFooterHeight += lastFooterSpacing;
            } else {
                fPendingFooterSpacing = lastFooterSpacing;
            }

            // With any footer, the body-to-footer spacing is reserved now; otherwise it is owed to
            // the first footnote that is added.
            if (fFooterHeight > 0.0f) {
                fRemainingSpace -= fFooterHeight + fPageInfo.bodyFooterSpacing;
            } else {
                fPendingFooterSpacing = fPageInfo.bodyFooterSpacing;
            }
        }

        private void finishPage() {
            // The top list serves as the collector, so the footer order is top paragraphs,
            // committed footnotes, bottom paragraphs; a page whose only footer content is
            // footnotes takes the committed list.
            if (fFooterHeight > 0.0f) {
                List<BorderParagraph> paragraphs = fFooterTopParagraphs;
                if (paragraphs == null) {
                    paragraphs = fCommittedFootnoteParagraphs;
                } else if (fCommittedFootnoteParagraphs != null) {
                    paragraphs.addAll(fCommittedFootnoteParagraphs);
                }
                if (paragraphs == null) {
                    paragraphs = fFooterBottomParagraphs;
                } else if (fFooterBottomParagraphs != null) {
                    paragraphs.addAll(fFooterBottomParagraphs);
                }

                // A non-zero footer height can come from committed footnotes alone, so a
                // footnote-only page still gets a footer area.
                fPage.setFooterParagraphs(paragraphs, fFooterHeight, fPageInfo.bodyFooterSpacing);

            } else {
                // A page without footer content and without committed footnotes gets no footer
                // area or spacing.
                fPage.setFooterParagraphs(null, 0.0f, 0.0f);
            }

            // Footnote paragraphs still pending belong to lines after the last break point and are
            // not shown on this page.
            disposeBorderParagraphs(fPendingFootnoteParagraphs);
            fFooterTopParagraphs = null;
            fPendingFootnoteParagraphs = null;
            fCommittedFootnoteParagraphs = null;
            fFooterBottomParagraphs = null;

            // Example: a page starting at footnote index 3 with two committed footnotes leaves 5
            // for the next page under document-wide numbering.
            fPage.setNextFootnoteIndex(fPage.getFirstFootnoteIndex() + fCommittedFootnoteCount);
            fCommittedFootnoteCount = 0;
            fPendingFootnoteCount = 0;
        }

        /**
         * Re-measures one paragraph for the current page: refreshes its break rules, restarts its
         * line-to-page mapping at the given line and drops text objects from that line on, so
         * lookups by offset in filterParagraphStyle create them anew for this page. The layout is
         * built at the net width of page 0 and handed back to the renderer once its line metrics
         * are copied.
         */
        protected void updateParagraph(Paragraph paragraph, int paragraphIndex, int firstLineIndex) {
            //update page & info:
            paragraph.setInfo(fContentProvider.getParagraphInfo(paragraphIndex));
            paragraph.setPageAtLine(firstLineIndex, fPage.getIndex());
            paragraph.removeTextObjectsAfterLine(firstLineIndex);

            //update paragraph:
            fRenderer.reset(paragraphIndex, 1);
            ParagraphTextLayout layout = fRenderer.getTextLayout(paragraphIndex, SWT.LEFT_TO_RIGHT, getNetPageWidth());
            paragraph.update(layout);
            fRenderer.disposeTextLayout(layout);
        }

        /**
         * Builds a leading or trailing paragraph sized to the current page, without bullet prefix
         * and with style ranges taken from offset zero.
         */
        private BorderParagraph createBorderParagraph(PagedTextPageContentProvider.StyledParagraph text) {
            BorderParagraph res = new BorderParagraph(text);
            ParagraphTextLayout layout = createTextLayout(fPage, res, null, 0);
            res.init(layout);
            return res;
        }

        private boolean addParagraphLines(Paragraph paragraph, PagedTextPageContentProvider.ParagraphInfo nextParagraphInfo, boolean fullParagraph) {
            // Places lines from the cursor until one does not fit or the paragraph ends. Returns
            // true when the page is full; the cursor then points at the first line left for the
            // next page.
            int lineCount = paragraph.countLines();

            for (; fParagraphLineIndex < lineCount; ++fParagraphLineIndex) {
                // The first line of a paragraph that does not start the page also pays the part of
                // its top spacing that exceeds the previous paragraph's bottom spacing.
                double baseSpacing = paragraph.getLineHeight(fParagraphLineIndex);
                if (fPage.getFirstParagraphIndex() != fParagraphIndex && fParagraphLineIndex == 0) {
                    baseSpacing += getParagraphTopSpacing(fPage.getFirstParagraphIndex(), paragraph, fParagraphIndex);
                }

                // Small tolerance so rounding in summed heights does not push an exactly fitting
                // line to the next page.
                double diff = fRemainingSpace - baseSpacing;
                if (diff < -0.00001 && !fullParagraph) {
                    return true;
                }
                fullParagraph = false;

                //check footnotes here:
                List<Footnote> lineFootnotes = paragraph.getFootnotesInLine(fParagraphLineIndex);
                if (lineFootnotes != null && !lineFootnotes.isEmpty()) {
                    List<BorderParagraph> borderParagraphs = new ArrayList<BorderParagraph>();
                    for (Footnote footnote : lineFootnotes) {
                        List<BorderParagraph> currFootnoteParagraphs = footnote.getParagraphs();
                        if (currFootnoteParagraphs != null) {
                            borderParagraphs.addAll(currFootnoteParagraphs);
                        }
                        // Counted per footnote even when it has no paragraphs, since every marker
                        // consumed a number.
                        ++fPendingFootnoteCount;
                    }

                    double paragraphsHeight = computeParagraphsHeight(borderParagraphs);
                    if (paragraphsHeight > 0.0f) {
                        List<BorderParagraph> lastParagraphs = null;
                        // With a footer bottom part, the new block's own last spacing separates it
                        // from the bottom; otherwise the spacing after the last existing footnote
                        // separates that footnote from the new block.
                        if (fFooterBottomParagraphs != null && !fFooterBottomParagraphs.isEmpty()) {
                            lastParagraphs = borderParagraphs;
                        } else if (!fPendingFootnoteParagraphs.isEmpty()) {
                            lastParagraphs = fPendingFootnoteParagraphs;
                        } else if (!fCommittedFootnoteParagraphs.isEmpty()) {
                            lastParagraphs = fCommittedFootnoteParagraphs;
                        }
                        if (lastParagraphs != null && !lastParagraphs.isEmpty()) {
                            paragraphsHeight += lastParagraphs.get(lastParagraphs.size() - 1).getSpacing();
                        }

                        //the first footnote on a page without footer also reserves the body/footer spacing
                        int footnoteHeightAdd = 0;
                        if (fFooterHeight == 0.0f && fPendingFootnotesHeight == 0.0f) {
                            footnoteHeightAdd = fPageInfo.bodyFooterSpacing;
                            fPendingFooterSpacing = 0.0f;
                        }

                        // Pending footer spacing, such as the gap after footer top paragraphs, is
                        // charged only with the first footnote block.
                        paragraphsHeight += fPendingFooterSpacing;
                        fPendingFooterSpacing = 0.0f;

                        // If the line plus its footnotes does not fit, the page ends before this
                        // line; unlike the plain height check there is no exemption for the first
                        // line here.
                        if (fRemainingSpace < baseSpacing + paragraphsHeight + footnoteHeightAdd) {
                            return true;
                        }

                        // The footnotes stay pending until a break point commits them.
                        fPendingFootnoteParagraphs.addAll(borderParagraphs);
                        fRemainingSpace -= paragraphsHeight + footnoteHeightAdd;
                        fPendingFootnotesHeight += paragraphsHeight;
                    }
                }

                //here we've decided that we add space for the current line:
                fPage.setEndLine(fParagraphIndex, fParagraphLineIndex + 1);

                // Break rules such as keep-with-next and minimum lines before and after a break
                // decide whether the page may end after this line.
                boolean mayBreak = canBreakPageAfterCurrentLine(paragraph, nextParagraphInfo);

                // A PageBreakListener may decorate a break with trailing and leading text;
                // pageBreak is true when the break would fall inside the paragraph.
                if (mayBreak && fContent instanceof PageBreakListener) {
                    int nextLine = fParagraphLineIndex + 1;
                    int finalLine = paragraph.countLines();
                    boolean pageBreak = nextLine < finalLine;

                    PageBreakListener listener = (PageBreakListener) fContent;
                    PageBreakListener.StyledPageBreakInfo pageBreakInfo = listener.getPageBreakInfo(fParagraphIndex, pageBreak);
                    if (pageBreakInfo != null) {
                        //must know the total height of the trailing
                        BorderParagraph trailing = createBorderParagraph(pageBreakInfo.trailingParagraph);
                        // Built only to measure it and disposed right away; internalLayout builds
                        // the real trailing paragraph when it cuts the page here.
                        double trailingParagraphsHeight = trailing.getHeight();
                        trailing.dispose();

                        // The trailing paragraph may use the reserved trailing space, but if it
                        // still does not fit next to this line the line is not accepted as a break
                        // point.
                        if (fRemainingSpace + fReservedTrailingHeight - (baseSpacing + trailingParagraphsHeight) < -0.0001) {
                            mayBreak = false;
                        } else {
                            fPossiblePageBreakInfo = pageBreakInfo;
                        }
                    } else {
                        // No decoration is wanted for this break, so any decoration from an
                        // earlier break point is dropped.
                        fPossiblePageBreakInfo = null;
                    }
                }

                // Recording the break point also commits pending footnotes: they belong to lines
                // that stay on this page if the page is cut here.
                if (mayBreak) {
                    fPossiblePageBreakParagraph = fParagraphIndex;
                    fPossiblePageBreakLine = fParagraphLineIndex;

                    fCommittedFootnoteParagraphs.addAll(fPendingFootnoteParagraphs);
                    fPendingFootnoteParagraphs.clear();
                    fFooterHeight += fPendingFootnotesHeight;
                    fPendingFootnotesHeight = 0.0f;
                    fCommittedFootnoteCount += fPendingFootnoteCount;
                    fPendingFootnoteCount = 0;
                }

                // The line advances the position by its height and the spacing below it.
                double spacing = baseSpacing + paragraph.getLineSpacing(fParagraphLineIndex);
                fRemainingSpace -= spacing;
                fCurrentTopOffset += spacing;
            }

            return false;
        }

        private boolean canBreakPageAfterCurrentLine(Paragraph paragraph, PagedTextPageContentProvider.ParagraphInfo nextParagraphInfo) {
            PagedTextPageContentProvider.ParagraphInfo paragraphInfo = paragraph.getInfo();

            int nextLine = fParagraphLineIndex + 1;
            int finalLine = paragraph.countLines();
            if (nextLine == finalLine) {
                //this is the final line of the paragraph
                return !paragraphInfo.noPageBreakBeforeNextParagraph &&
                        !(nextParagraphInfo != null && nextParagraphInfo.noPageBreakBeforeParagraph);
            } else {

                if (paragraphInfo.noPageBreakBeforeParagraph) {
                    return false;
                }

                // if there are at least minLinesAtStart lines of the paragraph on the current page
                // and at least minLinesAtEnd lines will be on the next page
                return nextLine >= paragraphInfo.minLinesBeforePageBreak && finalLine - nextLine >= paragraphInfo.minLinesAfterPageBreak;
            }
        }

        /**
         * Walks every page, not just the laid-out ones, because the total page count changes
         * fields on all pages.
         */
        private void fixBorderParagraphsTotalPagesFields(int pageCount) {
            //check for TotalPages TextFields and update them
            for (Page page : fPages) {
                fixBorderParagraphsTotalPagesFields(pageCount, page.fHeaderParagraphs);
                fixBorderParagraphsTotalPagesFields(pageCount, page.fFooterParagraphs);
                //TODO page.getLeadingParagraphs() / page.getTrailingParagraphs()
            }
        }

        /**
         * Rewrites text objects whose first character is styled as a TOTAL_PAGES field; all other
         * text objects are left alone.
         */
        private void fixBorderParagraphsTotalPagesFields(int pageCount, List<BorderParagraph> paragraphs) {
            if (paragraphs == null) {
                return;
            }

            for (Paragraph p : paragraphs) {
                List<TextObject> textObjects = p.getTextObjects();
                if (textObjects.isEmpty()) {
                    continue;
                }

                for (TextObject obj : textObjects) {
                    ParagraphTextLayout layout = obj.getTextLayout();
                    // Text objects without a layout or with empty text have no style to identify
                    // them and are skipped.
                    if (layout == null || layout.getText().length() == 0) {
                        continue;
                    }
                    TextStyle style = layout.getStyle(0);
                    if (style == null ||
                        !(style.data instanceof PagedTextPageContentProvider.TextField) ||
                        ((PagedTextPageContentProvider.TextField) style.data) != PagedTextPageContentProvider.TextField.TOTAL_PAGES) {
                        continue;
                    }

                    //update the text
                    obj.setText(Integer.toString(pageCount + fFirstPageNumber - 1));
                }
            }
        }

    }

    /**
     * Geometry of one page. Vertically it stacks top margin, header, header spacing, leading area,
     * body, trailing area, body-footer spacing, footer and bottom margin; the footer is aligned to
     * the bottom margin. It also records the first and the exclusive end paragraph line of the
     * body.
     */
    protected static class PageMetrics {

        private double fWidth;
        private double fHeight;

        private double fLeftMargin;
        private double fTopMargin;
        private double fRightMargin;
        private double fBottomMargin;

        //page content:
        private ParagraphLineIndex fFirstParagraphLineIndex;
        private ParagraphLineIndex fEndParagraphLineIndex;

        //size & layout of some elements:
        private double fHeaderHeight;
        private double fHeaderBodySpacing;
        private double fLeadingHeight;
        private double fTrailingHeight;
        private double fFooterHeight;
        private double fBodyFooterSpacing;

        public PageMetrics() {

        }

        /**
         * Copies size, margins, line indices and every region height.
         */
        public PageMetrics(PageMetrics other) {
            fWidth = other.fWidth;
            fHeight = other.fHeight;

            fLeftMargin = other.fLeftMargin;
            fTopMargin = other.fTopMargin;
            fRightMargin = other.fRightMargin;
            fBottomMargin = other.fBottomMargin;

            fFirstParagraphLineIndex = other.fFirstParagraphLineIndex;
            fEndParagraphLineIndex = other.fEndParagraphLineIndex;

            fHeaderHeight = other.fHeaderHeight;
            fHeaderBodySpacing = other.fHeaderBodySpacing;
            fLeadingHeight = other.fLeadingHeight;
            fTrailingHeight = other.fTrailingHeight;
            fFooterHeight = other.fFooterHeight;
            fBodyFooterSpacing = other.fBodyFooterSpacing;
        }

        /**
         * Resets only the region heights; size, margins and line indices are set again by the
         * layouter after clearing.
         */
        public void clear() {
            fHeaderHeight = 0.0f;
            fHeaderBodySpacing = 0.0f;
            fLeadingHeight = 0.0f;
            fTrailingHeight = 0.0f;
            fFooterHeight = 0.0f;
            fBodyFooterSpacing = 0.0f;
        }

        public void setSize(double width, double height) {
            fWidth = width;
            fHeight = height;
        }

        public void setMargins(double left, double top, double right, double bottom) {
            fLeftMargin = left;
            fTopMargin = top;
            fRightMargin = right;
            fBottomMargin = bottom;
        }

        public void setHeaderParagraphsLocation(double height, double spacing) {
            fHeaderHeight = height;
            fHeaderBodySpacing = spacing;
        }

        public void setLeadingParagraphsHeight(double height) {
            fLeadingHeight = height;
        }

        public void setTrailingParagraphsHeight(double height) {
            fTrailingHeight = height;
        }

        public void setFooterParagraphsLocation(double height, double spacing) {
            fFooterHeight = height;
            fBodyFooterSpacing = spacing;
        }

        //--------------------------------------------------------------------------
        public double getLeftMargin() {
            return fLeftMargin;
        }

        public double getWidth() {
            return fWidth;
        }

        public double getHeight() {
            return fHeight;
        }

        /**
         * Width between the left and right margins, used as the wrap width of border paragraphs.
         */
        public double getNetWidth() {
            return fWidth - fLeftMargin - fRightMargin;
        }

        public double getNetHeight() {
            return fHeight - fTopMargin - fBottomMargin;
        }

        // includes: header, leading, trailingm footer paragraphs, spacings and body
        public Rectangle2D.Double getInnerBounds() {
            // Covers everything between the margins, including header and footer.
            return new Rectangle2D.Double(fLeftMargin, fTopMargin, getNetWidth(), getNetHeight());
        }

        public Rectangle2D.Double getHeaderBounds() {
            return new Rectangle2D.Double(fLeftMargin, fTopMargin, getNetWidth(), fHeaderHeight);
        }

        public double getBodyHeight() {
            // Whatever height the other regions leave; getLocationInfoForPoint uses it as the
            // lower edge of the body text.
            return getNetHeight() - fHeaderHeight - fHeaderBodySpacing - fLeadingHeight - fTrailingHeight - fFooterHeight - fBodyFooterSpacing;
        }

        public Rectangle2D.Double getLeadingBounds() {
            // The leading area ends where the first body line begins.
            double top = getFirstLineTop() - fLeadingHeight;
            return new Rectangle2D.Double(fLeftMargin, top, getNetWidth(), fLeadingHeight);
        }

        public Rectangle2D.Double getTrailingBounds() {
            // The trailing area sits right above the body-footer spacing, which sits above the
            // footer.
            double top = getFooterTop() - fBodyFooterSpacing - fTrailingHeight;
            return new Rectangle2D.Double(fLeftMargin, top, getNetWidth(), fTrailingHeight);
        }

        public Rectangle2D.Double getBodyBounds() {
            // starts after the leading paragraphs and ends at the footer top
            double top = getFirstLineTop();
            double bottom = getFooterTop();
            return new Rectangle2D.Double(fLeftMargin, top, getNetWidth(), bottom - top);
        }

        public double getTrailingHeight() {
            return fTrailingHeight;
        }

        public double getBodyFooterSpacing() {
            return fBodyFooterSpacing;
        }

        public double getFooterTop() {
            // Measured up from the bottom margin, so the footer stays at the page bottom whatever
            // the body holds.
            return fHeight - fBottomMargin - fFooterHeight;
        }

        public Rectangle2D.Double getFooterBounds() {
            return new Rectangle2D.Double(fLeftMargin, getFooterTop(), getNetWidth(), fFooterHeight);
        }

        public boolean hasHeader() {
            // Exact zero comparison: any non-zero height, however small, counts as present.
            return fHeaderHeight != 0.0f;
        }

        public boolean hasLeading() {
            return fLeadingHeight != 0.0f;
        }

        public boolean hasTrailing() {
            return fTrailingHeight != 0.0f;
        }

        public boolean hasFooter() {
            return fFooterHeight != 0.0f;
        }

        /**
         * The first paragraph and line displayed on this page.
         */
        public final ParagraphLineIndex getFirstParagraphLineIndex() {
            return fFirstParagraphLineIndex;
        }

        public int getFirstParagraphIndex() {
            // The line index must have been set by setFirstLine before this is called.
            return fFirstParagraphLineIndex.getParagraph();
        }

        public int getFirstParagraphLine() {
            return fFirstParagraphLineIndex.getLine();
        }

        //the line is the paragraph/line index where the actual page body will start (all leading lines have the same page property)
        public void setFirstLine(int paragraph, int line) {
            // Leading and header space are not part of this index; it names the first body line
            // only.
            fFirstParagraphLineIndex = new ParagraphLineIndex(paragraph, line);
        }

        /**
         * The paragraph and the line after the last one displayed on this page. If the page is empty
         * (e.g. failed to hold a single line), the index is set to
         * <code>(first</code>paragraph<code>, first</code> line<code>)</code>.
         */
        public final ParagraphLineIndex getEndParagraphLineIndex() {
            return fEndParagraphLineIndex;
        }

        public int getLastParagraphIndex() {
            // The paragraph of the exclusive end index; on an empty page this is the first
            // paragraph.
            return fEndParagraphLineIndex.getParagraph();
        }

        /**
         * The paragraph immediately after the last one displayed on this page.
         */
        public int getEndParagraphIndex() {
            if (fFirstParagraphLineIndex.compareTo(fEndParagraphLineIndex) < 0) {
                return fEndParagraphLineIndex.getParagraph() + 1;
            } else {
                return fEndParagraphLineIndex.getParagraph();
            }
        }

        public int getLastParagraphLine() {
            return fEndParagraphLineIndex.getLine() - 1;
        }

        //The line is the last paragraph/line index after the actual page body was stored (if the number of lines changes after this line, then the page must be updated)
        public void setEndLine(int paragraphIndex, int lineIndex) {
            // The layouter moves the end forward one line at a time and may later move it back to
            // a break point.
            fEndParagraphLineIndex = new ParagraphLineIndex(paragraphIndex, lineIndex);
        }

        public double getFirstLineTop() {
            // Top of the first body line, measured from the page top.
            return fTopMargin + fHeaderHeight + fHeaderBodySpacing + fLeadingHeight;
        }

        public void offsetParagraphs(int count) {
            // Shifts both indices when paragraphs are inserted or removed before this page; line
            // numbers stay as they are.
            fFirstParagraphLineIndex = fFirstParagraphLineIndex.add(count, 0);
            fEndParagraphLineIndex = fEndParagraphLineIndex.add(count, 0);
        }

    }

    /**
     * A laid-out page: the geometry plus the border paragraphs it owns, the footnote numbers it
     * uses and the break decoration it passes on to the next page.
     */
    protected class Page extends PageMetrics {

        /**
         * Fixed at creation; it matches the page's position in the page list.
         */
        private int fIndex;
        /**
         * First footnote index used on this page and the next one to hand out; markers print the
         * index plus one.
         */
        private int fFirstFootnoteIndex;
        private int fNextFootNoteIndex;

        //page elements:
        private List<BorderParagraph> fHeaderParagraphs;
        private List<BorderParagraph> fFooterParagraphs;

        /**
         * Built from the previous page's break info.
         */
        private BorderParagraph fLeadingParagraph; //maybe a list with LineItems would be more performable/better
        private BorderParagraph fTrailingParagraph;

        /**
         * Set when the page was cut at a decorated break point; the next page reads it to build
         * its leading paragraph.
         */
        private PageBreakListener.StyledPageBreakInfo fPageBreakInfo;

        public Page(int index) {
            fIndex = index;

        }

        @Override
        public void clear() {
            // Disposes the border paragraphs this page owns before dropping them, and resets the
            // footnote indices and region heights.
            disposeBorderParagraphs(fHeaderParagraphs);
            fHeaderParagraphs = null;
            disposeBorderParagraphs(fFooterParagraphs);
            fFooterParagraphs = null;
            if (fLeadingParagraph != null) {
                fLeadingParagraph.dispose();
                fLeadingParagraph = null;
            }
            if (fTrailingParagraph != null) {
                fTrailingParagraph.dispose();
                fTrailingParagraph = null;
            }
            fPageBreakInfo = null;

            fFirstFootnoteIndex = 0;
            fNextFootNoteIndex = 0;

            super.clear();
        }

        public int getIndex() {
            return fIndex;
        }

        //--------------------------------------------------------------------------
        public List<BorderParagraph> getHeaderParagraphs() {
            return fHeaderParagraphs;
        }

        public void setHeaderParagraphs(List<BorderParagraph> paragraphs, double height, double spacing) {
            // Expects clear to have run first; a list still present is only logged, not disposed.
            if (fHeaderParagraphs != null) {
                Logger.getLogger(getClass()).warn("Header paragraphs not disposed!");
            }

            // An empty list is stored as null, so getters return either null or a non-empty list.
            fHeaderParagraphs = (paragraphs == null || paragraphs.isEmpty()) ? null : paragraphs;
            setHeaderParagraphsLocation(height, spacing);
        }

        public List<BorderParagraph> getFooterParagraphs() {
            return fFooterParagraphs;
        }

        public void setFooterParagraphs(List<BorderParagraph> paragraphs, double height, double spacing) {
            // Same rule as for the header: an empty list becomes null.
            if (fFooterParagraphs != null) {
                Logger.getLogger(getClass()).warn("Footer paragraphs not disposed!");
            }

            fFooterParagraphs = (paragraphs == null || paragraphs.isEmpty()) ? null : paragraphs;
            setFooterParagraphsLocation(height, spacing);
        }

        public List<BorderParagraph> getLeadingParagraphs() {
            // Returns a list so callers can treat all page regions alike.
            if (fLeadingParagraph != null) {
                return Collections.singletonList(fLeadingParagraph);
            } else {
                return Collections.emptyList();
            }
        }

        public void setLeadingParagraph(BorderParagraph paragraph) {
            fLeadingParagraph = paragraph;
        }

        // returns the trailing paragraph as a list
        public List<BorderParagraph> getTrailingParagraphs() {
            if (fTrailingParagraph != null) {
                return Collections.singletonList(fTrailingParagraph);
            } else {
                return Collections.emptyList();
            }
        }

        public void setTrailingParagraph(BorderParagraph paragraph) {
            fTrailingParagraph = paragraph;
        }

        public void setPageBreakInfo(PageBreakListener.StyledPageBreakInfo pageBreakInfo) {
            fPageBreakInfo = pageBreakInfo;
        }

        public PageBreakListener.StyledPageBreakInfo getPageBreakInfo() {
            return fPageBreakInfo;
        }

        /**
         * Post-increment: returns the current index, then advances. With first index 0, the first
         * marker prints 1 and the next call gets index 1.
         */
        public int nextFootnoteIndex() {
            return fNextFootNoteIndex++;
        }

        public int getNextFootnoteIndex() {
            return fNextFootNoteIndex;
        }

        public int getFirstFootnoteIndex() {
            return fFirstFootnoteIndex;
        }

        public void setFirstFootnoteIndex(int index) {
            // Setting the first index also resets the next one, so numbering on a re-laid page
            // restarts from its start.
            fFirstFootnoteIndex = index;
            setNextFootnoteIndex(index);
        }

        public void setNextFootnoteIndex(int index) {
            fNextFootNoteIndex = index;
        }

    }

    /**
     * Layout data of one content paragraph in paragraph-relative coordinates: line bottoms and the
     * tops of following lines, line start offsets, top spacing, break rules, the pages its lines
     * fall on and the text objects anchored in it.
     */
    protected static class Paragraph {
        private int fStartPage;
        //start page of the subsequent lines after the first one:
        //  if null, then each next line is on the page of the previous one
        //  otherwise the first item of the array determine the first page index on the first line on startPage+1
        private int[] fPageLineIndices;

        //used for correct painting of? first paragraph lines:
        private double fStartPageTopOffset;
        //paragraph spacing:
        private double fTopSpacing;
        //line offsets:
        private int[] fLineOffsets;
        /**
         * Length of the text the layout was built from; getLineStartOffset returns it for indices
         * past the last line.
         */
        private int fTextLength;
        //line tops/bottoms - bounds inner:
        private double[] fLineBottoms;
        /**
         * Entry i is the top of line i + 1 relative to the paragraph top; the last entry also
         * includes the paragraph's bottom spacing, so it is the height with spacing.
         */
        private double[] fNextLineTop;

        //paragraph info:
        private PagedTextPageContentProvider.ParagraphInfo fInfo;

        //paragraph text & text objects:
        private List<TextObject> fTextObjects;

        public Paragraph() {
            // NaN marks that the paragraph has not been seen starting on a page.
            fStartPageTopOffset = Double.NaN;
        }

        /**
         * Disposes the text objects and their layouts; the line arrays need no disposal.
         */
        public void dispose() {
            if (fTextObjects != null) {
                for (TextObject textObject : fTextObjects) {
                    textObject.dispose();
                }
            }
        }

        public void setStartPageTopOffset(double offset) {
            fStartPageTopOffset = offset;
        }

        public double getStartPageTopOffset() {
            return fStartPageTopOffset;
        }

        public boolean hasStartPageTopOffset() {
            return !Double.isNaN(fStartPageTopOffset);
        }

        public void setPageAtLine(int line, int page) {
            if (line == 0) {
                fStartPage = page;
                fPageLineIndices = null;
            } else if (page == fStartPage) {
                fPageLineIndices = null;
            } else if (fPageLineIndices == null) {
                if (page == fStartPage + 1) {
                    fPageLineIndices = new int[] { line };
                } else {
                    // Skipping a page from the start page is rejected.
                    throw new IllegalArgumentException();
                }

            } else {
                int index = page - fStartPage - 1;
                // Pages before the start page, or more than one page beyond the last known page,
                // are rejected.
                if (fStartPage > page || index > fPageLineIndices.length) {
                    throw new IllegalArgumentException();
                }

                // A page cannot start at a line before the line where the previous page starts.
                if (index > 0 && line < fPageLineIndices[index - 1]) {
                    throw new IllegalArgumentException();
                }

                if (index == fPageLineIndices.length) {
                    int[] old = fPageLineIndices;
                    fPageLineIndices = new int[index + 1];
                    System.arraycopy(old, 0, fPageLineIndices, 0, index);
                    fPageLineIndices[index] = line;
                } else {
                    // Entries for pages after the given one are cut off, since later lines are
                    // laid out again.
                    if (index < fPageLineIndices.length - 1) {
                        int[] old = fPageLineIndices;
                        fPageLineIndices = new int[index + 1];
                        System.arraycopy(old, 0, fPageLineIndices, 0, index + 1);
                    }
                    if (line < fPageLineIndices[index]) {
                        fPageLineIndices[index] = line;
                    }
                }

            }

        }

        public int pageIndexAtLine(int line) {
            if (fPageLineIndices == null) {
                return fStartPage;
            }

            for (int i = 0; i < fPageLineIndices.length; ++i) {
                if (line < fPageLineIndices[i]) {
                    return fStartPage + i;
                }
            }

            return fStartPage + fPageLineIndices.length;
        }

        public int pageIndexAtOffset(int offset) {
            return pageIndexAtLine(lineIndexAtOffset(offset));
        }

        public int lineIndexAtOffset(int offset) {
            if (fLineOffsets == null) {
                return 0;
            }

            for (int i = 1; i < fLineOffsets.length; ++i) {
                if (offset < fLineOffsets[i]) {
                    return i - 1;
                }
            }

            return countLines() - 1;
        }

        public final int getTextLength() {
            return fTextLength;
        }

        public final int[] getLineOffsets() {
            return fLineOffsets;
        }

        /**
         * Without offsets every line starts at 0; indices past the table map to the text length.
         */
        public final int getLineStartOffset(int lineIndex) {
            if (fLineOffsets == null) {
                return 0;
            } else if (lineIndex >= fLineOffsets.length) {
                return fTextLength;
            } else {
                return fLineOffsets[lineIndex];
            }
        }

        /**
         * Keeps the list sorted by in-paragraph offset via binary search; two objects at the same
         * offset are refused with an exception.
         */
        public void addTextObject(TextObject obj) {
            if (fTextObjects == null) {
                fTextObjects = new ArrayList<TextObject>();
            }
            if (fTextObjects.isEmpty()) {
                fTextObjects.add(obj);
            } else {
                int index = Collections.binarySearch(fTextObjects, obj, new Comparator<TextObject>() {
                    @Override
                    public int compare(TextObject temp1, TextObject temp2) {
                        return temp1.getInParagraphOffset() - temp2.getInParagraphOffset();
                    }
                });

                if (index >= 0) {
                    // a text object at this offset is already registered
                    throw new IllegalArgumentException();
                } else {
                    fTextObjects.add(-index - 1, obj);
                }
            }
        }

        /**
         * The line's start offset becomes the cut-off; without offsets or with an index outside
         * the table the cut-off is 0 and every text object is removed.
         */
        public void removeTextObjectsAfterLine(int lineIndex) {
            int offset = 0;
            if (fLineOffsets != null && lineIndex >= 0 && lineIndex < fLineOffsets.length) {
                offset = fLineOffsets[lineIndex];
            }

            removeTextObjectsAfterOffset(offset);
        }

        /**
         * Removes and disposes objects at or after the offset, so their layouts are freed at once.
         */
        public void removeTextObjectsAfterOffset(int offset) {
            if (fTextObjects == null) {
                return;
            }

            Iterator<TextObject> iter = fTextObjects.iterator();
            while (iter.hasNext()) {
                TextObject obj = iter.next();
                if (obj.getInParagraphOffset() >= offset) {
                    iter.remove();
                    obj.dispose();
                }
            }
        }

        public boolean hasTextObjects() {
            return fTextObjects != null && !fTextObjects.isEmpty();
        }

        /**
         * A line covers the offsets from its start up to, not including, the next line's start;
         * the last entry of the offset table has no line of its own.
         */
        public boolean hasTextObjectsInLine(int lineIndex) {
            if (fTextObjects == null || fLineOffsets == null) {
                return false;
            }

            if (lineIndex < 0 || lineIndex + 1 >= fLineOffsets.length) {
                return false;
            }

            int minOffset = fLineOffsets[lineIndex];
            int maxOffset = fLineOffsets[lineIndex + 1];

            for (TextObject obj : fTextObjects) {
                int offset = obj.getInParagraphOffset();
                if (offset >= minOffset && offset < maxOffset) {
                    return true;
                }
            }

            return false;
        }

        public List<TextObject> getTextObjects() {
            // Never null, so callers can iterate without a check.
            return fTextObjects != null ? fTextObjects : Collections.emptyList();
        }

        public TextObject getTextObjectAtOffset(int offset) {
            if (fTextObjects == null) {
                return null;
            }

            for (TextObject obj : fTextObjects) {
                if (obj.getInParagraphOffset() == offset) {
                    return obj;
                }
            }

            return null;
        }

        /**
         * Returns null instead of an empty list when the line has no footnotes; callers test for
         * both.
         */
        public List<Footnote> getFootnotesInLine(int lineIndex) {
            if (fTextObjects == null || fLineOffsets == null) {
                return null;
            }

            if (lineIndex < 0 || lineIndex + 1 >= fLineOffsets.length) {
                return null;
            }

            int minOffset = fLineOffsets[lineIndex];
            int maxOffset = fLineOffsets[lineIndex + 1];

            List<Footnote> lineFootnotes = new ArrayList<Footnote>();
            for (TextObject obj : fTextObjects) {
                int offset = obj.getInParagraphOffset();
                if (offset >= minOffset && offset < maxOffset) {
                    if (obj instanceof Footnote) {
                        lineFootnotes.add((Footnote) obj);
                    }
                }
            }

            return lineFootnotes.isEmpty() ? null : lineFootnotes;
        }

        //--------------------------------------------------------------------------
        public void setInfo(PagedTextPageContentProvider.ParagraphInfo info) {
            fInfo = info;
        }

        public PagedTextPageContentProvider.ParagraphInfo getInfo() {
            return fInfo;
        }

        //--------------------------------------------------------------------------
        public int countLines() {
            // Requires update to have run; before that the arrays do not exist.
            return fLineBottoms.length;
        }

        public double getTopSpacing() {
            return fTopSpacing;
        }

        /**
         * Bottom of the last line, without the spacing after it; zero for a paragraph without
         * lines.
         */
        public double getHeight() {
            if (fLineBottoms.length > 0) {
                return fLineBottoms[fLineBottoms.length - 1];
            } else {
                return 0.0f;
            }
        }

        /** The spacing after the last line of the paragraph. */
        public double getSpacing() {
            // Example: last line bottom 28 and final next top 36 give 8, the line spacing plus the
            // paragraph's bottom spacing.
            return getLineSpacing(fNextLineTop.length - 1);
        }

        public double getHeightWithSpacing() {
            // compute it based on the spacing of the last item
            return fNextLineTop[fNextLineTop.length - 1];
        }

        public double getLineTop(int line) {
            return line == 0 ? 0.0f : fNextLineTop[line - 1];
        }

        public double getLineBottom(int line) {
            return fLineBottoms[line];
        }

        public double getLineHeight(int line) {
            return line == 0 ? fLineBottoms[0] : (fLineBottoms[line] - fNextLineTop[line - 1]);
        }

        /**
         * Gap between a line's bottom and the top of the next line; for the last line it includes
         * the paragraph bottom spacing.
         */
        public double getLineSpacing(int line) {
            return fNextLineTop[line] - fLineBottoms[line];
        }

        public int lineIndexForY(double paragraphY, LocationCriterion location) {
            int res = 0;
            for (res = 0; res < fLineBottoms.length - 1; ++res) {
                if (paragraphY < fNextLineTop[res]) {
                    switch (location) {
                    case PREVIOUS:
                        return res;
                    case NEXT:
                        return res + 1;
                    default:
                        return paragraphY < (fLineBottoms[res] + fNextLineTop[res]) / 2.0f ? res : res + 1;
                    }
                }
            }

            return fLineBottoms.length - 1;
        }

        /**
         * Copies line geometry from a layout. Arrays are reallocated only when the line count
         * changes; with no lines the arrays stay empty while offsets, length and top spacing are
         * still taken.
         */
        public void update(TextLayout layout) {
            fLineOffsets = layout.getLineOffsets();
            fTextLength = layout.getText().length();
            fTopSpacing = layout.getParagraphSpacingTop();

            //size
            int count = layout.getLineCount();
            if (fLineBottoms == null || fLineBottoms.length != count) {
                fLineBottoms = new double[count];
                fNextLineTop = new double[count];
            }

            int i = 0;
            if (count == 0) {
                return;
            }

            // Example: line heights 12 and 14, spacing 2 and bottom spacing 6 give bottoms {12,
            // 28} and next tops {14, 36}; the paragraph top spacing is kept apart and is not in
            // these values.
            double top = layout.getLineHeight(i);
            fLineBottoms[i] = top;
            double spacing = layout.getSpacing();
            for (++i; i < count; ++i) {
                top += spacing;
                fNextLineTop[i - 1] = top;
                double bottom = top + layout.getLineHeight(i);
                fLineBottoms[i] = bottom;
                top = bottom;
            }

            // The final next top adds the bottom spacing, so consecutive paragraphs are spaced by
            // the larger of it and the next top spacing, see getParagraphTopSpacing.
            top += spacing + layout.getParagraphSpacingBottom();
            fNextLineTop[count - 1] = top;
        }

    }

    /**
     * A paragraph of a header, footer, footnote or break decoration. It keeps its own styled text
     * and owns its text layout, which is kept for drawing instead of being rebuilt.
     */
    protected static class BorderParagraph extends Paragraph {

        private PagedTextPageContentProvider.StyledParagraph fText;
        private ParagraphTextLayout fTextLayout;
        /**
         * For footnote paragraphs this is the footnote object from the content; hit tests in the
         * footer return it. It is null for plain header and footer text.
         */
        private Object fTextObject;

        /**
         * Takes no text object, as used for leading and trailing paragraphs.
         */
        public BorderParagraph(PagedTextPageContentProvider.StyledParagraph text) {
            this(text, null);
        }

        public BorderParagraph(PagedTextPageContentProvider.StyledParagraph text, Object textObject) {
            // The styled text is cloned so later changes to the provider's object do not reach
            // this paragraph.
            fText = text.clone();
            fTextObject = textObject;
        }

        /**
         * Keeps the layout for drawing and copies its line geometry.
         */
        public void init(ParagraphTextLayout textLayout) {
            fTextLayout = textLayout;
            update(fTextLayout);
        }

        @Override
        public void dispose() {
            if (fTextLayout != null) {
                fTextLayout.dispose();
            }

            super.dispose();
        }

        public PagedTextPageContentProvider.StyledParagraph getText() {
            return fText;
        }

        public ParagraphTextLayout getTextLayout() {
            return fTextLayout;
        }

        public Object getTextObject() {
            return fTextObject;
        }

    }

    /**
     * An inline object that takes the place of one character of paragraph text, such as a field
     * value or footnote marker; it has its own one-line layout and reports ascent, descent and
     * width so the paragraph layout can reserve room for it.
     */
    protected static class TextObject {
        private String fText;
        private ParagraphTextLayout fTextLayout;
        private int fInParagraphOffset;
        private double fAscent;
        private double fDescent;
        private double fWidth;
        private Rectangle fBounds;

        /**
         * For objects that have no text of their own, where the caller supplies the metrics.
         */
        public TextObject(int offset, double ascent, double descent) {
            fText = "";
            fInParagraphOffset = offset;
            fAscent = ascent;
            fDescent = descent;
        }

        /**
         * Measures the given layout: width is the right edge of the text bounds, and ascent
         * includes the font leading.
         */
        public TextObject(String text, ParagraphTextLayout textLayout, int offset) {
            fText = text;
            fTextLayout = textLayout;
            fInParagraphOffset = offset;

            if (fTextLayout != null) {
                if (fTextLayout.getLineCount() != 1) {
                    Logger.getLogger(getClass()).warn("Embedded text layout contains multiple lines (" + fTextLayout.getLineCount() + ")!");
                }

                Rectangle2D.Double bounds = fTextLayout.getBounds(0, fText.length());
                fWidth = bounds.x + bounds.width;
                fBounds = fTextLayout.getRenderingBounds(0, fText.length(), 0.0f, 0.0f);
                FontMetrics metrics = fTextLayout.getLineMetrics(0);
                fAscent = metrics.getAscent() + metrics.getLeading();
                fDescent = metrics.getDescent();
            }
        }

        public void dispose() {
            if (fTextLayout != null) {
                fTextLayout.dispose();
            }
        }

        /**
         * The layout is updated only while it is still alive; the stored text is replaced in any
         * case.
         */
        public void setText(String text) {
            if (fTextLayout != null && !fTextLayout.isDisposed()) {
                fTextLayout.setText(text);
            }
            fText = text;
        }

        public String getText() {
            return fText;
        }

        public ParagraphTextLayout getTextLayout() {
            return fTextLayout;
        }

        public int getInParagraphOffset() {
            return fInParagraphOffset;
        }

        public Rectangle2D.Double getInnerBounds() {
            return new Rectangle2D.Double(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
        }

        /** This value represents the outer width. */
        public double getWidth() {
            return fWidth;
        }

        public double getAscent() {
            return fAscent;
        }

        public double getDescent() {
            return fDescent;
        }
    }

    /**
     * A footnote marker: the superscript number in the body text plus the paragraphs shown in the
     * footer of the page that holds its line.
     */
    private class Footnote extends TextObject implements Comparable<Footnote> {
        private List<BorderParagraph> fParagraphs;

        public Footnote(String text, ParagraphTextLayout layout, int offset, List<BorderParagraph> paragraphs) {
            super(text, layout, offset);
            fParagraphs = paragraphs;
        }

        @Override
        public void dispose() {
            disposeBorderParagraphs(fParagraphs);
            super.dispose();
        }

        public List<BorderParagraph> getParagraphs() {
            return fParagraphs;
        }

        @Override
        public int compareTo(Footnote other) {
            //FIXME compare the 2 standard paragraphs
            return 0;
        }

    }

    /**
     * One static cache shared by all layouter instances, keyed by image id; its dispose hook only
     * logs.
     */
    private static final ImageCache<Object> sImageCache = new ImageCache<Object>() {
        @Override
        protected void disposeImage(String imageID, Object image) {
            Logger logger = Logger.getLogger(getClass());
            if (logger.isInfoEnabled()) {
                logger.info("disposeImage(" + image + ")");
                logCacheSize();
            }
        }
    };

    /**
     * Gives other code access to the shared cache, for example to inspect or free image data.
     */
    public static final ImageCache<Object> getImageCache() {
        return sImageCache;
    }

    /**
     * An inline image: a text object whose ascent and descent come from filterParagraphStyle and
     * whose pixel data is loaded on demand through the shared cache.
     */
    protected static class Image extends TextObject implements ImageSource {

        private final double fWidth;
        private final double fHeight;
        private final double fMarginLeft;
        private final double fMarginRight;
        private final double fMarginTop;
        private final double fMarginBottom;

        private final String fURL;
        private final String fImageID;
        private final PagedTextPageContentProvider.ImageLoader fImageLoader;

        public Image(int inParagraphOffset, double width, double height, double marginLeft, double marginRight, double marginTop, double marginBottom,
            double ascent, double descent, String url, PagedTextPageContentProvider.ImageLoader imageLoader) {
            super(inParagraphOffset, ascent, descent);

            fWidth = width;
            fHeight = height;
            fMarginLeft = marginLeft;
            fMarginRight = marginRight;
            fMarginTop = marginTop;
            fMarginBottom = marginBottom;

            fURL = url;
            // Cache key for the image data; images from loaders with the same id share one cache
            // entry.
            fImageID = imageLoader.getImageID();
            fImageLoader = imageLoader;
        }

        @Override
        public void dispose() {
            Logger.getLogger(getClass()).trace("Image(" + fURL + ").dispose()");
            // Hands the image id back to the shared cache after freeing the base layout.
            super.dispose();
            sImageCache.recycleImage(fImageID);
        }

        @Override
        public String getURL() {
            return fURL;
        }

        @Override
        public double getWidth() {
            // Outer width including both side margins; this is the width the paragraph layout
            // reserves.
            return fMarginLeft + fWidth + fMarginRight;
        }

        public double getImageWidth() {
            return fWidth;
        }

        public double getImageHeight() {
            return fHeight;
        }

        public double getMarginLeft() {
            return fMarginLeft;
        }

        public double getMarginRight() {
            return fMarginRight;
        }

        public double getMarginTop() {
            return fMarginTop;
        }

        public double getMarginBottom() {
            return fMarginBottom;
        }

        @Override
        public Rectangle2D.Double getInnerBounds() {
            // Offset by the margins, so the drawn image sits inside the reserved box.
            return new Rectangle2D.Double(fMarginLeft, fMarginTop, fWidth, fHeight);
        }

        public void setImageData(Object imageData) {
            sImageCache.putImage(fImageID, imageData);
        }

        public boolean hasCachedImageData() {
            return sImageCache.getImage(fImageID) != null;
        }

        @Override
        public Object getImageData() {
            // On a cache miss the loader runs. If it runs out of memory, the oldest cached image
            // is freed and loading is retried. Once the cache has nothing left to free the loop
            // ends and null is returned.
            Object res = sImageCache.getImage(fImageID);
            if (res == null) {
                Logger.getLogger(getClass()).trace("Image(" + fURL + ").getImageData()");
                boolean tryAgain = true;
                while (tryAgain) {
                    try {
                        res = fImageLoader.loadImage();
                        sImageCache.putImage(fImageID, res);
                        tryAgain = false;
                    } catch (OutOfMemoryError error) {
                        tryAgain = sImageCache.disposeOldestImage();
                        System.gc();
                    }
                }
            } else {
                Logger.getLogger(getClass()).trace("Image(" + fURL + ").getImageData() reused");
            }
            return res;
        }

        public void disposeImage() {
            sImageCache.disposeImage(fImageID);
        }

    }

    //------------------------------------------------------------------------------------------------

    public PageContentLayouter(PagedTextContent content, PagedTextPageContentProvider contentProvider, PagedTextRenderer renderer) {
        // Page size, first page number and footnote settings are read once here; changing them
        // needs a new instance.
        fContent = content;
        fContentProvider = contentProvider;
        fRenderer = renderer;

        fPageWidth = fContentProvider.getPageWidth();
        fPageHeight = fContentProvider.getPageHeight();

        fFirstPageNumber = fContentProvider.getFirstPageNumber();

        fFootnoteSettings = fContentProvider.getFootnoteSettings();

        // Marks the whole content as inserted; nothing is laid out until the first query
        // validates.
        invalidateLayout();
    }

    @Override
    public void dispose() {
        // Disposes all pages and paragraphs and leaves a full relayout pending.
        invalidateLayout();
    }

    public void setContent(PagedTextContent content) {
        // A new content object is always laid out from scratch.
        fContent = content;

        invalidateLayout();
    }

    public void setFootnoteNumberListener(FootnoteNumberListener footnoteNumberListener) {
        fFootnoteNumberListener = footnoteNumberListener;
    }

    public double getPageWidth() {
        return fPageWidth;
    }

    public double getPageHeight() {
        return fPageHeight;
    }

    // net width of the first page
    @Deprecated
    public double getNetPageWidth() {
        // Uses page 0's margins for every paragraph layout, whatever margins later pages have.
        if (fCachedNetPageWidth < 0.0f) {
            PagedTextPageContentProvider.PageInfo info = fContentProvider.getPageInfo(0);
            fCachedNetPageWidth = fPageWidth - info.leftMargin - info.rightMargin;
        }

        return fCachedNetPageWidth;
    }

    public double getNetPageWidth(int pageIndex) {
        // Reads the page list without validating, so the page must already exist.
        Page page = fPages.get(pageIndex);
        return page.getNetWidth();
    }

    public double getNetPageHeight(int page) {
        return fPages.get(page).getNetHeight();
    }

    @Override
    public int countPages() {
        // Validation comes first, since a pending change can add or remove pages.
        validateLayout();
        return fPages.size();
    }

    public int countParagraphs() {
        validateLayout();
        return fParagraphs.size();
    }

    public Rectangle2D.Double getPageBounds(int pageIndex) {
        // Identical for every page and anchored at the origin; the index is not used.
        return new Rectangle2D.Double(0.0f, 0.0f, fPageWidth, fPageHeight);
    }

    public Rectangle2D.Double getInnerPageBounds(int pageIndex) {
        return fPages.get(pageIndex).getInnerBounds();
    }

    /**
     * Binary search for the last page whose first line is at or before the given line; rounding
     * the midpoint up lets the lower bound advance. Example: pages starting at (0,0), (2,3) and
     * (5,0) put line (2,1) on page 0. With no pages it returns 0. It does not validate.
     */
    public int pageIndexForLine(ParagraphLineIndex line) {
        int first = 0;
        int last = fPages.size() - 1;

        while (first < last) {
            int i = (first + last + 1) / 2;
            Page page = fPages.get(i);
            if (page.getFirstParagraphLineIndex().compareTo(line) > 0) {
                last = i - 1;
            } else {
                first = i;
            }
        }

        return first;
    }

    public int pageIndexForLine(int paragraphIndex, int lineIndex) {
        return pageIndexForLine(new ParagraphLineIndex(paragraphIndex, lineIndex));
    }

    /**
     * Paragraph-relative y, resolved to the nearest line.
     */
    public int getLineIndexForParagraphRelativeY(int paragraphIndex, double paragraphY) {
        validateLayout();

        Paragraph paragraph = fParagraphs.get(paragraphIndex);
        return paragraph.lineIndexForY(paragraphY, LocationCriterion.CLOSEST);
    }

    public int getParagraphLineCount(int paragraphIndex) {
        validateLayout();

        return fParagraphs.get(paragraphIndex).countLines();
    }

    /** The y input parameter is relative to the top of the page, y == pageTopOffset would point to the first line top. */
    public LocationInfo getLocationInfoForPoint(int pageIndex, double x, double y) {
        return getLocationInfoForPoint(pageIndex, x, y, LocationCriterion.CLOSEST, false);
    }

    /** The y input parameter is relative to the top of the page, y == pageTopOffset would point to the first line top. */
    public LocationInfo getLocationInfoForPoint(int pageIndex, double x, double y, boolean searchFooter) {
        return getLocationInfoForPoint(pageIndex, x, y, LocationCriterion.CLOSEST, searchFooter);
    }

    /** The y input parameter is relative to the top of the page, y == pageTopOffset would point to the first line top. */
    public LocationInfo getLocationInfoForPoint(int pageIndex, double x, double y, LocationCriterion location) {
        return getLocationInfoForPoint(pageIndex, x, y, location, false);
    }

    /** The y input parameter is relative to the top of the page, y == pageTopOffset would point to the first line top. */
    public LocationInfo getLocationInfoForPoint(int pageIndex, double x, double y, LocationCriterion location, boolean searchFooter) {
        // Maps a page point to a paragraph line or footer paragraph: points above the body go to
        // the page's first line, points below the body go to the footer when searchFooter is set
        // and otherwise to the last line, and points in the body walk the page's paragraphs,
        // moving y into each paragraph's coordinates.
        validateLayout();

        // The untouched page y is reported back in the result.
        double oy = y;

        Page page = fPages.get(pageIndex);

        // From here on y is measured from the first body line.
        y -= page.getFirstLineTop();

        if (y <= 0.0f) {
            //y is above the body
            int firstParagraphIndex = page.getFirstParagraphIndex();
            return createLocationInfo(pageIndex, firstParagraphIndex, page.getFirstParagraphLine(), x, oy, getPageRelativeParagraphY(page, firstParagraphIndex));
        } else if (y >= page.getBodyHeight()) {
            //y is below the body
            List<BorderParagraph> footerParagraphs = page.getFooterParagraphs();
            if (searchFooter && footerParagraphs != null) {
                //search footer paragraphs
                double offset = y - page.getBodyHeight() - page.getTrailingHeight() - page.getBodyFooterSpacing();
                for (int i = 0; i < footerParagraphs.size(); ++i) {
                    BorderParagraph paragraph = footerParagraphs.get(i);
                    double paragraphOffset = offset - paragraph.getTopSpacing();

                    double paragraphHeight = paragraph.getHeight();
                    double bottomSpacing = paragraph.getSpacing();
                    // A point inside a paragraph or its bottom spacing hits it when it lies above
                    // the criterion's limit: PREVIOUS takes the whole gap, CLOSEST half, NEXT none
                    // and lets the gap fall to the following paragraph.
                    if (paragraphOffset < paragraphHeight + bottomSpacing) {
                        double height = paragraphHeight;
                        switch (location) {
                        case PREVIOUS:
                            height += bottomSpacing;
                            break;
                        case CLOSEST:
                            height += bottomSpacing / 2.0f;
                            break;
                        }
                        if (paragraphOffset < height) {
                            // Returns the paragraph's text object, such as the footnote it belongs
                            // to, or null for plain footer text.
                            return createLocationInfo(pageIndex, paragraph.getTextObject(), x, oy, page.getBodyHeight() - paragraphOffset);
                        }
                    }

                    // Moves the point into the next paragraph's coordinates.
                    offset = paragraphOffset - (paragraphHeight + bottomSpacing);
                }
            }

            //use the last paragraph
            int firstParagraphIndex = page.getLastParagraphIndex();
            return createLocationInfo(pageIndex, firstParagraphIndex, page.getLastParagraphLine(), x, oy, getPageRelativeParagraphY(page, firstParagraphIndex));
        } else {
            double body = y;

            // y is on the body
            int firstParagraphIndex = page.getFirstParagraphIndex();
            int endParagraphIndex = page.getLastParagraphIndex();

            // A page may begin mid-paragraph, so y is moved down by the top of the first shown
            // line to get coordinates from the paragraph top.
            if (page.getFirstParagraphLine() > 0) {
                y += fParagraphs.get(firstParagraphIndex).getLineTop(page.getFirstParagraphLine());
            }

            for (int i = firstParagraphIndex; i <= endParagraphIndex; ++i) {
                Paragraph paragraph = fParagraphs.get(i);
                // Drops the collapsed top spacing above this paragraph before testing it.
                double paragraphY = y - getParagraphTopSpacing(firstParagraphIndex, paragraph, i);

                double paragraphHeight = paragraph.getHeight();
                double bottomSpacing = paragraph.getSpacing();

                // Same gap rule as in the footer: the criterion decides whether spacing after a
                // paragraph belongs to it.
                if (paragraphY < paragraphHeight + bottomSpacing) {
                    double height = paragraphHeight;
                    switch (location) {
                    case PREVIOUS:
                        height += bottomSpacing;
                        break;
                    case CLOSEST:
                        height += bottomSpacing / 2.0f;
                        break;

                    }

                    if (paragraphY < height) {

                        // return a line as selected by the requested location criterion
                        int line = paragraph.lineIndexForY(paragraphY, location);

                        // don't return an invisible line
                        if (i == endParagraphIndex && line > page.getLastParagraphLine()) {
                            line = page.getLastParagraphLine();
                        }

                        // The last value is the paragraph top measured from the page top.
                        return createLocationInfo(pageIndex, i, line, x, oy, page.getFirstLineTop() + body - paragraphY);
                    }
                }

                // Moves on to the next paragraph's coordinates.
                y = paragraphY - (paragraphHeight + bottomSpacing);
            }
        }

        // A point past every shown paragraph, for example in the last gap with NEXT, resolves to
        // the last shown line.
        int lastParagraphIndex = page.getLastParagraphIndex();
        return createLocationInfo(pageIndex, lastParagraphIndex, page.getLastParagraphLine(), x, oy, getPageRelativeParagraphY(page, lastParagraphIndex));
    }

    public double getLineX(int paragraphIndex, int lineIndex) {
        validateLayout();

        // this should return the line x location, since left alignment is not yet applied
        // we just return the page left margin
        int pageIndex = pageIndexForLine(paragraphIndex, lineIndex);
        Page page = fPages.get(pageIndex);
        return page.getLeftMargin();
    }

    /** @return the top of the given line, relative to the top of the page */
    public double getLineY(int paragraphIndex, int lineIndex) {
        validateLayout();

        // The page comes from the page start lines, so the line must lie within laid-out pages.
        int pageIndex = pageIndexForLine(paragraphIndex, lineIndex);
        Page page = fPages.get(pageIndex);
        double y = getPageRelativeParagraphY(page, paragraphIndex);

        // if paragraphIndex == endParagraphIndex then there are no lines for this paragraph on this page!
        if (paragraphIndex < page.getEndParagraphIndex()) {
            Paragraph p = fParagraphs.get(paragraphIndex);
            // The line index is clamped into the paragraph, so out-of-range lines give the first
            // or last line's top.
            lineIndex = Math.max(0, Math.min(lineIndex, p.countLines() - 1));
            y += p.getLineTop(lineIndex);
        }
        return y;
    }

    /** @return the bottom of the given line, relative to the top of the page */
    public double getLineBottom(int paragraphIndex, int lineIndex) {
        validateLayout();

        int pageIndex = pageIndexForLine(paragraphIndex, lineIndex);
        Page page = fPages.get(pageIndex);
        double y = getPageRelativeParagraphY(page, paragraphIndex);

        // if paragraphIndex == endParagraphIndex then there are no lines for this paragraph on this page!
        if (paragraphIndex < page.getEndParagraphIndex()) {
            Paragraph p = fParagraphs.get(paragraphIndex);
            // Clamped like the top, so top and bottom of the same clamped line always pair up.
            lineIndex = Math.max(0, Math.min(lineIndex, p.countLines() - 1));
            y += p.getLineBottom(lineIndex);
        }
        return y;
    }

    public ParagraphPositionInfo getParagraphPositionInfo(int paragraphIndex) {
        validateLayout();

        int pageIndex = pageIndexForLine(paragraphIndex, 0);
        Page page = fPages.get(pageIndex);
        //FIXME need to adjust the top, since it starts with the first line on the page
        double y = getPageRelativeParagraphY(page, paragraphIndex);
        return new ParagraphPositionInfo(pageIndex, paragraphIndex, y);
    }

    public double getLineHeight(int paragraphIndex, int lineIndex) {
        validateLayout();

        // Out-of-range paragraphs report height zero instead of failing.
        if (paragraphIndex < 0 || paragraphIndex >= fParagraphs.size()) {
            return 0.0f;
        } else {
            return getLineBottom(paragraphIndex, lineIndex) - getLineY(paragraphIndex, lineIndex);
        }
    }

    //Debug output -----------------------------------------------------------------------------------
    public void debugLineCoords(int pageIndex) {

        // Prints the line tops of one page and, for each line, the result of a hit test one unit
        // below the line top, to compare hit testing with geometry. It reads the pages without
        // validating.
        System.out.println("Line tops for page " + pageIndex);

        Page page = fPages.get(pageIndex);

        double y = page.getFirstLineTop();

        int firstParagarphIndex = page.getFirstParagraphIndex();
        if (page.getFirstParagraphLine() > 0) {
            // For a page that starts mid-paragraph, y becomes the paragraph's top, which lies
            // above the first body line.
            y -= fParagraphs.get(firstParagarphIndex).getLineTop(page.getFirstParagraphLine());
        }

        int endParagraphIndex = page.getEndParagraphIndex();
        for (int i = firstParagarphIndex; i < endParagraphIndex; ++i) {
            Paragraph p = fParagraphs.get(i);
            System.out.println("  paragraph [" + i + "] top: " + y);

            int lineCount = p.countLines();
            for (int line = 0; line < lineCount; ++line) {
                double top = p.getLineTop(line);
                System.out.println("            [" + i + ", " + line + "] top: " + (y + top));

                LocationInfo info = getLocationInfoForPoint(pageIndex, 0, (int) (y + top + 1));
                System.out.println("  LineInfo(" + info.getParagraph() + ", " + info.getLine() + "), top: " + info.getLineY() + ", lineHeight: "
                        + info.getLineHeight() + " (" + (int) Math.ceil(info.getLineHeight()) + ")");
            }

            // The next paragraph starts after this one's height plus bottom spacing; the collapsed
            // top spacing is not added here.
            y += p.getHeightWithSpacing();
        }
    }

    //Content change handling --------------------------------------------------------------------
    public void contentChanged(int paragraphIndex, int charOffset, int reverseParagraphIndex, int reverseOffset, int paragraphCountDelta) {
        // The first change is stored as is; later changes merge into the pending range. The last
        // index is stored in the numbering before any pending change, while callers pass it in
        // current numbering.
        if (fFirstInvalidParagraphIndex < 0) {
            fFirstInvalidParagraphIndex = paragraphIndex;
            fFirstInvalidCharOffset = charOffset;

            fLastInvalidParagraphIndex = reverseParagraphIndex;
            fLastInvalidCharReverseOffset = reverseOffset;
            fInvalidParagraphCountDelta = paragraphCountDelta;
        } else {
            //expand the first & last indices:

            //first expand the first valid index
            // (fParagraphs.size() - 1 - fLaseInvalidParagraphIndex) is the number of the paragraphs AFTER the last invalid paragraph
            // first[new|old]ParagraphIndex is the index of the first paragraph in the range
            // last known paragraph from the orig content is the first paragraph after the new invalid range
            int paragraphCount = fParagraphs.size();
            // Paragraph count with all pending changes applied, which is the numbering the caller
            // uses.
            int newParagraphCount = paragraphCount + fInvalidParagraphCountDelta;
            // Comparing how many paragraphs follow each last changed paragraph works in both
            // numberings, since edits before the unchanged tail do not change that tail's length.
            int oldLastInvalidParagraphReverseIndex = paragraphCount - fLastInvalidParagraphIndex - 1;
            int newLastInvalidParagraphReverseIndex = newParagraphCount - reverseParagraphIndex - 1;

            // The first index only moves toward the start; for the same paragraph the lower char
            // offset wins.
            if (fFirstInvalidParagraphIndex == paragraphIndex) {
                fFirstInvalidCharOffset = Math.min(fFirstInvalidCharOffset, charOffset);
            } else if (fFirstInvalidParagraphIndex > paragraphIndex) {
                fFirstInvalidParagraphIndex = paragraphIndex;
                fFirstInvalidCharOffset = charOffset;
            }

            //next expand the last valid index
            if (oldLastInvalidParagraphReverseIndex == newLastInvalidParagraphReverseIndex) {
                // Example: 10 paragraphs, a pending change ending at 4 that added 2, and a new
                // change ending at 9 in current numbering. Paragraphs after it are 12 - 9 - 1 = 2
                // against 10 - 4 - 1 = 5 before, so the end becomes 10 - 2 - 1 = 7.
                fLastInvalidCharReverseOffset = Math.min(fLastInvalidCharReverseOffset, reverseOffset);
            } else if (oldLastInvalidParagraphReverseIndex > newLastInvalidParagraphReverseIndex) {
                fLastInvalidParagraphIndex = paragraphCount - newLastInvalidParagraphReverseIndex - 1;
                fLastInvalidCharReverseOffset = reverseOffset;
            }

            // Deltas add up; updatePages inserts or removes that many paragraph records in one
            // pass.
            fInvalidParagraphCountDelta += paragraphCountDelta;
        }
    }

    /**
     * Filters the style range through the formatter and updates the style range data.
     */
    public void filterParagraphStyle(TextStyleRange range, ParagraphContext context) {
        // Turns a style range that carries content data into an inline text object and gives the
        // range glyph metrics so the layout reserves room for it. Ranges without data, or calls
        // without context, are left unchanged.
        if (context == null || range.data == null) {
            return;
        }

        //FIXME handle nested text objects

        TextObject textObject = context.paragraph.getTextObjectAtOffset(context.inParagraphOffset);
        // An object already stored at this offset is reused, so refiltering does not renumber
        // footnotes or reload images; objects are created only where none exists.
        if (textObject == null) {
            if (range.data instanceof PagedTextPageContentProvider.TextField) {
                PagedTextPageContentProvider.TextField field = (PagedTextPageContentProvider.TextField) range.data;
                // Field types not handled below print a question mark.
                String text = "?";
                switch (field) {
                case PAGE_NUMBER:
                    text = Integer.toString(context.pageIndex + fFirstPageNumber);
                    break;
                case TOTAL_PAGES:
                    // Uses the page count at filter time; header and footer copies are corrected
                    // after layout.
                    text = Integer.toString(context.previousPageCount + fFirstPageNumber - 1);
                    break;
                case DATE:
                    // Formatted with the default locale at the moment of filtering, so the date
                    // only changes when the object is built again.
                    text = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
                    break;
                }

                ParagraphTextLayout layout = createTextObjectTextLayout(range, context, ScriptLevel.NORMAL, text);

                textObject = new TextObject(text, layout, context.inParagraphOffset);
                context.paragraph.addTextObject(textObject);
            } else if (range.data instanceof PagedTextPageContentProvider.Footnote) {
                PagedTextPageContentProvider.Footnote footnote = (PagedTextPageContentProvider.Footnote) range.data;

                List<BorderParagraph> paragraphs = null;

                Page page = fPages.get(context.pageIndex);

                // Takes the page's next footnote index and prints it plus one; with a page
                // starting at index 2 the first marker reads 3.
                String text = Integer.toString(page.nextFootnoteIndex() + 1);
                if (fFootnoteNumberListener != null) {
                    // The listener learns which content footnote got which number on which page
                    // and under which scope.
                    FootnoteNumberEvent event = new FootnoteNumberEvent(fContent, footnote.footnote, context.pageIndex, text, fFootnoteSettings.getNumberScope());
                    fFootnoteNumberListener.numberAssigned(event);
                }

                // The footnote's footer paragraphs get the number as bullet prefix and keep the
                // footnote object for hit tests.
                paragraphs = createBorderParagraphs(page, footnote.text, text, footnote.footnote);

                // The marker layout uses the superscript script level of the range font.
                ParagraphTextLayout layout = createTextObjectTextLayout(range, context, ScriptLevel.SUPERSCRIPT, text);

                textObject = new Footnote(text, layout, context.inParagraphOffset, paragraphs);
                context.paragraph.addTextObject(textObject);
            } else if (range.data instanceof PagedTextPageContentProvider.Image) {
                PagedTextPageContentProvider.Image image = (PagedTextPageContentProvider.Image) range.data;

                // An empty layout is built only to read the line font metrics, and is disposed
                // right after.
                ParagraphTextLayout layout = createTextObjectTextLayout(range, context, ScriptLevel.NORMAL, "");

                FontMetrics fm = layout.getLineMetrics(0);
                double imageHeight = image.height + image.marginTop + image.marginBottom;
                double lineHeight = fm.getAscent() + fm.getDescent();
                // Centers the image box on the line. Example: image 30 high without margins,
                // ascent 10 and descent 4 give ascent 10 + (30 - 14) / 2 = 18 and descent 30 - 18
                // = 12; the descent is truncated to an integer and never below zero.
                double ascent = fm.getAscent() + (imageHeight - lineHeight) / 2.0f;
                double descent = (int) Math.max(0.0f, imageHeight - ascent);
                layout.dispose();

                textObject = new Image(context.inParagraphOffset, image.width, image.height, image.marginLeft, image.marginRight, image.marginTop,
                        image.marginBottom, ascent, descent, image.url, image.imageLoader);
            }
        }

        if (textObject != null) {
            // The range now carries the object and its metrics; negative values are raised to zero
            // before being cast to float.
            range.data = textObject;
            range.metrics = new GlyphMetrics((float) Math.max(0.0f, textObject.getAscent()), (float) Math.max(0.0f, textObject.getDescent()),
                    (float) Math.max(0.0f, textObject.getWidth()));
        }
    }

    // builds the formatting context for the given paragraph offset and filters the style range
    public void filterParagraphStyle(TextStyleRange range, int paragraphIndex, int offset) {

        // Indices outside the paragraph list are ignored.
        if (paragraphIndex < 0 || paragraphIndex >= fParagraphs.size()) {
            return;
        }

        Paragraph paragraph = fParagraphs.get(paragraphIndex);

        ParagraphContext context = new ParagraphContext();

        context.paragraph = paragraph;
        // The page comes from the line the offset falls on, clamped to existing pages.
        context.pageIndex = paragraph.pageIndexAtOffset(offset);
        // Current page count, later used for TOTAL_PAGES fields.
        context.previousPageCount = fPages.size();

        if (context.pageIndex < 0) {
            context.pageIndex = 0;
        }
        if (context.pageIndex >= fPages.size()) {
            context.pageIndex = fPages.size() - 1;
        }

        context.pageNetWidth = fPages.get(context.pageIndex).getNetWidth();
        context.inParagraphOffset = offset;
        context.lineFont = range.font;
        // Body ranges pass zero line metrics, unlike border paragraphs, which pass their base
        // metrics.
        context.lineAscent = 0.0f;
        context.lineDescent = 0.0f;

        filterParagraphStyle(range, context);
    }

    //Invalidation/Validation --------------------------------------------------------------------
    public void invalidateLayout() {
        // Describes the whole content as one insertion at paragraph 0: end index -1 gives an
        // exclusive end of 0, and the delta equals the line count, so updatePages inserts one
        // record per content line.
        fFirstInvalidParagraphIndex = 0;
        fFirstInvalidCharOffset = 0;
        fLastInvalidParagraphIndex = -1;
        fLastInvalidCharReverseOffset = 0;
        fInvalidParagraphCountDelta = fContent.getLineCount();

        fCachedNetPageWidth = -1.0f;

        // Pages are cleared before removal so their border paragraphs are disposed.
        for (Page page : fPages) {
            page.clear();
        }
        fPages.clear();

        // Paragraphs go through disposeParagraph, which subclasses may override.
        for (Paragraph p : fParagraphs) {
            disposeParagraph(p);
        }
        fParagraphs.clear();
    }

    @Override
    public void iteratePages(PageContentIterator iter) {
        validateLayout();

        // Covers every page from the first to the last.
        iteratePages(0, fPages.size() - 1, iter);
    }

    @Override
    public void iteratePages(int firstPageIndex, int lastPageIndex, PageContentIterator iter) {
        validateLayout();

        // The range is inclusive at both ends and must lie within the laid-out pages.
        if (firstPageIndex < 0 || firstPageIndex > lastPageIndex || firstPageIndex >= fPages.size() || lastPageIndex >= fPages.size()) {
            throw new IllegalArgumentException("Page range out of bounds!");
        }

        for (int pageIndex = firstPageIndex; pageIndex <= lastPageIndex; ++pageIndex) {
            iter.startPage(pageIndex);

            Page page = fPages.get(pageIndex);

            // Regions are visited top to bottom: header, leading area, body, trailing area,
            // footer.
            iterateBorderParagraphs(page.getHeaderParagraphs(), page.getHeaderBounds(), iter);
            iterateBorderParagraphs(page.getLeadingParagraphs(), page.getLeadingBounds(), iter);
            iterateParagraphs(page, iter);
            iterateBorderParagraphs(page.getTrailingParagraphs(), page.getTrailingBounds(), iter);
            iterateBorderParagraphs(page.getFooterParagraphs(), page.getFooterBounds(), iter);

            iter.endPage();
        }
    }

    /*
     * Debug Object implementation
     */

    @Override
    public void registerChildren(DebugContext dc) {
        //@TODO implement
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Whether no invalidation is pending.
     */
    protected final boolean isLayoutValid() {
        // A first invalid index of -1 means nothing is pending.
        return fFirstInvalidParagraphIndex < 0;
    }

    /**
     * Ensures that the text layout is valid.<br>
     * Resets the pending invalidation range, as the layout is valid after this
     * call.
     */
    protected void validateLayout() {
        // Brings the layout up to date with all merged changes at once, then clears the pending
        // range; nothing happens if nothing is pending.
        if (isLayoutValid()) {
            return;
        }

        // The end index is stored inclusive and passed on exclusive.
        updatePages(fFirstInvalidParagraphIndex, fFirstInvalidCharOffset, fLastInvalidParagraphIndex + 1, fLastInvalidCharReverseOffset,
                fInvalidParagraphCountDelta);

        fFirstInvalidParagraphIndex = -1;
        fFirstInvalidCharOffset = -1;
        fLastInvalidParagraphIndex = -1;
        fLastInvalidCharReverseOffset = -1;
        fInvalidParagraphCountDelta = 0;
    }

    /**
     * These accessors do not validate; callers see the layout as it stands.
     */
    protected final Page getPage(int pageIndex) {
        return fPages.get(pageIndex);
    }

    protected final List<Page> getPages() {
        // The live list, not a copy.
        return fPages;
    }

    protected final Paragraph getParagraph(int paragraphIndex) {
        return fParagraphs.get(paragraphIndex);
    }

    protected final List<Paragraph> getParagraphs() {
        // The live list, not a copy.
        return fParagraphs;
    }

    final int getFirstInvalidParagraphIndex() {
        return fFirstInvalidParagraphIndex;
    }

    final int getFirstInvalidCharOffset() {
        return fFirstInvalidCharOffset;
    }

    final int getLastInvalidParagraphIndex() {
        return fLastInvalidParagraphIndex;
    }

    final int getLastInvalidCharReverseOffset() {
        return fLastInvalidCharReverseOffset;
    }

    final int getInvalidParagraphCountDelta() {
        return fInvalidParagraphCountDelta;
    }

    /**
     * Border paragraphs are stacked from the region's top, each one moved down by the height of
     * the previous layout.
     */
    private void iterateBorderParagraphs(List<BorderParagraph> paragraphs, Rectangle2D.Double rect, PageContentIterator iter) {
        if (paragraphs == null) {
            return;
        }

        double x = rect.x;
        double y = rect.y;
        for (BorderParagraph p : paragraphs) {
            //TODO add page as an argument to account for the left inset of the border paragraph: (left inset at even pages is not the left inset for odd pages)
            //      decide: left inset should be dependent to page index or not???
            ParagraphTextLayout layout = p.getTextLayout();
            iterateLayout(x, y, p.getText().lineText, layout, iter);
            // A bullet may carry a text object, such as a footnote number; its text is drawn at
            // the paragraph's origin.
            Bullet bullet = layout.getBullet();
            if (bullet != null) {
                TextStyleRange range = bullet.style;
                if (range.data instanceof TextObject) {
                    TextObject textObject = (TextObject) range.data;
                    iterateLayout(x, y, textObject.getText(), textObject.getTextLayout(), iter);
                }
            }
            y += layout.getHeight();
        }

    }

    /**
     * Every paragraph between the page's first and end paragraph is drawn, limited to the lines
     * that belong to this page.
     */
    private void iterateParagraphs(Page page, PageContentIterator iter) {
        int startParagraphIndex = page.getFirstParagraphIndex();
        int endParagraphIndex = page.getEndParagraphIndex();

        for (int i = startParagraphIndex; i < endParagraphIndex; ++i) {
            Paragraph paragraph = fParagraphs.get(i);

            //calculate line range to be drawn:
            int fromLine = 0;
            if (i > startParagraphIndex) {
                fromLine = 0;
            } else {
                fromLine = page.getFirstParagraphLine();
            }

            int toLine = 0;
            if (i == endParagraphIndex - 1) {
                // Only the last paragraph may stop before its last line.
                toLine = page.getLastParagraphLine();
            } else {
                toLine = paragraph.countLines() - 1;
            }

            iterateParagraph(page, i, paragraph, fromLine, toLine, iter);
        }
    }

    private void iterateParagraph(Page page, int paragraphIndex, Paragraph paragraph, int fromLine, int toLine, PageContentIterator iter) {
        // Builds the layout again at page 0's net width, the width used when the paragraph was
        // measured, and hands it back afterwards.
        ParagraphTextLayout layout = fRenderer.getTextLayout(paragraphIndex, SWT.LEFT_TO_RIGHT, getNetPageWidth());
        String paragraphText = fContent.getLine(paragraphIndex);

        // The paragraph top relative to the page; for a paragraph continued from the previous page
        // it lies above the first body line, so line positions come out right.
        double pageRelativeY = getPageRelativeParagraphY(page, paragraphIndex);

        iterateLayout(page.getLeftMargin(), pageRelativeY, paragraphText, layout, fromLine, toLine, iter);

        fRenderer.disposeTextLayout(layout);
    }

    private void iterateLayout(double x, double y, String text, TextLayout layout, PageContentIterator iter) {
        // Draws every line of a layout.
        iterateLayout(x, y, text, layout, 0, layout.getLineCount() - 1, iter);
    }

    /**
     * Emits one glyph per character of the given line range. Each glyph's width is the distance to
     * the next character's position, or to the trailing edge for a line's last character.
     */
    private void iterateLayout(double x, double y, String text, TextLayout layout, int fromLine, int toLine, PageContentIterator iter) {
        int[] offsets = layout.getLineOffsets();

        // flag 1 forces all caps for the whole layout
        boolean allCaps = (layout.getFlags() & 1) != 0;

        TextLayout.LocationInfo info = new TextLayout.LocationInfo();
        TextLayout.LocationInfo nextInfo = new TextLayout.LocationInfo();
        for (int line = fromLine; line <= toLine; ++line) {
            int passedLineStart = offsets[line];
            int nextLineStart = offsets[line + 1];
            double lineHeight = layout.getLineHeight(line);
            for (int offset = passedLineStart; offset < nextLineStart; ++offset) {
                TextStyle style = layout.getStyle(offset);
                layout.getLocation(offset, info, false);
                if (offset < nextLineStart - 1) {
                    layout.getLocation(offset + 1, nextInfo, false);
                } else {
                    layout.getLocation(offset, nextInfo, true);
                }

                if (style.data instanceof TextObject) {
                    TextObject textObject = (TextObject) style.data;
                    // Text objects are drawn from their own layouts at the position of the
                    // character they replace.
                    iterateLayout(x + info.x, y + info.y, textObject.getText(), textObject.getTextLayout(), iter);
                } else {
                    char glyph_ = text.charAt(offset); //FIXME rework this to support non BMP chars
                    double w = nextInfo.x - info.x;
                    double fontSize = info.fontSize;

                    // Upper-casing here is per char, so a mapping that would yield two letters
                    // gets the special case below.
                    if (allCaps || style.capsStyle == CapsStyle.ALL_CAPS) {
                        if (glyph_ == 0x00DF) { // FIXME non BMP
                            //German sharp S (U+00DF) is not correctly upper-cased by java!
                            iter.drawGlyph(x + info.x, y + info.y, w / 2.0f, lineHeight, info.baseLineOffset, info.ascent, info.descent, info.fontSize, 'S',
                                    style);
                            iter.drawGlyph(x + info.x + w / 2.0f, y + info.y, w / 2.0f, lineHeight, info.baseLineOffset, info.ascent, info.descent, info.fontSize, 'S',
                                    style);
                            continue;
                        }
                        glyph_ = Character.toUpperCase(glyph_); // FIXME non BMP
                    } else if (style.capsStyle == CapsStyle.SMALL_CAPS && Character.isLowerCase(glyph_)) {
                        // a small capital: the upper-case letter at 0.8 of the size, as laid out
                        glyph_ = Character.toUpperCase(glyph_);
                        fontSize = info.fontSize * 0.8;
                    }

                    iter.drawGlyph(x + info.x, y + info.y, w, lineHeight, info.baseLineOffset, info.ascent, info.descent, fontSize, glyph_, style);
                }
            }
        }
    }

    /**
     * Returns the top of a paragraph relative to the page. A paragraph that starts on this page
     * uses its recorded start offset plus its collapsed top spacing. The page's first paragraph,
     * when continued from an earlier page, is shifted up by the top of its first shown line;
     * otherwise the first body line top is used. Example: first line top 90 and shown line top 40
     * give 50.
     */
    protected double getPageRelativeParagraphY(Page page, int paragraphIndex) {
        int pageFirstParagraphIndex = page.getFirstParagraphIndex();

        int lastParagraphIndex = page.getLastParagraphIndex();
        // Indices beyond the page are clamped to its last paragraph.
        if (paragraphIndex > lastParagraphIndex) {
            paragraphIndex = lastParagraphIndex;
        }
        Paragraph paragraph = fParagraphs.get(paragraphIndex);

        double res = page.getFirstLineTop();
        int startPageIndex = paragraph.pageIndexAtLine(0);
        if (startPageIndex >= 0 && startPageIndex < fPages.size() && fPages.get(startPageIndex) == page) {
            res = paragraph.getStartPageTopOffset() + getParagraphTopSpacing(pageFirstParagraphIndex, paragraph, paragraphIndex);
        } else if (pageFirstParagraphIndex == paragraphIndex) {
            res -= paragraph.getLineTop(page.getFirstParagraphLine());
        }

        return res;
    }

    private double getParagraphTopSpacing(int pageFirstParagraphIndex, Paragraph paragraph, int paragraphIndex) {
        return getParagraphTopSpacing(pageFirstParagraphIndex, paragraph, paragraphIndex, fParagraphs);
    }

    /**
     * Adjacent paragraphs share spacing: only the part of the top spacing exceeding the previous
     * paragraph's bottom spacing is added. Example: top 10 after bottom 6 adds 4, top 4 after
     * bottom 6 adds 0. The first paragraph on a page and of the document add nothing.
     */
    protected static double getParagraphTopSpacing(int pageFirstParagraphIndex, Paragraph paragraph, int paragraphIndex, List<? extends Paragraph> paragraphs) {
        if (pageFirstParagraphIndex != paragraphIndex && paragraphIndex != 0) {
            double topSpacing = paragraph.getTopSpacing();
            double previousBottomSpacing = paragraphs.get(paragraphIndex - 1).getSpacing();

            return Math.max(topSpacing, previousBottomSpacing) - previousBottomSpacing;
        }
        return 0.0f;
    }

    /**
     * Fills the location result; out-of-range paragraphs or lines report zero heights and tops
     * instead of failing.
     */
    private LocationInfo createLocationInfo(int pageIndex, int paragraphIndex, int lineIndex, double x, double y, double yInPara) {
        Page page = fPages.get(pageIndex);

        double paragraphHeight = 0.0f;
        double lineTop = 0.0f;
        double lineHeight = 0.0f;
        if (paragraphIndex >= 0 && paragraphIndex < fParagraphs.size()) {
            Paragraph paragraph = fParagraphs.get(paragraphIndex);

            paragraphHeight = paragraph.getHeight();

            if (lineIndex >= 0 && lineIndex < paragraph.countLines()) {
                lineTop = paragraph.getLineTop(lineIndex);
                lineHeight = paragraph.getLineHeight(lineIndex);
            }
        }

        return new LocationInfo(pageIndex, paragraphIndex, lineIndex, x, y, getPageBounds(pageIndex), page.getLeftMargin(), yInPara, page.getNetWidth(),
                paragraphHeight, lineTop, lineHeight);
    }

    /**
     * Result for a footer hit, carrying the paragraph's object instead of a paragraph and line
     * index.
     */
    private LocationInfo createLocationInfo(int pageIndex, Object object, double x, double y, double yInObject) {
        Page page = fPages.get(pageIndex);

        return new LocationInfo(pageIndex, object, x, y, getPageBounds(pageIndex), page.getLeftMargin(), yInObject, page.getNetWidth(), 0.0f);
    }

    /**
     * EVEN matches indices 1, 3 and so on (the second, fourth page), ODD matches 0, 2 and so on;
     * the first page number setting plays no part.
     */
    private static boolean isPageBreakRequired(int pageIndex, PagedTextPageContentProvider.PageType pageType) {
        switch (pageType) {
        case NONE:
            return false;
        case ANY:
            return true;
        case FIRST:
            return pageIndex == 0;
        case NOT_FIRST:
            return pageIndex != 0;
        case EVEN:
            return pageIndex % 2 == 1;
        case ODD:
            return pageIndex % 2 == 0;
        default:
            return false;
        }
    }

    private void updatePages(int invalidFirstParagraphIndex, int invalidFirstCharOffset, int invalidReverseLastParagraphIndex,
            int invalidLastCharReverseOffset, int invalidParagraphCountDelta) {

        // when the header/footer is updated, then the first paragraph will be updated too and
        // we shouldn't rewrite it from the paragraph above its own
        int firstParagraphIndex = getFirstAffectedParagraph(invalidFirstParagraphIndex);

        //find the first page that needs layout update:
        int firstPageIndex = pageIndexForLine(firstParagraphIndex, 0);

        // Line on the restart page where layout begins.
        int firstParagrahpOffset = 0;

        if (firstPageIndex < fPages.size()) {
            Page firstPage = fPages.get(firstPageIndex);

            // When the change starts a page, the previous page is laid out again too, since it may
            // now take lines from the changed paragraph.
            if (firstPageIndex > 0 && firstParagraphIndex == firstPage.getFirstParagraphIndex()) {
                firstPageIndex--;
                firstPage = fPages.get(firstPageIndex);
            }

            // Layout restarts at the very first line of that page.
            firstParagraphIndex = firstPage.getFirstParagraphIndex();
            firstParagrahpOffset = firstPage.getFirstParagraphLine();
        }

        PageLayouter layouter = createPageLayouter();

        // Lets subclasses see the full change before records are touched.
        layouter.prepare(firstPageIndex, invalidFirstParagraphIndex, invalidFirstCharOffset, invalidReverseLastParagraphIndex, invalidLastCharReverseOffset,
                invalidParagraphCountDelta);

        //1.) update the paragraphs:
        int lastParagraphIndex = invalidReverseLastParagraphIndex + invalidParagraphCountDelta;

        if (invalidParagraphCountDelta > 0) {
            for (int i = invalidReverseLastParagraphIndex; i < lastParagraphIndex; ++i) {
                fParagraphs.add(i, new Paragraph());
            }
        } else if (invalidParagraphCountDelta < 0) {
            for (int i = lastParagraphIndex; i < invalidReverseLastParagraphIndex; ++i) {
                disposeParagraph(fParagraphs.get(i));
            }
            fParagraphs.removeRange(lastParagraphIndex, invalidReverseLastParagraphIndex);
        }

        //2.) update the paragraph indices on the pages following:
        if (invalidParagraphCountDelta != 0) {
            // Pages after the restart page keep their content but refer to shifted paragraph
            // numbers; this lets layout recognise them as unchanged.
            int count = fPages.size();
            for (int i = firstPageIndex + 1; i < count; ++i) {
                Page lastPage = fPages.get(i);
                lastPage.offsetParagraphs(invalidParagraphCountDelta);
            }
        }

        // Returns the index after the last page that still belongs to the document.
        firstPageIndex = layouter.layout(firstPageIndex, invalidFirstParagraphIndex, lastParagraphIndex, firstParagraphIndex, firstParagrahpOffset);

        //update page count if layouter returns less pages:
        int count = fPages.size();
        // Pages beyond that index are cleared so their border paragraphs are disposed, then
        // removed.
        if (firstPageIndex < count) {
            for (int i = firstPageIndex; i < count; ++i) {
                Page page = fPages.get(i);
                page.clear();
            }
            fPages.removeRange(firstPageIndex, fPages.size());
        }

        // Called after the surplus pages are gone.
        layouter.finish();
    }

    /**
     * Walks back from a changed paragraph while it is tied to the previous one by a no-break flag
     * on either side, since a chain kept together moves as a whole. Index 0 and indices outside
     * the list are returned as they are.
     */
    private int getFirstAffectedParagraph(int paragraphIndex) {
        if (paragraphIndex <= 0 || paragraphIndex >= fParagraphs.size()) {
            return paragraphIndex;
        }

        // find the first paragraph that may be affected by the change:
        for (; paragraphIndex > 0; --paragraphIndex) {
            PagedTextPageContentProvider.ParagraphInfo indexedInfo = fParagraphs.get(paragraphIndex).getInfo();
            PagedTextPageContentProvider.ParagraphInfo previousInfo = fParagraphs.get(paragraphIndex - 1).getInfo();

            if ((indexedInfo == null || !indexedInfo.noPageBreakBeforeParagraph) &&
                    (previousInfo == null || !previousInfo.noPageBreakBeforeNextParagraph)) {
                break;
            }
        }

        // Example: if paragraph 7 must not break before itself and 6 has no such flags and is not
        // tied to 5, the walk returns 6.
        return paragraphIndex;
    }

    protected void disposeParagraph(Paragraph paragraph) {
        // Central disposal point that subclasses may override.
        paragraph.dispose();
    }

    protected PageLayouter createPageLayouter() {
        // Subclasses may override this to use their own PageLayouter.
        return new PageLayouter();
    }

    /**
     * Builds border paragraphs from a provider contribution, sized to the given page. Returns
     * null, not an empty list, when there is nothing to build. firstText becomes the bullet prefix
     * of the first paragraph only, and the running text offset maps style ranges written for the
     * whole contribution onto each paragraph.
     */
    private List<BorderParagraph> createBorderParagraphs(Page page, PagedTextPageContentProvider.BorderContribution texts, String firstText, Object textObject) {
        if (texts == null || texts.paragraphs == null || texts.paragraphs.length == 0) {
            return null;
        }

        List<BorderParagraph> res = new ArrayList<BorderParagraph>();

        int textObjectOffset = 0;
        for (int i = 0, c = texts.paragraphs.length; i < c; ++i) {
            BorderParagraph paragraph = new BorderParagraph(texts.paragraphs[i], textObject);
            ParagraphTextLayout layout = createTextLayout(page, paragraph, i == 0 ? firstText : null, textObjectOffset);

            paragraph.init(layout);

            res.add(paragraph);

            // Example: paragraphs of lengths 12 and 8 start at contribution offsets 0 and 12.
            textObjectOffset += paragraph.getTextLength();
        }

        return res;
    }

    // returns the total height of the paragraphs including the spacings between them
    private double computeParagraphsHeight(List<BorderParagraph> paragraphs) {
        if (paragraphs == null) {
            return 0.0f;
        }

        // Spacing counts only between paragraphs, never after the last one. Example: heights 12
        // and 20 with spacing 4 after the first give 36.
        double res = 0.0f;
        double spacing = 0.0f;

        for (BorderParagraph paragraph : paragraphs) {
            res += spacing;

            res += paragraph.getHeight();
            spacing = paragraph.getSpacing();
        }

        return res;
    }

    private void disposeBorderParagraphs(Collection<BorderParagraph> paragraphs) {
        // A null list is accepted, as pages and layouters keep null for missing regions.
        if (paragraphs == null) {
            return;
        }

        for (BorderParagraph paragraph : paragraphs) {
            disposeParagraph(paragraph);
        }
    }

    /**
     * Builds a single-line plain layout for a text object: no indent, tabs, spacing or
     * justification, and a width of at least one unit.
     */
    private ParagraphTextLayout createTextObjectTextLayout(TextStyleRange range, ParagraphContext context, ScriptLevel scriptLevel, String text) {

        ParagraphTextLayout layout = new ParagraphTextLayout(fRenderer.textEngine);

        layout.setFont(context.lineFont);
        layout.setAscent(context.lineAscent);
        layout.setDescent(context.lineDescent);

        layout.setText(text);
        layout.setOrientation(SWT.LEFT_TO_RIGHT);
        layout.setSegments(null);
        layout.setSegmentsChars(null);
        layout.setWidth(Math.max(1.0f, context.pageNetWidth));
        layout.setSpacing(0.0f);
        layout.setParagraphSpacingTop(0.0f);
        layout.setParagraphSpacingBottom(0.0f);
        layout.setTabs(null, null);
        layout.setIndent(0.0f);
        layout.setWrapIndent(0.0f);
        layout.setAlignment(SWT.LEFT);
        layout.setJustify(false);

        // Works on a clone so the caller's range is untouched; metrics are cleared so the object's
        // own text is not sized as an inline object again, and the script level is applied to the
        // font.
        range = (TextStyleRange) range.clone();
        range.metrics = null;
        if (range.font != null) {
            range.font = range.font.setScriptLevel(scriptLevel);
        }
        layout.setStyle(range, 0, text.length());
        return layout;
    }

    /**
     * Builds the layout of a border paragraph for the given page: it copies the styled paragraph's
     * settings into a new layout and then styles it range by range, filtering each range through
     * the renderer with a context for this page.
     */
    private ParagraphTextLayout createTextLayout(Page page, BorderParagraph paragraph, String bulletText, int textObjectOffset) {

        PagedTextPageContentProvider.StyledParagraph text = paragraph.getText();

        ParagraphTextLayout layout = new ParagraphTextLayout(fRenderer.textEngine);

        // Defaults to no tabs when the styled paragraph has none or its arrays differ in length.
        double[] ts = new double[0];
        int[] ta = new int[0];
        int orientation = SWT.LEFT_TO_RIGHT;

        // The orientation comes from the render target when there is one; otherwise left to right
        // is used.
        PagedTextRendererTarget target = fRenderer.getTarget();
        if (target != null) {
            orientation = target.getOrientation();
        }

        Font regularFont = fRenderer.regularFont;
        double regularAscent = fRenderer.ascent;
        double regularDescent = fRenderer.descent;

        int textLength = text.lineText.length();

        // With its own font, a paragraph that has text leaves the base metrics at zero; an empty
        // paragraph measures a single space so it keeps a line height.
        if (text.lineFont != null && text.lineFont != regularFont) {
            regularFont = text.lineFont;
            if (textLength > 0) {
                regularAscent = 0.0f;
                regularDescent = 0.0f;
            } else {
                TextLayout textLayout = new TextLayout(fRenderer.textEngine);
                textLayout.setFont(regularFont);
                textLayout.setText(" ");
                FontMetrics fm = textLayout.getLineMetrics(0);
                regularAscent = fm.getAscent() + fm.getLeading();
                regularDescent = fm.getDescent();

                textLayout.dispose();
            }
        }

        int[] segments = null;
        char[] segmentChars = null;

        float indent = text.indent;
        float wrapIndent = text.wrapIndent;
        int alignment = text.alignment;
        boolean justify = text.justify;

        Bullet bullet = text.bullet;

        float spacing = text.lineSpacing;
        float glyphSpacing = text.glyphSpacing;
        float paragraphSpacingTop = text.paragraphSpacingTop;
        float paragraphSpacingBottom = text.paragraphSpacingBottom;

        TextStyleRange[] ranges = text.styles;

        // Tabs are copied into the layout's types only when stops and alignments pair up.
        if (text.tabStops != null && text.tabAlignments != null && text.tabStops.length == text.tabAlignments.length) {
            ts = new double[text.tabStops.length];
            ta = new int[text.tabAlignments.length];

            for (int i = 0; i < ts.length; ++i) {
                ts[i] = text.tabStops[i];
                ta[i] = text.tabAlignments[i];
            }
        }

        if (bullet != null) {
            // The bullet is cloned before the prefix is added, so the shared styled text keeps its
            // original bullet.
            bullet = bullet.clone();
            if (bulletText != null) {
                if (bullet.text != null) {
                    bullet.text = bulletText + bullet.text;
                } else {
                    bullet.text = bulletText;
                }
            }

            layout.setBullet(bullet, text.bulletIndex);
            // The bullet's width is added to the indent so the text starts after it.
            indent += bullet.style.metrics.width;
        }

        layout.setFont(regularFont);
        layout.setAscent(regularAscent);
        layout.setDescent(regularDescent);

        layout.setText(text.lineText);
        layout.setOrientation(orientation);
        layout.setSegments(segments);
        layout.setSegmentsChars(segmentChars);
        // The right indent narrows the wrap width, never below one unit.
        layout.setWidth(Math.max(1.0f, page.getNetWidth() - text.rightIndent));
        layout.setSpacing(spacing);
        layout.setGlyphSpacing(glyphSpacing);
        layout.setParagraphSpacingTop(paragraphSpacingTop);
        layout.setParagraphSpacingBottom(paragraphSpacingBottom);
        layout.setTabs(ts, ta);
        layout.setIndent(indent);
        layout.setWrapIndent(wrapIndent);
        layout.setAlignment(alignment);
        layout.setJustify(justify);
        layout.setFlags(text.flags);

        // First offset not yet covered by a style; gaps get a null style.
        int start = 0;
        if (ranges != null) {
            ParagraphContext context = new ParagraphContext();
            context.paragraph = paragraph;
            context.pageIndex = page.getIndex();
            context.previousPageCount = fPages.size();
            context.pageNetWidth = page.getNetWidth();
            context.lineFont = regularFont;
            context.lineAscent = regularAscent;
            context.lineDescent = regularDescent;

            for (int i = 0; i < ranges.length; ++i) {
                TextStyleRange range = ranges[i];
                int startOffset = 0;
                int endOffset = 0;

                // Ranges are in contribution coordinates and are shifted by this paragraph's
                // start. Example: range start 5, length 20 and paragraph start 10 cover 0 to 15;
                // range start 12, length 5 covers 2 to 7.
                if (textObjectOffset > range.start) {
                    startOffset = 0;
                    endOffset = Math.min(textLength, range.length - textObjectOffset + range.start);
                } else {
                    startOffset = range.start - textObjectOffset;
                    endOffset = Math.min(textLength, startOffset + range.length);
                }

                // A range starting beyond this paragraph's text ends the loop, and later ranges
                // are not examined.
                if (startOffset >= textLength) {
                    break;
                }

                // Text between styled ranges gets a null style.
                if (start < startOffset) {
                    layout.setStyle(null, start, startOffset - 1);
                }

                context.inParagraphOffset = startOffset;
                // The context offset lets filtering store the range's text object under its
                // in-paragraph offset.
                layout.setStyle(fRenderer.getStyleRange(range, -1, startOffset, context), startOffset, endOffset);

                start = Math.max(start, endOffset);
            }
        }

        // Any text after the last range gets a null style.
        if (start < textLength) {
            layout.setStyle(null, start, textLength);
        }

        return layout;
    }

}
