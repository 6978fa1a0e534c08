package com.obrivik.edit;

public interface ScriptElementSelectionListener {

	/**
	 * Bit flags combined with OR into the event's flags; each constant is a distinct power of two.
	 */
	int
			kNewElement				= 1,
			kForceLevel				= 1 << 1,
			kFocusText				= 1 << 2,
			kSelectedInPlot			= 1 << 3,          // The element is selected in a plot view.
			kSelectedByPlotNavigation=1 << 4,          // The element is selected through plot navigation actions.
			kLockTextLevel			= 1 << 5,
			kShowElement			= 1 << 6,
			kForceResponse			= 1 << 7;

	void elementSelected(ScriptElementSelectionEvent event);
}
