package com.obrivik.model;

import java.util.Collection;

/**
 * A {@link ScriptElementList} with an owner that can add elements.
 */
public class OwningScriptElementList extends ScriptElementList
{
  protected final ScriptElement fOwner;
  
  /**
   * Constructs a new list with a single owner. Elements can be added only if the owner accepts the element.
   * @param owner the owner of the list. If the parameter owner is null, any element can be added.
   */
  public OwningScriptElementList(ScriptElement owner)
  {
    fOwner= owner;
  }
  
  /**
   * Returns the owner of the list.
   * If the owner is null, any element can be added.
   */
  public final ScriptElement getOwner()
  {
    return fOwner;
  }

  private void checkAddedElement(ScriptElement element)
  {
    // A list without an owner accepts any element.
    if (fOwner == null)
      return;
    // The owner can never be added to its own list; this is checked before acceptsChild.
    if (element == fOwner)
    {
      throw new IllegalArgumentException("Trying to add the owner " + element + " to itself");
    }
    if (!fOwner.acceptsChild(element, this))
      throw new IllegalArgumentException("Trying to add element of invalid type " + element + " to " + fOwner);
  }

  @Override
  public boolean add(ScriptElement element)
  {
    checkAddedElement(element);
    return super.add(element);
  }

  @Override
  public void add(int index, ScriptElement element)
  {
    checkAddedElement(element);
    super.add(index, element);
  }

  @Override
  public boolean addAll(int i, Collection<? extends ScriptElement> coll)
  {
    // Bulk insertion checks only that the owner itself is not among the elements.
    if (fOwner != null && coll.contains(fOwner))
      throw new IllegalArgumentException("Trying to add the owner " + fOwner + " to itself");
    return super.addAll(i, coll);
  }

  @Override
  public ScriptElement set(int i, ScriptElement element)
  {
    checkAddedElement(element);
    return super.set(i, element);
  }

  /**
   * Sets the parent and the container for the added element.
   */
  @Override
  protected void elementAdded(int i, ScriptElement element)
  {
    // Parent and container are set before super.elementAdded runs.
    element.setParent(fOwner);
    element.setContainer(this);
    super.elementAdded(i, element);
  }
  
  /**
   * Resets the parent and the container of the removed element.
   */
  @Override
  protected void elementRemoved(int i, ScriptElement element)
  {
    // A removed element is left with no parent and no container.
    element.setParent(null);
    element.setContainer(null);
    super.elementRemoved(i, element);
  }
  
  /**
   * Redirects the add-notification to the owner element.
   * If 'this' list itself has registered any listener, it will also be notified.
   */
  @Override
  protected void notifyElementAdded(int i, ScriptElement element)
  {
    // The owner is notified before this list's own listeners.
    if (fOwner != null)
      fOwner.notifyElementAdded(fOwner, this, i, element);
    super.notifyElementAdded(i, element);
  }

  /**
   * Redirects the remove-notification to the owner element.
   * If 'this' list itself has registered any listener, it will also be notified.
   */
  @Override
  protected void notifyElementRemoved(int i, ScriptElement element)
  {
    if (fOwner != null)
      fOwner.notifyElementRemoved(fOwner, this, i, element);
    super.notifyElementRemoved(i, element);
  }
}
