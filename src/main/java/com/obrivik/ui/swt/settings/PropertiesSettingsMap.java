package com.obrivik.ui.swt.settings;

import com.obrivik.model.property.PropertyInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps PropertyInfos to Settings keys and vice versa.
 */
public class PropertiesSettingsMap implements Cloneable {

  /**
   * Associates PropertyInfos with Settings keys.
   */
  private final Map<PropertyInfo, String> fSettingNames = new HashMap<>();

  /**
   * Associates Settings keys with PropertyInfos.
   */
  private final Map<String, PropertyInfo> fPropertyInfos = new HashMap<>();

  /**
   * Creates an instance.
   */
  public PropertiesSettingsMap() {
  }

  /**
   * Adds a new mapping to this instance.
   * 
   * @param aPropertyInfo will be assigned to a Settings key
   * @param aSettingName the settings key to identify the PropertyInfo's value in Settings
   * @throws IllegalArgumentException when the PropertyInfo or the Settings key are already used
   */
  public void addProperty(PropertyInfo aPropertyInfo, String aSettingName) {
    // Both checks run before any put, so a rejected mapping leaves both maps unchanged and still
    // exact inverses of each other.
    if (fSettingNames.containsKey(aPropertyInfo)) {
      throw new IllegalArgumentException("property " + aPropertyInfo.getName()
          + " already associated with setting name " + fSettingNames.get(aPropertyInfo));
    }
    if (fPropertyInfos.containsKey(aSettingName)) {
      throw new IllegalArgumentException("setting name " + aSettingName
          + " already used for property " + fPropertyInfos.get(aSettingName).getName());
    }
    // Each PropertyInfo maps to one key, and each key maps to one PropertyInfo.
    fSettingNames.put(aPropertyInfo, aSettingName);
    fPropertyInfos.put(aSettingName, aPropertyInfo);
  }

  /**
   * @param aPropertyInfo to be looked up
   * @return the Settings key assigned to the given PropertyInfo
   */
  public String settingNameFor(PropertyInfo aPropertyInfo) {
    // Returns null when the PropertyInfo has no mapping.
    return fSettingNames.get(aPropertyInfo);
  }

  /**
   * @param aSettingName to be looked up
   * @return the PropertyInfo assigned to the given Settings key
   */
  public PropertyInfo propertyInfoFor(String aSettingName) {
    return fPropertyInfos.get(aSettingName);
  }

  /**
   * @return all Settings keys
   */
  public Set<String> getSettingNames() {
    // This is a read-only view that reflects mappings added later.
    return Collections.unmodifiableSet(fPropertyInfos.keySet());
  }

  /**
   * @return all PropertyInfos
   */
  public Set<PropertyInfo> getPropertyInfos() {
    return Collections.unmodifiableSet(fSettingNames.keySet());
  }

  @Override
  public PropertiesSettingsMap clone() {
    // The clone is built with new because the final map fields cannot be replaced after
    // super.clone(), which would share the maps. The PropertyInfo objects themselves are still
    // shared.
    final PropertiesSettingsMap clone = new PropertiesSettingsMap();
    clone.fSettingNames.putAll(fSettingNames);
    clone.fPropertyInfos.putAll(fPropertyInfos);
    return clone;
  }

}
