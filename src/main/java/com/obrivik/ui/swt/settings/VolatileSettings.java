package com.obrivik.ui.swt.settings;

import java.util.HashMap;

/**
 * A pseudo-persistency implementation of the settings.
 * <p>
 * It is used for document settings prior to the initializaion of their persistent counterparts.
 * 
 * @model
 */
public class VolatileSettings extends Settings
{

  /**
   * Helper structure for the nested storage of entries (key-value pairs) and nodes.
   */
  private class Node
  {
    /** The name or null for the root node. */
    final String name;

    /** The parent of this node. */
    final Node parent;

    /** The entries filed within this node. */
    final HashMap<String, Object> entries;

    /** The sub-nodes of this node. */
    final HashMap<String, Node> nodes;

    /**
     * Creates a root node.
     */
    Node()
    {
      this(null, null);
    }

    /**
     * Creates a sub-node for the given <code>parent</code> with the given <code>name</code>. Both
     * <code>name</code> and <code>parent</code> are null for the root node and only for it. Otherwise an
     * exception is thrown.
     * 
     * @param name
     *          The name of this node or null.
     * @param parent
     *          The parent association for this node or null.
     * @throws RuntimeException
     *           When <code>name</code> or <code>parent</code> does not match to the aforementioned
     *           accepted null value combinations.
     */
    Node(String name, Node parent)
    {
      // Exactly the root has neither name nor parent. A name without a parent, or a parent without
      // a name, is rejected.
      if (((name == null) ^ (parent == null)) == true)
      {
        throw new RuntimeException("Nodes with a parent must have a name and vice versa.");
      }
      this.name = name;
      this.parent = parent;
      this.entries = new HashMap<String, Object>();
      this.nodes = new HashMap<String, Node>();
      if (this.parent != null)
      {
        // The node registers itself in its constructor. An existing child of the same name is
        // replaced together with its subtree.
        this.parent.nodes.put(this.name, this);
      }
    }

    /**
     * Removes this node from its parent.
     * 
     * @throws RuntimeException
     *           When this node is a root node.
     */
    void removeSelf()
    {
      // Only the root has a null name, so this guards against a null parent below.
      if (name == null)
      {
        throw new RuntimeException("Can't remove the root node!");
      }
      parent.nodes.remove(name);
    }

  }

  /** The root node of the settings. */
  private Node fRootNode;

  /** The current node. */
  private Node fCurrentNode;

  /**
   * Creates settings with a root node.
   */
  public VolatileSettings()
  {
    super();
    this.clear();
  }

  public final Object getValue(final String name)
  {
    // Returns the raw stored object, or null when absent, so callers can dispatch on its type.
    return fCurrentNode.entries.get(name);
  }

  @Override
  public boolean hasValue(String name)
  {
    // True for any stored type, including a stored null.
    return fCurrentNode.entries.containsKey(name);
  }

  @Override
  public String get(String name, String def)
  {
    Object o = fCurrentNode.entries.get(name);
    // No conversion between types is done. A value put with putInt reads as def through getLong,
    // and a stored null reads as def.
    if (o instanceof String)
    {
      return (String) o;
    }
    else
    {
      return def;
    }
  }

  @Override
  public double getDouble(String name, double def)
  {
    Object o = fCurrentNode.entries.get(name);
    if (o instanceof Double)
    {
      return ((Double) o).doubleValue();
    }
    else
    {
      return def;
    }
  }

  @Override
  public float getFloat(String name, float def)
  {
    Object o = fCurrentNode.entries.get(name);
    if (o instanceof Float)
    {
      return ((Float) o).floatValue();
    }
    else
    {
      return def;
    }
  }

  @Override
  public int getInt(String name, int def)
  {
    Object o = fCurrentNode.entries.get(name);
    if (o instanceof Integer)
    {
      return ((Integer) o).intValue();
    }
    else
    {
      return def;
    }
  }

  @Override
  public long getLong(String name, long def)
  {
    Object o = fCurrentNode.entries.get(name);
    if (o instanceof Long)
    {
      return ((Long) o).longValue();
    }
    else
    {
      return def;
    }
  }

  @Override
  public boolean getBoolean(String name, boolean def)
  {
    Object o = fCurrentNode.entries.get(name);
    if (o instanceof Boolean)
    {
      return ((Boolean) o).booleanValue();
    }
    else
    {
      return def;
    }
  }

  @Override
  public void put(String name, String value)
  {
    fCurrentNode.entries.put(name, value);
  }

  @Override
  public void putDouble(String name, double value)
  {
    fCurrentNode.entries.put(name, new Double(value));
  }

  @Override
  public void putFloat(String name, float value)
  {
    fCurrentNode.entries.put(name, new Float(value));
  }

  @Override
  public void putInt(String name, int value)
  {
    fCurrentNode.entries.put(name, new Integer(value));
  }

  @Override
  public void putLong(String name, long value)
  {
    fCurrentNode.entries.put(name, new Long(value));
  }

  @Override
  public void putBoolean(String name, boolean value)
  {
    fCurrentNode.entries.put(name, new Boolean(value));
  }

  /**
   * Does nothing -- this implementation does not persist its attributes.
   */
  @Override
  public void flush()
  {
  }

  /**
   * @see com.obrivik.ui.swt.settings.Settings#removeSelf()
   */
  @Override
  public void removeSelf()
  {
    // The cursor moves to the parent before the node is detached. At the root, leaveNode throws
    // and nothing is removed.
    Node r = fCurrentNode;
    this.leaveNode();
    r.removeSelf();
  }

  @Override
  public boolean hasNode(String name)
  {
    return fCurrentNode.nodes.containsKey(name);
  }

  @Override
  public void enterNode(String name)
  {
    if (hasNode(name))
    {
      fCurrentNode = fCurrentNode.nodes.get(name);
    }
    else
    {
      // Entering creates a missing node, so hasNode on that name is true afterwards even if
      // nothing is stored there.
      fCurrentNode = new Node(name, fCurrentNode);
    }
  }

  @Override
  public void leaveNode()
  {
    if (fCurrentNode.parent == null)
    {
      throw new RuntimeException("Can't remove the root node!");
    }
    fCurrentNode = fCurrentNode.parent;
  }

  @Override
  public String[] getNodes()
  {
    // Returns a new array, so changing it does not affect the tree.
    return fCurrentNode.nodes.keySet().toArray(new String[0]);
  }

  @Override
  public final String[] getKeys()
  {
    return fCurrentNode.entries.keySet().toArray(new String[0]);
  }

  /**
   * Clears all entries in this setting tree.
   */
  public void clear()
  {
    // Discards the whole tree, not just the current level, and puts the cursor back at the root.
    fRootNode = new Node();
    fCurrentNode = fRootNode;
  }

}
