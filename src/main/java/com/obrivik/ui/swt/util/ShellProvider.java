package com.obrivik.ui.swt.util;

import org.eclipse.swt.widgets.Shell;

/**
 * A shell provider can be asked for a shell.
 * 
 */
public interface ShellProvider
{
	public Shell getShell();
}
