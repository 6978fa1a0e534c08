package com.obrivik.ui.swt.pagedtext;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.font.FontManager;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.text.TextPanelFixture;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J21: a new movie window lays its text out without asking the font manager for the SWT system
 * font (a fontconfig alias such as "Sans"), so no missing-font notice comes up at the start.
 */
public class PagedTextFontTest extends TextPanelFixture {

	private static final List<String> sMissingFamilies = new ArrayList<>();

	@BeforeClass
	public static void recordMissingFamilies() {
		ObriVik.getFontManager().addListener(new FontManager.Listener() {
			public void fontFamilyNotFound(String familyName) {
				sMissingFamilies.add(familyName);
			}
		});
	}

	@Test
	public void newMovieWindowReportsOnlyFamiliesReallyMissing() {
		fText.redraw();
		waitAndFlush(300);
		String systemFamily = fText.getDisplay().getSystemFont().getFontData()[0].getName();
		assertFalse(sMissingFamilies.toString(), sMissingFamilies.contains(systemFamily));

		// a font the text is really set in and that is not installed is still reported
		Font missing = new Font(fText.getDisplay(), "No Such Family", 12, SWT.NORMAL);
		try {
			fText.setFont(missing);
			flushEvents();
			assertTrue(sMissingFamilies.contains("No Such Family"));
		} finally {
			fText.setFont(null);
			missing.dispose();
		}
	}
}
