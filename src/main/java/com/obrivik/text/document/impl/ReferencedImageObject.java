/*
 * Represents an image stored at a URL, along with its width, height and margins. setSize and
 * setMargins return this when nothing changes and a new object otherwise. Pixel data is read from
 * the URL again on every getImageData call, and the URL text serves as the image identity used by
 * equals.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.document.ImageObject;
import com.obrivik.text.style.Margins;
import com.obrivik.util.Length;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.ImageData;

public class ReferencedImageObject extends AbstractImageObject 
{
	private final URL fURL;

	public ReferencedImageObject(URL url, Length width, Length height, Margins margins)
	{
		super(width, height, margins);
		
		if(url == null)
		{
			throw new IllegalArgumentException();
		}
		
		fURL = url;
	}

	public final URL getURL()
	{
		return fURL;
	}
	
	@Override
	public ImageObject setSize(Length width, Length height)
	{
		if(getWidth().equals(width) && getHeight().equals(height))
		{
			return this;
		}
		
		return new ReferencedImageObject(fURL, width, height, getMargins());
	}
	
	@Override
	public ImageObject setMargins(Margins margins)
	{
		if(getMargins().equals(margins))
		{
			return this;
		}
		
		return new ReferencedImageObject(fURL, getWidth(), getHeight(), margins);
	}
	
	@Override
	public ImageData getImageData()
	{
		InputStream stream = null;
		try
		{
			// Any failure, from opening the stream to decoding it as SWT ImageData, is logged as a
			// warning and yields null, so callers must handle a missing image.
			stream = fURL.openStream();
			stream = new BufferedInputStream(stream);
			return new ImageData(stream);
		}
		catch(Throwable t)
		{
			Logger.getLogger(getClass()).warn(
				"Failed to load image data from '" + fURL + "'", t);
			return null;
		}
		finally
		{
			// Once created, the buffered wrapper is what stream refers to, and closing it also
			// closes the URL stream beneath; close errors are dropped so they cannot replace the
			// returned result.
			if(stream != null)
			{
				try
				{
					stream.close();
				}
				catch(Exception e)
				{
					// ignore
				}
			}
		}
	}
	
	@Override
	public String getImageID()
	{
		return fURL.toString();
	}

	@Override
	public boolean equals(Object other)
	{
		if(other == this)
		{
			return true;
		}
		
		if(other == null || other.getClass() != this.getClass())
		{
			return false;
		}
		
		ReferencedImageObject otherImage = (ReferencedImageObject) other;
		// The exact class check keeps subclasses from ever equalling this class, and the URLs are
		// compared by their text.
		return this.getImageID().equals(otherImage.getImageID()) &&
			this.getMargins().equals(otherImage.getMargins()) &&
			this.getWidth().equals(otherImage.getWidth()) &&
			this.getHeight().equals(otherImage.getHeight());
	}
}
