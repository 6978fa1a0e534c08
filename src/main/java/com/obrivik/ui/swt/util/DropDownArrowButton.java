package com.obrivik.ui.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * This drop down arrow button can be used for menu and tool buttons. It
 * paints a small arrow pointing down.
 */
public class DropDownArrowButton extends CustomButton
{
    /**
     * Creates a new arrow button.
     * 
     * @param aParent
     * Arrow button is a member of this composite widget.
     * @param aStyle
     * The style of the arrow button. Use default SWT.NONE.
     */
    public DropDownArrowButton(Composite aParent, int aStyle)
    {
        super(aParent, aStyle);
    }

    /**
     * Paints the arrow.
     * 
     * @param aGC
     * The graphics context of this widget.
     * @param aClientArea
     * The current client area to which we can draw into.
     * @param aState
     * The current button state.
     */
    @Override
    protected void paint(GC aGC, Rectangle aClientArea, int aState)
    {
        aGC.setAdvanced(true);
        aGC.setAntialias(SWT.ON);

        int min = Math.min(aClientArea.width, aClientArea.height) | 1;
        int d   = 7;

        // The triangle is 7 wide and 4 high, centered. In the default 19x19 area, x = 9 - 3 = 6
        // and y = 9 - 2 = 7, with the tip at (9.5, 11).
        int x = aClientArea.width / 2 - d / 2;
        int y = aClientArea.height / 2 - (d + 1) / 4;
        
        Path path = new Path(aGC.getDevice());
        path.moveTo(x, y);
        path.lineTo(x + d, y);
        path.lineTo(x + d / 2f, y + (d + 1) / 2);
        path.close();
        
        Color c;
        // Enabled state comes from the kDisabled bit through isEnabled. A disabled arrow is drawn
        // in the system dark gray.
        if (isEnabled()) {
            c = aGC.getForeground();
        } else {
            c = aGC.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY);
        }
        // fillPath uses the background color, so the chosen color is set as background.
        aGC.setBackground(c);
        aGC.fillPath(path); 
        // The path holds OS resources and is disposed on every paint.
        path.dispose();
    }
    
    /**
     * Returns the arrow button wanted size.
     * 
     * @param aWidth
     * The expected width, if -1 the default width of this button is used.
     * @param aHeight
     * The expected height, if -1 the default height of this button is used.
     * @param aFlush
     * Whether the cache should be flushed.
     * @return
     * The requested size of this button.
     */
    @Override
    public Point computeSize(int aWidth, int aHeight, boolean aFlush)
    {
        // The default is 19x19. A given width or height replaces only its own axis.
        Point result = new Point(19, 19);
        if (aWidth != SWT.DEFAULT)  { result.x = aWidth;  }
        if (aHeight != SWT.DEFAULT) { result.y = aHeight; }
        return result;
    }
}
