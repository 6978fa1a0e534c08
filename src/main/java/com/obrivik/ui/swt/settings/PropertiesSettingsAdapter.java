package com.obrivik.ui.swt.settings;

import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.IntegerPropertyInfo;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.StringPropertyInfo;

/**
 * 
 * Map between Properties of a {@link PropertyContainer} and {@link Settings} attributes. Each set value
 * within the {@link PropertyContainer} is applied to the distinct attachnent point in the
 * {@link Settings}.
 * <p>
 * Changes in the properties are stored within the current location in the {@link Settings}, which
 * depense on the state prior to the attachement
 * 
 */

public class PropertiesSettingsAdapter
{

  /**
   * Map between attribute-IDs within the {@link PropertyContainer} and Settings.
   */
  private final PropertiesSettingsMap fPropertiesMap;

  /**
   * The PropertyContainer associated with this adapter or null.
   */
  private PropertyContainer fContainer;

  /** The Settings read or written by this map. */
  private Settings fSettings;

  /** Listener for property changes. */
  private PropertyListener fListener;

  /**
   * Creates a new adapter that uses the given mapping between properties and setting names.
   * <p>
   * You need to {@link #attach(PropertyContainer, Settings)} the adapter to connect a PropertyContainer
   * to specific Settings.
   * 
   * @param propertiesSettingsMap
   *          The mapping between properties and setting names.
   */
  public PropertiesSettingsAdapter(PropertiesSettingsMap propertiesSettingsMap)
  {
    // create a clone to avoid interference with the settings owner
    fPropertiesMap = propertiesSettingsMap.clone();

    // Only completed changes are forwarded to the settings. propertyAboutToChange is deliberately
    // left empty.
    fListener = new PropertyListener()
    {

      /**
       * @see PropertyListener#propertyAboutToChange(PropertyEvent)
       */
      public void propertyAboutToChange(PropertyEvent event)
      {
      }

      /**
       * @see PropertyListener#propertyChanged(PropertyEvent)
       */
      public void propertyChanged(PropertyEvent event)
      {
        handlePropertyChanged(event);
      }

    };
  }

  /**
   * Returns the PropertyContainer this adapter is connected to.
   * 
   * @return The PropertyContainer this adapter is connected to or null, if it is detached.
   */
  public PropertyContainer getContainer()
  {
    return fContainer;
  }

  /**
   * Returns the storage this adapter is connected to.
   * 
   * @return The storage this adapter is connected to or null.
   */
  public Settings getSettings()
  {
    return fSettings;
  }

  /**
   * Attaches the given PropertyContainer and sets its property values from the given storage
   * accordingly.
   * 
   * @param container
   *          The PropertyContainer to attach to this adapter.
   * @param settings
   *          The Settings to retrieve the settings from and persist the changes by the properties with.
   */
  public void attach(PropertyContainer container, Settings settings)
  {
    // Both arguments are checked before detach(), so a rejected call leaves the current attachment
    // untouched.
    if (container == null)
    {
      throw new NullPointerException();
    }

    if (settings == null)
    {
      throw new NullPointerException();
    }

    // when there is a previous Settings, detach this adapter from it:
    detach();

    fContainer = container;
    fSettings = settings;

    // establish back the former relations:
    int propertyCount = fContainer.countProperties();
    // Properties with no mapped setting name keep their current value. The listener is added only
    // after this loop, so it sees changes made after attach, not the values read here.
    for (int i = 0; i < propertyCount; i++)
    {
      Property p = fContainer.getProperty(i);
      String settingName = fPropertiesMap.settingNameFor(p.getInfo());
      if (settingName != null)
      {
        readSetting(settingName, p);
      }
    }

    // register for changes propagated to our distinct target.
    fContainer.addPropertyListener(fListener);
  }

  /**
   * Detaches this adapter from the currently attached Settings.
   */
  public void detach()
  {
    // Can be called when nothing is attached. The listener is removed from the old container
    // before both references are cleared.
    if (fContainer != null)
    {
      fContainer.removePropertyListener(fListener);
    }
    fContainer = null;
    fSettings = null;
  }

  /**
   * Handles changed properties and routes the changes to the matching Settings attribute.
   */
  private void handlePropertyChanged(PropertyEvent event)
  {
    Property property = event.getProperty();
    String settingName = fPropertiesMap.settingNameFor(property.getInfo());
    // Properties without a mapping are never written to the settings.
    if (settingName == null)
    {
      // nothing to transmit
      return;
    }
    // An OptionProperty is stored via putInt as its int value. Property types other than these
    // four are not written.
    if (property instanceof BooleanProperty)
    {
      boolean value = ((BooleanProperty) property).getValue();
      fSettings.putBoolean(settingName, value);
    }
    else if (property instanceof IntegerProperty)
    {
      int value = ((IntegerProperty) property).getValue();
      fSettings.putInt(settingName, value);
    }
    else if (property instanceof OptionProperty)
    {
      int value = ((OptionProperty) property).getValue();
      fSettings.putInt(settingName, value);
    }
    else if (property instanceof StringProperty)
    {
      String value = ((StringProperty) property).getValue();
      fSettings.put(settingName, value);
    }
  }

  /**
   * Reads the given setting from the Settings and sets its value within the property.
   */
  private void readSetting(String settingName, Property property)
  {
    // A missing setting leaves the property's current value as it is rather than resetting it. The
    // info default only reaches the typed getter.
    if (!fSettings.hasValue(settingName))
      return;

    PropertyInfo info = property.getInfo();

    if (property instanceof BooleanProperty)
    {
      // The info is cast to the type matching the property, and a mismatched pair raises
      // ClassCastException.
      BooleanPropertyInfo boolInfo = (BooleanPropertyInfo) info;
      boolean value = fSettings.getBoolean(settingName, boolInfo.getDefaultValue());
      ((BooleanProperty) property).setValue(this, value);
    }
    else if (property instanceof IntegerProperty)
    {
      IntegerPropertyInfo intInfo = (IntegerPropertyInfo) info;
      int value = fSettings.getInt(settingName, intInfo.getDefaultValue());
      ((IntegerProperty) property).setValue(this, value, true);
    }
    else if (property instanceof OptionProperty)
    {
      OptionPropertyInfo optionInfo = (OptionPropertyInfo) info;
      int value = fSettings.getInt(settingName, optionInfo.getDefaultValue());
      ((OptionProperty) property).setValue(this, value);
    }
    else if (property instanceof StringProperty)
    {
      StringPropertyInfo stringInfo = (StringPropertyInfo) info;
      String value = fSettings.get(settingName, stringInfo.getDefaultValue());
      ((StringProperty) property).setValue(this, value, true);
    }
  }

}
