/*
 * Keeps a set of trimmed, non-empty, unique strings that mirrors one string property of a property
 * container. The constructor registers a listener so that each change to that property rebuilds
 * the set from the property's value. addString, removeString and clear edit the set, then write
 * the whole set back to the property as one concatenated string, with or without undo as chosen at
 * construction. fModifyingProperty stops the listener from rebuilding the set while this object is
 * writing its own value back.
 */
package com.obrivik.model;

import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.util.StringUtils;

import java.util.HashSet;

public class StringListProperty {
  private final PropertyContainer fPropertyContainer;
  private final int fPropertyID;
  private final boolean fUseUndo;
  
  private final HashSet<String> fUniqueStrings;
  private final PropertyListener fPropertyListener;
  
  /**
   * True only while updateStringProperty writes the property, so the change event it causes does
   * not rebuild the set from the value being written.
   */
  private boolean fModifyingProperty = false;
  
  public StringListProperty(PropertyContainer container, int propertyID, boolean useUndo) {
    if (container == null) throw new IllegalArgumentException("Null container");
    
    fPropertyContainer = container;
    fPropertyID = propertyID;
    fUseUndo = useUndo;
    
    fUniqueStrings = new HashSet<String>();
    fPropertyListener = new PropertyListener() {
      public void propertyAboutToChange(PropertyEvent propertyEvent) {
      }
      public void propertyChanged(PropertyEvent propertyEvent) {
        rebuildStringSet();
      }
    };
    fPropertyContainer.addPropertyListener(fPropertyID, fPropertyListener);
    // Fills the set from the property's current value, because the listener only reacts to later
    // changes.
    rebuildStringSet();
  }

  public final void rebuildStringSet() {
    // Skips the rebuild triggered by our own write, since the set already holds the value being
    // written.
    if (fModifyingProperty) return;

    fUniqueStrings.clear();
    // A missing value reads as the empty default; a null value leaves the set empty.
    String propertyValue = fPropertyContainer.getValue(fPropertyID, "");
    if (propertyValue == null) return;
    
    StringUtils.StringExtractor extractor = new StringUtils.StringExtractor() {
      public void extractString(String string) {
        String s = processString(string);
        // Strings that are empty after processing are dropped; for example "   " trims to "" and
        // is not added.
        if (s.length() > 0) fUniqueStrings.add(s);
      }
    };    
    StringUtils.extractStrings(propertyValue, extractor);
  }

  /**
   * Normalization used by rebuild, contains, addString and removeString, so overriding it changes all of them.
   */
  protected String processString(String s) {
    return s.trim(); // be trimmed!
  }

  @SuppressWarnings("unchecked")
  public final HashSet<String> getStrings() {
    // Returns a shallow copy, so callers may change the returned set without touching this object
    // or the property.
    return (HashSet) fUniqueStrings.clone();
  }
  public final HashSet<String> getStringsNoCopy() {
    // Returns the live set: edits made through it are not written back to the property and are
    // lost at the next rebuild.
    return fUniqueStrings;
  }
  
  public final boolean contains(String s) {
    s = processString(s);
    return fUniqueStrings.contains(s);
  }
  
  public final void addString(String s) {
    s = processString(s);
    if (s.length() == 0) return;
    
    // Duplicates are compared after normalization, so adding " a " when "a" is present writes
    // nothing.
    if (fUniqueStrings.contains(s)) return;
    
    fUniqueStrings.add(s);
    updateStringProperty();
  }
  
  public final void removeString(String s) {
    s = processString(s);
    if (!fUniqueStrings.contains(s)) return;
    
    fUniqueStrings.remove(s);
    updateStringProperty();
  }
  
  public final void clear() {
    fUniqueStrings.clear();
    updateStringProperty();
  }

  private void updateStringProperty() {
    // The order of the written strings follows HashSet iteration, so the property's earlier order
    // is not kept.
    String newValue = StringUtils.concatenateStrings(fUniqueStrings);
    try {
      fModifyingProperty = true;
      
      if (fUseUndo) {
        fPropertyContainer.setValue(this, fPropertyID, newValue);
      } else {
        fPropertyContainer.setValueNoUndo(this, fPropertyID, newValue);
      }
    } finally {
      fModifyingProperty = false;
    }
  }
}
