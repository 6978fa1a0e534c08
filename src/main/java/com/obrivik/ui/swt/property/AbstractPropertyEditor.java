package com.obrivik.ui.swt.property;

/**
 * Abstract base class for property editor.
 */
public abstract class AbstractPropertyEditor implements PropertyEditor
{	
	/**
	 * Indicates whether property changes are registered with undo, or not.
	 */
	protected boolean fUseUndo = true;
	
	/**
	 * {@inheritDoc}
	 */
	public void setUseUndo(boolean useUndo) {
		// BooleanPropertyEditor reads this to choose between setValue and setValueNoUndo; the
		// default is true.
		fUseUndo = useUndo;
	}
	
	/**
	 * Query whether property changes are registered with undo.
	 * 
	 * @return true if property changes are registered with undo
	 */
	public boolean getUseUndo() {
		return fUseUndo;
	}
	
}
