/*
 * Two callbacks over one PaintObjectEvent: one returns a rectangle for the object, the other
 * paints it.
 */
package com.obrivik.ui.swt.pagedtext;

import java.util.EventListener;

import org.eclipse.swt.graphics.Rectangle;

public interface PaintObjectListener extends EventListener {

	public Rectangle getObjectRenderingBounds(PaintObjectEvent event);
	public void paintObject(PaintObjectEvent event);

}
