package com.obrivik.ui.swt.settings;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Default settings implementation. This is the protocol used for the
 * application wide settings. The settings are stored in the Java preferences.
 * 
 * @model
 */

public class DefaultSettings extends Settings
{
  /** The root entry in the Preferences tree. */
  private final Preferences fRootPreferences;

  /** The preferences object to read from and write to. */
  private Preferences fPreferences;

  /**
   * 
   * Creates a default settings tree in the Java preferences under the root node
   * 
   * @param nodeName
   *          The name of the old root entry below the root node.
   */
  public DefaultSettings(String nodeName)
  {
    // build the path to the old setting location ...
    String path = nodeName + "/default";
    // ... and the path to the new setting location ...
    nodeName = "com.dq/global";
    // ... and the default root
    Preferences root = Preferences.userRoot();

    // grab the old settings when they exist
    try
    {
      // Relative paths resolve against the user root. If a "<nodeName>/default" node already
      // exists it stays in use, so settings stored there are kept. Only when it is absent is
      // "com.dq/global" used.
      if (root.nodeExists(path))
      {
        Logger.getLogger(DefaultSettings.class).info("Using old location for global settings");
        root = root.node(path);
      }
      else
      {
        Logger.getLogger(DefaultSettings.class).info("Using new location for global settings");
        root = root.node(nodeName);
      }
    }
    catch (Exception e)
    {
      // Any failure while probing the old location falls back to the new location. Examples are an
      // unreachable backing store or a path the preferences API rejects.
      Logger.getLogger(DefaultSettings.class).info("Using new location for global settings");
      root = root.node(nodeName);
    }
    // The root is fixed for the life of this object. fPreferences is the cursor that enterNode and
    // leaveNode move below it.
    fRootPreferences = root;
    fPreferences = fRootPreferences;
  }

  /**
   * Gets the root of the preferences sub-tree.
   */
  public final Preferences getRootPreferences()
  {
    return fRootPreferences;
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#hasValue(java.lang.String)
   */
  @Override
  public boolean hasValue(String name)
  {
    return hasValue(name, fPreferences);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#get(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public String get(String name, String value)
  {
    return fPreferences.get(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getDouble(java.lang.String,
   *      double)
   */
  @Override
  public double getDouble(String name, double def)
  {
    // Preferences returns def when the key is absent or its text does not parse as the requested
    // type. A stored "abc" read with getInt gives def.
    return fPreferences.getDouble(name, def);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getFloat(java.lang.String,
   *      float)
   */
  @Override
  public float getFloat(String name, float def)
  {
    return fPreferences.getFloat(name, def);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getLong(java.lang.String,
   *      long)
   */
  @Override
  public long getLong(String name, long def)
  {
    return fPreferences.getLong(name, def);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getInt(java.lang.String,
   *      int)
   */
  @Override
  public int getInt(String name, int def)
  {
    return fPreferences.getInt(name, def);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getBoolean(java.lang.String,
   *      boolean)
   */
  @Override
  public boolean getBoolean(String name, boolean def)
  {
    return fPreferences.getBoolean(name, def);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#put(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public void put(String name, String value)
  {
    // Writes may be held in memory until flush() is called or the preferences implementation syncs
    // on its own.
    fPreferences.put(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putBoolean(java.lang.String,
   *      boolean)
   */
  @Override
  public void putBoolean(String name, boolean value)
  {
    fPreferences.putBoolean(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putDouble(java.lang.String,
   *      double)
   */
  @Override
  public void putDouble(String name, double value)
  {
    fPreferences.putDouble(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putFloat(java.lang.String,
   *      float)
   */
  @Override
  public void putFloat(String name, float value)
  {
    fPreferences.putFloat(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putInt(java.lang.String,
   *      int)
   */
  @Override
  public void putInt(String name, int value)
  {
    fPreferences.putInt(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putLong(java.lang.String,
   *      long)
   */
  @Override
  public void putLong(String name, long value)
  {
    fPreferences.putLong(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#flush()
   */
  @Override
  public void flush()
  {
    try
    {
      // A backing store failure is only logged, so callers get no signal that the values were not
      // persisted.
      fPreferences.flush();
    }
    catch (BackingStoreException bse)
    {
      Logger.getLogger(DefaultSettings.class).error("Error storing preferences persistently", bse);
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#removeSelf()
   */
  @Override
  public void removeSelf()
  {
    // not allowed to delete the global preferences
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#hasNode(java.lang.String)
   */
  @Override
  public boolean hasNode(String nodeName)
  {
    try
    {
      // A store read error returns false, so it looks the same as a missing node.
      return fPreferences == null ? false : fPreferences.nodeExists(nodeName);
    }
    catch (BackingStoreException e)
    {
      Logger.getLogger(DefaultSettings.class).error(e);
      return false;
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#enterNode(java.lang.String)
   */
  @Override
  public void enterNode(String nodeName)
  {
    // A path would make Preferences.node descend several levels at once, while leaveNode climbs
    // only one. Each enterNode must match exactly one leaveNode.
    if (nodeName.indexOf('/', 0) != -1)
    {
      throw new RuntimeException("enterNode() only accepts simple names of child nodes, no paths!");
    }
    // Preferences.node creates the child if it does not exist yet.
    fPreferences = fPreferences.node(nodeName);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#leaveNode()
   */
  @Override
  public void leaveNode()
  {
    // Compared by identity, so the cursor can never climb above the node chosen in the
    // constructor.
    if (fPreferences == fRootPreferences)
    {
      throw new RuntimeException("leaveNode() can not point outside of the original sub-tree!");
    }
    fPreferences = fPreferences.parent();
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getNodes()
   */
  @Override
  public String[] getNodes()
  {
    try
    {
      if (fPreferences != null)
      {
        // The order of names is unspecified. On a store error the failure is logged and an empty
        // array is returned.
        return fPreferences.childrenNames();
      }
    }
    catch (BackingStoreException e)
    {
      Logger.getLogger(DefaultSettings.class).error("Error retrieving nodes", e);
    }
    return new String[0];
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getKeys()
   */
  @Override
  public String[] getKeys()
  {
    try
    {
      if (fPreferences != null)
      {
        // As with getNodes, a store error gives an empty array.
        return fPreferences.keys();
      }
    }
    catch (BackingStoreException e)
    {
      Logger.getLogger(DefaultSettings.class).error("Error retrieving keys", e);
    }
    return new String[0];
  }

}
