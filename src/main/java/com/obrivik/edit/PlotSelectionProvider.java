/*
 * Keeps the current plot and notifies registered listeners when it changes, or again for the same
 * plot when nonzero flags are passed.
 */
package com.obrivik.edit;

import com.obrivik.model.Plot;

import java.util.ArrayList;
import java.util.List;

public class PlotSelectionProvider
{
	private final List<PlotSelectionListener> fListeners =
		new ArrayList<PlotSelectionListener>();
	private Plot fCurrentPlot;

	public void addPlotListener(PlotSelectionListener listener)
	{
		fListeners.add(listener);
	}

	public void removePlotListener(PlotSelectionListener listener)
	{
		fListeners.remove(listener);
	}

	public void setCurrentPlot(Plot p, int flags)
	{
		// Identity comparison: any nonzero flags, such as kForceAdopt, bypass this early return.
		if(fCurrentPlot == p && flags == 0)
			return; //setting to current

		fCurrentPlot = p;

		// Iterating a snapshot lets listeners add or remove listeners during notification.
		PlotSelectionListener[] listeners = fListeners.toArray(
			new PlotSelectionListener[fListeners.size()]);
		for (PlotSelectionListener l : listeners)
		{
			l.plotSelected(this, p, flags);

			// A listener set a different plot, so the rest heard about it in that nested call.
			if(fCurrentPlot != p)
				break; //started a new "round of change"
		}
	}

	public Plot getCurrentPlot()
	{
		return fCurrentPlot;
	}
}
