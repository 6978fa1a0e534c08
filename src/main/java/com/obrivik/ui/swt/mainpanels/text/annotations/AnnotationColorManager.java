/*
 * Derives display colours for annotations from their author. colorForAnnotation registers the
 * trimmed author name with the document's author manager and returns that author's colour, falling
 * back to IconFactory's predefined author colour set at index 0 for a null annotation or a missing
 * or blank author. The outline uses that colour unchanged, while the fill is brightened and more
 * saturated; both are returned as SWT RGB values.
 */
package com.obrivik.ui.swt.mainpanels.text.annotations;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.changes.AuthorManager;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.util.ColorUtils;

import org.eclipse.swt.graphics.RGB;

public class AnnotationColorManager {
	final ScriptDocument fDocument;

	public AnnotationColorManager(ScriptDocument document) {
		super();
		fDocument = document;
	}

	public RGB
	getFillColorForAnnotation(AnnotationTextObject ato) {
		Color color = colorForAnnotation(ato);
		return getFillColorFor(color);
	}

	public RGB
	getOutlineColorForAnnotation(AnnotationTextObject ato) {
		Color color = colorForAnnotation(ato);
		return getOutlineColorFor(color);
	}

	public RGB getFillColorFor(Color color) {
		// ensure the fill colours have a good brightness
		color = ColorUtils.addLuminance(color, 32.0f);
		color = ColorUtils.scaleSaturation(color, 1.5f);
		return new RGB(color.getRed(), color.getGreen(), color.getBlue());
	}

	public RGB getOutlineColorFor(Color color) {
		return new RGB(color.getRed(), color.getGreen(), color.getBlue());
	}

	public Color
	colorForAnnotation(AnnotationTextObject ato) {
		// try to find out the author name
		// fall back to some default
		final Color defaultColor =
				IconFactory.getColorFromSetOrRandom(IconFactory.sPredefinedAuthorColors, 0);
		if (ato == null) {
			return defaultColor;
		}
		final String authorString = ato.getAuthor();
		if (authorString == null) {
			return defaultColor;
		}

		// strip whitespace
		final String authorName = authorString.trim();
		if (authorName.length() == 0) {
			return defaultColor;
		}

		// ensure author is in
		AuthorManager authorManager = fDocument.getAuthorManager();
		// ensureAuthor runs first so that findAuthor has an entry even for a name seen for the
		// first time.
		authorManager.ensureAuthor(authorName);

		// lookup author
		return authorManager.findAuthor(authorName).getColor();
	}

}
