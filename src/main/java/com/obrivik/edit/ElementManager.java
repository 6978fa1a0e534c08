package com.obrivik.edit;

import com.obrivik.model.Frame;
import com.obrivik.model.Location;
import com.obrivik.model.Note;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.StationProxy;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.mainpanels.outline.CombinedTurningPoint;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.undo.UndoableEditListener;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class ElementManager
{

    private static final Logger sLogger = Logger.getLogger(ElementManager.class);

    /** The script doc we belong to. */
    private final ScriptDocument fDocument;

    /** The plot for which we're acting as an element manager. */
    private Plot fPlot;

    /** Flag from client if we should move elements across containers. */
    private final boolean fMoveElementsAcrossContainers;

    /**
     * A flag to operate on Steps only.
     */
    public static final int kStepLevel = 1;

    /**
     * A flag to operate on Scenes only.
     */
    public static final int kSceneLevel = 2;

    /**
     * A flag to operate on Frames only.
     */
    public static final int kFrameLevel = 4;

    /** Create an element manager granting the moving of elements across containers. */
    public ElementManager(ScriptDocument pDocument)
    {
        this(pDocument, true);
    }

    /** Create an element manager of the given flavour. */
    public ElementManager(ScriptDocument pDocument, boolean pMoveElementsAcrossContainers)
    {
        fDocument = pDocument;
        fMoveElementsAcrossContainers = pMoveElementsAcrossContainers;
        // A ScriptDocument is itself a Plot, so a new manager starts out acting for the whole
        // story until setPlot is called.
        setPlot(fDocument);
    }

    public final void setPlot(Plot pPlot)
    {
        fPlot = pPlot;
    }

    public final Plot getPlot()
    {
        return fPlot;
    }

    /**
     * map proxy to station to the proxied element otherwise invoke mapElement(pElement) on the plot itself
     */
    public final ScriptElement mapElement(ScriptElement pElement)
    {
        // Station-proxies are unwrapped no matter which plot is attached. Every other element is
        // resolved through fPlot.
        if (pElement instanceof StationProxy)
        {
            return ((Proxy) pElement).getProxiedElement();
        }
        return fPlot.mapElement(pElement);
    }

    /**
     * If the given element is a Step-Proxy, it is mapped to the proxied Step! If not, the element itself is returned!
     */
    public final static ScriptElement mapToStepIfNecessary(ScriptElement pElement)
    {
        if (pElement instanceof Proxy)
        {
            Proxy aProxy = (Proxy) pElement;
            if (aProxy.getProxiedElement() instanceof Step)
            {
                return aProxy.getProxiedElement();
            }
        }
        return pElement;
    }

    /** @return wether the given element represents a Station. */
    protected boolean isProxyToStation(ScriptElement pProxy)
    {
        if (pProxy instanceof Proxy)
        {
            Proxy aProxy = (Proxy) pProxy;
            if (aProxy.getProxiedElement() instanceof Station)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return A list of all Steps in the given plot.
     */
    public ScriptElementList getAllSteps()
    {
        return getAllSteps(fPlot);
    }

    /**
     * @return A list of all Steps in the given plot.
     */
    public static ScriptElementList getAllSteps(Plot pPlot)
    {
        ScriptElementList aList = new ScriptElementList();
        getAllSteps(pPlot, aList);
        return aList;
    }

    /**
     * Collect all Steps in the given plot into the given list.
     */
    public static void getAllSteps(Plot pPlot, ScriptElementList pList)
    {
        for (Iterator<ScriptElement> iter = pPlot.getChildren().iterator(); iter.hasNext();)
        {
            ScriptElement aStation = iter.next();
            // Direct Steps and Step-proxies both count, and a proxy is replaced by its Step. Other
            // children are skipped.
            for (ScriptElement aElement : aStation.getVisibleChildren())
            {
                ScriptElement aStep = mapToStepIfNecessary(aElement);
                if (aStep != null && aStep instanceof Step)
                {
                    pList.add(aStep);
                }
            }
        }
    }

    /**
     * @return A list of all Scenes in the given plot.
     */
    public ScriptElementList getAllScenes()
    {
        return getAllScenes(fPlot);
    }

    /**
     * @return A list of all Scenes in the given plot.
     */
    public static ScriptElementList getAllScenes(Plot pPlot)
    {
        ScriptElementList aList = new ScriptElementList();
        getAllScenes(pPlot, aList);
        return aList;
    }

    /**
     * Collect all Scenes in the given plot into the given list.
     */
    public static void getAllScenes(Plot pPlot, ScriptElementList pList)
    {
        getAllScenes(pPlot, pList, getAllSteps(pPlot));
    }

    /**
     * Collect all Scenes of the given Steps that are visible in the given plot into the given list.
     */
    public static void getAllScenes(Plot pPlot, ScriptElementList pList, ScriptElementList pSteps)
    {
        // Scenes come out in the order of pSteps and, within each Step, in child order. Scenes not
        // visible in pPlot are left out.
        for (Iterator<ScriptElement> iter = pSteps.iterator(); iter.hasNext();)
        {
            ScriptElement aStep = iter.next();
            for (ScriptElement aElement : aStep.getChildren())
            {
                if (pPlot.isVisible(aElement))
                {
                    pList.add(aElement);
                }
            }
        }
    }

    /**
     * @return A list of all Frames in the given plot.
     */
    public ScriptElementList getAllFrames()
    {
        return getAllFrames(fPlot);
    }

    /**
     * @return A list of all Frames in the given plot.
     */
    public static ScriptElementList getAllFrames(Plot pPlot)
    {
        ScriptElementList aList = new ScriptElementList();
        getAllFrames(pPlot, aList);
        return aList;
    }

    /**
     * Collect all Frames in the given plot into the given list.
     */
    public static void getAllFrames(Plot pPlot, ScriptElementList pList)
    {
        getAllFrames(pPlot, pList, getAllScenes(pPlot));
    }

    /**
     * Collect all Frames of the given Scenes that are visible in the given plot into the given list.
     */
    public static void getAllFrames(Plot pPlot, ScriptElementList pList, ScriptElementList pScenes)
    {
        for (Iterator<ScriptElement> iter = pScenes.iterator(); iter.hasNext();)
        {
            ScriptElement aScene = iter.next();
            for (ScriptElement aElement : aScene.getChildren())
            {
                if (pPlot.isVisible(aElement))
                {
                    pList.add(aElement);
                }
            }
        }
    }

    /**
     * Convenience method.
     *
     * @see #getNextVisibleElement(ScriptElement, Plot, int)
     */
    public ScriptElement getNextVisibleElement(ScriptElement pElement, int pIncrement)
    {
        return getNextVisibleElement(pElement, fPlot, pIncrement);
    }

    /**
     * Get a list of sibling elements (next/previous).
     */
    public ScriptElementList getVisibleSiblings(ScriptElement pElement)
    {
        return getVisibleSiblings(pElement, fPlot);
    }

    /**
     * Get a list of sibling elements (next/previous). Works for Step/Scene/Frame element types.
     */
    public static ScriptElementList getVisibleSiblings(ScriptElement pElement, Plot pPlot)
    {
        ScriptElementList aSteps = null;
        if (pElement instanceof Frame)
        {
            aSteps = getAllFrames(pPlot);
        }
        if (pElement instanceof Scene)
        {
            aSteps = getAllScenes(pPlot);
        }
        // The Step check runs last, so a Step-proxy yields the list of Steps. An element of none
        // of the three types yields null, which getNextVisibleElement passes on.
        if (mapToStepIfNecessary(pElement) instanceof Step)
        {
            aSteps = getAllSteps(pPlot);
        }
        return aSteps;
    }

    /**
     * Returns the (pIncrement)-th element to the current element in the supplied plot, regarding visibility in the plot. If
     * pElement is not contained anymore in the relevant collection (e.g. if the element has been deleted), an attempt is made to
     * return the nearest element within the same container. This attempt is made only if pIncrement is 0.
     */
    public static ScriptElement getNextVisibleElement(ScriptElement pElement, Plot pPlot, int pIncrement)
    {
        ScriptElementList aSteps = getVisibleSiblings(pElement, pPlot);

        if (aSteps == null)
        {
            return null;
        }

        return getNextVisibleElement(pElement, pPlot, pIncrement, aSteps);
    }

    /**
     * @see #getNextVisibleElement(ScriptElement, Plot, int, ScriptElementList)
     */
    public ScriptElement getNextVisibleElement(ScriptElement pElement, int pIncrement, ScriptElementList pSortedElements)
    {
        return getNextVisibleElement(pElement, fPlot, pIncrement, pSortedElements);
    }

    /**
     * Returns the (pIncrement)-th element to the current element in the supplied plot, regarding visibility in the plot. If
     * pElement is not contained anymore in the relevant collection (e.g. if the element has been deleted), an attempt is made to
     * return the nearest element within the same container. This attempt is made only if pIncrement is 0.
     */
    public static ScriptElement getNextVisibleElement(ScriptElement pElement, Plot pPlot, int pIncrement,
                                                      ScriptElementList pSortedElements)
    {
        if (pSortedElements == null)
        {
            return null;
        }

        int aIndex = pSortedElements.indexOf(pElement);
        if (aIndex < 0)
        {
            // the 'old' element is not included in the relevant collection any more
            if (pIncrement == 0 && pElement.getContainer() != null)
            {
                // As a fallback, return the nearest element in the same container as the given element.
                ScriptElementList aContainer = pElement.getContainer();
                ScriptElement aResult = null;
                // Starting at the container size means any element of the same container beats the
                // start value, since no two of its indexes differ by that much. Because the
                // comparison is strict, a tie keeps the element found first in pSortedElements.
                int aDistance = aContainer.size();
                for (int i = 0, c = pSortedElements.size(); i < c; i++)
                {
                    ScriptElement aCurrent = pSortedElements.get(i);
                    if (aCurrent.getContainer() != aContainer)
                    {
                        continue;
                    }
                    // For pElement at container index 4 and candidates at 2 and 6, both have
                    // distance 2. The one earlier in pSortedElements is returned.
                    int aCurrentDistance = Math.abs(aContainer.indexOf(aCurrent) - aContainer.indexOf(pElement));
                    if (aCurrentDistance < aDistance)
                    {
                        aResult = aCurrent;
                        aDistance = aCurrentDistance;
                    }
                }
                return aResult;
            }
            return null;
        }

        // Positions out of range give null rather than being clamped. With 5 elements, index 3 and
        // increment 2 give 5, which returns null.
        int aNeededIndex = aIndex + pIncrement;
        if (aNeededIndex < 0 || aNeededIndex >= pSortedElements.size())
        {
            return null;
        }
        return pSortedElements.get(aNeededIndex);
    }

    /**
     * Assign the given element to the currently attached plot.
     */
    public void assignPlot(ScriptElement pElement)
    {
        assignPlot(pElement, fPlot, fDocument);
    }

    /**
     * Assign the given element to the given plot, with respect to the (presumable) second-most-important plot.
     */
    public static void assignPlot(ScriptElement pElement, Plot pPlot, Plot pSecondMostImportantPlot, ScriptDocument pDocument)
    {
        // if 'all visible' is enabled for secondMostImportantPlot and Plot, then we assume that 'all visible' was also enabled
        // on time of insert, and assign the new element to 'all visible'
        if (pSecondMostImportantPlot.getValue(PropertyIDs.ARCHIVE, false)
                && pPlot.getValue(PropertyIDs.ARCHIVE, false))
        {
            assignPlot(pElement, pDocument, pDocument);
        }

        // assign to plot; Plot might be Story Plot ('all visible' disabled) for this one
        assignPlot(pElement, pPlot, pDocument);

        // assign to secondMostImportantPlot
        if (pSecondMostImportantPlot != pPlot
                && !pSecondMostImportantPlot.getValue(PropertyIDs.ARCHIVE, false)
                && !pPlot.getValue(PropertyIDs.ARCHIVE, false))
        {
            assignPlot(pElement, pSecondMostImportantPlot, pDocument);
        }
    }

    /**
     * Assign the given element to the given plot.
     */
    public static void assignPlot(ScriptElement pElement, Plot pPlot, final ScriptDocument pDocument)
    {
        assignPlot(pElement, pPlot, pDocument, false);
    }

    /**
     * Assign the given element to the given plot.
     */
    public static void assignPlot(ScriptElement pElement, final Plot pPlot, final ScriptDocument pDocument,
                                  boolean pCreateUndoEntry)
    {
        Property aProperty = pElement.findProperty(PropertyIDs.PLOT);
        if (aProperty == null)
        {
            throw new RuntimeException("Tried to assign plot, but property not present in element!");
        }
        if (!(aProperty instanceof ReferenceListProperty))
        {
            throw new RuntimeException("Plot assignment property has unknown type!");
        }

        ReferenceListProperty aReferenceList = (ReferenceListProperty) aProperty;

        // With pCreateUndoEntry set, an element already visible in pPlot and already holding a
        // manual reference to it is left untouched. This avoids an empty undo entry. Without the
        // flag the assignment always runs.
        if (pPlot.isVisible(pElement) && pCreateUndoEntry
                && aReferenceList.includesReferenceManually(pPlot.getID()))
        {
            // no change; no undo; no sense
            return;
        }

        UndoableEditListener aListener = new UndoableEditListener()
        {
            @Override
            public void undoableEditHappened(UndoableEditEvent pEvent)
            {
                pDocument.notifyUndoableEditHappened(pElement, pEvent);
            }
        };
        // While the element is not under pDocument, its undo events are forwarded to pDocument
        // through this listener. The listener is removed again at the end, and each recursive call
        // for a child attaches its own.
        if (pElement.getRootElement() != pDocument)
        {
            pElement.addUndoableEditListener(aListener);
        }

        // Before adding pPlot, the element loses its manual references to every plot whose value
        // 157 is set, but only when pPlot itself does not have it set.
        if (!pPlot.getValue(PropertyIDs.ARCHIVE, false))
        {
            // remove all references to 'All Elements', since this plot has isAllElementsPlot == false
            for (ScriptElement aElement : pDocument.getPlots())
            {
                if (aElement.getValue(PropertyIDs.ARCHIVE, false))
                {
                    aReferenceList.removeManuallyIncludedReference(pDocument, aElement.getID());
                }
            }
        }

        aReferenceList.includeReferenceManually(null, pPlot.getID());

        if (pElement.hasChildren())
        {
            // Children are assigned only when none of them is already visible in pPlot. If one is,
            // every child keeps its own assignment. The recursion uses the overload without an
            // undo flag, so children never take the early return above.
            boolean aIsAddChildren = true;
            for (ScriptElement aChild : pElement.getChildren())
            {
                Property aChildPlotAssignment = aChild.findProperty(PropertyIDs.PLOT);
                if (Plot.isVisibleInPlot(aChild, aChildPlotAssignment, pPlot))
                {
                    aIsAddChildren = false;
                    break;
                }
            }

            if (aIsAddChildren)
            {
                for (ScriptElement aChild : pElement.getChildren())
                {
                    assignPlot(aChild, pPlot, pDocument);
                }
            }
        }

        if (pElement.getRootElement() != pDocument)
        {
            pElement.removeUndoableEditListener(aListener);
        }
    }

    /**
     * ATTENTION: Both elements are supposed to be of the same type!
     * <p>
     * Any overlapping properties (based on ID) are assigned. The rest is left untouched.
     */
    public void cloneProperties(ScriptElement pFrom, ScriptElement pTo)
    {
        try
        {
            // One compound edit wraps all assignments so they undo together. Properties of pFrom
            // whose ID pTo lacks are skipped without notice.
            fDocument.startCompoundEdit();
            for (Property aProperty : pFrom)
            {
                // ASSUMPTION: Both elements are of the same type
                Property aTarget = pTo.findProperty(aProperty.getID());
                if (aTarget != null)
                {
                    aTarget.assign(this, aProperty);
                }
            }
        }
        finally
        {
            fDocument.endCompoundEdit();
        }
    }

    private void addProxyForSplitStep(ScriptElement pRoot, ScriptElement pOriginalStep, ScriptElement pSplitStep)
    {
        boolean aDone = false;
        for (ScriptElement aStation : pRoot.getChildren())
        {
            ScriptElementList aContainer = aStation.getChildren();
            int aIndex = aContainer.size() - 1;
            for (; aIndex >= 0; aIndex--)
            {
                // Every child of a Station is cast to Proxy, so a child that is not a Proxy throws
                // ClassCastException. Only the first proxy of pOriginalStep found gets a partner,
                // and the search ends there.
                Proxy aProxy = (Proxy) aContainer.get(aIndex);
                if (aProxy.getProxiedElement() == pOriginalStep)
                {
                    // add proxy for aSplitStep directly after the given Step-Proxy
                    Proxy aNewProxy = new Proxy(null, fDocument, pSplitStep, null, PropertyIDs.OUTLINE);
                    aNewProxy.setVisible(false);
                    aNewProxy.moveIntoContainer(this, aContainer, aIndex + 1, null);
                    aDone = true;
                    break;
                }
            }

            if (aDone)
            {
                break;
            }
        }
    }

    /**
     * insert a new element into a list
     */
    public final void insert(ScriptElement pInsertElement, ScriptElementList pTargetList)
    {
        insert(pInsertElement, pTargetList, null);
    }

    /**
     * insert a new element into a list
     */
    public final void insert(ScriptElement pInsertElement, ScriptElementList pTargetList, ScriptElementSelectionProvider pProvider)
    {
        insert(pInsertElement, pTargetList, pTargetList.size(), pProvider);
    }

    /**
     * insert a new element into a list
     */
    public final void insert(ScriptElement pInsertElement, ScriptElementList pTargetList, int pIndex,
                             ScriptElementSelectionProvider pProvider)
    {
        insert(pInsertElement, pTargetList, pIndex, pProvider, 0);
    }

    /**
     * insert a new element into a list
     */
    public final void insert(ScriptElement pInsertElement, ScriptElementList pTargetList, int pIndex,
                             ScriptElementSelectionProvider pProvider, int pFlags)
    {
        fDocument.notifyUndoableEditHappened(pInsertElement, new UndoableEditEvent(this, new CreateElementEdit(pInsertElement,
                pTargetList, pIndex, pProvider, pFlags)));
    }

    /**
     * @return Wether the supplied element represents something which can be deleted.
     */
    public boolean canDelete(ScriptElement pInputElement)
    {
        if (pInputElement == null)
        {
            return false;
        }

        ScriptElement pElement = pInputElement;

        if (pInputElement instanceof Proxy)
        {
            ScriptElement aProxied = ((Proxy) pInputElement).getProxiedElement();
            // Step- and Station-proxies are judged by their proxied element. Any other proxy is
            // judged by itself.
            if (aProxied instanceof Step || aProxied instanceof Station)
            {
                pElement = aProxied;
            }
        }

        ScriptElementList aContainer = pElement.getContainer();
        if (aContainer == null)
        {
            return false;
        }

        if (pElement instanceof Station)
        {
            // Of all Stations, only custom ones may be deleted.
            return Station.isCustom(pElement);
        }

        return pElement instanceof Step
             || pElement instanceof Scene
             || pElement instanceof Frame
             || pElement instanceof Location
             || pElement instanceof Note
             || pElement instanceof com.obrivik.model.Character
             || pElement instanceof Plot;
    }

    /**
     * Delete the given element, resolving proxies to their proxied element.
     */
    public void delete(ScriptElement pElement, ScriptElementSelectionProvider pProvider)
    {
        delete(pElement, pProvider, true);
    }

    /**
     * Delete the given element if it can be deleted.
     */
    public void delete(ScriptElement pElement, ScriptElementSelectionProvider pProvider, boolean pResolve)
    {
        ScriptElement aElement = mapElement(pElement);
        if (!canDelete(aElement))
        {
            return;
        }

        delete(this, aElement, fDocument, pProvider, pResolve);
    }

    /**
     * Static variant of delete that needs no element manager instance.
     */
    public static void delete(Object pSender, ScriptElement pElement, final ScriptDocument pDocument,
                              ScriptElementSelectionProvider pProvider, boolean pResolve)
    {
        ScriptElement aElement = pElement;
        if (pResolve && pElement instanceof Proxy)
        {
            aElement = ((Proxy) pElement).getProxiedElement();
        }

        if (aElement.getContainer() == null)
        {
            sLogger.error("Trying to delete element '" + aElement + "' which is not in a container!");
            return;
        }

        try
        {
            pDocument.startCompoundEdit();

            if (aElement instanceof Station)
            {
                // The first Station has no predecessor to take over its children, so it is never
                // deleted here. The return below still runs endCompoundEdit in the finally block.
                int aIndex = aElement.getIndex();
                if (aIndex == 0)
                {
                    sLogger.error("Trying to delete first Station element!");
                    return;
                }
                ScriptElementList aPreviousContainer = aElement.getContainer().get(aIndex - 1).getChildren();
                ScriptElementList aAllChildren = aElement.getChildren();
                sLogger.debug("Moving " + aAllChildren.size() + " step-proxies into previous station before deleting station");
                // Taking index 0 each time works because every move removes the child from this
                // Station. The loop ends when the Station is empty, with its Step-proxies appended
                // to the previous Station in their original order.
                while (aAllChildren.size() > 0)
                {
                    aAllChildren.get(0).moveIntoContainer(pSender, aPreviousContainer);
                }
            }

            // The event names pElement as passed in, while the edit deletes the resolved element.
            // With pResolve set and a proxy passed, the proxy is reported and its proxied element
            // is deleted.
            pDocument.notifyUndoableEditHappened(pElement, new UndoableEditEvent(pSender, new DeleteElementEdit(aElement,
                    pProvider)));
        }
        finally
        {
            pDocument.endCompoundEdit();
        }
    }

    /**
     * @return Wether the given element supports moving up in its container.
     */
    public boolean canMoveUp(ScriptElement pElement)
    {
        ScriptElement aElement = mapElement(pElement);
        if (aElement == null)
        {
            return false;
        }

        if (isProxyToStation(aElement))
        {
            return false;
        }

        if (aElement instanceof Proxy)
        {
            Proxy aProxy = (Proxy) aElement;
            if (!(aProxy.getProxiedElement() instanceof Step))
            {
                return false;
            }

            // For a Step-proxy, the position counts in the flat list of visible Step-proxies over
            // all Stations. A proxy that is first in its Station can therefore still move up into
            // the previous Station.
            ScriptElementList aStepInEssence = new ScriptElementList();
            for (ScriptElement aStation : fPlot.getChildren())
            {
                aStepInEssence.addAll(aStation.getVisibleChildren());
            }

            return aStepInEssence.indexOf(aElement) > 0;
        }

        ScriptElementList aContainer = aElement.getContainer();
        if (aContainer == null)
        {
            return false;
        }

        if (aContainer.indexOf(aElement) > 0)
        {
            return true;
        }

        if (!fMoveElementsAcrossContainers)
        {
            return false;
        }

        // Across containers, moving up is possible as soon as some earlier sibling of the parent
        // has a child list, even an empty one.
        ScriptElement aParent = aElement.getParent();
        if (aParent != null)
        {
            aParent = aParent.getPreviousSibling();
        }
        while (aParent != null)
        {
            if (aParent.getChildren() != null)
            {
                return true;
            }
            aParent = aParent.getPreviousSibling();
        }
        return false;
    }

    /**
     * @return Wether the given element supports moving down in its container.
     */
    public boolean canMoveDown(ScriptElement pElement)
    {
        ScriptElement aElement = mapElement(pElement);
        if (aElement == null)
        {
            return false;
        }

        if (isProxyToStation(aElement))
        {
            return false;
        }

        if (aElement instanceof Proxy)
        {
            Proxy aProxy = (Proxy) aElement;
            if (!(aProxy.getProxiedElement() instanceof Step))
            {
                return false;
            }

            ScriptElementList aStepInEssence = new ScriptElementList();
            for (ScriptElement aStation : fPlot.getChildren())
            {
                aStepInEssence.addAll(aStation.getVisibleChildren());
            }

            // A proxy not among the visible ones gets -1 and cannot move down.
            int aIndex = aStepInEssence.indexOf(aElement);
            return aIndex >= 0 && aIndex < aStepInEssence.size() - 1;
        }

        ScriptElementList aContainer = aElement.getContainer();
        if (aContainer == null)
        {
            return false;
        }

        if (aContainer.indexOf(aElement) < aContainer.size() - 1)
        {
            return true;
        }

        if (!fMoveElementsAcrossContainers)
        {
            return false;
        }

        // Moving down across containers needs some later sibling of the parent with a child list,
        // even an empty one.
        ScriptElement aParent = aElement.getParent();
        if (aParent != null)
        {
            aParent = aParent.getNextSibling();
        }
        while (aParent != null)
        {
            if (aParent.getChildren() != null)
            {
                return true;
            }
            aParent = aParent.getNextSibling();
        }
        return false;
    }

    /**
     * Move the given element one step up in its container.
     */
    public void moveUp(ScriptElement pElement, ScriptElementSelectionProvider pProvider)
    {
        if (!canMoveUp(pElement))
        {
            return;
        }

        ScriptElement aElement = mapElement(pElement);

        if (aElement instanceof Proxy)
        {
            Proxy aProxy = (Proxy) aElement;
            if (!(aProxy.getProxiedElement() instanceof Step))
            {
                return;
            }

            // We're moving a 'conceptual' Step-element here -- the step container is not even aware of the conceptual stage of
            // steps
            ScriptElementList aStepInEssence = new ScriptElementList();
            for (ScriptElement aStation : fPlot.getChildren())
            {
                aStepInEssence.addAll(aStation.getVisibleChildren());
            }
            int aIndex = aStepInEssence.indexOf(aElement);
            if (aIndex < 1)
            {
                return;
            }

            ScriptElement aPossibleContainer = aStepInEssence.get(aIndex - 1);
            ScriptElementList aContainer = aPossibleContainer.getContainer();

            // Inserting at the index of the previous visible proxy puts the element in front of
            // it, possibly in another Station.
            aElement.moveIntoContainer(this, aContainer, aContainer.indexOf(aPossibleContainer), pProvider);
        }
        else
        {
            ScriptElementList aContainer = aElement.getContainer();
            int aIndex = aContainer.indexOf(aElement);
            if (aIndex > 0)
            {
                // there is a sibling element to move to
                aElement.moveIntoContainer(this, aContainer, aIndex - 1, pProvider);
            }
            else if (fMoveElementsAcrossContainers)
            {
                // try to insert into the closest predecessor of the parent that has children
                ScriptElement aParent = aElement.getParent();
                if (aParent != null)
                {
                    aParent = aParent.getPreviousSibling();
                }

                // start with the predecessor
                while (aParent != null)
                {
                    ScriptElementList aParentContainer = aParent.getChildren();
                    if (aParentContainer != null)
                    {
                        // The element goes to the end of the nearest preceding container that has
                        // a child list.
                        aElement.moveIntoContainer(this, aParentContainer, aParentContainer.size(), pProvider);
                        break;
                    }
                    aParent = aParent.getPreviousSibling();
                }
            }
        }
    }

    /**
     * Move the given element one step down in its container.
     */
    public void moveDown(ScriptElement pElement, ScriptElementSelectionProvider pProvider)
    {
        if (!canMoveDown(pElement))
        {
            return;
        }

        ScriptElement aElement = mapElement(pElement);

        if (aElement instanceof Proxy)
        {
            Proxy aProxy = (Proxy) aElement;
            if (!(aProxy.getProxiedElement() instanceof Step))
            {
                return;
            }

            // We're moving a 'conceptual' Step-element here -- the step container is not even aware of the conceptual stage of
            // steps
            ScriptElementList aStepInEssence = new ScriptElementList();
            for (ScriptElement aStation : fPlot.getChildren())
            {
                aStepInEssence.addAll(aStation.getVisibleChildren());
            }
            int aIndex = aStepInEssence.indexOf(aElement);
            if (aIndex < 0 || aIndex >= aStepInEssence.size() - 1)
            {
                return;
            }

            ScriptElement aPossibleContainer = aStepInEssence.get(aIndex + 1);
            ScriptElementList aContainer = aPossibleContainer.getContainer();

            // Inserting at the index after the next visible proxy puts the element behind it,
            // possibly in another Station.
            aElement.moveIntoContainer(this, aContainer, aContainer.indexOf(aPossibleContainer) + 1, pProvider);
        }
        else
        {
            ScriptElementList aContainer = aElement.getContainer();
            int aIndex = aContainer.indexOf(aElement);
            if (aIndex < aContainer.size() - 1)
            {
                // there is a sibling element to move to
                aElement.moveIntoContainer(this, aContainer, aIndex + 1, pProvider);
            }
            else if (fMoveElementsAcrossContainers)
            {
                // try to insert into the closest successor of the parent that has children
                ScriptElement aParent = aElement.getParent();
                if (aParent != null)
                {
                    aParent = aParent.getNextSibling();
                }

                // start with the successor
                while (aParent != null)
                {
                    ScriptElementList aParentContainer = aParent.getChildren();
                    if (aParentContainer != null)
                    {
                        // The element goes to the start of the nearest following container that
                        // has a child list.
                        aElement.moveIntoContainer(this, aParentContainer, 0, pProvider);
                        break;
                    }
                    aParent = aParent.getNextSibling();
                }
            }
        }
    }

    /**
     * Split the given Step into two new Steps, one containing the elements before the given element, the other containing the
     * rest.
     *
     * @return The newly created Step.
     */
    public ScriptElement splitStep(ScriptElement pElement, boolean pBefore)
    {
        ScriptElementList aPreContainer = pElement.getContainer();
        // With pBefore set, pElement itself moves to the new Step. Without it, pElement stays and
        // only the elements after it move.
        int aIndexOfPerso = aPreContainer.indexOf(pElement);

        if (!pBefore)
        {
            aIndexOfPerso++;
        }

        ScriptElement aOldStep = pElement.getParent();

        // create a new Step
        ScriptElement aNewStep = ScriptElementFactory.createStep(null, fDocument);

        // transfer non-special properties to new Step
        for (int i = aOldStep.countProperties() - 1; i >= 0; i--)
        {
            Property aProperty = aOldStep.getProperty(i);
            if (aProperty.getID() == PropertyIDs.OUTLINE || aProperty.getID() == PropertyIDs.TEXT)
            {
                continue;
            }

            aNewStep.findProperty(aProperty.getID()).assignNoUndo(this, aProperty);
        }

        // add Step-Proxies to all Plots for aNewStep
        for (ScriptElement aPlot : fDocument.getPlots())
        {
            addProxyForSplitStep(aPlot, aOldStep, aNewStep);
        }

        addProxyForSplitStep(fDocument, aOldStep, aNewStep);

        // insert 'aNewStep' into Story model
        fDocument.notifyUndoableEditHappened(aNewStep, new UndoableEditEvent(this, new CreateElementEdit(aNewStep, fDocument
                .getSteps(), null, 0)));

        // now re-add the elements to be inserted
        if (aIndexOfPerso < aPreContainer.size())
        {
            // Walking from the end and inserting each element at index 0 keeps the original order.
            // For a container [a, b, c, d] with split index 2, d moves first and c is put in front
            // of it. The new Step holds [c, d] and [a, b] stay in the old one.
            for (int i = aPreContainer.size() - 1; i >= aIndexOfPerso; i--)
            {
                ScriptElement aMoved = aPreContainer.get(i);
                aMoved.moveIntoContainer(this, aNewStep.getChildren(), 0, null);
            }
        }

        return aNewStep;
    }

    /**
     * Split the Scene containing the given element into two Scenes, one containing the elements before the given element, the
     * other containing the rest.
     *
     * @return The newly created Scene.
     */
    public ScriptElement splitScene(ScriptElement pElement, boolean pBefore)
    {
        ScriptElementList aPreContainer = pElement.getContainer();
        int aIndexOfPerso = aPreContainer.indexOf(pElement);

        if (!pBefore)
        {
            aIndexOfPerso++;
        }

        ScriptElement aOldScene = pElement.getParent();
        ScriptElement aStep = aOldScene.getParent();

        // create a Scene immediately following 'aOldScene'
        ScriptElement aNewScene = ScriptElementFactory.createScene(null, fDocument, aStep);

        // transfer non-special properties to new Scene
        for (int i = aOldScene.countProperties() - 1; i >= 0; i--)
        {
            Property aProperty = aOldScene.getProperty(i);
            if (aProperty.getID() == PropertyIDs.OUTLINE || aProperty.getID() == PropertyIDs.TEXT)
            {
                continue;
            }

            aNewScene.findProperty(aProperty.getID()).assignNoUndo(this, aProperty);
        }

        // insert 'aNewScene' into Story model (after 'aOldScene')
        ScriptElementList aContainer = aStep.getChildren();
        // The new Scene goes directly after the old one in the same Step.
        int aIndex = aContainer.indexOf(aOldScene) + 1;
        fDocument.notifyUndoableEditHappened(aNewScene, new UndoableEditEvent(this, new CreateElementEdit(aNewScene,
                aContainer, aIndex, null, 0)));

        // now re-add the elements to be inserted
        if (aIndexOfPerso < aPreContainer.size())
        {
            // Same backwards walk as in splitStep. Each element goes to index 0 of the new Scene,
            // so the moved Frames keep their order.
            for (int i = aPreContainer.size() - 1; i >= aIndexOfPerso; i--)
            {
                ScriptElement aMoved = aPreContainer.get(i);
                aMoved.moveIntoContainer(this, aNewScene.getChildren(), 0, null);
            }
        }

        return aNewScene;
    }

    private void insertProxyInPlot(Plot pPlot, ScriptElement pElement, ScriptElement pNewStep, boolean pBefore)
    {
        ScriptElementList aTarget = null;
        int aIndex = 0;

        if (pElement instanceof Station)
        {
            ScriptElementList aStations = pPlot.getChildren();
            // For a reference Station at index 5 and a plot with 3 Stations, Station 2 is used and
            // the proxy is appended at its end. When the index fits, the proxy goes to the start
            // of that Station. A plot without Stations gives -1, and nothing is added.
            int aStationIndex = Math.min(pElement.getIndex(), aStations.size() - 1);
            if (aStationIndex < 0)
            {
                sLogger.warn("Not adding new Step in " + pPlot.getName() + " since there appear to be no Stations in the plot.");
                return; // no stations
            }
            aTarget = aStations.get(aStationIndex).getChildren();
            if (aStationIndex < pElement.getIndex())
            {
                aIndex = aTarget.size();
            }
            else
            {
                aIndex = 0;
            }
        }
        else
        {
            ScriptElement aMappedPosition = pPlot.mapElement(pElement);
            if (!(aMappedPosition instanceof Proxy))
            {
                sLogger.warn("Not adding new Step in " + pPlot.getName()
                        + " since the reference element did not resolve to a Step-Proxy in that plot.");
                return;
            }
            Proxy aMappedProxy = (Proxy) aMappedPosition;
            aTarget = aMappedProxy.getContainer();
            aIndex = aTarget.indexOf(aMappedProxy);
            if (!pBefore)
            {
                aIndex++;
            }
        }

        // add Step-Proxy for pNewStep into aTarget
        Proxy aNewProxy = new Proxy(null, fDocument, pNewStep, null, PropertyIDs.OUTLINE);
        // The new proxy is visible only if pPlot already shows the new Step.
        aNewProxy.setVisible(pPlot.isVisible(pNewStep));

        // insert new Step-proxy directly before or after the 'reference' element found above
        aNewProxy.moveIntoContainer(this, aTarget, aIndex, null);
    }

    /**
     * @return Create or return the given element to/as a new Frame for the given target plot. If it is not a Frame, it is inserted
     *         into a new Frame.
     */
    public final ScriptElement createOrReturnFrame(ScriptElement pNewFrame, ScriptElement pTargetScene, Plot pPlot)
    {
        ScriptElement aFrame;
        if (pNewFrame instanceof Frame)
        {
            // 'pNewFrame' is already a Frame -- we can do visibility as-is
            aFrame = pNewFrame;
            // An existing Frame is assigned to fPlot only. A new Frame is also assigned with
            // respect to pPlot, through the two-plot overload.
            assignPlot(aFrame, fPlot, fDocument);
        }
        else if (pNewFrame != null)
        {
            throw new RuntimeException("newElement expected to be a Frame or null!");
        }
        else
        {
            // create an empty Frame
            aFrame = ScriptElementFactory.createFrame(null, fDocument, pTargetScene);
            assignPlot(aFrame, fPlot, pPlot, fDocument);
        }
        return aFrame;
    }

    /**
     * @return Create or return the given element to/as a new Scene for the given target plot. If it is not a Scene, it is
     *         inserted into a new Scene.
     */
    public final ScriptElement createOrReturnScene(ScriptElement pNewScene, ScriptElement pTargetStep, Plot pPlot)
    {
        ScriptElement aScene;
        if (pNewScene instanceof Scene)
        {
            // 'pNewScene' is already a Scene -- we can do visibility as-is
            aScene = pNewScene;
            assignPlot(aScene, fPlot, fDocument);
        }
        else
        {
            // create an empty Scene
            aScene = ScriptElementFactory.createScene(null, fDocument, pTargetStep);
            // add the new Frame into the Scene
            insert(createOrReturnFrame(pNewScene, aScene, pPlot), aScene.getChildren());
            assignPlot(aScene, fPlot, pPlot, fDocument);
        }
        return aScene;
    }

    /**
     * @return Create or return the given element to/as a new Step for the given target plot. If it is not a Step, it is inserted
     *         into a new Step.
     */
    public final ScriptElement createOrReturnStep(ScriptElement pNewStep, Plot pPlot)
    {
        ScriptElement aStep;
        if (pNewStep instanceof Step)
        {
            // 'pNewStep' is already a Step -- we can do visibility as-is
            aStep = pNewStep;
            assignPlot(aStep, fPlot, fDocument);
        }
        else
        {
            // create an empty Step
            aStep = ScriptElementFactory.createStep(null, fDocument);
            // add the new Scene into the Step
            insert(createOrReturnScene(pNewStep, aStep, pPlot), aStep.getChildren());
            assignPlot(aStep, fPlot, pPlot, fDocument);
        }
        return aStep;
    }

    /**
     * Add the given element as a new Step into the given plot. The pInsertElement should be the position at which the new Step
     * should be added. If it is null, the new Step will be added after the last visible Step of the plot.
     */
    public ScriptElement insertStep(ScriptElement pInsertElement, ScriptElement pNewStep, Plot pPlot,
                                    ScriptElementSelectionProvider pProvider, boolean pBefore, boolean pAddDefaultScene)
    {
        ScriptElement aStep;
        if (pNewStep == null)
        {
            aStep = ScriptElementFactory.createStep(null, fDocument);
            assignPlot(aStep, fPlot, pPlot, fDocument);
        }
        else
        {
            aStep = pNewStep;
        }

        Proxy aProxy = null;
        ScriptElementList aPreContainer = null;
        Plot aPlotToAdd = fPlot;
        // For a plot that synchronizes with the story, the Step is placed among the story's
        // proxies rather than the plot's own.
        if (fPlot.getSynchronizesWithStory())
        {
            if (pInsertElement == null)
            {
                // does the Step already have an invisible proxy in this plot?
                aProxy = (Proxy) aPlotToAdd.mapElement(aStep);
                // A Step whose proxy already exists but is hidden only gets the plot assignment
                // and keeps its position.
                if (aProxy != null && !aProxy.isVisible())
                {
                    // then only assign the plot to the Step
                    assignPlot(aStep, fPlot, pPlot, fDocument);
                    return aStep;
                }
            }

            // synchronizesWithStory: add Step as a proxy for story
            aPlotToAdd = fDocument;
        }

        if (aProxy == null)
        {
            aProxy = (Proxy) aPlotToAdd.mapElement(aStep);
        }

        if (aProxy == null)
        {
            // create the Step's proxy
            aProxy = new Proxy(null, fDocument, aStep, null, PropertyIDs.OUTLINE);
            aProxy.setVisible(false);
        }

        ScriptElementList listOfSteps = fDocument.getSteps();
        // The default target is the first Station of aPlotToAdd, which must exist. aIndex -1 marks
        // that no position has been chosen yet, and the branches below set it only when they find
        // one.
        aPreContainer = aPlotToAdd.getChildren().get(0).getChildren();
        int aIndex = -1;

        if (pInsertElement instanceof StationProxy)
        {
            ScriptElement aStation = ((StationProxy) pInsertElement).getProxiedElement();
            // A Station-proxy referring to a Station outside aPlotToAdd is dropped, so the default
            // placement below applies instead.
            if (!aPlotToAdd.getChildren().contains(aStation))
            {
                // give the default insert logic a chance in this case of drag'n'drop across ms's
                pInsertElement = null;
            }
        }

        if (pInsertElement == null)
        {
            ScriptElementList aPlotChildren = aPlotToAdd.getChildren();
            // With no reference element, the new Step goes right after the last visible Step-proxy
            // of the right-most Station that has visible children. If none exists, it goes to
            // index 0 of the first Station.
            for (int aIndexOfLastStationToAddStepTo = aPlotChildren.size() - 1; aIndexOfLastStationToAddStepTo >= 0; aIndexOfLastStationToAddStepTo--)
            {
                ScriptElement aLastStationWithChildren = aPlotChildren.get(aIndexOfLastStationToAddStepTo);
                if (aLastStationWithChildren.getVisibleChildren().size() == 0)
                {
                    // next one to the 'left' please
                }
                else
                {
                    // okay, this one has children to pick up -- use it.
                    aPreContainer = aLastStationWithChildren.getChildren();
                    for (int i = aPreContainer.size() - 1; i >= 0; i--)
                    {
                        ScriptElement aStepOnRight = aPreContainer.get(i);
                        if (aStepOnRight.isVisible())
                        {
                            aIndex = i + 1;
                            break;
                        }
                    }
                    break;
                }
            }

            if (aIndex < 0)
            {
                // no Steps at all or all steps invisible
                aIndex = 0;
            }
        }

        if (pInsertElement instanceof StationProxy)
        {
            ScriptElement aStation = ((StationProxy) pInsertElement).getProxiedElement();
            if (!aPlotToAdd.getChildren().contains(aStation))
            {
                // this is a Station Proxy from *another* plot -- not cool!
                throw new RuntimeException("Proxy to Station is referencing Station in another Plot: " + aStation.getParent());
            }

            int aOrdinalIndex = aStation.getIndex();
            // Placing before a Station other than the first puts the Step at the end of the
            // preceding Station. For the first Station, or when placing after, it goes to the
            // start of the Station itself.
            if (pBefore && aOrdinalIndex > 0)
            {
                // drop directly onto a Station-Proxy -- insert at the *end* of the station before if pBefore==true
                ScriptElementList aStationContainer = aStation.getContainer();
                aPreContainer = aStationContainer.get(aOrdinalIndex - 1).getChildren();
                aIndex = aPreContainer.size();
            }
            else
            {
                // add to the *first* position of the Station
                aPreContainer = aStation.getChildren();
                aIndex = 0;
            }
        }
        else if (pInsertElement instanceof Proxy)
        {
            Proxy aProxy2 = (Proxy) pInsertElement;
            if (aProxy2.getProxiedElement() instanceof Step)
            {
                pInsertElement = aPlotToAdd.mapElement(pInsertElement);
                if (pInsertElement == null || pInsertElement.getContainer() == null)
                {
                    return null;
                }

                aPreContainer = pInsertElement.getContainer();

                aIndex = aPreContainer.indexOf(pInsertElement);
                if (!pBefore)
                {
                    aIndex++;
                }
            }
            else
            {
                if (aProxy2.getProxiedElement() instanceof Station)
                {
                    // A proxy to a Station that is not a StationProxy is replaced by the next
                    // visible StationProxy sibling, and the method retries with it. If none is
                    // found, the retry runs with null and uses the default placement.
                    while (pInsertElement != null && !(pInsertElement instanceof StationProxy))
                    {
                        pInsertElement = pInsertElement.getNextVisibleSibling();
                    }

                    return insertStep(pInsertElement, aStep, pPlot, pProvider, pBefore, pAddDefaultScene);
                }
            }
        }

        if (pInsertElement instanceof Station)
        {
            if (!aPlotToAdd.getChildren().contains(pInsertElement))
            {
                // A Station outside aPlotToAdd is replaced by the Station at the same index there,
                // clamped to its last Station.
                int aStationIndex = Math.min(pInsertElement.getIndex(), aPlotToAdd.getChildren().size() - 1);
                pInsertElement = aPlotToAdd.getChildren().get(aStationIndex);
            }
            aPreContainer = pInsertElement.getChildren();
            if (pBefore)
            {
                // insert at the start of the Station, or at its end if pBefore == false
                aIndex = 0;
            }
            else
            {
                aIndex = aPreContainer.size();
            }
        }

        if (pInsertElement instanceof Frame)
        {
            // A Frame at the edge of its Scene in the requested direction is replaced by that
            // Scene. A Frame in the middle splits the Scene, and the new Step goes before the
            // second half.
            if (pInsertElement.isFirstInContainer(fPlot) && pBefore
                    || pInsertElement.isLastInContainer(fPlot) && !pBefore)
            {
                pInsertElement = pInsertElement.getParent();
            }
            else if (pInsertElement.getContainer() == null)
            {
                sLogger.error("insertStep(): element is Frame, but it has no parent!.");
                return null;
            }
            else
            {
                // split the Scene which contains pInsertElement (!= !pInsertElement.isFirst && !pInsertElement.isLast)
                pInsertElement = splitScene(pInsertElement, pBefore);
                pBefore = true;
            }
        }

        if (pInsertElement instanceof Scene)
        {
            if (pInsertElement.isLastInContainer(fPlot) && !pBefore)
            {
                pInsertElement = pInsertElement.getParent();
            }

            // A first Scene placed before is replaced by its Step only when the Step level is not
            // activated. Otherwise the Scene stays the reference and its Step is split below.
            if (pInsertElement.isFirstInContainer(fPlot) && pBefore && !(fDocument.isLevelStepsActivated()))
            {
                pInsertElement = pInsertElement.getParent();
            }
        }

        if (pInsertElement instanceof Scene)
        {
            // The new Step follows the Step-proxy holding the reference Scene, and the Scenes from
            // the reference position on move into it. aStoryIndex is fixed and the loop runs
            // backwards, so order is kept. With Scenes [s0, s1, s2] and aSceneIndex 1, s2 is
            // inserted first and s1 goes in front of it.
            ScriptElement aMappedStep = aPlotToAdd.mapElement(pInsertElement.getParent());
            if (aMappedStep != null)
            {
                aPreContainer = aMappedStep.getContainer();
                aIndex = aPreContainer.indexOf(aMappedStep) + 1;
                ScriptElementList aStepContainer = pInsertElement.getContainer();
                if (aStepContainer == null)
                {
                    return null;
                }
                int aSceneIndex = aStepContainer.indexOf(pInsertElement);
                if (!pBefore)
                {
                    aSceneIndex++;
                }
                if (aSceneIndex < aStepContainer.size())
                {
                    ScriptElementList aStoryContainer = aStep.getChildren();
                    int aStoryIndex = aStoryContainer.size();
                    for (int i = aStepContainer.size() - 1; i >= aSceneIndex; i--)
                    {
                        ScriptElement aElement = aStepContainer.get(i);
                        aElement.moveIntoContainer(this, aStoryContainer, aStoryIndex, null);
                    }
                }
            }
        }

        // When still no position is known, the nearest enclosing Step's proxy in aPlotToAdd serves
        // as the anchor.
        if (aIndex < 0)
        {
            // find some valid step
            while (pInsertElement != null && !(pInsertElement instanceof Step))
            {
                pInsertElement = pInsertElement.getParent();
            }
            // if we have a Step (parent or self), use it as the new anchor for 'fore-orientation' after or before
            if (pInsertElement instanceof Step)
            {
                pInsertElement = aPlotToAdd.mapElement(pInsertElement);
                if (pInsertElement != null)
                {
                    aPreContainer = pInsertElement.getContainer();
                    aIndex = aPreContainer.indexOf(pInsertElement);
                    if (!pBefore)
                    {
                        aIndex++;
                    }
                }
            }
        }

        if (aIndex >= 0)
        {
            // A Step without a parent is new to the document. Its proxy is placed, every other
            // plot and the story get their own proxy, and the creation edit is issued last. A Step
            // that already has a parent is only re-ordered and reassigned.
            if (pNewStep == null || pNewStep.getParent() == null)
            {
                // insert the Step proxy, insert the Step into the document
                aProxy.moveIntoContainer(this, aPreContainer, aIndex, null);
                // add Step-Proxy to all Plots (except the Plot added to)
                for (ScriptElement aOtherPlot : fDocument.getPlots())
                {
                    if (aPlotToAdd == aOtherPlot)
                    {
                        continue;
                    }

                    insertProxyInPlot((Plot) aOtherPlot, pInsertElement, aStep, pBefore);
                }

                // insert aNewProxy for aNewStep into the story
                if (aPlotToAdd != fDocument)
                {
                    insertProxyInPlot(fDocument, pInsertElement, aStep, pBefore);
                }

                // The default Scene is added only to a Step that has no children yet.
                if (pAddDefaultScene && aStep.getChildren().size() == 0)
                {
                    aStep.getChildren().add(createOrReturnScene(null, aStep, pPlot));
                }

                insert(aStep, listOfSteps, listOfSteps.size(), pProvider);

                if (pNewStep != null)
                {
                    assignPlot(aStep, fPlot, fDocument);
                }
            }
            else
            {
                // re-order the Step and assign the plot accordingly
                if (isNecessaryToMoveProxy(aPlotToAdd, aProxy, aPreContainer, aIndex, pBefore))
                {
                    aProxy.moveIntoContainer(this, aPreContainer, aIndex, pProvider);
                    fDocument.maintainPlots();
                }

                assignPlot(aStep, fPlot, fDocument);
            }

            return aStep;
        }

        // retry, treating the document itself as no insert element
        return insertStep(pInsertElement == fDocument ? null : pInsertElement, pNewStep, pPlot, pProvider, pBefore,
                pAddDefaultScene);
    }

    /**
     * Decides whether moving pProxy to pIndex in pContainer changes what fPlot shows. It looks
     * from the target position towards the insertion side for the first element that is either
     * pProxy or visible in fPlot. If that element is pProxy, the proxy already occupies that
     * visible gap and no move is needed.
     */
    private boolean isNecessaryToMoveProxy(Plot pPlot, Proxy pProxy, ScriptElementList pContainer, int pIndex, boolean pBefore)
    {
        if (pProxy.getContainer() != pContainer)
        {
            // diffent container - always move to new container
            return true;
        }

        // produce a linear list of Step-elements as index source
        ScriptElementList aAllElements = new ScriptElementList();
        boolean aFound = false;
        for (ScriptElement aStation : pPlot.getChildren())
        {
            ScriptElementList aStationContainer = aStation.getChildren();
            // Stations without a child list count neither for the flat list nor for the index
            // shift.
            if (aStationContainer == null)
            {
                // Station is hidden
                continue;
            }

            if (aFound == false)
            {
                aFound = aStationContainer == pContainer;
            }

            if (!aFound)
            {
                // Converts the Station-local pIndex into an index into the flat list. With
                // Stations holding 3 and 2 proxies and pContainer being the second, pIndex 1
                // becomes 4.
                pIndex += aStationContainer.size();
            }

            aAllElements.addAll(aStationContainer);
        }

        // An index at or past the end of the flat list means appending, which is always treated as
        // a change.
        if (pIndex >= aAllElements.size())
        {
            // insert at end of collection -- always move
            return true;
        }

        ScriptElement aFirstElementToTestForMatch = null;

        if (pBefore)
        {
            // start at pIndex and iterate backwards
            for (int i = pIndex; i >= 0; i--)
            {
                ScriptElement aStepOrProxy = aAllElements.get(i);
                ScriptElement aToTestVisibility = aStepOrProxy;
                if (aStepOrProxy instanceof Proxy)
                {
                    aToTestVisibility = ((Proxy) aStepOrProxy).getProxiedElement();
                }
                if (aStepOrProxy == pProxy || fPlot.isVisible(aToTestVisibility))
                {
                    aFirstElementToTestForMatch = aStepOrProxy;
                    break;
                }
            }
        }
        else
        {
            // start at pIndex and iterate forwards
            for (int i = pIndex; i < aAllElements.size(); i++)
            {
                ScriptElement aStepOrProxy = aAllElements.get(i);
                ScriptElement aToTestVisibility = aStepOrProxy;
                if (aStepOrProxy instanceof Proxy)
                {
                    aToTestVisibility = ((Proxy) aStepOrProxy).getProxiedElement();
                }
                if (aStepOrProxy == pProxy || fPlot.isVisible(aToTestVisibility))
                {
                    aFirstElementToTestForMatch = aStepOrProxy;
                    break;
                }
            }
        }

        return aFirstElementToTestForMatch != pProxy;
    }

    /**
     * Add the given element as a new Scene into the given plot depending on the type of the reference element pInsertElement.
     *
     * @param pInsertElement
     *            The Element next to which the new Stage will be insreted.
     * @param pNewScene
     *            The element to insert -- might be a Scene, in which case its properties will be modified, or it might be a
     *            Frame, in which case it will be added as a new child to a newly created Scene.
     * @param pPlot
     *            The plot for which the new element should be visible.
     * @param pProvider
     *            The selection provider to use.
     * @param pBefore
     *            Wether the new Scene should be placed before or after the given pInsertElement
     *
     * @return The created scene -- null, if no insert took place.
     */
    public ScriptElement insertScene(ScriptElement pInsertElement, ScriptElement pNewScene, Plot pPlot,
                                     ScriptElementSelectionProvider pProvider, boolean pBefore)
    {
        int aIndex = 0;

        // An invisible proxy is replaced by the nearest visible sibling in the direction given,
        // and pBefore flips so the new Scene still lands in the same visible gap. When searching
        // backwards, the Scene goes after the sibling found. With no visible sibling, the parent
        // Station is used and the Scene goes after it.
        if (pInsertElement instanceof Proxy && !pInsertElement.isVisible())
        {
            ScriptElement aMaybeAnAlternative = pInsertElement.getParent();
            if (pBefore)
            {
                pBefore = false;
                while (pInsertElement != null && !pInsertElement.isVisible())
                {
                    pInsertElement = pInsertElement.getPreviousSiblingInContainer();
                }
            }
            else
            {
                pBefore = true;
                while (pInsertElement != null && !pInsertElement.isVisible())
                {
                    pInsertElement = pInsertElement.getNextSiblingInContainer();
                }
            }

            if (pInsertElement == null)
            {
                sLogger.debug("Needed to map invisible proxy to it's parent station.");
                pInsertElement = aMaybeAnAlternative;
                pBefore = false;
            }
            else
            {
                sLogger.debug("Needed to map invisible proxy to one of its siblings.");
            }
        }

        if (pInsertElement instanceof Frame)
        {
            if (pInsertElement.isFirstInContainer(fPlot) && pBefore
                    || pInsertElement.isLastInContainer(fPlot) && !pBefore)
            {
                pInsertElement = pInsertElement.getParent();
            }
        }
        else if (pInsertElement instanceof Proxy && pInsertElement.isVisible())
        {
            pInsertElement = mapToStepIfNecessary(pInsertElement);
        }

        // either add to Scene (sibling new), Step or Story
        ScriptElement aParent;

        if (pInsertElement instanceof Step)
        {
            aParent = pInsertElement;
        }
        else if (pInsertElement instanceof StationProxy)
        {
            // A Station-proxy gets a fresh Step after it, and the Scene goes to index 0 of that
            // Step.
            aParent = insertStep(pInsertElement, null, pPlot, null, false, false);
        }
        else if (pInsertElement instanceof Proxy)
        {
            while (pInsertElement != null && !(pInsertElement instanceof StationProxy))
            {
                pInsertElement = pInsertElement.getNextVisibleSibling();
            }
            // The retry uses the next visible StationProxy. If there is none, it runs with null,
            // which ends in the insertStep branch.
            return insertScene(pInsertElement, pNewScene, pPlot, pProvider, pBefore);
        }
        else if (pInsertElement instanceof Scene)
        {
            aParent = pInsertElement.getParent();

            ScriptElementList aStepContainer = pInsertElement.getContainer();
            if (aStepContainer == null)
            {
                return null;
            }

            aIndex = aStepContainer.indexOf(pInsertElement);
            if (!pBefore)
            {
                aIndex++;
            }
        }
        else if (pInsertElement instanceof Frame)
        {
            if (pInsertElement.getParent() == null)
            {
                return null;
            }
            aParent = pInsertElement.getParent().getParent();

            ScriptElementList aStepContainer = pInsertElement.getParent().getContainer();
            if (aStepContainer == null)
            {
                return null;
            }

            // For a Frame in the middle of its Scene, the new Scene follows that Scene. The Frames
            // after the reference move into it below.
            aIndex = aStepContainer.indexOf(pInsertElement.getParent()) + 1;
        }
        else
        {
            aParent = insertStep(pInsertElement, null, pPlot, null, false, false);
        }

        ScriptElement aFrame = createOrReturnScene(pNewScene, aParent, pPlot);
        insert(aFrame, aParent.getChildren(), aIndex, pProvider);

        if (pInsertElement instanceof Frame)
        {
            // all right sibling-Frames of pInsertElement which follow after pInsertElement should be moved into the newly created
            // Scene
            ScriptElementList aSceneContainer = pInsertElement.getContainer();
            int aSceneIndex = aSceneContainer.indexOf(pInsertElement);
            if (!pBefore)
            {
                aSceneIndex++;
            }

            ScriptElementList aNewSceneChildren = aFrame.getChildren();
            // moveIntoContainer takes each Frame out of aSceneContainer, so aSceneIndex stays
            // fixed while the size shrinks. The loop ends once every Frame from that index on is
            // appended to the new Scene, in its original order.
            while (aSceneIndex < aSceneContainer.size())
            {
                aSceneContainer.get(aSceneIndex).moveIntoContainer(this, aNewSceneChildren, aNewSceneChildren.size(), null);
            }
        }

        return aFrame;
    }

    /**
     * Insert a Frame into a Scene.
     *
     * @param pInsertElement
     *            The Element next to which the new Frame needs to be insreted.
     * @param pNewFrame
     *            The Element to Add as a template to the Frame -- must be an instance of Frame, or null!
     * @param pPlot
     *            The plot the new element should be visible for.
     * @param pProvider
     *            The selection provider to use.
     * @param pBefore
     *            Wether the new Frame should be placed before or after the given pInsertElement
     */
    public ScriptElement insertFrame(ScriptElement pInsertElement, ScriptElement pNewFrame, Plot pPlot,
                                     ScriptElementSelectionProvider pProvider, boolean pBefore)
    {
        if (pNewFrame == null || pNewFrame instanceof Frame)
        {
            // The Frame is created without a target Scene. Its position comes only from the insert
            // calls below.
            pNewFrame = createOrReturnFrame(pNewFrame, null, pPlot);
        }
        else
        {
            throw new RuntimeException("newFrame is supposed to be either null or an instance of Frame!");
        }

        if (pInsertElement instanceof Frame)
        {
            // insert the new Frame as a right sibling of pInsertElement
            // ASSUMPTION: pInsertElement is not an instance of Proxy (Frames cannot have proxies)
            ScriptElementList aContainer = pInsertElement.getContainer();
            int aIndex = aContainer.indexOf(pInsertElement);
            if (!pBefore)
            {
                aIndex++;
            }
            insert(pNewFrame, aContainer, aIndex, pProvider);
        }
        else
        {
            ScriptElement aConversionInsert = mapToStepIfNecessary(pInsertElement);
            if (aConversionInsert instanceof Scene)
            {
                // insert the Frame into the given Scene
                ScriptElementList aChildren = aConversionInsert.getChildren();
                insert(pNewFrame, aChildren, aChildren.size(), pProvider);
            }
            else if (aConversionInsert instanceof Proxy && !(aConversionInsert instanceof StationProxy))
            {
                while (aConversionInsert != null && !(aConversionInsert instanceof StationProxy))
                {
                    aConversionInsert = aConversionInsert.getNextVisibleSibling();
                }

                return insertFrame(aConversionInsert, pNewFrame, pPlot, pProvider, pBefore);
            }
            else
            {
                // Any other reference, including a Step or Station-proxy, gets a new Scene holding
                // the Frame, always placed after the reference.
                insertScene(aConversionInsert, pNewFrame, pPlot, pProvider, false);
            }
        }

        return pNewFrame;
    }

    /**
     * Add the given element as a new Station into the given plot.
     * <p>
     * The pInsertElement indicates the location in the story where the new Station must be added.
     * <p>
     * The pNewStation parameter may be null, the inserted Station is thus 'fresh', or it may be a reference to an existing
     * Station element. If it is not null, a check is performed if pPlot is its parent or if that Station has a parent at all.
     * If it has another parent, nothing is inserted.
     */
    public void insertStation(ScriptElement pInsertElement, ScriptElement pNewStation, Plot pPlot,
                              ScriptElementSelectionProvider pProvider, boolean pBefore)
    {
        if (pPlot == null)
        {
            return; // just a sanity check!
        }

        if (pNewStation instanceof StationProxy)
        {
            pNewStation = ((Proxy) pNewStation).getProxiedElement();
        }

        // A Station already under another plot is refused. One already under pPlot is moved, and
        // one without a parent is inserted.
        if (pNewStation != null && pNewStation.getParent() != null && pNewStation.getParent() != pPlot)
        {
            sLogger.error("Trying to insert Station which is already a child of another plot (plot: " + pPlot
                    + ", station.getParent(): " + pNewStation.getParent());
            return;
        }

        int aStationIndex = pPlot.getChildren().size();

        // A turning point is replaced by its assigned element. A floating turning point is
        // replaced by the Station whose stage index matches its station index, with the new
        // Station placed after it.
        if (pInsertElement instanceof TurningPoint)
        {
            TurningPoint aTurning = (TurningPoint) pInsertElement;
            ScriptElement aAssigned = aTurning.getAssignedElement();
            if (aAssigned == null)
            {
                for (ScriptElement aElement : pPlot.getChildren())
                {
                    // hm, this is not the perfect solution to find the 'near' location -- it might be more appreciated to
                    // really use the next important element...
                    if (aElement.getValue(ScriptElementFactory.kStageIndexPropertyInfo) == aTurning.getStationIndex())
                    {
                        pInsertElement = aElement;
                        pBefore = false;
                        break;
                    }
                }
                if (!(pInsertElement instanceof Station))
                {
                    sLogger.warn("Could not find a place to insert a new station based on a turning-point caret element: "
                            + aTurning);
                    pInsertElement = null;
                }
            }
            else
            {
                pInsertElement = aAssigned;
            }
        }

        if (pInsertElement instanceof Frame)
        {
            if (pInsertElement.isLastInContainer(pPlot) && !pBefore)
            {
                pInsertElement = pInsertElement.getParent();
            }
            else if (pInsertElement.isFirstInContainer(pPlot) && pBefore)
            {
                pInsertElement = pInsertElement.getParent();
            }
            else
            {
                // A Frame in the middle of its Scene splits the Scene, and the Scene branch below
                // then sees the new Scene.
                pInsertElement = splitScene(pInsertElement, pBefore);
                pBefore = true;
            }
        }

        if (pInsertElement instanceof Scene)
        {
            if (pInsertElement.isLastInContainer(pPlot) && !pBefore)
            {
                pInsertElement = pInsertElement.getParent();
            }
            else if (pInsertElement.isFirstInContainer(pPlot) && pBefore)
            {
                pInsertElement = pInsertElement.getParent();
            }
            else
            {
                // A Scene in the middle of its Step splits the Step, so the new Station can start
                // at the new Step.
                pInsertElement = splitStep(pInsertElement, pBefore);
                pBefore = true;
            }
        }

        if (pInsertElement instanceof StationProxy)
        {
            pInsertElement = ((StationProxy) pInsertElement).getProxiedElement();
        }

        ScriptElementList aDocumentSource = new ScriptElementList();

        if (pInsertElement instanceof Station)
        {
            if (pInsertElement.getParent() != pPlot)
            {
                sLogger.error("Could not find insert index for new station, because the caret element resolved to a Station which has another Plot as its parent.");
                return;
            }

            aStationIndex = pInsertElement.getIndex();
            if (!pBefore)
            {
                aStationIndex++;
            }
        }
        else if (pInsertElement instanceof Step)
        {
            // map the Step into the plot
            ScriptElement aMappedStep = pPlot.mapElement(pInsertElement);
            if (aMappedStep == null || !(aMappedStep.getParent() instanceof Station) || aMappedStep.getRootElement() != fDocument)
            {
                sLogger
                        .warn("Could not find insert index for new station because caret element is a Step outside of current document hierarchy.");
            }
            else
            {
                // With a Step as reference, the new Station follows that Step's Station. The Steps
                // after the reference, or from it when pBefore is set, are collected to move into
                // the new Station.
                aStationIndex = aMappedStep.getParent().getIndex() + 1;
                int aStepIndex = aMappedStep.getIndex();
                if (!pBefore)
                {
                    aStepIndex++;
                }

                ScriptElementList aPrevContainer = aMappedStep.getContainer();
                while (aStepIndex < aPrevContainer.size())
                {
                    aDocumentSource.add(aPrevContainer.get(aStepIndex));
                    aStepIndex++;
                }
            }
        }

        if (pNewStation == null)
        {
            // create a new Station in general
            pNewStation = ScriptElementFactory.createStation(null, fDocument);
            pNewStation.setValue(this, PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL, fDocument.getValue(fDocument.getStructureModelOptionPropertyInfo()));
        }

        if (pNewStation.getParent() != null)
        {
            // moving an existing Station around in its document -- first move all child Steps into the previous Station
            ScriptElementList aContainer = pNewStation.getContainer();
            int aIndex = aContainer.indexOf(pNewStation);

            // A Station at index 0 cannot hand its Steps to a predecessor, so it is not moved.
            if (aIndex == 0)
            {
                sLogger.error("Cannot remove a station from it's current index 0, since there would be no place for it's children.");
                // cannot do, there is no previous station
                return;
            }

            // A Station that changes position hands its Steps to the preceding Station first. At
            // the same index it keeps them.
            if (aIndex != aStationIndex)
            {
                ScriptElement aPrevStation = aContainer.get(aIndex - 1);
                // move station's steps
                while (pNewStation.hasChildren())
                {
                    pNewStation.getChildren().get(0).moveIntoContainer(this, aPrevStation.getChildren());
                }
            }

            pNewStation.moveIntoContainer(this, pPlot.getChildren(), aStationIndex, pProvider);
        }
        else
        {
            // insert a new Station
            while (pNewStation.hasChildren())
            {
                // A fresh Station loses any children before it is inserted.
                pNewStation.getChildren().get(0).moveIntoContainer(this, null);
            }

            insert(pNewStation, pPlot.getChildren(), aStationIndex, pProvider);
        }

        // move document source steps into new Station
        int aPostInsertIndex = 0;
        for (ScriptElement aStep : aDocumentSource)
        {
            // The collected Steps fill the new Station from index 0 in their original order.
            aStep.moveIntoContainer(this, pNewStation.getChildren(), aPostInsertIndex++, null);
        }
    }

    /**
     * Try to create the 'correct' target hierarchy for the given element for the given target station.
     */
    public void moveStructureElement(ScriptElement pStructureElement, ScriptElement pInsertElement, Plot pPlot,
                                     ScriptElementSelectionProvider pProvider, boolean pBefore)
    {
        ScriptElement aTargetStation;
        if (pInsertElement instanceof Station)
        {
            aTargetStation = pInsertElement;
        }
        else if (pInsertElement instanceof StationProxy)
        {
            aTargetStation = ((Proxy) pInsertElement).getProxiedElement();
            // For a custom Station, the dragged element becomes the reference and the
            // Station-proxy the Station to insert. The Station itself moves, not just its
            // boundary.
            if (Station.isCustom(aTargetStation))
            {
                insertStation(pStructureElement, pInsertElement, pPlot, null, pBefore);
                return;
            }
        }
        else
        {
            throw new RuntimeException("The insertElement is an instance of "
                    + (pInsertElement != null ? pInsertElement.getClass().getName() : null)
                    + ". Expected are only StationProxy elements at this point.");

        }

        if (pStructureElement instanceof StationProxy)
        {
            // map to the first Step in that Station
            ScriptElement aStation = ((Proxy) pStructureElement).getProxiedElement();
            ScriptElementList aStationChildren = aStation.getVisibleChildren();
            // A StationProxy is mapped to a boundary Step. Before a non-empty Station, this is its
            // first Step. Before an empty Station, it is the last visible Step of an earlier
            // Station. After the Station, it is the first visible Step of this or a later Station.
            if (aStationChildren == null)
            {
                sLogger.error("moveStructureElement(): targetElement is StationProxy, but proxied element has no children? Aborting.");
                return;
            }

            if (pBefore)
            {
                if (aStationChildren.size() > 0)
                {
                    pStructureElement = aStationChildren.get(0);
                    pBefore = true;
                }
                else
                {
                    ScriptElement aPrevious = aStation.getPreviousSibling();
                    ScriptElement aStepBeforeTargetStation = null;
                    while (aPrevious != null)
                    {
                        ScriptElementList aVisibleSiblingSteps = aPrevious.getVisibleChildren();
                        if (aVisibleSiblingSteps != null && aVisibleSiblingSteps.size() > 0)
                        {
                            aStepBeforeTargetStation = aVisibleSiblingSteps.get(aVisibleSiblingSteps.size() - 1);
                            break;
                        }
                        aPrevious = aPrevious.getPreviousSibling();
                    }

                    if (aStepBeforeTargetStation == null)
                    {
                        sLogger.error("moveStructureElement(): targetElement is StationProxy, but there is no Step in front of it to operate on.");
                        return; // error case
                    }

                    pStructureElement = aStepBeforeTargetStation;
                    // map to the position after the *last* step of the previous station
                    pBefore = false;
                }
            }
            else
            {
                if (aStationChildren.size() > 0)
                {
                    pStructureElement = aStationChildren.get(0);
                    // map to the position before the *first* step of the station
                    pBefore = true;
                }
                else
                {
                    ScriptElement aNext = aStation.getNextSibling();
                    ScriptElement aStepAfterTargetStation = null;
                    while (aNext != null)
                    {
                        ScriptElementList aVisibleSiblingSteps = aNext.getVisibleChildren();
                        if (aVisibleSiblingSteps != null && aVisibleSiblingSteps.size() > 0)
                        {
                            aStepAfterTargetStation = aVisibleSiblingSteps.get(0);
                            break;
                        }
                        aNext = aNext.getNextSibling();
                    }

                    if (aStepAfterTargetStation == null)
                    {
                        sLogger
                                .error("moveStructureElement(): targetElement is StationProxy, but there is no Step after it to operate on.");
                        return; // error case
                    }

                    pStructureElement = aStepAfterTargetStation;
                    pBefore = true;
                }
            }
        }

        // A Frame at the edge of its Scene climbs to the Scene. A Frame in the middle splits the
        // Scene.
        if (pStructureElement instanceof Frame)
        {
            if (pStructureElement.isFirstInContainer(fPlot) && pBefore
                    || pStructureElement.isLastInContainer(fPlot) && !pBefore)
            {
                pStructureElement = pStructureElement.getParent();
            }
            else if (pStructureElement.getContainer() == null)
            {
                sLogger.error("moveStructureElement(): targetElement is Frame, but it has no parent!.");
                return;
            }
            else
            {
                // split the Scene which contains the element (!= !isFirst && !isLast)
                pStructureElement = splitScene(pStructureElement, pBefore);
                pBefore = true;
            }
        }

        // A Scene at the edge of its Step climbs to the Step. A Scene in the middle splits the
        // Step, so the boundary falls between Steps.
        if (pStructureElement instanceof Scene)
        {
            if (pStructureElement.isFirstInContainer(fPlot) && pBefore
                    || pStructureElement.isLastInContainer(fPlot) && !pBefore)
            {
                pStructureElement = pStructureElement.getParent();
            }
            else
            {
                // split the Step which contains the element (!= !isFirst && !isLast)
                pStructureElement = splitStep(pStructureElement, pBefore);
                pBefore = true;
            }
        }

        // the mapped element *must* be a Proxy to Step
        ScriptElement pStepProxy = mapElement(pStructureElement);
        if (!(pStepProxy instanceof Proxy))
        {
            sLogger.error("moveStructureElement(): targetElement is of unexpected type: "
                    + (pStepProxy != null ? pStepProxy.getClass().getName() : null) + " Aborting.");
            return;
        }
        Proxy aProxy = (Proxy) pStepProxy;

        ScriptElement aStep = aProxy.getProxiedElement();

        ScriptElement aParent = pStepProxy.getParent();

        // get all Steps from the plot -- we need to reorder them manually
        ScriptElementList aAllSteps = getAllSteps();

        // Moving down: starting at the dragged Step, or at the one after it when pBefore is false,
        // each following Step in story order goes to the start of the target Station, in order.
        // This stops at the first Step already in or past the target Station.
        if (aParent.getIndex() < aTargetStation.getIndex())
        {
            // moving *down* -- collect all Steps after pProxy up to the Station
            int aStoryIndex = aAllSteps.indexOf(aStep);
            if (aStoryIndex < 0)
            {
                sLogger.error("The target Step " + aStep + " was not found in the list of all Steps for the plot " + fPlot
                        + "!");
                return;
            }
            if (!pBefore)
            {
                aStoryIndex++;
            }

            ScriptElementList aStationContainer = aTargetStation.getChildren();
            int aIndex = 0;

            for (int i = aStoryIndex; i < aAllSteps.size(); i++)
            {
                ScriptElement aElement = aAllSteps.get(i);
                aStep = mapElement(aElement);
                if (aStep.getParent().getIndex() >= aTargetStation.getIndex())
                {
                    break;
                }
                aStep.moveIntoContainer(this, aStationContainer, aIndex, null);
                aIndex++;
            }
        }
        else
        {
            // The first Station has no predecessor to take Steps, so nothing moves.
            if (aTargetStation.getIndex() == 0)
            {
                sLogger.info("The dragged Element appears to represent the first Station of the Plot!");
                return;
            }

            // Moving up: find the first Step already in or past the target Station. From there,
            // Steps are appended to the preceding Station up to the dragged proxy, which is
            // included only when pBefore is false.
            int aStoryIndex = 0;
            while (aStoryIndex < aAllSteps.size())
            {
                ScriptElement aElement = aAllSteps.get(aStoryIndex);
                aElement = mapElement(aElement);
                if (aElement.getParent().getIndex() >= aTargetStation.getIndex())
                {
                    break;
                }
                aStoryIndex++;
            }

            ScriptElementList aPlotContainer = fPlot.getChildren();
            // Index minus one is valid here because a target at index 0 returned above.
            ScriptElementList aTarget = aPlotContainer.get(aPlotContainer.indexOf(aTargetStation) - 1).getChildren();
            int aIndex = aTarget.size();

            // move all Steps from the target Station on into the previous Station, up to aProxy
            for (int i = aStoryIndex; i < aAllSteps.size(); i++)
            {
                ScriptElement aElement = aAllSteps.get(i);
                aStep = mapElement(aElement);

                // with respect to aProxy being inserted before or after aStep, this next test might make or break the
                // movement operation
                if (aStep == aProxy && pBefore)
                {
                    break;
                }
                aStep.moveIntoContainer(this, aTarget, aIndex, null);
                if (aStep == aProxy)
                {
                    break;
                }
                aIndex++;
            }
        }
    }

    /**
     * Matches on the stage index property, not the position in the list. Returns null when no
     * Station has that value.
     */
    private ScriptElement findStationByStageIndex(int pIndex)
    {
        ScriptElementList aList = fDocument.getChildren();
        for (ScriptElement aElement : aList)
        {
            if (aElement.getValue(ScriptElementFactory.kStageIndexPropertyInfo) == pIndex)
            {
                return aElement;
            }
        }
        return null;
    }

    /**
     * Returns false when nothing changed: the same turning point, an unsuitable target, a custom
     * Station, or re-anchoring to the same element with the reference already set. Returns true
     * otherwise, even when the Steps could not be rearranged.
     */
    public boolean assignTurningPoint(Object pSender, ScriptElement pElement, TurningPoint pTurningPoint)
    {
        if (pElement instanceof CombinedTurningPoint)
        {
            // A combined turning point stands for its first child and must have at least one.
            pElement = pElement.getChildren().get(0);
        }

        if (pElement instanceof TurningPoint)
        {
            if (pElement == pTurningPoint)
            {
                return false; // no-op
            }

            TurningPoint aOther = (TurningPoint) pElement;
            if (aOther.getAssignedElement() != null)
            {
                pElement = aOther.getAssignedElement();
            }
            else
            {
                pElement = findStationByStageIndex(aOther.getStationIndex());
            }
        }

        if (pElement instanceof StationProxy)
        {
            StationProxy aProxy = (StationProxy) pElement;

            if (aProxy.getProxiedElement() == null)
            {
                // should not happen
                return false;
            }

            if (Station.isCustom(aProxy.getProxiedElement()))
            {
                // turning points are not assigned to custom stations
                return false;
            }

            // map station proxy to the real station of the story
            int aStartIndex = aProxy.getProxiedElement().getValue(ScriptElementFactory.kStageIndexPropertyInfo);

            IntegerProperty aDuration = (IntegerProperty) aProxy.findProperty(PropertyIDs.STATION_COUNT);
            int aStationIndex = pTurningPoint.getStationIndex();

            // make sure we just perform 'most-likely' assignment and can safely ignore any out-of-bounds Turningpoints
            if (aStationIndex >= aStartIndex && aStationIndex < aStartIndex + aDuration.getValue()
                    && aStationIndex < fDocument.getChildren().size())
            {
                pElement = findStationByStageIndex(aStationIndex);
            }
        }

        if (pElement instanceof Station)
        {
            // Dropping on the turning point's own Station makes an anchored turning point float
            // again. Any other Station is refused.
            if (pElement.getValue(ScriptElementFactory.kStageIndexPropertyInfo) == pTurningPoint.getStationIndex()
                    && pTurningPoint.getAssignedElement() != null)
            {
                // make the turning point floating again
                pTurningPoint.assignElement(this, null, null);
                return true;
            }
            return false;
        }
        else if (!(pElement instanceof Step) && !(pElement instanceof Scene) && !(pElement instanceof Frame))
        {
            return false;
        }
        else if (pTurningPoint.getAssignedElement() == pElement)
        {
            // Returning to the same anchor is no 'real' turning point operation, so we return false; this helps avoiding
            // undesired undo-entries
            ReferenceListProperty aList = (ReferenceListProperty) pTurningPoint.getAssignedElement().findProperty(PropertyIDs.PLOT);
            if (aList != null && aList.includesReferenceManually(pTurningPoint.getPlot().getID()))
            {
                return false;
            }
        }

        // add the new visibility if not already set
        int aPlotIndex = pTurningPoint.getStationIndex();
        boolean aPreviouslyAssigned = pTurningPoint.getAssignedElement() != null;
        // The undo-aware variant is used so that a repeated assignment records no entry.
        assignPlot(pElement, pTurningPoint.getPlot(), fDocument, true);

        // assign the element to the turning point
        pTurningPoint.assignElement(pSender, pElement, null);

        // Only turning points of the main plot rearrange Steps.
        if (pTurningPoint.getParent() != fDocument.getMainPlot())
        {
            sLogger.debug("Not re-ordering Steps, since the Plot is not the main plot.");
            return true;
        }

        // A Frame yields its Scene, and a Step with children yields its last Scene. Rearranging
        // happens only when aLocalStep ends up as a Scene.
        ScriptElement aLocalStep = pElement;
        if (aLocalStep instanceof Frame)
        {
            aLocalStep = aLocalStep.getParent();
        }
        else if (aLocalStep instanceof Step)
        {
            ScriptElementList aGrandChildren = aLocalStep.getChildren();
            if (aGrandChildren != null && aGrandChildren.size() > 0)
            {
                aLocalStep = aGrandChildren.get(aGrandChildren.size() - 1);
            }
        }

        ScriptElement aDocumentStep = aLocalStep;
        if (aDocumentStep instanceof Scene)
        {
            aDocumentStep = aDocumentStep.getParent();
        }

        if (aDocumentStep instanceof Step && aLocalStep instanceof Scene)
        {
            // rearrange the Steps of the story
            aDocumentStep = fDocument.mapElement(aDocumentStep);
            // A Step already in the turning point's Station needs no move when the turning point
            // was anchored before.
            if (aPreviouslyAssigned && aDocumentStep.getParent().getValue(ScriptElementFactory.kStageIndexPropertyInfo) == aPlotIndex)
            {
                return true; // no need to move anything
            }

            boolean aIsBackward = false;
            ScriptElementList aStationContainer = fDocument.getChildren();
            int aInStoryIndex = -1;
            for (int i = 0; i < aStationContainer.size(); i++)
            {
                if (aStationContainer.get(i).getValue(ScriptElementFactory.kStageIndexPropertyInfo) == aPlotIndex)
                {
                    aInStoryIndex = i;
                    break;
                }
            }
            if (aInStoryIndex == -1)
            {
                return false; // just a sanity check
            }
            // Only the next non-empty Station after the turning point's Station is checked. If it
            // holds the Step, the Step lies just past the turning point and moves back.
            for (int i = aInStoryIndex + 1; i < aStationContainer.size(); i++)
            {
                ScriptElement aNextStation = aStationContainer.get(i);

                ScriptElementList aStationChildren = aNextStation.getChildren();
                if (aStationChildren.size() <= 0)
                {
                    continue;
                }
                if (aStationChildren.contains(aDocumentStep))
                {
                    // Step lies in the next non-empty Station -- move up
                    aIsBackward = true;
                }
                break;
            }

            if (aIsBackward)
            {
                ScriptElement aCurrentStation = aStationContainer.get(aInStoryIndex);

                // Splitting after aLocalStep leaves it as the last Scene of its Step, so only the
                // part up to it moves.
                if (!aLocalStep.isLastInContainer(fPlot))
                {
                    // Split the local Step, but do not maintain Plots
                    splitStep(aLocalStep, false);
                }
                ScriptElementList aSourceContainer = aDocumentStep.getContainer();

                // move all Steps up to and *including* aDocumentStep -- but not beyond
                while (aSourceContainer.size() > 0)
                {
                    ScriptElement aElement = aSourceContainer.get(0);
                    aElement.moveIntoContainer(this, aCurrentStation.getChildren(), aCurrentStation.getChildren()
                            .size(), null);
                    if (aElement == aDocumentStep)
                    {
                        break;
                    }
                }

                return true;
            }
            else
            {
                boolean aElementFound = false;

                int aTargetStationIndex = aInStoryIndex + 1;
                if (aTargetStationIndex >= aStationContainer.size())
                {
                    sLogger.debug("TurningPoint station index out of bounds.");
                    return true;
                }

                // look for the Step in the closest non-empty Station up to the turning point's Station
                int i = aTargetStationIndex - 1;
                // The search runs backwards from the turning point's Station to the nearest
                // non-empty Station. The Step moves forward only when that Station holds it.
                while (i >= 0)
                {
                    ScriptElement aPrevStation = aStationContainer.get(i);
                    ScriptElementList aStationChildren = aPrevStation.getChildren();
                    if (aStationChildren.size() <= 0)
                    {
                        // no steps here
                        i--;
                        continue;
                    }
                    if (aStationChildren.contains(aDocumentStep))
                    {
                        aElementFound = true;
                    }
                    break;
                }

                if (aElementFound)
                {
                    ScriptElement aCurrentStation = aStationContainer.get(aTargetStationIndex);

                    ScriptElement aStartAt;
                    if (!aLocalStep.isLastInContainer(fPlot))
                    {
                        aStartAt = fDocument.mapElement(splitStep(aLocalStep, false));
                    }
                    else
                    {
                        aStartAt = aDocumentStep.getNextSiblingInContainer();
                    }

                    if (aStartAt != null)
                    {
                        ScriptElementList aSourceContainer = aStartAt.getContainer();

                        // Taking from the end and inserting at index 0 of the next Station moves
                        // aStartAt and every Step after it while keeping their order.
                        while (aSourceContainer.size() > 0)
                        {
                            ScriptElement aElement = aSourceContainer.get(aSourceContainer.size() - 1);
                            aElement.moveIntoContainer(this, aCurrentStation.getChildren(), 0, null);
                            if (aElement == aStartAt)
                            {
                                break;
                            }
                        }
                    }

                    ScriptElement aPreviousStationBeforePeak = aStationContainer.get(aTargetStationIndex - 1);
                    // If the turning point's Station is left empty, the proxy of aLocalStep's Step
                    // is moved into it.
                    if (!aPreviousStationBeforePeak.hasChildren())
                    {
                        fDocument.mapElement(aLocalStep.getParent()).moveIntoContainer(this,
                                                                                        aPreviousStationBeforePeak
                                                                                                .getChildren(), 0, null);
                    }

                    return true;
                }

                // could not find anything sensible to do
                sLogger.debug("Could not rearrange Steps.");
                return true;
            }
        }
        else
        {
            // log the unexpected types
            sLogger.debug("Elements have wrong type: Step is actually " + aDocumentStep + ", Scene is actually " + aLocalStep
                    + ".");
        }
        return true;
    }

    /**
     * convert a frame into a scene or a scene into a step etc.
     */
    public void convertElementDown(ScriptElement pElement, ScriptElementList pContainer,
                                   ScriptElementSelectionProvider pProvider)
    {
        try
        {
            fDocument.startCompoundEdit();

            ScriptElement aOldSelection = null;
            if (pProvider != null)
            {
                aOldSelection = pProvider.getSelectedElement();
            }

            String aCommand = fDocument.getI18n().format(Messages.CONVERT_ELEMENT);
            aCommand = aCommand.replace("%OriginalElement%", pElement.getEnumerationLabel());

            int aIndex = pContainer.indexOf(pElement);
            // The element needs a preceding sibling to take its children, hence index at least 1.
            // This return still closes the compound edit.
            if (aIndex < 1)
            {
                sLogger.warn("Cannot convert " + pElement + " down a level. Its index needs to be at least 1. Index found: "
                        + aIndex + " of " + pContainer.size());
                return;
            }

            ScriptElement aParentElement = pContainer.get(aIndex - 1);
            ScriptElementList aParentContainer = aParentElement.getChildren();

            ScriptElement aConverted = null;

            ScriptElementList aFrameChildren = pElement.getChildren();
            if (aFrameChildren.size() > 0)
            {
                // The first moved child labels the converted element in the undo command.
                aConverted = aFrameChildren.get(0);
                while (aFrameChildren.size() > 0)
                {
                    aFrameChildren.get(0).moveIntoContainer(this, aParentContainer, aParentContainer.size(), null);
                }
            }

            TextProperty aFrameName = (TextProperty) pElement.findProperty(PropertyIDs.TEXT);
            // A non-empty name is appended to the predecessor's name on a new line, so its text
            // survives the removal of pElement.
            if (aFrameName.getValue().getTextLength() > 0)
            {
                TextProperty aParentName = (TextProperty) aParentElement.findProperty(PropertyIDs.TEXT);
                Document aParentDoc = aParentName.getValue();
                aParentDoc.append("\n", aParentDoc.getDefaultCharacterStyle());
                aParentDoc.append(aFrameName.getValue());
            }

            pElement.moveIntoContainer(this, null, -1, pProvider);

            if (aConverted != null)
            {
                // The enumeration is refreshed before the label is read, so the label reflects the
                // new position.
                fDocument.updateEnumeration();
                aCommand = aCommand.replace("%ConvertedElement%", aConverted.getEnumerationLabel());
            }

            UndoableEditEvent aEvent = new UndoableEditEvent(this, new VerbElementEdit(fDocument.getI18n(), aConverted,
                                                                                       pProvider, aOldSelection, aCommand));

            fDocument.notifyUndoableEditHappened(pElement, aEvent);
        }
        finally
        {
            fDocument.endCompoundEdit();
        }
    }

    /**
     * convert a frame into a scene or a scene into a step etc.
     */
    public void convertToScene(ScriptElement pElement, ScriptElementSelectionProvider pProvider, Plot pPlot)
    {
        try
        {
            fDocument.startCompoundEdit();

            ScriptElement aOldSelection = null;
            if (pProvider != null)
            {
                aOldSelection = pProvider.getSelectedElement();
            }

            String aCommand = fDocument.getI18n().format(Messages.CONVERT_ELEMENT);
            aCommand = aCommand.replace("%OriginalElement%", pElement.getEnumerationLabel());

            ScriptElement aFrame = pElement.getParent();

            if (aFrame == null)
            {
                sLogger.warn("Cannot convert " + pElement + " up a level. It needs to have a parent scene.");
                return;
            }

            ScriptElement aNewScene = ScriptElementFactory.createScene(null, fDocument, aFrame.getParent());
            assignPlot(aNewScene, fPlot, pPlot, fDocument);
            // The new Scene goes directly after aFrame in aFrame's container.
            aNewScene.moveIntoContainer(this, aFrame.getContainer(), aFrame.getIndex() + 1, pProvider);

            ScriptElementList aNewSceneChildren = aNewScene.getChildren();
            ScriptElementList aFrameChildren = aFrame.getChildren();
            // pElement and every sibling after it move into the new Scene in order. With children
            // [f0, f1, f2] and pElement f1, both f1 and f2 move. aIndex stays fixed because each
            // move removes from aFrameChildren.
            int aIndex = aFrameChildren.indexOf(pElement);
            while (aFrameChildren.size() > aIndex)
            {
                aFrameChildren.get(aIndex).moveIntoContainer(this, aNewSceneChildren, aNewSceneChildren.size(), null);
            }

            fDocument.updateEnumeration();

            aCommand = aCommand.replace("%ConvertedElement%", aNewScene.getEnumerationLabel());

            UndoableEditEvent aEvent = new UndoableEditEvent(this, new VerbElementEdit(fDocument.getI18n(), aNewScene,
                                                                                       pProvider, aOldSelection, aCommand));

            fDocument.notifyUndoableEditHappened(pElement, aEvent);
        }
        finally
        {
            fDocument.endCompoundEdit();
        }
    }
}
