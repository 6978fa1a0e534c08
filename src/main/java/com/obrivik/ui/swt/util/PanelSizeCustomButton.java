/*
 * Wraps a PanelSizeButton in a CustomButton so its icon and label behave as an ordinary widget.
 * The inner part is created with this control as its container and takes the client area on every
 * resize. It paints through the overridden paint using the symbol color and is disposed in
 * disposed. As a CompositePartContainer, this control runs the part's layout requests later and
 * copies its tooltip text onto itself.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.ui.swt.mainpanels.PanelSizeButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class PanelSizeCustomButton extends CustomButton implements CompositePartContainer {
  private PanelSizeButton fPanelSizeButton;
  private Color fSymbolColor;
  
  public PanelSizeCustomButton(Composite parent, int style, PanelSizeButton.IconType iconType) {
    super(parent, style);
    fPanelSizeButton = new PanelSizeButton(this, null, iconType,
        PanelSizeButton.Direction.LABEL_RIGHT_OF_ICON);
    // System colors are owned by the display, so this default is never disposed here;
    // setSymbolColor replaces it without disposing either.
    fSymbolColor = getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
    addControlListener(new ControlAdapter() {
      @Override
      public void controlResized(ControlEvent e) {
        fPanelSizeButton.setBounds(getClientArea());
      }
    });
  }
  
  @Override
  protected void disposed() {
    fPanelSizeButton.dispose();
  }
  
  @Override
  protected void paint(GC gc, Rectangle bounds, int state) {
    gc.setAdvanced(true);
    gc.setAntialias(SWT.ON);
    fPanelSizeButton.paint(gc, gc.getBackground(), fSymbolColor, bounds, state);
  }
  
  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    Point prefSize;
    // Measuring needs a GC on this control. Any failure, including creating the GC, falls back to
    // 16x16. Hints then override each axis independently, without squaring.
    try {
      GC gc = new GC(this);
      try {
        prefSize = fPanelSizeButton.getMinimumSize(gc);
      } finally {
        gc.dispose();
      }
    } catch (Throwable e) {
      prefSize = new Point(16, 16);
    }
    if (wHint != SWT.DEFAULT) prefSize.x = wHint;
    if (hHint != SWT.DEFAULT) prefSize.y = hHint;
    return prefSize;
  }
  
  public void setSymbolColor(Color color) {
    fSymbolColor = color;
  }
  
  /**
   * Set the inset of the symbol icon.
   * @param inset new inset
   */
  public void setSymbolInset(int inset) {
    fPanelSizeButton.setIconInset(inset);
  }
  
  @Override
  public void redraw(int x, int y, int width, int height) {
    // Forces all=true so a partial redraw also repaints child controls.
    redraw(x, y, width, height, true);
  }
  
  /* (non-Javadoc)
   * @see com.obrivik.ui.swt.util.CompositePartContainer#scheduleItemLayout()
   */
  @Override
  public void scheduleItemLayout() {
    // Runs layout later from the display's event loop instead of inside the caller's current call.
    getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        layout();
      }
    });
  }
  
  /* (non-Javadoc)
   * @see com.obrivik.ui.swt.util.CompositePartContainer#toolTipTextChanged(com.obrivik.ui.swt.util.CompositePart)
   */
  @Override
  public void toolTipTextChanged(CompositePart part) {
    ToolTipUtils.setOptionalToolTip(part.getToolTipText(), this);
  }
  
  /* (non-Javadoc)
   * @see com.obrivik.ui.swt.util.CompositePartContainer#getComposite()
   */
  @Override
  public final Composite getComposite() {
    return this;
  }
  
  /* (non-Javadoc)
   * @see com.obrivik.ui.swt.util.CompositePartContainer#getDevice()
   */
  @Override
  public Device getDevice() {
    return getDisplay();
  }
  
}
