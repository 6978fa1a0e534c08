package com.obrivik.ui.swt.image;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

public class ImageFormat {
	/**
	 * Format names by SWT image type (SWT.IMAGE_BMP ... SWT.IMAGE_OS2_BMP).
	 */
	private static final String[] FORMATS = { "WinBMP", "WinBMP", "GIF", "WinICO", "JPEG", "PNG", "TIFF", "OS2BMP" };

	/**
	 * A detected image format: the SWT image type ImageLoader reads and writes it by.
	 */
	public static class FileFormat {
		public final int type;

		FileFormat(int type) {
			this.type = type;
		}
	}

	public interface FormatListener {
		public void imageDetected(FileFormat fileFormat, int index, String extension);
		public void detectionFailed();
	}

	public static void detectFormat(InputStream stream, FormatListener listener) {
		// The format is the type ImageLoader finds while reading the image; a stream it cannot
		// read counts as no match.
		int type;
		try {
			type = new ImageLoader().load(wrapStream(stream))[0].type;
		} catch (Throwable e) {
			type = SWT.IMAGE_UNDEFINED;
		}
		if (type >= 0 && type < FORMATS.length) {
			listener.imageDetected(new FileFormat(type), type, FORMATS[type]);
			return;
		}

		/* Unable to detect. */
		listener.detectionFailed();
	}

	public static String detectFormat(InputStream stream) {
		ImageFormatInfo info = new ImageFormatInfo();
		detectFormat(stream, info);
		// Null when no format matched, because detectionFailed leaves the fields unset.
		return info.formatName;
	}

	/**
	 * ImageLoader closes the stream it reads; the caller's stream stays open, so it can be
	 * rewound and read again.
	 */
	private static InputStream wrapStream(InputStream stream) {
		return new FilterInputStream(stream) {
			@Override
			public void close() {
			}
		};
	}

	public static ImageData[] loadImage(InputStream stream, FileFormat format, ImageLoader loader) {
		// ImageLoader finds the format itself; it fills loader.data.
		return loader.load(wrapStream(stream));
	}

	public static void saveImage(OutputStream stream, FileFormat format, ImageLoader loader) {
		loader.save(stream, format.type);
	}

	public static class ImageFormatInfo implements FormatListener {
		public int formatIndex;
		public String formatName;
		public FileFormat fileFormat;

		@Override
		public void imageDetected(FileFormat fileFormat, int formatIndex, String formatName) {
			this.fileFormat = fileFormat;
			this.formatIndex = formatIndex;
			this.formatName = formatName;
		}

		/**
		 * Leaves formatIndex at 0 and the other fields null.
		 */
		@Override
		public void detectionFailed() {}
	}
}
