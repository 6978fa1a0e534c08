/*
 * Quick-selection controls for a pick dialog: addControls creates widgets, then
 * setupSelectionControl wires them to the table.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.i18n.I18n;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public interface SelectionWidgetsExtender {
	public abstract void addControls(Composite parent, I18n i18n);

	public abstract void setupSelectionControl(final Table table);

}
