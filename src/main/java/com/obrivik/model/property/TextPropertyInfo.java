/*
 * Text property type that passes its id, description and error message straight to PropertyInfo,
 * adding no state.
 */
package com.obrivik.model.property;

public class TextPropertyInfo extends PropertyInfo {

	public TextPropertyInfo(int id, String description, String errorMessage) {
		super(id, description, errorMessage);
	}
}
