/*
 * Checked exception with an optional message; it adds nothing beyond what Exception provides.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

public class IllegalOffsetException extends Exception
{
    /** Serial Version UID */
	private static final long serialVersionUID = 1L;

	public IllegalOffsetException()
	{
		super();
	}
	
	public IllegalOffsetException(String message) 
	{
		super(message);
	}
}
