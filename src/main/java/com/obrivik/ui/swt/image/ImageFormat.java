package org.eclipse.swt.internal.image;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

public class ImageFormat {
	public interface FormatListener {
		public void imageDetected(FileFormat fileFormat, int index, String extension);
		public void detectionFailed();
	}

	public static void detectFormat(InputStream stream, FormatListener listener) {
		LEDataInputStream inputStream = wrapStream(stream);
		// Index 0 is never probed, and null entries are skipped. The first format whose probe
		// returns non-null wins, so array order decides between formats that both match.
		for (int i = 1; i < FileFormat.FORMATS.length; i++) {
			String extension = FileFormat.FORMATS[i];
			if (extension != null) {
				// A probe that throws counts as no match, and the next format is tried.
				try {
					FileFormat fileFormat = FileFormat.getFileFormat(inputStream, extension);
					if (fileFormat != null) {
						listener.imageDetected(fileFormat, i, extension);
						return;
					}
				} catch (Throwable e) {
					/* Ignore. */
				}
			}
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

	private static LEDataInputStream wrapStream(InputStream stream) {
		return new LEDataInputStream(stream);
	}

	private static LEDataOutputStream wrapStream(OutputStream stream) {
		return new LEDataOutputStream(stream);
	}

	public static ImageData[] loadImage(InputStream stream, FileFormat format, ImageLoader loader) {
		format.loader = loader;
		loader.data = format.loadFromStream(wrapStream(stream));
		return loader.data;
	}

	public static void saveImage(OutputStream stream, FileFormat format, ImageLoader loader) {
		format.loader = loader;
		format.unloadIntoStream(loader, wrapStream(stream));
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
