/*
 * Localized strings for text settings, kept in public static fields that Eclipse NLS fills from
 * the bundle named by BUNDLE_NAME. Each field name must match a key in that bundle. Other code
 * reads the fields directly, for example by passing TEXT_SETTINGS_TEMPLATE_USER to I18n.format.
 */
package com.obrivik.model.textsettings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

  private static final String BUNDLE_NAME = "com.obrivik.model.textsettings.messages";

  public static String DEFAULT_TEXT_SETTINGS_SCRIPT_STANDARD_A4;
  public static String DEFAULT_TEXT_SETTINGS_SCRIPT_STANDARD_LETTER;

  public static String SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_A4;
  public static String SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_HINT;
  public static String SCRIPT_TEXT_SETTINGS_TEMPLATE_STANDARD_LETTER;

  public static String TEXT_SETTINGS_STANARD_PAGE_A4;
  public static String TEXT_SETTINGS_STANARD_PAGE_HINT;
  public static String TEXT_SETTINGS_STANARD_PAGE_LETTER;
  public static String TEXT_SETTINGS_TEMPLATE_USER;
  public static String TEXT_SETTINGS_TEMPLATE_USER_HINT;

  public static String SPEC_NAME_TITLE;
  public static String SPEC_NAME_HEADING;
  public static String SPEC_NAME_HEADING_1;
  public static String SPEC_NAME_HEADING_2;
  public static String SPEC_NAME_HEADING_3;
  public static String SPEC_NAME_HEADING_4;
  public static String SPEC_NAME_HEADING_5;
  public static String SPEC_NAME_HEADING_6;
  public static String SPEC_NAME_HEADING_7;
  public static String SPEC_NAME_HEADING_8;
  public static String SPEC_NAME_HEADING_9;
  public static String SPEC_NAME_NORMAL;
  public static String SPEC_NAME_QUOTE;
  public static String SPEC_NAME_FOOTNOTE;
  public static String SPEC_NAME_SCENE_HEADING;
  public static String SPEC_NAME_SECONDARY_SCENE_HEADING;
  public static String SPEC_NAME_SHOT;
  public static String SPEC_NAME_GENERAL;
  public static String SPEC_NAME_ACTION;
  public static String SPEC_NAME_DIALOG_NAME;
  public static String SPEC_NAME_PARENTHETICAL;
  public static String SPEC_NAME_DIALOG;
  public static String SPEC_NAME_SCENE_TRANSITION;

  static {
    // Runs once when the class is initialised, before any field can be read, so readers always see
    // the loaded values.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * Private so the class is never instantiated; it only holds static fields.
   */
  private Messages() {
  }
}
