package com.obrivik.text.pagemodel;

/**
 * Enumeration of the footnote numbering scopes.
 */
public enum FootnoteNumberScope
{
    /**
     * Footnotes are numbered per page.
     */
    PAGE,

    /**
     * Footnotes are numbered continuously for the whole document.
     */
    DOCUMENT
}
