/*
 * Supplies localized strings for property undo, redo and text-editor edits: the static initializer
 * loads the bundle, and NLS fills each public static String field from the entry whose key matches
 * that field's name.
 */
package com.obrivik.model.property;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.obrivik.model.property.messages"; //$NON-NLS-1$
	/**
	 * Only the static fields are used, so no instance is needed.
	 */
	private Messages() {
	}
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Renaming a field without renaming its bundle key leaves that field without its text.
	 */
	public static String PROPERTIES_UNDO;
	public static String PROPERTIES_REDO;
	public static String PROPERTIES_EDIT_NAME;
	
	public static String TEXT_EDITOR_EDIT_CHARACTER_STYLE;
	public static String TEXT_EDITOR_EDIT_PARAGRAPH_STYLE;
	public static String TEXT_EDITOR_EDIT_TEXT_CHANGES;
	public static String TEXT_EDITOR_EDIT_TEXT;
	public static String TEXT_EDITOR_TEXT_INSERT;
	public static String TEXT_EDITOR_TEXT_REMOVE;
	public static String TEXT_EDITOR_TEXT_REPLACE;
}
