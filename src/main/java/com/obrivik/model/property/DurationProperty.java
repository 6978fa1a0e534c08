/*
 * Holds a duration as an int count of seconds and formats it as hours, minutes and seconds.
 * Changes go through notifyValueAboutToChange, setValueNoUndo and, when the value really changed,
 * an undoable edit. As with the other property types, setValueNoUndo returns the clone taken
 * before the change, or null when nothing changed.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

public class DurationProperty extends Property {
  private int fValue;
  
  
  public DurationProperty(DurationPropertyInfo info) {
    super(info);
    fValue = info.getDefaultValue();
  }
  
  
  private DurationProperty(DurationProperty other) {
    super(other.getInfo());
    fValue = other.fValue;
  }
  
  
  @Override
  public boolean isEqual(Property other) {
    if (!(other instanceof DurationProperty))
      return false;
    
    final DurationProperty other_duration_property = (DurationProperty) other;
    return (fValue == other_duration_property.fValue);
  }


  public boolean assign(Object origin, Property other) {
    if (!(other instanceof DurationProperty))
      return false;
    
    return setValue(origin, ((DurationProperty) other).fValue);
  }


  public boolean assignNoUndo(Object origin, Property other) {
    if (!(other instanceof DurationProperty))
      return false;
    return (setValueNoUndo(origin, ((DurationProperty) other).fValue) != null);
  }


  public String valueAsLocalizedString(I18n i18n) {
    return valueAsString();
  }


  /**
   * Fields are not zero-padded: 3725 seconds gives 1 hour, 125 remaining, then 2 minutes and 5
   * seconds, so "1:2:5".
   */
  public String valueAsString() {
    final int hours = fValue / 3600;  // One hour = 3600 seconds
    final int minute_seconds = fValue % 3600;
    final int minutes = minute_seconds / 60;
    final int seconds = minute_seconds % 60;

    return "" + hours + ":" + minutes + ":" + seconds;
  }


  @Override
  public boolean isDefaultValue() {
    return (((DurationPropertyInfo) fInfo).getDefaultValue() == fValue);
  }


  @Override
  public boolean clear(Object origin) {
    return setValue(origin, ((DurationPropertyInfo) fInfo).getDefaultValue());
  }


  public final boolean setValue(Object origin, int new_value) {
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
   * Returns null when new_value equals the stored seconds, and otherwise the clone holding the old
   * value.
   */
  public final Property setValueNoUndo(Object origin, int new_value) {
    if (fValue == new_value)
      return null;
    
    final Property old_value = clone();
    fValue = new_value;
    notifyValueChanged(origin, old_value);
    
    return old_value;
  }
  

  public final int getValue() {
    return fValue;
  }


  @Override
  public Property clone() {
    return new DurationProperty(this);
  }
}
