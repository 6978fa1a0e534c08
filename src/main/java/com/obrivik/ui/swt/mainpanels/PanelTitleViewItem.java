/*
 * Abstract title item that a concrete subclass must finish by painting itself and reporting its
 * minimum size, which PanelTitleView uses to size and place it.
 */
package com.obrivik.ui.swt.mainpanels;

import com.obrivik.ui.swt.util.CompositePart;
import com.obrivik.ui.swt.util.CompositePartContainer;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

public abstract class PanelTitleViewItem extends CompositePart
{
  public PanelTitleViewItem( CompositePartContainer parent )
  {
    super( parent );
  }
  
  @Override
  protected abstract void paint( GC gc, Color bgColor, Color fgColor, Rectangle itemArea, Event e, int options );
  @Override
  public abstract Point getMinimumSize( GC gc );
}
