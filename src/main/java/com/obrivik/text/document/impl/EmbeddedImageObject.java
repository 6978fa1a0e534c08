/*
 * Places pooled image data in the text at a given width, height and margins. Each instance
 * registers itself with the shared ImageDataRef when built and unregisters in finalize, so the
 * count follows the live objects. setSize and setMargins never change this object: they return it
 * unchanged when nothing differs, otherwise a new instance on the same reference.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.document.ImageDataPool;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.style.Margins;
import com.obrivik.util.Length;

import org.eclipse.swt.graphics.ImageData;

public class EmbeddedImageObject extends AbstractImageObject {
	private final ImageDataPool.ImageDataRef fImageData;

	public EmbeddedImageObject(ImageDataPool.ImageDataRef id, Length width, Length height, Margins margins) {
		super(width, height, margins);

		if(id == null)
			throw new IllegalArgumentException();

		fImageData = id;
		// One reference per instance; the matching removeReference happens only when the garbage
		// collector finalizes this object.
		fImageData.addReference();
	}

	@Override
	protected void finalize() throws Throwable {
		fImageData.removeReference();
		super.finalize();
	}

	public ImageObject setSize(Length width, Length height) {
		// Returning this when both lengths are equal avoids creating an object and adding another
		// reference to the pooled data.
		if(getWidth().equals(width) && getHeight().equals(height))
			return this;
		else
			return new EmbeddedImageObject(fImageData, width, height, getMargins());
	}

	public ImageObject setMargins(Margins margins) {
		if(getMargins().equals(margins))
			return this;
		else
			return new EmbeddedImageObject(fImageData, getWidth(), getHeight(), margins);
	}

	public ImageData getImageData() {
		return fImageData.getImageData();
	}

	public ImageDataPool.ImageDataRef getImageDataRef() {
		return fImageData;
	}

	public String getImageID() {
		return fImageData.getID();
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(obj == null || obj.getClass() != getClass())
			return false;
		EmbeddedImageObject other = (EmbeddedImageObject)obj;
		// Equality uses the image ID rather than the reference object, so two instances on
		// different refs with the same ID, size and margins are equal.
		return getImageID().equals(other.getImageID())
			&& getMargins().equals(other.getMargins())
			&& getWidth().equals(other.getWidth())
			&& getHeight().equals(other.getHeight());
	}
}
