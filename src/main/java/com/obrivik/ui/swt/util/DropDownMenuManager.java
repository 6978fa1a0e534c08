package com.obrivik.ui.swt.util;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

/**
 * Adds a method to combine a MenuManager with a Button. With some custom
 * drawing of the arrow button, it can be used as drop down menu button.
 */
public class DropDownMenuManager extends MenuManager
{
    /**
     * Installs a listener on the control that opens the menu below it.
     * 
     * @param aControl
     * The control that opens the drop down menu.
     */
    public void attachTo(Control aControl)
    {
        // Each call to attachTo creates a separate menu for its control.
        final Menu menu = createContextMenu(aControl);
        
        Listener listener = new Listener(){
            public void handleEvent(Event aEvent)
            {
                // Keys other than Enter, space and arrow down return without touching the event.
                // Mouse down and double click always open the menu.
                if (aEvent.type == SWT.KeyDown) {
                    switch (aEvent.keyCode) {
                        case SWT.CR:
                        case ' ':
                        case SWT.ARROW_DOWN: {
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                }
                
                Rectangle boundsRaw = aControl.getBounds();
                // Bottom-left corner of the control in parent coordinates, then mapped to display
                // coordinates for the menu.
                Point bounds = new Point(boundsRaw.x, boundsRaw.y + boundsRaw.height);

                menu.setLocation(aControl.getDisplay().map(aControl.getParent(), null, bounds));
                // Shown asynchronously, so the current event finishes before the menu opens.
                aControl.getDisplay().asyncExec(new Runnable() {            
                    public void run() {
                        menu.setVisible(true);
                    }
                });
                
                // Cancels the default handling of the event that opened the menu.
                aEvent.doit = false;
            }
        };
        
        aControl.addListener(SWT.MouseDown, listener);
        aControl.addListener(SWT.KeyDown, listener);
        aControl.addListener(SWT.MouseDoubleClick, listener);
    }
}
