package com.obrivik.ui.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * This button is really a little button which small box icon with a plus or
 * minus sign. A button that is used to show other elements.
 */
public class ExpandCollapseButton extends CustomButton
{
    /**
     * Additional flag if the button is opened.
     */
    private static final int kExpanded = 8;
    
    /**
     * Creates a new expand/ collapse button.
     * 
     * @param aParent
     * Expand/ collapse button is a member of this composite widget.
     * @param aStyle
     * The style of this button. Use default SWT.NONE.
     */
    public ExpandCollapseButton(Composite aParent, int aStyle)
    {
        super(aParent, aStyle);
    }
    
    /**
     * Shows whether the minus sign or the one with the plus sign is drawn. If
     * expanded a minus sign is drawn. If collapsed (default) an plus sign is 
     * drawn.
     * 
     * @param aExpanded
     * True, the button displays the expanded state that is a minus sign.
     */
    public final void setExpanded(boolean aExpanded)
    {
        if (aExpanded) {
            // kExpanded is 8, the next bit after CustomButton's 1, 2 and 4. It shares the state
            // with hover, click and disabled, and setState redraws only on change.
            setState(getState() | kExpanded);
        } else {
            setState(getState() & ~kExpanded);
        }
    }
    
    /**
     * Paints our button using the expand symbol from widget factory.
     * 
     * @see WidgetFactory#paintExpandBox
     */
    @Override
    protected void paint(GC aGC, Rectangle aClientArea, int aState)
    {
        // Reads aState rather than getState, so the drag image, which is painted with kNormal,
        // always shows the collapsed sign.
        WidgetFactory.paintExpandBox(aClientArea, aGC, (aState & kExpanded) != 0);
    }
    
    /**
     * Returns the size of the button. 
     * 
     * @param aWidth
     * The expected width, if -1 the scaled default width of this button is
     * used.
     * @param aHeight
     * The expected height, if -1 the scaled default height of this button is
     * used.
     * @param aFlush
     * Whether the cache should be flushed.
     * @return
     * The requested size of this button.
     */
    @Override
    public Point computeSize(int aWidth, int aHeight, boolean aFlush)
    {
        final int kSize = 16;
        
        // The 16x16 default is scaled by WidgetFactory. An explicit width or height is used
        // unscaled.
        Point result = WidgetFactory.getScaledSize(kSize, kSize);
        if (aWidth != SWT.DEFAULT)  { result.x = aWidth;  }
        if (aHeight != SWT.DEFAULT) { result.y = aHeight; }
        return result;
    }
}
