/*
 * Declares how listeners register for element selection, how an element is selected with flag bits
 * and an optional response, and how the current selection and flags are read or silently cleared.
 */
package com.obrivik.edit;

import com.obrivik.model.ScriptElement;

public interface ScriptElementSelectionProvider {

	void addSelectionListener(ScriptElementSelectionListener listener);

	void addSelectionListener(ScriptElementSelectionListener listener, boolean notifyCurrent);

	void removeSelectionListener(ScriptElementSelectionListener listener);

	void selectElement(ScriptElement element, int flags);

	void selectElement(ScriptElement element, int flags, ScriptElementSelectionResponse response);

	ScriptElement getSelectedElement();

	int getSelectionFlags();

	void deselectSilently(ScriptElement element);

}
