package com.obrivik.ui.swt.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.junit.Test;

/**
 * Inserting an image into a text (TextEditor's insert image) and the DOCX export tell its format
 * by ImageFormat: PNG and JPEG files are recognised, read and written again in their format.
 */
public class ImageFormatTest {

	private static byte[] encode(int type) {
		ImageData data = new ImageData(8, 6, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int x = 0; x < 8; x++) {
			data.setPixel(x, 2, 0x3366CC);
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { data };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, type);
		return out.toByteArray();
	}

	/** What the insert image action does with the chosen file. */
	private static void assertInsertedFileRecognised(byte[] bytes, String formatName) throws Exception {
		File file = File.createTempFile("image", ".bin");
		try {
			Files.write(file.toPath(), bytes);
			try (FileInputStream in = new FileInputStream(file)) {
				ImageFormat.ImageFormatInfo info = new ImageFormat.ImageFormatInfo();
				ImageFormat.detectFormat(in, info);
				assertEquals(formatName, info.formatName);

				in.getChannel().position(0);
				ImageLoader imageLoader = new ImageLoader();
				ImageData[] array = ImageFormat.loadImage(in, info.fileFormat, imageLoader);
				assertEquals(8, array[0].width);
				assertEquals(6, array[0].height);

				// a scaled image is stored again in the format of its file
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				imageLoader.data = new ImageData[] { array[0].scaledTo(4, 3) };
				ImageFormat.saveImage(out, info.fileFormat, imageLoader);
				assertEquals(formatName, ImageFormat.detectFormat(new ByteArrayInputStream(out.toByteArray())));
			}
		} finally {
			file.delete();
		}
	}

	@Test
	public void insertedPngAndJpegAreRecognised() throws Exception {
		assertInsertedFileRecognised(encode(SWT.IMAGE_PNG), "PNG");
		assertInsertedFileRecognised(encode(SWT.IMAGE_JPEG), "JPEG");
	}

	@Test
	public void dataThatIsNoImageHasNoFormat() {
		assertNull(ImageFormat.detectFormat(new ByteArrayInputStream("no image".getBytes())));
	}
}
