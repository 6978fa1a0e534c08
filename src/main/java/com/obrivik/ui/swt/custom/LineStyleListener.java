package com.obrivik.ui.swt.custom;

import org.eclipse.swt.internal.SWTEventListener;

/**
 * SWT's line style listener for the program's {@link LineStyleEvent}.
 */
@SuppressWarnings("restriction")
public interface LineStyleListener extends SWTEventListener 
{

	/**
	 * Sets the styles of the line the event names.
	 *
	 * @param event the line, to be filled in
	 */
	public void lineGetStyle(LineStyleEvent event);
}
