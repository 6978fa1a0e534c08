/*
 * Wraps an SWT Image as a ToolKitTextObject so it can be placed in text. Its width is the image
 * width, and its height is split into ascent and descent, with about three quarters above the
 * baseline. Two adapters count as equal only when they hold the same Image instance.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.ToolKitTextObject;

import org.eclipse.swt.graphics.Image;

public class SwtImageAdapter implements ToolKitTextObject
{
	private Image fImage;
	
	public SwtImageAdapter(Image image)
	{
		fImage = image;
	}
	
	public int getWidth()
	{
		return fImage.getBounds().width;
	}

	public int getAscent(int width)
	{
		// Subtracting the integer quarter keeps ascent plus descent equal to the image height; for
		// example, a height of 10 gives a descent of 2 and an ascent of 8.
		return fImage.getBounds().height - fImage.getBounds().height / 4;
	}

	public int getDescent(int width)
	{
		return fImage.getBounds().height / 4;
	}

	public Image getToolKitObject()
	{
		return fImage;
	}

	public boolean contentsEqual(TextObject textObject)
	{
		if (textObject == this)
			return true;
		
		if (textObject == null || textObject.getClass() != this.getClass())
			return false;

		SwtImageAdapter sia = (SwtImageAdapter)textObject;
		// Equality is by Image identity; two separate images with identical pixels are not equal.
		return fImage == sia.fImage;
	}
}
