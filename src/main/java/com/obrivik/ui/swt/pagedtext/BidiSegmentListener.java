package com.obrivik.ui.swt.pagedtext;

import org.eclipse.swt.internal.SWTEventListener;

/**
 * Classes which implement this interface provide the method that deals
 * with re-ordering of Unicode BIDI text.
 * <p>
 * An event containing the character offset of the line being measured is sent by
 * the widget to determine the character segments that are laid out
 * from right to left.
 * </p>
 *
 * @see BidiSegmentEvent
 */
public interface BidiSegmentListener extends SWTEventListener {

/**
 * This method is called to determine text segments that are laid out
 * from right to left on a particular line.
 *
 * @param event the BIDI segment event that requires segments
 */
public void lineGetSegments(BidiSegmentEvent event);
}
