package com.obrivik.textengine;

/**
 * Sizes are in 1/72 inch. Image data is an untyped Object whose type implementations and callers
 * must agree on.
 */
public interface ImageSource {

	public abstract String getURL();

	/**
	 * Returns the image size with 1/72 inch as main unit (width).
	 * 
	 * @return image width
	 */
	public abstract double getImageWidth();

	/**
	 * Returns the image size with 1/72 inch as main unit (height).
	 * 
	 * @return image height
	 */
	public abstract double getImageHeight();

	public abstract void setImageData(Object imageData);

	public abstract Object getImageData();

}
