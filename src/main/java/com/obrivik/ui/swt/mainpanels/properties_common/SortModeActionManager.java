package com.obrivik.ui.swt.mainpanels.properties_common;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.sorting.SortMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Administrator class that controls the state of the available SortModeAction objects
 * of an ElementsPropertyPanel.
 * @param <E> Type of sort mode this class manages.
 */
public class SortModeActionManager<E extends SortMode> implements Iterable<SortModeAction> {
	private final List<SortModeAction> fActions = new ArrayList<SortModeAction>();
	private E fSortMode;




	/**
	 * Constructor requiring arguments necessary to perform changes that the action
	 * is intended to do.
	 * @param i18n I18n instance of the object.
	 * @param document The document where the property resides.
	 * @param propertyID ID of the document property.
	 * @param sortModes The sort modes that the document property can be set to.
	 * These mode objects will be used by the newly constructed SortModeAction objects.
	 * @param sortMode Initial sort mode value.
	 */
	public SortModeActionManager(I18n i18n, ScriptDocument document, int propertyID, E[] sortModes, E sortMode) {
		// One action per mode, in array order; the iterator yields them in the same order.
		for (SortMode modeType : sortModes) {
			SortModeAction action = new SortModeAction(modeType.getLabel(i18n), document, propertyID, modeType);
			fActions.add(action);
		}
		// On this first call fSortMode is still null, so the check states are always initialised.
		// A null initial mode throws IllegalArgumentException.
		this.setSortMode(sortMode);
	}




	/**
	 * Returns the sort mode that is currently in use by the associated elements properties panel.
	 * @return The sort mode.
	 */
	public E getSortMode() {
		return fSortMode;
	}




	/**
	 * Sets the sort mode that has been applied to the associated elements properties panel.
	 * @param sortMode The sort mode.
	 */
	public void setSortMode(E sortMode) {
		if (sortMode == null) {
			throw new IllegalArgumentException();
		}
		// An equal mode leaves the check states untouched.
		if (sortMode.equals(fSortMode)) {
			return;
		}

		fSortMode = sortMode;
		for (SortModeAction action : fActions) {
			// Only actions whose mode equals the new one are checked; if none matches, all end up
			// unchecked.
			action.setChecked(sortMode.equals(action.getSortMode()));
		}
	}




	/** {@inheritDoc} */
	@Override
	public Iterator<SortModeAction> iterator() {
		// Iterates the internal list itself, so removing through the iterator drops the action
		// from this manager.
		return fActions.iterator();
	}
}
