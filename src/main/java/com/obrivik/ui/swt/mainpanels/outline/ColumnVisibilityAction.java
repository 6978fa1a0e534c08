/*
 * A check-box action that, when run, sets or clears its bit mask on every registered column
 * configuration, depending on whether the box is checked.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Action class for columns in outlines which can be toggled on/off.
 */
class ColumnVisibilityAction extends Action
{
	/**
	 * Bit mask this action owns; it is ORed in or masked out, so other bits in each configuration
	 * stay unchanged.
	 */
	private int fVisibility;
	private List<ColumnVisibilityConfiguration> fConfigurations;
	
	public ColumnVisibilityAction(String label, int visibility, ColumnVisibilityConfiguration conf)
	{
		super(label, IAction.AS_CHECK_BOX);
		fVisibility = visibility;
		fConfigurations = new ArrayList<ColumnVisibilityConfiguration>();
		addConfiguration(conf);
	}
	
	public void addConfiguration(ColumnVisibilityConfiguration conf)
	{
		fConfigurations.add(conf);
	}
	
	@Override
	public void run()
	{
		if (isChecked())
		{
			for (ColumnVisibilityConfiguration conf: fConfigurations)
			{
				// Example: mask 4 on visibility 3 gives 7.
				conf.setVisibility(conf.fVisibility | fVisibility);
			}
		}
		else
		{
			for (ColumnVisibilityConfiguration conf: fConfigurations)
			{
				// Example: mask 4 on visibility 7 gives 3.
				conf.setVisibility(conf.fVisibility & (~fVisibility));
			}
		}
	}
}
