package com.obrivik.text.document;

import com.obrivik.text.style.Margins;
import com.obrivik.util.Length;

import org.eclipse.swt.graphics.ImageData;

/**
 * An image embedded in text, with a size and surrounding margins.
 */
public interface ImageObject extends TextObject
{
	/**
	 * Returns this ImageObject so calls can be chained.
	 */
	ImageObject setSize(Length width, Length height);

	Length getWidth();

	Length getHeight();

	/**
	 * Set margins to add around the image.
	 *
	 * @param margins
	 *            the margins.
	 * @return this ImageObject.
	 */
	ImageObject setMargins(Margins margins);

	/**
	 * The margins around the image.
	 *
	 * @return margins.
	 */
	Margins getMargins();

	ImageData getImageData();

	String getImageID();
}
