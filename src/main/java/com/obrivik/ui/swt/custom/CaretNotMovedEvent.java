package com.obrivik.ui.swt.custom;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Event;

/**
 * This event is sent after the caret is not moved.
 *
 * <p>The following example shows how to set a CaretNotMovedListener on a styled text,
 * so that we can print debuging info。
 * </p>
 *
 * @see com.obrivik.ui.swt.custom.CaretNotMovedListener
 * 
 * <pre>
 * styledText.addCaretNotMovedListener(new CaretNotMovedListener() {
 *   public void caretNotMoved(CaretNotMovedEvent e) {
 *     System.out.println("caret not moved");
 *   }
 * });
 * </pre>
 */
@SuppressWarnings("restriction")
public final class CaretNotMovedEvent extends TypedEvent 
{
	private static final long serialVersionUID = 120109679160012103L;
	
	public int anchorX;
	public int anchorY;
	public int keyCode;
	
	/**
	 * The anchor position (the event's x and y) and key code are copied once from the event into
	 * public fields. Later changes to e are not seen here.
	 */
	public CaretNotMovedEvent(Event e) 
	{
		super(e);
		anchorX = e.x;
		anchorY = e.y;
		keyCode = e.keyCode;
	}
	
}
