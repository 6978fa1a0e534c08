package com.obrivik.text.pagemodel;

import com.obrivik.text.style.Margins;
import com.obrivik.util.Length;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.Map;

/**
 * An event that occurred on a page model.
 */
public class PageModelEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /**
     * This is the same object as the EventObject source, kept with its concrete type so getModel
     * needs no cast.
     */
    private PageModel fModel;

    /**
     * Each constructor sets exactly one type and fills only the fields for that type. All other
     * object fields stay null.
     */
    private Type fEventType;

    /**
     * Both dimensions are recorded even when only one of them changed.
     */
    private Length fOldPageWidth;

    private Length fOldPageHeight;

    private Length fPageWidth;

    private Length fPageHeight;

    /**
     * Keys are only the subsets whose margins actually changed. The map is a read-only view over
     * the map built by PageModel.
     */
    private Map<PageSubSet, Margins> fOldMargins;

    /**
     * This is the same instance the model now stores for every changed subset. Modifying it would
     * alter the model, so it must be treated as read-only.
     */
    private Margins fMargins;

    /**
     * Values may be null for subsets that had no header before.
     */
    private Map<PageSubSet, PageHeader> fOldHeaders;

    /**
     * This is null when the header was removed. Otherwise it is the instance the model now stores,
     * shared across the changed subsets.
     */
    private PageHeader fHeader;

    private Map<PageSubSet, PageFooter> fOldFooters;

    /**
     * This is null when the footer was removed. Otherwise it is the instance the model now stores.
     */
    private PageFooter fFooter;

    /**
     * These fields are 0 for every other event type. PageModel also accepts 0 as a first page
     * number, so check getEventType before reading them.
     */
    private int fOldFirstPageNumber;

    private int fFirstPageNumber;

    private FootnoteSettings fOldFootnoteSettings;

    private FootnoteSettings fFootnoteSettings;

    /**
     * Enumeration of the possible event types.
     */
    public static enum Type
    {
        /**
         * Page size changed.
         */
        PAGE_SIZE_CHANGED,

        /**
         * Margins have been changed.
         */
        MARGINS_CHANGED,

        /**
         * Header has been changed.
         */
        HEADER_CHANGED,

        /**
         * Footer has been changed.
         */
        FOOTER_CHANGED,

        /**
         * First page number changed.
         */
        FIRST_PAGE_NUMBER_CHANGED,

        /**
         * Footnote settings changed.
         */
        FOOTNOTE_SETTINGS_CHANGED
    }

    /**
     * Initializes a new instance of PageModelEvent.
     *
     * @param aSource
     *        - the source page model
     * @param aOldPageWidth
     *        - the old page width
     * @param aOldPageHeight
     *        - the old page height
     * @param aPageWidth
     *        - the new page width
     * @param aPageHeight
     *        - the new page height
     */
    public PageModelEvent(
            PageModel aSource, Length aOldPageWidth, Length aOldPageHeight, Length aPageWidth, Length aPageHeight
    ) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(aSource);

        this.fModel = aSource;
        this.fEventType = Type.PAGE_SIZE_CHANGED;
        this.fOldPageWidth = aOldPageWidth;
        this.fOldPageHeight = aOldPageHeight;
        this.fPageWidth = aPageWidth;
        this.fPageHeight = aPageHeight;
    }

    /**
     * Initializes a new instance of PageModelEvent.
     *
     * @param aSource
     *        - the source page model
     * @param aOldMargins
     *        - the old margins
     * @param aMargins
     *        - the new margins
     */
    public PageModelEvent(
            PageModel aSource, EnumMap<PageSubSet, Margins> aOldMargins, Margins aMargins
    ) {
        super(aSource);

        this.fModel = aSource;
        this.fEventType = Type.MARGINS_CHANGED;
        // The map is wrapped, not copied. It cannot be changed through the event.
        this.fOldMargins = Collections.unmodifiableMap(aOldMargins);
        this.fMargins = aMargins;
    }

    /**
     * Initializes a new instance of PageModelEvent.
     *
     * @param aSource
     *        - the source page model
     * @param aOldHeaders
     *        - the old headers
     * @param aHeader
     *        - the new header
     */
    public PageModelEvent(
            PageModel aSource, EnumMap<PageSubSet, PageHeader> aOldHeaders, PageHeader aHeader
    ) {
        super(aSource);

        this.fModel = aSource;
        this.fEventType = Type.HEADER_CHANGED;
        this.fOldHeaders = Collections.unmodifiableMap(aOldHeaders);
        this.fHeader = aHeader;
    }

    /**
     * Initializes a new instance of PageModelEvent.
     *
     * @param aSource
     *        - the source page model
     * @param aOldFooters
     *        - the old footers
     * @param aFooter
     *        - the new footer
     */
    public PageModelEvent(
            PageModel aSource, EnumMap<PageSubSet, PageFooter> aOldFooters, PageFooter aFooter
    ) {
        super(aSource);

        this.fModel = aSource;
        this.fEventType = Type.FOOTER_CHANGED;
        this.fOldFooters = Collections.unmodifiableMap(aOldFooters);
        this.fFooter = aFooter;
    }

    /**
     * Initializes a new instance of PageModelEvent.
     *
     * @param aSource
     *        - the source page model
     * @param aOldFirstPageNumber
     *        - the old first page number
     * @param aFirstPageNumber
     *        - the new first page number
     */
    public PageModelEvent(PageModel aSource, int aOldFirstPageNumber, int aFirstPageNumber)
    {
        super(aSource);

        this.fModel = aSource;
        this.fEventType = Type.FIRST_PAGE_NUMBER_CHANGED;
        this.fOldFirstPageNumber = aOldFirstPageNumber;
        this.fFirstPageNumber = aFirstPageNumber;
    }

    /**
     * Initializes a new instance of PageModelEvent.
     *
     * @param aSource
     *        - the source page model
     * @param aOldFootnoteSettings
     *        - the old footnote settings
     * @param aFootnoteSettings
     *        - the new footnote settings
     */
    public PageModelEvent(
            PageModel aSource, FootnoteSettings aOldFootnoteSettings, FootnoteSettings aFootnoteSettings
    ) {
        super(aSource);

        this.fModel = aSource;
        this.fEventType = Type.FOOTNOTE_SETTINGS_CHANGED;
        // FootnoteSettings is immutable, so holding the references is enough to keep the old and
        // new values stable.
        this.fOldFootnoteSettings = aOldFootnoteSettings;
        this.fFootnoteSettings = aFootnoteSettings;
    }

    /**
     * @return the source page model
     */
    public PageModel getModel()
    {
        return this.fModel;
    }

    /**
     * @return the event type
     */
    public Type getEventType()
    {
        return this.fEventType;
    }

    /**
     * Returns, if applicable, the old page width.
     * 
     * @return the old page width, or <code>null</code> if the event type is not
     *         PAGE_SIZE_CHANGED
     */
    public Length getOldPageWidth()
    {
        return this.fOldPageWidth;
    }

    /**
     * Returns, if applicable, the old page height.
     * 
     * @return the old page height, or <code>null</code> if the event type is not
     *         PAGE_SIZE_CHANGED
     */
    public Length getOldPageHeight()
    {
        return this.fOldPageHeight;
    }

    /**
     * Returns, if applicable, the new page width.
     * 
     * @return the new page width, or <code>null</code> if the event type is not
     *         PAGE_SIZE_CHANGED
     */
    public Length getPageWidth()
    {
        return this.fPageWidth;
    }

    /**
     * Returns, if applicable, the new page height.
     * 
     * @return the new page height, or <code>null</code> if the event type is not
     *         PAGE_SIZE_CHANGED
     */
    public Length getPageHeight()
    {
        return this.fPageHeight;
    }

    /**
     * Returns, if applicable, the old margins.
     * 
     * @return the old margins, or <code>null</code> if the event type is not
     *         MARGINS_CHANGED
     */
    public Map<PageSubSet, Margins> getOldMargins()
    {
        return this.fOldMargins;
    }

    /**
     * Returns, if applicable, the new margins.
     * 
     * @return the new margins, or <code>null</code> if the event type is not
     *         MARGINS_CHANGED
     */
    public Margins getMargins()
    {
        return this.fMargins;
    }

    /**
     * Returns, if applicable, the old headers.
     * 
     * @return the old headers, or <code>null</code> if the event type is not
     *         HEADER_CHANGED
     */
    public Map<PageSubSet, PageHeader> getOldHeaders()
    {
        return this.fOldHeaders;
    }

    /**
     * Returns, if applicable, the new header.
     * 
     * @return the new header, or <code>null</code> if the event type is not
     *         HEADER_CHANGED
     */
    public PageHeader getHeader()
    {
        return this.fHeader;
    }

    /**
     * Returns, if applicable, the old footers.
     * 
     * @return the old footers, or <code>null</code> if the event type is not
     *         FOOTER_CHANGED
     */
    public Map<PageSubSet, PageFooter> getOldFooters()
    {
        return this.fOldFooters;
    }

    /**
     * Returns, if applicable, the new footer.
     * 
     * @return the new footer, or <code>null</code> if the event type is not
     *         FOOTER_CHANGED
     */
    public PageFooter getFooter()
    {
        return this.fFooter;
    }

    /**
     * Returns, if applicable, the old first page number.
     * 
     * @return the old first page number, or <code>0</code> if the event type is
     *         not FIRST_PAGE_NUMBER_CHANGED
     */
    public int getOldFirstPageNumber()
    {
        return this.fOldFirstPageNumber;
    }

    /**
     * Returns, if applicable, the new first page number.
     * 
     * @return the new first page number, or <code>0</code> if the event type is
     *         not FIRST_PAGE_NUMBER_CHANGED
     */
    public int getFirstPageNumber()
    {
        return this.fFirstPageNumber;
    }

    /**
     * Returns, if applicable, the old footnote settings.
     * 
     * @return the old footnote settings, or <code>null</code> if the event type is
     *         not FOOTNOTE_SETTINGS_CHANGED
     */
    public FootnoteSettings getOldFootnoteSettings()
    {
        return this.fOldFootnoteSettings;
    }

    /**
     * Returns, if applicable, the new footnote settings.
     * 
     * @return the new footnote settings, or <code>null</code> if the event type is
     *         not FOOTNOTE_SETTINGS_CHANGED
     */
    public FootnoteSettings getFootnoteSettings()
    {
        return this.fFootnoteSettings;
    }
}
