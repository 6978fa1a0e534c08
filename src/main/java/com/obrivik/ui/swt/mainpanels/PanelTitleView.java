/*
 * Draws a panel's title bar as a canvas and arranges its title items in five horizontal groups:
 * left, centered with a group on each side, and right. Adding or removing items and resizing all
 * schedule a deferred layout, which runs on the next UI event loop pass or at the start of the
 * next paint, whichever comes first. Painting fills a colored top strip and background, then asks
 * each group to render its items. Mouse events are routed to the item under the cursor, tracked in
 * fMouseEventItem, or otherwise act on the owning PanelView. Colors are derived from the parent
 * background and the main panel color, and are rebuilt whenever keyboard-focus indication changes.
 */
package com.obrivik.ui.swt.mainpanels;

import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.util.CompositePart;
import com.obrivik.ui.swt.util.CompositePartContainer;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class PanelTitleView extends Canvas implements CompositePartContainer
{
  /**
   * Owning panel, used for focus, maximize/restore and the panel color; it is also the SWT parent
   * of this canvas.
   */
  private final PanelView fPanelView;
  private boolean fIndicateKeyboardFocus;
  /**
   * The three colors are created by updateTitleColor and disposed there or on widget disposal;
   * painting skips the background while any of them is still null.
   */
  private Color fBGColor;
  private Color fTitleBGColor;
  private Color fTitleFGColor;
  
  static final int sHBorderMargin = WidgetFactory.getScaledSize( 5 );
  static final int sVBorderMargin = WidgetFactory.getScaledSize( 2 );
  
  static final int sPanelColorHeight = WidgetFactory.getScaledSize( 3 );
  static final int sCenterItemSpacing = WidgetFactory.getScaledSize( 10 );
  
  private TitleItemLayout fLeftLayout;
  private TitleItemLayout fLeftSpacingLayout;
  private TitleItemLayout fCenterLayout;
  private TitleItemLayout fRightSpacingLayout;
  private TitleItemLayout fRightLayout;
  
  /**
   * Item currently under the mouse, or null; it receives the press, release and exit events and
   * supplies the tooltip.
   */
  private PanelTitleViewItem fMouseEventItem;
  /**
   * While true, mouse moves do not change fMouseEventItem, so the item that got mouseDown also
   * gets the matching mouseUp.
   */
  private boolean fMousePressed;
  
  /**
   * Set while a layout is pending; it lets scheduleItemLayout coalesce requests and lets paint run
   * the layout early.
   */
  private boolean fItemLayoutScheduled;
  
  public PanelTitleView( PanelView panelView, int style )
  {
    // NO_BACKGROUND is safe here because paintBackground fills the whole client area on every
    // paint.
    super( panelView, style | SWT.NO_BACKGROUND );
    fPanelView = panelView;
    fItemLayoutScheduled = false;
    
    fLeftLayout = new TitleItemLayout();
    fLeftSpacingLayout = new TitleItemLayout();
    fCenterLayout = new TitleItemLayout();
    // Only the center group uses the wider spacing; the others keep TitleItemLayout's scaled
    // default of 6.
    fCenterLayout.setItemSpacing( sCenterItemSpacing );
    
    fRightSpacingLayout = new TitleItemLayout();
    fRightLayout = new TitleItemLayout();
    fMousePressed = false;
    
    addMouseMoveListener( new MouseMoveListener()
    {
      @Override
      public void mouseMove( MouseEvent e )
      {
        if( fMousePressed )
        {
          return;
        }
        
        checkItemUnderMouse( e.x, e.y );
      }
    } );
    
    addMouseListener( new MouseListener()
    {
      @Override
      public void mouseDown( MouseEvent e )
      {
        if( fMouseEventItem != null )
        {
          fMouseEventItem.mouseDown();
        }
        else
        {
          // A press on empty title space focuses the panel.
          fPanelView.setFocus();
        }
        
        fMousePressed = true;
      }
      
      @Override
      public void mouseDoubleClick( MouseEvent e )
      {
        if( fMouseEventItem != null )
        {
          fMouseEventItem.mouseDoubleClick();
        }
        else
        {
          // A double-click on empty title space toggles between maximized and restored.
          if( fPanelView.isMaximized() )
          {
            fPanelView.restore();
          }
          else
          {
            fPanelView.maximize();
          }
        }
      }
      
      @Override
      public void mouseUp( MouseEvent e )
      {
        if( fMouseEventItem != null )
        {
          fMouseEventItem.mouseUp();
        }
        
        fMousePressed = false;
        // Hover tracking was suspended during the press, so re-evaluate now that the button is
        // released.
        checkItemUnderMouse( e.x, e.y );
      }
    } );
    
    addMouseTrackListener( new MouseTrackListener()
    {
      @Override
      public void mouseHover( MouseEvent e )
      {
      }
      
      @Override
      public void mouseExit( MouseEvent e )
      {
        fMousePressed = false;
        
        if( fMouseEventItem != null )
        {
          fMouseEventItem.mouseExit();
          fMouseEventItem = null;
        }
      }
      
      @Override
      public void mouseEnter( MouseEvent e )
      {
        fMousePressed = false;
        checkItemUnderMouse( e.x, e.y );
      }
    } );
    
    addControlListener( new ControlListener()
    {
      @Override
      public void controlResized( ControlEvent arg0 )
      {
        scheduleItemLayout();
      }
      
      @Override
      public void controlMoved( ControlEvent arg0 )
      {
        // The control moved under a stationary cursor, so the cursor position is read from the
        // display rather than from an event.
        checkItemUnderMouse();
      }
    } );
    
    addListener( SWT.Paint, new Listener()
    {
      public void handleEvent( Event e )
      {
        paint( e );
      }
    } );
    
    setFont( WidgetFactory.getActiveTitleFont() );
    
    addDisposeListener( new DisposeListener()
    {
      public void widgetDisposed( DisposeEvent arg0 )
      {
        if( fBGColor != null )
        {
          fBGColor.dispose();
        }
        
        if( fTitleBGColor != null )
        {
          fTitleBGColor.dispose();
        }
        
        if( fTitleFGColor != null )
        {
          fTitleFGColor.dispose();
        }
        
        // Clearing the groups disposes every item. clearCenterItems also covers both spacing
        // groups.
        clearLeftTitleItems();
        clearRightTitleItems();
        clearCenterItems();
      }
    } );
  }
  
  @Override
  public Point computeSize( int wHint, int hHint, boolean changed )
  {
    GC gc = new GC( PanelTitleView.this );
    
    // The "Xy" extent reserves room for a short string beyond the items. The starting height is
    // the font height.
    Point sizeText = gc.textExtent( "Xy" );
    Point size = new Point( sizeText.x + 2 * sHBorderMargin, gc.getFontMetrics().getHeight() );
    gc.dispose();
    
    int maxColumnHeight = 0;
    for( TitleItemLayout titleItemLayout : new TitleItemLayout[] { fLeftLayout, fLeftSpacingLayout, fCenterLayout, fRightSpacingLayout, fRightLayout } )
    {
      Point columnSize = titleItemLayout.computeMinSize();
      size.x += columnSize.x;
      
      if( columnSize.y > maxColumnHeight )
      {
        maxColumnHeight = columnSize.y;
      }
    }
    
    // Height is the larger of font height and tallest group, plus both vertical margins and the
    // color strip; e.g. 16 + 2*2 + 3 = 23 at unscaled sizes.
    size.y = Math.max( size.y, maxColumnHeight );
    size.y += 2 * sVBorderMargin + sPanelColorHeight;
    return size;
  }
  
  protected void paint( Event e )
  {
    if( fItemLayoutScheduled )
    {
      // Running a pending layout here ensures items have valid bounds before drawing. Clearing the
      // flag makes the queued async runnable return without laying out again.
      layoutItems();
      fItemLayoutScheduled = false;
    }

    Rectangle bounds = getClientArea();
    GC gc = e.gc;
    Image osImage = null;
    // On Windows, paint into an offscreen image first to avoid flicker
    if( ObriVik.runsOnWindows() )
    {
      osImage = new Image( e.gc.getDevice(), bounds );
      gc = new GC( osImage );
      gc.setFont( getFont() );
    }
    
    gc.setAdvanced( true );
    gc.setAntialias( SWT.ON );

    // A fresh client-area rectangle is passed because paintBackground shrinks it in place.
    paintBackground( gc, getClientArea() );
    fLeftLayout.renderItems( gc, e );
    fLeftSpacingLayout.renderItems( gc, e );
    fCenterLayout.renderItems( gc, e );
    fRightSpacingLayout.renderItems( gc, e );
    fRightLayout.renderItems( gc, e );
    
    if( ObriVik.runsOnWindows() )
    {
      gc.dispose();
      
      Rectangle sourceRect = new Rectangle( e.x, e.y, e.width, e.height );
      // Only the damaged region, clipped to the client area, is copied from the offscreen image to
      // the screen.
      sourceRect.intersect( bounds );
      e.gc.drawImage( osImage, sourceRect.x, sourceRect.y, sourceRect.width, sourceRect.height, sourceRect.x, sourceRect.y, sourceRect.width, sourceRect.height );

      osImage.dispose();
    }
  }

  protected void paintBackground( GC gc, Rectangle itemArea )
  {
    // Colors exist only after updateTitleColor has run; until then nothing is filled.
    if( fTitleBGColor == null || fBGColor == null )
    {
      return;
    }
    
    if( sPanelColorHeight > 0 )
    {
      gc.setBackground( fTitleBGColor );

      if( sPanelColorHeight > 1 )
      {
        // With a strip height of 3, rows 0–1 get the title color, row 2 the background lightened
        // by 10 per channel, row 3 lightened by 3, and the background fill starts at row 4.
        gc.fillRectangle( itemArea.x, itemArea.y, itemArea.width, sPanelColorHeight - 1 );
      
        RGB shadow = fBGColor.getRGB();
        // Channels are capped at 255 so that a white background does not produce an invalid Color.
        Color shadowColor = new Color( getDisplay(), Math.min( 255, shadow.red + 10 ),
            Math.min( 255, shadow.green + 10 ),
            Math.min( 255, shadow.blue  + 10 ) );
        gc.setBackground( shadowColor );
        gc.fillRectangle( itemArea.x, itemArea.y + sPanelColorHeight - 1, itemArea.width, 1 );
        // Each temporary Color is disposed right after use because it holds a native resource.
        shadowColor.dispose();
        
        shadowColor = new Color( getDisplay(), Math.min( 255, shadow.red + 3 ),
            Math.min( 255, shadow.green + 3 ),
            Math.min( 255, shadow.blue  + 3 ) );
        gc.setBackground( shadowColor );
        gc.fillRectangle( itemArea.x, itemArea.y + sPanelColorHeight, itemArea.width, 1 );
        shadowColor.dispose();
        
        itemArea.y += sPanelColorHeight + 1;
        itemArea.height -= sPanelColorHeight + 1;
      }
      else
      {
        gc.fillRectangle( itemArea.x, itemArea.y, itemArea.width, sPanelColorHeight );
        itemArea.y += sPanelColorHeight;
        itemArea.height -= sPanelColorHeight;
      }
    }
    
    gc.setBackground( fBGColor );
    gc.fillRectangle( itemArea );
  }
  
  public final void setIndicateKeyboardFocus( boolean indicateKeyboardFocus )
  {
    // Returns early when nothing changes, so repeated calls do not dispose and recreate the colors
    // or trigger a redraw.
    if( fIndicateKeyboardFocus == indicateKeyboardFocus )
    {
      return;
    }
    
    fIndicateKeyboardFocus = indicateKeyboardFocus;
    
    updateTitleColor();
    
    redraw();
  }
  
  public final boolean isIndicatingKeyboardFocus()
  {
    return fIndicateKeyboardFocus;
  }
  
  public final void addLeftTitleItem( PanelTitleViewItem item )
  {
    fLeftLayout.add( item );
  }
  
  public final void addLeftTitleItem( int index, PanelTitleViewItem item )
  {
    fLeftLayout.add( index, item );
  }
  
  public final void addLeftSpacingTitleItem( PanelTitleViewItem item )
  {
    fLeftSpacingLayout.add( item );
  }
  
  public final void addCenterTitleItem( PanelTitleViewItem item )
  {
    fCenterLayout.add( item );
  }
  
  public final void addRightSpacingTitleItem( PanelTitleViewItem item )
  {
    fRightSpacingLayout.add( item );
  }
  
  public final void addRightTitleItem( PanelTitleViewItem item )
  {
    fRightLayout.add( item );
  }
  
  public final void clearLeftTitleItems()
  {
    // If the hovered item is about to be disposed, drop the reference and tooltip so later mouse
    // events never reach a disposed item.
    if( fLeftLayout.contains( fMouseEventItem ) )
    {
      fMouseEventItem = null;
      ToolTipUtils.setOptionalToolTip( null, this );
    }
    
    fLeftLayout.clear();
  }
  
  public final void clearLeftSpacingTitleItems()
  {
    if( fLeftSpacingLayout.contains( fMouseEventItem ) )
    {
      fMouseEventItem = null;
      ToolTipUtils.setOptionalToolTip( null, this );
    }
    
    fLeftSpacingLayout.clear();
  }
  
  public final void clearRightTitleItems()
  {
    if( fRightLayout.contains( fMouseEventItem ) )
    {
      fMouseEventItem = null;
      ToolTipUtils.setOptionalToolTip( null, this );
    }
    
    fRightLayout.clear();
  }
  
  public final void clearCenterItems()
  {
    // Center clearing also clears both spacing groups, so the hovered item is checked against all
    // three.
    if( fLeftSpacingLayout.contains( fMouseEventItem ) || fCenterLayout.contains( fMouseEventItem ) || fRightSpacingLayout.contains( fMouseEventItem ) )
    {
      fMouseEventItem = null;
      ToolTipUtils.setOptionalToolTip( null, this );
    }
    
    fLeftSpacingLayout.clear();
    fCenterLayout.clear();
    fRightSpacingLayout.clear();
  }

  @Override
  public final void scheduleItemLayout()
  {
    // Many adds or clears in one event pass queue only one async layout.
    if( fItemLayoutScheduled )
    {
      return;
    }
    
    fItemLayoutScheduled = true;
    getDisplay().asyncExec( new Runnable()
    {
      @Override
      public void run()
      {
        // The widget may have been disposed before the runnable ran, or paint may already have
        // done the layout and reset the flag.
        if( isDisposed() || !fItemLayoutScheduled )
        {
          return;
        }
        
        layoutItems();
        fItemLayoutScheduled = false;
      }
    } );
  }
  
  @Override
  public final void toolTipTextChanged( CompositePart item )
  {
    // Tooltip changes from items other than the hovered one are ignored; they take effect when
    // that item is next entered.
    if( item == fMouseEventItem )
    {
      ToolTipUtils.setOptionalToolTip( item.getToolTipText(), this );
    }
  }

  @Override
  public void redraw( int x, int y, int width, int height )
  {
    // Forces SWT's all flag to false, so partial redraws never cascade into child controls.
    redraw( x, y, width, height, false );
  }
  
  @Override
  public final Device getDevice()
  {
    return getDisplay();
  }
  
  @Override
  public final Composite getComposite()
  {
    return this;
  }
  
  public final void layoutItems()
  {
    Rectangle bounds = getClientArea();
    // Items are placed in the area below the color strip and centered vertically in it; odd
    // leftovers round down in the integer division.
    bounds.y = sPanelColorHeight;
    bounds.height -= sPanelColorHeight;
    
    Point size = fLeftLayout.computeMinSize();
    // Each group gets exactly its minimum size, so TitleItemLayout.setBounds places consecutive
    // items exactly fItemSpacing apart.
    Rectangle itemArea = new Rectangle( sHBorderMargin, bounds.y + (bounds.height - size.y ) / 2, size.x, size.y );
    fLeftLayout.setBounds( itemArea );
    
    Point centerSize = fCenterLayout.computeMinSize();
    // Center group is centered horizontally; e.g. width 300 and group width 101 gives x = 99.
    Rectangle centerItemArea = new Rectangle( (bounds.width - centerSize.x ) / 2, bounds.y + (bounds.height - centerSize.y ) / 2, centerSize.x, centerSize.y );
    fCenterLayout.setBounds( centerItemArea );
    
    Point rightSize = fRightLayout.computeMinSize();
    Rectangle rightItemArea = new Rectangle( bounds.width - rightSize.x  - sHBorderMargin, bounds.y + (bounds.height - rightSize.y ) / 2, rightSize.x, rightSize.y );
    fRightLayout.setBounds( rightItemArea );
    
    Point leftSpacingSize = fLeftSpacingLayout.computeMinSize();
    // Spacing groups sit against the center group, one on each side, with sCenterItemSpacing
    // between them. They depend on centerItemArea, so the center must be placed first.
    Rectangle leftSpacingItemArea = new Rectangle( centerItemArea.x - sCenterItemSpacing - leftSpacingSize.x, bounds.y + (bounds.height - leftSpacingSize.y ) / 2, leftSpacingSize.x, leftSpacingSize.y );
    fLeftSpacingLayout.setBounds( leftSpacingItemArea );
    
    Point rightSpacingSize = fRightSpacingLayout.computeMinSize();
    Rectangle rightSpacingItemArea = new Rectangle( centerItemArea.x + centerItemArea.width + sCenterItemSpacing, bounds.y + (bounds.height - rightSpacingSize.y ) / 2, rightSpacingSize.x, rightSpacingSize.y );
    fRightSpacingLayout.setBounds( rightSpacingItemArea );
    
    // Bounds changed, so the item under a stationary cursor may be different now.
    checkItemUnderMouse();
  }
  
  public void checkItemUnderMouse()
  {
    // Reading the cursor from the display cannot know the button state, so any press in progress
    // is treated as ended.
    fMousePressed = false;
    Point cursorLocation = getDisplay().getCursorLocation();
    Point controlLocation = toControl( cursorLocation );
    
    checkItemUnderMouse( controlLocation.x, controlLocation.y );
  }
  
  public void checkItemUnderMouse( int x, int y )
  {
    PanelTitleViewItem titleViewItem = null;

    // Groups are searched left to right and the first hit wins, which matters only if group bounds
    // overlap.
    for( TitleItemLayout titleItemLayout : new TitleItemLayout[] { fLeftLayout, fLeftSpacingLayout, fCenterLayout, fRightSpacingLayout, fRightLayout } )
    {
      titleViewItem = titleItemLayout.mouseOver( x, y );
      if( titleViewItem != null )
      {
        break;
      }
    }
    
    // Only a change of item fires exit and enter events, so moving within one item does not repeat
    // them.
    if( titleViewItem != fMouseEventItem )
    {
      if( fMouseEventItem != null )
      {
        fMouseEventItem.mouseExit();
      }
      
      fMouseEventItem = titleViewItem;
      
      if( fMouseEventItem != null )
      {
        fMouseEventItem.mouseEnter();
        ToolTipUtils.setOptionalToolTip( fMouseEventItem.getToolTipText(), this );
      }
      else
      {
        ToolTipUtils.setOptionalToolTip( null, this );
      }
    }
  }
  
  public void updateTitleColor()
  {
    if( fBGColor != null )
    {
      fBGColor.dispose();
    }
    
    if( fTitleBGColor != null )
    {
      fTitleBGColor.dispose();
    }
    
    if( fTitleFGColor != null )
    {
      fTitleFGColor.dispose();
    }
    
    // getRGB returns a new RGB, so mutating bgColor below does not affect the parent's color.
    RGB bgColor = getParent().getBackground().getRGB();
    RGB panelColor = null;
    if ( fPanelView.getMainPanel() != null) {
      panelColor = fPanelView.getMainPanel().getPanelColor();
    }
    // Without a main panel color, the blend uses the parent background twice, which keeps the
    // background unchanged when unfocused.
    if( panelColor == null )
    {
      panelColor = bgColor;
    }
    
    int bgAreaPercentage;
    int panelAreaPercentage;
    
    // Weights for blending background and panel color. Focus gives the panel color more weight:
    // 2/9 instead of 1/11.
    if( fIndicateKeyboardFocus )
    {
      bgAreaPercentage = 7;
      panelAreaPercentage = 2;
    }
    else
    {
      bgAreaPercentage = 10;
      panelAreaPercentage = 1;
    }
    
    int totalPercentage = bgAreaPercentage + panelAreaPercentage;
    // When focused but with no distinct panel color, the blend would change nothing, so the
    // background is darkened instead; e.g. 255 becomes 255*43/51 = 215.
    if( fIndicateKeyboardFocus && panelColor.equals( bgColor ) )
    {
      int ADJUST_NUM = 43;
      int ADJUST_DEN = 51;
      bgColor.red = bgColor.red * ADJUST_NUM / ADJUST_DEN;
      bgColor.green = bgColor.green * ADJUST_NUM / ADJUST_DEN;
      bgColor.blue = bgColor.blue * ADJUST_NUM / ADJUST_DEN;
    }
    else
    {
      // Weighted average; e.g. unfocused, background 240 and panel 0 gives (2400 + 0)/11 = 218,
      // and focused gives 1680/9 = 186.
      bgColor.red = clampColor( (bgColor.red * bgAreaPercentage + panelColor.red * panelAreaPercentage) / totalPercentage );
      bgColor.green = clampColor( (bgColor.green * bgAreaPercentage + panelColor.green * panelAreaPercentage) / totalPercentage );
      bgColor.blue = clampColor( (bgColor.blue * bgAreaPercentage + panelColor.blue * panelAreaPercentage) / totalPercentage );
    }
    
    fBGColor = new Color( getDisplay(), bgColor );

    if( fIndicateKeyboardFocus )
    {
      int DARKEN_VALUE = 12;
      // Focused strip is the panel color darkened by 12 per channel, floored at 0.
      fTitleBGColor = new Color( getDisplay(), Math.max ( 0, panelColor.red - DARKEN_VALUE ), Math.max ( 0, panelColor.green - DARKEN_VALUE ), Math.max ( 0, panelColor.blue - DARKEN_VALUE ) );
      int BRIGHTNESS_THRESHOLD = 150;
      // Weighted luminance 3:6:1; e.g. (200*3 + 200*6 + 200)/10 = 200 is at or above 150, so the
      // dark gray text is chosen.
      int bgLuminance = ( bgColor.red * 3 + bgColor.green * 6 + bgColor.blue ) / 10;
      if ( bgLuminance < BRIGHTNESS_THRESHOLD ) {
        fTitleFGColor = new Color(getDisplay(), 235, 235, 235);
      } else {
        fTitleFGColor = new Color(getDisplay(), 80, 80, 80);
      }
    }
    else
    {
      // Unfocused strip is the panel color scaled by 21/22, e.g. 220 becomes 210, and the text
      // uses a muted gray.
      fTitleBGColor = new Color( getDisplay(), panelColor.red * 21 / 22, panelColor.green * 21 / 22, panelColor.blue * 21 / 22 );
      fTitleFGColor = new Color( getDisplay(), 140, 140, 140 );
    }
    
    redraw();
  }
  
  private int clampColor( int colorValue )
  {
    return Math.max( 0, Math.min( 255, colorValue ) );
  }
  
  public final Color getBGColor()
  {
    return fBGColor;
  }

  public final Color getFGColor()
  {
    return fTitleFGColor;
  }
  
  /**
   * One ordered group of title items with its spacing and its last assigned bounds. Bounds start
   * empty, so mouseOver finds nothing until the first layout.
   */
  class TitleItemLayout
  {
    private List<PanelTitleViewItem> fItems;
    private int fItemSpacing;
    private Rectangle fBounds;
    
    public TitleItemLayout()
    {
      // Default spacing applies between items of every group except the center one.
      fItems = new ArrayList<PanelTitleViewItem>( 2 );
      fItemSpacing = WidgetFactory.getScaledSize( 6 );
      fBounds = new Rectangle( 0, 0, 0, 0 );
    }
    
    public final void setItemSpacing( int itemSpacing )
    {
      if( fItemSpacing == itemSpacing )
      {
        return;
      }
      
      fItemSpacing = itemSpacing;
      scheduleItemLayout();
    }
    
    public final void add( PanelTitleViewItem item )
    {
      fItems.add( item );
      scheduleItemLayout();
    }
    
    public final void add( int index, PanelTitleViewItem item )
    {
      fItems.add( index, item );
      scheduleItemLayout();
    }
    
    public final void clear()
    {
      for( PanelTitleViewItem item : fItems )
      {
        // Bounds are zeroed before disposal so the item no longer matches hit tests or paint
        // regions.
        item.setBounds( new Rectangle( 0, 0, 0, 0 ) );
        item.dispose();
      }
      
      fItems.clear();
      scheduleItemLayout();
    }
    
    public final boolean contains( PanelTitleViewItem item )
    {
      return fItems.contains( item );
    }
    
    public final Point computeMinSize()
    {
      Point size = new Point( 0, 0 );
      GC gc = new GC( PanelTitleView.this );
      
      for( PanelTitleViewItem item : fItems )
      {
        // Spacing is added only between items: two items of widths 20 and 30 with spacing 6 give
        // 56. An item of width 0 does not trigger spacing before the next item.
        if( size.x > 0 )
        {
          size.x += fItemSpacing;
        }
        
        Point itemSize = item.getMinimumSize( gc );
        size.x += itemSize.x;
        size.y = Math.max( size.y, itemSize.y );
      }
      
      gc.dispose();
      return size;
    }
    
    public final void setBounds( Rectangle bounds )
    {
      fBounds = bounds;
      int count = fItems.size();
      
      int[] itemWidthArray = new int[ count ];
      int totalWidth = 0;
      GC gc = new GC( PanelTitleView.this );
      
      for( int i = 0; i < count; ++i )
      {
        itemWidthArray[ i ] = fItems.get( i ).getMinimumSize( gc ).x;
        totalWidth += itemWidthArray[ i ];
      }
      
      gc.dispose();
      
      // Distribute the remaining width evenly between the items
      int freeWidth = bounds.width - totalWidth;
      int xPos = bounds.x;
      
      for( int i = 0; i < count; ++i )
      {
        fItems.get( i ).setBounds( new Rectangle( xPos, bounds.y, itemWidthArray[ i ], bounds.height ) );

        if( i < count - 1 )
        {
          int spacing = freeWidth / (count - (i + 1));
          xPos += itemWidthArray[ i ] + spacing;
          freeWidth -= spacing;
        }
      }
    }
    
    public final Rectangle getBounds()
    {
      return fBounds;
    }
    
    public final PanelTitleViewItem mouseOver( int x, int y )
    {
      // A quick rejection against the group's bounds avoids testing each item when the point lies
      // elsewhere.
      if( !fBounds.contains( x, y ) )
      {
        return null;
      }
      
      for( PanelTitleViewItem item : fItems )
      {
        Rectangle bounds = item.getBounds();
        if( bounds.contains( x, y ) )
        {
          return item;
        }
      }
      
      return null;
    }
    
    public final void renderItems( GC gc, Event e )
    {
      for( PanelTitleViewItem item : fItems )
      {
        Rectangle itemBounds = item.getBounds();
        // Items outside the damaged area of the paint event are skipped.
        if( !itemBounds.intersects( e.x, e.y, e.width, e.height ) )
        {
          continue;
        }
        
        // Each item paints with the title view's current background and foreground colors.
        item.paint( gc, fBGColor, fTitleFGColor, itemBounds, e );
      }
    }
  }
}
