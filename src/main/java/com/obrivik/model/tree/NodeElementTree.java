package com.obrivik.model.tree;

import com.obrivik.model.ScriptElement;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ElementTree implementation that keeps its elements in linked nodes and maps
 * every element to its node. It has the following features:
 * <ul>
 * <li>Indices: every node knows its sibling index and its container index, so you
 *     do not have to iterate through the tree to find them.</li>
 * <li>Listeners for tree changes. Index change notifications can be batched.</li>
 * <li>Insertion of whole sub trees of nodes.</li>
 * <li>Consistency checking of the element map against the tree.</li>
 * </ul>
 */
public class NodeElementTree implements ElementTree, Iterable<ScriptElement> {
  /**
   * The root node, or null if the tree is empty.
   */
  private Node fRoot;
  /**
   * All inserted elements are mapped to their corresponding nodes in here.
   */
  private final HashMap<ScriptElement, Node> fElementNodeMap = new HashMap<>();
  //================================================ node listener list
  /**
   * We manage all currently registered NodeListener listeners simply by this list.
   */
  private List<NodeElementTreeListener>     fListeners;

  // ================ index change notification ================
  // Suspended index change notification allows to suspend sending
  // of index change notifications, but still collect them.

  /**
   * Lists all batched index change notifications. The latest changes will replace previous
   * changes with the same node, but preserving the first old index.
   */
  private final HashMap<Node, IndexChange>  fIndexNotifications = new HashMap<>();

  /**
   * For each non-zero level we keep suspending sending of index change notifications.
   */
  private int                               fIndexNotificationsBatchLevel;
  /**
   * True while inside of sending index change notifications: prevents re-entrant
   * tree modification.
   */
  private boolean                           fSendingIndexNotifications = false;

  /**
   * oldIndex is the index before the first change in the current batch; newIndex is the latest
   * one.
   */
  private class IndexChange {
    int oldIndex;
    int newIndex;
  }

  /**
   * Creates empty tree.
   */
  public NodeElementTree() {
  }

  /**
   * Creates non-empty tree.
   *
   * @param root The first root element of the tree.
   */
  public NodeElementTree(final ScriptElement root) {
    this();
    fRoot = createNode(root);
  }

  /////////////////////////////////////////////////////////////////
  // Node map and node management
  /////////////////////////////////////////////////////////////////

  /**
   * Creates a new node for an element, and stores the mapping.
   * @param element An element which still does not belong to the tree.
   * @return newly created node, which is not member of the tree hierarchy.
   */
  private Node createNode(final ScriptElement element) {
    if(fElementNodeMap.get(element) != null) {
      throw new IllegalArgumentException("The element " + element + "already belongs to the tree.");
    }
    Node result = new Node(element);
    fElementNodeMap.put(element, result);
    return result;
  }

  /**
   * Returns the according node for an element.
   * @param element A script element that is member of the tree.
   * @return The associated tree node.
   * @throws IllegalArgumentException If the node does not belong to the tree.
   */
  public final Node getNode(final ScriptElement element) {
    final Node result = fElementNodeMap.get(element);
    if(result == null) {
      throw new IllegalArgumentException("The element " + element + " does not belong to the tree.");
    }
    return result;
  }

  /////////////////////////////////////////////////////////////////
  // ============ element/node insertion methods
  /////////////////////////////////////////////////////////////////

  /**
   * Inserts a new element before another element in the tree.
   * @param actual The element that will be direct sibling
   * after the inserted element. Must belong to the tree,
   * and is expected to have a parent.
   * @param element The element that will be inserted.
   * It must not already belong to the tree.
   * @return The corresponding newly created node.
   * @throws IllegalArgumentException When the actual node is the root node,
   *      or when the element already belongs to the tree.
   */
  public final Node insertElementBefore(final ScriptElement actual, final ScriptElement element) {
    Node refNode = getNode(actual);
    assertHasParent(refNode);
    final Node result = createNode(element);
    // Index changes caused by the insertion are merged and delivered only once the node is fully
    // linked. nodeInserted listeners are called inside the batch, so they run before the index
    // changes arrive.
    suspendIndexNotifications(true);
    result.insertBefore(refNode);
    suspendIndexNotifications(false);
    return result;
  }

  /**
   * Inserts a new element after another element in the tree.
   * @param actual The element that will be direct sibling
   * before the new inserted element. Must belong to the tree,
   * and is expected to have a parent.
   * @param element The element that will be inserted.
   * It must not already belong to the tree.
   * @return The corresponding newly created node.
   * @throws IllegalArgumentException When the actual node is the root node,
   *      or when the element already belongs to the tree.
   */
  public final Node insertElementAfter(final ScriptElement actual, final ScriptElement element) {
    Node refNode = getNode(actual);
    assertHasParent(refNode);
    final Node result = createNode(element);
    suspendIndexNotifications(true);
    result.insertAfter(refNode);
    suspendIndexNotifications(false);
    return result;
  }

  /**
   * Adds a new element as last child of container.
   * @param parent The element that will be container for the new
   * inserted element.
   * Must belong to the tree. Can be null when the tree is empty,
   * then it is interpreted as root parent.
   * @param element The element that will be inserted.
   * It must not already belong to the tree.
   * @return The corresponding newly created node.
   * @throws IllegalArgumentException if the tree already has a root element,
   * but null is given as actual parent, or when the parent node
   * does not belong to the tree.
   */
  public final Node addChildElement(final ScriptElement parent, final ScriptElement element) {
    // Only an empty tree accepts a null parent. The new root gets no listener call and keeps
    // container index -1. With a root present, a null parent goes to getNode.
    if(parent == null && fRoot == null) {
      fRoot = createNode(element);
      return fRoot;
    } else {
      Node refNode = getNode(parent);
      final Node result = createNode(element);
      suspendIndexNotifications(true);
      // When the parent already has children, addChild delegates to insertAfter inside the same
      // batch.
      refNode.addChild(result);
      suspendIndexNotifications(false);
      return result;
    }
  }

  /**
   * Inserts a whole sub graph tree as preceding sibling of another
   * element in the tree. (The node with its children must already exist, fulfilling
   * interface rules.)
   * @param actual The node that will be next sibling
   * after the inserted node.
   * @param node The node that will be inserted.
   * It must not already belong to the tree.
   * @throws IllegalArgumentException when the actual node does not belong to the tree.
   * Also when node belongs to the tree, or when actual does not have
   * a parent.
   */
  public final void insertNodeBefore(final Node actual, final Node node) {
    // This is an identity check, so an unlinked node, or a node with an equal element from
    // elsewhere, is rejected.
    if(fElementNodeMap.get(actual.getElement()) != actual) {
      throw new IllegalArgumentException("The node 'before' must be part of the tree.");
    }
    // Only the element of the subtree's root is checked against the map.
    if(fElementNodeMap.get(node.getElement()) != null) {
      throw new IllegalArgumentException("The node 'node' must not already belong to the tree.");
    }
    assertHasParent(actual);
    // node is still unlinked, so with node as the walk's limit the iteration covers exactly its
    // own subtree. All of its elements are mapped before linking.
    NodeIterator it = new NodeIterator(node);
    while(it.hasNext()) {
      // fLastReturned is the node whose element next() has just returned.
      fElementNodeMap.put(it.next(), it.fLastReturned);
    }
    suspendIndexNotifications(true);
    node.insertBefore(actual);
    suspendIndexNotifications(false);
  }

  /**
   * Inserts a whole sub graph tree as succeeding sibling of another
   * element in the tree. (The node with its children must already exist, fulfilling
   * interface rules.)
   * @param actual The node that will be previous sibling
   * before the inserted node.
   * @param node The node that will be inserted.
   * It must not already belong to the tree.
   * @throws IllegalArgumentException when the actual node does not belong to the tree.
   * Also when node belongs to the tree, or when actual does not have
   * a parent.
   */
  public final void insertNodeAfter(final Node actual, final Node node) {
    if(fElementNodeMap.get(actual.getElement()) != actual) {
      throw new IllegalArgumentException("The node 'after' must be part of the tree.");
    }
    if(fElementNodeMap.get(node.getElement()) != null) {
      throw new IllegalArgumentException("The node 'node' must not already belong to the tree.");
    }
    assertHasParent(actual);
    NodeIterator it = new NodeIterator(node);
    while(it.hasNext()) {
      fElementNodeMap.put(it.next(), it.fLastReturned);
    }
    suspendIndexNotifications(true);
    node.insertAfter(actual);
    suspendIndexNotifications(false);
  }

  /**
   * Removes an element together with its descendants from the tree.
   * @param element The element that shall be removed.
   * @return The corresponding node that was just removed.
   * @throws IllegalArgumentException When the actual node
   * does not belong to the tree.
   */
  public final Node removeElement(final ScriptElement element) {
    final Node node = getNode(element);
    suspendIndexNotifications(true);
    // Unlinking first detaches the subtree's chains from the rest of the tree, so the walk that
    // follows stays inside the removed subtree. The root has no parent and is not unlinked, since
    // removeSelf would throw for it.
    if(node != fRoot) {
      node.removeSelf();
    }
    NodeIterator it = new NodeIterator(node);
    while(it.hasNext()) {
      fElementNodeMap.remove(it.next());
    }
    if(node == fRoot) {
      fRoot = null;
    }
    suspendIndexNotifications(false);
    return node;
  }

  /**
   * Replaces an element by another element. The new element must not
   * be included in the tree before, which is quite reasonable.
   * @param element The element that will be replaced.
   * @param replacement The new element.
   * @return The node that now holds the replacement element.
   * @throws IllegalArgumentException If the replacement is already in the tree.
   */
  public final Node replaceElement(final ScriptElement element, final ScriptElement replacement) {
    // Checked before anything changes, so a rejected call leaves the map untouched.
    if(fElementNodeMap.containsKey(replacement)) {
      throw new IllegalArgumentException("The tree already contains the replacement element.");
    }
    final Node node = fElementNodeMap.remove(element);
    // The node keeps its position, children and indices, and no listener is notified.
    node.fElement = replacement;
    fElementNodeMap.put(replacement, node);
    return node;
  }

  //================================================
  // Methods related to ElementTree interface
  //================================================

  @Override
  public ScriptElement getRootElement() {
    if(fRoot == null) {
      return null;
    } else {
      return fRoot.getElement();
    }
  }

  public final Node getRootNode() {
    return fRoot;
  }

  /**
   * Checks membership of an element to the tree.
   * @param element The element to check.
   * @return True if item is contained in the tree.
   */
  @Override
  public boolean hasElement(final ScriptElement element) {
    return fElementNodeMap.containsKey(element);
  }

  //================================================
  // Methods definig tree relationships
  //================================================

  /**
   * Tells if the element has direct descendants.
   * O (1).
   * @param element The ScriptElement to get the children from. Must belong to the tree.
   * @return True if there are direct descendants.
   * @throws IllegalArgumentException if the element does not belong to the tree.
   */
  @Override
  public boolean hasChildren(final ScriptElement element) {
    return getNode(element).getFirstChild() != null;
  }

  /**
   * Tells if ancestor is an ancestor of element1.
   * @param ancestor The supposed ancestor.
   * @param element1 The element whose ancestors are searched. Must belong to the tree.
   * @return True if ancestor is recursively parent of element1.
   */
  public boolean isAncestor(final ScriptElement ancestor, final ScriptElement element1) {
    Node n = getNode(element1);
    Node p;
    // Starts from the parent and compares by identity, so an element is never its own ancestor.
    // The walk is O(depth).
    while((p = n.getParent()) != null) {
      n = p;
      if(p.getElement() == ancestor) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tells if descendant is a descendant of element1.
   * @param descendant The supposed descendant. Must belong to the tree.
   * @param element1 The supposed ancestor of the descendant.
   * @return True if element1 is recursively parent of descendant.
   */
  public boolean isDescendant(final ScriptElement descendant, final ScriptElement element1) {
    return isAncestor(element1, descendant);
  }

  /**
   * Gets the list of children for a given element.
   * O(n) asymptotic worst case runtime where n means count(children/direct descendants.)
   * @param element The ScriptElement to get the children from. Must belong to the tree.
   * @return Array of direct descendants.
   * @throws IllegalArgumentException if the element does not belong to the tree.
   */
  @Override
  public ScriptElement[] getChildren(final ScriptElement element) {
    Node child = getNode(element).getFirstChild();
    if(child == null) {
      return new ScriptElement[0];
    }
    ArrayList<ScriptElement> children = new ArrayList<>(128);
    while(child != null) {
      children.add(child.getElement());
      child = child.getNextInContainer();
    }
    return children.toArray(new ScriptElement[children.size()]);
  }

  /**
   * Returns the first child for an element, or null if there is no child.
   * @param element The element, must belong to tree.
   * @return The first child for the element, or null.
   */
  public final ScriptElement getFirstChild(final ScriptElement element) {
    final Node n = getNode(element).getFirstChild();
    if(n != null) {
      return n.getElement();
    } else {
      return null;
    }
  }

  /**
   * Finds the parent for an element.
   * @param element The element, which must belong to the tree.
   * @return The parent of the given element, or null if it is
   * the root element.
   */
  @Override
  public ScriptElement getParent(final ScriptElement element) {
    final Node p = getNode(element).getParent();
    if(p == null) {
      return null;
    } else {
      return p.getElement();
    }
  }

  //
  // Here we introduce the similar methods (to the inherited ones), but
  // as methods for Node objects.
  //

  /**
   * Finds the previous tree node. The previous tree node is
   * defined as if the two-dimensional tree was flattened
   * to one dimension. If there is a previous sibling in the container,
   * this is its deepest last descendant (or the sibling itself). As soon
   * as there is no previous sibling, the parent node is returned.
   * @param node The node from where to start search.
   * @return The previous tree node, or null if inexistant. At least if node is null,
   * null is returned.
   */
  public final Node getPreviousTreeNode(final Node node) {
    if(node == null) {
      return null;
    } else {
      Node prev = node.getPreviousInContainer();
      Node child;
      if(prev != null) {
        // Descends along last children to the deepest last descendant. For example, if the
        // previous sibling A has last child B, whose last child is C, then C is returned.
        while((child = prev.getLastChild()) != null) {
          prev = child;
        }
        return prev;
      } else {
        // A first child in its container is preceded by its parent; for the root this gives null.
        return node.getParent();
      }
    }
  }

  /**
   * Finds the next tree node. The next tree node is defined as if the
   * two-dimensional tree was flattened to one dimension. This is
   * simply defined by going into first child if there is some.
   * If there is no first child, we look for the next sibling. When
   * there is no next sibling, we move up, if it exists.
   * @param node The node from where to start search.
   * @param maximumAncestor Use the supplied node as implicit root node for the tree.
   * This node must be member of the tree (to use null use the other impl. of this
   * method). This parameter allows to constrain the sub-tree of Node with root
   * maximumAncestor inside the whole tree.
   * @return The next tree node, or null if inexistant. At least if node is null,
   * null is returned.
   */
  public final Node getNextTreeNode(final Node node, final Node maximumAncestor) {
    if(node == null) {
      return null;
    } else {
      Node child = node.getFirstChild();
      if(child != null) {
        return child;
      } else {
        Node theNode = node;
        Node next;
        // Precondition: maximumAncestor is node itself, one of its ancestors, or null to climb up
        // to the root. Climbing stops on reaching it, so its own following siblings are never
        // returned.
        while(theNode != maximumAncestor) {
          next = theNode.getNextInContainer();
          if(next != null) {
            return next;
          } else {
            theNode = theNode.getParent();
          }
        }
        return null;
      }
    }
  }


  /**
   * A null limit lets the walk cover the whole tree, up to the root.
   */
  public final Node getNextTreeNode(final Node node) {
    return getNextTreeNode(node, null);
  }


  //
  // The following methods are defined in and around ElementTree interface:
  //

  @Override
  public ScriptElement getPreviousTreeElement(final ScriptElement element) {
    final Node node = getNode(element);
    final Node prevTreeNode = getPreviousTreeNode(node);
    if(prevTreeNode != null) {
      return prevTreeNode.getElement();
    } else {
      return null;
    }
  }

  @Override
  public ScriptElement getNextTreeElement(final ScriptElement element) {
    final Node node = getNode(element);
    final Node nextTreeNode = getNextTreeNode(node);
    if(nextTreeNode != null) {
      return nextTreeNode.getElement();
    } else {
      return null;
    }
  }

  @Override
  public ScriptElement getNextSiblingInContainer(final ScriptElement element) {
    final Node node = getNode(element);
    final Node next = node.getNextInContainer();
    if(next == null) {
      return null;
    } else {
      return next.getElement();
    }
  }

  @Override
  public ScriptElement getPreviousSiblingInContainer(final ScriptElement element) {
    final Node node = getNode(element);
    final Node prev = node.getPreviousInContainer();
    if(prev == null) {
      return null;
    } else {
      return prev.getElement();
    }
  }

  /**
   * May return a node with another parent, namely the next node at the same depth in flattened
   * order. getNextSiblingInContainer stays within the parent.
   */
  @Override
  public ScriptElement getNextSibling(final ScriptElement element) {
    final Node node = getNode(element);
    final Node next = node.getNext();
    if(next == null) {
      return null;
    } else {
      return next.getElement();
    }
  }

  /**
   * Like getNextSibling, this can cross into another parent's children.
   */
  @Override
  public ScriptElement getPreviousSibling(final ScriptElement element) {
    final Node node = getNode(element);
    final Node prev = node.getPrevious();
    if(prev == null) {
      return null;
    } else {
      return prev.getElement();
    }
  }

  /**
   * Returns -1 for the root, which is never given a container index.
   */
  @Override
  public int getContainerIndex(final ScriptElement element) {
    final Node node = getNode(element);
    return node.getContainerIndex();
  }

  /**
   * This is the position in the whole depth chain. For example, with parents P (children a, b) and
   * Q (child c) at one depth, c has sibling index 2 but container index 0.
   */
  @Override
  public int getSiblingIndex(final ScriptElement element) {
    final Node node = getNode(element);
    return node.getSiblingIndex();
  }

  //
  // The following methods are equivalent methods to the ones related to ElementTree interface,
  // but work on tree nodes instead of elements.
  //

  public Node getNextSiblingInContainer(final Node node) {
    return node.getNextInContainer();
  }

  public Node getPreviousSiblingInContainer(final Node node) {
    return node.getPreviousInContainer();
  }

  public Node getNextSibling(final Node node) {
    return node.getNext();
  }

  public Node getPreviousSibling(final Node node) {
    return node.getPrevious();
  }

  //================================================
  // Tree events and notifications
  //================================================

  /**
   * Adds a tree structure change listener. You should make sure a listener is only added once to the tree. As list
   * iteration is simple, duplicates can lead to problems.
   *
   * @param listener The listener that shall be notified of further tree structure changes.
   * @throws IllegalArgumentException If the listener already is registered to the tree.
   */
  public void addListener(final NodeElementTreeListener listener) {
    // The first registration creates the list. removeListener resets it to null once empty, which
    // lets the notification methods return early.
    if(fListeners == null) {
      fListeners = new ArrayList<NodeElementTreeListener>(8);
    } else {
      // Duplicates are detected by equals(), since List.indexOf uses it.
      if(fListeners.indexOf(listener) >= 0) {
        throw new IllegalArgumentException("You should not add the same listener twice to the same NodeElementTree.");
      }
    }
    fListeners.add(listener);
  }

  /**
   * Removes a tree structure change listener. You may want to remove listeners when they are not needed any longer.
   *
   * @param listener The listener that shall not get notified any longer of tree structure changes.
   * @throws IllegalArgumentException If listener was not registered before, or null was supplied.
   */
  public void removeListener(final NodeElementTreeListener listener) {
    if(fListeners == null || fListeners.indexOf(listener) < 0) {
      throw new IllegalArgumentException("You tried to remove an unregistered listener from a NodeElementTree.");
    } else {
      fListeners.remove(listener);
      if(fListeners.size() == 0) {
        fListeners = null;
      }
    }
  }

  /**
   * Notifies registered listeners about an inserted node.
   *
   * @param parent The parent node.
   * @param node   The inserted node.
   */
  private void nodeInserted(final Node parent, final Node node) {
    if(fListeners == null) {
      return; // optimization
    }
    // note: intentionally clone the listeners list, or else we get confused
    // when somebody removes a registered listener in her callback methods:
    for(Iterator<NodeElementTreeListener> it = new ArrayList<>(fListeners).iterator(); it.hasNext(); ) {
      final NodeElementTreeListener list = it.next();
      list.nodeInserted(parent, node);
    }
  }

  /**
   * Notifies registered listeners about a removed node.
   *
   * @param parent The former parent node.
   * @param node The removed node.
   */
  private void nodeRemoved(final Node parent, final Node node) {
    if(fListeners == null) {
      return;
    }
    // Iterates a copy for the same reason as nodeInserted.
    for(Iterator<NodeElementTreeListener> it = new ArrayList<>(fListeners).iterator(); it.hasNext(); ) {
      final NodeElementTreeListener list = it.next();
      list.nodeRemoved(parent, node);
    }
  }

  // Index notifications

  /**
   * Allows to supress index changed notification.
   * This can be used, for example when inserting of a bulk number of nodes is known.
   * @param suspend True for starting a new batch or still staying in suspended
   * update state - the counter is increased in that case. False for resuming
   * update state. The counter is decreased.
   */
  public void suspendIndexNotifications(final boolean suspend) {
    if(suspend) {
      fIndexNotificationsBatchLevel += 1;
    } else {
      // allow simple resumes
      if(fIndexNotificationsBatchLevel == 0) {
        // A resume without a matching suspend is ignored, so the level never goes below 0.
        return;
      }
      fIndexNotificationsBatchLevel -= 1;
      if(fIndexNotificationsBatchLevel == 0) {
        // Only the outermost resume delivers. Nested suspensions, such as a caller batching
        // several insertions, therefore produce one merged delivery.
        sendIndexNotifications();
      }
    }
  }

  /**
   * Sends the actual stored notifications. Prevents re-entrant tree modification,
   * and resets the notifications map when done.
   */
  private void sendIndexNotifications() {
    if(fListeners == null) {
      // Without listeners, pending changes are dropped so they do not leak into a later delivery.
      fIndexNotifications.clear();
      return; // optimization: no listeners, nothing done
    }
    fSendingIndexNotifications = true;
    // Every listener receives every pending change. The order follows HashMap iteration and has
    // nothing to do with node order.
    for(NodeElementTreeListener listener : new ArrayList<NodeElementTreeListener>(fListeners)) {
      for(Map.Entry<Node, IndexChange> entry : fIndexNotifications.entrySet()) {
        final Node node = entry.getKey();
        final IndexChange change = entry.getValue();
        listener.nodeIndexChanged(node, change.oldIndex, change.newIndex);
      }
    }
    fIndexNotifications.clear(); // make sure we only send a notification event once;
    fSendingIndexNotifications = false;
  }

  /**
   * Records an index change, and sends it unless notifications are suspended.
   *
   * @param node The node whose sibling index changed.
   * @param oldIndex The old index
   * @param newIndex The new index.
   */
  private void nodeIndexChanged(final Node node, final int oldIndex, final int newIndex) {
    // Listeners must not modify the tree while index changes are being delivered. Any sibling
    // index change made from a listener ends up here and is refused.
    if(fSendingIndexNotifications) {
      throw new ConcurrentModificationException(
        "You can not modify the NodeElementTree from within a notification hook method.");
    }
    // An entry keeps the oldIndex of the first change in the batch and the newIndex of the latest
    // one. For example, 3 to 4 then 4 to 5 yields one entry 3 to 5, while 3 to 4 then 4 to 3
    // yields no entry at all.
    IndexChange c = fIndexNotifications.get(node);
    if(c == null) {
      c = new IndexChange();
      c.oldIndex = oldIndex;
    } else {
      fIndexNotifications.remove(node);
      // A change back to the first old index drops the entry, so listeners never see a net no-op.
      if(c.oldIndex == newIndex) {
        return; // preceding changes cancelled each other out
      }
    }
    c.newIndex = newIndex;
    fIndexNotifications.put(node, c);
    // Outside a batch, each change is delivered at once as a single-entry batch.
    if(fIndexNotificationsBatchLevel == 0) {
      sendIndexNotifications();
    }
  }

  //================================================
  // Standard Java interface implementation methods
  //================================================

  @Override
  public String toString() {
    // Prints one line per node in flattened order, indented by depth, as "sibling/container
    // element (previous - next)". Previous and next come from the same-depth chain.
    StringBuilder result = new StringBuilder(1024);
    Node node = this.fRoot;
    while(node != null) {
      Node n = node.getParent();
      while(n != null) {
        result.append('|');
        result.append(' ');
        result.append(' ');
        result.append(' ');
        n = n.getParent();
      }
      result.append(node.fSiblingIndex);
      result.append('/');
      result.append(node.fContainerIndex);
      result.append(' ');
      result.append(node.getElement().toString());
      result.append(' ');
      result.append('(');
      if(node.getPrevious() != null) {
        result.append(node.getPrevious().getElement().toString());
      } else {
        result.append("null");
      }
      result.append(' ');
      result.append('-');
      result.append(' ');
      if(node.getNext() != null) {
        result.append(node.getNext().getElement().toString());
      } else {
        result.append("null");
      }
      result.append(')');

      result.append('\n');
      node = getNextTreeNode(node);
    }
    return result.toString();
  }

  /**
   * Compares both trees.
   *
   * @param obj The other object that shall be compared. Only similar types must apply.
   * @return True if both trees hold the same elements in the same structure, or are identical.
   */
  @Override
  public boolean equals(final Object obj) {
    //optimize in case of self-reference
    if(this == obj) {
      return true;
    }
    //assure only comparison of same type
    if(obj == null || obj.getClass() != NodeElementTree.class) {
      // Requires an exact class match, so an instance of a subclass never equals a
      // NodeElementTree.
      return false;
    }
    final NodeElementTree t2 = (NodeElementTree)obj;

    // Ok, then let's test members for equality, which means tree element
    // data and tree structure equality.

    Node n1 = this.fRoot;
    Node n2 = t2.fRoot;
    Node p1 = null;
    Node p2 = null;

    // Both trees are walked in parallel in flattened tree order; at each
    // step the elements and the presence of children and siblings must match.

    while(n1 != null) {
      // Elements are compared by identity, not by equals().
      if(n2 == null) {
        return false;
      } else if(n2.getElement() != n1.getElement()) {
        return false;
      }
      p1 = n1.getFirstChild();
      if(p1 != null) {
        n1 = p1;
        p2 = n2.getFirstChild();
        n2 = p2;
      } else if(n2.getFirstChild() != null) {
        // One side has children where the other has none.
        return false;
      } else {
        // find the next node by moving upwards until a next sibling in the container exists:
        p1 = n1;
        p2 = n2;
        n1 = n2 = null; // n1 and n2 will be replaced by nextInContainer(), showing nonexistance otherwise
        while(p1 != null) {
          if(p2 == null) {
            return false;
          }
          final Node n = p1.getNextInContainer();
          if(n != null) {
            n1 = n;
            n2 = p2.getNextInContainer();
            break;
          }
          if(p2.getNextInContainer() != null) {
            return false;
          }
          p1 = p1.getParent();
          p2 = p2.getParent();

          // Both sides must reach the root in the same step; otherwise their depths differ.
          if(p1 == null && p2 != null) {
            return false;
          }
          if(p1 != null && p2 == null) {
            return false;
          }
        }
      }
    }
    // Reached when this tree is empty but the other is not; inside the loop, both sides always end
    // together.
    if(n2 != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Consistent with equals, which compares elements by identity.
    return fRoot == null ? 0 : System.identityHashCode(fRoot.getElement());
  }

  /////////////////////////////////////////////////////////////////
  // consistency checking methods
  /////////////////////////////////////////////////////////////////


  /**
   * Checks consistency of HashMap and Tree.
   */
  public final void checkConsistency() {
    // The clone is shallow, so removing its keys leaves the tree's own map unchanged.
    HashMap<ScriptElement, Node> aktMap = (HashMap<ScriptElement, Node>)fElementNodeMap.clone();
    // comparing all map keys with my nodes in the tree:
    for(final ScriptElement e : this) {
      if(!aktMap.containsKey(e)) {
        throw new RuntimeException("The HashMap does not contain the key " + e + "!");
      }
      // remove elements from the map clone, so it gets empty when we have
      // all found
      aktMap.remove(e);
    }
    // every element of the tree was found in the map.
    // Now the element map must be empty:
    if(!aktMap.isEmpty()) {
      StringBuilder s = new StringBuilder("The HashMap still contains elemens:\n");
      for(final Map.Entry<ScriptElement, Node> entry : aktMap.entrySet()) {
        s.append("  entry: ");
        s.append(entry.getKey().toString());
        s.append('\n');
      }
      throw new RuntimeException(s.toString());
    }
  }

  /**
   * Checks that the node has a parent, as required for sibling insertion.
   * @param node A tree node to check, for which it is a client error to
   * have no parent.
   * @throws IllegalArgumentException When the node is the root node.
   * @throws RuntimeException When a node that is not the root node has no parent.
   */
  private void assertHasParent(final Node node) {
    if(node.getParent() == null) {
      if(node == fRoot) {
        throw new IllegalArgumentException("Cannot use insert*() method with the root element of the tree!");
      } else {
        throw new RuntimeException("Inconsistent tree detected. Node is not root node, but has no parent!");
      }
    }
  }

  /**
   * Node is the actual tree node. It holds a reference to the
   * ScriptElement it belongs to, and the links to its neighbours in the tree.
   */
  public class Node {
    private ScriptElement fElement;

    // Nodes of the same depth are chained by fPrevious/fNext, also across
    // container borders. fFirstChild/fLastChild mark the part of the
    // children's chain that belongs to this node.

    private Node fParent;
    private Node fPrevious;
    private Node fNext;
    private Node fFirstChild;
    private Node fLastChild;

    /**
     * The sibling index, i.e. the position within the chain of all nodes of the same depth.
     * Index numbers are updated during insert*, addChild* and remove* methods
     * for all siblings (after the first node possibly changed or deleted).
     * For the root node the index is 0.
     */
    private int fSiblingIndex;
    /**
     * The container index, i.e. the position among the children of the parent.
     */
    private int fContainerIndex;

    /**
     * Constructs a new disconnected node.
     *
     * @param scriptElement The element that this node instance belongs to.
     */
    public Node(final ScriptElement scriptElement) {
      fElement = scriptElement;
      // A detached node has sibling index 0 and container index -1, and removeSelf restores this
      // state. When a new node starts its depth chain, insertBefore renumbers only the nodes after
      // it and relies on this 0.
      fSiblingIndex = 0;
      fContainerIndex = -1;
    }

    public final ScriptElement getElement() {
      return fElement;
    }

    /**
     * Updates the sibling indices after a node has been inserted, removed or set.
     * Starting with this node, runs over the following siblings and renumbers them
     * based on the previous sibling's index. Stops at the first node whose index
     * did not change.
     */
    private void updateSiblingIndices() {
      // Starts at -1 so that a node without a predecessor gets index 0. For example, a previous
      // index of 4 gives this node 5, the next one 6, and so on.
      int calculatedIndex = -1;
      if(fPrevious != null) {
        calculatedIndex = fPrevious.fSiblingIndex;
      }
      for(Node node = this; node != null; node = node.fNext) {
        calculatedIndex++;
        // Stops at the first unchanged index, because from there on the chain is taken as already
        // consistent. The cost is therefore linear only in the number of shifted nodes.
        if(!node.setSiblingIndex(calculatedIndex)) {
          return;
        }
      }
    }

    /**
     * Updates the container indices after a node has been inserted, removed or set.
     * This method runs over the given node and its following siblings in the container,
     * and updates their index numbers.
     * @param node The first node to renumber.
     * @param index The container index of the node before node, or -1 if there is none.
     */
    private void updateContainerIndices(final Node node, final int index) {
      // Unlike sibling indices, every following node of the container is renumbered, with no early
      // stop.
      Node p = node;
      int i = index;
      while(p != null) {
        i++;
        p.fContainerIndex = i;
        p = p.getNextInContainer();
      }
    }

    /**
     * Manipulates sibling index. When the index in fact changes,
     * sends an index change notification to listeners.
     * @param index The node's new index number.
     * @return True if index did change, or false if it was the same
     * as before;
     */
    private boolean setSiblingIndex(final int index) {
      if(fSiblingIndex == index) {
        return false;
      }
      int oldIndex = fSiblingIndex;
      fSiblingIndex = index;
      // Every real change goes through the tree's merging and batching, including changes for
      // nodes that were just detached.
      nodeIndexChanged(this, oldIndex, index);
      return true;
    }

    public final int getSiblingIndex() {
      return fSiblingIndex;
    }

    public final int getContainerIndex() {
      return fContainerIndex;
    }

    /**
     * Simple getter for parent.
     *
     * @return The node's parent.
     */
    public final Node getParent() {
      return fParent;
    }

    /**
     * Simple getter for previous.
     *
     * @return The node's previous sibling.
     */
    public final Node getPrevious() {
      return fPrevious;
    }

    public final Node getPreviousInContainer() {
      if((fPrevious != null) && (fPrevious.fParent == fParent)) {
        return fPrevious;
      }
      return null;
    }

    /**
     * Simple getter for next.
     *
     * @return The node's next sibling.
     */
    public final Node getNext() {
      return fNext;
    }

    public final Node getNextInContainer() {
      // The chain continues into the next parent's children, so a different fParent marks the end
      // of this container.
      if((fNext != null) && (fNext.fParent == fParent)) {
        return fNext;
      }
      return null;
    }

    /**
     * Simple getter for fFirstChild.
     *
     * @return The node's first child.
     */
    public final Node getFirstChild() {
      return fFirstChild;
    }

    /**
     * Simple getter for fLastChild.
     *
     * @return The node's last child.
     */
    public final Node getLastChild() {
      return fLastChild;
    }

    /**
     * Determines my nesting's depth within the tree.
     *
     * @return The depth's number of the current node. The root
     * node has level 0, and each step downwards increases the level by one.
     */
    public final int getLevel() {
      final Node parent = getParent();
      int result = 0;
      for(Node p = parent; p != null; p = p.getParent()) {
        result++;
      }
      return result;
    }

    //========================================
    // node manipulation methods
    //========================================

    /**
     * Insertion method corresponding to NodeElementTree.insertElementAfter.
     *
     * @param refNode The node that will be previous sibling
     *                before the new node.
     */
    private void insertAfter(final Node refNode) {
      // Only detached nodes can be inserted. removeSelf clears fParent, so a removed node can be
      // inserted again.
      if(this.fParent != null) {
        throw new IllegalArgumentException();
      }
      this.fParent = refNode.fParent;
      this.fPrevious = refNode;
      this.fNext = refNode.fNext;
      refNode.fNext = this;
      if(this.fNext != null) {
        this.fNext.fPrevious = this;
      }
      // The tree checked that refNode has a parent, so fParent is non-null here.
      if(this.fParent.fLastChild == this.fPrevious) {
        this.fParent.fLastChild = this;
      }

      // link the new node's descendants into the neighbouring chains:
      if(this.fFirstChild != null) {
        // A subtree's children are linked to the neighbouring containers' children before
        // renumbering, so the index walk sees the final chain.
        updateChildSiblings();
      }

      updateSiblingIndices();
      // refNode is in the same container, so numbering continues from its index.
      updateContainerIndices(this, refNode.fContainerIndex);

      nodeInserted(this.fParent, this);
    }


    /**
     * Insertion method corresponding to NodeElementTree.insertElementBefore.
     *
     * @param refNode The node that will be next sibling
     *                after the new node.
     */
    private void insertBefore(final Node refNode) {

      if(fParent != null) {
        throw new IllegalArgumentException();
      }
      this.fParent = refNode.fParent;
      this.fNext = refNode;
      this.fPrevious = refNode.fPrevious;
      refNode.fPrevious = this;
      if(this.fPrevious != null) {
        this.fPrevious.fNext = this;
      }
      if(fParent.fFirstChild == fNext) {
        fParent.fFirstChild = this;
      }
      // link the new node's descendants into the neighbouring chains:
      if(fFirstChild != null) {
        updateChildSiblings();
      }

      // update sibling and position indices:
      if(fPrevious != null) {
        // There is a previous node at this depth, and sibling numbering continues from it even if
        // it has another parent.
        updateSiblingIndices();
        // the previous sibling may belong to another container
        updateContainerIndices(this, fPrevious.fParent == fParent ? fPrevious.fContainerIndex : -1);
      } else if(fNext != null) {
        // The new node starts its depth chain and keeps index 0. Renumbering starts at the old
        // first node, which becomes 1.
        fNext.updateSiblingIndices();
        this.fContainerIndex = 0;
        updateContainerIndices(fNext, fContainerIndex);
      }
      nodeInserted(this.fParent, this);
    }

    /**
     * Corresponding method to NodeElementTree.removeElement.
     */
    private void removeSelf() {
      if(fParent == null) {
        throw new IllegalArgumentException();
      }
      // The first and last child markers move to the neighbour only if it has the same parent.
      // Otherwise the container becomes empty on that side.
      if(fParent.fLastChild == this) {
        // Wir sind letzter Kindknoten unseres Elternknotens.
        if(fPrevious != null && fPrevious.fParent == fParent) {
          // In diesem Falle ist der Vorgaenger neuer letzter Kindknoten
          fParent.fLastChild = fPrevious;
        } else {
          fParent.fLastChild = null;
        }
      }
      if(fParent.fFirstChild == this) {
        // Wir sind erster Kindknoten unseres Elternknotens.
        if(fNext != null && fNext.fParent == fParent) {
          // In diesem Falle ist der Nachfolger neuer erster Kindknoten
          fParent.fFirstChild = fNext;
        } else {
          fParent.fFirstChild = null;
        }
      }
      if(fPrevious != null) {
        fPrevious.fNext = fNext;
      }
      if(fNext != null) {
        fNext.fPrevious = fPrevious;

        // Nodes after the removed one shift down by one at this depth.
        fNext.updateSiblingIndices();
        // neighbours may belong to other containers
        if(fPrevious != null && fPrevious.fParent == fParent && fNext.fParent == fParent) {
          updateContainerIndices(fNext, fPrevious.fContainerIndex);
        } else {
          // fNext is now, or already was, first in its container, so it restarts at 0.
          updateContainerIndices(fNext, -1);
        }
      }
      if(fFirstChild != null) {
        // detach the descendants from the sibling chains of the remaining tree
        cutConnections(fFirstChild, fLastChild);
      }
      // Links are cleared so the node counts as detached and can be inserted again. Its children
      // stay attached, so the removed subtree is kept as a whole.
      final Node p = fParent;
      fParent = null;
      fPrevious = null;
      fNext = null;
      // Sends an index change for the removed node itself, unless its index was already 0.
      setSiblingIndex(0);
      fContainerIndex = -1;
      nodeRemoved(p, this);
    }

    /**
     * Adds a node as last child of this node.
     *
     * @param newChild The child that shall be added to this.
     */
    private void addChild(final Node newChild) {
      // With existing children this becomes an insertion after the last child, and the checks
      // below apply only to the empty case.
      if(fLastChild != null) {
        // when there is at least one child, this is delegated:
        newChild.insertAfter(fLastChild);
        return;
      }
      if(newChild.fParent != null) {
        throw new IllegalArgumentException();
      }
      if(this.fFirstChild != null) {
        throw new IllegalArgumentException();
      }
      if(this.fLastChild != null) {
        throw new IllegalArgumentException();
      }
      fFirstChild = newChild;
      fLastChild = newChild;
      newChild.fParent = this;
      newChild.fContainerIndex = 0; // start counting the element container indizes
      // Links the only child into the depth chain between the children of neighbouring same-depth
      // parents, and renumbers.
      updateChildSiblings();
      nodeInserted(this, newChild);
    }

    /**
     * Cuts the sibling chain range from fes to les out of its surrounding chain,
     * and recursively does the same for the descendants of that range.
     *
     * @param fes The first node of the range.
     * @param les The last node of the range.
     */
    private void cutConnections(final Node fes, final Node les) {
      // Bridges the range out first so the remaining chain stays contiguous. Then the cut range is
      // renumbered as a chain of its own.
      if(fes.fPrevious != null) {
        fes.fPrevious.fNext = les.fNext;
      }
      if(les.fNext != null) {
        les.fNext.fPrevious = fes.fPrevious;
        // Following nodes shift down by the length of the range. For example, cutting indices 2..3
        // out of 0..5 turns the old 4 and 5 into 2 and 3.
        les.fNext.updateSiblingIndices();
      }
      fes.fPrevious = null;
      les.fNext = null;
      // fes now has no predecessor, so the range is numbered 0, 1, ... and every node whose index
      // changes sends an index change.
      fes.updateSiblingIndices();
      Node f = fes;
      Node l = les;
      // The children of a contiguous same-depth range form one contiguous range at the next depth.
      // It runs from the first child of the first range node with children to the last child of
      // the last such node, and it is cut recursively. When no node in the range has children, the
      // loop ends without recursing.
      while(f != l || f.fFirstChild != null) {
        if(f.fFirstChild != null) {
          final Node firstChild = f.fFirstChild;
          // find the last node of the range that has children:
          while(l.fLastChild == null) {
            // Stops at f at the latest, because f has children.
            l = l.fPrevious;
          }
          cutConnections(firstChild, l.fLastChild);
          return;
        }
        f = f.fNext;
      }
    }

    /**
     * Reconnects this node's children to the same-depth chain on both sides, then renumbers
     * sibling indices from the earliest point that may have shifted. Callers must make sure
     * fFirstChild and fLastChild are non-null.
     */
    private void updateChildSiblings() {
      // (Caller ensures that we have children at this point):
      // Here we perform bidirectional update; the children can have both
      // predecessing and succeeding nodes in other containers.
      updatePreviousChildSiblings(fFirstChild);
      updateNextChildSiblings(fLastChild);

      // update the indices, implicitly assuming valid tree structures:
      if(fFirstChild.fPrevious != null) {
        // continue numbering from the previous container's children
        fFirstChild.updateSiblingIndices();
      } else if(fLastChild.fNext != null) {
        // the children start the chain, so renumber the following nodes
        fLastChild.fNext.updateSiblingIndices();
      }
    }

    /**
     * Links the first child in a row to the last child of the nearest previous
     * sibling of its parent that has children, and then continues with the
     * first node of the row that has children itself.
     *
     * @param fChild The first child in a row. It should not be previous-connected itself,
     *               but it can have own children, which can be previous-connected.
     */
    private void updatePreviousChildSiblings(final Node fChild) {
      // Update previous:
      {
        // Scans backwards along the parent's depth chain for the nearest node that has children.
        // Its last child becomes fChild's predecessor. If no such node exists, fChild stays first
        // in its depth chain and nothing further is linked on this side.
        Node p = fChild.fParent.fPrevious;
        while(p != null) {
          if(p.fLastChild != null) {
            fChild.fPrevious = p.fLastChild;
            p.fLastChild.fNext = fChild;
            // Descending through the first node of the row that has children links the next depth
            // level in the same way. updateChildSiblings recurses from there, so the loop returns
            // right after it.
            Node c = fChild;
            // recurse into tree to find further previous nodes:
            while(c != null) {
              if(c.fFirstChild != null) {
                c.updateChildSiblings();
                return;
              } else {
                c = c.fNext;
              }
            }
            return;
          } else {
            p = p.fPrevious;
          }
        }
      }
    }

    /**
     * Links the last child in a row to the first child of the nearest next
     * sibling of its parent that has children, and then continues with the
     * last node of the row that has children itself.
     *
     * @param fChild The last child in a row. It should not be next-connected itself,
     *               but it can have own children, which can be next-connected.
     */
    private void updateNextChildSiblings(final Node fChild) {
      {
        Node np = fChild.fParent.fNext;
        while(np != null) {
          if(np.fFirstChild != null) {
            fChild.fNext = np.fFirstChild;
            np.fFirstChild.fPrevious = fChild;
            // Walks back from the last child to the last node of the row that has children, so the
            // next depth level also gets linked at its right end.
            Node c = fChild;
            // recurse downwards to all unconnected last children
            while(c != null) {
              if(c.fFirstChild != null) {
                c.updateChildSiblings();
                return;
              } else {
                c = c.fPrevious;
              }
            }
            return;
          } else {
            np = np.fNext;
          }
        }
      }
    }

  } // end class Node

  /////////////////////////////////////////////////////////////////
  // iterator code
  /////////////////////////////////////////////////////////////////

  @Override
  public Iterator<ScriptElement> iterator() {
    // An empty tree yields an iterator with no elements.
    return new NodeIterator(fRoot);
  }

  /**
   * Pre-order walk over the subtree below the given root, never leaving it.
   */
  class NodeIterator implements Iterator<ScriptElement> {
    private Node       fRoot; // root of the traversed sub tree
    private Node       fNext; // pointer on next element
    private Node       fLastReturned; // pointer on element returned last

    /**
     * @param root The root node from where to traverse.
     */
    public NodeIterator(final Node root) {
      fRoot = root;
      fNext = fRoot;
    }

    @Override
    public boolean hasNext() {
      return fNext != null;
    }

    @Override
    public ScriptElement next() {
      fLastReturned = fNext;
      final ScriptElement result = fLastReturned.getElement();
      // The successor is computed before the caller sees the element.
      fNext = getNextTreeNode(fLastReturned, fRoot);
      return result;
    }

    @Override
    public void remove() {
      // Removal takes the whole subtree of the last returned element, and a second remove()
      // without next() does nothing.
      if(fLastReturned != null) {
        Node last = fLastReturned;
        while(last.getLastChild() != null) {
          last = last.getLastChild();
        }
        fNext = getNextTreeNode(last, fRoot);
        removeElement(fLastReturned.getElement());
        fLastReturned = null;
      }
    }
  }
}
