/*
 * Shows the given script elements as a multi-select table inside an options dialog and keeps a
 * list of the ones the user picked. addOptions fills the table and connects its selection, and the
 * All and None push buttons, to adoptSelection. adoptSelection rebuilds the picked list from the
 * table and asks the base dialog to refresh its OK button. getOkEnabled reports true only while
 * that list is non-empty. Subclasses can change row labels through getNameForElement and add
 * controls below the buttons through createExtraControls.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.ui.swt.Messages;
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

public class PickElementsDialog extends OptionsDialog {
    /**
     * Source list, read only in addOptions to fill the table.
     */
    private final ScriptElementList fElements;
	/**
	 * Live result list, created once and then cleared and refilled by adoptSelection, so
	 * getSelectedElements hands out this same object each time.
	 */
	private final ScriptElementList fSelectedElements;
    
    
    
    public PickElementsDialog(Shell shell, I18n i18n,
                              String title, String description, String helpText,
                              ScriptElementList elements) {
        
        super(shell, i18n, title, description, helpText);
        
        fElements = elements;
        
        fSelectedElements = new ScriptElementList();
    }
    
    
    
    @Override
    protected void addOptions(Composite optionsArea) {
		

		final Table table = new Table(optionsArea, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
		
		// An element whose label is null or empty gets no row and can never be picked; each row
		// keeps its element as item data, which adoptSelection reads back.
		for (ScriptElement element : fElements) {
			String name = getNameForElement(element);
			if (name != null && name.length() != 0) {
			    TableItem item = new TableItem(table, SWT.NONE);
			    item.setText(name);
			    item.setData(element);
			}
		}
		
		table.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
		        adoptSelection(table);
		    }
		});
		
		
		addQuickSelection(optionsArea, table);
		
		createExtraControls(optionsArea);
    }
    
    
    
    /**
     * Rebuilds the picked list from scratch in table row order, so repeated calls never pile up
     * duplicates.
     */
    private void adoptSelection(Table table) {
        fSelectedElements.clear();
        TableItem[] selection = table.getSelection();
        for (TableItem item : selection) {
            Object data = item.getData();
            if (data instanceof ScriptElement) {
                fSelectedElements.add((ScriptElement)data);
            }
        }
        updateOkButtonEnabled();
    }
    
    
    
    private void addQuickSelection(Composite optionsArea, final Table table) {
        
        Composite quickSelectArea = new Composite(optionsArea, SWT.NONE);
        quickSelectArea.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));
        RowLayout layout = new RowLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;        
        quickSelectArea.setLayout(layout);
        
        final Button all  = new Button(quickSelectArea, SWT.PUSH);
        all.setFont(WidgetFactory.getSystemSmallFont());
		all.setText(fI18n.format(Messages.PICK_ELEMENTS_DIALOG_QUICK_SELECT_ALL));

        final Button none = new Button(quickSelectArea, SWT.PUSH);
        none.setFont(WidgetFactory.getSystemSmallFont());
		none.setText(fI18n.format(Messages.PICK_ELEMENTS_DIALOG_QUICK_SELECT_NONE));
		
		
		// SWT sends no selection event for selectAll or deselectAll, so both button handlers call
		// adoptSelection and the button update themselves.
		all.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!table.isDisposed()) {
                    table.selectAll();
                    adoptSelection(table);
                    setEnabledFromSelection(table, all, none);
                }
            }
        });

		none.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!table.isDisposed()) {
                    table.deselectAll();
                    adoptSelection(table);
                    setEnabledFromSelection(table, all, none);
                }
            }
        });

		// Sets the initial button state before the user has touched the table, since the second
		// table listener only runs on later selection events.
		setEnabledFromSelection(table, all, none);
		
		table.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
		        setEnabledFromSelection(table, all, none);
		    }
		});
		
    }
    
    
    
    /**
     * All stays enabled while some row is unselected, and None while any row is selected. With 3
     * rows all selected, only None is enabled; an empty table disables both.
     */
    private void setEnabledFromSelection(Table table, Button buttonAll, Button buttonNone) {
        TableItem[] selection = table.getSelection();
        buttonAll.setEnabled(selection.length < table.getItemCount());
        buttonNone.setEnabled(selection.length > 0);
    } 
    
    
    @Override
    protected boolean getOkEnabled() {
        // False until the user selects something, because the picked list starts empty.
        return fSelectedElements.size() > 0;
    }
    
    
    
    protected void createExtraControls(Composite optionsArea) {
    	// extension point for subclasses
    }
    
    
    
    public final ScriptElementList getSelectedElements() {
        return fSelectedElements;
    }
    
    
    
    /**
     * Returning null or an empty string here hides the element from the table.
     */
    protected String getNameForElement(ScriptElement element) {
        return element.getName();
    }
    
}
