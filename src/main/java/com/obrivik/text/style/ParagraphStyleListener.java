/*
 * Receives paragraph style events, whether renames or style data changes.
 */
package com.obrivik.text.style;

public interface ParagraphStyleListener {

    public void paragraphStyleChanged(ParagraphStyleEvent event);
}
