/*
 * Holds the localized messages for this package, which Eclipse NLS loads from the bundle
 * com.obrivik.edit.messages when the class is loaded. Each public static field receives the
 * message whose key matches its name. MoveElementEdit formats MOVE_ELEMENT_DELETE,
 * MOVE_ELEMENT_MOVE and CREATE_ELEMENT and replaces %ElementName% in the result with the element's
 * type label.
 */
package com.obrivik.edit;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	private static final String BUNDLE_NAME = "com.obrivik.edit.messages"; //$NON-NLS-1$
	
	/**
	 * Only the static fields are used, so no instances are created.
	 */
	private Messages() {
	}
	
	public static String APPLY_SORTING;
	public static String CONVERT_ELEMENT;
	public static String CREATE_ELEMENT;
	public static String DELETE_ELEMENT;
	public static String DELETE_PLOT;
	public static String EDIT_ASSIGN_TURNING_POINT;
	public static String EDIT_REDO;
	public static String EDIT_UNDO;
	public static String INSERT_NEW_STEP;
	public static String MOVE_ELEMENT_DELETE;
	public static String MOVE_ELEMENT_MOVE;
	
	public static String ACTION_LOCK_NUMBERING;
	public static String ACTION_LOCK_NUMBERING_ALL;
	public static String ACTION_LOCK_NUMBERING_ALL_STEPS;
	public static String ACTION_LOCK_NUMBERING_ALL_SCENES;
	public static String ACTION_UNLOCK_NUMBERING;
	public static String ACTION_UNLOCK_NUMBERING_ALL;
	public static String ACTION_UNLOCK_NUMBERING_ALL_STEPS;
	public static String ACTION_UNLOCK_NUMBERING_ALL_SCENES;
	public static String ACTION_SET_NUMBERING;
	public static String ACTION_CHANGE_NUMBERING;
	
	public static String MENU_LOCK_NUMBERING_ALL;
	public static String MENU_LOCK_NUMBERING_ALL_STEPS;
	public static String MENU_LOCK_NUMBERING_ALL_SCENES;
	public static String MENU_UNLOCK_NUMBERING_ALL;
	public static String MENU_UNLOCK_NUMBERING_ALL_STEPS;
	public static String MENU_UNLOCK_NUMBERING_ALL_SCENES;
	
	static {
		
		// Running in the static initializer fills every field before any other code can read it.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
}
