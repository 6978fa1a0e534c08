package org.eclipse.swt.custom;

import com.obrivik.ui.swt.util.ImageCache;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * This class acts as the <code>PaintObjectListener</code> that is called for text objects.
 */
class TextObjectPainter implements PaintObjectListener {

	////////////////////////////////////////////////////////////////////////////////
	//
	// Types
	//
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Holds the contents of a text object like a text field or an image.
	 */
	protected static class TextObject {

		////////////////////////////////////////////////////////////////////////////////
		//
		// Properties
		//
		////////////////////////////////////////////////////////////////////////////////
		
		private String fText;
		
		/**
		 * Null when created without a layout; getInnerBounds and getWidth need it set.
		 */
		private Rectangle fBounds;
		
		private SpacedTextLayout fTextLayout;

		private int fInParagraphOffset;
		
		private int fAscent;
		
		private int fDescent;

		
		////////////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		////////////////////////////////////////////////////////////////////////////////
		
		public TextObject(int inParagraphOffset, int ascent, int descent) {
			// Objects without a layout, such as images, carry no text.
			this.fText = "";
			this.fInParagraphOffset = inParagraphOffset;
			this.fAscent = ascent;
			this.fDescent = descent;
		}

		public TextObject(String text, SpacedTextLayout textLayout, int inParagraphOffset) {
			this.fText = text;
			this.fTextLayout = textLayout;
			this.fInParagraphOffset = inParagraphOffset;
			if (fTextLayout != null) {
				// Bounds of the whole text, used for clipping and for the glyph width.
				this.fBounds = fTextLayout.getBounds(0,  fText.length());
				// use the first line's metrics for the ascent and descent
				FontMetrics metrics = fTextLayout.getLineMetrics(0);
				// Leading is counted into the ascent, so the object also reserves the leading
				// above its baseline.
				this.fAscent = metrics.getAscent() + metrics.getLeading();
				this.fDescent = metrics.getDescent();
			}
		}

		public void dispose() {
			if (fTextLayout != null)
				fTextLayout.dispose();
		}
		
		public String getText() {
			return fText;
		}
		
		public SpacedTextLayout getTextLayout() {
			return fTextLayout;
		}
		
		public void setInParagraphOffset(int inParagraphOffset) {
			fInParagraphOffset = inParagraphOffset;
		}
		
		public int getInParagraphOffset() {
			return fInParagraphOffset;
		}

		public Rectangle getInnerBounds() {
			// Returns a copy, so callers may shift it without changing fBounds.
			return new Rectangle(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
		}

		public int getWidth() {
			// Includes the x offset of the bounds, so the glyph covers everything up to the right
			// edge of the text.
			return fBounds.x + fBounds.width;
		}
		
		public int getAscent() {
			return fAscent;
		}

		public int getDescent() {
			return fDescent;
		}
		
	}

	/**
	 * Holds an image cache that shares native images by their image ID.
	 */
	private static final ImageCache<org.eclipse.swt.graphics.Image> sImageCache = new ImageCache<org.eclipse.swt.graphics.Image>() {
		// Called by the cache when it lets go of a shared native image.
		@Override
		protected void disposeImage(String imageID, org.eclipse.swt.graphics.Image image) {
			image.dispose();
		}
	};

	/**
	 * Holds an image.
	 */
	protected static class Image extends TextObject {

		////////////////////////////////////////////////////////////////////////////////
		//
		// Properties
		//
		////////////////////////////////////////////////////////////////////////////////
		
		/**
		 * The image's width.
		 */
		private final int fWidth;
		
		/**
		 * The image's height.
		 */
		private final int fHeight;
		
		/**
		 * The image's left margin.
		 */
		private final int fMarginLeft;
		
		/**
		 * The image's right margin.
		 */
		private final int fMarginRight;
		
		/**
		 * The image's top margin.
		 */
		private final int fMarginTop;
	
		/**
		 * The image's bottom margin.
		 */
		private final int fMarginBottom;

		/**
		 * UID used to cache image.
		 */
		private final String fImageID;
		
		/**
		 * The image to display
		 */
		private org.eclipse.swt.graphics.Image fImage; 
		
		
		////////////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		////////////////////////////////////////////////////////////////////////////////
		
		public Image(int inParagraphOffset, int width, int height, int marginLeft, int marginRight, int marginTop, int marginBottom, int ascent, int descent, StyledTextPageContentProvider.ImageLoader imageLoader) {
			super(inParagraphOffset, ascent, descent); 
			this.fWidth = width;
			this.fHeight = height;
			this.fMarginLeft = marginLeft;
			this.fMarginRight = marginRight;
			this.fMarginTop = marginTop;
			this.fMarginBottom = marginBottom;
			// imageLoader must not be null; its ID is the cache key.
			this.fImageID = imageLoader.getImageID();

			// Get an image
			try {
				// Images with the same ID share one native image, so loadImage runs only on a
				// cache miss.
				org.eclipse.swt.graphics.Image image = sImageCache.getImage(fImageID);
				if (image == null) {
					Logger.getLogger(getClass()).trace("Image(" + fImageID + ") created");
					image = new org.eclipse.swt.graphics.Image(Display.getCurrent(), imageLoader.loadImage());
					sImageCache.putImage(fImageID, image);
				}
				else
					Logger.getLogger(getClass()).trace("Image(" + fImageID + ") re-used");
				this.fImage = image;
			}
			catch (Exception ex) {
				// Any failure during loading leaves fImage null, and paintObject then draws
				// nothing for this object.
				this.fImage = null;
			}
		}

		@Override 
		public void dispose() {
			Logger.getLogger(getClass()).trace("Image(" + fImageID + ") disposed");
			// The image is recycled only when one was obtained, so each recycle matches a
			// successful get or put.
			if (fImage != null)
				sImageCache.recycleImage(fImageID);
			super.dispose();
		}
		
		@Override
		public int getWidth() {
			// Margins are part of the width, so the glyph metrics reserve space for them.
			return fMarginLeft + fWidth + fMarginRight;
		}

		public int getImageWidth() {
			return fWidth;
		}

		public int getImageHeight() {
			return fHeight;
		}
		
		public int getMarginLeft() {
			return fMarginLeft;
		}

		public int getMarginRight() {
			return fMarginRight;
		}
		
		public int getMarginTop() {
			return this.fMarginTop;
		}
		
		public int getMarginBottom() {
			return this.fMarginBottom;
		}

		@Override
		public Rectangle getInnerBounds() {
			// Offset by the margins, relative to the object's top-left corner.
			return new Rectangle(fMarginLeft, fMarginTop, fWidth, fHeight);
		}
		
		public org.eclipse.swt.graphics.Image getImage() {
			return fImage;
		}
		
	}	


	////////////////////////////////////////////////////////////////////////////////
	//
	// Properties
	//
	////////////////////////////////////////////////////////////////////////////////
	
	protected final StyledTextRenderer fRenderer;
	
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// Methods
	//
	////////////////////////////////////////////////////////////////////////////////
	
	TextObjectPainter(final StyledTextRenderer renderer) {
		fRenderer = renderer;
	}
		
	public void dispose() {
	}

	@Override
	public void paintObject(PaintObjectEvent event) {
		// Get the parameters
		GC gc = event.gc;
		StyleRange style = event.style;

		// Paint the object
		if (style.data instanceof Image) {
			Image image = (Image) style.data;
			org.eclipse.swt.graphics.Image nativeImage = image.getImage(); 
			if (nativeImage == null || nativeImage.isDisposed())
				return;
			
			// Get image's position and size
			int x = event.x + fRenderer.convertOutX(image.getMarginLeft());
			// event.y + event.ascent is the baseline. The object's top lies its ascent above it,
			// shifted down by the top margin. For example, y 10, line ascent 12, object ascent 20
			// and top margin 4 give 22 - convertOutY(16).
			int y = event.y + event.ascent - fRenderer.convertOutY(image.getAscent() - image.getMarginTop());
			int width  = fRenderer.convertOutX(image.getImageWidth());
			int height = fRenderer.convertOutY(image.getImageHeight());
			
			// Make sure, the drawing stays in the clipping area
			Rectangle oldClip = gc.isClipped() ? gc.getClipping() : null;
			Rectangle drawingArea = new Rectangle(x, y, width, height);
			if (oldClip != null) {
				drawingArea.intersect(oldClip);
				// Nothing visible: return before the GC is changed.
				if (drawingArea.isEmpty())
					return;
			}
			gc.setClipping(drawingArea);
			
			// Save graphics features that will be temporarily changed
			boolean gcAdvanced    = gc.getAdvanced();
			int gcInterpolation   = gc.getInterpolation();

			// Set high quality interpolation for image scaling
			gc.setAdvanced(true);
			// Interpolation is set only if advanced mode actually took effect.
			if (gc.getAdvanced()) 
				gc.setInterpolation(SWT.HIGH);

			// Draw the image into the drawing area
			Rectangle iBounds = nativeImage.getBounds();
			// Scales the whole source image into the target rectangle.
			gc.drawImage(nativeImage, 
							 0, 0, iBounds.width, iBounds.height, 
							 x, y, width, height);
			
			// Restore old graphics features
			if (gc.getAdvanced()) 
				gc.setInterpolation(gcInterpolation);
			gc.setAdvanced(gcAdvanced);
						
			// Set the old clipping area again
			gc.setClipping(oldClip);
		}
		else if (style.data instanceof TextObject) {
			TextObject textField = (TextObject) style.data;
			final Color background = fRenderer.styledText.getBackground();
			final Color foreground = fRenderer.styledText.getForeground();
			
			// The value that is drawn
			final String drawValue = textField.getText();
			
			// Calculate the position of the text field
			int x = event.x;
			// Top of the field: its ascent above the line's baseline.
			int y = event.y + event.ascent - fRenderer.convertOutY(textField.getAscent());

			// Set the GC's clipping to the text field's size
			Rectangle oldClip = gc.isClipped() ? gc.getClipping() : null;
			// Inner bounds are relative to the object, so they are converted and then moved to the
			// event position.
			Rectangle drawingArea = fRenderer.convertOut(textField.getInnerBounds());
			drawingArea.x += x;
			drawingArea.y += y;
			if (oldClip != null) {
				drawingArea.intersect(oldClip);
				if (drawingArea.isEmpty())
					return;
			}
			final SpacedTextLayout storedLayout = textField.getTextLayout();
			// A disposed layout is skipped; the clipping is only changed when drawing happens.
			if (storedLayout != null && !storedLayout.isDiposed()) {
				gc.setClipping(drawingArea);
				
				// Draw the text field into the drawing area
				final SpacedTextLayout layout = fRenderer.scaleLayout(storedLayout);
				fRenderer.drawLine(
						-1, 
						x, 
						y, 
						gc,
						background,
						foreground,
						layout, 
						drawValue, 
						0, 
						null, 
						-1, 
						event.selectionFlags);
				// scaleLayout may return the stored layout itself. Only a separate scaled copy is
				// disposed here; the stored one is released by TextObject.dispose.
				if (layout != storedLayout)
					fRenderer.disposeScaledTextLayout(layout);
						
				// Restore the old clipping area
				gc.setClipping(oldClip);
			}
		}
	}

	/**
	 * Initializes the specified style range's data and metrics for a text object using
	 * the renderer's ascent, descent and maximum width.
	 *
	 * @param range the style range a text object is requested for 
	 * @return a created text object based on the style information or <code>null</code> if no valid data was present
	 */
	public TextObject filterObjectStyle(StyleRange range) {
		// No default font is passed for the layout of a text field.
		return filterObjectStyle(range, null, fRenderer.ascent, fRenderer.descent, fRenderer.maxWidth);
	}

	/**
	 * Initializes the specified style range's data and metrics stemming from a TextObject instance.
	 *
	 * @param range the style range with data and metrics to modify
	 * @param defaultFont the font used for the text layout of a text field
	 * @param ascent the ascent used for the text layout
	 * @param descent the descent used for the text layout
	 * @param maxWidth the width used for the text layout
	 * @return the created text object or <code>null</code> if the range holds no supported data
	 */
	protected TextObject filterObjectStyle(StyleRange range, Font defaultFont, int ascent, int descent, int maxWidth) {
		if (range.data == null)
			return null;

		TextObject textObject = null;
		
		// The value is fixed when the range is filtered. DATE gives the current date in the
		// default locale, and PAGE_NUMBER gets the placeholder "?".
		if (range.data instanceof StyledTextPageContentProvider.TextField) {
			// Creates a text object whose text is the current value of the field.
			
			// Retrieve the text field type 
			final StyledTextPageContentProvider.TextField field_type = (StyledTextPageContentProvider.TextField)range.data;
			// Filter the value
			String value;
			switch (field_type) {
			case DATE: 
				value = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date()); 
				break;
			case PAGE_NUMBER:
			default:
				value = "?";
			}
			// Create a text layout that contains the final variable text
			final SpacedTextLayout layout = createTextObjectTextLayout(range, defaultFont, ascent, descent, maxWidth, value);
			// Store the necessary information to calculate the bounds
			textObject = new TextObject(value, layout, 0);
		} else if (range.data instanceof StyledTextPageContentProvider.Image) {
			// Creates a text object where the data is a native SWT image.
			final StyledTextPageContentProvider.Image image_info = (StyledTextPageContentProvider.Image)range.data;
			// Centres the image on the line's vertical middle. For example, height 30 with margins
			// 2 and 2 gives 34; with ascent 12 and descent 4 the new ascent is 12 + (34 - 16) / 2
			// = 21 and the new descent is 13.
			final int innerHeight = (int)Math.round(image_info.height + image_info.marginTop + image_info.marginBottom);
			final int newAscent = ascent + (innerHeight - (ascent + descent)) / 2;
			// Clamped so the descent is never negative.
			final int newDescent = Math.max(0, innerHeight - newAscent);
			textObject = new TextObjectPainter.Image(
					0, 
					(int)image_info.width, (int)image_info.height, 
					(int)image_info.marginLeft, (int)image_info.marginRight, (int)image_info.marginTop, (int)image_info.marginBottom, 
					newAscent, newDescent,
					image_info.imageLoader);
		}
			
		// Set the proper metrics
		if (textObject != null) {
			// data is replaced by the TextObject. Filtering the same range again therefore finds
			// no TextField or Image and returns null.
			range.data = textObject;
			// Negative metrics are clamped to 0.
			range.metrics = new GlyphMetrics(Math.max(0, textObject.getAscent()), Math.max(0, textObject.getDescent()), Math.max(0, textObject.getWidth()));
		}

		return textObject;
	}
	
	/**
	 * Creates a text layout for the filtered data of a style range.
	 * 
	 * @param range the style information
	 * @param defaultFont the font of the text layout
	 * @param ascent the ascent of the text layout
	 * @param descent the descent of the text layout
	 * @param width the width of the text layout
	 * @param value the filtered text of the style range
	 * @return a text layout for the filtered data
	 */
	protected final SpacedTextLayout createTextObjectTextLayout(StyleRange range, Font defaultFont, int ascent, int descent, int width, String value) {
		final SpacedTextLayout layout = new SpacedTextLayout(fRenderer.device);
		layout.setFont(defaultFont);
		layout.setAscent(ascent);
		layout.setDescent(descent);
		layout.setText(value);
		// Fixed left-to-right, left-aligned text with no indent, spacing or tabs, so paragraph
		// settings do not affect the field.
		layout.setOrientation(SWT.LEFT_TO_RIGHT);
		layout.setSegments(null);
		layout.setSegmentsChars(null);
		layout.setWidth(width);
		layout.setSpacing(0);
		layout.setParagraphSpacingTop(0);
		layout.setParagraphSpacingBottom(0);
		layout.setTabs(null);
		layout.setIndent(0);
		layout.setWrapIndent(0);
		layout.setAlignment(SWT.LEFT);
		layout.setJustify(false);
		// A clone keeps the caller's data and metrics intact. Clearing them makes the layout draw
		// the value as plain styled text.
		StyleRange r = (StyleRange)range.clone();
		r.data = null;
		r.metrics = null;
		layout.setStyle(r, 0, value.length());
		return layout;
	}
	
}
