/*
 * Holds a Color property value that may be null, using null-aware equality everywhere it compares.
 * Changes follow the same steps as the other property types. notifyValueAboutToChange may refuse
 * first. setValueNoUndo returns the pre-change clone, or null when nothing changed, and setValue
 * turns a real change into an undoable edit.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;
import com.obrivik.textengine.Color;

public class ColorProperty extends Property {
  private Color fValue;
  
  
  public ColorProperty(ColorPropertyInfo info) {
    super(info);
    fValue = info.getDefaultValue();
  }
  
  
  private ColorProperty(ColorProperty other) {
    super(other.getInfo());
    fValue = other.fValue;
  }
  
  
  @Override
  public boolean isEqual(Property other) {
    if (!(other instanceof ColorProperty))
      return false;
    
    final ColorProperty other_color_property = (ColorProperty) other;
    // Two nulls count as equal; otherwise Color.equals decides.
    return (fValue == null)
        ? (other_color_property.fValue == null)
            : (fValue.equals(other_color_property.fValue));
  }


  public boolean assign(Object origin, Property other) {
    if (!(other instanceof ColorProperty))
      return false;
    return setValue(origin, ((ColorProperty) other).fValue);
  }


  public boolean assignNoUndo(Object origin, Property other) {
    if (!(other instanceof ColorProperty))
      return false;
    return (setValueNoUndo(origin, ((ColorProperty) other).fValue) != null);
  }


  public String valueAsLocalizedString(I18n i18n) {
    return valueAsString();
  }


  /**
   * A null value is shown as the text "null".
   */
  public String valueAsString() {
    return (fValue != null)
        ? fValue.toString()
        : "null";
  }


  @Override
  public boolean isDefaultValue() {
    final Color default_value = ((ColorPropertyInfo) fInfo).getDefaultValue();
    return (fValue == null)
        ? (default_value == null)
            : (fValue.equals(default_value)); 
  }


  @Override
  public boolean clear(Object origin) {
    return setValue(origin, ((ColorPropertyInfo) fInfo).getDefaultValue());
  }


  public final boolean setValue(Object origin, Color new_value) {
    if (!notifyValueAboutToChange(origin))
      return false;
    
    final Property old_value = setValueNoUndo(origin, new_value);
    if (old_value != null) {
      generateUndoableEdit(old_value);
      return true;
    }
    return false;
  }

  
  /**
   * No change is reported for null to null, or when the current Color equals new_value. new_value
   * itself is stored, not a copy of it.
   */
  public Property setValueNoUndo(Object origin, Color new_value) {
    if (fValue == null) {
      if (new_value == null)
        return null;
    } else if (fValue.equals(new_value))
      return null;
    
    final ColorProperty old_value = clone();
    fValue = new_value;
    notifyValueChanged(origin, old_value);
    
    return old_value;
  }
  

  /**
   * Returns a new Color built from the stored red, green and blue, so the caller gets a separate
   * object from the stored field.
   */
  public final Color getValue() {
    if (fValue == null)
      return null;
    else
      return new Color(fValue.getRed(), fValue.getGreen(), fValue.getBlue());
  }


  @Override
  public ColorProperty clone() {
    return new ColorProperty(this);
  }
}
