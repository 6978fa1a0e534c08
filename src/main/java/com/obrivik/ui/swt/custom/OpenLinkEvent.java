package com.obrivik.ui.swt.custom;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Event;

/**
 * This event carries the range and text of a link to open.
 *
 * <p>The following example shows how to set an OpenLinkListener. 
 * </p>
 * 
 * @see com.obrivik.ui.swt.custom.OpenLinkListener
 * 
 * <pre>
 * styledText.addOpenLinkListener(new OpenLinkListener() {
 *   public void openLink(OpenLinkEvent e) {
 *   }
 * });
 * </pre>
 */
@SuppressWarnings("restriction")
public final class OpenLinkEvent extends TypedEvent 
{
	
	private static final long serialVersionUID = -7529398857779527760L;
	
	public int start;
	public int end;
	public String text;
	
	/**
	 * The link range and text are copied from the source event when this object is built. Later
	 * changes to that event are not reflected.
	 */
	public OpenLinkEvent(Event e) 
	{
		super(e);
		start = e.start;
		end = e.end;
		text = e.text;
	}

	
	
}
