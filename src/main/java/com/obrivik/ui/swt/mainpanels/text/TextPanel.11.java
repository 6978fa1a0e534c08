package com.obrivik.ui.swt.mainpanels.text;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.SceneHeadingTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.ui.swt.pagedtext.CaretEvent;
import com.obrivik.ui.swt.pagedtext.CaretListener;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.WidgetFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Display;

/**
 * This component displays the script text or the plot list, based on the
 * {@link com.obrivik.ui.swt.pagedtext.PagedText} widget.
 */
public class TextPanel
		extends MainPanelWithFullscreenSupport
		implements ScriptElementSelectionListener, PlotSelectionListener, DocumentTextScope.Listener, ShellProvider
{
	private static final Logger sLogger = Logger.getLogger( TextPanel.class );

	private final ScriptDocument fDocument;
	private TextGenerator fCurrentGenerator;
	private boolean fShowActiveElementFrame = true;
	private boolean fLabelActiveElementFrame = true;
	boolean fShowSceneHeadingIndication = true;
	private final ExposeTextGenerator fExposeGenerator;

	class PagedTextDecorations extends KeyboardFocusIndicator implements CaretListener
	{
		// the text generator of the script that is being drawn
		private final TextGenerator fTextGenerator;
		private final PagedText fPagedText;
		
		// the inset area where the active element is outlined
		// is stored here so that the area can be invalidated when the active element is changed
		// null if no inset area has been drawn
		private Rectangle fOverlayBounds;
		
		// the scene heading inset area
		// is stored here so that the area can be invalidated when something changes
		// null if no inset area has been drawn
		private Rectangle fSceneHeadingBounds;

		// colors stored locally so that they only have to be allocated once per TextPanel
		// and do not have to be disposed explicitly
		private Color fBlack;
		private Color fWhite;
		private RGB fActiveColor;
		private RGB fActiveObjectColor;
		private int fActiveObjectOffset;

		// prevents the caret update from being posted again while one is still pending
		private boolean fCaretUpdateScheduled = false;
		
		// used for determining the font size in the active element overview
		private final int fDeviceDPI;
		
		// this animation is scheduled for each new element
		private List<NewElementHighlightAnimation> fNewElementAnimations;
	
		public PagedTextDecorations( TextGenerator textGenerator, PagedText pagedText )
		{
			fTextGenerator = textGenerator;
			fPagedText = pagedText;
			
			Display display = pagedText.getDisplay();
			fActiveColor = Colors.getActiveColor();
			fOverlayBounds = null;
			fSceneHeadingBounds = null;
			fBlack = WidgetFactory.getColor( SWT.COLOR_BLACK );
			fWhite = WidgetFactory.getColor( SWT.COLOR_WHITE );
			fDeviceDPI = display.getDPI().y;
			fNewElementAnimations = new ArrayList<NewElementHighlightAnimation>();

			// The decorations register themselves with the widget, so painting and caret updates
			// begin as soon as they are constructed.
			pagedText.addPaintListener( this );
			pagedText.addCaretListener( this );
		}
	
		/**
		 * Paints the decorations in the PagedText.
		 * In particular paints the active element indication on the ScriptDocument itself
		 * and draws a message if no element step/scene is found.
		 */
		@Override
		public void paintControl( PaintEvent event )
		{
			PagedText widget = (PagedText)event.widget;
			if ( !widget.hasContent() )
			{   // the document is being loaded at the moment.  Display appropriate message.
				paintAssemblingTextMessage( event );
			}

			boolean advanced = event.gc.getAdvanced();
			event.gc.setAdvanced( true );
			// setAdvanced( true ) can leave advanced mode off when the platform does not support
			// it, so the mode is read back instead of assuming it. The caller's setting is saved
			// first and restored after all decorations are drawn.
			if ( event.gc.getAdvanced() )
			{	// if not display advanced is supported, don't draw the shadow
				paintShadow( event );
			}

			// With an empty generator only the no-element message is drawn, and only once the text
			// is assembled. Otherwise the frames and highlights are drawn.
			if ( fCurrentGenerator != null && fCurrentGenerator.countParts() == 0 )
			{   // if the active view has no parts, draw the message that no plot elements or scenes have been found
				if( widget.hasContent() )
				{	// only show the message when the text is assembled.
					paintNoElementMessage( event );
				}
			}
			else
			{	// draw the backdrop rectangle and its label
				paintActiveElementFrame( event );
				paintSceneHeadingIndication( event );
				paintActiveObject( event );
			}
			event.gc.setAdvanced( advanced );
			// The decorations leave a reduced alpha on the GC, so it is reset before the focus
			// indicator of the superclass is drawn.
			event.gc.setAlpha( 0xff );

			// The keyboard focus indicator is not drawn in fullscreen mode.
			if ( !isFullscreen() )
			{
				super.paintControl( event );
			}
		}

		private void paintShadow( PaintEvent event )
		{
			Rectangle clientArea = ((PagedText)event.widget).getClientArea();
			event.gc.setForeground( fBlack );

			// Over the six top lines the alpha goes 32, 16, 8, 4, 2, 1, so the shadow fades out
			// before it would reach 0.
			int alpha = 32;
			for( int y = 0 ; y < 6 ; y++ )
			{	// the alpha halves with every line
				event.gc.setAlpha( alpha );
				event.gc.drawLine( clientArea.x, clientArea.y + y, clientArea.x + clientArea.width, clientArea.y + y );
				alpha = alpha / 2; 
			}
		}
	
		/**
		 * Draws the active element.
		 */
		private void paintActiveElementFrame( PaintEvent event )
		{
			int caretOffset = fPagedText.getCaretOffset();
			ElementTextPart activePart = fTextGenerator.getTextPartAtOffset( caretOffset );
			if ( activePart == null )
			{   // nothing special has to be done for the document title
				return;
			}

			boolean activeDrawn = false;
			for( NewElementHighlightAnimation animation : fNewElementAnimations )
			{
				if ( animation.fElement == activePart.fElement )
				{	// don't draw the border double
					activeDrawn = true;
				}
				
				// position of the frame
				int position = fTextGenerator.findPart( animation.fElement );
				ElementTextPart part = fTextGenerator.getPart( position );
				Rectangle overlayRect = getElementOverlayBounds( part );
				if( overlayRect == null )
				{	// no bound, we can ignore this part (might have been deleted since painting started)
					continue;
				}

				int textPropertyID = part.getTextPropertyID();
				// An animated frame gets a label only when the caret is inside its part, so only
				// one animated frame at a time is labelled.
				boolean labelAllowed = part.containsDocumentOffset( caretOffset );
				paintActiveElementFrame( event.gc, animation.fEffectiveColor, overlayRect, part, textPropertyID, labelAllowed );
			}

			// The plain active frame is only drawn when no new element animation already framed
			// the active element. Only this path records fOverlayBounds.
			if ( !activeDrawn && fShowActiveElementFrame)
			{     // get the coordinates of the frame
                  Rectangle overlayRect = getElementOverlayBounds( activePart );
                  setOverlayBounds( overlayRect );
                  
                  if( overlayRect != null )
                  {
                        // we show the frame with a label                       
                        int activePartTextPropertyID = activePart.getTextPropertyID();
                        paintActiveElementFrame( event.gc, fActiveColor, fOverlayBounds, activePart, activePartTextPropertyID, true );
                  }
			}
		}

		private void paintActiveElementFrame( GC gc, RGB rgb, Rectangle overlayRect, ElementTextPart part, int textPropertyID, boolean labelAllowed )
		{
			// The colour and pattern are created for each frame and disposed right after filling.
			// Both fade horizontally from alpha 0x20 at the frame's left edge to 0 at its right
			// edge.
			Color lightActive = new Color( gc.getDevice(), rgb );
			Pattern pattern = new Pattern ( gc.getDevice(), overlayRect.x, overlayRect.y, overlayRect.x + overlayRect.width, overlayRect.y, lightActive, 0x20, lightActive, 0x00 );

			gc.setBackgroundPattern( pattern );
			gc.fillRectangle( overlayRect );
			gc.setBackgroundPattern( null );
			lightActive.dispose();
			pattern.dispose();

			if ( labelAllowed && fLabelActiveElementFrame )
			{   // write the description
				String label;
				ScriptElement element = part.fElement;
				if ( element instanceof ScriptDocument )
				{   // determine the appropriate label for the document title page and pre-text
					switch( textPropertyID )
					{
						case 127:
						case 210:
						case 211:
						case 212:
							label = fI18n.format( Messages.TEXTS_TITLE_PAGE );
							break;
	
						case 281:
						case 282:
						case 283:
							label = fI18n.format( Messages.TEXTS_PRE_TEXT );
							break;
	
						default:
							label = "";
							break;
					}
				}
				else
				{   // plot elements and scenes
					// Numbered views label the frame with the element type, others with its
					// enumeration label.
					if ( fCurrentGenerator.hasNumbering() )
					{
						label = element.getTypeLabel();
					}
					else
					{
						label = element.getEnumerationLabel();
					}
				}
				
				// An empty label means no label at all, including text property IDs outside the
				// groups listed above.
				if ( label.length() == 0 )
				{   // for a scene without a type specification, no description is drawn
					return;
				}

				// the position of the description
				// since the text start slightly to the right of the text range, roughly the start of the text which is invisible is used
				// to determine whether some text is beneath the description
				int labelBoundPosition;
				int offset = part.getOffset();
				// For parts other than the first, the character after the part offset is measured.
				// Its position is then capped so the label stays left of the overlap region at the
				// frame's right edge.
				if ( part.isFirst() )
				{
					labelBoundPosition = offset;
				}
				else
				{
					labelBoundPosition = offset + 1;
				}
				labelBoundPosition = Math.min( fPagedText.getTextBounds( labelBoundPosition, labelBoundPosition ).x, overlayRect.x + overlayRect.width - getOverlayboundsTextOverlap() );

				// max width to be used
				int maxLabelWidth = labelBoundPosition - ( overlayRect.x + (int)( 2.0 * fPagedText.getScaleX() ) ) - (int)( 2.0 * fPagedText.getScaleX() );

				// determine the font to be used
				double fontPt = Math.max( 6.0, Math.min( 12.0 * fPagedText.getScaleY() * 72.0 / fDeviceDPI, 1.5 * maxLabelWidth / label.length() ) );
				FontData boldFont = WidgetFactory.getSystemBoldFont().getFontData()[ 0 ];
				// (int)( fontPt - 0.5 ) takes the whole number of points below fontPt - 0.5, so
				// 9.0 becomes 8 and 9.6 becomes 9.
				FontData font = new FontData( boldFont.getName(), (int)( fontPt - 0.5 ), SWT.NORMAL );
				Font labelFont = new Font( gc.getDevice(), font );
				gc.setFont( labelFont );

				Point labelSize = gc.stringExtent( label );
				if ( labelSize.x > maxLabelWidth )
				{	// if the desired label doesn't fit into the available space, dont't draw it
					labelFont.dispose();
					return;
				}

				// paint the border description with a drop shadow
				int labelPositionX = labelBoundPosition - (int)( 2.0 * fPagedText.getScaleX() ) - labelSize.x;
				// drawPositionY is the frame's top edge unless the label is taller than the frame.
				// In that case the label is centred and reaches above the frame.
				final int labelPositionY = overlayRect.y + ( overlayRect.height - labelSize.y ) / 2;
				final int drawPositionY = Math.min( overlayRect.y, labelPositionY );
				gc.setAlpha( 0x78 );
				gc.setForeground( fWhite );
				// A white copy is drawn one pixel to the right, then the label in half the frame
				// colour one pixel higher, which gives the drop shadow.
				gc.drawString( label, labelPositionX + 1, drawPositionY, true );
				gc.setAlpha( 0x82 );
				Color activeLight = new Color( gc.getDevice(), rgb.red / 2, rgb.green / 2, rgb.blue / 2 );
				gc.setForeground( activeLight );
				gc.drawString( label, labelPositionX, drawPositionY - 1, true );
				activeLight.dispose();
				labelFont.dispose();
			}
		}

		/**
		 * Draws the scene heading indication
		 * @param event the paint event
		 */
		private void paintSceneHeadingIndication( PaintEvent event )
		{
			if ( !fShowSceneHeadingIndication )
			{
				return;
			}
		
			if ( ( fTextGenerator instanceof SceneHeadingTextGenerator )
					&& ( (SceneHeadingTextGenerator)fTextGenerator ).getShowSceneHeadings() )
			{	// Displays a scene selection indication
				int caretOffset = fPagedText.getCaretOffset();
				ElementTextPart activePart = fTextGenerator.getTextPartAtOffset( caretOffset );
				if ( activePart == null )
				{	// TO DO: only text exist, so no element has ever been selected.  Draw hint to the user to select one.
					return;
				}

				// Only while the caret is in front of the part's text, within the heading, is the
				// heading indication drawn.
				if ( activePart instanceof SceneHeadingTextPart && ( caretOffset < activePart.getTextOffset() ) )
				{
					Rectangle overlayRect = getElementSceneHeadingBounds( activePart, caretOffset );
					setSceneHeadingBounds( overlayRect );
					if ( overlayRect != null )
					{
						paintSceneHeadingIndication( event.gc, overlayRect );
					}
				}
			}
		}
		
		private void paintSceneHeadingIndication( GC gc, Rectangle overlayRect )
		{
			CharacterStyle sceneSettings = fTextGenerator.getTextSettings().getCharacterStyle( ScriptTextSettings.kPrimaryHeadingSpec.name );
			// flag bit 1 of the paragraph style marks the heading as upper case
			boolean uppercase = ( (fTextGenerator.getTextSettings().getParagraphStyle( ScriptTextSettings.kPrimaryHeadingSpec.name ) ).getFlags() & 1 ) != 0
									|| CapsStyle.ALL_CAPS.equals( sceneSettings.getCapsStyle() );
			// The heading indication uses 12 pt scaled to the zoom, never below 2 pt.
			double fontPt = Math.max( 2.0, 12.0 * fPagedText.getScaleY() * 72.0 / fDeviceDPI );
			FontData fontData = new FontData( sceneSettings.getFont().getName(), (int)( fontPt - 0.5 ), SWT.NORMAL );
			Font labelFont = new Font( gc.getDevice(), fontData );
			
			gc.setFont( labelFont );
			gc.setAlpha( 100 );
			gc.setForeground( fBlack );
			
			SceneHeadingLayout location = fTextGenerator.getTextSettings().getSceneHeadingLayout();
			switch( location )
			{
				case GERMAN:
					paintSceneHeadingIndicationGerman( gc, overlayRect, uppercase );
					break;

				default:
					paintSceneHeadingIndicationInternational( gc, overlayRect, uppercase );
					break;
			}
			
			labelFont.dispose();
		}

		private void paintSceneHeadingIndicationGerman( GC gc, Rectangle overlayRect, boolean uppercase )
		{
			String location = fDocument.getLocationString();
			String daytime = fDocument.getInsideOutsideName( 0 ) + "/" + fDocument.getTimeOfDayBuiltInName( 1 );

			if ( uppercase )
			{	// convert to upper case
				location = location.toUpperCase();
				daytime = daytime.toUpperCase();
			}
				
			// draw location on the left
			gc.drawString( location, overlayRect.x, overlayRect.y, true );
				
			// draw daytime on the right
			Point stringSize = gc.stringExtent( daytime );
			gc.drawString( daytime, overlayRect.x + overlayRect.width - stringSize.x, overlayRect.y - 1, true );
		}

		private void paintSceneHeadingIndicationInternational( GC gc, Rectangle overlayRect, boolean uppercase )
		{
			String linePart1 = fDocument.getInsideOutsideName( 0 ) + ". " + fDocument.getLocationString() + " - " + fDocument.getTimeOfDayBuiltInName( 1 );
			if ( uppercase )
			{	// convert to upper case
				linePart1 = linePart1.toUpperCase();
			}
				
			// draw location on the left
			gc.drawString( linePart1, overlayRect.x, overlayRect.y - 1 , true );
		}

		private void paintActiveObject( PaintEvent event )
		{
			if ( ( !fAnnotationGroup.getVisible() && !fFootnoteGroup.getVisible() )
					|| fActiveObjectColor == null )
			{	// don't paint the highlight in the viewer if the note is not opened
				return;
			}
	
			// Valid offsets are 0 to getCharCount() - 1. Anything else, including -1 or an empty
			// document, paints no halo.
			if ( fActiveObjectOffset < 0 || fPagedText.getCharCount() <= fActiveObjectOffset )
			{	// For some reason, the drawing can be called with a null (zero length) document data.
				return;
			}
			
			Rectangle characterBounds;
			try
			{	// The text can have been deleted before the bounds are fetched,
				// hence we try/catch here
				characterBounds = fPagedText.getTextBounds( fActiveObjectOffset, fActiveObjectOffset );
			}
			catch( Exception e )
			{
				sLogger.debug( "Exception while trying to paint object highlight. Offset " + fActiveObjectOffset + ", char count: " + fPagedText.getCharCount() + ".", e );
				return;
			}
			
			boolean advanced = event.gc.getAdvanced();
			int antialias = event.gc.getAntialias();
			if ( !advanced )
			{	// enable advanced rendering
				event.gc.setAdvanced( true );
			}
			if ( event.gc.getAdvanced() )
			{   // if not advanced rendering is supported, don't draw an anti-aliased halo
				event.gc.setAntialias( SWT.ON );
			}

			int centerX = characterBounds.x + characterBounds.width / 2;
			int centerY = characterBounds.y + characterBounds.height / 2;
			int size = Math.max( characterBounds.width, characterBounds.height );
			// The halo is five thirds of the larger side of the character box. Example: a 12 pixel
			// character gives 12 + 8 = 20, so the rings grow from 20 to 31 pixels.
			int haloSize = size + size * 2 / 3;
			characterBounds.x = centerX - haloSize / 2;
			characterBounds.y = centerY - haloSize / 2;
			characterBounds.width = haloSize;
			characterBounds.height = haloSize;
			Color color = new Color( event.gc.getDevice(), fActiveObjectColor );
			event.gc.setForeground( color );
			// The halo is drawn as rings, each one pixel wider and fainter than the last. Alpha
			// runs 180, 120, 80, 53, 35, 23, 15, 10, 6, 4, 2, 1, which is twelve rings, and stops
			// when integer division reaches 0.
			for ( int alpha = 0xb4 ; alpha > 0 ; alpha = alpha * 2 / 3, haloSize += 1 )
			{
		 		event.gc.setAlpha( alpha );
				event.gc.drawOval( centerX - haloSize / 2, centerY - haloSize / 2, haloSize, haloSize );
			}
			color.dispose();

			event.gc.setAntialias( antialias );
			event.gc.setAdvanced( advanced );
		}

		void setActiveObjectInfo( int offset, RGB color )
		{
			// The offset and colour are compared with null taken into account. An unchanged value
			// does not trigger a redraw.
			if ( offset == fActiveObjectOffset
					&& ( fActiveObjectColor != null && fActiveObjectColor.equals( color )
							|| fActiveObjectColor == null && color == null ) )
			{	// nothing changed.
				return;
			}
	
			fActiveObjectOffset = offset;
			fActiveObjectColor = color;
			if ( fCurrentGenerator != null && fCurrentGenerator.getControl() != null && !fCurrentGenerator.getControl().isDisposed() )
			{
				fCurrentGenerator.getControl().redraw();
			}
		}

		/**
		 * Sets the indication rectangle for the highlighted part.
		 * If the rectangle parameter differs from the current rectangle,
		 * the old indication area is repainted. In other words; this function turns the border on or off.
		 * @param bounds the outline of the new area to highlight. If null, no area will be highlighted.
		 */
		private void setOverlayBounds( Rectangle bounds )
		{
			if ( fOverlayBounds != null && fOverlayBounds.equals( bounds ) || fOverlayBounds == null && bounds == null )
			{   // no change
				return;
			}
	
			if ( fOverlayBounds != null )
			{   // hide the old border
				// One pixel is added to width and height so the right and bottom border pixels of
				// the old frame are repainted too.
				fPagedText.redraw( fOverlayBounds.x, fOverlayBounds.y, fOverlayBounds.width + 1, fOverlayBounds.height + 1, false );
			}
			
			fOverlayBounds = bounds;
			if ( fOverlayBounds != null )
			{   // paint the new border
				fPagedText.redraw( fOverlayBounds.x, fOverlayBounds.y, fOverlayBounds.width + 1, fOverlayBounds.height + 1, false );
			}
		}

		private void setSceneHeadingBounds( Rectangle bounds )
		{
			if ( fSceneHeadingBounds != null && fSceneHeadingBounds.equals( bounds ) || fSceneHeadingBounds == null && bounds == null )
			{   // no change
				return;
			}

			if ( fSceneHeadingBounds != null )
			{   // repaint the old scene heading area with its border insets
				// The region is grown by 5 pixels on each side, plus one, so the border drawn
				// around the heading area is repainted as well.
				fPagedText.redraw( fSceneHeadingBounds.x - 5, fSceneHeadingBounds.y - 5, fSceneHeadingBounds.width + 11, fSceneHeadingBounds.height + 11, false );
			}

			fSceneHeadingBounds = bounds;
			if ( fSceneHeadingBounds != null )
			{   // paint the scene heading with its border insets
				fPagedText.redraw( fSceneHeadingBounds.x - 5, fSceneHeadingBounds.y - 5, fSceneHeadingBounds.width + 11, fSceneHeadingBounds.height + 11, false );
			}
		}

		/**
		 * Draws the "please wait" message
		 */
		private void paintAssemblingTextMessage( PaintEvent event )
		{
			Rectangle clientArea = ( (PagedText)event.widget ).getClientArea();
			TextLayout layout = new TextLayout( event.gc.getDevice() );
			layout.setText( fI18n.format( Messages.TEXTS_TEXT_IS_GENERATED ) );
			// Text wider than half the client area is wrapped at half its width. The layout is
			// then centred in the client area.
			if ( layout.getLineBounds( 0 ).width > clientArea.width / 2 )
			{	// break the text if needed
				layout.setWidth( clientArea.width / 2 );
			}
			Rectangle bounds = layout.getBounds();
			layout.draw( event.gc, clientArea.x + ( clientArea.width - bounds.width ) / 2, clientArea.y + ( clientArea.height - bounds.height ) / 2 );
			layout.dispose();
		}

		/**
		 * Draws the message if no scenes or plot steps have been found.
		 */
		private void paintNoElementMessage( PaintEvent event )
		{
			Rectangle clientArea = ( (PagedText)event.widget ).getClientArea();
			TextLayout layout = new TextLayout( event.gc.getDevice() );

			// The plot view is recognised by comparing the current generator with the expose
			// generator by identity.
			if( fCurrentGenerator == fExposeGenerator )
			{	// in plot mode.
				boolean noSteps = new ElementManager( fDocument ).getAllSteps().size() == 0;
				
				if ( noSteps )
				{   // no plot steps found.  Draw text to aid the user.
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_STEP ) );
				}
				else if ( fDocument != fExposeGenerator.getPlot() )
				{   // steps exist somewhere but not in the document currently viewed
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_STEP_IN_PLOT ) );
				}
				else
				{   // steps found, but not visible
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_STEP_VISIBLE ) );
				}
			}
			else
			{	// in Manuscript/Shooting Script mode
				boolean noScenes = new ElementManager( fDocument ).getAllScenes().size() == 0;
				if ( noScenes )
				{   // no scenes found.  Draw text to aid the user.
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_SCENE ) );
				}
				else if ( fDocument != fCurrentGenerator.getPlot() )
				{   // scenes exist somewhere but not in the document currently viewed
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_SCENE_IN_PLOT ) );
				}
				else
				{   // scenes found, but not visible
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_SCENE_VISIBLE ) );
				}
			}
			if ( layout.getLineBounds( 0 ).width > clientArea.width / 2 )
			{	// break the text if needed
				layout.setWidth( clientArea.width / 2 );
			}
			Rectangle bounds = layout.getBounds();
			
			event.gc.setAlpha( 0xff );
			event.gc.setBackground( WidgetFactory.getColor( 0xff, 0xff, 0xe6 ) );
			// The rounded box extends 20 pixels beyond the centred text on every side and uses 20
			// as its corner arc size.
			int MARGIN = 20;
			event.gc.fillRoundRectangle( clientArea.x + ( clientArea.width - bounds.width ) / 2 - MARGIN, clientArea.y + ( clientArea.height - bounds.height ) / 2 - MARGIN, bounds.width + 2 * MARGIN, bounds.height + 2 * MARGIN, MARGIN, MARGIN );
			event.gc.setForeground( WidgetFactory.getColor( 0xf5, 0xf5, 0xde ) );
			event.gc.drawRoundRectangle( clientArea.x + ( clientArea.width - bounds.width ) / 2 - MARGIN, clientArea.y + ( clientArea.height - bounds.height ) / 2 - MARGIN, bounds.width + 2 * MARGIN, bounds.height + 2 * MARGIN, MARGIN, MARGIN );
			event.gc.setForeground( WidgetFactory.getColor( 0x78, 0x78, 0x6e ) );
			layout.draw( event.gc, clientArea.x + ( clientArea.width - bounds.width ) / 2, clientArea.y + ( clientArea.height - bounds.height ) / 2 );
			layout.dispose();
		}

		/**
		 * @see com.obrivik.ui.swt.pagedtext.CaretListener#caretMoved(com.obrivik.ui.swt.pagedtext.CaretEvent)
		 */
		@Override
		public void caretMoved( CaretEvent event )
		{
			if ( fCaretUpdateScheduled )
			{   // prevent duplication
				return;
			}

			// The flag is set before posting and cleared inside the runnable before the update
			// runs. Caret moves that arrive while the update is pending are merged into one, and a
			// move during the update schedules a new one.
			fCaretUpdateScheduled = true;

			// the update is postponed via an asyncExec()
			getDisplay().asyncExec(
				new Runnable()
				{
					@Override
					public void run()
					{
						fCaretUpdateScheduled = false;
						// The widget can be disposed between posting and running, and the update
						// reads from it.
						if ( !fPagedText.isDisposed() )
						{
							updateAfterCaretMoved();
						}
					}
				}
			);
		}

		/**
		 * Updates the display after the caret has moved.
		 */
		private void updateAfterCaretMoved()
		{
			// determine the new highlighting and write the active element
			int caretOffset = fPagedText.getCaretOffset();
			ElementTextPart activePart = fTextGenerator.getTextPartAtOffset( caretOffset );
			// The stored frame and heading areas are recomputed here, so old and new regions are
			// invalidated even before the next paint.
			setOverlayBounds( getElementOverlayBounds( activePart ) );
			setSceneHeadingBounds( getElementSceneHeadingBounds( activePart, caretOffset ) );
		}
	}

	private AnnotationGroup fAnnotationGroup;
	private FootnoteGroup	fFootnoteGroup;
}
