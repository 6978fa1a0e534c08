/*
 * Keeps the width, height and margins of an image object, checked once in the constructor so the
 * final getters can return them as stored. Content comparison goes through equals.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.style.Margins;
import com.obrivik.util.Length;

public abstract class AbstractImageObject implements ImageObject
{
	private final Length fWidth, fHeight;
	private final Margins fMargins;
	
	
	
	protected AbstractImageObject(Length width, Length height, Margins margins)
	{
		// Length.ZERO.compareTo(width) >= 0 rejects a zero or negative width as well as null, so
		// every image built here has a strictly positive size; height is checked the same way.
		if (width == null || Length.ZERO.compareTo(width) >= 0)
			throw new IllegalArgumentException("Illegal image width: " + width);
		if (height == null || Length.ZERO.compareTo(height) >= 0)
			throw new IllegalArgumentException("Illegal image height: " + height);
		if (margins == null)
			throw new IllegalArgumentException();
		
		fWidth = width;
		fHeight = height;
		fMargins = margins;
	}
	
	
	
	/**********************************************************************************************************
	 * 
	 * Implementation.
	 * 
	 **********************************************************************************************************/
	
	@Override
	public final Length getWidth()
	{
		return fWidth;
	}
	
	
	@Override
	public final Length getHeight()
	{
		return fHeight;
	}
	
	
	@Override
	public final Margins getMargins()
	{
		return fMargins;
	}
	
	
	@Override
	public boolean contentsEqual(TextObject o)
	{
		return equals(o);
	}
}
