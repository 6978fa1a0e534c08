package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.IconAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

/**
 * Keeps a history of navigation steps a user takes through the various element selections in the views.
 * This is similar to the history feature of browsers.
 * 
 */
public class NavigationHistory implements ScriptElementSelectionListener {

    /**
     * A hidden entry stays in the list but is skipped by navigation, so indices of the other
     * entries do not shift.
     */
    private static class HistoryEntry {

        public ScriptElement element;

        public boolean visible;

        public HistoryEntry(ScriptElement element) {
            this.element = element;
            this.visible = true;
        }
    }
    
    /**
     * The element which is currently selected. The check whether a new selection affects
     * the history is made against this value. It is not necessarily equivalent to the
     * element at the current history position.
     */
    private ScriptElement fCurrentElement;
    
    /**
     * The selection provider
     */
    private final ScriptElementSelectionProvider fSelectionProvider;
    
    /**
     * The history
     */
    private final List<HistoryEntry> fHistory;
    
    /**
     * The current position within the history
     */
    private int fPosition;
    
    /**
     * Prevents recording of history while we ourselves are setting the selection.
     */
    private boolean fSettingSelection = false;
    
    private final Action fBackAction;

    private final Action fForwardAction;
    
    private final String fPreviousString;
    private final String fNextString;
    
    public NavigationHistory(I18n i18n, ScriptElementSelectionProvider selectionProvider) {
        
        fPreviousString = i18n.format(Messages.NAVIGATION_HISTORY_PREVIOUS_EDIT_LOCATION);
        fNextString = i18n.format(Messages.NAVIGATION_HISTORY_NEXT_EDIT_LOCATION);
        
        fHistory = new ArrayList<HistoryEntry>();
        // fPosition equal to fHistory.size() means the current selection is not on any entry. For
        // an empty history, 0 already satisfies this.
        fPosition = 0;
        fSelectionProvider = selectionProvider;
        
        fForwardAction = new IconAction(fNextString, "go next edit location") { //$NON-NLS-1$
            @Override
            public void run() {
                navigateForward();
      
            }
        };
        
        fBackAction = new IconAction(fPreviousString, "go previous edit location") { //$NON-NLS-1$
            @Override
            public void run() {
                navigateBack();
     
            }
        };
        
        updateActions();
    }
    
    public final Action getBackAction() {
        return fBackAction;
    }
    
    public final Action getForwardAction() {
        return fForwardAction;
    }

    /**
     * Applies to the element and all its descendants, and to every entry for them. Re-enabling
     * makes the same entries reachable again.
     */
    public final void enableElement(ScriptElement element, boolean enabled) {
        
        if (element.hasChildren()) {
            
            for (ScriptElement child : element.getChildren()) {
                enableElement(child, enabled);
            }
        }
        
        for (int i = fHistory.size() - 1; i >= 0; --i) {
            
            HistoryEntry entry = fHistory.get(i);
            
            if (entry.element == element) {
                entry.visible = enabled;
            }
        }
    }
    
    /**
     * Returns the distance to the nearest visible entry before fPosition, or 0 if there is none.
     * Example: with position 4, entries 3 and 2 hidden and entry 1 visible, the result is 3.
     */
    private int nextElementBackDistance() {
        
        for (int i = fPosition - 1; i >= 0; --i) {
            
            if (fHistory.get(i).visible) {
                return fPosition - i;
            }
        }
        
        return 0;
    }
    
    /**
     * When fPosition is past the end, the loop never runs and the result is 0.
     */
    private int nextElementForwardDistance() {
        
        for (int i = fPosition + 1; i < fHistory.size(); ++i) {
            
            if (fHistory.get(i).visible)  {
                return i - fPosition;
            }
        }
        
        return 0;
    }
    
    public final boolean canNavigateBack() {
        return nextElementBackDistance() > 0;
    }
    
    public final boolean canNavigateForward() {
        return nextElementForwardDistance() > 0;
    }
    
    public final void navigateBack() {

        int distance = nextElementBackDistance();
        if (distance <= 0) {
            return;
        }
            
        // The distance guarantees that the new position is on a visible entry.
        fPosition -= distance;
        fCurrentElement = fHistory.get(fPosition).element;
        
        // The flag makes elementSelected ignore the selection event caused by this navigation.
        fSettingSelection = true;
        fSelectionProvider.selectElement(fHistory.get(fPosition).element, 2);
        fSettingSelection = false;
        
        updateActions();
    }
    
    public final void navigateForward() {
        
        int distance = nextElementForwardDistance();
        if (distance <= 0) {
            return;
        }
            
        fPosition += distance;
        fCurrentElement = fHistory.get(fPosition).element;
        
        fSettingSelection = true;
        fSelectionProvider.selectElement(fHistory.get(fPosition).element, 2);
        fSettingSelection = false;
        
        updateActions();
    }
        
    public final void addToHistory(ScriptElement element) {

        if (element == null) {
            return;
        }
        
        fCurrentElement = element;
        
        // Skipped when the position is past the end, so forward entries are kept in that case.
        if (fPosition >= 0 && fPosition < fHistory.size()) {
            
            // Step back to the nearest visible position before checking whether the element is already there
            while (fPosition > 0 && !fHistory.get(fPosition).visible) {
                --fPosition;
            }
            
            // The element is already at the current entry, so nothing is added and the forward
            // entries are kept.
            if (fHistory.get(fPosition).element == element) {
                
                updateActions();
                
                return;
            }
            
            // Prune old forwards if moving to a new location in the history
            while (fPosition + 1 < fHistory.size()) {
                // Truncates everything after the current position.
                fHistory.remove(fHistory.size() - 1);
            }
        }
        
        // Remove earlier entries of the same element so that it only appears once
        for (int i = fHistory.size() - 1; i >= 0; --i) {
            // Example: with history A B C and A added, the history becomes B C A with position 2.
            if (fHistory.get(i).element == element) {
                fHistory.remove(i);
            }
        }
        
        // Add the new element at the tip of the history
        fPosition = fHistory.size();
        // The new entry is always appended last and becomes the current position.
        fHistory.add(fPosition, new HistoryEntry(element));
        
        updateActions();
    }
    
    /**
     * Never adds entries; it only moves the position. New entries come from addToHistory.
     */
    public final void elementSelected(ScriptElement element, int selectionReason) {

        // addToHistory also sets fCurrentElement, so selecting the element just added is ignored.
        if (fSettingSelection || fCurrentElement == element) {
            return;
        }
        
        fCurrentElement = element;
        
        // Adjust the position of the history so that back and forward navigation reflect the selected position
        if (fPosition >= fHistory.size()) {
            
            // If the last visible entry is the selected element, move the position onto it
            for (int i = fHistory.size() - 1; i >= 0; --i) {
                
                HistoryEntry entry = fHistory.get(i);
                
                if (entry.visible) {
                    if (entry.element == fCurrentElement) {
                        fPosition = i;
                    }                    
                    // Only the last visible entry is checked. The loop stops there whether it
                    // matches or not.
                    break;
                }
            }
                        
        } else {
            
            // The entry at the current position is invisible or another element: move past the end of the history
            HistoryEntry entry = fHistory.get(fPosition);
            if (!entry.visible || entry.element != fCurrentElement) {
                // Example: with history A B C, position 1 and a newly selected D, the position
                // becomes 3 and back leads to C.
                fPosition = fHistory.size();
            }
        }
        
        updateActions();
    }
        
    public final void updateActions() {
        // Update back action
        int distance = nextElementBackDistance();
        if (distance > 0) {
            fBackAction.setEnabled(true);
            
            ScriptElement element = fHistory.get(fPosition - distance).element;
            // The tooltip names the target element's enumeration label; the index is valid because
            // distance > 0.
            fBackAction.setToolTipText(fPreviousString + "\n\n(" + element.getEnumerationLabel() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            
        } else {
            fBackAction.setEnabled(false);
            fBackAction.setToolTipText(fPreviousString);
        }
        
        // Update forward action
        distance = nextElementForwardDistance();
        if (distance > 0) {
            fForwardAction.setEnabled(true);
            
            ScriptElement element = fHistory.get(fPosition + distance).element;
            fForwardAction.setToolTipText(fNextString + "\n\n(" + element.getEnumerationLabel() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            
        } else {
            fForwardAction.setEnabled(false);
            fForwardAction.setToolTipText(fNextString);
        }
    }
}
