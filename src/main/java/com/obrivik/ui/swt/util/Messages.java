/*
 * Holds localized UI strings. The static block has Eclipse NLS load the messages bundle and assign
 * each public static String field from the key with the same name. The private constructor
 * prevents instances.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "com.obrivik.ui.swt.util.messages"; //$NON-NLS-1$
  
  public static String ASK_IF_AGAIN_DIALOG_LABEL;
  public static String FONT_COMBO_PREVIEW;
  public static String KEYBOARD_CHOICE_VIEW_NO_SELECTION;
  public static String MENU_COMBOTOOL_TIP_EXTENSION;
  public static String NAME_DIALOG_LABEL;
  public static String PRINT_RENDERER_ERROR;
  public static String PRINT_RENDERER_UNKOWN_ERROR;
  public static String TEXT_COLOR_ACTION_MANAGER_NONE;
  public static String TEXT_COLOR_ACTION_MANAGER_SELECT_COLOR;
  public static String WIDGET_FACTORY_LINE_SPACING;
  
  static {
    // Runs once at class load, so the first read of any field triggers the bundle lookup; renaming
    // a field means renaming its bundle key too.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
  
  private Messages() {
  }
  
}
