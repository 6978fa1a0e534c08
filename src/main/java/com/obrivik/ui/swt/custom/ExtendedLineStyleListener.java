package org.eclipse.swt.custom;

/**
 *
 * @see LineStyleListener
 */
public interface ExtendedLineStyleListener extends LineStyleListener 
{

}
