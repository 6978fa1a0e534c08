/*
 * Common view of the sort-mode enums: ordinal and localized label.
 */
package com.obrivik.model.sorting;

import com.obrivik.i18n.I18n;

public interface SortMode	{
	public int ordinal();
	public String getLabel(I18n i18n);
}
