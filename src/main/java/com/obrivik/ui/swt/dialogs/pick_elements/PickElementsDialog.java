package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.OptionsDialog;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/*
 * Dialog offering a list of all elements. It offers select all and
 * select none options.
 */
public class PickElementsDialog extends OptionsDialog {
	/**
	 * All elements offered for selection.
	 */
	private final ScriptElementList fElements;
	/**
	 * The currently selected elements.
	 */
	private final ScriptElementList fSelectedElements;

	/**
	 * Controls for fast selection using some list filtering. Used in
	 * {@link #addOptions} for creation of additional controls.
	 */
	private final SelectionWidgetsExtender fSelectionWidgetsExtender;

	/**
	 * This is always added. All is disabled when every row is selected, and None when no row is
	 * selected.
	 */
	private static class AllNoneSelectionWidgetsExtender implements SelectionWidgetsExtender {
		private Button fAllButton;
		private Button fNoneButton;

		@Override
		public void addControls(Composite parent, I18n i18n) {
			int buttonStyle = SWT.PUSH;
			fAllButton = new Button(parent, buttonStyle);
			fAllButton.setFont(WidgetFactory.getSystemSmallFont());
			fAllButton.setText(i18n.format(Messages.PICK_ELEMENTS_DIALOG_QUICK_SELECT_ALL));
			fNoneButton = new Button(parent, buttonStyle);
			fNoneButton.setFont(WidgetFactory.getSystemSmallFont());
			fNoneButton.setText(i18n.format(Messages.PICK_ELEMENTS_DIALOG_QUICK_SELECT_NONE));
		}

		@Override
		public void setupSelectionControl(final Table table) {
			table.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setEnabledFromSelection(table);
				}
			});
			fAllButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (!table.isDisposed()) {
						table.selectAll();
						// SWT fires no event for programmatic selection. The event is sent by hand
						// so the dialog adopts the selection and the buttons update.
						table.notifyListeners(SWT.Selection, null);
					}
				}
			});
			fNoneButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (!table.isDisposed()) {
						table.deselectAll();
						table.notifyListeners(SWT.Selection, null);
					}
				}
			});
			// Sets the initial state, since a preset selection may already be applied.
			setEnabledFromSelection(table);
		}

		private void setEnabledFromSelection(Table table) {
			TableItem[] selectedItems = table.getSelection();
			fAllButton.setEnabled(selectedItems.length < table.getItemCount());
			fNoneButton.setEnabled(selectedItems.length > 0);
		}
	}

	/**
	 * @param parent
	 *            the parent shell
	 * @param i18n
	 *            a translation provider
	 * @param title
	 *            the title
	 * @param description
	 *            a description of the dialog
	 * @param okLabel
	 *            the label for the "OK" button
	 * @param elements
	 *            the list of elements to pick from
	 * @param selectionWidgetsExtender
	 *            extender that adds additional controls that will set the
	 *            dialogs selection to frequently used subsets from
	 *            <code>elements</code>. Can be <code>null</code>.
	 */
	public PickElementsDialog(Shell parent, I18n i18n, String title, String description, String okLabel,
			ScriptElementList elements, SelectionWidgetsExtender selectionWidgetsExtender) {
		super(parent, i18n, title, description, okLabel);
		fElements = elements;
		fSelectionWidgetsExtender = selectionWidgetsExtender;
		fSelectedElements = new ScriptElementList();
	}

	@Override
	protected void addOptions(Composite parent) {
		Composite tableControlsPanel = new Composite(parent, SWT.NONE);
		tableControlsPanel.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
		RowLayout layout = new RowLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;
		tableControlsPanel.setLayout(layout);
		SelectionWidgetsExtender allNoneExtender = new AllNoneSelectionWidgetsExtender();
		allNoneExtender.addControls(tableControlsPanel, fI18n);
		if (fSelectionWidgetsExtender != null)
			fSelectionWidgetsExtender.addControls(tableControlsPanel, fI18n);
		// The table is created after the quick selection panel so it sits below it.
		final Table table = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		for (ScriptElement e : fElements) {
			String elementOutput = getNameForElement(e);
			// Elements with a null or empty name get no row.
			if (elementOutput != null && elementOutput.length() != 0) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(elementOutput);
				item.setData(e);
			}
		}
		// Shows the selection set through setSelectedElements before the dialog opened.
		for (int selectionIndex = 0; selectionIndex < table.getItemCount(); selectionIndex++) {
			if (fSelectedElements.contains((ScriptElement) table.getItem(selectionIndex).getData())) {
				table.select(selectionIndex);
			}
		}
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				adoptSelection(table);
			}
		});
		// Extenders are hooked up after the rows and preselection exist, so their initial state
		// reflects them.
		allNoneExtender.setupSelectionControl(table);
		if (fSelectionWidgetsExtender != null)
			fSelectionWidgetsExtender.setupSelectionControl(table);

		createExtraControls(parent);
	}

	private void adoptSelection(Table table) {
		// The selection is rebuilt from the table on every change. Only rows carrying a
		// ScriptElement count.
		fSelectedElements.clear();
		TableItem[] items = table.getSelection();
		for (TableItem i : items) {
			Object data = i.getData();
			if (data instanceof ScriptElement) {
				fSelectedElements.add((ScriptElement) data);
			}
		}
		updateOkButtonEnabled();
	}

	@Override
	protected boolean getOkEnabled() {
		// OK needs at least one selected element.
		return fSelectedElements.size() > 0;
	}

	/**
	 * This overridable method will be called after creation of all basic
	 * controls. The default implementation does nothing.
	 * 
	 * @param parent
	 *            the parent composite for the new controls
	 */
	protected void createExtraControls(Composite parent) {
	}

	/**
	 * Set the initially highlighted (selected) elements.
	 * 
	 * @param selectedElements
	 */
	public final void setSelectedElements(ScriptElementList selectedElements) {
		// Elements not offered by this dialog are dropped. Only a call before addOptions shows up
		// in the table.
		fSelectedElements.clear();
		for (ScriptElement e : selectedElements) {
			if (fElements.contains(e))
				fSelectedElements.add(e);
		}
	}

	public final ScriptElementList getSelectedElements() {
		// Returns a new list, so callers work apart from the dialog's own selection list.
		return new ScriptElementList(fSelectedElements);
	}

	/**
	 * Determine showable name for an element.
	 * 
	 * @param element
	 * @return the name of the element
	 */
	protected String getNameForElement(ScriptElement element) {
		return element.getName();
	}
}
