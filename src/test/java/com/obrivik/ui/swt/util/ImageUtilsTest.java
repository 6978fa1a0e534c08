/*
 * Checks ImageUtils on SWT ImageData in three ways. Embedded images go into styled-text XML
 * through StyledTextTransfer and come back through StyledTextXmlReader. Scaling fits a bounding
 * size and keeps the aspect ratio. Loading an unreadable file gives null. createImage builds
 * deterministic images with per-pixel alpha, and assertSamePixels compares them by palette RGB and
 * alpha, so two images that store pixels in different formats still compare equal.
 */
package com.obrivik.ui.swt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.document.impl.EmbeddedImageObject;
import com.obrivik.text.document.xml.DefaultStyledTextXmlContext;
import com.obrivik.text.document.xml.StyledTextXmlReader;
import com.obrivik.text.style.Margins;
import com.obrivik.ui.swt.text.StyledTextTransfer;
import com.obrivik.util.Length;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.junit.Test;

/**
 * Images embedded in styled text (copy, drag and the document files store them so): ImageUtils
 * writes them into the XML and the program's reader gives back the same image.
 */
public class ImageUtilsTest {

	/**
	 * One factory builds both the written and the read document, so the text objects on both sides
	 * are of the same factory's types.
	 */
	private final DefaultDocumentFactory fFactory = new DefaultDocumentFactory(new I18nManager(Locale.US, null).getDefaultI18n());

	@Test
	public void embeddedImageReadsBackWithSameSizeAndPixels() throws Exception {
		// Seeds 0 and 90 give the two images different colours, so a swap would fail the pixel
		// checks; at pixel (1,0), red is 37 with seed 0 and 127 with seed 90.
		ImageData drawn = createImage(7, 5, 0);
		// An image that came from a file keeps its file data, written as it is.
		ImageData loaded = createImage(4, 6, 90);
		byte[] fileData = ImageUtils.convertToPng(loaded);

		Document text = fFactory.createDocument();
		text.append("Look: ");
		text.append(fFactory.createEmbeddedImage(drawn, null, new Length(7, Length.Unit.PIXEL), new Length(5, Length.Unit.PIXEL), new Margins()));
		text.append(fFactory.createEmbeddedImage(loaded, fileData, new Length(4, Length.Unit.PIXEL), new Length(6, Length.Unit.PIXEL), new Margins()));

		// The whole text goes to XML; the count below splits with limit -1, so the number of parts
		// minus one is exactly the number of matches, even when a match ends the string.
		String xml = StyledTextTransfer.toXML(text.getPart(0, text.getTextLength())).toString("UTF-8");
		// Only the image without file data is converted to PNG and marked so.
		assertEquals(1, xml.split("type=\"image/png\"", -1).length - 1);

		// nextTag moves the reader from the document start to the root element before readDocument
		// takes over.
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		reader.nextTag();
		Document read = fFactory.createDocument();
		StyledTextXmlReader.readDocument(read, reader, new DefaultStyledTextXmlContext(null, null, fFactory));

		// "Look: " fills offsets 0 to 5, so the first image object sits at offset 6 and the second
		// at 7, each taking one text position.
		assertEquals(text.getText(), read.getText());
		assertSamePixels(drawn, imageAt(read, 6));
		assertSamePixels(loaded, imageAt(read, 7));
	}

	@Test
	public void scalingFitsIntoTheSizeAndKeepsTheAspectRatio() {
		ImageData photo = createImage(40, 20, 0);
		// 40x20 fitted into 10: the longer side 40 becomes 10, a factor of 1/4, so the height 20
		// becomes 5.
		ImageData scaled = ImageUtils.scaleImage(photo, ImageUtils.kScaleSmooth, null, 10);
		assertEquals(10, scaled.width);
		assertEquals(5, scaled.height);
		// A uniform area stays the same colour when averaged.
		ImageData plain = new ImageData(8, 8, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				plain.setPixel(x, y, 0x336699);
			}
		}
		// Every source pixel is 0x336699, so whatever pixels the smooth scaling blends for (1,1),
		// the result must be exactly that colour.
		ImageData small = ImageUtils.scaleImage(plain, ImageUtils.kScaleSmooth, null, 2);
		assertEquals(new RGB(0x33, 0x66, 0x99), small.palette.getRGB(small.getPixel(1, 1)));

		// Small images are enlarged only on request.
		ImageData icon = createImage(16, 8, 0);
		assertEquals(16, ImageUtils.scaleImage(icon, ImageUtils.kScaleSmooth, null, 32).width);
		// With kScaleEnlarge added, 16x8 is doubled to fit 32, giving 32x16.
		ImageData large = ImageUtils.scaleImage(icon, ImageUtils.kScaleSmooth | ImageUtils.kScaleEnlarge, null, 32);
		assertEquals(32, large.width);
		assertEquals(16, large.height);
	}

	@Test
	public void unreadableImagesGiveNull() throws Exception {
		// The file has a .png suffix but holds text, so the suffix alone must not make it load.
		File notAnImage = File.createTempFile("reference", ".png");
		try {
			Files.write(notAnImage.toPath(), "no image".getBytes("UTF-8"));
			assertNull(ImageUtils.loadImageData(notAnImage.getPath()));
			// The File overload on a path that does not exist also gives null.
			assertNull(ImageUtils.loadImageData(new File(notAnImage.getPath() + ".missing")));
		} finally {
			notAnImage.delete();
		}
		// A PNG written by SWT's own ImageLoader shows that a valid file does load.
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { createImage(3, 3, 0) };
		File png = File.createTempFile("reference", ".png");
		try {
			loader.save(png.getPath(), SWT.IMAGE_PNG);
			ImageData data = ImageUtils.loadImageData(png.getPath());
			assertEquals(3, data.width);
			assertEquals(3, data.height);
		} finally {
			png.delete();
		}
	}

	private static ImageData imageAt(Document document, int offset) {
		TextObject object = document.textObjectAt(offset);
		assertTrue(object instanceof EmbeddedImageObject);
		return ((ImageObject) object).getImageData();
	}

	/**
	 * An image with distinct colours and alpha values per pixel.
	 */
	private static ImageData createImage(int width, int height, int seed) {
		// 24-bit direct palette with one byte each for red, green and blue, matching the packed
		// values set below.
		ImageData image = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each channel is masked to 0..255; at (2,1) with seed 0, red is 74, green 53 and
				// blue 22.
				image.setPixel(x, y, ((x * 37 + seed) & 0xFF) << 16 | ((y * 53 + seed) & 0xFF) << 8 | ((x * y * 11) & 0xFF));
				// Alpha runs from 56 to 255; in a 7-wide image pixel (2,1) has index 9, 9*5 = 45,
				// so its alpha is 210.
				image.setAlpha(x, y, 255 - ((x + y * width) * 5 % 200));
			}
		}
		return image;
	}

	/**
	 * Colours are compared through each palette, since the image read back may use another depth
	 * or palette.
	 */
	private static void assertSamePixels(ImageData expected, ImageData actual) {
		assertEquals(expected.width, actual.width);
		assertEquals(expected.height, actual.height);
		for (int y = 0; y < expected.height; y++) {
			for (int x = 0; x < expected.width; x++) {
				assertEquals(expected.palette.getRGB(expected.getPixel(x, y)), actual.palette.getRGB(actual.getPixel(x, y)));
				assertEquals(expected.getAlpha(x, y), actual.getAlpha(x, y));
			}
		}
	}
}
