/*
 * Turns a press followed by a release over a control into one call to clicked(), which subclasses
 * override. The constructor registers the instance for both button and enter/exit events,
 * mouseDown and the track methods record state, and mouseUp fires only when a press came first and
 * the pointer is still over the control.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public class ClickListener implements MouseListener, MouseTrackListener {

    private boolean fMouseIsInside = false;
	private boolean fMouseIsPressed = false;

	public ClickListener(Control control) {
	    control.addMouseListener(this);
	    control.addMouseTrackListener(this);
	}
	
	protected void clicked() {
	}
	
    //
    // mouse listener
    //
	
    public void mouseDoubleClick(MouseEvent event) {
    }

    public void mouseDown(MouseEvent event) {
    	fMouseIsPressed = true;
    }

    public void mouseUp(MouseEvent event) {
    	Widget widget = event.widget;
		if (widget instanceof Control) {
			Rectangle bounds = ((Control) widget).getBounds();
			// Move top left corner to 0,0 coordinate
			bounds.x = 0;
			bounds.y = 0;
			// Event coordinates are relative to the control, so only the size is kept: bounds
			// 50,20,100x30 become 0,0,100x30, and a release at (120,10) counts as outside.
			fMouseIsInside = bounds.contains(event.x, event.y);
		}
    	if (fMouseIsInside && fMouseIsPressed)
    		clicked();
        // Cleared after every release, so a later release without a new press never fires.
        fMouseIsPressed = false;
    }
    
	//    	
	// mouse track listener
	//

	public void mouseEnter(MouseEvent event) {
		fMouseIsInside = true;
	}

	public void mouseExit(MouseEvent event) {
		fMouseIsInside = false;
	}

	public void mouseHover(MouseEvent event) {
	}
}
