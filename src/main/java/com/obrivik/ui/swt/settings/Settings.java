package com.obrivik.ui.swt.settings;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Settings encapsulate and structure user settings.
 * <p>
 * This is the super-class of several different settings managements, all in hierarchical relation.
 * <p>
 * This super class provides the big picture and the their concepts: The basic attributes of settings
 * are <code>String</code>, <code>double</code>, <code>float</code>, <code>int</code>, <code>long</code>
 * and <code>boolean</code>.
 * <p>
 * They can be stored in a nested tree structure similar to a directory tree. The sub-nodes or folders
 * are called <em>nodes</em>.
 * 
 * @model
 */

public abstract class Settings
{
  /** The left position of the main window. */
  public static final String kMainWindowLeft = "mn.wnd.left";

  /** The top position of the main window. */
  public static final String kMainWindowTop = "mn.wnd.top";

  /** The width of the main window. */
  public static final String kMainWindowWidth = "mn.wnd.width";

  /** The height of the main window. */
  public static final String kMainWindowHeight = "mn.wnd.height";

  /** Whether the main window is maximized or not. */
  public static final String kMainWindowMaximized = "mn.wnd.maximized";

  /**
   * Weight for the panel sash weights.
   */
  public static final String kPanelWeight = "panel.weight";

  /**
   * View mode for current panel.
   */
  public static final String kPanelManagement = "panel.viewmode";

  /** Special indicator string for <code>null</code> date values. */
  private static final String sNullDate = "---";

  /**
   * Returns whether any settings consisting of the <code>name</code> in the current tree-level are stored
   * or not.
   * 
   * @param name
   *          The name identifying the setting..
   */
  public abstract boolean hasValue(String name);

  /**
   * Returns whether any settings consisting of the <code>name</code> in the given preferences node are
   * stored or not.
   * 
   * @param name
   *          The name identifying the setting.
   * @param prefs
   *          The preferences to check for.
   */
  public static final boolean hasValue(String name, Preferences prefs)
  {
    // A null node, as in DocumentSettings cache mode, counts as holding no value.
    if (prefs != null)
    {
      try
      {
        // Scans all keys for an exact, case-sensitive match, so the cost grows with the number of
        // keys at this level. A store error is logged and reads as absent.
        for (String key : prefs.keys())
        {
          if (key.equals(name))
          {
            return true;
          }
        }
        return false;
      }
      catch (BackingStoreException bse)
      {
        Logger.getLogger(Settings.class).error(bse);
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * Stores the given <code>date</code> as a <code>String</code> preference <code>name</code>.
   * <p>
   * The date is stored as a string to avoid timezone differences.
   * <p>
   * The parsing helpers in here are only guaranteed to work, if date objects not store this string value
   * themselves (ie. exclusive use of these methods for storing a date preference).
   * 
   * @param name
   *          The name identifying the setting.
   * @param date
   *          The date to store or null.
   */
  public final void putDate(String name, Date date)
  {
    // The fixed German locale keeps the stored text independent of the user's default locale, so
    // putDate and getDate agree across machines. MEDIUM date with SHORT time keeps hours and
    // minutes only, so seconds and milliseconds are lost. A new format is built on each call
    // because DateFormat instances are not thread-safe to share.
    DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.GERMAN);
    putDate(name, date, fmt);
  }

  /**
   * Stores the given <code>date</code> as a <code>String</code> preference <code>name</code>.
   * <p>
   * The date is stored as a string to avoid timezone differences.
   * <p>
   * The parsing helpers in here are only guaranteed to work, if date objects not store this string value
   * themselves (ie. exclusive use of these methods for storing a date preference).
   * 
   * @param name
   *          The name identifying the setting.
   * @param date
   *          The date to store.
   * @param fmt
   *          The format to represent the date as string.
   */
  public final void putDate(String name, Date date, DateFormat fmt)
  {
    // A null date is stored as the "---" marker. The key then exists and hasValue returns true,
    // but getDate returns null.
    if (date != null)
    {
      // Only this text reaches the store. Any other writer of this key must use the same format,
      // or getDate cannot read it back.
      put(name, fmt.format(date));
    }
    else
    {
      put(name, sNullDate);
    }
  }

  /**
   * Reads the given <code>date</code> as a <code>String</code> preference <code>name</code> and returns it.
   * 
   * The date is stored as a string to avoid timezone differences.
   * 
   * @param name
   *          The name identifying the setting.
   * 
   * @return The date, which has been persisted last under the given <code>name</code> or null.
   */
  public final Date getDate(String name)
  {
    // Must match the pattern and locale used by putDate(String, Date), otherwise stored text fails
    // to parse.
    DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.GERMAN);
    return getDate(name, fmt);
  }

  /**
   * Reads the given <code>date</code> as a <code>String</code> preference <code>name</code> and returns it.
   * 
   * The date is stored as a string to avoid timezone differences.
   * 
   * @param name
   *          The name identifying the setting.
   * @param fmt
   *          The format to represent the date as string.
   * 
   * @return The date, which has been persisted last under the given <code>name</code> or null.
   */
  public final Date getDate(String name, DateFormat fmt)
  {
    // A missing key gives null here, and parseDate returns null for it.
    String dateText = get(name, null);
    return parseDate(dateText, fmt);
  }

  /**
   * Parses the given text <code>dateText</code> using the given <code>format</code> to convert the date
   * into a date object.
   * <p>
   * When <code>dateText</code> is null or the static value "---" given as <code>dateText</code>, null is
   * returned accordingly.
   * 
   * @param dateText
   *          The text to parse
   * @param format
   *          The format for parsing the text.
   * @return The parsed date.
   */
  private Date parseDate(String dateText, DateFormat format)
  {
    // A missing key, the stored null marker and unparsable text all end as null. Callers cannot
    // tell them apart.
    if (dateText == null || sNullDate.equals(dateText))
      return null;
    try
    {
      return format.parse(dateText);
    }
    catch (ParseException pe)
    {
      // Logged but not rethrown, so a corrupt value reads like an absent one.
      Logger.getLogger(Settings.class).error("Failed to parse date '" + dateText + "'!", pe);
      return null;
    }
  }

  /**
   * Returns the <code>String</code> preference <code>name</code>. When the preference does not exist,
   * <code>def</code> is returned.
   * 
   * @param name
   *          The name identifying the setting.
   * @param def
   *          The default value to use, when the preference fails.
   * 
   * @return The last persisted value for the given <code>name</code>. A default value stands for any
   *         exception in the retrieving process.
   */
  public abstract String get(String name, String def);

  /**
   * Returns the <code>double</code> preference <code>name</code>. When the preference does not exist,
   * <code>def</code> is returned.
   * 
   * @param name
   *          The name identifying the setting.
   * @param def
   *          The default value to use, when the preference fails.
   * 
   * @return The last persisted value for the given <code>name</code>. A default value stands for any
   *         exception in the retrieving process.
   */
  public abstract double getDouble(String name, double def);

  /**
   * Returns the <code>float</code> preference <code>name</code>. When the preference does not exist,
   * <code>def</code> is returned.
   * 
   * @param name
   *          The name identifying the setting.
   * @param def
   *          The default value to use, when the preference fails.
   * 
   * @return The last persisted value for the given <code>name</code>. A default value stands for any
   *         exception in the retrieving process.
   */
  public abstract float getFloat(String name, float def);

  /**
   * Returns the <code>int</code> preference <code>name</code>. When the preference does not exist,
   * <code>def</code> is returned.
   * 
   * @param name
   *          The name identifying the setting.
   * @param def
   *          The default value to use, when the preference fails.
   * 
   * @return The last persisted value for the given <code>name</code>. A default value stands for any
   *         exception in the retrieving process.
   */
  public abstract int getInt(String name, int def);

  /**
   * Returns the <code>long</code> preference <code>name</code>. When the preference does not exist,
   * <code>def</code> is returned.
   * 
   * @param name
   *          The name identifying the setting.
   * @param def
   *          The default value to use, when the preference fails.
   * 
   * @return The last persisted value for the given <code>name</code>. A default value stands for any
   *         exception in the retrieving process.
   */
  public abstract long getLong(String name, long def);

  /**
   * Returns the <code>boolean</code> preference <code>name</code>. When the preference does not exist,
   * <code>def</code> is returned.
   * 
   * @param name
   *          The name identifying the setting.
   * @param def
   *          The default value to use, when the preference fails.
   * 
   * @return The last persisted value for the given <code>name</code>. A default value stands for any
   *         exception in the retrieving process.
   */
  public abstract boolean getBoolean(String name, boolean def);

  /**
   * Stores the <code>String</code> preference <code>name</code> with the value <code>value</code>. Note,
   * that the storing process may be a lazy one. Use {@link #flush()} in order to enforce storing the
   * values on disk.
   * 
   * @param name
   *          The name identifying the setting.
   * @param value
   *          The value to store.
   */
  public abstract void put(String name, String value);

  /**
   * Stores the <code>double</code> preference <code>name</code> with the value <code>value</code>. Note,
   * that the storing process may be a lazy one. Use {@link #flush()} in order to enforce storing the
   * values on disk.
   * 
   * @param name
   *          The name identifying the setting.
   * @param value
   *          The value to store.
   */
  public abstract void putDouble(String name, double value);

  /**
   * Stores the <code>float</code> preference <code>name</code> with the value <code>value</code>. Note,
   * that the storing process may be a lazy one. Use {@link #flush()} in order to enforce storing the
   * values on disk.
   * 
   * @param name
   *          The name identifying the setting.
   * @param value
   *          The value to store.
   */
  public abstract void putFloat(String name, float value);

  /**
   * Stores the <code>int</code> preference <code>name</code> with the value <code>value</code>. Note,
   * that the storing process may be a lazy one. Use {@link #flush()} in order to enforce storing the
   * values on disk.
   * 
   * @param name
   *          The name identifying the setting.
   * @param value
   *          The value to store.
   */
  public abstract void putInt(String name, int value);

  /**
   * Stores the <code>long</code> preference <code>name</code> with the value <code>value</code>. Note,
   * that the storing process may be a lazy one. Use {@link #flush()} in order to enforce storing the
   * values on disk.
   * 
   * @param name
   *          The name identifying the setting.
   * @param value
   *          The value to store.
   */
  public abstract void putLong(String name, long value);

  /**
   * Stores the <code>boolean</code> preference <code>name</code> with the value <code>value</code>. Note,
   * that the storing process may be a lazy one. Use {@link #flush()} in order to enforce storing the
   * values on disk.
   * 
   * @param name
   *          The name identifying the setting.
   * @param value
   *          The value to store.
   */
  public abstract void putBoolean(String name, boolean value);

  /**
   * Forces the associated node to be stored persistently.
   * <p>
   * Use this methods to start the underlying mechanism to flush all prior stores.
   * <p>
   * 
   * @see java.util.prefs.AbstractPreferences#flush()
   */
  public abstract void flush();

  /**
   * 
   * Removes this settings from its parent and clears all information from this settings itself.
   */
  public abstract void removeSelf();

  /**
   * Returns whether we have a sub-node <code>nodeName</code> associated with this node or not.
   * 
   * @param nodeName
   *          The simple name of the sub-node.
   * @return true when we have sub-node <code>nodeName</code> associated with us; else false.
   */
  public abstract boolean hasNode(String nodeName);

  /**
   * Enters the node <code>nodeName</code> in this hierarchy. When <code>nodeName</code> does not exist,
   * it will subsequently be created in the hierarchy.
   * 
   * Leave the hierarchical node by calling {@link #leaveNode()}.
   * 
   * @param nodeName
   *          The node name, which is S simple name (no paths allowed).
   * 
   * @throws RuntimeException
   *           When the given <code>nodeName</code> is actually no simple name, but a path string.
   */
  public abstract void enterNode(String nodeName);

  /**
   * Leaves the current node in the setting structure.
   * 
   * @throws RuntimeException
   *           When we are at the root node; this happen due to a missing preceeding
   *           {@link #enterNode(String)} call.
   */
  public abstract void leaveNode();

  /**
   * Enumerates the sub-nodes of the current settings node. The sub-nodes are processed in unspecified
   * order. See more details on the details on the implementation.
   * 
   * @return An array of sub-node names or an empty array with length 0 if there are no sub-nodes.
   */
  public abstract String[] getNodes();

  /**
   * Enumerates the values within the current level of the settings structure. The values are processed
   * in unspecified order. See more details on the details on the implementation.
   * 
   * @return An array of available values or an empty array, when there not values.
   */
  public abstract String[] getKeys();
}
