/*
 * Builds and serves the element tree shown for a document's structure. createTree builds a tree
 * from the current plot with TreeCreatorStructure limited to the enabled levels, inserts turning
 * points from the registered plots, merges adjacent turning points that share an assigned element
 * into CombinedTurningPoint nodes, and finally applies the tree filter. The query methods
 * (children, parent, container index, visible parent) all read the tree from the last createTree
 * call, so createTree must run before them. Changes to the plot, the enabled levels or the turning
 * point plots only take effect on the next createTree.
 */
package com.obrivik.model.structure;

import com.obrivik.edit.ElementManager;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.tree.NodeElementTree;
import com.obrivik.model.tree.create.TreeCreator;
import com.obrivik.model.tree.create.TreeCreatorAll;
import com.obrivik.model.tree.create.TreeCreatorStructure;
import com.obrivik.model.tree.filter.TreeFilter;
import com.obrivik.model.tree.filter.TreeFilterStructure;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.outline.CombinedTurningPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StructureModel
{
    /**
     * Lets the caller choose where a turning point goes: given the turning point, the structure
     * tree and the assigned element, it returns the element to insert after, and returning the
     * tree root means no preference.
     */
    public interface TurningPointPlacer
    {
        public ScriptElement getPreferredTurningPointPlacement(TurningPoint turningPoint, NodeElementTree fullTree, ScriptElement parentElement);
    }

    /**
     * Level count handed to the tree creator; it is reapplied through setVisibleLevels on every
     * createTree, so setEnabledLevels alone does not change an existing tree.
     */
    private int fEnabledLevels = 7;
    /**
     * Kept as a list so turning points are inserted plot by plot in registration order; null and
     * duplicate plots are rejected on add.
     */
    private List<Plot> fTurningPointPlots = new ArrayList<Plot>();

    private final ScriptDocument fDocument;
    private Plot fPlot;
    private final TreeCreatorStructure fTreeCreator;
    private final TreeFilter fTreeFilter;
    /**
     * Assigned only by createTree and null until then.
     */
    private NodeElementTree fElementTree;

    StructureModel(ScriptDocument doc, TreeFilter filter)
    {
        fDocument = doc;
        // The document itself serves as the initial plot.
        setPlot(fDocument);
        fTreeCreator = new TreeCreatorStructure(fEnabledLevels);
        fTreeFilter = filter;
    }

    public final void setEnabledLevels(int count)
    {
        fEnabledLevels = count;
    }

    public final int getEnabledLevels()
    {
        return fEnabledLevels;
    }

    /**
     * Replacing the plot leaves the current tree untouched; the new plot is used by the next
     * createTree.
     */
    public final void setPlot(Plot plot)
    {
        if (fPlot == plot)
            return;
        fPlot = plot;
    }

    public final Set<Plot> getTurningPointPlots()
    {
        // Returns a copy, so callers cannot change the registered plots through it; the set does
        // not keep registration order.
        return new HashSet<Plot>(fTurningPointPlots);
    }

    public final void clearTurningPointPlots()
    {
        fTurningPointPlots.clear();
    }

    public final void addTurningPointPlot(Plot plot)
    {
        if (plot == null || fTurningPointPlots.contains(plot))
            return;
        fTurningPointPlots.add(plot);
    }

    public final void removeTurningPointPlot(Plot plot)
    {
        fTurningPointPlots.remove(plot);
    }

    public final int countTurningPointPlots()
    {
        return fTurningPointPlots.size();
    }

    public final void createTree(TurningPointPlacer placer)
    {
        // Detaching first releases the creator and filter from the previous tree before a new one
        // is built.
        detachTree();
        fTreeCreator.setVisibleLevels(fEnabledLevels);
        fElementTree = fTreeCreator.createTree(getPlot());
        addTurningPoints(fElementTree, placer);
        // Filtering comes last so it sees the tree with turning points already inserted and
        // combined.
        fTreeFilter.filterTree(fElementTree);
    }

    public final void detachTree()
    {
        fTreeCreator.detach();
        fTreeFilter.detach();
    }

    public final boolean hasStructureFilter()
    {
        return fTreeFilter instanceof TreeFilterStructure;
    }

    private void addTurningPoints(NodeElementTree elementTree, TurningPointPlacer placer)
    {
        if (fTurningPointPlots == null || fTurningPointPlots.isEmpty())
            return;
        // Features are read on each build, so switching them takes effect at the next createTree.
        int features = ObriVik.getFeatureSet().getEnabledFeatures();
        // feature bit 0x1: turning points enabled
        if ((features & 1) == 0)
            return;
        final Plot mainPlot = fDocument.getMainPlot();
        for (Plot plot : fTurningPointPlots)
        {
            // feature bit 0x4000: turning points of plots other than the main plot
            if ((features & 0x4000) == 0 && (plot != mainPlot))
                continue;
            addTurningPoints(elementTree, plot, placer);
        }
        // Combining runs once after every plot is processed, so turning points from different
        // plots assigned to the same element can merge.
        combineTurningPoints(elementTree);
    }

    private void addTurningPoints(NodeElementTree elementTree, Plot plot, TurningPointPlacer placer)
    {
        // The unfiltered plot tree is built lazily at most once per call, since this call handles
        // a single plot; later turning points reuse it.
        HashMap<Plot, NodeElementTree> plotTreeMap = new HashMap<Plot, NodeElementTree>();
        TreeCreator treeCreator = new TreeCreatorAll();

        boolean[] visibility = plot.getTurningPointVisibility();
        for (ScriptElement childElement : plot.getTurningPoints())
        {
            if (!(childElement instanceof TurningPoint))
                continue;
            TurningPoint turningPoint = (TurningPoint)childElement;
            // The station index is zero-based; the fallback below matches it against one-based
            // stage indexes.
            int order = turningPoint.getStationIndex();
            if (!Plot.isTurningPointVisible(order, visibility))
                continue;
            ScriptElement assignedElement = turningPoint.getAssignedElement();
            // An assignment to an element hidden in this plot counts as no assignment, so the
            // turning point takes the station fallback.
            if (assignedElement != null && !plot.isVisible(assignedElement))
                assignedElement = null;
            // First case: the assigned element belongs to this document and sits below the root of
            // the structure tree, so the turning point is placed next to it directly.
            if (assignedElement != null && assignedElement.getRootElement() == fDocument && elementTree.hasElement(assignedElement) && elementTree.getParent(assignedElement) != null)
            {
                placeTurningPoint(turningPoint, assignedElement, elementTree, placer);
            }
            else if (assignedElement != null && assignedElement.getRootElement() == fDocument)
            {
                // Second case: the assigned element is in this document but missing from the
                // structure tree, so its position is looked up in the unfiltered tree of the plot
                // instead.
                NodeElementTree plotElementTree = plotTreeMap.get(plot);
                if (plotElementTree == null)
                {
                    plotElementTree = treeCreator.createTree(plot);
                    plotTreeMap.put(plot, plotElementTree);
                }
                // If the unfiltered tree lacks the element too, or holds it only as its root, the
                // turning point is not inserted.
                if (plotElementTree.hasElement(assignedElement) && plotElementTree.getParent(assignedElement) != null)
                {
                    // The turning point goes into the unfiltered tree only to give a position from
                    // which its neighbours are searched.
                    plotElementTree.insertElementAfter(assignedElement, turningPoint);
                    NodeElementTree.Node treeNode = plotElementTree.getNode(turningPoint);

                    boolean added = false;
                    // Walks backward to the nearest preceding node that exists in the structure
                    // tree, directly or as a station mapped by index, and places the turning point
                    // after it.
                    while ((treeNode = plotElementTree.getPreviousTreeNode(treeNode)) != null)
                    {
                        ScriptElement addedElement = matchElementInTree(elementTree, treeNode.getElement());
                        if (addedElement == null)
                            continue;
                        added = true;
                        placeTurningPoint(turningPoint, addedElement, elementTree, placer);
                        break;
                    }

                    // With no match before it, walks forward and inserts before the first
                    // following match instead; if neither direction matches, the turning point is
                    // left out.
                    if (!added)
                    {
                        treeNode = plotElementTree.getNode(turningPoint);
                        while ((treeNode = plotElementTree.getNextTreeNode(treeNode)) != null)
                        {
                            ScriptElement addedElement = matchElementInTree(elementTree, treeNode.getElement());
                            if (addedElement == null)
                                continue;
                            added = true;
                            elementTree.insertElementBefore(addedElement, turningPoint);
                            break;
                        }
                    }
                }
            }
            else
            {
                // Unassigned or assigned to an element outside this document.

                ScriptElementList childStations = getPlot().getChildren();
                ScriptElement station = null;
                for (int stationIndex = 0; stationIndex < childStations.size(); ++stationIndex)
                {
                    ScriptElement currStation = childStations.get(stationIndex);
                    // Example: a turning point with station index 2 goes before the child whose
                    // stage index is 3.
                    int currStationIndex = currStation.getValue(ScriptElementFactory.kStageIndexPropertyInfo);
                    if (currStationIndex == order + 1)
                    {
                        station = childStations.get(stationIndex);
                        break;
                    }
                }

                // If no station matches or the match is not in the tree, the turning point is
                // appended as the last child of the root.
                if (station != null && elementTree.hasElement(station))
                    elementTree.insertElementBefore(station, turningPoint);
                else
                    elementTree.addChildElement(elementTree.getRootElement(), turningPoint);
            }
        }
    }

    private void placeTurningPoint(TurningPoint turningPoint, ScriptElement assignedElement, NodeElementTree tree, TurningPointPlacer placer)
    {
        if (placer == null)
        {
            // Without a placer the turning point goes after the assigned element and after any
            // turning points already following it, so earlier ones stay first.
            insertAfterLastFollowingTurningPoint(tree, assignedElement, turningPoint);
        }
        else
        {
            ScriptElement parentElement = placer.getPreferredTurningPointPlacement(turningPoint, tree, assignedElement);
            if (tree.hasElement(parentElement))
            {
                // A placer returning the root expresses no preference, so the assigned element is
                // used as the anchor.
                if (parentElement != tree.getRootElement())
                    insertAfterLastFollowingTurningPoint(tree, parentElement, turningPoint);
                else
                    insertAfterLastFollowingTurningPoint(tree, assignedElement, turningPoint);
            }
            else if (assignedElement.hasChildren())
            {
                // When the preferred element is not in the tree, the turning point goes after the
                // assigned element's last child, and only if that child is in the tree; otherwise
                // it is not inserted.
                ScriptElement child = assignedElement.getChildren().get(assignedElement.getChildren().size() - 1);
                if (tree.hasElement(child))
                    insertAfterLastFollowingTurningPoint(tree, child, turningPoint);
            }
        }
    }

    /**
     * Returns the element itself when the tree has it; a station is mapped by index, which
     * requires the tree root to be a Plot, and any other element gives null.
     */
    private static ScriptElement matchElementInTree(NodeElementTree tree, ScriptElement addedElement)
    {
        if (tree.hasElement(addedElement))
            return addedElement;
        if (addedElement instanceof Station)
        {
            // Take the plot child at the same index as the station.
            Plot tempPlot = (Plot)tree.getRootElement();

            return tempPlot.getChildren().get(addedElement.getIndex());
        }
        return null;
    }

    /**
     * Skips past turning points already following the anchor so new ones queue behind them; with
     * A, TP1, TP2, B a new turning point anchored at A lands between TP2 and B.
     */
    private static void insertAfterLastFollowingTurningPoint(NodeElementTree elementTree, ScriptElement assignedElement, TurningPoint turningPoint)
    {
        ScriptElement previousElement = assignedElement;
        while (true)
        {
            ScriptElement nextElement = elementTree.getNextSiblingInContainer(previousElement);
            if (nextElement instanceof TurningPoint)
                previousElement = nextElement;
            else
                break;
        }
        elementTree.insertElementAfter(previousElement, turningPoint);
    }

    private void combineTurningPoints(NodeElementTree elementTree)
    {
        // Maps the first turning point of each group, which stays in the tree, to its combined
        // node; the swap is made after the loop so the iteration itself only removes elements.
        final HashMap<ScriptElement, CombinedTurningPoint> combinedElementMap = new HashMap<ScriptElement, CombinedTurningPoint>();
        TurningPoint prevTurningPoint = null;
        CombinedTurningPoint combinedTurningPoint = null;
        for (Iterator<ScriptElement> i = elementTree.iterator(); i.hasNext();)
        {
            ScriptElement element = i.next();
            if (element instanceof TurningPoint)
            {
                TurningPoint turningPoint = (TurningPoint)element;
                // An unassigned turning point cannot be grouped and closes any open group.
                if (turningPoint.getAssignedElement() == null)
                {
                    prevTurningPoint = null;
                    combinedTurningPoint = null;
                }
                else if (prevTurningPoint == null)
                {
                    prevTurningPoint = turningPoint;
                }
                else if (turningPoint.getAssignedElement() == prevTurningPoint.getAssignedElement())
                {
                    // The combined node is created on the second match and takes the first turning
                    // point as its first child; TP(a), TP(a), TP(a) gives one node with three
                    // children and two removals, while TP(a), TP(b) gives none.
                    if (combinedTurningPoint == null)
                    {
                        combinedTurningPoint = new CombinedTurningPoint(fDocument.getI18n());
                        combinedTurningPoint.getChildren().add(prevTurningPoint);
                        combinedElementMap.put(prevTurningPoint, combinedTurningPoint);
                    }
                    // Removing through the iterator is the only change made to the tree while it
                    // is being iterated.
                    i.remove();
                    combinedTurningPoint.getChildren().add(element);
                }
                // a turning point assigned to a different element starts a new group
                else
                {
                    prevTurningPoint = turningPoint;
                    combinedTurningPoint = null;
                }
            }
            // require combinable turning points to be directly adjacent to one another
            else
            {
                prevTurningPoint = null;
                combinedTurningPoint = null;
            }
        }

        // sort children of each CombinedTurningPoint by plot index first, then by station index
        for (Map.Entry<ScriptElement, CombinedTurningPoint> entry : combinedElementMap.entrySet())
        {
            CombinedTurningPoint combinedElements = entry.getValue();
            Collections.sort(combinedElements.getChildren(), new Comparator<ScriptElement>()
            {
                public int compare(ScriptElement element1, ScriptElement element2)
                {
                    TurningPoint tp1 = (TurningPoint)element1;
                    TurningPoint tp2 = (TurningPoint)element2;
                    Plot plot1 = tp1.getPlot();
                    Plot plot2 = tp2.getPlot();
                    // Plots are compared first, so turning points of one plot stay together,
                    // ordered by station index.
                    if (plot1.getIndex() != plot2.getIndex())
                        return plot1.getIndex() - plot2.getIndex();
                    return tp1.getStationIndex() - tp2.getStationIndex();
                }
            });
            // The first turning point's slot receives the combined node, keeping the group at its
            // original position.
            elementTree.replaceElement(entry.getKey(), combinedElements);
        }
    }

    protected boolean invertTopLevelItemEmphasis()
    {
        return false;
    }

    public final ScriptElement getVisibleParent(ScriptElement element)
    {
        // Climbs ancestors until one is present in the tree; reaching the tree root, or running
        // out of ancestors, gives null, so top-level items report no visible parent.
        ScriptElement parent = element.getParent();
        while (parent != null && !fElementTree.hasElement(parent))
            parent = parent.getParent();
        if (parent != fElementTree.getRootElement())
            return parent;
        return null;
    }

    public final ScriptElement[] getRootElements()
    {
        // Top-level items are the children of the tree root; the root itself is not returned.
        return fElementTree.getChildren(fElementTree.getRootElement());
    }

    public final ScriptElement[] getRootElements(ScriptElement element)
    {
        // Same lookup as getChildren, including the element mapping.
        return getChildren(element);
    }

    public final boolean hasChildren(ScriptElement element)
    {
        // Elements are mapped through ElementManager.mapToStepIfNecessary before lookup, as in
        // getChildren, getParent and getContainerIndex; an element not in the tree reports no
        // children.
        ScriptElement target = ElementManager.mapToStepIfNecessary(element);
        return fElementTree.hasElement(target) && fElementTree.hasChildren(target);
    }

    public final ScriptElement[] getChildren(ScriptElement element)
    {
        element = ElementManager.mapToStepIfNecessary(element);
        if (fElementTree.hasElement(element))
            return fElementTree.getChildren(element);
        // An element absent from the tree yields an empty array, never null.
        return new ScriptElement[0];
    }

    public final ScriptElement getParent(ScriptElement element)
    {
        // Both a null input and an element missing from the tree give null.
        if (element == null)
            return null;
        element = ElementManager.mapToStepIfNecessary(element);
        if (!fElementTree.hasElement(element))
            return null;
        return fElementTree.getParent(element);
    }

    public final int getContainerIndex(ScriptElement element)
    {
        element = ElementManager.mapToStepIfNecessary(element);
        return fElementTree.getContainerIndex(element);
    }

    public final boolean isVisibleInTree(ScriptElement element)
    {
        // Unlike the other queries, no mapping happens here, so the element is checked exactly as
        // passed.
        return fElementTree.hasElement(element);
    }

    public final ScriptDocument getDocument()
    {
        return fDocument;
    }

    public final NodeElementTree getTree()
    {
        return fElementTree;
    }

    public Plot getPlot()
    {
        return fPlot;
    }
}
