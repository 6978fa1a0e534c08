package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceListProperty.Reference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps reference list properties 18 and 11 of this element as a merge of the matching properties
 * of its direct children, plus the references set on this element itself.
 */
public abstract class StepAndSceneBase extends TextElement {

  protected StepAndSceneBase(I18n i18n, String typeLabel, UUID id) {
    super(i18n, typeLabel, ChildrenMode.kOwnsChildren, id);
  }
  
  protected StepAndSceneBase(I18n i18n, String typeLabel, StepAndSceneBase other, boolean cloneChildren,
      CloneFactory cloneFactory) {
    super(i18n, typeLabel, other, cloneChildren, cloneFactory);
  }

  @Override
  protected void notifyElementAdded(ScriptElement thisElementParam, ScriptElementList elementList, int index, 
      ScriptElement child) {
    super.notifyElementAdded(thisElementParam, elementList, index, child);
    
    // A child was added: take over the references of its reference list properties.
    
    if (fIsCloningChildren) return;
    
    // Adding a child can only add references, so no cleanup pass runs. A child without the
    // property contributes nothing. Both calls are skipped while fIsCloningChildren is set.
    checkForOptionCollectionChanges(this, child.findProperty(PropertyIDs.CHARACTER_LIST), PropertyIDs.CHARACTER_LIST, false);
    checkForOptionCollectionChanges(this, child.findProperty(PropertyIDs.PLOT), PropertyIDs.PLOT, false);
  }
  
  @Override
  protected void notifyElementRemoved(ScriptElement thisElementParam, ScriptElementList elementList, int index, 
      ScriptElement child) {
    super.notifyElementRemoved(thisElementParam, elementList, index, child);
    
    if (fIsCloningChildren) return;
    
    // A removed child can only make references obsolete, so nothing is merged in. Only the cleanup
    // pass runs, over the remaining children.
    checkForOptionCollectionChanges(this, null, PropertyIDs.CHARACTER_LIST, true);
    checkForOptionCollectionChanges(this, null, PropertyIDs.PLOT, true);
  }

  @Override
  protected void notifyPropertyChanged(ScriptElement thisElementParam, PropertyEvent propertyEvent) {
    super.notifyPropertyChanged(thisElementParam, propertyEvent);
    
    if (thisElementParam == this) {
      return; // we have fired this property change ourselves. Don't do anything!
    }
    
    Property property = propertyEvent.getProperty();    
    int id = property.getID();
    
    if (id == 18 || id == 11) { 
      // A reference list property of a child was modified. We need to update our collection,
      // adding all modifications, and removing inherited inclusions if necessary.
      
      checkForOptionCollectionChanges(propertyEvent.getSource(), property, id, true);
    }
  }
  
  /**
   * sourceProperty, when not null, must be a ReferenceListProperty. An element lacking the target
   * property is left untouched.
   */
  private void checkForOptionCollectionChanges(Object source, Property sourceProperty, int propertyID, boolean cleanupOption) {
    ReferenceListProperty thisProperty = (ReferenceListProperty) findProperty(propertyID);
    if (thisProperty == null) return;
    
    List<Reference> newValue = thisProperty.getValue();
    
    if (sourceProperty != null) {
      // First step: Add all references to this collection as inherited inclusions

      List<Reference> addition = ((ReferenceListProperty) sourceProperty).getValue();
      // Manual exclusions in the child are never copied up. Every other reference is included with
      // flag value 8.
      for (int i = addition.size() - 1; i >= 0; --i) {
        Reference reference = addition.get(i);
        if (reference.isManualExclusion()) continue; // skip exclusions
        
        ReferenceListProperty.includeReferenceInList(newValue, reference.getValue(), ReferenceListProperty.INHERITED_INCLUSION);
      }
    }
    
    if (cleanupOption) {
      // Second step: scan for existing elements that contain the inherited inclusion flag, and
      // make sure that they can actually be found in any child element. If not, delete them.
      
      Set<Object> allThelonges = new HashSet<Object>();
      // Collects every non-excluded reference value still held by any child. Children without the
      // property are ignored.
      for (ScriptElement element : getChildren()) {
        Property iterationProperty = element.findProperty(propertyID);
        if (iterationProperty == null || !(iterationProperty instanceof ReferenceListProperty)) continue;
        
        List<Reference> thelonges = ((ReferenceListProperty) iterationProperty).getValue();
        for (Reference reference : thelonges) {
          if (reference.isManualExclusion()) continue;
          
          allThelonges.add(reference.getValue());
        }
      }
      
      // Walks backwards so removals do not shift entries not yet visited.
      for (int i = newValue.size() - 1; i >= 0; --i) {
        Reference reference = newValue.get(i);
        if (allThelonges.contains(reference.getValue())) continue;
        
        // Only flag bit 8 is dropped. Flags 8 become 0 and the reference goes; flags 12 become 4
        // and it stays.
        int flags = reference.getFlags();
        flags &= ~ReferenceListProperty.INHERITED_INCLUSION;

        if (flags == 0) {
          // do the thelonge have any reason to remain in this collection? If not, then we simply remove it.
        	
          newValue.remove(i);
        } else if (reference.isInheritedInclusion()) {
          // remove the inherited inclusion flag because we have no actual inclusion.
          
          newValue.remove(i);
          // Rebuilt at the same index with the reduced flags, so list order is kept.
          newValue.add(i, new Reference(reference.getValue(), flags));
        }
      }
    }
    
    // Written without undo, with the original event source passed on.
    thisProperty.setValueNoUndo(source, newValue);
  }

}
