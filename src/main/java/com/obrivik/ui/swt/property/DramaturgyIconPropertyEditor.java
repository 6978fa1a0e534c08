package com.obrivik.ui.swt.property;

/**
 * Property editor for a list of dramatic function property values. This
 * editor is a variant of {@link IconSetPropertyEditor} which handles 
 * dramatic function identifiers.
 */
public class DramaturgyIconPropertyEditor extends IconSetPropertyEditor 
{
	/**
	 * Default constructor.
	 */
	public DramaturgyIconPropertyEditor()
	{
		// Icon set name, message key and numeric argument are fixed; this constructor takes no
		// parameters.
		super(332, com.obrivik.ui.swt.Messages.OUTLINE_COLUMN_LABEL_DRAMATIC_FUNCTION, "tags"); //$NON-NLS-1$
	}
}
