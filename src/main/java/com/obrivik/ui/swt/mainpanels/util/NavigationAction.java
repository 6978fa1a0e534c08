package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementFilter;
import com.obrivik.edit.ScriptElementFilterProvider;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.ui.swt.util.IconAction;

/**
 * Tracks the selected element, keeps a filter for its siblings, and listens to the filtered
 * property so that update() reruns when it changes.
 */
public abstract class NavigationAction extends IconAction implements ScriptElementSelectionListener, PropertyListener {

    protected ScriptElement fElement;
    
    protected final ElementManager fElementManager;
    
    protected final ScriptElementFilterProvider fFilterProvider;
    
    private ScriptElementFilter fElementFilter;
    
    /**
     * Constructor.
     * 
     * @param label the button's label 
     * @param description the button's description
     * @param image the image to show on the button
     * @param filterProvider the filter provider, or null if no filtering is necessary at all
     * @param elementManager the element manager
     */
    public NavigationAction(String label, String description, String image, 
            ScriptElementFilterProvider filterProvider, ElementManager elementManager) {
        super(label, description, image);
        
        fFilterProvider = filterProvider;
        fElementManager = elementManager;
   }
   
    /**
     * Returns the previous visible sibling of the active element which is accepted by the element filter.
     * 
     * @return the previous matching element, or null if none exists
     */
    protected ScriptElement getPreviousFilteredElement() {

        // With no selection or no filter provider, there is never a neighbour to navigate to.
        if (fElement == null || fElementFilter == null) {
            return null;
        }
        
        ScriptElementList searchList = fElementManager.getVisibleSiblings(fElement);
        
        // Direction -1 searches backwards. The search is limited to the visible siblings of the
        // active element.
        ScriptElement element = fElementManager.getNextVisibleElement(fElement, -1, searchList);

        // The filter compares each candidate against the active element, not against the previous
        // candidate.
        while (element != null && !fElementFilter.acceptsElement(fElement, element)) {
            element = fElementManager.getNextVisibleElement(element, -1, searchList);
        }
        
        return element;
    }

    /**
     * Returns the next visible sibling of the active element which is accepted by the element filter.
     * 
     * @return the next matching element, or null if none exists
     */
    protected ScriptElement getNextFilteredElement() {

        if (fElement == null || fElementFilter == null) {
            return null;
        }
            
        ScriptElementList searchList = fElementManager.getVisibleSiblings(fElement);
        ScriptElement element = fElementManager.getNextVisibleElement(fElement, 1, searchList);

        while (element != null && !fElementFilter.acceptsElement(fElement, element)) {
            element = fElementManager.getNextVisibleElement(element, 1, searchList);
        }
        return element;
    }
    
    /**
     * Determines if the element filter needs to be recreated when a new element is selected.
     * 
     * @param reason the reason for the selection change
     * @return true if the element filter should be recreated because the active element changed, or false if it 
     * can be reused
     */
    protected abstract boolean recreateElementFilter(int reason);
    
    /**
     * Observes element selections based on which the element filter is updated. 
     */
    public void elementSelected(ScriptElement element, int reason) {
        
        // Reselecting the same element does nothing, so the property listener is never registered
        // twice.
        if (fElement == element) {
            return;
        }
        
        // Detaches from the old element first; otherwise its property changes would keep
        // triggering update().
        if (fElement != null) {
            fElement.removePropertyListener(this);
        }
        
        fElement = element;
        
        if (fElement == null || fFilterProvider == null) {
            fElementFilter = null;
        } else {
            
            // The filter is created on first use and then reused unless the subclass asks for a
            // new one for this selection reason.
            if (fElementFilter == null || recreateElementFilter(reason)) {
                fElementFilter = fFilterProvider.createFilterForElement(fElement);
            }

            // Only the property named by the provider for this element class is observed. If the
            // element lacks that property, no listener is added.
            Property selection = 
                    fElement.findProperty(fFilterProvider.getFilteredPropertyID(fElement.getClass()));
            if (selection != null) {
                fElement.addPropertyListener(selection.getID(), this);
            }
        }
        
        // Also runs when the selection was cleared, so subclasses can refresh their state for a
        // null element.
        update();
    }
    
    public void propertyAboutToChange(PropertyEvent property) {
        // Don't care
    }
    
    /**
     * Any change to the observed property may change which siblings match the filter.
     */
    public void propertyChanged(PropertyEvent property) {
        update();
    }

    protected abstract void update();
}
