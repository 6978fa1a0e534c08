package com.obrivik.ui.swt.custom;

/**
 * Filter for StyledText action invocations.
 */
public interface StyledTextActionInvocationFilter {

	/**
	 * Receives the widget and the id of the action being invoked.
	 */
	boolean filterActionInvocation(StyledText styledText, int actionId);

}
