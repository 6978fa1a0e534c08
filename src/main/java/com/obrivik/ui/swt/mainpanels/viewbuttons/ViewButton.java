package com.obrivik.ui.swt.mainpanels.viewbuttons;

import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * The general class for all view buttons.
 * The view buttons are owned by a {@link ViewButtonRow}.
 */
public class ViewButton extends ViewButtonRow.Item
{
	private static final int kSpacing = WidgetFactory.getScaledSize( 8 );
	private static final int kHMargin = WidgetFactory.getScaledSize( 10 );
	private static final int kVMargin = WidgetFactory.getScaledSize( 3 );
	
	/**
	 * State bits of this class, kept above the low bits 1 hovered, 2 clicked, 4 disabled and 8
	 * active so all of them can be combined in one fState.
	 */
	private static final int kMinimized		= 4096;
	private static final int kAnticipateDrop	= 8192;	// Anticipating receiving a drag/drop
	private static final int kOpen			= 16384;
	/**
	 * Set when the window is inactive, so a zero state means the window is active.
	 */
	private static final int kWindowInactive	= 32768;
	
	private Image							fImage;
	private String 							fText;
	private String 							fPanelName;
	private MainPanelFactory.PanelID		fPanelID;
	private int 	 						fPanelViewIndex = -1;
	private boolean 						fDraggable = true;
	private boolean							fResizable = true;
	private boolean							fMovable = true;
	private boolean							fTransparent = false;
	private boolean							fVisible = true;
	private Color							fBGColorActive;
	/**
	 * Only computed in setBackgroundColor(Color), so changing sFlatLook later does not update
	 * colours that are already set.
	 */
	private Color							fBGColorInactive;	// a cached version of fBGColorActive, lighter unless the flat look is used
	private Color							fFGColor;
	
	// Configuration
	public static boolean					sFlatLook = true;
	public static boolean					sRoundLook = false;
	
	public interface DNDListener
	{
		/** Called to determine if dropping is allowed */
		public boolean supportsDrop(ViewButton source);
		
		/** Called after the drop is accepted */
		public void dropped(ViewButton source);
	}
	private DNDListener						fDNDListener;
	
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Create a new view button
	 * @param parent The button row this button will belong to.
	 */
	//---------------------------------------------------------------------------------------------
	public ViewButton( ViewButtonRow parent )
	{
		super( parent );
		
		fPanelID = MainPanelFactory.PanelID.NONE;
		
		setForegroundColor( new Color( parent.getDevice(), 80, 80, 80 ) );
		
		// Setup default colors
		setBackgroundColor( MainPanelFactory.getColorForCategory( MainPanelFactory.PanelCategory.NONE ) );
	}
	
	//---------------------------------------------------------------------------------------------
	/** Set the label shown in the button */
	//---------------------------------------------------------------------------------------------
	public void	setText( String text )
	{
		// Only a change forces a new layout.
		if ( ( fText != null ) && ( fText.equals( text ) ) )
			return;
		
		fText = text;
		invalidateParentLayout();
	}
	
	/** @return The button label text */
	public String		getText()
	{
		if ( fText != null )
			return fText;
		// The panel name is shown when no text has been set, so both can affect layout.
		return fPanelName;
	}
	
	//---------------------------------------------------------------------------------------------
	// Set the name of the panel. It is shown as the label when no text has been set.
	//---------------------------------------------------------------------------------------------
	public void setPanelName( String panelName )
	{ 
		if ( ( fPanelName != null ) && ( fPanelName.equals( panelName ) ) )
			return;

		fPanelName = panelName;
		
		// If we have the actual text set, then the panel name doesn't affect the layout
		if ( fText == null )
			invalidateParentLayout();
	}
	
	/** @see ViewButton#setPanelName(String) */
	public String getPanelName()
	{
		return fPanelName;
	}
	
	//---------------------------------------------------------------------------------------------
	// The category of the panel, derived from the PanelID.
	//---------------------------------------------------------------------------------------------
	public MainPanelFactory.PanelCategory getPanelCategory()
	{
		return MainPanelFactory.getCategoryForID(fPanelID);
	}
	
	public void setPanelID( MainPanelFactory.PanelID panelID )
	{
		if ( fPanelID == panelID )
			return;

		// Each change allocates a new background Color from the category colour and disposes the
		// old one.
		fPanelID = panelID;

		// Update background color based on category
		setBackgroundColor( MainPanelFactory.getColorForCategory( getPanelCategory() ) );
	}
	
	/** @see ViewButton#setPanelID(MainPanelFactory.PanelID) */
	public MainPanelFactory.PanelID getPanelID()
	{
		return fPanelID;
	}

	//---------------------------------------------------------------------------------------------
	// Set/get view index
	//---------------------------------------------------------------------------------------------
	public final void setPanelViewIndex( int index ) 		{ fPanelViewIndex = index; }
	public final int  getPanelViewIndex()							{ return fPanelViewIndex; }

	//---------------------------------------------------------------------------------------------
	/** Set the object that will receive drag'n'drop related events. */
	//---------------------------------------------------------------------------------------------
	public final void setDNDListener( DNDListener listener )		{ fDNDListener = listener; }
	
	//---------------------------------------------------------------------------------------------
	/** Set the image shown in the button; the previous image is disposed */
	//---------------------------------------------------------------------------------------------
	public void		setImage( Image image )
	{
		// The same image is ignored so that the image being shown is not disposed. Otherwise this
		// button owns the image and disposes it.
		if ( fImage == image )
			return;
		
		if ( fImage != null )
			fImage.dispose();
		fImage = image;
		
		invalidateParentLayout();
	}
	
	/** @return The image currently shown in the button, or <code>null</code> if none */
	public Image	getImage()
	{
		return fImage;
	}
	
	//---------------------------------------------------------------------------------------------
	/** Set whether or not this button should be allowed to be drag'n'dropped */
	//---------------------------------------------------------------------------------------------
	public void		setDraggable( boolean newDraggable )		{ fDraggable = newDraggable; }
	/** @see ViewButton#setDraggable(boolean) */
	public boolean	isDraggable()								{ return fDraggable; }

	//---------------------------------------------------------------------------------------------
	/** Called to determine if this button can handle a drop event */
	//---------------------------------------------------------------------------------------------
	public boolean		supportsDrop( ViewButton source )
	{
		// Don't allow dropping on self
		if ( source == this )
			return false;
		
		if ( fDNDListener != null )
			return fDNDListener.supportsDrop( source );
		return false;
	}
	
	//---------------------------------------------------------------------------------------------
	/** Called to notify the button that a drop has occurred */
	//---------------------------------------------------------------------------------------------
	public void	dropped( ViewButton source )
	{
		if ( fDNDListener != null )
			fDNDListener.dropped(source);
	}
	
	//---------------------------------------------------------------------------------------------
	/** Set whether or not the button can be resized */
	//---------------------------------------------------------------------------------------------
	public void		setResizable( boolean resizable )
	{
		if ( fResizable == resizable )
			return;
		
		fResizable = resizable;
		invalidateParentLayout();
	}
	@Override
	public boolean	isResizable()				{ return fResizable; }

	//---------------------------------------------------------------------------------------------
	/** Set whether or not the button can be repositioned */
	//---------------------------------------------------------------------------------------------
	public void		setMovable( boolean movable )
	{
		if ( fMovable == movable )
			return;

		fMovable = movable;
		invalidateParentLayout();
	}
	@Override
	public boolean	isMovable()				{ return fMovable; }

	//---------------------------------------------------------------------------------------------
	/** Set whether or not the button is the "minimized" (doesn't display the "open" color). */
	//---------------------------------------------------------------------------------------------
	public final void setMinimized( boolean minimized )
	{
		if ( minimized )
			setState( fState | kMinimized );
		else
			setState( fState & ~kMinimized );
	}
	
	public final boolean isMinimized()
	{
		return ( fState & kMinimized ) != 0;
	}

	//---------------------------------------------------------------------------------------------
	/** Set whether or not the button has the "open" state */
	//---------------------------------------------------------------------------------------------
	public final void setOpen( boolean open )
	{
		if ( open )
			setState( fState | kOpen );
		else
			setState( fState & ~kOpen );
	}
	
	public final boolean isOpen()
	{
		return ( fState & kOpen ) != 0;
	}

	//---------------------------------------------------------------------------------------------
	/** Set whether to tell the button that a drop is anticipated */
	//---------------------------------------------------------------------------------------------
	@Override
	public final void setAnticipateDrop( boolean open )
	{
		if ( open )
			setState( fState | kAnticipateDrop );
		else
			setState( fState & ~kAnticipateDrop );
	}
	
	/** @see ViewButton#setAnticipateDrop(boolean) */
	public final boolean isAnticipatingDrop()
	{
		return ( fState & kAnticipateDrop ) != 0;
	}
	
	//---------------------------------------------------------------------------------------------
	/** Set whether the button should render as if its window has focus or lost focus. */
	//---------------------------------------------------------------------------------------------
	public final void setWindowActivated( boolean activated )
	{
		// The flag records inactivity, so activating clears it.
		if ( activated )
			setState( fState & ~kWindowInactive );
		else
			setState( fState | kWindowInactive );
	}
	
	//---------------------------------------------------------------------------------------------
	/** Set the color with which to draw the text */
	//---------------------------------------------------------------------------------------------
	public void		setForegroundColor( Color color )
	{
		// Takes ownership like the background: the previous colour is disposed, and passing the
		// same instance is a no-op.
		if ( fFGColor == color )
			return;
		
		if ( fFGColor != null )
			fFGColor.dispose();
		fFGColor = color;
		
		invalidateBoundsInParent();
	}
	
	/** @see ViewButton#setForegroundColor(Color) */
	public Color	getForegroundColor()
	{
		return fFGColor;
	}

	//---------------------------------------------------------------------------------------------
	/** Set the color to fill the button with; <code>null</code> uses the parent's background */
	//---------------------------------------------------------------------------------------------
	public void setBackgroundColor( RGB color )
	{
		// Needs the parent for the device. Without one the call is ignored.
		if ( fParent == null )
			return;
		
		if ( color == null )
			color = fParent.getComposite().getBackground().getRGB();
		
		setBackgroundColor( new Color( fParent.getDevice(), color ) );
	}
	
	//---------------------------------------------------------------------------------------------
	/** Set the color to fill the button with; This method caches an inactive version of the color */
	//---------------------------------------------------------------------------------------------
	public void	setBackgroundColor( Color color )
	{
		// Takes ownership: the colour passed in is disposed when replaced or on dispose(), so a
		// shared colour must not be passed. Passing the current colour again is a no-op and does
		// not dispose it.
		if ( fBGColorActive == color )
			return;
		
		if ( fBGColorActive != null )
			fBGColorActive.dispose();
		if ( fBGColorInactive != null )
			fBGColorInactive.dispose();
		
		fBGColorActive = color;
		
		// Create the inactive version (a copy for the flat look, a lighter version otherwise)
		if ( color != null )
		{
			// Not flat: the inactive colour is two thirds row background and one third button
			// colour. A background of 240 and a button colour of 120 give (480 + 120) / 3 = 200.
			RGB	bg = ((ViewButtonRow)fParent).getBackground().getRGB();
			if ( sFlatLook )
				fBGColorInactive = new Color( fParent.getDevice(), fBGColorActive.getRed(), fBGColorActive.getGreen(), fBGColorActive.getBlue() );
			else
				fBGColorInactive = new Color( fParent.getDevice(),
							WidgetFactory.clamp255( ( bg.red * 2 + fBGColorActive.getRed() ) / 3 ),
							WidgetFactory.clamp255( ( bg.green * 2 + fBGColorActive.getGreen() ) / 3 ),
							WidgetFactory.clamp255( ( bg.blue * 2 + fBGColorActive.getBlue() ) / 3 ) );
		}
		else
			fBGColorInactive = null;
		
		invalidateBoundsInParent();
	}

	//---------------------------------------------------------------------------------------------
	/** Set whether or not the button should render with a tint over the panel background. */
	//---------------------------------------------------------------------------------------------
	public void setTransparent( boolean transparent )
	{
		if ( fTransparent == transparent )
			return;
		
		fTransparent = transparent;
		// Swaps in a newly allocated grey. setForegroundColor disposes the previous one.
		if ( transparent )
			setForegroundColor( new Color( fParent.getDevice(), 60,60,60 ) );
		else
			setForegroundColor( new Color( fParent.getDevice(), 80,80,80 ) );
	}

	//---------------------------------------------------------------------------------------------
	/** Set whether or not the button should be rendered. Changing it schedules a new layout of the row. */
	//---------------------------------------------------------------------------------------------
	public void setVisible( boolean visible )
	{
		if ( fVisible == visible )
			return;
		
		fVisible = visible;
		// Visibility changes which items are laid out, so the row schedules a full item layout
		// rather than invalidating this button alone.
		fParent.scheduleItemLayout();
	}
	
	/** @see ViewButton#setVisible(boolean) */
	@Override
	public boolean isVisible()
	{
		return fVisible;
	}
	
	/** @return The color currently used to fill the background */
	public Color	getBackgroundColor()
	{
		return fBGColorActive;
	}
	
	//---------------------------------------------------------------------------------------------
	/** Overridden to shrink the preferred size so the label only needs room for 3 letters */
	//---------------------------------------------------------------------------------------------
	@Override
	public Point	getMinimumSize( GC gc )
	{
		// Text narrower than "XXX" leaves the preferred size unchanged. For example, a 120 px
		// label with "XXX" at 30 px lets a 160 px button shrink to 70 px.
		Point	p = getPreferredSize( gc );
		
		// Limit the minimum size of the cell if there is a label
		String	text = getText();
		if ( text == null )
			return p;
		
		Point text_size = gc.stringExtent( text );	// Text size

		Point text_size3 = gc.stringExtent( "XXX" );	// 3-letter text size
		
		int delta = text_size.x - text_size3.x;
		if ( delta > 0 )
			p.x -= delta;
		return p;
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Overridden to provide a size for the cell.
	 * @return Item size plus margin space
	 */
	//---------------------------------------------------------------------------------------------
	@Override
	public Point	getPreferredSize( GC gc )
	{
		// Calculate the width needed for the image and the text
		int	w = 0;
		int	h = 0;
		
		if ( fImage != null )
		{
			Rectangle	image_bounds = fImage.getBounds();
			w = image_bounds.width;		// Image width
			h = image_bounds.height;	// Image height;
		}
		
		// Calculate the string size
		String	text = getText();
		if ( text != null )
		{
			Point	string_bounds = gc.stringExtent( text );
			w += string_bounds.x;		// Text width
			h = Math.max( h, string_bounds.y );	// Text height
		}
		
		// Spacing is added only when both image and text are shown. At scale 1, a 16x16 image with
		// a 60x14 label gives a width of 16 + 60 + 8 + 20 = 104 and a height of 16.
		if ( ( fImage != null ) && ( text != null ) )
			w += kSpacing;				// Spacing between icon and text
		
		// Add the margins
		w += kHMargin * 2;
		// if we have a flat design, the height is just the bounds of the text
		if ( !sFlatLook ) {
		       // Vertical margins apply only without the flat look.
		       h += kVMargin * 2;
		}
		return new Point( w, h );
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Given a state, calculates the amount of tint to add to the background color
	 * @return The amount of intensity to change the background color.  If negative, shade it darker; positive to lighter
	 */
	//---------------------------------------------------------------------------------------------
	private int	getBackgroundTintForState( int state )
	{
		// The flat look only ever darkens. Hovered, clicked and active together give -10 - 20 - 25
		// = -55.
		int	tint = 0;
		
		if ( isEnabled() )
		{
			if ( sFlatLook )
			{
				if ( ( state & kHovered ) != 0 )		// hovered
					tint -= 10;
				if ( ( state & kClicked ) != 0 )		// clicked
					tint -= 20;
				if ( ( state & kAnticipateDrop ) != 0 )
				{
					tint -= 20;
				}
				if ( ( ( state & kOpen )!= 0 ) && ( ( state & kMinimized ) == 0 ) )
					tint -= 10;
				if ( ( state & kActive ) != 0 )		// active
					tint -= 25;
			}
			else
			{		
				if ( ( state & kHovered ) != 0 )		// hovered
					tint += 10;
				
				if ( ( state & kClicked ) != 0 )		// clicked
					tint -= 10;
				if ( ( state & kActive ) != 0 )		// active
					tint -= 80;
			}
		}
		// The window is inactive - only draw it subtly (like the title bars of deactivated windows)
		if ( ( fState & kWindowInactive ) != 0 )
			tint /= 3;
		
		return tint;
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * @param gc The gc into which the button will be drawn
	 * @param state The state previously set with setState().
	 */
	//---------------------------------------------------------------------------------------------
	private Color	createBGForState( GC gc, Color foreground, int state )
	{
		return createBGForTint( gc, foreground, getBackgroundTintForState( state ), state );
	}
	
	private Color	createBGForTint( GC gc, Color foreground, int tint, int state )
	{
		// Pick the cached background color for drawing
		Color	bg_color;
		// With the flat look, fBGColorInactive is an exact copy of the active colour. A background
		// colour must have been set before this is called.
		if ( sFlatLook )
			bg_color = fBGColorInactive;
		else
		{
			if ( ( state & ( kOpen | kClicked ) ) != 0 )		// open or clicked
				bg_color = fBGColorActive;
			else
				bg_color = fBGColorInactive;
		}

		// The tint is added to each channel. For example, (200,200,200) with a tint of -55 gives
		// (145,145,145).
		int r = bg_color.getRed();
		int	g = bg_color.getGreen();
		int b = bg_color.getBlue();
		
		Color	brush = new Color( gc.getDevice(), WidgetFactory.clamp255( r + tint ),
										   WidgetFactory.clamp255( g + tint ),
										   WidgetFactory.clamp255( b + tint ) );
		return brush;
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Create a brush for drawing an outline around the button
	 * @param state
	 * @return A new brush that should be disposed of when the caller is finished with it
	 */
	//---------------------------------------------------------------------------------------------
	private Color	createOutlineForState( GC gc, int state )
	{
		// Clicked counts twice. Hovered and open gives -20 + 10 - 50 = -60, while a click gives
		// -20 - 25 - 50 = -95.
		int tint = -20;
		if ( ( state & kHovered ) != 0 )		// hovered
			tint += 10;
		
		if ( ( state & kClicked ) != 0 )		// clicked
			tint -= 25;
		if ( ( state & ( kOpen | kClicked ) ) != 0 )		// open or clicked
			tint -= 50;

		Color	bg_color = fBGColorActive;
		int r = bg_color.getRed();
		int	g = bg_color.getGreen();
		int b = bg_color.getBlue();
		
		Color	brush = new Color( gc.getDevice(), WidgetFactory.clamp255( r + tint ),
										   WidgetFactory.clamp255( g + tint ),
										   WidgetFactory.clamp255( b + tint ) );
		return brush;
	}

	//---------------------------------------------------------------------------------------------
	/** {@inheritDoc} */
	//---------------------------------------------------------------------------------------------
	@Override
	protected void paint( GC gc, Color bg, Color fg, Rectangle clip_bounds, Event paint_event, int state )
	{
		// A copy of the bounds, because the background painters shrink draw_bounds in place. The
		// label and image below must still use the original clip_bounds.
		Rectangle	draw_bounds	= new Rectangle( clip_bounds.x, clip_bounds.y, clip_bounds.width, clip_bounds.height );

		// Fill in the background
		if ( ( fTransparent ) && ( ( fState & kWindowInactive ) == 0 ) )
			paintBGRecessed( gc, bg, fg, draw_bounds, state );
		else if ( sFlatLook )
			paintBGFlat( gc, bg, fg, draw_bounds, state );
		else
			paintBGFancy( gc, bg, fg, draw_bounds, state );

		// Centre of the bounds, but never closer than kHMargin to the left edge. The label is
		// centred on this x.
		int imageX = Math.max( clip_bounds.x + kHMargin, clip_bounds.x + clip_bounds.width / 2 );
		
		String	text = getText();
		if ( text != null )
			text = WidgetFactory.truncateString( gc, text, clip_bounds.width - kHMargin, false );	// Trim the text to fit the clip bounds
		
		// Draw the label
		if ( text != null )
		{
			Font	save_font = gc.getFont();
			if ( ( state & kOpen ) != 0 )
				gc.setFont( WidgetFactory.getActiveTitleFont() );
			else
				gc.setFont( WidgetFactory.getTitleFont() );
			
			Point	text_size = gc.stringExtent( text );	// Text size

			// TODO: Center at clip_bounds center but clip at the button edge
			int	x = imageX - text_size.x / 2;
			// Centred with the height of the font just selected, so a change to the open-state
			// font moves the text with it.
			int y = clip_bounds.y + ( clip_bounds.height - gc.getFontMetrics().getHeight() ) / 2;

			if ( fTransparent )
			{
				// 9 is active (8) plus hovered (1). The transparent look uses these fixed greys
				// and ignores fFGColor.
				if ( ( state & 9 ) != 0 )		// active or hovered
					gc.setForeground( WidgetFactory.getColor( 60,60,60 ) );
				else if ( isOpen() && !isMinimized() )
					gc.setForeground( WidgetFactory.getColor( 80,80,80 ) );
				else
					gc.setForeground( WidgetFactory.getColor( 80,80,80 ) );
			}
			else if ( !isEnabled() )
				gc.setForeground( WidgetFactory.getColor( 140,140,140 ) );
			else if ( fFGColor != null )
				gc.setForeground( fFGColor );
			else if ( fg != null )
				gc.setForeground( fg );
			gc.drawString( text, x, y, true );
			imageX = x - kSpacing - ( fImage != null ? fImage.getBounds().width : 0 );		// Apply spacing
			
			// The GC is shared with the caller, so the font set above must not leak out.
			gc.setFont( save_font );	// Restore the font

		}
		
		if ( fImage != null )
		{
			Rectangle	image_bounds = fImage.getBounds();
			gc.drawImage( fImage, imageX, clip_bounds.y + ( clip_bounds.height - image_bounds.height ) / 2 );
		}
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * A shader for painting buttons
	 * @param gc The GC to paint into
	 * @param bg The background color
	 * @param fg The foreground color
	 * @param draw_bounds The area to paint into.  Not the same as the parameter passed to paint
	 * @param state The button state
	 */
	//---------------------------------------------------------------------------------------------
	private void	paintBGFancy( GC gc, Color bg, Color fg, Rectangle draw_bounds, int state )
	{
		if ( fBGColorActive == null )
			return;
		
		// Fill in the background
		int	outline_size;
		if ( ( state & kOpen ) != 0 )
			outline_size = 1;
		else
			outline_size = 1;
		
		// Computed before the bounds are inset. It is disposed only at the end, because both fill
		// branches read it.
		Color finalShade = createBGForState( gc, bg, state );
		
		// Draw the outline
		Color	outline_brush = createOutlineForState( gc, state );
		gc.setBackground( outline_brush );
		// The outline is the whole area filled in the outline colour. Insetting by outline_size
		// and filling again leaves a 1-pixel ring.
		fillShapeArea( gc, draw_bounds );
		outline_brush.dispose();
		
		draw_bounds.x += outline_size;
		draw_bounds.y += outline_size;
		draw_bounds.width -= 2 * outline_size;
		draw_bounds.height -= 2 * outline_size;
		
		// Patterns need an advanced GC, so a plain GC gets a solid fill instead. The gradient runs
		// from +10 at the top to -5 at the bottom.
		if ( gc.getAdvanced() )
		{
			Color lighterColor = new Color( gc.getDevice(),
			WidgetFactory.clamp255( finalShade.getRed() + 10 ),
							WidgetFactory.clamp255( finalShade.getGreen() + 10 ),
							WidgetFactory.clamp255( finalShade.getBlue() + 10 ) );
			Color	darkerColor = new Color( gc.getDevice(), WidgetFactory.clamp255( finalShade.getRed() - 5 ),
							WidgetFactory.clamp255( finalShade.getGreen() - 5 ),
							WidgetFactory.clamp255( finalShade.getBlue() - 5 ) );
			Pattern	brush = new Pattern( gc.getDevice(), draw_bounds.x, draw_bounds.y, draw_bounds.x, draw_bounds.y + draw_bounds.height, lighterColor, darkerColor );
			gc.setBackgroundPattern( brush );
			fillShapeArea( gc, draw_bounds );
			gc.setBackgroundPattern( null );
			lighterColor.dispose();
			darkerColor.dispose();
			brush.dispose();
		}
		else
		{
			gc.setBackground( finalShade );
			fillShapeArea( gc, draw_bounds );
		}
	
		finalShade.dispose();
	}
	
	private void	paintBGFlat( GC gc, Color bg, Color fg, Rectangle draw_bounds, int state )
	{
		// Compute the background color
		int	tint = getBackgroundTintForState( state );
		// A zero tint paints nothing, so the row background shows through untouched.
		if ( tint == 0 )
			return;
		Color	fill_brush = createBGForTint( gc, bg, tint, state );
		if ( gc.getAdvanced() )
		{
			Color darkerColor = new Color( gc.getDevice(), WidgetFactory.clamp255( fill_brush.getRed() - 5 ),
					WidgetFactory.clamp255( fill_brush.getGreen() - 5 ),
					WidgetFactory.clamp255( fill_brush.getBlue() - 5 ) );
			Color lighterColor = new Color( gc.getDevice(),
					WidgetFactory.clamp255( fill_brush.getRed() + 5 ),
					WidgetFactory.clamp255( fill_brush.getGreen() + 5 ),
					WidgetFactory.clamp255( fill_brush.getBlue() + 5 ) );
			
			// Darker at the top and lighter at the bottom, the reverse of the fancy look.
			Pattern	brush = new Pattern( gc.getDevice(), draw_bounds.x, draw_bounds.y, draw_bounds.x, draw_bounds.y + draw_bounds.height, darkerColor, lighterColor );
			gc.setBackgroundPattern( brush );
			fillShapeArea( gc, draw_bounds );
			gc.setBackgroundPattern( null );
			darkerColor.dispose();
			lighterColor.dispose();
			brush.dispose();
			
			if ( ( state & ( kOpen | kAnticipateDrop ) ) != 0 )
			{
				int	outline_size;
				if ( ( state & kAnticipateDrop ) != 0 )
				{
					// A drop target gets a stronger and wider edge than an open button (alpha 80
					// against 20).
					gc.setAlpha( 80 );
					gc.setLineWidth( 2 );
					outline_size = 1;
				}
				else
				{
					gc.setAlpha( 20 );
					outline_size = 0;
				}
				Color	outline = new Color( gc.getDevice(), 0, 0, 0 );
				gc.setForeground( outline );
				draw_bounds.x += outline_size;
				draw_bounds.y += outline_size;
				draw_bounds.width -= 1 + outline_size;
				draw_bounds.height -= 1 + outline_size;
				if ( sRoundLook )
					gc.drawRoundRectangle( draw_bounds.x, draw_bounds.y, draw_bounds.width, draw_bounds.height, draw_bounds.height, draw_bounds.height );
				else
					gc.drawRectangle( draw_bounds );
				outline.dispose();
				// Alpha is reset to opaque so later drawing with this GC, such as the label, is
				// not translucent.
				gc.setAlpha( 255 );
			}
		}
		else
		{
			gc.setBackground( fill_brush );
			fillShapeArea( gc, draw_bounds );			
		}
		fill_brush.dispose();
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * A shader for painting buttons flush with the background surface (make the color tint on the
	 * background less obvious).
	 * @param gc The GC to paint into
	 * @param bg The background color
	 * @param fg The foreground color
	 * @param draw_bounds The area to paint into.  Not the same as the parameter passed to paint
	 * @param state The button state
	 */
	//---------------------------------------------------------------------------------------------
	private void	paintBGRecessed( GC gc, Color bg, Color fg, Rectangle draw_bounds, int state )
	{
		// Compute the shading value
		int shading = 0;
		if ( ( state & kHovered ) != 0 )		// hovered
			shading += 10;
		if ( ( state & kClicked ) != 0 )		// clicked
		{
			if ( ( state & kOpen ) != 0 )
				shading -= 15;
			else
				shading -= 30;
		}
		if ( ( state & kAnticipateDrop ) != 0 )
			shading -= 30;
		if ( ( ( state & kOpen )!= 0 ) && ( ( state & kMinimized ) == 0 ) )
			shading -= 5;
		if ( ( state & kActive ) != 0 )		// active
			shading -= 25;
		
		// No effect? Then quit
		if ( shading == 0 )
			return;
		
		// If we're lightening the button instead of darkening it, then just paint translucent white
		if ( shading > 0 )
		{
			gc.setBackground( WidgetFactory.getColor( 0xFF, 0xFF, 0xFF ) );
			gc.setAlpha( shading * 4 );
			fillShapeArea( gc, draw_bounds );
			gc.setAlpha( 255 );
		}
		else
		{
			// Vertical translucent gradient over the background
			Color c1 = WidgetFactory.getColor( 0x0, 0x0, 0x0 );
			Color c2 = WidgetFactory.getColor( 0xDC, 0xDC, 0xDC );
			// The more negative the shading, the more opaque the overlay. Active alone (-25) gives
			// 55, while clicked and anticipating a drop together (-60) give 90.
			int alpha = 30 - shading;
			Pattern	pattern = new Pattern( gc.getDevice(), draw_bounds.x, draw_bounds.y, draw_bounds.x, draw_bounds.y + draw_bounds.height, c1, alpha, c2, alpha );
			
			gc.setBackgroundPattern( pattern );
			fillShapeArea( gc, draw_bounds );
			pattern.dispose();
			
			// Paint a gradient inside the border
			c1 = WidgetFactory.getColor( 212 + shading, 212 + shading, 212 + shading );
			c2 = WidgetFactory.getColor( 225 + shading, 225 + shading, 225 + shading );
			pattern = new Pattern( gc.getDevice(), draw_bounds.x, draw_bounds.y + 1, draw_bounds.x, draw_bounds.y + draw_bounds.height - 1, c1, c2 );
			
			gc.setBackgroundPattern( pattern );
			// Inset by 1 pixel on every side, so the first translucent fill stays visible as a
			// border.
			fillShapeArea( gc, new Rectangle( draw_bounds.x + 1, draw_bounds.y + 1, draw_bounds.width - 2, draw_bounds.height - 2 ) );
			gc.setBackgroundPattern( null );
			pattern.dispose();
		}

		// Draw a black border when open or anticipating a drop
		if ( ( state & ( kOpen | kAnticipateDrop ) ) != 0 )
		{
			int	outline_size;
			if ( ( state & kAnticipateDrop ) != 0 )
			{
				gc.setAlpha( 80 );
				gc.setLineWidth( 2 );
				outline_size = 1;
			}
			else
			{
				gc.setAlpha( 20 );
				outline_size = 0;
			}
			
			gc.setForeground( WidgetFactory.getColor( 0,0,0 ) );

			// Create an area that's appropriate to the look (round or flat)
			if ( sRoundLook )
			{
				// A pill with ends as round as the height. When the button is no wider than it is
				// tall, a circle of the width's diameter is centred vertically.
				if ( draw_bounds.width > draw_bounds.height )
				{
					gc.drawRoundRectangle( draw_bounds.x + outline_size, draw_bounds.y + outline_size,
						draw_bounds.width - 1 - outline_size, draw_bounds.height - 1 - outline_size,
						draw_bounds.height, draw_bounds.height );
				}
				else
				{
					gc.drawOval( draw_bounds.x + outline_size, draw_bounds.y + ( draw_bounds.height - draw_bounds.width ) / 2 + outline_size,
								 draw_bounds.width - 1 - outline_size, draw_bounds.width - 1 - outline_size );
				}
			}
			else
			{
				// Draw just two lines - on left and right
				gc.drawLine( draw_bounds.x + outline_size, draw_bounds.y + outline_size, draw_bounds.x + outline_size, draw_bounds.y + draw_bounds.height );
				gc.drawLine( draw_bounds.x + draw_bounds.width - 1, draw_bounds.y + outline_size, draw_bounds.x + draw_bounds.width - 1, draw_bounds.y + draw_bounds.height );
			}
			gc.setAlpha( 255 );
		}
	}

	//---------------------------------------------------------------------------------------------
	/** Fills the bounds in one of two shapes ("round" has rounded ends like "Pill" style and "flat" has a rectangle) */
	//---------------------------------------------------------------------------------------------
	private void fillShapeArea(GC gc, Rectangle draw_bounds) {
	       // Fill the background according to the look (round or flat)
		if ( sRoundLook )
		{
			if ( draw_bounds.width > draw_bounds.height )
			{
				// A corner diameter equal to the height makes the ends fully semicircular.
				gc.fillRoundRectangle( draw_bounds.x, draw_bounds.y, draw_bounds.width, draw_bounds.height, draw_bounds.height, draw_bounds.height );
			}
			else
			{
				gc.fillOval( draw_bounds.x, draw_bounds.y + ( draw_bounds.height - draw_bounds.width ) / 2, draw_bounds.width, draw_bounds.width );
			}
		}
		else
			gc.fillRectangle( draw_bounds.x, draw_bounds.y, draw_bounds.width, draw_bounds.height );
	}
	
	//---------------------------------------------------------------------------------------------
	/** {@inheritDoc} */
	//---------------------------------------------------------------------------------------------
	@Override
	public void	mouseDown()
	{
		// Disabled buttons never take the clicked state.
		if ( isEnabled() )
			setState( fState | kClicked );		// clicked
	}

	//---------------------------------------------------------------------------------------------
	/** Creates a 32 bit ImageData by filling the area with the given color and alpha. */
	//---------------------------------------------------------------------------------------------
	private ImageData getImageData( int width, int height, int bg_pixel, byte bg_alpha )
	{
		// The direct palette puts pixels in 0xRRGGBB form. One row buffer is reused for every row.
		ImageData	bg_data = new ImageData( width, height, 32, new PaletteData( 0xFF0000, 0xFF00, 0xFF ) );
		int[]		bg_pixels = new int[bg_data.width];
		byte[]		bg_alphas = new byte[bg_data.width];
		for( int x = 0; x < bg_data.width; ++x )
		{
			bg_pixels[x] = bg_pixel;
			bg_alphas[x] = bg_alpha;
		}
		for( int y = 0; y < bg_data.height; ++y)
		{
			bg_data.setPixels( 0, y, bg_data.width, bg_pixels, 0 );
			bg_data.setAlphas( 0, y, bg_data.width, bg_alphas, 0 );
		}
		return bg_data;
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Renders the button into a new image whose alpha is taken from the button shape.
	 * @return The drag image, or <code>null</code> if the button has no size
	 */
	//---------------------------------------------------------------------------------------------
	public Image getDragImage()
	{
		// Returns null when there is nothing to render. Otherwise the caller owns the returned
		// Image and must dispose it.
		if ( ( fParent == null ) || ( fBounds == null ) || ( fBounds.width == 0 ) || ( fBounds.height == 0 ) )
			return null;
		
		Rectangle	ibounds = new Rectangle( 0,0,fBounds.width,fBounds.height );
		
		// Create a black, opaque image and fill the button shape in white; it becomes the alpha mask
		ImageData	data = getImageData( ibounds.width, ibounds.height, 0x00000000, (byte)0xFF );
		
		Image		image = new Image( fParent.getDevice(), data );
		GC			gc = new GC( image );
		gc.setAdvanced( true );
		gc.setAntialias( SWT.ON );
		gc.setAlpha( 255 );
		gc.setBackground( fParent.getDevice().getSystemColor( SWT.COLOR_WHITE ) );
		if ( sRoundLook ) {
			int cornerDia = ibounds.height;
			gc.fillRoundRectangle( ibounds.x, ibounds.y, ibounds.width, ibounds.height, cornerDia, cornerDia );
		}
		else
			gc.fillRectangle( ibounds.x, ibounds.y, ibounds.width, ibounds.height );
		
		// Flat buttons are drawn as clicked and others as open, so the dragged copy looks pressed.
		// This same state picks the fill colour and is passed to paint() below.
		int	state = sFlatLook ? kClicked : kOpen;	// Make it look like the button is clicked or open
		Color bg_color = createBGForState( gc, fBGColorInactive, state );
		// Packs the colour, darkened by 30 per channel, as 0xRRGGBB to match the palette masks of
		// getImageData. For example, a fill of (200,180,160) becomes (170,150,130), which is
		// 0xAA9682.
		int bg_pixel = ( WidgetFactory.clamp255( bg_color.getRed() - 30 ) << 16 ) |
					   ( WidgetFactory.clamp255( bg_color.getGreen() - 30 ) << 8 ) |
					   ( WidgetFactory.clamp255( bg_color.getBlue() - 30 ) );
		bg_color.dispose();
		gc.dispose();

		// Keep the filled shape as the alpha mask
		ImageData	bg_data = image.getImageData();

		// Now create an image filled with the background pixel
		ImageData image_data = getImageData( ibounds.width, ibounds.height, bg_pixel, (byte)0xFF );
		image.dispose();
		image = new Image( fParent.getDevice(), image_data );		
		
		// Render the button into the color, with no alpha
		gc = new GC( image );
		gc.setAdvanced( true );
		gc.setAntialias( SWT.ON );
		gc.setAlpha( 255 );
		if ( sFlatLook )
			gc.setFont( WidgetFactory.getActiveTitleFont() );
		// Paints with the same bounds the image was built with, so the label and fills land where
		// the mask shape is.
		paint( gc, fBGColorInactive, fFGColor, ibounds, null, state );
		gc.dispose();
		image_data = image.getImageData();

		// Create a copy of the rendered image to receive the alpha
		ImageData alpha_data = (ImageData)image_data.clone();
		
		// Take the alpha from the red channel of the mask
		int[]	pixels = new int[alpha_data.width];
		byte[]	alphas = new byte[alpha_data.width];
		for( int y = 0; y < alpha_data.height; ++y )
		{
			image_data.getPixels( 0, y, alpha_data.width, pixels, 0 );
			alpha_data.setPixels( 0, y, alpha_data.width, pixels, 0 );
			// The mask is white on black, so every channel of a mask pixel holds the same value.
			// Its low byte becomes the alpha: 255 inside the shape, 0 outside, and in between at
			// antialiased edges.
			bg_data.getPixels( 0, y, alpha_data.width, pixels, 0 );
			for(int x = 0; x < alpha_data.width; ++x )
				alphas[x] = (byte)( pixels[x] & 255 );
			alpha_data.setAlphas( 0, y, alpha_data.width, alphas, 0 );
		}
		image.dispose();
		
		image = new Image( fParent.getDevice(), alpha_data );
		
		// Each intermediate Image and GC has been disposed by now, so only this one is still
		// allocated.
		return image;
	}
	
	//---------------------------------------------------------------------------------------------
	/** Disposes any colors and images allocated by this item */
	//---------------------------------------------------------------------------------------------
	@Override
	public void dispose()
	{
		setImage( null );
		setForegroundColor( null );
		// The cast selects the Color overload, because a bare null would be ambiguous between
		// Color and RGB. These null setters dispose the owned image and colours.
		setBackgroundColor( (Color)null );
		
		// Owned resources are released before the base item is disposed.
		super.dispose();
	}

	//---------------------------------------------------------------------------------------------
	// Item override for debugging state
	//---------------------------------------------------------------------------------------------
	@Override
	protected String stringForState( int state )
	{
		// Flags are listed alphabetically and joined by ", ". State 9 gives "kActive, kHovered".
		StringBuilder	sb = new StringBuilder();
		append( state, kActive,				sb, "kActive" );
		append( state, kAnticipateDrop,		sb, "kAnticipateDrop" );
		append( state, kClicked,			sb, "kClicked" );
		append( state, kDisabled,			sb, "kDisabled" );
		append( state, kHovered,			sb, "kHovered" );
		append( state, kMinimized,			sb, "kMinimized" );
		append( state, kOpen,				sb, "kOpen" );
		append( state, kWindowInactive,		sb, "kWindowInactive" );
		return sb.toString();
	}
	
	// Appends a string if x contains flag
	static void append( int x, int flag, StringBuilder sb, String s )
	{
		if ( ( x & flag ) == 0 )
			return;
		
		if ( sb.length() > 0 )
			sb.append( ", " );
		sb.append( s );
	}

}
