package com.obrivik.ui.swt.text;

import org.eclipse.jface.action.IAction;

/**
 * An action that holds a value, for example a font name or a size, which its widget shows and
 * which running the action applies.
 *
 * @param <Value> the value type
 */
public interface ValueAction<Value> extends IAction {

	Value getValue();

	void setValue(Value value);
}
