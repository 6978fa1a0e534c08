/*
 * Callback told each time the layout assigns a footnote its number.
 */
package com.obrivik.ui.swt.pagedtext;

import java.util.EventListener;

public interface FootnoteNumberListener extends EventListener {
	void numberAssigned(FootnoteNumberEvent event);
}
