/*
 * Holds a float value that is always kept within its info's minimum and maximum. setValueNoUndo
 * clamps the new value before comparing and storing it. setValue runs the usual refuse-check and
 * passes an undoable flag on to generateUndoableEdit. assign and clear always pass true for that
 * flag.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

public class FloatProperty extends Property {
  private float fValue;
  
  
  public FloatProperty(FloatPropertyInfo info) {
    super(info);
    fValue = info.getDefaultValue();
  }
  
  
  private FloatProperty(FloatProperty other) {
    super(other.getInfo());
    fValue = other.fValue;
  }
  
  
  @Override
  public boolean isEqual(Property other) {
    if (!(other instanceof FloatProperty))
      return false;
    
    final FloatProperty other_float_property = (FloatProperty) other;
    // Plain == comparison, so 0.0f and -0.0f count as equal.
    return (fValue == other_float_property.fValue);
  }


  public boolean assign(Object origin, Property other) {
    if (!(other instanceof FloatProperty))
      return false;
    
    return setValue(origin, ((FloatProperty) other).fValue, true);
  }


  public boolean assignNoUndo(Object origin, Property other) {
    if (!(other instanceof FloatProperty))
      return false;
    return (setValueNoUndo(origin, ((FloatProperty) other).fValue) != null);
  }


  public String valueAsLocalizedString(I18n i18n) {
    return Float.toString(fValue);
  }


  public String valueAsString() {
    return Float.toString(fValue);
  }


  @Override
  public boolean isDefaultValue() {
    return (((FloatPropertyInfo) fInfo).getDefaultValue() == fValue);
  }


  @Override
  public boolean clear(Object origin) {
    return setValue(origin, ((FloatPropertyInfo) fInfo).getDefaultValue(), true);
  }


  /**
   * undoable is handed to generateUndoableEdit only when the value really changed.
   */
  public final boolean setValue(Object origin, float new_value, boolean undoable) {
    if (!notifyValueAboutToChange(origin))
      return false;
    
    final Property old_value = setValueNoUndo(origin, new_value);
    if (old_value != null) {
      generateUndoableEdit(old_value, undoable);
      return true;
    }
    return false;
  }


  /**
   * Clamping comes before the equality test. With a range of 0 to 10 and a stored 10, setting 12
   * clamps to 10, finds no change and returns null.
   */
  public Property setValueNoUndo(Object origin, float new_value) {
    final FloatPropertyInfo my_info = (FloatPropertyInfo) fInfo;
    if (new_value < my_info.getMinValue())
      new_value = my_info.getMinValue();
    if (new_value > my_info.getMaxValue())
      new_value = my_info.getMaxValue();
    if (fValue == new_value)
      return null;
    
    final Property old_value = clone();
    fValue = new_value;
    notifyValueChanged(origin, old_value);
    
    return old_value;
  }
  

  public final float getValue() {
    return fValue;
  }


  @Override
  public Property clone() {
    return new FloatProperty(this);
  }
}
