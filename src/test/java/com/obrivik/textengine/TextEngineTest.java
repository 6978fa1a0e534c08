/*
 * Checks font discovery and the text engine's layout, hit testing and drawing against the fonts
 * installed in the platform's font directories. A class-wide setup runs one discovery into a cache
 * file in a temporary folder and registers every family found in a shared font manager, which the
 * tests only read. Layout tests install a font resolver backed by that manager as a static of
 * TextLayout and clear it again in finally, because the static outlives the test. Each test builds
 * its own font cache, engine, layouts and renderer and disposes them in finally. Pixels are read
 * back by reflection from the engine image's private SWT image.
 */
package com.obrivik.textengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.font.FontDiscoveryFinishedEvent;
import com.obrivik.font.FontDiscoveryListener;
import com.obrivik.font.FontDiscoveryProgressEvent;
import com.obrivik.font.FontFinder;
import com.obrivik.font.FontFoundEvent;
import com.obrivik.font.FontManager;
import com.obrivik.font.FontManagerFontResolver;
import com.obrivik.platform.Platform;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J1/J21: font discovery at start and paged-text layout and drawing, through the program's classes
 * over the native text engine (the stand-in built from stubs/textengine).
 */
public class TextEngineTest {

	/**
	 * The folder lives for the whole class and is deleted after it, so each run starts without a
	 * font cache file.
	 */
	@ClassRule
	public static TemporaryFolder sFolder = new TemporaryFolder();

	/**
	 * Filled once in discover and shared by all tests, so any DejaVu family lookup depends on
	 * those fonts being installed.
	 */
	private static FontManager sFontManager;
	/**
	 * Both discoveries use the same path, so the second one can read back what the first one
	 * wrote.
	 */
	private static File sCacheFile;

	/** Finds the fonts of the platform's font directories, as ObriVik.initFontManager does. */
	private static List<FontFamilyInfo> discoverFonts() {
		// The listener fills this list as families are reported; findFonts must have reported them
		// by the time it returns.
		final List<FontFamilyInfo> found = new ArrayList<>();
		// Only fontFound matters here; progress and finish events are ignored.
		FontDiscoveryListener listener = new FontDiscoveryListener() {
			public void fontFound(FontFoundEvent event) {
				found.add(event.getFontFamilyInfo());
			}

			public void fontDiscoveryProgress(FontDiscoveryProgressEvent event) {
			}

			public void fontDiscoveryFinished(FontDiscoveryFinishedEvent event) {
			}
		};
		new FontFinder(sCacheFile.getPath(), Platform.create().getFontDirectories(), listener).findFonts();
		return found;
	}

	@BeforeClass
	public static void discover() throws Exception {
		// The file does not exist yet, so the first discovery starts with no cache to read.
		sCacheFile = new File(sFolder.getRoot(), "font-cache");
		sFontManager = new FontManager("en", "DejaVu Sans");
		// Every family found is registered, including DejaVu Sans Mono, which the fixed-width
		// check below looks up.
		for (FontFamilyInfo family : discoverFonts()) {
			sFontManager.registerFontFamily(family);
		}
	}

	@Test
	public void discoveryFindsDejaVuFamilyAndCachesIt() {
		FontFamilyInfo dejaVu = sFontManager.getFontFamily("DejaVu Sans");
		assertNotNull(dejaVu);
		// Each style slot must hold its own face file, matched by file name so the font directory
		// does not matter.
		assertEquals("DejaVuSans.ttf", new File(dejaVu.getPlainFont().getFilePath()).getName());
		assertEquals("DejaVuSans-Bold.ttf", new File(dejaVu.getBoldFont().getFilePath()).getName());
		assertEquals("DejaVuSans-Oblique.ttf", new File(dejaVu.getItalicFont().getFilePath()).getName());
		assertEquals("DejaVuSans-BoldOblique.ttf", new File(dejaVu.getBoldItalicFont().getFilePath()).getName());
		assertTrue(sFontManager.getFontFamily("DejaVu Sans Mono").isFixedWidth());

		// Resolving bold for a family that has a real bold file gives that file itself, with 0 as
		// the faux style.
		FontReference bold = new FontManagerFontResolver(sFontManager).resolveFont("DejaVu Sans", Font.BOLD);
		assertEquals(dejaVu.getBoldFont().getFilePath(), bold.getFilePath());
		assertEquals(0, bold.getFauxStyle());

		// a second start reads the font infos of unchanged files from the cache file
		assertTrue(sCacheFile.length() > 0);
		// A second discovery passes only if it reports a family equal to the registered one; `|=`
		// keeps the flag true once any family matches.
		boolean again = false;
		for (FontFamilyInfo family : discoverFonts()) {
			again |= family.equals(dejaVu);
		}
		assertTrue(again);
	}

	@Test
	public void styledRunsWrapWithAgreeingOffsetsBoundsAndHits() throws Exception {
		// The text is long enough to wrap into more than two lines at a width of 150.
		String text = "The quick brown fox jumps over the lazy dog and runs off again";
		double width = 150;
		// The resolver is static on TextLayout and is reset to null in finally.
		TextLayout.setFontResolver(new FontManagerFontResolver(sFontManager));
		FontCache fontCache = new FontCache();
		TextEngine engine = new TextEngine(Display.getDefault(), fontCache);
		TextLayout layout = new TextLayout(engine);
		try {
			layout.setFont(new Font("DejaVu Sans", Font.PLAIN, 12));
			layout.setText(text);
			// Makes "quick brown" (offsets 4 through 14; the other tests show the end is
			// inclusive) bold at 18 points, so the first line is taller than the last.
			layout.setStyle(new TextStyle(new Font("DejaVu Sans", Font.BOLD, 18), null, null), 4, 14);
			layout.setWidth(width);

			int lines = layout.getLineCount();
			int[] offsets = layout.getLineOffsets();
			assertTrue(lines > 2);
			// The array holds one start offset per line and then a final entry, which must equal
			// the text length.
			assertEquals(lines + 1, offsets.length);
			assertEquals(text.length(), offsets[lines]);
			// the line with the large bold run is the taller one
			assertTrue(layout.getLineMetrics(0).getAscent() > layout.getLineMetrics(lines - 1).getAscent());
			// The running sum of line heights must equal each line's y, so lines stack with no
			// gaps or overlap.
			double top = 0;
			for (int line = 0; line < lines; line++) {
				Rectangle2D.Double bounds = layout.getLineBounds(line);
				assertEquals(top, bounds.y, 1e-9);
				// No line may extend beyond the wrap width.
				assertTrue(bounds.getMaxX() <= width);
				if (line > 0) {
					// Each line after the first must start right after a space, so breaks fall
					// only between words.
					assertEquals(' ', text.charAt(offsets[line] - 1));
				}
				// Every offset of the line must map back to this line, and hit testing must agree
				// with the caret positions.
				for (int offset = offsets[line]; offset < offsets[line + 1]; offset++) {
					assertEquals(line, layout.getLineIndex(offset));
					Point2D.Double leading = layout.getLocation(offset, false);
					Point2D.Double trailing = layout.getLocation(offset, true);
					assertEquals(bounds.y, leading.y, 1e-9);
					// Hit points sit at the vertical middle of the line.
					double y = bounds.y + bounds.height / 2;
					int[] trail = new int[1];
					// A point a quarter of the way from the leading to the trailing edge hits the
					// offset with trail 0, and one three quarters of the way gives trail 1. For
					// edges at x 10 and 18, x 12 gives trail 0 and x 16 gives trail 1.
					assertEquals(offset, layout.getOffset(leading.x + (trailing.x - leading.x) / 4, y, trail));
					assertEquals(0, trail[0]);
					assertEquals(offset, layout.getOffset(leading.x + (trailing.x - leading.x) * 3 / 4, y, trail));
					assertEquals(1, trail[0]);
				}
				top += bounds.height;
			}
			// The layout's height is the sum of all line heights.
			assertEquals(top, layout.getBounds().height, 1e-9);

			// drawing puts dark pixels into the first line of the SWT image and leaves the rest white
			TextEngineRenderer renderer = engine.createRenderer();
			// The image is wider and taller than the first line, so the corner pixel (199, 119)
			// stays clear of text.
			TextEngineImage image = engine.createImage(200, 120);
			renderer.attachToImage(image);
			renderer.setBackground(new Color(255, 255, 255));
			// Clearing fills with the background set just before it, so this order of calls
			// matters.
			renderer.clearImage();
			renderer.setForeground(new Color(0, 0, 0));
			// Only the foreground pass is requested; the white comes from the clear above.
			renderer.drawText(layout, 0, 0, 1.0, 1.0, 0, -1, Renderer.DRAW_FOREGROUND);
			// The engine image gives no pixel access of its own, so the pixels come from its SWT
			// image.
			ImageData data = swtImage(image).getImageData();
			Rectangle2D.Double first = layout.getLineBounds(0);
			int dark = 0;
			// Only the green channel is tested: black text on white pulls it below 128 in glyph
			// and dark antialiased pixels.
			for (int x = 0; x < (int) first.getMaxX(); x++) {
				for (int y = 0; y < (int) first.getMaxY(); y++) {
					if (data.palette.getRGB(data.getPixel(x, y)).green < 128) dark++;
				}
			}
			// More than 50 dark pixels means glyphs were drawn, not just stray pixels.
			assertTrue(dark > 50);
			assertEquals(new RGB(255, 255, 255), data.palette.getRGB(data.getPixel(199, 119)));
			renderer.dispose();
			image.dispose();
		} finally {
			layout.dispose();
			engine.dispose();
			fontCache.dispose();
			TextLayout.setFontResolver(null);
		}
	}

	@Test
	public void allCapsRunIsLaidOutInCapitalsOverTheTypedText() {
		// Lower-case text, so capitals can come only from the caps style.
		String text = "int. house - night";
		TextLayout.setFontResolver(new FontManagerFontResolver(sFontManager));
		FontCache fontCache = new FontCache();
		TextEngine engine = new TextEngine(Display.getDefault(), fontCache);
		TextLayout typed = new TextLayout(engine);
		TextLayout upper = new TextLayout(engine);
		TextLayout small = new TextLayout(engine);
		try {
			Font font = new Font("DejaVu Sans", Font.PLAIN, 12);
			TextStyle allCaps = new TextStyle(font, null, null);
			// capsStyle is a public field, set after construction.
			allCaps.capsStyle = CapsStyle.ALL_CAPS;
			typed.setFont(font);
			typed.setText(text);
			// The style covers the whole text; the end offset is inclusive.
			typed.setStyle(allCaps, 0, text.length() - 1);
			upper.setFont(font);
			// The reference layout gets the upper-cased text with no caps style.
			upper.setText(text.toUpperCase());

			// same offsets and positions as the upper-cased text, while the text stays as typed
			assertEquals(text, typed.getText());
			// The width and every caret x, including the one at the text's end, must match the
			// reference.
			assertEquals(upper.getBounds().width, typed.getBounds().width, 1e-9);
			for (int offset = 0; offset <= text.length(); offset++) {
				assertEquals(upper.getLocation(offset, false).x, typed.getLocation(offset, false).x, 1e-9);
			}

			// small capitals: lower-case letters as capitals at four fifths of the size
			TextStyle smallCaps = new TextStyle(allCaps);
			smallCaps.capsStyle = CapsStyle.SMALL_CAPS;
			small.setFont(font);
			small.setText("night");
			small.setStyle(smallCaps, 0, 4);
			// The reference is "NIGHT" in plain type at 12 × 0.8 = 9.6 points.
			upper.setFont(new Font("DejaVu Sans", Font.PLAIN, 12 * 0.8f));
			upper.setText("NIGHT");
			assertEquals(upper.getBounds().width, small.getBounds().width, 1e-3);
		} finally {
			typed.dispose();
			upper.dispose();
			small.dispose();
			engine.dispose();
			fontCache.dispose();
			TextLayout.setFontResolver(null);
		}
	}

	@Test
	public void boxOfSeveralIndentedLinesEndsAtTheWidestLine() {
		TextLayout.setFontResolver(new FontManagerFontResolver(sFontManager));
		FontCache fontCache = new FontCache();
		TextEngine engine = new TextEngine(Display.getDefault(), fontCache);
		TextLayout layout = new TextLayout(engine);
		try {
			String text = "The quick brown fox jumps over the lazy dog and runs off again";
			layout.setFont(new Font("DejaVu Sans", Font.PLAIN, 12));
			layout.setText(text);
			layout.setWidth(150);
			// The first line is indented by 40 and each wrapped line by 30.
			layout.setIndent(40);
			layout.setWrapIndent(30);
			assertTrue(layout.getLineCount() > 2);
			// The right edge of the box must reach the rightmost line end.
			double right = 0;
			for (int line = 0; line < layout.getLineCount(); line++) {
				right = Math.max(right, layout.getLineBounds(line).getMaxX());
			}
			Rectangle2D.Double box = layout.getBounds(0, text.length());
			// The box starts at 30, the wrap indent, because the wrapped lines start left of the
			// first line's indent of 40.
			assertEquals(30, box.x, 1e-9);
			assertEquals(right, box.getMaxX(), 1e-9);
		} finally {
			layout.dispose();
			engine.dispose();
			fontCache.dispose();
			TextLayout.setFontResolver(null);
		}
	}

	/** An image in the text whose rows end in opaque near-white (255, 255, 254) is drawn whole. */
	@Test
	public void imageRowEndingInNearWhiteIsDrawnToItsEnd() throws Exception {
		// A 2×1 direct-color image with red, green and blue masks. Pixel 0 stays 0, which is
		// black; pixel 1 becomes (255, 255, 254).
		final ImageData picture = new ImageData(2, 1, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		picture.setPixel(1, 0, 0xFFFFFE);
		// The source gives the SWT ImageData straight from getImageData; it has no URL, and
		// setImageData ignores what it is given.
		ImageSource source = new ImageSource() {
			public String getURL() {
				return null;
			}

			public double getImageWidth() {
				return 2;
			}

			public double getImageHeight() {
				return 1;
			}

			public void setImageData(Object imageData) {
			}

			public Object getImageData() {
				return picture;
			}
		};
		FontCache fontCache = new FontCache();
		TextEngine engine = new TextEngine(Display.getDefault(), fontCache);
		TextEngineRenderer renderer = engine.createRenderer();
		TextEngineImage image = engine.createImage(40, 20);
		try {
			renderer.attachToImage(image);
			// On a black background the black left pixel blends in, so only the near-white half
			// shows.
			renderer.setBackground(new Color(0, 0, 0));
			renderer.clearImage();
			// Scaling 2×1 to 20×10 turns each source pixel into a 10×10 block: x 0 to 9 come from
			// pixel 0 and x 10 to 19 from pixel 1.
			renderer.drawImage(source, 0, 0, 20, 10);
			ImageData data = swtImage(image).getImageData();
			assertEquals(new RGB(0, 0, 0), data.palette.getRGB(data.getPixel(5, 5)));
			// x 15 lies in the near-white block, so a high red value shows the row was drawn to
			// its end.
			assertTrue(data.palette.getRGB(data.getPixel(15, 5)).red > 250);
			// x 30 lies outside the 20-pixel drawing and keeps the background.
			assertEquals(new RGB(0, 0, 0), data.palette.getRGB(data.getPixel(30, 5)));
		} finally {
			renderer.dispose();
			image.dispose();
			engine.dispose();
			fontCache.dispose();
		}
	}

	/**
	 * Follows two private fields by name: fPlatformImage on TextEngineImage, then fSwtImage on the
	 * superclass of that object's class. Renaming either field breaks every drawing test.
	 */
	private static Image swtImage(TextEngineImage image) throws Exception {
		Field platformImage = TextEngineImage.class.getDeclaredField("fPlatformImage");
		platformImage.setAccessible(true);
		Object gtkImage = platformImage.get(image);
		Field swtImage = gtkImage.getClass().getSuperclass().getDeclaredField("fSwtImage");
		swtImage.setAccessible(true);
		return (Image) swtImage.get(gtkImage);
	}
}
