package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.ScriptElementFilter;
import com.obrivik.edit.ScriptElementFilterProvider;
import com.obrivik.model.ScriptElement;

/**
 * Filter provider that only supports filtering by script element type,
 * but not by particular elements.
 * Useful for simple navigation elements that only show any type of script elements.
 */
public class SimpleNavigationFilterProvider implements ScriptElementFilterProvider
{

  /**
   * Each filter accepts every element and labels it with its enumeration label.
   */
  public ScriptElementFilter createFilterForElement(ScriptElement element)
  {
    return new ScriptElementFilter()
    {
      public String getLabel(ScriptElement element)
      {
        return element.getEnumerationLabel();
      }

      public boolean acceptsElement(ScriptElement filterElement,
          ScriptElement element)
      {
        // The filter only supports filtering by type, not by particular element:
        return true;
      }
    };
  }

  public int getFilteredPropertyID(Class<? extends ScriptElement> type)
  {
    // Returns -1 for every type: no property is used for filtering.
    return -1;
  }

}
