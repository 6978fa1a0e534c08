package com.obrivik.model.tree;

import java.util.EventListener;

/**
 * Told of structure changes of a {@link NodeElementTree}.
 */
public interface NodeElementTreeListener extends EventListener {

  /**
   * A node was inserted below parent.
   */
  void nodeInserted(NodeElementTree.Node parent, NodeElementTree.Node node);

  /**
   * A node was removed from below parent.
   */
  void nodeRemoved(NodeElementTree.Node parent, NodeElementTree.Node node);

  /**
   * A node moved among its siblings (possibly delivered batched, see
   * {@link NodeElementTree#suspendIndexNotifications(boolean)}).
   */
  void nodeIndexChanged(NodeElementTree.Node node, int oldIndex, int newIndex);
}
