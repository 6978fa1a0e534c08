/*
 * Describes a float property by its default value and an allowed range. The range is used by
 * FloatProperty to clamp new values. The shorter constructor uses the widest finite float range,
 * -Float.MAX_VALUE to Float.MAX_VALUE.
 */
package com.obrivik.model.property;

public class FloatPropertyInfo extends PropertyInfo {
  private float fDefaultValue;
  private final float fMinValue;
  private final float fMaxValue;
  
  
  public FloatPropertyInfo(int id,
      String name,
      String tool_tip_text,
      float default_value) {
    this(id, name, tool_tip_text, default_value, -Float.MAX_VALUE, Float.MAX_VALUE);
  }
  
  
  public FloatPropertyInfo(int id,
      String name,
      String tool_tip_text,
      float default_value,
      float min_value,
      float max_value) {
    super(id, name, tool_tip_text);
    // A minimum above the maximum is rejected with IllegalArgumentException; equal bounds are
    // allowed and give a single value.
    if (min_value > max_value)
      throw new IllegalArgumentException();
    fDefaultValue = default_value;
    fMinValue = min_value;
    fMaxValue = max_value;
  }
  

  public final float getDefaultValue() {
    return fDefaultValue; 
  }
  
  
  public final float getMinValue() {
    return fMinValue;
  }
  

  public final float getMaxValue() {
    return fMaxValue;
  }
}
