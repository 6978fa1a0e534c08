/*
 * A script element without children that ties a plot to a station index and to at most one
 * assigned script element. When a plot is set, changes to the station index or to the assigned
 * element are reported to it through notifyTurningPointAssigned. assignElement records the
 * assignment as an undoable edit, while assignElementNoUndo changes the field directly.
 */
package com.obrivik.model;

import com.obrivik.edit.AssignTurningPointEdit;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.undo.UndoableEditEvent;

import java.util.UUID;

public class TurningPoint extends ScriptElement {
  private final Plot fPlot;
  private int fStationIndex;
  private ScriptElement fAssignedElement;
  
  TurningPoint(I18n i18n, Plot plot, int stationIndex, UUID id) {
    super(i18n, Messages.TURNING_POINT_TYPE_NAME, ChildrenMode.kNoChildren, id);
    fPlot = plot;
    fStationIndex = stationIndex;
    fAssignedElement = null;
  }
  
  @Override
  public TurningPoint clone(I18n i18n, CloneFactory cloneFactory) {
    // Cloning is refused outright, so callers that clone a tree containing a turning point get
    // this exception.
    throw new RuntimeException("TurningPoint elements cannot be cloned!");
  }
  
  @Override
  public boolean acceptsChild(ScriptElement child, ScriptElementList index) {
    return false;
  }

  public final Plot getPlot() {
    return fPlot;
  }
  
  public final ScriptElement getAssignedElement() {
    return fAssignedElement;
  }
  
  public void setStationIndex(int stationIndex) {
    if (fStationIndex == stationIndex) {
      // No change
      return;
    }
    
    fStationIndex = stationIndex;
    
    // The assigned element has not changed, so it is passed as both the previous and the new
    // element. The plot still learns of the index change through the same notification.
    if (fPlot != null) {
      fPlot.notifyTurningPointAssigned(this, fAssignedElement, fAssignedElement);
    }
  }
  
  public final int getStationIndex() {
    return fStationIndex;
  }
  
  @Override
  public String getEnumerationLabel() {
    return getName();
  }

  public final void assignElement(Object origin, ScriptElement element, ScriptElementSelectionProvider selectionProvider) {
    // No field changes here. The assignment is wrapped in an AssignTurningPointEdit and handed on
    // through notifyUndoableEditHappened.
    AssignTurningPointEdit undoableEdit = new AssignTurningPointEdit(this, element, selectionProvider);
    notifyUndoableEditHappened(this, new UndoableEditEvent(origin, undoableEdit));
  }
  
  public final void assignElementNoUndo(ScriptElement element) {
    if (fAssignedElement == element) {
      // No change
      return;
    }
    
    // The old value is kept so the plot sees both sides of the change: reassigning from A to B
    // notifies with (A, B), and then assigning null notifies with (B, null).
    ScriptElement previousElement = fAssignedElement;
    
    fAssignedElement = element;
    
    if (fPlot != null) {
      fPlot.notifyTurningPointAssigned(this, previousElement, fAssignedElement);
    }
  }
}
