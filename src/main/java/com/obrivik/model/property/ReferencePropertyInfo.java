package com.obrivik.model.property;

/** Generic class for building property information 
 *  for handling references to other
 *  objects using listing all possible options. */
public class ReferencePropertyInfo extends PropertyInfo
{
	/**
	 * Adds no state of its own; the type marks infos usable by ReferenceProperty.
	 */
	public ReferencePropertyInfo(final int id, final String name, final String description)
	{
		super(id, name, description);
	}
}
