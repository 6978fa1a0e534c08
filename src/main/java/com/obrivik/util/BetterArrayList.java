/*
 * Exposes ArrayList's bulk range removal to callers; construction defers to ArrayList.
 */
package com.obrivik.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A replacement for java.util.ArrayList that makes removeRange() public.
 */
public class BetterArrayList<Element> extends ArrayList<Element> {

  public BetterArrayList() {
  }
  
  public BetterArrayList(Collection<Element> collection) {
    super(collection);
  }
  
  /**
   * Removes fromIndex inclusive to toIndex exclusive: (1, 3) on [a,b,c,d] leaves [a,d].
   */
  @Override
  public void removeRange(int fromIndex, int toIndex) {
    super.removeRange(fromIndex, toIndex);
  }

}
