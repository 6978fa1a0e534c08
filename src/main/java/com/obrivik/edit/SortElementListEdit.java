package com.obrivik.edit;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElementList;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;

/**
 * <p>
 * An undoable edit that toggles the sorting of element lists.
 *
 */
public class SortElementListEdit extends AbstractUndoableEdit {

	private final ScriptElementList	fList;
	/**
	 * Holds the order the next toggle switches to; each toggle swaps it with the list's current
	 * contents.
	 */
	private ScriptElementList		fPreviousOrderList;

	/**
	 * <p>
	 * Creates a new SortElementListEdit object and toggle the element list's current sorting.
	 *
	 * @param i18n i18n object that provides localization support for this edit's presentation name.
	 *
	 * @param list the list whose elements are re-sorted.
	 *
	 * @param orderList another element list that specifies the previous order of the sorted list's elements. Its
	 * contents are swapped when toggling the ordering.
	 */
	public SortElementListEdit(I18n i18n, ScriptElementList list, ScriptElementList orderList) {
		super(i18n, false);
		fList = list;
		fPreviousOrderList = orderList;
		// Applies the sorting immediately, so the edit is already done when it is created.
		redo();
	}

	@Override
	public String getPresentationName() {
		return fI18n.format(Messages.APPLY_SORTING);
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		toggleSorting();
	}

	@Override
	public void undo() throws CannotUndoException {
		// Undo and redo perform the same swap, so they alternate between the two orders.
		super.undo();
		toggleSorting();
	}

	private void toggleSorting() {
		// The copy must be taken before clear, or the current order would be lost.
		ScriptElementList oldList = new ScriptElementList(fList);
		fList.clear();
		fList.addAll(fPreviousOrderList);
		fPreviousOrderList = oldList;
	}
}
