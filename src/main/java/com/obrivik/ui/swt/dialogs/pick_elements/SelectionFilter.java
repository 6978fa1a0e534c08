package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.ui.swt.util.MenuCombo;

import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;

/**
 * Links a selection combo with a table: Selecting an entry in the combo selects
 * the elements of the corresponding ElementSelection entry in the table and
 * fires a selection event on the table.<br>
 * If the table selection changes so that it no longer contains all elements
 * selected via the combo, the combo selection is cleared.
 */
public class SelectionFilter extends SelectionAdapter {
	private final ScriptElementList fAllElements;
	private final ElementSelection fElementSelection;
	private final MenuCombo fCombo;
	private final Table fTable;
	/**
	 * Table indices of the elements last selected through the combo.
	 */
	private final HashSet<Integer> fLastSelectedElements;

	/**
	 * Creates the filter. If a combo is given, the filter listens to the
	 * table's selection until the table is disposed.
	 * 
	 * @param allElements
	 * @param elementSelection
	 * @param combo
	 * @param table
	 */
	SelectionFilter(ScriptElementList allElements, ElementSelection elementSelection, MenuCombo combo, Table table) {
		fAllElements = allElements;
		fElementSelection = elementSelection;
		fCombo = combo;
		fTable = table;
		fLastSelectedElements = new HashSet<Integer>();
		// Without a combo there is no table listener. The filter is then only triggered directly
		// and uses selection 0.
		if (fCombo != null) {
			fTable.addSelectionListener(this);
			fTable.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					fTable.removeSelectionListener(SelectionFilter.this);
				}
			});
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == fTable) {
			int[] selection = fTable.getSelectionIndices();
			HashSet<Integer> newSelection = new HashSet<Integer>();
			for (int i : selection)
				newSelection.add(i);
			// The combo is cleared only when a combo-chosen row is deselected. With {1,3} chosen,
			// adding row 5 keeps the combo; dropping row 3 clears it.
			if (!newSelection.containsAll(fLastSelectedElements)) {
				if (fCombo != null && !fCombo.isDisposed())
					fCombo.select(-1);
			}
		} else {
			int index = 0;
			if (fCombo != null && !fCombo.isDisposed()) {
				index = fCombo.getSelectionIndex();
				// If no combo entry or an out-of-range entry is selected, nothing happens.
				if (index < 0 || index >= fElementSelection.getSelectionCount())
					return;
			}
			List<ScriptElement> elements = fElementSelection.getElements(index);
			int[] selection = new int[elements.size()];
			fLastSelectedElements.clear();
			for (int i = 0; i < elements.size(); ++i) {
				// Rows are looked up by their element, as rows without a name are left out.
				selection[i] = -1;
				for (int row = 0; row < fTable.getItemCount(); row++) {
					if (fTable.getItem(row).getData() == elements.get(i))
						selection[i] = row;
				}
				fLastSelectedElements.add(selection[i]);
			}
			// Table.select adds to the existing selection and ignores index -1 for elements
			// missing from the table.
			fTable.select(selection);
			// Fired by hand so the dialog adopts the selection. This filter's own check then
			// passes, because fLastSelectedElements is already updated.
			fTable.notifyListeners(SWT.Selection, null);
		}
	}
}
