package com.obrivik.edit;

import com.obrivik.model.Plot;

public interface PlotSelectionListener
{
	/**
	 * Call setCurrentPlot a second time in the listener even if the current plot
	 * seems identical - useful when it got assigned to the current element.
	 */
	public static final int kForceAdopt = 1;


	/**
	 * The user selected a plot - either by clicking the button in the toolbar or by
	 * setting a part of it on an element.
	 *
	 * @param source the provider to deactivate itself
	 * @param p the new Plot.
	 * @param flags selection flags
	 */
	public void plotSelected(PlotSelectionProvider source, Plot p, int flags);
}
