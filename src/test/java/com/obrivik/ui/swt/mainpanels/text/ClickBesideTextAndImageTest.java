/*
 * Drives the script text panel with synthesized SWT events to check two behaviours. The first test
 * builds a standalone StyledText bound to the frame's annotations property through a
 * TextPropertyEditor. It clicks where no character lies, types a sentence and reads the annotation
 * back from the frame. The second test types into the panel's paged text, zooms it and pastes a
 * one-character document holding a solid magenta PNG at the caret. It then paints the control
 * off-screen and finds the image by its colour to compare it with the positions of its line and
 * the next word.
 */
package com.obrivik.ui.swt.mainpanels.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.Margins;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.TextLayout;
import com.obrivik.textengine.TextStyleRange;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.custom.StyledText;
import com.obrivik.ui.swt.pagedtext.TextStyleFilter;
import com.obrivik.ui.swt.pagedtext.TextStyleFilterEvent;
import com.obrivik.ui.swt.property.TextPropertyEditor;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.util.Length;

import java.io.ByteArrayOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * J21/J22/J26: a click where no character is under the pointer of an empty text field raises
 * nothing, so every word typed right after it reaches the field; an image inserted in the zoomed
 * script text is drawn in its own line space, covering neither the line above nor the next word.
 */
public class ClickBesideTextAndImageTest extends TextPanelFixture {

	/**
	 * Pure magenta in the direct palette built below (red mask 0xff0000, green 0xff00, blue 0xff),
	 * so the painted image can be told from text and background by colour alone.
	 */
	private static final int kMagenta = 0xff00ff;

	@Test
	public void wordsTypedAfterAClickBelowTheTextOfAnEmptyAnnotationAllStay() {
		Shell shell = new Shell(fText.getDisplay());
		try {
			StyledText widget = new StyledText(shell, SWT.MULTI | SWT.WRAP);
			widget.setSize(400, 200);
			TextPropertyEditor editor = new TextPropertyEditor(widget, ScriptElementFactory.kAnnotationsPropertyInfo,
					fDocument.getDefaultTextSettings());
			editor.doCommonSetup(fDocument, fText.getDisplay(), false);
			editor.setPropertyContainer(frame());
			// Precondition: (200, 150) in the 400x200 widget has no character under it. Without
			// the -1 the click below would not test the empty-area case.
			assertEquals(-1, widget.getOffsetAtLocation(new Point(200, 150)));

			click(widget, 200, 150);
			// Sends only KeyDown, without doit or KeyUp. All 16 characters must still reach the
			// annotation.
			for (char c : "MARY walks home.".toCharArray()) {
				Event key = new Event();
				key.keyCode = c;
				key.character = c;
				widget.notifyListeners(SWT.KeyDown, key);
			}
			// Read from the frame's property rather than the widget, so the check covers the text
			// reaching the model.
			Document annotation = ((TextProperty) frame().findProperty(
					ScriptElementFactory.kAnnotationsPropertyInfo.getID())).getValue();
			assertEquals("MARY walks home.", annotation.getText());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void imageInTheZoomedScriptSitsOnItsOwnLineSpace() throws Exception {
		// as the spelling check marks a word: a drawing attribute set on the painted layout
		fText.addTextStyleFilter(new TextStyleFilter() {
			// Puts an error underline from the start of "falls" to index + 4 of the painted
			// layout, the kind of drawing attribute spelling marks add.
			public void filterStyles(TextStyleFilterEvent event) {
				TextLayout layout = event.layout.getTextLayout();
				int index = layout.getText().indexOf("falls");
				if (index >= 0) {
					TextStyleRange style = layout.getStyleRange(index);
					style.underlineStyle = new UnderlineStyle(LineStyle.ERROR, new Color(255, 90, 60));
					layout.setStyle(style, index, index + 4, false);
				}
			}
		});
		clickAtEnd();
		type("Rain falls");
		// The image is inserted into the 1.5-scaled layout, so its placement is checked at zoom.
		fText.setScale(1.5, 1.5);
		// The caret sits behind "falls", so subtracting 6 for " falls" puts it right after "Rain".
		// For a caret at 14 that gives 8. The image then takes that one offset, and imageOffset +
		// 1 is the space before "falls".
		int imageOffset = fText.getCaretOffset() - " falls".length();
		fText.setCaretOffset(imageOffset);
		TextEditor editor = generator().getEditor();
		ImageData pixels = new ImageData(20, 20, 24, new PaletteData(0xff0000, 0xff00, 0xff));
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 20; y++) {
				pixels.setPixel(x, y, kMagenta);
			}
		}
		// Encodes the pixels as PNG bytes. createEmbeddedImage gets both the pixel data and the
		// encoded bytes, with a 20 mm square size and default margins.
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { pixels };
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		loader.save(png, SWT.IMAGE_PNG);
		Document image = editor.getDocumentFactory().createDocument();
		image.append(editor.getDocumentFactory().createEmbeddedImage(pixels, png.toByteArray(),
				new Length(20, Length.Unit.MM), new Length(20, Length.Unit.MM), new Margins()));
		// flushEvents lets the panel's scheduled updates run before positions are measured.
		editor.pasteDocumentPart(image);
		flushEvents();

		Point imageLine = fText.getLocationAtOffset(imageOffset);
		Point nextWord = fText.getLocationAtOffset(imageOffset + 1);
		Rectangle area = fText.getClientArea();
		// Paints the client area into an off-screen image by sending a Paint event carrying its
		// own GC, instead of reading the screen.
		Image shot = new Image(fText.getDisplay(), area.width, area.height);
		GC gc = new GC(shot);
		Event paint = new Event();
		paint.gc = gc;
		paint.width = area.width;
		paint.height = area.height;
		fText.notifyListeners(SWT.Paint, paint);
		gc.dispose();
		ImageData drawn = shot.getImageData();
		shot.dispose();
		Rectangle magenta = null;
		for (int x = 0; x < drawn.width; x++) {
			for (int y = 0; y < drawn.height; y++) {
				RGB rgb = drawn.palette.getRGB(drawn.getPixel(x, y));
				// The loose thresholds allow for colour conversion. The error underline (255, 90,
				// 60) fails blue > 200, so it does not count as image.
				if (rgb.red > 200 && rgb.green < 100 && rgb.blue > 200) {
					// Grows the bounding box as a union of 1x1 rectangles, one per matching pixel.
					magenta = magenta == null ? new Rectangle(x, y, 1, 1) : magenta.union(new Rectangle(x, y, 1, 1));
				}
			}
		}
		assertTrue("image not drawn", magenta != null);
		// The image top must not reach above the top of its own line.
		assertTrue(magenta + " above its line at " + imageLine, magenta.y >= imageLine.y);
		// Its right edge may reach at most one pixel past where the next character starts.
		assertTrue(magenta + " over the next word at " + nextWord, magenta.x + magenta.width <= nextWord.x + 1);

		// a click on the top of the drawn image selects the image
		click(fText, magenta.x + 5, magenta.y + 3);
		flushEvents();
		// The image counts as one character, so the click selects exactly offset imageOffset with
		// length 1.
		assertEquals(imageOffset, editor.getSelection().getStart());
		assertEquals(1, editor.getSelection().getLength());
	}
}
