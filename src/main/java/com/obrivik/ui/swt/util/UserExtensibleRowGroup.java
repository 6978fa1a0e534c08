/*
 * Shows a composite with a list of rows that the user can add and remove. Each row is a Row object
 * that creates its own controls, plus a remove tool bar created just before them. A separate add
 * button, placed in any parent, asks the optional listener and then appends a row built by a
 * RowFactory. fRows keeps rows in display order, and addRow moves the new children so that the
 * composite's child order matches. The listener can veto adds and removes made through the buttons
 * and is told about every completed add and remove.
 */
package com.obrivik.ui.swt.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

public class UserExtensibleRowGroup<RowType extends UserExtensibleRowGroup.Row>
extends Composite {
	/**
	 * Order here matches the order of the rows' children in the composite.
	 */
	private final List<RowInfo<RowType>> fRows = new ArrayList<RowInfo<RowType>>();
	
	private final String fRemoveActionText;
	/**
	 * May be null, in which case every add and remove is allowed and nobody is notified.
	 */
	private Listener<RowType> fListener;
	
	public interface RowFactory<RowType extends UserExtensibleRowGroup.Row> {
		public RowType createRow();
	}
	
	public interface Row {
		public void createControls(Composite parent);
		
		/**
		 * Receives the controls recorded when the row was added and is responsible for disposing
		 * them.
		 */
		public void disposeControls(List<Control> controls);
	}
	
	public interface Listener<RowType extends UserExtensibleRowGroup.Row> {
		public boolean addRowRequested();
		
		public boolean removeRowRequested(int rowIndex, RowType row);
		
		public void rowAdded(int rowIndex, RowType row);
		
		public void rowRemoved(RowType row);
	}
	
	/**
	 * Allows every add and remove and ignores notifications; subclasses override only what they
	 * need.
	 */
	public static class AbstractListener<RowType extends UserExtensibleRowGroup.Row>
			implements Listener<RowType> {

		@Override
		public boolean addRowRequested() {
			return true;
		}

		@Override
		public boolean removeRowRequested(int rowIndex, RowType row) {
			return true;
		}

		@Override
		public void rowAdded(int rowIndex, RowType row) {
			// Nothing else is required.
		}
		
		@Override
		public void rowRemoved(RowType row) {
			// Nothing else is required.
		}
	}
	
	/**
	 * Links a row to its remove tool bar and to the child controls created right after that tool
	 * bar.
	 */
	private static class RowInfo<RowType> {
		private final RowType fRow;
		
		private final ToolBar fToolBar;
		private List<Control> fControls;

		public RowInfo(RowType row, ToolBar toolBar) {
			fRow = row;
			fToolBar = toolBar;
		}
		
		public RowType getRow() {
			return fRow;
		}

		public ToolBar getToolBar() {
			return fToolBar;
		}

		public List<Control> getControls() {
			return fControls;
		}
		
		public void setControls(List<Control> controls) {
			fControls = controls;
		}
	}

	public UserExtensibleRowGroup(Composite parent, int rowColumns,
			String removeActionText) {
		super(parent, SWT.NONE);
		
		fRemoveActionText = removeActionText;
		
		/* Reserve one extra column for the remove button. */
		GridLayout layout = new GridLayout(rowColumns + 1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
	}
	
	public void setListener(
			UserExtensibleRowGroup.Listener<RowType> listener) {
		fListener = listener;
	}

	public Control createAddButton(Composite parent, String addActionText,
			final RowFactory<RowType> rowFactory) {
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		
		ToolBarManager manager = new ToolBarManager(toolBar);
		
		manager.add(new TextAndIconActionContributionItem(new IconAction(
				addActionText, "list add") {
			@Override
			public void run() {
				/* Check if we're currently allowed to add rows. */
				if (fListener != null && !fListener.addRowRequested()) {
					return;
				}
				
				/* Create the new row. */
				if (rowFactory != null) {
					// A factory-created row is always appended at the end.
					addRow(rowFactory.createRow());
				}
			}
		}));
		
		manager.update(true);
		return toolBar;
	}
	
	public void addRow(RowType row) {
		addRow(fRows.size(), row);
	}
	
	public void addRow(final int rowIndex, final RowType row) {
		// An out-of-range index appends, e.g. -1 or size + 3 both become size.
		int newRowIndex = rowIndex < 0 || rowIndex > fRows.size() ?
				fRows.size() : rowIndex;
		
		/* Record the tool bar of the row currently at the insertion index
		 * and the current number of children.
		 */
		ToolBar firstRowToolBar = null;
		// The new tool bar will take this child index, so the row's own controls start one
		// position after it.
		int firstChildIndex = getChildren().length;
		
		if (newRowIndex < fRows.size()) {
			// The tool bar is the first child of the row being pushed down, so the new row's
			// children are moved in front of it.
			firstRowToolBar = fRows.get(newRowIndex).getToolBar();
		}
		
		/* Add a tool bar for this row to remove the row. */
		ToolBar toolBar = new ToolBar(this, SWT.RIGHT);
		ToolBarManager manager = new ToolBarManager(toolBar);
		RowInfo<RowType> rowInfo = new RowInfo<RowType>(row, toolBar);
		fRows.add(newRowIndex, rowInfo);
		
		manager.add(new IconAction(fRemoveActionText, "edit delete") {
			@Override
			public void run() {
				/* Find out what our row is now. */
				final int index = fRows.indexOf(rowInfo);
				if (index < 0) {
					return; // Not found.
				}
				
				/* Verify that we are allowed to remove that row now. */
				RowType row = rowInfo.getRow();
				if (fListener == null || fListener.removeRowRequested(index, row)) {
					removeRow(index);
				}
			}
		});
		
		/* Create the controls for this row. */
		row.createControls(this);
		
		/* Determine the controls created. */
		Control[] controls = getChildren();
		int n = controls.length;
		List<Control> childControls = new ArrayList<Control>();
		// Starts after the new tool bar so that only the row's controls are recorded.
		for (int i = firstChildIndex + 1; i < n; i++) {
			childControls.add(controls[i]);
		}
		
		rowInfo.setControls(childControls);
		
		/* Move everything out of the way for the new row, if necessary. */
		if (firstRowToolBar != null) {
			// Each moved child lands directly before the displaced tool bar, after the ones moved
			// before it, so the new row keeps its internal order.
			toolBar.moveAbove(firstRowToolBar);
			
			for (Control control : childControls) {
				control.moveAbove(firstRowToolBar);
			}
		}
		
		/* Update the tool bar's content. */
		manager.update(true);
		
		/* And report the added row to the listener. */
		if (fListener != null) {
			// Reports the clamped index, not the requested one.
			fListener.rowAdded(newRowIndex, row);
		}
	}
	
	public void removeRow(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= fRows.size()) {
			throw new IndexOutOfBoundsException(rowIndex + "/" + fRows.size());
		}
		
		// The row leaves the list before its controls and tool bar are disposed.
		RowInfo<RowType> rowInfo = fRows.remove(rowIndex);
		rowInfo.getRow().disposeControls(rowInfo.getControls());
		rowInfo.getToolBar().dispose();
		
		if (fListener != null) {
			fListener.rowRemoved(rowInfo.getRow());
		}
	}
	
	public void removeAllRows() {
		while (!fRows.isEmpty()) {
			// Removing from the end means listeners see rowRemoved from the last row to the first.
			removeRow(fRows.size() - 1);
		}
	}
	
	public int getRowCount() {
		return fRows.size();
	}
	
	public List<RowType> getRows() {
		// A new list each call; changing it does not change the group.
		List<RowType> rows = new ArrayList<RowType>();
		
		for (RowInfo<RowType> rowInfo : fRows) {
			rows.add(rowInfo.getRow());
		}
		
		return rows;
	}
	
	public int indexOfRow(RowType row) {
		// Compares by identity and searches from the end, so a row added twice gives its last
		// index.
		for (int idx = fRows.size() - 1; idx >= 0; idx--) {
			if (fRows.get(idx).getRow() == row) {
				return idx;
			}
		}
		
		return -1;
	}
	
	public List<Control> getRowControls(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= fRows.size()) {
			throw new IndexOutOfBoundsException(rowIndex + "/" + fRows.size());
		}
		
		// Returns the recorded list itself, not a copy.
		return fRows.get(rowIndex).getControls();
	}
	
	public Control getRowRemoveButton(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= fRows.size()) {
			throw new IndexOutOfBoundsException(rowIndex + "/" + fRows.size());
		}
		
		return fRows.get(rowIndex).getToolBar();
	}
}
