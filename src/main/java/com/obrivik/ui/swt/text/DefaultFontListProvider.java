package com.obrivik.ui.swt.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.FontData;

/**
 * A simple {@link FontListProvider} implementation that returns the fonts available on the display device.
 */
public class DefaultFontListProvider implements FontListProvider {

	private Device fDevice;
	private List<Integer> fFontSizes = new ArrayList<Integer>();

	public DefaultFontListProvider(Device device) {
		fDevice = device;
		Integer sizes[] = new Integer[] {6, 8, 9, 10, 11, 12, 14, 24, 36, 48};
		for (int i = 0; i < sizes.length; i++) {
			fFontSizes.add(sizes[i]);
		}
	}

	public List<String> getFontLabels() {
		// Asks for scalable fonts of every face name.
		FontData fontData[] = fDevice.getFontList(null, true);
		// The set merges names that appear once per style. The result is sorted by plain,
		// case-sensitive String order.
		Set<String> fontNames = new HashSet<String>();
		for (int i = 0; i < fontData.length; i++) {
			String fontName = fontData[i].getName();

			// make sure to omit vertical fonts as names start with '@' here
			if (fontName.startsWith("@")) { //$NON-NLS-1$
				continue;
			}

			fontNames.add(fontName);
		}
		List<String> result = new ArrayList<String>(fontNames);
		Collections.sort(result);
		return result;
	}

	public List<Integer> getFontSizes() {
		// Returns the internal list itself, so changes made by callers alter later results.
		return fFontSizes;
	}

	public String mapLabelToFontName(String fontLabel) {
		// Labels are the font names themselves.
		return fontLabel;
	}

}
