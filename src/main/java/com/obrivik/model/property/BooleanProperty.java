/*
 * Holds a boolean property value that starts at its info's default and changes through setValue or
 * setValueNoUndo. setValue first asks notifyValueAboutToChange, which can refuse the change, then
 * sets the value and records an undoable edit. setValueNoUndo returns a clone taken before the
 * change, or null when the value is unchanged. assign, assignNoUndo and clear build on these
 * methods.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

public class BooleanProperty extends Property {
  private boolean fValue;
  
  
  public BooleanProperty(BooleanPropertyInfo info) {
    super(info);
    fValue = info.getDefaultValue();
  }


  /**
   * Used by clone to copy the info reference and the current value.
   */
  protected BooleanProperty(BooleanProperty other) {
    super(other.getInfo());
    fValue = other.fValue;
  }
  
  
  @Override
  public boolean isEqual(Property other) {
    // Only the value is compared, so two boolean properties with different infos but the same
    // value are equal.
    if (!(other instanceof BooleanProperty))
      return false;
    final BooleanProperty other_boolean_property = (BooleanProperty) other;
    return fValue == other_boolean_property.fValue;
  }


  @Override
  public boolean assign(Object origin, Property other) {
    if (!(other instanceof BooleanProperty))
      return false;
    return setValue(origin, ((BooleanProperty) other).fValue);
  }


  @Override
  public boolean assignNoUndo(Object origin, Property other) {
    if (!(other instanceof BooleanProperty))
      return false;
    return (setValueNoUndo(origin, ((BooleanProperty) other).fValue) != null);
  }


  @Override
  public String valueAsLocalizedString(I18n i18n) {
    if (fValue)
      return ((BooleanPropertyInfo) fInfo).getLocalizedTrueString(i18n);
    else
      return ((BooleanPropertyInfo) fInfo).getLocalizedFalseString(i18n);
  }


  @Override
  public String valueAsString() {
    if (fValue)
      return ((BooleanPropertyInfo) fInfo).getTrueString();
    else
      return ((BooleanPropertyInfo) fInfo).getFalseString();
  }


  @Override
  public boolean isDefaultValue() {
    return (((BooleanPropertyInfo) fInfo).getDefaultValue() == fValue);
  }


  @Override
  public boolean clear(Object origin) {
    return setValue(origin, ((BooleanPropertyInfo) fInfo).getDefaultValue());
  }
  
  
  /**
   * Returns false when the change is refused or the value already equals new_value; an undo edit
   * is generated only for a real change.
   */
  public final boolean setValue(Object origin, boolean new_value) {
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
   * The clone is taken before the assignment, so it holds the previous value for listeners and
   * undo.
   */
  public final Property setValueNoUndo(Object origin, boolean new_value) {
    if (fValue == new_value)
      return null;  // Nothing changed.
    
    final BooleanProperty old_value = clone();
    fValue = new_value;    
    notifyValueChanged(origin, old_value);
    
    return old_value;
  }
  

  public final boolean getValue() {
    return fValue;
  }


  @Override
  public BooleanProperty clone() {
    return new BooleanProperty(this);
  }
}
