package com.obrivik.model.textscope;

/**
 * Used to declare that only the current scene or step should be considered for text display.
 *
 */


public enum TextScope {

	/**
	 * The text scope is set to the full selected document; no text scoping
	 */	
	ALL,
	/**
	 * Only the text belonging to the selected step is shown 
	 */
	CURRENT_STEP,
	/**
	 * Only the text belonging to the selected scene is shown 
	 */
	CURRENT_SCENE
}
