package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ElementManager;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.Step;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.EnumeratedTextPart;
import com.obrivik.util.ListUtils;

import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Collects all ScriptDocumentAdapter notifications and runs all updates at once in runUpdates(). The updates use the
 * constructor-supplied PartListController.
 * 
 * Subclasses may override asyncExec to run a task asynchronously and addAndInitPart and disconnectAndRemovePart to
 * incrementally add and remove text parts.
 */
class AsynchronousUpdater extends ScriptDocumentAdapter {
    private static final Logger sLogger = Logger.getLogger(AsynchronousUpdater.class);
    
    private final ElementTextPartList.PartListController fPartListController;
    private final ElementTextPartList fTextParts;

    private boolean fUpdatePending = false;
    private boolean fListUpdatePending = false;
    /**
     * Rebuild start elements whose enumerations await updating. Being a set, each element triggers
     * an update only once.
     */
    private final HashSet<ScriptElement> fEnumerationUpdateElements;

    AsynchronousUpdater(ElementTextPartList.PartListController partListController, ElementTextPartList textParts) {
        fPartListController = partListController;
        fTextParts = textParts;
        fEnumerationUpdateElements = new HashSet<ScriptElement>();
    }

    @Override
    public final void elementRemoved(ScriptElement parent, ScriptElementList list, int index, ScriptElement element) {
        elementRemoved(parent, element);
    }
    
    /**
     * Recursive entry point, also used by the visibility handlers with the parent taken from the
     * caller.
     */
    public final void elementRemoved(ScriptElement parent, ScriptElement element) {
        if (!fPartListController.isValid()) {
            return;
        }

        if (parent instanceof Station && !fTextParts.getRootElement().getChildren().contains(parent)) {
            // Ignore removed elements on removed stations
            return;
        }

        // Read from the original element before it is mapped to a step.
        boolean isElementVisible = element.isVisible();
        ScriptElement localElement = ElementManager.mapToStepIfNecessary(element);

        if (fTextParts.containsElement(localElement)) {
            // An element with its own part was removed
            elementsChanged();
        } else if (fPartListController.isParentOfAcceptedElements(localElement)) {
            // Children of an invisible parent were removed
            for (ScriptElement child : localElement.getChildren()) {
                // Recurses with localElement as the parent, so the station and visibility checks
                // are applied again for each child.
                elementRemoved(localElement, child);
            }
        } 

        if (isElementVisible && !fTextParts.containsElement(parent) && fPartListController.acceptsElement(parent)) {
            // A visible element that we have visible children of was removed. This requires regeneration because there
            // may be a preText that is now visible.
            elementsChanged();
        }
    }

    @Override
    public final void elementAdded(ScriptElement parent, ScriptElementList list, int index, ScriptElement element) {
        elementAdded(parent, element);
    }
    
    public final void elementAdded(ScriptElement parent, ScriptElement element) {
        if (!fPartListController.isValid()) {
            // We are not going to be asked for text parts anymore
            return;
        }
        
        // Added steps are ignored only when the parent is not a Station.
        if (parent instanceof Station) {
            if (!fTextParts.getRootElement().getChildren().contains(parent)) {
                // Ignore events on removed stations
                return;
            }

        } else if (element instanceof Step) {
            // These events are triggered by converting the main text to steps
            // XXX verify that?
            return;
        }

        if (!element.isVisible()) {
            return;
        }

        ScriptElement localElement = ElementManager.mapToStepIfNecessary(element);
        // Both element.isVisible() and the part list's visibility must hold.
        if (!fTextParts.isElementVisible(localElement)) {
            // We should receive a plot visibility changed event and handle this properly - FIXME
            return;
        }

        if (fTextParts.containsElement(parent) && !(parent instanceof ScriptDocument)) {
            if (!fPartListController.acceptsElement(parent)) {
                // We already have a local part that we are part of -> problem handling
                elementsChanged();
            }
        }
        if (fPartListController.acceptsElement(localElement)) {
            elementsChanged();
        } else if (fPartListController.isParentOfAcceptedElements(localElement)) {
            // Children of an invisible parent were added
            for (ScriptElement child : localElement.getChildren()) {
                elementAdded(localElement, child);
            }
        }
    }

    @Override
    public final void visibilityChanged(ScriptElement parent, ScriptElement element) {
        if (!fPartListController.isValid()) {
            return;
        }

        if (parent instanceof Station && !fTextParts.getRootElement().getChildren().contains(parent)) {
            // Ignore removed elements on removed stations
            return;
        }

        if (element.isVisible()) {
            elementAdded(parent, element);
        } else {
            elementRemoved(parent, element);
        }
    }

    @Override
    public void plotVisibilityChanged(Plot plot, ScriptElement element, boolean visible) {
        if (!fPartListController.isValid()) {
            return;
        }

        if (visible) {
            elementAdded(element.getParent(), element);
        } else {
            elementRemoved(element.getParent(), element);
        }
        // XXX not sure whether we handle this correctly regarding the preText
    }

    @Override
    public void enumerationChanged(ScriptElement element, ScriptElement rebuildStartElement) {
        if (!fPartListController.isValid()) {
            return;
        }

        if (!fTextParts.containsElement(rebuildStartElement)) {
            // Invisible element, a later ensureTextUpdated() will check visibility anyway
            return;
        }

        // add() returns false for an element that is already queued, so repeated events for it do
        // nothing.
        if (fEnumerationUpdateElements.add(rebuildStartElement)) {
            triggerUpdates();
        }
    }

    /**
     * Scenes or positions were added/removed or repositioned.
     */
    public final void elementsChanged() {
        partListChanged();
        // The list update is marked pending first. The preText check may trigger further changes,
        // and those fold into the same pending run.
        fPartListController.checkShouldHavePreTextAfterElementAddedOrRemoved();
    }
    
    /**
     * The preText changed (characters added or removed).
     */
    public final void preTextChanged() {
        partListChanged();
    }
    
    private void partListChanged() {
        // Coalesces any number of list changes into one regeneration per run.
        if (!fListUpdatePending) {
            fListUpdatePending = true;
            triggerUpdates();
        }        
    }
    
    protected void startTransaction() {
        // Empty default impl
    }

    protected void endTransaction() {
        // Empty default impl
    }
    
    /**
     * Called by runUpdates when the updates were applied, after endTransaction is called.
     */
    protected void updatesApplied() {
        // Empty default impl
    }
    
    protected void updateFinished() {
        // Empty default impl
    }
    
    /**
     * Runs the runnable. The default implementation runs it synchronously.
     */
    protected void asyncExec(Runnable runnable) {
        // With this default, triggerUpdates runs runUpdates immediately, inside the notification
        // that caused it.
        runnable.run();
    }

    /**
     * Adds a part to the list (index) and initializes the character offset (offset) in the generated TextLayout.
     */
    protected void addAndInitPart(ElementTextPart part, int index, int offset) {
        fTextParts.addPart(index, part);
        part.setOffset(offset);
        part.rebuildHeader(index);
    }

    /**
     * Called when a part was added to the list. The default implementation doesn't do anything.
     */
    protected void partAdded(ScriptElement element) {
        // Default implementation is empty
    }

    /**
     * Removes the part at the given index from the list.
     */
    protected void disconnectAndRemovePart(int index) {
        fTextParts.removePart(index);
    }

    /**
     * fUpdatePending guards against reentry. It also lets cancelUpdates or a direct runUpdates
     * void a task that is already queued.
     */
    private void triggerUpdates() {
        // Reentrancy - this is not necessary with a queued update task, but we may not finish right away
        if (fUpdatePending) {
            return;
        }
        fUpdatePending = true;

        asyncExec(new Runnable() {
            @Override
            public void run() {
                // Re-checked because the flag may have been cleared between queuing and running.
                if (fUpdatePending) {
                    runUpdates();
                    updateFinished();
                }
            }
        });
    }

    public final boolean isUpdatePending() { 
        return fUpdatePending;
    }
    
    public final void runUpdates() {
        // Cleared before any work, so changes that arrive during the update schedule a fresh run.
        fUpdatePending = false;
        
        // endTransaction and updatesApplied always follow startTransaction, even on the early
        // return for an invalid controller.
        try {
            startTransaction();
            
            if (!fPartListController.isValid()) {
                // No more updates run when the controller was disposed
                return;
            }
    
            // The list is rebuilt before enumerations. Parts added here are removed from the
            // enumeration set, so updateEnumerations touches only parts that already existed.
            updatePartList();
            updateEnumerations();
            
        } finally {
            endTransaction();
            updatesApplied();
        }
    }

    private void updatePartList() {
        if (!fListUpdatePending) {
            return;
        }
        // Cleared before generation, so a change raised while the list is generated marks a new
        // list update.
        fListUpdatePending = false;

        List<ElementTextPart> newParts = fTextParts.generatePartList(fPartListController);
        ListUtils.updateList(fTextParts.getPartListNoCopy(), newParts, new ListUtils.ListUpdater<ElementTextPart>() {
            @Override
            public void remove(int index) {
                disconnectAndRemovePart(index);
            }

            @Override
            public void add(int index, ElementTextPart part) {
                int offset;
                // A new part starts where the part before it ends. If the previous part ends at
                // 120, the new one gets offset 120; the part at index 0 starts at 0.
                if (index > 0) {
                    ElementTextPart prev = fTextParts.getPart(index - 1);
                    offset = prev.getTextEnd();
                } else {
                    offset = 0;
                }
                addAndInitPart(part, index, offset);
                partAdded(part.fElement);

                // XXX certainly not the right place for this
                fEnumerationUpdateElements.remove(part.fElement);
            }
        });

        // Start offset of elements has changed, header might become necessary/unnecessary
        for (int i = 0; i < fTextParts.countParts(); ++i) {
            boolean shouldBeFirstPart = i == 0; // XXX Might not be true because of now invisible preText of first part
            ElementTextPart part = fTextParts.getPart(i);
            // A header is rebuilt only when a part's first-part state disagrees with its position.
            // Only index 0 counts as first.
            if (part.isFirst() != shouldBeFirstPart) {
                sLogger.debug("Needs header rebuild: " + part + " at index " + i);
                part.rebuildHeader(i);
            }
        }
    }

    private void updateEnumerations() {
        if (fEnumerationUpdateElements.isEmpty()) {
            return;
        }

        int n = fTextParts.countParts();
        for (int i = 0; i < n; ++i) {
            ElementTextPart part = fTextParts.getPart(i);
            // Elements in the set without an EnumeratedTextPart are skipped, and they are still
            // cleared below.
            if (fEnumerationUpdateElements.contains(part.fElement)) {
                if (part instanceof EnumeratedTextPart) {
                    // XXX we are lacking a mechanism to delay this somehow, as it is, it's all done
                    // in the UI - this also means that the UI has to notify
                    ((EnumeratedTextPart) part).updateEnumeration(i);
                }
            }
        }
        fEnumerationUpdateElements.clear();
    }

    /**
     * Clears all pending state. A task that is already queued then finds fUpdatePending false and
     * does nothing.
     */
    public void cancelUpdates() {
        fUpdatePending = false;
        fListUpdatePending = false;
        fEnumerationUpdateElements.clear();
    }
}
