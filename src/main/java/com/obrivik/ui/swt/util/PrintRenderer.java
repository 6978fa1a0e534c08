package com.obrivik.ui.swt.util;

import com.obrivik.exporters.SideBySideTextDocumentLayouter;
import com.obrivik.exporters.TextDocumentLayouter;
import com.obrivik.i18n.I18n;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.ImageBuffer;
import com.obrivik.textengine.ImageSource;
import com.obrivik.textengine.TextStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.pagedtext.PageContentIterator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Prints a {@link TextDocumentLayouter}.
 * <p>
 * The page range for printing is determined from the layouter's page count,
 * and the pages are printed by iterating over the document pages.
 * </p>
 */
public final class PrintRenderer {

	private static final int kScreenDPI = 72;

	

	/**
	 * Print {@link Shell}'s {@link TextDocumentLayouter} contents
	 * @param jobName the name of the print job
	 * @param layouter the text document layouter
	 * @param pageCount the page count of the layouter, or -1 if it is unknown
	 * @param parent the parent shell
	 * @param previousPrinterData an optional {@link PrinterData} instance from a previous invocation of this method
	 * @return the chosen {@link PrinterData} or {@code null} if the print job has been canceled by the user
	 */
//print dialog
	public static PrinterData print(final String jobName,
			final TextDocumentLayouter layouter,
			int pageCount,
			final Shell parent,
			PrinterData previousPrinterData, final I18n i18n) {
		try {
			boolean isFirstDialog = previousPrinterData == null;
			if (previousPrinterData == null) {
				previousPrinterData = new PrinterData();
			}
			PrinterData printerData = previousPrinterData;


			if (layouter instanceof SideBySideTextDocumentLayouter) {
				printerData.orientation = PrinterData.LANDSCAPE;
			} else {
				printerData.orientation = PrinterData.PORTRAIT;
			}
			PrintDialog printDialog = new PrintDialog(parent, SWT.NONE);
			printDialog.setPrinterData(printerData);
			if (isFirstDialog) {
				if (pageCount > 0) {
					printDialog.setStartPage(1);
					printDialog.setEndPage(pageCount);
				}
				printDialog.setScope(PrinterData.ALL_PAGES);
			}
			final PrinterData printerData2 = printDialog.open();
			if (printerData2 == null) {
				return null;
			}
			final Printer printer = new Printer(printerData2);
			final Point dpi = printer.getDPI();
			final Rectangle trim = printer.computeTrim(0, 0, 0, 0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						printer.startJob(jobName);
						renderJob(printer, printerData2, layouter, dpi.x / (double) kScreenDPI, dpi.y / (double) kScreenDPI, -trim.x, -trim.y);
					} catch (final Throwable t) {
						Logger.getLogger(PrintRenderer.class).error("Failed to print", t);

						ObriVik.scheduleIdleRunnable(new Runnable() {
							@Override
							public void run() {
								final Display display = Display.getCurrent();
								if (display.isDisposed()) return;
								ObriVik.showCrashDialog(display, t);
							}
						});
					} finally {
						printer.endJob();
						printer.dispose();
					}
				}
			}).start();
			return printerData2;
		} catch (Exception ex) {
			final String message = ex.getLocalizedMessage();
			Display.getDefault().asyncExec(new Runnable() {

				@Override

				public void run() {

					final MessageBox messageBox = new MessageBox(parent, SWT.ICON_ERROR |SWT.OK);

					messageBox.setText("Drucken fehlgeschlagen");

					String errorMessage = i18n.format(Messages.PRINT_RENDERER_ERROR);

					errorMessage = errorMessage.replace("%JobName%", jobName);

					if (message != null) {

						errorMessage = errorMessage.replace("%Error%", message);

					} else {

						errorMessage = errorMessage.replace("%Error%",i18n.format(Messages.PRINT_RENDERER_UNKOWN_ERROR));

					}

					messageBox.setMessage(errorMessage);

					messageBox.open();
				}

			});

			Logger.getLogger(PrintRenderer.class).error("Failed to print document", ex);

			return previousPrinterData;
		}
	}

	private static void renderJob(final Printer printer,
			PrinterData printerData,
			TextDocumentLayouter layouter,
			final double scaleX,
			final double scaleY,
			final int imageableX,
			final int imageableY) {
		
		ObriVik.registerBundledFonts(printer);

		final GC gc = new GC(printer);
		gc.setLineWidth((int) Math.max(scaleY, 1));

		Transform rotation;
		if (layouter instanceof SideBySideTextDocumentLayouter && printerData.orientation != PrinterData.LANDSCAPE) {
			rotation = new Transform(printer);
			rotation.translate(0, printer.getBounds().height);
			rotation.rotate(-90);
		} else {
			rotation = null;
		}

		final StringBuilder buffer = new StringBuilder();
		int firstPage = 0;
		final int pageCount = layouter.countPages();
		int lastPage = pageCount - 1;
		if (printerData.scope == PrinterData.PAGE_RANGE) {
			// Take human indexing into account
			int offset = -1; // 1 -> 0

			firstPage = Math.max(firstPage, printerData.startPage + offset);
			lastPage = Math.min(lastPage, printerData.endPage + offset);

			if (firstPage > lastPage) {
				if (firstPage < pageCount) {
					// OK: print through the end of the document
					int tmp = lastPage;
					lastPage = firstPage;
					firstPage = tmp;
				} else {
					// Even worse: tough luck
					firstPage = lastPage;
				}
			}
		}

		final FontRegistry fontRegistry = new FontRegistry(printer);
		final ColorRegistry colorRegistry = new ColorRegistry(printer);

		try {
		layouter.iteratePages(firstPage, lastPage, new PageContentIterator() {
			
			@Override
			public void startPage(int pageIndex) {
				printer.startPage();
				gc.setTransform(rotation);
			}

			@Override
			public void endPage() {
				printer.endPage();
			}

			@Override
			public void drawGlyph(double x, double y, double width, double height, double a, double d, double l, double t, char character, TextStyle style) {
				if (character == '\n' || character == '\u2028') {
					return;
				}
				x *= scaleX;
				y *= scaleY;
				width *= scaleX;
				height *= scaleY;
				a *= scaleY;
				d *= scaleY;
				l *= scaleY;
				t *= scaleY;
				int extraPixelsAhead = 0;
				boolean isTransparent = true;
				if (style != null) {
					gc.setFont(fontRegistry.getSWTFontFor(style.font));
					gc.setForeground(colorRegistry.getSWTColorFor(style.foreground));
					if (style.background != null) {
						gc.setBackground(colorRegistry.getSWTColorFor(style.background));
					}
					if (style.background != null && (style.background.getRed() != 0xFF || style.background.getGreen() != 0xFF || style.background.getBlue() != 0xFF)) {
						isTransparent = false;
					}
					final FontMetrics fontMetrics = gc.getFontMetrics();
					extraPixelsAhead = fontMetrics.getAscent() + fontMetrics.getLeading();
				}
				int xInt = (int) x - imageableX;
				double baselineFloat = y + a - imageableY;
				if (character != '\u0009' && character != '\uFFFC') {
					buffer.append(character);
					String string = buffer.toString();
					gc.drawString(string, xInt, (int) (baselineFloat - extraPixelsAhead), isTransparent);
					buffer.delete(0, buffer.length());
				}
				if (style != null && (style.strikeThroughStyle != null || style.underlineStyle != null)) {
					int x2 = (int) Math.round(x + width) - imageableX;
					if (style.strikeThroughStyle != null) {
						if (style.strikeThroughStyle.getColor() != null) {
							gc.setForeground(colorRegistry.getSWTColorFor(style.strikeThroughStyle.getColor()));
						}
						int y2 = (int) Math.round(baselineFloat - t / 3.5);
						gc.drawLine(xInt, y2, x2, y2);
					}
					if (style.underlineStyle != null) {
						if (style.underlineStyle.getColor() != null) {
							gc.setForeground(colorRegistry.getSWTColorFor(style.underlineStyle.getColor()));
						}
						int y2 = (int) Math.round(baselineFloat + t / 6.0);
						gc.drawLine(xInt, y2, x2, y2);
					}
				}
			}
			
			@Override
			public void drawImage(ImageSource source, double x, double y, double width, double height) {
				final String SRC = null;
				final String DATA = null;
				Image image = null;
				try {
					image = getSwtImageFrom(printer, source);
					x *= scaleX;
					y *= scaleY;
					width *= scaleX;
					height *= scaleY;
					int xInt = (int) x - imageableX;
					int yInt = (int) y - imageableY;

					Rectangle bounds = image.getBounds();
					gc.drawImage(
							image,
							0, 0, bounds.width, bounds.height,
							xInt, yInt, (int) width, (int) height);
				} catch (Exception ex) {
					Logger.getLogger(getClass()).warn("No ImageData for URL '" + SRC + "' and data '" + DATA + "'", ex);
				} finally {
					if (image != null) {
						image.dispose();
					}
				}
			}

			private Image getSwtImageFrom(Device device, ImageSource source) throws IOException {
				try {
					final URL url = new URL(source.getURL());
					try (InputStream inputStream = url.openStream()) {
						return new Image(device, inputStream);
					}
				} catch (MalformedURLException ex) {
					// no URL, must be data...
					Object imageData = source.getImageData();
					if (imageData instanceof ImageData) {
						return new Image(printer, (ImageData) imageData);
					}
					if (imageData instanceof ImageBuffer) {
						ImageBuffer imageBuffer = (ImageBuffer) imageData;
						ImageData imageData2 = new ImageData(
								imageBuffer.getWidth(),
								imageBuffer.getHeight(),
								24,
								new PaletteData(0xFF0000, 0xFF00, 0xFF),
								3 * imageBuffer.getWidth(),
								imageBuffer.getColorData());
						return new Image(printer, imageData2);
					}
					throw new RuntimeException("Unknown image data class");
				}
			}
		});
		} finally {
		fontRegistry.dispose();
		colorRegistry.dispose();
		gc.dispose();
		layouter.dispose();
		if (rotation != null) {
			rotation.dispose();
		}
		}
	}

	private static class FontRegistry {

		private final Device device;
		private final HashMap<Font, org.eclipse.swt.graphics.Font> fontMap;

		FontRegistry(Device device) {
			this.device = device;
			this.fontMap = new HashMap<Font, org.eclipse.swt.graphics.Font>();
		}

		org.eclipse.swt.graphics.Font getSWTFontFor(Font font) {
			org.eclipse.swt.graphics.Font swtFont = fontMap.get(font);
			if (swtFont == null) {
				FontData fontData = new FontData(font.getName(), Math.round(font.getSize()), font.getStyle());
				swtFont = new org.eclipse.swt.graphics.Font(device, fontData);
				fontMap.put(font, swtFont);
			}
			return swtFont;
		}

		void dispose() {
			for (Map.Entry<Font, org.eclipse.swt.graphics.Font> entry: fontMap.entrySet()) {
				entry.getValue().dispose();
			}
			fontMap.clear();
		}

	}

	private static class ColorRegistry {

		private final Device device;
		private final HashMap<Color, org.eclipse.swt.graphics.Color> colorMap;

		ColorRegistry(Device device) {
			this.device = device;
			this.colorMap = new HashMap<Color, org.eclipse.swt.graphics.Color>();
		}

		org.eclipse.swt.graphics.Color getSWTColorFor(Color color) {
			org.eclipse.swt.graphics.Color swtColor = colorMap.get(color);
			if (swtColor == null) {
				swtColor = new org.eclipse.swt.graphics.Color(device, color.getRed(), color.getGreen(), color.getBlue());
				colorMap.put(color, swtColor);
			}
			return swtColor;
		}
		
		void dispose() {
			for (Map.Entry<Color, org.eclipse.swt.graphics.Color> entry: colorMap.entrySet()) {
				entry.getValue().dispose();
			}
			colorMap.clear();
		}

	}

}
