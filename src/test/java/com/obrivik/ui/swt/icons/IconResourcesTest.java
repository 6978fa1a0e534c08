package com.obrivik.ui.swt.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ObriVik;

/**
 * J1: the icons the program asks for at start load from the shipped icon sets, as do the icon
 * sets of the tags menu and the outline column headers.
 */
public class IconResourcesTest {

	@BeforeClass
	public static void initIcons() {
		// As ObriVik.main does before it creates the first actions.
		ObriVik.initPlatform();
		IconFactory.init(Display.getDefault(), IconFactory.IconSizeMode.AUTO);
	}

	@Test
	public void startIconsLoadInBothSizes() {
		// The icons ObriVik.initActions creates its first actions with.
		for (String name : new String[] { "document new", "document open", "quit", "application settings", "help about" }) {
			assertEquals(name, 16, IconFactory.getIcon(name, false).getImageData(100).width);
			assertEquals(name, 32, IconFactory.getIcon(name, true).getImageData(100).width);
		}
	}

	@Test
	public void iconSetsAndColumnIconsResolve() {
		List<String> tags = IconFactory.getSortedIcons("tags");
		assertTrue(tags.contains("twist"));
		for (String tag : tags) {
			assertNotNull(tag, IconFactory.class.getResource("size16/tags/" + tag + ".png"));
		}
		for (String emoticon : IconFactory.getSortedIcons("emoticons")) {
			assertNotNull(emoticon, IconFactory.class.getResource("size16/emoticons/" + emoticon + ".png"));
		}
		// Column header icons are named by localised messages.
		ImageDescriptor mood = ImageDescriptor.createFromFile(IconFactory.class,
				IconFactory.getColumnIconPath(Messages.OUTLINE_COLUMN_LABEL_ICON_MOOD));
		assertNotNull(mood.getImageData(100));
	}
}
