/*
 * Fans out each footnote-number event to every registered listener, so many observers can share
 * one listener slot.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.util.ListenerList;

public class DistributingFootnoteNumberListener implements
		FootnoteNumberListener
{
	private final ListenerList<FootnoteNumberListener> fListeners;

	public DistributingFootnoteNumberListener()
	{
		super();
		fListeners = new ListenerList<FootnoteNumberListener>();
	}

	public void numberAssigned(FootnoteNumberEvent event)
	{
		for (FootnoteNumberListener listener: fListeners)
		{
			listener.numberAssigned(event);
		}
	}
	
	public void addListener(FootnoteNumberListener listener)
	{
		// Rejects null and itself; adding itself would make numberAssigned call itself again
		// without end.
		if (listener != null && listener != this)
		{
			fListeners.addListener(listener);
		}
	}
	
	public void removeListener(FootnoteNumberListener listener)
	{
		fListeners.removeListener(listener);
	}
}
