package com.obrivik.text.style;

/**
 * The type of page on which a paragraph might appear.
 */
public enum PageType {

    /**
     * The page has an odd page number.
     */
    ODD,
    
    /**
     * The page has an even page number.
     */
    EVEN,

    /**
     * This is the first page of the document.
     */
    FIRST,

    /**
     * This is not the first page of the document.
     */
    NOT_FIRST,

    /**
     * Any page.
     */
    ANY,

    /**
     * No page; no page dependant rule applies.
     */
    NONE;
}
