/*
 * Lets the user select an image embedded in the document by clicking it, draws a blue-and-white
 * frame with round handles around it, and resizes it when a side or corner is dragged. Mouse
 * events arrive through the verify callbacks and are handed to the current State object.
 * SetImageState picks the image under a click, while DragSideState and DragCornerState track a
 * resize frame in widget pixels and, on release, write a resized ImageObject back through the
 * document editor. The selected image and its offset are shared fields, kept in step by a document
 * listener that shifts or clears the offset and a selection listener that clears it when the
 * selection moves away. startListening must run before events arrive, since it creates the control
 * facade that every geometry, cursor and redraw call goes through.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.style.Margins;
import com.obrivik.textengine.GlyphMetrics;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.Length;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import com.obrivik.ui.swt.pagedtext.VerifyMouseListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Mouse listener and painter to select and resize an image 
 * within a {@link TextEditor}.
 */
public class ImageMouseListener implements PaintListener, VerifyMouseListener, VerifyKeyListener {

	private static final Logger sLogger = Logger.getLogger(ImageMouseListener.class);
	
	
	private final TextEditor fTextEditor;
	private final DocumentEditor fDocumentEditor;
	/**
	 * Widget facade chosen in startListening from the control's type; it stays unset until then,
	 * and is only set for a StyledText or PagedText.
	 */
	private ControlFacade fControl;
	/**
	 * Document offset of the selected image, or -1 when none is selected; setImage forces it to -1
	 * whenever the image is null.
	 */
	private int fImageOffset = -1;
	private ImageObject fCurrentImage;
	private State fCurrentState;
	/**
	 * True while the current state has claimed a mouse press, so later moves and the release are
	 * routed to that state instead of hover handling.
	 */
	private boolean fMouseDown;
	private final DocumentListener fDocumentListener;
	private final TextSelectionListener fTextSelectionListener;

	/**
	 * Creates a new image mouse listener.
	 * @param textEditor Text editor to listen to.
	 * @param documentEditor Document editor used to modify the text.
	 */
	public ImageMouseListener(TextEditor textEditor, DocumentEditor documentEditor) {
		fTextEditor = textEditor;
		fDocumentEditor = documentEditor;
		setState(new SetImageState());
		fDocumentListener = new DocumentListener() {
			public void textChanging(TextChangeEvent event) {}
			public void textChanged(TextChangeEvent event) {
				// Nothing to track while no image is selected.
				if (fImageOffset < 0 || fCurrentImage == null) return;
				if (!event.isTextChangeEvent()) {
					sLogger.trace("No text has changed");
					return;
				}
				// Changes that start after the image leave its offset untouched.
				if (event.getOffset() > fImageOffset) {
					sLogger.trace("Text changed after our image");
					return;
				}
				// A replaced range that reaches past the image offset has deleted the image, so
				// the selection is dropped. Example: image at 10, change at 8 with length 3 ends
				// at 11 > 10 and removes it; length 2 ends at 10 and only shifts it.
				if (event.getOffset() + event.getLength() > fImageOffset) {
					sLogger.trace("Image was removed");
					setImage(null, -1);
					return;
				}
				// The shift is inserted length minus removed length. Example: replacing 2
				// characters before an image at 10 with 5 characters gives +3, so the offset
				// becomes 13. An insertion exactly at the image offset also shifts it, since
				// neither check above fires for it.
				int offsetChange = -event.getLength();
				DocumentPart text = event.getText();
				if (text != null) {
					offsetChange += text.getTextLength();
				}
				sLogger.trace("Image offset has changed by " + offsetChange);
				setImage(fCurrentImage, fImageOffset + offsetChange);
			}
		};
		// Keeps the image only while the selection is exactly the one character at the image
		// offset, which is the selection setImage itself creates; any other selection deselects
		// it.
		fTextSelectionListener = new TextSelectionListener() {
			public void selectionChanged(TextSelectionEvent event) {
				if (fImageOffset < 0) {
					return;
				}
				TextSelection textSelection = event.getSelection();
				if (textSelection.getStart() != fImageOffset
						|| textSelection.getLength() != 1) {
					setImage(null, -1);
				}
			}
		};
	}
	
	/**
	 * Start listening to mouse, key and paint events.
	 * @param document Document to use.
	 * @param control Control to listen to.
	 */
	public void startListening(Document document, Control control) {
		// Paint events are registered for any control, but mouse and key verification only for the
		// two supported widget types, each wrapped in its own facade.
		fTextEditor.addSelectionListener(fTextSelectionListener);
		document.addDocumentListener(fDocumentListener);
		control.addPaintListener(this);
		if (control instanceof StyledText) {
			StyledText styledText = (StyledText) control;
			fControl = new StyledTextFacade(styledText);
			styledText.addVerifyMouseListener(this);
			styledText.addVerifyKeyListener(this);
		} else if (control instanceof PagedText) {
			PagedText pagedText = (PagedText) control;
			fControl = new PagedTextFacade(pagedText);
			pagedText.addVerifyMouseListener(this);
			pagedText.addVerifyKeyListener(this);
		}
	}
	
	/**
	 * Stop listening to mouse, key and paint events.
	 * @param document Document to unlisten to.
	 * @param control Control to unlisten to.
	 */
	public void stopListening(Document document, Control control) {
		// The document and editor listeners are removed unconditionally, so this works even after
		// the widget has been disposed.
		document.removeDocumentListener(fDocumentListener);
		fTextEditor.removeSelectionListener(fTextSelectionListener);
		// SWT widgets reject calls once disposed, so the widget listeners are only removed from a
		// live control.
		if (control != null && !control.isDisposed()) {
			control.removePaintListener(this);
			if (control instanceof StyledText) {
				StyledText styledText = (StyledText) control;
				styledText.removeVerifyMouseListener(this);
				styledText.removeVerifyKeyListener(this);
			} else if (control instanceof PagedText) {
				PagedText pagedText = (PagedText) control;
				pagedText.removeVerifyMouseListener(this);
				pagedText.removeVerifyKeyListener(this);
			}
		}
	}

	/**
	 * Delegates the event to the implemented {@link State}.
	 * @see State#mouseDown(MouseEvent)
	 */
	@Override
	public boolean verifyMouseDown(MouseEvent e) {
		// The state picked by the last hover decides the press; its answer is kept in fMouseDown
		// and its negation returned, so a claimed press reports false.
		fMouseDown = fCurrentState.mouseDown(e);
		return !fMouseDown;
	}
	
	/**
	 * Delegates the event to the implemented {@link State}.
	 * @see State#mouseUp(MouseEvent)
	 */
	@Override
	public boolean verifyMouseUp(MouseEvent e) {
		// Captured before fMouseDown is reset, so the deferred code still knows whether a drag or
		// selection press just ended.
		final boolean redraw = fMouseDown;
		try {
			// An unclaimed release returns true, but the finally block still schedules a state
			// recomputation, without a redraw.
			if (!fMouseDown) return true;
			fCurrentState.mouseUp(e);
			fMouseDown = false;
		} finally {
			// asyncExec runs this after the current event has been handled, so hit testing uses
			// the frame of the image that mouseUp may just have replaced or selected.
			final Point location = new Point(e.x, e.y);
			Display.getCurrent().asyncExec(new Runnable() {
				@Override
				public void run() {
					setState(getStateForLocation(location));
					if (redraw) fControl.redraw();
				}
			});
		}
		return false;
	}

	/**
	 * Delegates the event to the implemented {@link State}.
	 * @see State#mouseMove(MouseEvent)
	 */
	@Override
	public boolean verifyMouseMove(MouseEvent e) {
		// While pressed, the active state updates its frame and the event is claimed.
		if (fMouseDown) {
			fCurrentState.mouseMove(e);
			return false;
		} else {
			// Hovering chooses the state the next press will go to, so a drag state, with the
			// frame at that moment, is already installed when the user presses a handle.
			// SetImageState returns a null cursor, which gives the control its default cursor.
			setState(getStateForLocation(new Point(e.x, e.y)));
			fControl.setCursor(fCurrentState.getCursor());
			return true;
		}
	}
	
	/**
	 * Deselects the image when the user hits the backspace, delete or escape key.
	 * Backspace and delete are passed on to the widget, all other keys are
	 * consumed while an image is selected.
	 * @see VerifyKeyListener#verifyKey(VerifyEvent)
	 */
	@Override
	public void verifyKey(VerifyEvent event) {
		// With no image selected every key passes through unchanged.
		if (fCurrentImage == null) return;
		boolean removeImage = event.keyCode == SWT.BS 
				|| event.keyCode == SWT.DEL;
		// Backspace, delete and escape all deselect; only escape is also swallowed below.
		if (removeImage || event.keyCode == SWT.ESC) {
			setImage(null, -1);
		}
		// Backspace and delete keep event.doit as it was, so the widget still receives them while
		// the image's character is selected.
		if (!removeImage) {
			// swallow all other keys while an image is selected
			event.doit = false;
		}
	}

	/**
	 * Paint the image frame.
	 * @see PaintListener#paintControl(PaintEvent)
	 */
	@Override
	public void paintControl(PaintEvent event) {
		// Drag states report their live resize frame; the other states report the selected image's
		// frame, or null when none is selected.
		Rectangle frame = fCurrentState.getFrame();
		if (frame == null) return;
		
		// The GC is shared with the widget's own painting, so colours, antialiasing and advanced
		// mode are saved here and put back at the end.
		Color foreground = event.gc.getForeground();
		Color background = event.gc.getBackground();
		boolean advanced = event.gc.getAdvanced();
		int antialias = event.gc.getAntialias();
		Point[] corners = new Point[] { 
				new Point(frame.x, frame.y),
				new Point(frame.x + frame.width, frame.y),
				new Point(frame.x + frame.width, frame.y + frame.height),
				new Point(frame.x, frame.y + frame.height)
		};
		
		// These setters are wrapped so that painting still goes ahead, without antialiasing, if
		// they fail.
		try {
			event.gc.setAdvanced(true);
			event.gc.setAntialias(SWT.ON);
			event.gc.setAlpha(0xFF);
		} catch (Exception e) {
			sLogger.warn("Failed to setup GC", e);
		}
		// First pass: a thick blue outline and large blue dots, so that the thin white pass drawn
		// on top appears bordered in blue.
		event.gc.setForeground(event.display.getSystemColor(SWT.COLOR_BLUE));
		event.gc.setBackground(event.display.getSystemColor(SWT.COLOR_BLUE));
		event.gc.setLineWidth(WidgetFactory.getScaledSize(3));
		event.gc.drawRectangle(frame);
		for (Point corner : corners) {
			paintImageFrameCorner(event.gc, corner, true);
		}
		
		// Second pass: a thin white line and smaller white dots over the blue ones.
		event.gc.setForeground(event.display.getSystemColor(SWT.COLOR_WHITE));
		event.gc.setBackground(event.display.getSystemColor(SWT.COLOR_WHITE));
		event.gc.setLineWidth(WidgetFactory.getScaledSize(1));
		event.gc.drawRectangle(frame);
		for (Point corner : corners) {
			paintImageFrameCorner(event.gc, corner, false);
		}
		
		// Restores the saved colours, then the antialias and advanced settings, again tolerating
		// failure.
		event.gc.setForeground(foreground);
		event.gc.setBackground(background);
		try {
			event.gc.setAntialias(antialias);
			event.gc.setAdvanced(advanced);
		} catch (Exception e) {
			sLogger.warn("Failed to restore GC", e);
		}
	}

	/*
	 * Paints one corner of the image frame.
	 */
	private void paintImageFrameCorner(GC gc, Point corner, boolean big) {
		// Fills a circle centred on the corner. Example: an unscaled size of 8 gives radius 4, so
		// the oval spans corner.x - 4 to corner.x + 4.
		int size = WidgetFactory.getScaledSize(big ? 8 : 6);
		int radius = size / 2;
		gc.fillOval(corner.x - radius, corner.y - radius, size, size);
	}

	private void setState(State newState) {
		fCurrentState = newState; 
	}
	
	/**
	 * Returns the squared Euclidean distance, with no square root; callers compare it against a
	 * squared threshold. Example: an offset of (3,4) gives 25.
	 */
	private static float distanceOf(Point p1, Point p2) {
		float diffX = p2.x - p1.x;
		float diffY = p2.y - p1.y;
		return diffX * diffX + diffY * diffY;
	}
	
	/**
	 * Squared one-dimensional distance, matching the squared threshold used for the sides.
	 */
	private static float distanceOf(int p1, int p2) {
		float diff = p2 - p1;
		return diff * diff;
	}
	
	/**
	 * Without a selected image, every location maps to SetImageState.
	 */
	private State getStateForLocation(Point location) {
		Rectangle imageFrame = getImageFrame();
		if (imageFrame == null) return new SetImageState();
		// With an unscaled handle size of 8, roi becomes 9 squared = 81, so points closer than 9
		// px to a corner or edge count as a hit. The outer test below grows the frame by 8 px on
		// each side.
		int imageFrameSide = WidgetFactory.getScaledSize(8);
		int roi = imageFrameSide + 1;
		roi *= roi;
		
		// we are outside of the region of interest
		if (!new Rectangle(imageFrame.x - imageFrameSide, 
				imageFrame.y - imageFrameSide, imageFrame.width + 2 * imageFrameSide,
				imageFrame.height + 2 * imageFrameSide).contains(location))
			return new SetImageState();
		
		// check if we clicked on a corner
		float[] cornerDistances = new float[] {
				distanceOf(location, new Point(imageFrame.x, imageFrame.y)),
				distanceOf(location, new Point(imageFrame.x + imageFrame.width, imageFrame.y)),
				distanceOf(location, new Point(imageFrame.x, imageFrame.y + imageFrame.height)),
				distanceOf(location, new Point(imageFrame.x + imageFrame.width, imageFrame.y + imageFrame.height))
		};
		// Corners take priority over sides. Ties resolve in array order: left-top, right-top,
		// left-bottom, right-bottom.
		float minCornerDistance = Math.min(
				Math.min(cornerDistances[0], cornerDistances[1]), 
				Math.min(cornerDistances[2], cornerDistances[3]));
		if (minCornerDistance < roi) {
			if (minCornerDistance == cornerDistances[0]) {
				return new DragCornerState(Corner.LEFT_TOP, imageFrame);
			} else if (minCornerDistance == cornerDistances[1]) {
				return new DragCornerState(Corner.RIGHT_TOP, imageFrame);
			} else if (minCornerDistance == cornerDistances[2]) {
				return new DragCornerState(Corner.LEFT_BOTTOM, imageFrame);
			} else if (minCornerDistance == cornerDistances[3]) {
				return new DragCornerState(Corner.RIGHT_BOTTOM, imageFrame);
			}
		}
		
		
		// check if we clicked on a side
		float[] sideDistances = new float[] {
				distanceOf(location.x, imageFrame.x),
				distanceOf(location.y, imageFrame.y),
				distanceOf(location.x, imageFrame.x + imageFrame.width),
				distanceOf(location.y, imageFrame.y + imageFrame.height)
		};
		// Sides are tested in the order left, right, top, bottom. Example: frame (100,100,200,50)
		// and point (205,103) give squared distances 11025, 9, 9025 and 2209, so the top side
		// wins. Points deeper inside the frame fall through to SetImageState.
		float minSideDistance = Math.min(
				Math.min(sideDistances[0], sideDistances[2]), 
				Math.min(sideDistances[1], sideDistances[3]));
		if (minSideDistance < roi) {
			if (minSideDistance == sideDistances[0]) {
				return new DragSideState(Side.LEFT, imageFrame);
			} else if (minSideDistance == sideDistances[2]) {
				return new DragSideState(Side.RIGHT, imageFrame);
			} else if (minSideDistance == sideDistances[1]) {
				return new DragSideState(Side.TOP, imageFrame);
			} else if (minSideDistance == sideDistances[3]) {
				return new DragSideState(Side.BOTTOM, imageFrame);
			}
		}
		
		return new SetImageState();
	}

	private Rectangle getImageFrame() {
		return getImageFrame(fCurrentImage, getImageOffset());
	}

	/**
	 * Requires both an image and a non-negative offset; otherwise null is returned.
	 */
	private Rectangle getImageFrame(ImageObject imgObj, int imgOffset) {
		Rectangle imageFrame = null;
		if (imgOffset >= 0 && imgObj != null) {
			Point location = fControl.getLocationAtOffset(imgOffset);
			int baseline = fControl.getBaseline(imgOffset);
			GlyphMetrics glyphMetrics = fControl.getGlyphMetrics(imgOffset);
			Margins margins = imgObj.getMargins();
			int leftMargin = convertToWidgetWidth(margins.getLeftMargin());
			int topMargin = convertToWidgetHeight(margins.getTopMargin());
			int width = convertToWidgetWidth(imgObj.getWidth());
			int height = convertToWidgetHeight(imgObj.getHeight());
			
			// The top edge comes from the line location plus the baseline, minus the glyph ascent,
			// plus the top margin. Example: location y 200, baseline 30, ascent 50 and margin 4 px
			// give y = 184.
			imageFrame = new Rectangle(
					location.x + leftMargin, 
					// draw above baseline
					location.y + baseline - (int) glyphMetrics.ascent + topMargin,
					width, height);
		}
		return imageFrame;
	}
	
	/**
	 * Reports -1 whenever no image is selected, regardless of the stored offset.
	 */
	private int getImageOffset() {
		if (fCurrentImage == null) return -1;
		return fImageOffset;
	}
	
	/**
	 * Goes through points: the Length is converted to points, then the facade scales the points to
	 * widget pixels.
	 */
	private int convertToWidgetWidth(Length length) {
		return fControl.convertPointsToWidgetHorizontal(length.toUnit(Length.Unit.POINT).getValue());
	}

	private int convertToWidgetHeight(Length length) {
		return fControl.convertPointsToWidgetVertical(length.toUnit(Length.Unit.POINT).getValue());
	}
	
	/**
	 * Inverse of the conversion above. The result is expressed in the image's existing unit, so
	 * resizing keeps the unit the document used.
	 */
	private Length convertToImageWidth(double imageWidth, Length.Unit unit) {
		double points = fControl.convertWidgetToPointsHorizontal(imageWidth);
		return new Length((float) points, Length.Unit.POINT).toUnit(unit);
	}
	
	private Length convertToImageHeight(double imageHeight, Length.Unit unit) {
		double points = fControl.convertWidgetToPointsVertical(imageHeight);
		return new Length((float) points, Length.Unit.POINT).toUnit(unit);
	}

	/**
	 * Compares by identity. Only a different image object triggers selection and redraw; a pure
	 * offset shift, as from the document listener, updates the fields quietly.
	 */
	private void setImage(ImageObject imgObj, int offset) {
		// nothing changed
		if (fCurrentImage == imgObj && fImageOffset == offset) return;
		
		// selected image changed
		boolean redraw = fCurrentImage != imgObj;
		// Fields are set before setSelection, so a selection listener firing during that call
		// compares against the new offset rather than clearing the image.
		fCurrentImage = imgObj;
		fImageOffset = imgObj != null ? offset : -1;
		
		// Selecting the image's single character is what the selection listener requires to keep
		// the image selected.
		if (redraw) {
			sLogger.trace("Image clicked: " + imgObj);
			if (imgObj != null && offset >= 0) {
				fTextEditor.setSelection(new TextSelection(offset, offset + 1), false);
			}
			fControl.redraw();
		}
	}
	
	/*
	 * Finds the image at the given location, looking at the offset under the
	 * location and the one before it. The offset used is stored in offset[0].
	 */
	private ImageObject getImageAtLocation(int x, int y, int[] offset) {
		Document document = fTextEditor.getDocument();
		if (document == null) return null;
		// The offset under the point is tried first, then the one before it, so a click whose
		// reported offset falls just after the image still finds it. offset[0] keeps the last
		// value tried even when no image is found.
		offset[0] = fControl.getOffsetAtLocation(new Point(x, y));
		ImageObject image = getImageAtOffset(document, offset[0]);
		if (image == null) {
			offset[0] -= 1;
			image = getImageAtOffset(document, offset[0]);
		}
		if (image != null) {
			// Rejects clicks near the image character but outside its drawn frame.
			if (!getImageFrame(image, offset[0]).contains(x, y)) {
				image = null;
			}
		}
		return image;
	}
	
	private ImageObject getImageAtOffset(Document document, int offset) {
		// Bounds-checked so that offsets outside the text, such as -1 after the decrement above,
		// return null instead of being looked up.
		if (offset >= 0 && offset < document.getTextLength()) {
			TextObject textAtOffset = document.textObjectAt(offset);
			if (textAtOffset instanceof ImageObject)
				return (ImageObject) textAtOffset;
		}
		return null;
	}
	
	/**
	 * Implemented by various {@link Control}s that want to use the 
	 * {@link ImageMouseListener}.
	 */
	private static interface ControlFacade {
		
		// text layout queries
		public int getOffsetAtLocation(Point location);
		/**
		 * Pixel location of the offset's line box; getImageFrame combines it with the baseline and
		 * glyph ascent.
		 */
		public Point getLocationAtOffset(int offset);
		public int getBaseline(int offset);
		public GlyphMetrics getGlyphMetrics(int offset);
		
		// unit conversion
		public int convertPointsToWidgetHorizontal(double size);
		public int convertPointsToWidgetVertical(double size);
		/**
		 * Inverse conversions that take and return doubles, so drag frames keep fractional pixel
		 * sizes until they are converted back.
		 */
		public double convertWidgetToPointsHorizontal(double size);
		public double convertWidgetToPointsVertical(double size);
		
		// subset of Control
		public void redraw();
		public void redraw(Rectangle rect);
		public void setCursor(Cursor cursor);
		
	}
	
	/**
	 * Adapts the classic text widget: sizes go through the screen DPI and the widget zoom, and the
	 * SWT glyph metrics are copied into the engine's GlyphMetrics type.
	 */
	private static class StyledTextFacade implements ControlFacade {
		private final StyledText fControl;
		public StyledTextFacade(StyledText control) {
			fControl = control;
		}
		@Override
		public int getOffsetAtLocation(Point location) {
			return fControl.getOffsetAtLocation(location);
		}
		@Override
		public Point getLocationAtOffset(int offset) {
			return fControl.getLocationAtOffset(offset);
		}
		@Override
		public int getBaseline(int offset) {
			return fControl.getBaseline(offset);
		}
		@Override
		public GlyphMetrics getGlyphMetrics(int offset) {
			org.eclipse.swt.graphics.GlyphMetrics metrics = fControl.getGlyphMetrics(offset);
			return new GlyphMetrics(metrics.ascent, metrics.descent, metrics.width);
		}
		@Override
		public int convertPointsToWidgetHorizontal(double size) {
			// Pixels = points × scale × dpi / 72, rounded. Example: 72 pt at scale 1 on a 96 dpi
			// screen gives 96 px.
			return (int) Math.round(size * fControl.getScaleX() * fControl.getDisplay().getDPI().x / 72.);
		}
		@Override
		public int convertPointsToWidgetVertical(double size) {
			return (int) Math.round(size * fControl.getScaleY() * fControl.getDisplay().getDPI().y / 72.);
		}
		@Override
		public double convertWidgetToPointsHorizontal(double imageWidth) {
			return imageWidth * 72. / (fControl.getScaleX() * fControl.getDisplay().getDPI().x);
		}
		@Override
		public double convertWidgetToPointsVertical(double imageHeight) {
			return imageHeight * 72. / (fControl.getScaleY() * fControl.getDisplay().getDPI().y);
		}
		@Override
		public void redraw() {
			fControl.redraw();
		}
		@Override
		public void redraw(Rectangle rect) {
			// The area is grown by a scaled 10 px on every side, so the 3 px outline and the
			// corner dots drawn around the frame edge are repainted too.
			int offset = WidgetFactory.getScaledSize(10);
			fControl.redraw(rect.x - offset, rect.y - offset, 
					rect.width + 2 * offset, rect.height + 2 * offset, false);
		}
		@Override
		public void setCursor(Cursor cursor) {
			fControl.setCursor(cursor);
		}
	}
	
	/**
	 * Adapts the paged widget, whose scale factor maps points straight to pixels with no DPI term.
	 */
	private static class PagedTextFacade implements ControlFacade {
		private final PagedText fControl;
		public PagedTextFacade(PagedText control) {
			fControl = control;
		}
		@Override
		public int getOffsetAtLocation(Point location) {
			return fControl.getOffsetAtLocation(location);
		}
		@Override
		public Point getLocationAtOffset(int offset) {
			return fControl.getLocationAtOffset(offset);
		}
		@Override
		public int getBaseline(int offset) {
			return fControl.getBaseline(offset);
		}
		@Override
		public GlyphMetrics getGlyphMetrics(int offset) {
			return fControl.getGlyphMetrics(offset);
		}
		@Override
		public int convertPointsToWidgetHorizontal(double size) {
			// Example: 10 pt at scale 1.5 gives 15 px; the inverse divides by the same scale.
			return (int) Math.round(size * fControl.getScaleX());
		}
		@Override
		public int convertPointsToWidgetVertical(double size) {
			return (int) Math.round(size * fControl.getScaleY());
		}
		@Override
		public double convertWidgetToPointsHorizontal(double imageWidth) {
			return imageWidth / fControl.getScaleX();
		}
		@Override
		public double convertWidgetToPointsVertical(double imageHeight) {
			return imageHeight / fControl.getScaleY();
		}
		@Override
		public void redraw() {
			fControl.redraw();
		}
		@Override
		public void redraw(Rectangle rect) {
			int offset = WidgetFactory.getScaledSize(10);
			fControl.redraw(rect.x - offset, rect.y - offset, 
					rect.width + 2 * offset, rect.height + 2 * offset, false);
		}
		@Override
		public void setCursor(Cursor cursor) {
			fControl.setCursor(cursor);
		}
	}
	
	/** Abstract implementation for clean dispatching */
	private abstract class State {
		/**
		 * Defaults: presses are not claimed, moves and releases do nothing, the frame is the
		 * selected image's laid-out frame, and the cursor is null.
		 */
		public boolean mouseDown(MouseEvent event) { return false; }
		public void mouseUp(MouseEvent event) {} 
		public void mouseMove(MouseEvent event) {}
		public Rectangle getFrame() { return ImageMouseListener.this.getImageFrame(); }
		public Cursor getCursor() { return null; }
	}
	
	/**
	 * If the user clicks somewhere else, assume that he wants to
	 * select a new image.
	 */
	private class SetImageState extends State {
		/**
		 * Every press that reaches this state reselects: the image under the pointer, or null,
		 * which deselects. The press is claimed only when an image was hit, so clicks on plain
		 * text return true from verifyMouseDown.
		 */
		@Override
		public boolean mouseDown(MouseEvent event) {
			int[] offset = new int[1];
			ImageObject image = getImageAtLocation(event.x, event.y, offset);
			setImage(image, offset[0]);
			return image != null;
		}
	}

	/**
	 * Dragging mechanics shared by {@link DragSideState} and {@link DragCornerState}.
	 * Handles the mouseDown and mouseUp events, the latter also actually replacing the
	 * image object.
	 */
	private abstract class DragState extends State {
		/**
		 * Frame edges in widget pixels, with (fX1,fY1) at the top left and (fX2,fY2) at the bottom
		 * right, kept as doubles while dragging.
		 */
		protected double fX1, fY1, fX2, fY2;
		protected double fOriginalWidth, fOriginalHeight;
		protected Point fDelta;
		protected double fWidthToHeightScale;
		
		/**
		 * Snapshot of the frame at the moment the state was chosen; fOriginalWidth and
		 * fOriginalHeight stay fixed as the reference for scaling.
		 */
		protected DragState(Rectangle frame) {
			fX1 = frame.x;
			fY1 = frame.y;
			fX2 = frame.x + frame.width;
			fY2 = frame.y + frame.height;
			fOriginalWidth = frame.width;
			fOriginalHeight = frame.height;
			// Aspect ratio height/width. Example: a 200×50 frame gives 0.25; a zero-width frame
			// uses 1.
			if (frame.width > 0) 
				fWidthToHeightScale = frame.height / (float) frame.width;
			else 
				fWidthToHeightScale = 1;
		}
		
		@Override
		public boolean mouseDown(MouseEvent event) {
			// Offset from the grabbed edge or corner to the pointer, so the edge keeps that gap
			// instead of jumping. Example: a press at x=297 on a right edge at 300 gives delta.x =
			// -3, and moving to 350 puts fX2 at 353.
			Point location = getFrameLocation(event);
			fDelta = new Point(event.x - location.x, event.y - location.y);
			return true;
		}
		@Override
		public void mouseUp(MouseEvent event) {
			// Does nothing if the image was deselected during the drag.
			super.mouseUp(event);
			if (fCurrentImage == null || fImageOffset < 0) return;
			Length imageWidth = fCurrentImage.getWidth();
			Length width = convertToImageWidth(fX2 - fX1, imageWidth.getUnit());
			Length imageHeight = fCurrentImage.getHeight();
			Length height = convertToImageHeight(fY2 - fY1, imageHeight.getUnit());
			ImageObject updatedImage = fCurrentImage.setSize(width, height);
			// The single image character is replaced by the resized copy. The value replace
			// returns, less one, becomes the new offset, and setImage with the new object
			// reselects and redraws it.
			int newOffset = fDocumentEditor.replace(fTextEditor.getDocument(), 
					fImageOffset, 1, updatedImage) - 1;
			setImage(updatedImage, newOffset);
		}
		
		@Override
		public Rectangle getFrame() {
			// Edges are truncated to ints for painting and hit testing.
			return new Rectangle((int) fX1, (int) fY1, 
					(int) (fX2 - fX1), (int) (fY2 - fY1));
		}
		
		/**
		 * Sets the width to height / ratio, rounded. START moves only fX2, END moves only fX1, and
		 * CENTER splits the change equally, since the doubles are not truncated. Example: ratio
		 * 0.25, height 60, width 200 give a target of 240, so CENTER moves each edge out by 20.
		 */
		protected void adjustWidth(Alignment alignment) {
			double width = fX2 - fX1;
			double height = fY2 - fY1;
			double pixelDiff =  Math.round(height / fWidthToHeightScale) - width;
			switch (alignment) {
			case START:
				fX2 += pixelDiff;
				break;
			case CENTER:
				fX1 -= pixelDiff / 2;
				fX2 += pixelDiff - pixelDiff / 2;
				break;
			case END:
				fX1 -= pixelDiff;
				break;
			}
		}
		
		/**
		 * Mirror of adjustWidth: the height becomes width × ratio, rounded. Example: width 240 at
		 * ratio 0.25 gives 60.
		 */
		protected void adjustHeight(Alignment alignment) {
			double width = fX2 - fX1;
			double height = fY2 - fY1;
			double pixelDiff = Math.round(width * fWidthToHeightScale) - height;
			switch (alignment) {
			case START:
				fY2 += pixelDiff;
				break;
			case CENTER:
				fY1 -= pixelDiff / 2;
				fY2 += pixelDiff - pixelDiff / 2;
				break;
			case END:
				fY1 -= pixelDiff;
				break;
			}
		}

		/**
		 * Returns the point on the frame that the drag is anchored to, which mouseDown uses to
		 * compute fDelta.
		 */
		protected abstract Point getFrameLocation(MouseEvent event);
	}
	
	enum Corner { LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM }
	
	enum Side { LEFT, RIGHT, TOP, BOTTOM }
	
	/**
	 * Tells the adjust methods which edge stays fixed: START keeps the start edge, END keeps the
	 * end edge, and CENTER moves both.
	 */
	enum Alignment { START, CENTER, END }
	
	/**
	 * Drag a corner in order to resize the image.
	 */
	private class DragCornerState extends DragState {

		/**
		 * Corner being dragged; it selects which two edges follow the pointer and which cursor is
		 * shown.
		 */
		private final Corner fCorner;
		
		/**
		 * Creates a new drag state for changing the image size.
		 * @param corner The corner we are currently dragging.
		 * @param frame The dimensions of the frame to start with.
		 */
		DragCornerState(Corner corner, Rectangle frame) {
			super(frame);
			fCorner = corner;
		}
		
		/**
		 * The old frame is captured first and later joined with the new frame, so the area the
		 * outline left is repainted as well.
		 */
		@Override
		public void mouseMove(MouseEvent event) {
			Rectangle clip = getFrame();
			switch (fCorner) {
			case LEFT_TOP: 
				// Moved edges are clamped to stay at least 1 px from the opposite edge, so the
				// frame never inverts or collapses. The alignments then keep the opposite corner
				// fixed.
				fX1 = Math.min(event.x - fDelta.x, fX2 - 1);
				fY1 = Math.min(event.y - fDelta.y, fY2 - 1);
				adjustOtherSide(event, Alignment.END, Alignment.END);
				break;
			case RIGHT_TOP: 
				fX2 = Math.max(event.x - fDelta.x, fX1 + 1);
				fY1 = Math.min(event.y - fDelta.y, fY2 - 1);
				adjustOtherSide(event, Alignment.START, Alignment.END);
				break;
			case LEFT_BOTTOM: 
				fX1 = Math.min(event.x - fDelta.x, fX2 - 1);
				fY2 = Math.max(event.y - fDelta.y, fY1 + 1);
				adjustOtherSide(event, Alignment.END, Alignment.START);
				break;
			case RIGHT_BOTTOM: 
				fX2 = Math.max(event.x - fDelta.x, fX1 + 1);
				fY2 = Math.max(event.y - fDelta.y, fY1 + 1);
				adjustOtherSide(event, Alignment.START, Alignment.START);
				break;
			}
			// The joined old and new frames form the repaint area, which the facade grows further
			// to cover the handles.
			clip.add(getFrame());
			fControl.redraw(clip);
		}
		
		/**
		 * The axis with the larger relative growth drives the resize and the other axis follows
		 * the aspect ratio. Example: 200×50 dragged to 260×55 gives scales 1.3 and 1.1, so the
		 * height becomes round(260 × 0.25) = 65. Equal scales adjust the width, and a zero
		 * original size counts as scale 0.
		 */
		private void adjustOtherSide(MouseEvent event, Alignment widthAlign, Alignment heightAlign) {
			double widthScale = fOriginalWidth != 0 ? 
					(fX2 - fX1) / fOriginalWidth : 0;
			double heightScale = fOriginalHeight != 0 ? 
					(fY2 - fY1) / fOriginalHeight : 0;
			if (widthScale > heightScale)
				adjustHeight(heightAlign);
			else
				adjustWidth(widthAlign);
		}
		
		@Override
		public Cursor getCursor() {
			// Left-top and right-bottom share the NW-SE diagonal; the other two corners use NE-SW.
			int cursorId = SWT.CURSOR_SIZENWSE;
			switch (fCorner) {
			case RIGHT_TOP:
			case LEFT_BOTTOM:
				cursorId = SWT.CURSOR_SIZENESW;
			}
			return Display.getCurrent().getSystemCursor(cursorId);
		}
		
		@Override
		protected Point getFrameLocation(MouseEvent event) {
			// The dragged corner itself, so the pointer's offset from it is kept for both axes.
			Point location;
			switch (fCorner) {
			case RIGHT_TOP:
				location = new Point((int) fX2, (int) fY1);
				break;
			case LEFT_BOTTOM:
				location = new Point((int) fX1, (int) fY2);
				break;
			case RIGHT_BOTTOM:
				location = new Point((int) fX2, (int) fY2);
				break;
			default:
				location = new Point((int) fX1, (int) fY1);
				break;
			}
			return location;
		}
		
	}
	
	/**
	 * Drag a side in order to resize the image.
	 */
	private class DragSideState extends DragState {
		
		private final Side fSide;
		
		/**
		 * Creates a new drag state for changing the image size.
		 * @param side The side we are currently dragging.
		 * @param frame The dimensions of the frame to start with.
		 */
		DragSideState(Side side, Rectangle frame) {
			super(frame);
			fSide = side;
		}
		
		@Override
		public void mouseMove(MouseEvent event) {
			// One edge follows the pointer and the other axis is resized symmetrically about its
			// centre. Example: pulling the left edge of a 200×50 frame out by 40 gives 240×60,
			// moving the top and bottom out by 5 each.
			Rectangle clip = getFrame();
			switch (fSide) {
			case LEFT: 
				fX1 = Math.min(event.x - fDelta.x, fX2 - 1);
				adjustHeight(Alignment.CENTER);
				break;
			case RIGHT: 
				fX2 = Math.max(event.x - fDelta.x, fX1 + 1);
				adjustHeight(Alignment.CENTER);
				break;
			case TOP: 
				fY1 = Math.min(event.y - fDelta.y, fY2 - 1);
				adjustWidth(Alignment.CENTER);
				break;
			case BOTTOM: 
				fY2 = Math.max(event.y - fDelta.y, fY1 + 1);
				adjustWidth(Alignment.CENTER);
				break;
			}
			clip.add(getFrame());
			fControl.redraw(clip);
		}
		
		@Override
		public Cursor getCursor() {
			// Left and right sides use the horizontal resize cursor; top and bottom use the
			// vertical one.
			int cursorId = SWT.CURSOR_SIZEWE;
			switch (fSide) {
			case TOP:
			case BOTTOM:
				cursorId = SWT.CURSOR_SIZENS;
			}
			return Display.getCurrent().getSystemCursor(cursorId);
		}
		
		@Override
		protected Point getFrameLocation(MouseEvent event) {
			// Only the dragged coordinate comes from the frame and the other comes from the event,
			// so fDelta is zero along the edge.
			Point location;
			switch (fSide) {
			case RIGHT:
				location = new Point((int) fX2, event.y);
				break;
			case TOP:
				location = new Point(event.x, (int) fY1);
				break;
			case BOTTOM:
				location = new Point(event.x, (int) fY2);
				break;
			default:
				location = new Point((int) fX1, event.y);
				break;
			}
			return location;
		}
		
	}


}
