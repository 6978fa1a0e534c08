/*
 * Describes a boolean property: its default value, the strings shown for true and false, and an
 * optional icon name. The shorter constructors chain to the full one, filling the texts with empty
 * strings and the icon name with null. The localized getters pass the stored strings through
 * I18n.format, while the plain getters return them unchanged.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

public class BooleanPropertyInfo extends PropertyInfo {
  private boolean fDefaultValue;
  private final String fTrueString;
  private final String fFalseString;
  private final String fIconName;
  
  
  public BooleanPropertyInfo(int id,
      String name,
      boolean default_value) {
    this(id, name, "", default_value);
  }
  
  
  public BooleanPropertyInfo(int id,
      String name,
      String tool_tip_text,
      boolean default_value) {
    this(id, name, tool_tip_text, "", "", default_value, null);
  }
  
  
  /**
   * The id, name and tool tip go to PropertyInfo; the rest is kept here.
   */
  public BooleanPropertyInfo(int id,
      String name,
      String tool_tip_text,
      String true_string,
      String false_string,
      boolean default_value,
      String icon_name) {
    super(id, name, tool_tip_text);
    fTrueString = true_string;
    fFalseString = false_string;
    fDefaultValue = default_value;
    fIconName = icon_name;
  }
  

  public final boolean getDefaultValue() {
    return fDefaultValue; 
  }
  
  
  /**
   * The stored string is passed to i18n.format on each call, so the result follows the I18n given.
   */
  public final String getLocalizedTrueString(I18n i18n) {
    return i18n.format(fTrueString);
  }
  
  
  public final String getTrueString() {
    return fTrueString;
  }
  
  
  public final String getLocalizedFalseString(I18n i18n) {
    return i18n.format(fFalseString);
  }
  
  
  public final String getFalseString() {
    return fFalseString;
  }
  
  
  public final String getIconName() {
    return fIconName;
  }
}
