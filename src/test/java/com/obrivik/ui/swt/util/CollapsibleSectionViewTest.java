package com.obrivik.ui.swt.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.ui.swt.ObriVik;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sections of the settings pages (J28): a click on the header collapses and expands the section,
 * and a veto keeps a control hidden in an expanded section until its answer changes.
 */
public class CollapsibleSectionViewTest {

	private Shell fShell;

	@Before
	public void setUp() {
		// As the program does at start.
		ObriVik.initPlatform();
		WidgetFactory.init(Display.getDefault());
		fShell = new Shell(Display.getDefault());
		fShell.setLayout(new GridLayout());
	}

	@After
	public void tearDown() {
		fShell.dispose();
	}

	@Test
	public void headerClickAndVetoDecideWhichControlsShow() {
		CollapsibleSectionView section = new CollapsibleSectionView(fShell, "Numbering");
		Label start = label("Start at");
		final Label step = label("Step");
		section.addControl(start);
		section.addControl(step);
		final boolean[] showStep = { false };
		section.addShowControlVeto(new CollapsibleSectionView.ShowControlVeto() {
			@Override
			public boolean showExpandedControl(Control control) {
				return control != step || showStep[0];
			}
		});
		// Vetoes ask for state the settings page sets up later, so they apply at the next update.
		section.updateControlVisibility();
		assertTrue(section.isExpanded());
		assertTrue(start.getVisible());
		assertFalse(step.getVisible());
		assertTrue(((GridData) step.getLayoutData()).exclude);

		// Its answer changed, as when a settings option is switched on.
		showStep[0] = true;
		section.updateControlVisibility();
		assertTrue(step.getVisible());
		assertFalse(((GridData) step.getLayoutData()).exclude);

		click(section);
		assertFalse(section.isExpanded());
		assertFalse(start.getVisible());
		assertFalse(step.getVisible());

		click(section);
		assertTrue(section.isExpanded());
		assertTrue(start.getVisible());
		assertTrue(step.getVisible());
	}

	private Label label(String text) {
		Label label = new Label(fShell, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData());
		return label;
	}

	private static void click(Control control) {
		Event event = new Event();
		event.button = 1;
		control.notifyListeners(SWT.MouseDown, event);
	}

	/**
	 * A combo of a section with nothing selected, as the paper format of a custom page size, shows
	 * its no-selection text.
	 */
	@Test
	public void comboWithoutSelectionShowsItsNoSelectionText() {
		assertTrue(darkPixels("User defined") > darkPixels(null) + 20);
	}

	private int darkPixels(String noSelectionText) {
		MenuCombo combo = new MenuCombo(fShell, null);
		combo.setNoSelectionText(noSelectionText);
		combo.setSize(200, 30);
		fShell.open();
		Image image = new Image(fShell.getDisplay(), 200, 30);
		GC gc = new GC(image);
		combo.print(gc);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		combo.dispose();
		int dark = 0;
		for (int x = 0; x < data.width; x++) {
			for (int y = 0; y < data.height; y++) {
				RGB rgb = data.palette.getRGB(data.getPixel(x, y));
				if (rgb.red + rgb.green + rgb.blue < 384) {
					dark++;
				}
			}
		}
		return dark;
	}
}
