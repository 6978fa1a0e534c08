/*
 * Callback that inserts a script element assigned to a plot and returns it.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.Plot;
import com.obrivik.model.ScriptElement;

public interface InsertWithPlotAssignmentAction
{
	public ScriptElement insertWithPlotAssignment(Plot plot);
}
