package com.obrivik.ui.swt.references;

import com.obrivik.model.FileReference;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.ui.swt.icons.IconFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Icons of references to elements of a document ("internal" references), chosen by the type of the
 * referenced element that the reference stores in property 409 (the simple class name, for example
 * "Character" or "Plot"). The images are cached here and disposed with the display; callers must
 * not dispose them.
 */
class ReferenceIcons {

	private static final String kDefaultIcon = "reference"; //$NON-NLS-1$

	private static final Map<String, String> sIconNames = new HashMap<String, String>();
	static {
		sIconNames.put("Character", "people"); //$NON-NLS-1$ //$NON-NLS-2$
		sIconNames.put("Location", "location"); //$NON-NLS-1$ //$NON-NLS-2$
		sIconNames.put("Plot", "storylines"); //$NON-NLS-1$ //$NON-NLS-2$
		sIconNames.put("Note", "idea"); //$NON-NLS-1$ //$NON-NLS-2$
		sIconNames.put("Station", "scene board"); //$NON-NLS-1$ //$NON-NLS-2$
		sIconNames.put("Step", "scene board"); //$NON-NLS-1$ //$NON-NLS-2$
		sIconNames.put("Scene", "scene board"); //$NON-NLS-1$ //$NON-NLS-2$
		sIconNames.put("Frame", "scene board"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static final Map<String, Image> sImages = new HashMap<String, Image>();

	/**
	 * @return the icon of the type of the referenced element, or null if none can be loaded
	 */
	static Image getIcon(FileReference reference, ScriptDocument document, final Display display, boolean large) {
		String type = reference.getValue(PropertyIDs.REFERENCE_DATA_TYPE, ""); //$NON-NLS-1$
		String iconName = type != null ? sIconNames.get(type) : null;
		if (iconName == null) {
			iconName = kDefaultIcon;
		}
		String key = iconName + (large ? "/large" : "/small"); //$NON-NLS-1$ //$NON-NLS-2$
		synchronized (sImages) {
			Image image = sImages.get(key);
			if (image != null && !image.isDisposed()) {
				return image;
			}
			try {
				image = IconFactory.getIcon(iconName, large).createImage(display);
			} catch (RuntimeException e) {
				Logger.getLogger(ReferenceIcons.class).warn("No icon '" + iconName + "' for references", e); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			if (sImages.isEmpty()) {
				display.disposeExec(new Runnable() {
					@Override
					public void run() {
						synchronized (sImages) {
							for (Image i : sImages.values()) {
								i.dispose();
							}
							sImages.clear();
						}
					}
				});
			}
			sImages.put(key, image);
			return image;
		}
	}
}
