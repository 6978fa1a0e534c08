/*
 * Three callbacks: one before a text change, one after it, and one when text is set.
 */
package com.obrivik.ui.swt.pagedtext;

import org.eclipse.swt.internal.SWTEventListener;

public interface TextChangeListener extends SWTEventListener {

	void textSet(TextChangedEvent event);
	void textChanged(TextChangedEvent event);
	void textChanging(TextChangingEvent event);

}
