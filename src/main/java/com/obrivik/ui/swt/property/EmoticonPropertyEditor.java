package com.obrivik.ui.swt.property;

/**
 * Property editor for a list of emoticon property values. This
 * editor is a variant of {@link IconSetPropertyEditor} which handles 
 * emoticon identifiers.
 */
public class EmoticonPropertyEditor extends IconSetPropertyEditor
{
	/**
	 * Default constructor.
	 */
	public EmoticonPropertyEditor()
	{
		// Fixed arguments like DramaturgyIconPropertyEditor, with the emoticons icon set and its
		// own label.
		super(331, com.obrivik.ui.swt.Messages.OUTLINE_COLUMN_LABEL_EMOTICON, "emoticons"); //$NON-NLS-1$
	}
}
