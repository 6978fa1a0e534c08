package com.obrivik.ui.swt.settings;

import com.obrivik.ui.swt.ObriVik;

import java.util.HashSet;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Settings for one document.
 */

public class DocumentSettings extends Settings
{

  /** The preferences object to read from and write to. */
  private Preferences fPreferences;

  /** The root of the preferences object. */
  private Preferences fRootPreferences;

  /** In-memory copy of all stored settings, also kept while there are no backing preferences. */
  private VolatileSettings fVolatileSettings = new VolatileSettings();

  /**
   * Creates a document settings for the preferences tree root <code>name</code>.
   * 
   * Since preferences nodes can not contain slashes, they are replaced by a dot.
   * 
   * @param name
   *          The name of the preferences tree root node or null, in which case no backing preferences
   *          is generated (cache mode)
   */
  public DocumentSettings(String name)
  {
    super();
    // A null name starts in cache mode. Values live only in fVolatileSettings until setNodeName is
    // called with a name.
    setNodeName(name);
  }

  /**
   * Sets the root node name .
   * 
   * Since preferences nodes can not contain slashes, they are replaced by a dot.
   * 
   * @param nodeName
   *          The name of the preferences tree root node or null, in which case no backing preferences
   *          is generated (cache mode)
   */
  public void setNodeName(String nodeName)
  {
    // Null deletes any persistent node, and work continues from the in-memory copy alone.
    if (nodeName == null)
    {
      removeSelf();
      return;
    }
    // Slashes would turn the name into a multi-level path, so they become dots. "a/b.dq" becomes
    // "a.b.dq", one node below the document settings root.
    String saneNodeName = nodeName.replaceAll("/", ".");
    String rootName = ObriVik.sDocumentSettingsRoot + "/" + saneNodeName;
    String absPathOld = Preferences.userRoot().absolutePath() + rootName;
    // Setting the current name again is a no-op. Without this check the node would be removed and
    // rebuilt from the volatile copy.
    if (fRootPreferences != null)
    {
      // avoid throwing the previously store properties away:
      String absPathNew = fRootPreferences.absolutePath();
      if (absPathNew.equals(absPathOld))
      {
        return;
      }
    }
    // Switching to a different name copies the old persistent node into the new one, then deletes
    // it. fVolatileSettings is written into the new node next.
    Preferences newRootPreferences = Preferences.userRoot().node(rootName);
    if (fRootPreferences != null)
    {
      copyPreferences(fRootPreferences, newRootPreferences);
    }
    removeSelf();
    fRootPreferences = newRootPreferences;
    fPreferences = fRootPreferences;
    // Copying starts at the volatile tree's current node and at the new root node.
    storeVolatileSettings();
  }
  
  /**
   * Copies all keys and sub-nodes of one preferences node into another.
   */
  private void copyPreferences(Preferences from, Preferences to)
  {
    try
    {
      for (String key : from.keys())
      {
        to.put(key, from.get(key, null));
      }
      for (String child : from.childrenNames())
      {
        copyPreferences(from.node(child), to.node(child));
      }
    }
    catch (Exception e)
    {
      Logger.getLogger(DocumentSettings.class).warn("Could not copy persistent settings", e);
    }
  }

  /**
   * Copies the in-memory settings of the current level and all its sub-nodes into the preferences.
   */
  private void storeVolatileSettings()
  {
    // Values of any type other than the six listed are skipped.
    for( String key : fVolatileSettings.getKeys() )
    {
      Object o = fVolatileSettings.getValue( key );
      if( o instanceof String ) fPreferences.put(key, (String)o);
      else if( o instanceof Double ) fPreferences.putDouble(key, (Double)o);
      else if( o instanceof Float ) fPreferences.putFloat(key, (Float)o);
      else if( o instanceof Integer ) fPreferences.putInt(key, (Integer)o);
      else if( o instanceof Long ) fPreferences.putLong(key, (Long)o);
      else if( o instanceof Boolean ) fPreferences.putBoolean(key, (Boolean)o);
    }
    // Both cursors descend and climb together, so each level is written to its matching
    // preferences node. After the loop both are back where they started.
    for( String nodeName : fVolatileSettings.getNodes() )
    {
      fVolatileSettings.enterNode(nodeName);
      fPreferences = fPreferences.node(nodeName);
      storeVolatileSettings();
      fVolatileSettings.leaveNode();
      fPreferences = fPreferences.parent();
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#hasValue(java.lang.String)
   */
  @Override
  public boolean hasValue(String name)
  {
    // The in-memory copy is checked first and takes precedence over the preferences for every
    // read.
    if (fVolatileSettings.hasValue(name))
    {
      return true;
    }
    else if (hasValue(name, fPreferences))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#get(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public String get(String name, String value)
  {
    if (fVolatileSettings.hasValue(name))
    {
      return fVolatileSettings.get(name, value);
    }
    else if (hasValue(name, fPreferences))
    {
      return fPreferences.get(name, value);
    }
    else
    {
      return value;
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getDouble(java.lang.String,
   *      double)
   */
  @Override
  public double getDouble(String name, double def)
  {
    if (fVolatileSettings.hasValue(name))
    {
      return fVolatileSettings.getDouble(name, def);
    }
    else if (hasValue(name, fPreferences))
    {
      return fPreferences.getDouble(name, def);
    }
    else
    {
      return def;
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getFloat(java.lang.String,
   *      float)
   */
  @Override
  public float getFloat(String name, float def)
  {
    if (fVolatileSettings.hasValue(name))
    {
      return fVolatileSettings.getFloat(name, def);
    }
    else if (hasValue(name, fPreferences))
    {
      return fPreferences.getFloat(name, def);
    }
    else
    {
      return def;
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getInt(java.lang.String,
   *      int)
   */
  @Override
  public int getInt(String name, int def)
  {
    // The in-memory lookup does no type conversion. If a key is held there as a String, getInt
    // returns def even when the preferences hold a parsable number.
    if (fVolatileSettings.hasValue(name))
    {
      return fVolatileSettings.getInt(name, def);
    }
    else if (hasValue(name, fPreferences))
    {
      return fPreferences.getInt(name, def);
    }
    else
    {
      return def;
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getLong(java.lang.String,
   *      long)
   */
  @Override
  public long getLong(String name, long def)
  {
    if (fVolatileSettings.hasValue(name))
    {
      return fVolatileSettings.getLong(name, def);
    }
    else if (hasValue(name, fPreferences))
    {
      return fPreferences.getLong(name, def);
    }
    else
    {
      return def;
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getBoolean(java.lang.String,
   *      boolean)
   */
  @Override
  public boolean getBoolean(String name, boolean def)
  {
    if (fVolatileSettings.hasValue(name))
    {
      return fVolatileSettings.getBoolean(name, def);
    }
    else if (hasValue(name, fPreferences))
    {
      return fPreferences.getBoolean(name, def);
    }
    else
    {
      return def;
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#put(java.lang.String,
   *      java.lang.String)
   */
  @Override
  public void put(String name, String value)
  {
    // Every write goes to both stores. The volatile copy is what setNodeName later transfers to a
    // new node.
    if (fPreferences != null)
    {
      fPreferences.put(name, value);
    }
    fVolatileSettings.put(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putBoolean(java.lang.String,
   *      boolean)
   */
  @Override
  public void putBoolean(String name, boolean value)
  {
    if (fPreferences != null)
    {
      fPreferences.putBoolean(name, value);
    }
    fVolatileSettings.putBoolean(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putDouble(java.lang.String,
   *      double)
   */
  @Override
  public void putDouble(String name, double value)
  {
    if (fPreferences != null)
    {
      fPreferences.putDouble(name, value);
    }
    fVolatileSettings.putDouble(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putFloat(java.lang.String,
   *      float)
   */
  @Override
  public void putFloat(String name, float value)
  {
    if (fPreferences != null)
    {
      fPreferences.putFloat(name, value);
    }
    fVolatileSettings.putFloat(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putInt(java.lang.String,
   *      int)
   */
  @Override
  public void putInt(String name, int value)
  {
    if (fPreferences != null)
    {
      fPreferences.putInt(name, value);
    }
    fVolatileSettings.putInt(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#putLong(java.lang.String,
   *      long)
   */
  @Override
  public void putLong(String name, long value)
  {
    if (fPreferences != null)
    {
      fPreferences.putLong(name, value);
    }
    fVolatileSettings.putLong(name, value);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#flush()
   */
  @Override
  public void flush()
  {
    try
    {
      // In cache mode there is nothing to flush. Any exception is only logged.
      if (fPreferences != null)
      {
        fPreferences.flush();
      }
    }
    catch (Exception e)
    {
      Logger.getLogger(DocumentSettings.class).error("Error storing settings persistently", e);
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#removeSelf()
   */
  @Override
  public void removeSelf()
  {
    // Removes the whole persistent subtree from the root, not just the current level. Both
    // references are then dropped, and the object continues in cache mode with its in-memory copy.
    // If removeNode fails, the references stay set.
    try
    {
      if (fRootPreferences != null)
      {
        fRootPreferences.removeNode();
        fRootPreferences = null;
        fPreferences = null;
      }
    }
    catch (Exception e)
    {
      Logger.getLogger(DocumentSettings.class).error("Error deleting settings on disk", e);
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#hasNode(java.lang.String)
   */
  @Override
  public boolean hasNode(String nodeName)
  {
    // A node known only in memory counts as present. Any exception from the preferences reads as
    // absent.
    if (fVolatileSettings.hasNode(nodeName))
    {
      return true;
    }
    try
    {
      return fPreferences != null && fPreferences.nodeExists(nodeName);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#enterNode(java.lang.String)
   */
  @Override
  public void enterNode(String nodeName)
  {
    // A path would descend several levels while leaveNode climbs only one, which breaks the
    // enter/leave pairing.
    if (nodeName.indexOf('/', 0) != -1)
    {
      throw new RuntimeException("enterNode() only accepts simple names of child nodes, no paths!");
    }
    try
    {
      if (fPreferences != null)
      {
        fPreferences = fPreferences.node(nodeName);
      }
    }
    catch (Exception e)
    {
      Logger.getLogger(getClass()).warn("Could not enter node '" + nodeName + "' in persistent settings", e);
    }
    // The volatile tree is entered even without preferences, so both cursors stay on the same
    // level.
    fVolatileSettings.enterNode(nodeName);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#leaveNode()
   */
  @Override
  public void leaveNode()
  {
    if (fPreferences != null)
    {
      // This root check applies only when preferences exist. In cache mode,
      // VolatileSettings.leaveNode throws at its own root instead.
      if (fPreferences == fRootPreferences)
      {
        throw new RuntimeException("leaveNode() can not point outside of the original sub-tree!");
      }
    }
    try
    {
      if (fPreferences != null)
      {
        fPreferences = fPreferences.parent();
      }
    }
    catch (Exception e)
    {
      Logger.getLogger(getClass()).warn("Could not leave node in persistent settings", e);
    }
    fVolatileSettings.leaveNode();
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getNodes()
   */
  @Override
  public String[] getNodes()
  {
    // The result is the union of both stores, without duplicates and in unspecified order. A
    // preferences error is swallowed and yields only the in-memory names.
    HashSet<String> set = new HashSet<String>();
    for (String s : fVolatileSettings.getNodes())
    {
      set.add(s);
    }
    try
    {
      if (fPreferences != null)
      {
        for (String s : fPreferences.childrenNames())
        {
          set.add(s);
        }
      }
    }
    catch (Exception e)
    {
    }
    return set.toArray(new String[set.size()]);
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#getKeys()
   */
  @Override
  public String[] getKeys()
  {
    // Same union as getNodes. A preferences error yields only the in-memory keys.
    HashSet<String> set = new HashSet<String>();
    for (String s : fVolatileSettings.getKeys())
    {
      set.add(s);
    }
    try
    {
      if (fPreferences != null)
      {
        for (String s : fPreferences.keys())
        {
          set.add(s);
        }
      }
    }
    catch (Exception e)
    {
    }
    return set.toArray(new String[set.size()]);
  }

}
