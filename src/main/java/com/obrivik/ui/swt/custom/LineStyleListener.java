package com.obrivik.ui.swt.custom;

/**
 * SWT's line style listener for the program's {@link LineStyleEvent}.
 */
public interface LineStyleListener 
{
	void lineGetStyle(LineStyleEvent event);
}
