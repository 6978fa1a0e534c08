/*
 * Removes a text range from the script text view part by part: whole elements are deleted, partial
 * text is cut, and the rest of the last partly covered part is joined onto the preceding part.
 * With createFragment it also saves what was removed in a new Fragment. Cut text is copied into
 * the fragment's text properties, a trimmed clone is kept for a partial first part, and removed
 * elements are tracked in ElementRemovedInfo records. At most one FragmentRemovedText marker is
 * placed per text level (expose, treatment, script). The base class calls the handle methods and
 * then cleanupEmptyParents for each part, and operationFinished must run last to build and attach
 * the fragment.
 */
package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.edit.MergeElementsManager;
import com.obrivik.model.Fragment;
import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.changes.FragmentRemovedText;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.tree.NodeElementTree;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.ui.swt.mainpanels.text.generators.ElementTextPartState;
import com.obrivik.ui.swt.mainpanels.text.generators.FragmentUtils;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextLevelUtils;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class OperationHandlerRemove extends OperationHandlerRemoveBase
{
    static private final Logger sLogger = Logger.getLogger(OperationHandlerRemove.class);
    private final ScriptDocument fDocument;
    /**
     * Collects a description of each handled part; cleanupEmptyParents logs it and clears it.
     */
    private final StringBuilder fDebugString;
    
    /**
     * Children of elements removed outright, returned to callers as copies by
     * getCollectedOptionalChildren.
     */
    private final ScriptElementList fCollectedOptionalChildren;
    /**
     * Children of elements merged into a preceding element of the same class, returned to callers
     * as copies by getCollectedChildrenToKeep.
     */
    private final ScriptElementList fCollectedChildrenToKeep;
    private final TextChangeInfo fTextChangeInfo;
    /**
     * Set only when no fragment is built; text removals pass this value, so in fragment mode they
     * pass null while marker insertions still report to fTextChangeInfo.
     */
    private final TextChangeInfo fSimpleTextChangeInfo;
    /**
     * Null unless a fragment is built; kept in first-touch order, with ancestors registered before
     * the elements below them.
     */
    private final List<ElementRemovedInfo> fElementRemovedInfos;
    private final Fragment fRemovedFragment;
    /**
     * One slot per text level (0 expose, 1 treatment, 2 script); a filled slot means that level's
     * marker is already placed.
     */
    private final RemovedTextLocation[] fRemovedTextLocations;
    
    static private final HashSet<Integer> sPropertiesNotToMerge;
    
    /**
     * Property IDs skipped by every merge in this class: the default ignored set plus two further
     * IDs.
     */
    static
    {
        sPropertiesNotToMerge = MergeElementsManager.createDefaultIgnoredPropertyIDs();
        sPropertiesNotToMerge.add(1);
        sPropertiesNotToMerge.add(278);
    }
    
    public OperationHandlerRemove(ScriptDocument document, boolean createFragment, TextChangeInfo textChangeInfo)
    {
        super();
        
        fDocument = document;
        fDebugString = new StringBuilder();
        fCollectedOptionalChildren = new ScriptElementList();
        fCollectedChildrenToKeep = new ScriptElementList();
        fTextChangeInfo = textChangeInfo;
        
        // createFragment selects the mode: fragment mode fills the fragment, record list and
        // marker slots, while the other mode leaves them null and passes the change info to text
        // removals.
        if (createFragment)
        {
            fRemovedFragment = ScriptElementFactory.createFragment(null, document);
            fElementRemovedInfos = new ArrayList<ElementRemovedInfo>();
            fSimpleTextChangeInfo = null;
            fRemovedTextLocations = new RemovedTextLocation[3];
        }
        else
        {
            fRemovedFragment = null;
            fElementRemovedInfos = null;
            fSimpleTextChangeInfo = fTextChangeInfo;
            fRemovedTextLocations = null;
        }
    }

    @Override
    protected void handleNonElementPart(ElementTextPart part, int start, int end, TextRangeOperation operation)
    {
        // Copying must come before removal, because copyToFragment reads the very text that
        // removeTextRanges then deletes.
        fDebugString.append(part.getTextLength() + ") -> removing non element part");
        
        copyToFragment(part, start, end);
        removeTextRanges(part, start, end, operation);
        
        final Document partText = part.getText();
        // Captured after the removal so that the deferred check can tell whether the pre-text
        // changed again in the meantime.
        final int partLength = partText.getTextLength();
        
        switch (part.getTextPropertyID())
        {
            case PropertyIDs.PRE_TEXT_EXPOSE:
            case PropertyIDs.PRE_TEXT_TREATMENT:
            case PropertyIDs.PRE_TEXT_SCRIPT:
            {
                final TextGenerator generator = operation.getGenerator();
                // Runs later on the UI thread; the generator is told to stop inserting a pre-text
                // part only if the pre-text length is still what it was right after this removal.
                Display.getCurrent().asyncExec(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (partLength == partText.getTextLength())
                                {
                                    generator.setInsertPreTextPart(false, true);
                                }
                            }
                        });
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void handlePartialNonElementPart(ElementTextPart part, int start, int end, TextRangeOperation operation)
    {
        fDebugString.append(part.getTextLength() + ") -> removing partial non element part");
        copyToFragment(part, start, end);
        removeTextRanges(part, start, end, operation);
    }
    
    @Override
    protected void handlePartialFirstPart(ElementTextPart part, int start, int end, TextRangeOperation operation)
    {
        fDebugString.append(part.getTextLength() + ") -> handle partial first element");
        // A first part cut inside its header is cloned rather than copied, so the fragment gets an
        // element with its own properties, trimmed to the removed text.
        cloneToFragment(part, start, end);
        removeTextRanges(part, start, end, operation);
    }
    
    @Override
    protected void handlePartialElement(ElementTextPart part, int start, int end, TextRangeOperation operation)
    {
        fDebugString.append(part.getTextLength() + ") -> handle partial element");
        copyToFragment(part, start, end);
        removeTextRanges(part, start, end, operation);
    }
    
    @Override
    protected void handleEntirePart(ElementTextPart part, TextRangeOperation operation)
    {
        fDebugString.append(part.getTextLength() + ") -> removing element");

        // In fragment mode the marker goes at the end of the previous part's text, which is one
        // character before the range, so the range end shifts by one to keep covering the same
        // text.
        if (fRemovedFragment != null)
        {
            final int partIndex = operation.getGenerator().indexOfPart(part);
            final int previousPartIndex = partIndex - 1;
            if (previousPartIndex >= 0)
            {
                if (prepareIncision(operation.getGenerator().getPart(previousPartIndex)))
                {
                    // shift the end of the range forward, because we added a character before.
                    adjustTextRangeEnd(operation, 1);
                }
            }
        }
        // Children of an element removed outright go to the optional list and are marked removed
        // as well.
        removeElement(part.fElement, false);
    }

    @Override
    protected void handlePartialLastPart(ElementTextPart part, int start, int end, TextRangeOperation operation)
    {
        fDebugString.append(part.getTextLength() + ") -> handle partial last text");
        final int headerLength = part.getHeaderLength();
        int absoluteStart = start + part.getOffset();
        
        // The range began inside a preceding scene heading and ends inside this one's header: the
        // part of this heading split off at the range end is appended to the preceding heading,
        // and the range end grows by its length.
        if (end < headerLength 
                && part instanceof SceneHeadingTextPart 
                && fPrecedingPart instanceof SceneHeadingTextPart
                && fRangeStartedInHeading)
        {
            // remove from scene heading instead of description
            SceneHeadingTextPart currentPart = (SceneHeadingTextPart) fPrecedingPart;
            SceneHeadingTextPart partToRemoveFrom = (SceneHeadingTextPart) part;
            // Maps the range end into heading coordinates; e.g. header offset 105 and
            // absoluteStart 100 give partOffset 5, so end 12 becomes relativeEnd 7.
            int partOffset = partToRemoveFrom.getHeaderOffset() - absoluteStart;
            int relativeEnd = end - partOffset;
            DocumentPart removedPart = FragmentUtils.removePartEnd(partToRemoveFrom.getHeading(), relativeEnd);
            currentPart.getHeading().append(removedPart);
            adjustTextRangeEnd(operation, removedPart.getTextLength());
            end = relativeEnd + partOffset;
        }
        
        // Number of body characters covered past the header, never negative; e.g. header 10 and
        // end 25 give 15, end 6 gives 0.
        final int cut = Math.max(0, (end - headerLength));
        // The text left after the cut moves onto the preceding part; numInserted counts every
        // character added before the range end (moved text, an optional line break, an optional
        // marker) so the range end stays correct.
        if (fPrecedingPart != null)
        {
            fDebugString.append(", adding to preceding");
            DocumentPart removedPart = FragmentUtils.removePartEnd(part.getText(), cut);
            Document precedingText = fPrecedingPart.getText();
            int numInserted = removedPart.getTextLength();
            
            if (insertLineBreakBeforeJoiningText(removedPart, precedingText))
            {
                numInserted++;
            }
            if (prepareIncision(fPrecedingPart.fElement, fPrecedingPart.getTextPropertyID(), precedingText, precedingText.getTextLength()))
            {
                numInserted++;
            }
            
            precedingText.append(removedPart);
            adjustTextRangeEnd(operation, numInserted);
            // Merging runs only for identical classes; for two scenes that each have one step, it
            // also merges the steps.
            mergeProperties(part.fElement, fPrecedingPart.fElement, true);
            
            boolean same;
            try
            {
                // Children are kept only when both elements share a class; if the comparison
                // throws (e.g. on a null element), it counts as different.
                same = fPrecedingPart.fElement.getClass().equals(part.fElement.getClass());
            }
            catch (Exception e)
            {
                same = false;
            }
            removeElement(part.fElement, same);
        }
        else
        {
            fDebugString.append(", keeping remainging");
            // No preceding part: the covered body text is simply deleted; remove returns the end
            // position after removal, so the end shifts by that minus cut, e.g. by -15 for a cut
            // of 15 when it returns 0.
            adjustTextRangeEnd(operation, -cut + part.getText().remove(0, cut, fSimpleTextChangeInfo));
        }
    }
    
    @Override
    protected void cleanupEmptyParents(ScriptElement element, boolean mergeText, TextRangeOperation operation)
    {
        sLogger.debug(fDebugString.toString());
        fDebugString.delete(0, fDebugString.length());
        
        // A parallel ancestor chain starting at the preceding part's parent; each emptied level of
        // the removed part's chain is matched with the ancestor at the same depth.
        ScriptElement currentProperyParent = null;
        if (fPrecedingPart != null && !(fPrecedingPart.fElement instanceof ScriptDocument))
        {
            currentProperyParent = fPrecedingPart.fElement.getParent();
        }
        // Walks upward while elements are childless, stopping at the document root; each one gets
        // a marker at the end of its parallel ancestor's TEXT, optionally has its text and
        // properties moved there, and is then removed.
        while (element != null && !(element instanceof ScriptDocument) && element.getChildren().size() <= 0)
        {
            if (currentProperyParent != null)
            {
                prepareIncision(currentProperyParent, PropertyIDs.TEXT, true);
                if (mergeText)
                {
                    moveText(element, currentProperyParent);
                    mergeProperties(element, currentProperyParent, false);
                }
            }
            // next parent
            if (currentProperyParent != null)
            {
                currentProperyParent = currentProperyParent.getParent();
            }
            ScriptElement oldElement = element;
            element = element.getParent();
            removeElement(oldElement);
        }
    }
    
    private void removeElement(ScriptElement element, boolean keepChildren)
    {
        // Registers every ancestor below the root, outermost first, so the record list lists
        // parents before children; operationFinished relies on that order to nest Steps, Scenes
        // and Frames.
        if (fElementRemovedInfos != null)
        {
            List<ScriptElement> parents = new ArrayList<ScriptElement>();
            ScriptElement currentParent = element.getParent();
            while (currentParent != null && currentParent.getParent() != null)
            {
                parents.add(0, currentParent);
                currentParent = currentParent.getParent();
            }
            for (ScriptElement parent : parents)
            {
                getElementRemovedInfo(parent);
            }
        }
        
        removeElement(element);
        
        // Children are still read after the detach; they are sorted only when the removed element
        // has any.
        if (!element.hasChildren())
        {
            return;
        }
        
        ScriptElementList children = element.getChildren();
        if (keepChildren)
        {
            fCollectedChildrenToKeep.addAll(children);
        }
        else
        {
            fCollectedOptionalChildren.addAll(children);
            for (ScriptElement child : element.getChildren())
            {
                markElementRemoved(child, true);
                
                // step's and scene's children are parents
                if (child.hasChildren())
                {
                    for (ScriptElement grandchild : child.getChildren())
                    {
                        markElementRemoved(grandchild, true);
                    }
                }
            }
        }
    }

    private void removeElement(ScriptElement element)
    {
        // Marked before detaching so the record exists even if the element is later put back and
        // restored.
        markElementRemoved(element, true);
        sLogger.debug("removeElement(" + element + ")");
        element.removeFromContainer(this, null);
    }
    
    /**
     * Tracks one element touched by the removal and whether it is still considered removed;
     * equality is by element identity.
     */
    private static class ElementRemovedInfo
    {
        public final ScriptElement element;
        public boolean removed;
        
        ElementRemovedInfo(ScriptElement element)
        {
            this.element = element;
            this.removed = false;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            
            ElementRemovedInfo info = (ElementRemovedInfo) obj;
            
            return this.element == info.element;
        }
        
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Removed{");
            builder.append(element);
            builder.append(", ");
            builder.append(removed);
            builder.append("}");
            return builder.toString();
        }
    }
    
    /**
     * Linear identity search that appends a new record when none is found, which fixes the
     * first-touch order; returns null outside fragment mode.
     */
    private ElementRemovedInfo getElementRemovedInfo(ScriptElement element)
    {
        if (fElementRemovedInfos == null)
        {
            return null;
        }
        int count = fElementRemovedInfos.size();
        for (int i = 0; i < count; i++)
        {
            ElementRemovedInfo info = fElementRemovedInfos.get(i);
            if (info.element == element)
            {
                return info;
            }
        }
        ElementRemovedInfo info = new ElementRemovedInfo(element);
        fElementRemovedInfos.add(info);
        return info;
    }
    
    /**
     * Does nothing outside fragment mode.
     */
    private void markElementRemoved(ScriptElement element, boolean removed)
    {
        if (fElementRemovedInfos == null)
        {
            return;
        }
        getElementRemovedInfo(element).removed = removed;
    }
    
    private void removeTextRanges(ElementTextPart part, int start, int end, TextRangeOperation operation)
    {
        // A compound part can span several documents; each segment is removed separately, with its
        // own marker check at the cut position.
        ElementTextPart.TextPartInfo[] textPartInfos = part.getTextPartsForCompoundRange(start + part.getOffset(), end);
        for (ElementTextPart.TextPartInfo textPartInfo : textPartInfos)
        {
            int endAfterRemove = textPartInfo.document.remove(textPartInfo.offset, textPartInfo.length, fSimpleTextChangeInfo);
            int totalRemoved = endAfterRemove - textPartInfo.offset;
            if (prepareIncision(part.fElement, textPartInfo.propertyID, textPartInfo.document, textPartInfo.offset))
            {
                totalRemoved++;
            }
            // Shift is (what remains of the range plus any marker) minus the segment length; e.g.
            // length 8 fully removed plus a marker gives -7.
            adjustTextRangeEnd(operation, -textPartInfo.length + totalRemoved);
        }
    }
    
    private void adjustTextRangeEnd(TextRangeOperation operation, int delta)
    {
        operation.setEndOffset(operation.getEndOffset() + delta, false);
    }
    
    /**
     * Adds a newline only when the preceding text is non-empty, does not already end with one, and
     * the joined text does not start with one; e.g. "abc" and "def" become "abc\ndef". Returns
     * true so callers count the extra character.
     */
    private boolean insertLineBreakBeforeJoiningText(DocumentPart removedPart, Document precedingText)
    {
        if (precedingText.getTextLength() > 0 && !precedingText.endsWith("\n") && !removedPart.startsWith("\n"))
        {
            precedingText.append("\n");
            return true;
        }
        return false;
    }
    
    /**
     * Appends the source TEXT to the destination TEXT and empties the source; returns the number
     * of characters added, which includes any separating line break. Returns 0 for null or
     * identical elements, a missing TEXT property or empty source text.
     */
    private int moveText(ScriptElement sourceParent, ScriptElement destinationParent)
    {
        if (sourceParent == null || destinationParent == null || sourceParent == destinationParent)
        {
            return 0;
        }
        TextProperty sourceProp = (TextProperty) sourceParent.findProperty(PropertyIDs.TEXT);
        TextProperty destinationProp = (TextProperty) destinationParent.findProperty(PropertyIDs.TEXT);
        if (sourceProp == null || destinationProp == null)
        {
            return 0;
        }
        
        Document sourceDoc = sourceProp.getValue();
        Document destinationDoc = destinationProp.getValue();
        
        final int sourceLength = sourceDoc.getTextLength();
        if (sourceLength == 0) return 0;
        
        int added = sourceDoc.getTextLength();
        if (insertLineBreakBeforeJoiningText(sourceDoc, destinationDoc))
        {
            added++;
        }
        destinationDoc.append(sourceDoc);
        sourceDoc.remove(0, sourceLength);
        return added;
    }

    private void mergeProperties(ScriptElement sourceElement, ScriptElement destinationElement, boolean mergeChildren)
    {
        // Properties are merged only between identical classes; otherwise the call only logs a
        // warning.
        if (!sourceElement.getClass().equals(destinationElement.getClass()))
        {
            sLogger.warn("Cannot merge properties from " + sourceElement + " to " + destinationElement);
            return;
        }
        MergeElementsManager.merge(this, sourceElement, destinationElement, sPropertiesNotToMerge, false);
        // Scenes that each hold exactly one step also merge that step: a marker goes at the end of
        // the destination step text, then the text and properties are moved.
        if (mergeChildren
                && sourceElement instanceof Scene && destinationElement instanceof Scene
                && sourceElement.hasOneChild() && destinationElement.hasOneChild())
        {
            ScriptElement sourceStep = sourceElement.getChildren().get(0);
            ScriptElement destinationStep = destinationElement.getChildren().get(0);
            prepareIncision(destinationStep, PropertyIDs.TEXT, true);
            moveText(sourceStep, destinationStep);
            MergeElementsManager.merge(this, sourceStep, destinationStep, sPropertiesNotToMerge, true);
        }
    }
    
    /**
     * Places the marker at the end of the line's current text.
     */
    private boolean prepareIncision(ElementTextPart currentLine)
    {
        return prepareIncision(currentLine.fElement, currentLine.getTextPropertyID(), currentLine.getText(), currentLine.getText().getTextLength());
    }
    
    /**
     * Returns false when the element lacks the property; otherwise inserts at the end of the text
     * or at its start.
     */
    private boolean prepareIncision(ScriptElement element, int propertyID, boolean usePropertyEnd)
    {
        TextProperty prop = (TextProperty) element.findProperty(propertyID);
        if (prop == null)
        {
            return false;
        }
        final Document propDoc = prop.getValue();
        return prepareIncision(element, propertyID, propDoc, usePropertyEnd ? propDoc.getTextLength() : 0);
    }
    
    /**
     * Core marker insertion. It returns false outside fragment mode, for an element that is at no
     * known level, or when the level's slot is already filled, so each level gets at most one
     * marker. True means exactly one character was inserted at insertPos, which callers add to
     * their range shifts.
     */
    private boolean prepareIncision(ScriptElement element, int propertyID, Document document, int insertPos)
    {
        if (fRemovedTextLocations == null)
        {
            return false;
        }
        int locationIndex;
        if (TextLevelUtils.isExpose(element, propertyID))
        {
            locationIndex = 0;
        }
        else if (TextLevelUtils.isTreatment(element, propertyID))
        {
            locationIndex = 1;
        }
        else if (TextLevelUtils.isScript(element, propertyID))
        {
            locationIndex = 2;
        }
        else
        {
            return false;
        }
        
        if (fRemovedTextLocations[locationIndex] != null)
        {
            // already inserted
            return false;
        }
        
        // The marker refers to the fragment by ID, and the inserted character is reported to the
        // change info.
        FragmentRemovedText removedText = new FragmentRemovedText(fDocument, fRemovedFragment.getID());
        fRemovedTextLocations[locationIndex] = new RemovedTextLocation(document, insertPos, removedText);
        document.insert(insertPos, removedText);
        document.setTextChanges(insertPos, 1, fTextChangeInfo);
        return true;
    }

    /**
     * Records where a level's marker was placed; operationFinished only checks whether a slot is
     * filled.
     */
    static class RemovedTextLocation
    {
        public final FragmentRemovedText removedText;
        public final Document document;
        public final int offset;
        
        public RemovedTextLocation(Document document, int offset, FragmentRemovedText removedText)
        {
            this.removedText = removedText;
            this.document = document;
            this.offset = offset;
        }
    }
    
    public final List<ScriptElement> getCollectedOptionalChildren()
    {
        // A copy, so callers cannot alter the collected list.
        return new ArrayList<ScriptElement>(fCollectedOptionalChildren);
    }
    
    public final List<ScriptElement> getCollectedChildrenToKeep()
    {
        return new ArrayList<ScriptElement>(fCollectedChildrenToKeep);
    }
    
    public final void dumpRemovedElements()
    {
        sLogger.debug(fElementRemovedInfos);
    }
    
    /**
     * Clears the removed flag for an element that was put back, so operationFinished does not move
     * it into the fragment.
     */
    public final void elementRestored(ScriptElement element)
    {
        markElementRemoved(element, false);
    }
    
    /**
     * Runs after all parts are handled, and only in fragment mode. It nests detached elements,
     * adds any missing markers, then moves the fragment to the end of the document's fragment list
     * and expands it.
     */
    public final void operationFinished(TextGenerator generator, ElementTextPartState[] beforePartStates, ElementTextPartState[] afterPartStates)
    {
        if (fElementRemovedInfos == null)
        {
            return;
        }
        
        Step currentStep = null;
        Scene currentScene = null;
        boolean[] inserted = new boolean[3];
        
        for (ElementRemovedInfo info : fElementRemovedInfos)
        {
            final ScriptElement element = info.element;
            // Skips elements that are not marked removed or still have a parent, i.e. those that
            // were re-inserted.
            if (!info.removed || element.getParent() != null)
            {
                continue;
            }
            // an element without parent has been removed from its parent and not been re-inserted
            if (element instanceof Step)
            {
                // Records arrive parent-first. Steps go to the fragment's top level and reset the
                // current scene, Scenes go under the latest Step, and Frames go under the latest
                // Scene; when no such parent exists, the element goes to the top level.
                fRemovedFragment.getChildren().add(element);
                currentStep = (Step) element;
                currentScene = null;
                inserted[0] = true;
            }
            else if (element instanceof Scene)
            {
                if (currentStep != null)
                {
                    currentStep.getChildren().add(element);
                }
                else
                {
                    fRemovedFragment.getChildren().add(element);
                }
                currentScene = (Scene) element;
                inserted[1] = true;
            }
            else if (element instanceof Frame)
            {
                if (currentScene != null)
                {
                    currentScene.getChildren().add(element);
                }
                else
                {
                    fRemovedFragment.getChildren().add(element);
                }
                inserted[2] = true;
            }
        }
        
        // Levels that got no marker during the removal get one now, found by comparing their part
        // lists before and after; both state arrays are indexed by level here.
        for (int i = 0; i < 3; i++)
        {
            RemovedTextLocation location = fRemovedTextLocations[i];
            if (location == null)
            {
                insertDeeperIncision(beforePartStates[i].textParts, afterPartStates[i].textParts);
            }
        }
        
        fRemovedFragment.moveIntoContainer(this, fDocument.getFragments(), fDocument.getFragments().size(), null);
        FragmentUtils.expandFragment(generator, fRemovedFragment, fTextChangeInfo, generator.getDocumentFactory(), generator.getScriptDocument(), afterPartStates);
        
        if (sLogger.isTraceEnabled())
        {
            NodeElementTree tree = new NodeElementTree(fRemovedFragment);
            
            for (ScriptElement child : fRemovedFragment.getChildren())
            {
                addElements(tree, fRemovedFragment, child);
            }
            sLogger.trace(tree);
        }
    }
    
    /**
     * Places the marker after the longest common leading run of parts, or at the start of the
     * first remaining part when there is none; e.g. before [A,B,C], after [A,C] gives sameIndex 0,
     * so the end of A.
     */
    private void insertDeeperIncision(List<ElementTextPart> beforeParts, List<ElementTextPart> afterParts)
    {
        if (afterParts.isEmpty())
        {
            // no parts left after the removal, do not insert incision.
            return;
        }
        
        if (afterParts.equals(beforeParts))
        {
            // lists are equal, nothing has been deleted
            return;
        }
        
        final int afterSize = afterParts.size();
        final int beforeSize = beforeParts.size();
        int sameIndex = -1;
        
        while (sameIndex < beforeSize - 1
                && sameIndex < afterSize - 1
                && beforeParts.get(sameIndex + 1).equals(afterParts.get(sameIndex + 1)))
        {
            sameIndex++;
        }
        
        if (sameIndex == -1)
        {
            // no common leading part, insert at the start of the first remaining part.
            ElementTextPart part = afterParts.get(0);
            prepareIncision(part.fElement, part.getTextPropertyID(), false);
        }
        else
        {
            ElementTextPart part = afterParts.get(sameIndex);
            prepareIncision(part.fElement, part.getTextPropertyID(), true);
        }
    }
    
    /**
     * Depth-first copy of the element hierarchy into the trace tree.
     */
    private void addElements(NodeElementTree tree, ScriptElement parent, ScriptElement element)
    {
        tree.addChildElement(parent, element);
        if (!element.hasChildren())
        {
            return;
        }
        ScriptElementList children = element.getChildren();
        for (ScriptElement child : children)
        {
            addElements(tree, element, child);
        }
    }

    private void copyToFragment(ElementTextPart part, int start, int end)
    {
        if (fRemovedFragment == null)
        {
            return;
        }
        
        final TextProperty prop;
        // Title page and pre-text parts go into the fragment's property with the same ID; other
        // parts go, by text level, into the partial-beginning property for steps, scenes or
        // frames, and a part at no level is not copied.
        switch (part.getTextPropertyID())
        {
            case PropertyIDs.TITLE_PAGE_EXPOSE:
            case PropertyIDs.TITLE_PAGE_TREATMENT:
            case PropertyIDs.TITLE_PAGE_SCRIPT:
            case PropertyIDs.PRE_TEXT_EXPOSE:
            case PropertyIDs.PRE_TEXT_TREATMENT:
            case PropertyIDs.PRE_TEXT_SCRIPT:
                prop = (TextProperty) fRemovedFragment.findProperty(part.getTextPropertyID());
                break;
            default:
                if (TextLevelUtils.isExpose(part))
                {
                    prop = (TextProperty) fRemovedFragment.findProperty(PropertyIDs.PARTIAL_TEXT_BEGINNING_STEP);
                }
                else if (TextLevelUtils.isTreatment(part))
                {
                    prop = (TextProperty) fRemovedFragment.findProperty(PropertyIDs.PARTIAL_TEXT_BEGINNING_SCENE);
                }
                else if (TextLevelUtils.isScript(part))
                {
                    prop = (TextProperty) fRemovedFragment.findProperty(PropertyIDs.PARTIAL_TEXT_BEGINNING_FRAME);
                }
                else 
                {
                    return;
                }
        }
        final Document fragmentTextDocument = prop.getValue();
        
        // Segments are appended in order, so text from several documents ends up joined in one
        // property.
        ElementTextPart.TextPartInfo[] textPartInfos = part.getTextPartsForCompoundRange(start + part.getOffset(), end);
        for (ElementTextPart.TextPartInfo textPartInfo : textPartInfos)
        {
            DocumentPart documentPart = textPartInfo.document.getPart(textPartInfo.offset, textPartInfo.length);
            fragmentTextDocument.append(documentPart);
        }
    }
    
    private void cloneToFragment(ElementTextPart part, int start, int end)
    {
        if (fRemovedFragment == null)
        {
            return;
        }
        
        // The clone is trimmed to the covered text: first the tail from absoluteStart + end to the
        // text end is removed, then the front up to absoluteStart.
        ScriptElement clone = part.fElement.clone();
        int absoluteStart = start + part.getOffset();
        int absoluteEnd = absoluteStart + end;
        
        // Removing the tail first leaves the offsets of the front segments unchanged.
        ElementTextPart.TextPartInfo[] textPartsToRemoveEnd = part.getTextPartsForCompoundRange(absoluteEnd, part.getTextEnd() - absoluteEnd);
        for (ElementTextPart.TextPartInfo currentPartInfo : textPartsToRemoveEnd)
        {
            try
            {
                // A segment whose property is missing or cannot be trimmed is logged and skipped,
                // so the clone may keep that text.
                final Document clonedDoc = ((TextProperty)clone.findProperty(currentPartInfo.propertyID)).getValue();
                clonedDoc.remove(currentPartInfo.offset, currentPartInfo.length);
            }
            catch (Exception e)
            {
                sLogger.error("Failed to remove trailing part from cloned element (property id: " + PropertyIDs.getName(currentPartInfo.propertyID) + ")", e);
            }
        }
        ElementTextPart.TextPartInfo[] textPartsToRemoveFront = part.getTextPartsForCompoundRange(part.getOffset(), absoluteStart - part.getOffset());
        for (ElementTextPart.TextPartInfo currentPartInfo : textPartsToRemoveFront)
        {
            try
            {
                final Document clonedDoc = ((TextProperty)clone.findProperty(currentPartInfo.propertyID)).getValue();
                clonedDoc.remove(currentPartInfo.offset, currentPartInfo.length);
            }
            catch (Exception e)
            {
                sLogger.error("Failed to remove leading part from cloned element (property id: " + PropertyIDs.getName(currentPartInfo.propertyID) + ")", e);
            }
        }
        fRemovedFragment.getChildren().add(clone);
    }
}
