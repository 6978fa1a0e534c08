package com.obrivik.ui.swt.custom;

import org.eclipse.swt.internal.SWTEventListener;

/**
 * This interface is sent after the caret is not moved.
 * 通知代码影响变化时
 * @see CaretNotMovedEvent
 *
 * <p>The following example shows how to set a CaretNotMovedListener on a styled text.
 * </p>
 * 
 * <pre>
 * styledText.addCaretNotMovedListener(new CaretNotMovedListener() {
 *   public void caretNotMoved(CaretNotMovedEvent e) {
 *   }
 * });
 * </pre>
 */
@SuppressWarnings("restriction")
public interface CaretNotMovedListener extends SWTEventListener 
{
	/**
	 * Called when the caret was not moved.
	 *
	 * @param event the event which caused the caret not moved
	 */
	public void caretNotMoved(CaretNotMovedEvent event);
}
