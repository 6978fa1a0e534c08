/*
 * Holds the localized report texts as static string fields. Eclipse NLS fills them from the
 * messages bundle when the class loads, matching each field to the bundle key of the same name.
 * Many patterns contain placeholders that the generators fill with String.replace, such as %Title%
 * in the title patterns and the %CharacterName% style tokens of the cast table row.
 */
package com.obrivik.ui.swt.reports;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	
	/**
	 * Base name of the properties bundle; every field below is loaded from it.
	 */
	private static final String BUNDLE_NAME = "com.obrivik.ui.swt.reports.messages"; //$NON-NLS-1$

	
	public static String REPORT_DOCUMENT_PATTERN;
	
	public static String REPORT_EXPOSE;
	public static String REPORT_TREATMENT;
	public static String REPORT_SCRIPT;
	public static String REPORT_DIALOG_BOOK;
	public static String REPORT_SELECTED_CHARACTERS;

	public static String REPORT_CAST;
	public static String REPORT_CHARACTER_LIST;
	public static String REPORT_CHARACTER_DESCRIPTIONS;
	public static String REPORT_CHARACTER_PROFILES;

	public static String REPORT_LOCATION_LIST;
	public static String REPORT_LOCATION_DESCRIPTIONS;
	public static String REPORT_LOCATION_PROFILES;

	public static String REPORT_STORYLINE_LIST;
	public static String REPORT_STORYLINE_DESCRIPTIONS;
	public static String REPORT_STORYLINE_PROFILES;

	public static String REPORT_TITLE_PATTERN;
	public static String REPORT_EXPOSE_TITLE_PATTERN;
	public static String REPORT_TREATMENT_TITLE_PATTERN;
	public static String REPORT_SCRIPT_TITLE_PATTERN;
	public static String REPORT_DIALOG_BOOK_TITLE_PATTERN;
	public static String REPORT_CHARACTERS_TITLE_PATTERN;
	public static String REPORT_CHARACTERS_CHARACTER_SUMMARY;
	public static String REPORT_CHARACTERS_CHARACTER_AND;
	public static String REPORT_CHARACTERS_NONE;
	public static String REPORT_CAST_TITLE_PATTERN;
	/**
	 * The tab characters in this heading determine how many right-aligned tab stops the cast table
	 * gets and where they sit.
	 */
	public static String REPORT_CAST_TABLE_HEADING;
	/**
	 * One table row. ReportGeneratorCast replaces each placeholder per character, and a
	 * placeholder missing from the text simply goes unfilled.
	 */
	public static String REPORT_CAST_TABLE_PATTERN;
	public static String REPORT_CHARACTER_LIST_TITLE_PATTERN;
	public static String REPORT_CHARACTER_DESCRIPTIONS_TITLE_PATTERN;
	public static String REPORT_CHARACTER_PROFILES_TITLE_PATTERN;
	public static String REPORT_LOCATION_LIST_TITLE_PATTERN;
	public static String REPORT_LOCATION_DESCRIPTIONS_TITLE_PATTERN;
	public static String REPORT_LOCATION_PROFILES_TITLE_PATTERN;
	public static String REPORT_STORYLINE_LIST_TITLE_PATTERN;
	public static String REPORT_STORYLINE_DESCRIPTIONS_TITLE_PATTERN;
	public static String REPORT_STORYLINE_PROFILES_TITLE_PATTERN;

	public static String REPORT_IDEAS;
	public static String REPORT_IDEAS_TITLE_PATTERN;
	
	public static String REPORT_ANNOTATIONS;
	public static String REPORT_ANNOTATIONS_TITLE_PATTERN;
	
	public static String REPORT_OUTLINES_STEPS_AND_SCENES;
	public static String REPORT_OUTLINES_STEPS_AND_SCENES_TITLE_PATTERN;
	public static String REPORT_OUTLINES_STEPS;
	public static String REPORT_OUTLINES_STEPS_TITLE_PATTERN;
	public static String REPORT_OUTLINES_SCENES;
	public static String REPORT_OUTLINES_SCENES_TITLE_PATTERN;
	
	public static String REPORT_PAGE_SINGLE;
	public static String REPORT_PAGE_MULTI;

	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages( BUNDLE_NAME, Messages.class );
	}

	
	
	/**
	 * No instances; all access goes through the static fields.
	 */
	private Messages() {}
}
