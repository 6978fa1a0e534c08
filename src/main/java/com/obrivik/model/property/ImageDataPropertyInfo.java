package com.obrivik.model.property;

/**
 * This class defines an image data property.
 */
public class ImageDataPropertyInfo extends PropertyInfo {
	
	/**
	 * Constructor
	 * 
	 * @param id			property ID from the "Property" enum
	 * @param name			a name, e.g. "style.foo"
	 * @param description	a description, e.g. "MyObject:FooColor"
	 */
	public ImageDataPropertyInfo(int id, String name, String description) {
		// Adds nothing to PropertyInfo; the separate type only lets ImageDataProperty demand a
		// matching info.
		super(id, name, description);
	}
}
