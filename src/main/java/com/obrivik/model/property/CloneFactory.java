/*
 * Declares copying of a single property or a whole container, the latter given an I18n.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

public interface CloneFactory {
	public Property clone(Property original);

	public PropertyContainer clone(I18n i18n, PropertyContainer original);
}
