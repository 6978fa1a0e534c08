/*
 * Sends each part covered by a removal range to one abstract handler, chosen by where the range
 * starts and ends relative to the part and its header, and then asks the subclass to clean up
 * emptied parents. The fields carry state from one part to the next: the preceding part that
 * surviving text is joined onto, and whether the range began inside a header. Nothing resets them,
 * so they hold for the handler's lifetime.
 */
package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.NonElementTextPart;

public abstract class OperationHandlerRemoveBase implements OperationHandler
{
    /**
     * Set once: the first handled part if it survives, otherwise the part before the operation's
     * first part.
     */
    protected ElementTextPart fPrecedingPart;
    protected ScriptElement fLastParent;
    protected boolean fRangeStartedInHeading; 

    public OperationHandlerRemoveBase()
    {
        super();
        
        fRangeStartedInHeading = false;
    }

    @Override
    public void handlePart(ElementTextPart part, int start, int end, boolean complete, TextRangeOperation operation)
    {
        boolean removed = false;
        // Stays null for non-element parts, so cleanup then only logs.
        ScriptElement currentParent = null;
        boolean merged = false;
        if (part instanceof NonElementTextPart)
        {
            if (complete)
            {
                handleNonElementPart(part, start, end, operation);
            }
            else
            {
                handlePartialNonElementPart(part, start, end, operation);
            }
        }
        else
        {
            currentParent = part.fElement.getParent();
            final int headerLength = part.getHeaderLength();
            
            // Start past 0 means the range begins in this part; beginning inside the header sets
            // the flag later checks depend on.
            if (start > 0) // range starts inside this part
            {
                if (start < headerLength)
                {
                    fRangeStartedInHeading = true;
                    handlePartialFirstPart(part, start, end, operation);
                }
                else
                {
                    handlePartialElement(part, start, end, operation);
                }
            }
            else if (end == part.getLength()) // whole part
            {
                removed = true;
                handleEntirePart(part, operation);
            }
            else if (start == 0 && end < headerLength) // range ends inside the header
            {
                if (fRangeStartedInHeading)
                {
                    handlePartialLastPart(part, start, end, operation);
                }
                else
                {
                    handlePartialElement(part, start, end, operation);
                }
            }
            else if (start == 0 && end >= headerLength) // range covers the whole header
            {
                removed = true;
                merged = true;
                handlePartialLastPart(part, start, end, operation);
            }
        }
        // cleanup, remove empty parents
        cleanupEmptyParents(currentParent, merged, operation);
        // E.g. when the operation's first part is index 4 and is removed entirely, part 3 becomes
        // the preceding part; at index 0 it stays null.
        if (fPrecedingPart == null)
        {
            if (removed == false)
            {
                fPrecedingPart = part;
            }
            else
            {
                if (operation.getFirstPartIndex() > 0)
                {
                    fPrecedingPart = operation.getGenerator().getPart(operation.getFirstPartIndex()-1);
                }
            }
        }
    }

    protected abstract void handlePartialNonElementPart(ElementTextPart part, int start, int end, TextRangeOperation operation);

    protected abstract void handleNonElementPart(ElementTextPart part, int start, int end, TextRangeOperation operation);

    protected abstract void handlePartialFirstPart(ElementTextPart part, int start, int end, TextRangeOperation operation);

    protected abstract void handlePartialElement(ElementTextPart part, int start, int end, TextRangeOperation operation);

    protected abstract void handleEntirePart(ElementTextPart part, TextRangeOperation operation);

    protected abstract void handlePartialLastPart(ElementTextPart part, int start, int end, TextRangeOperation operation);

    protected abstract void cleanupEmptyParents(ScriptElement scriptElement, boolean merged, TextRangeOperation operation);
    
    public final ElementTextPart getPrecedingPart()
    {
        return fPrecedingPart;
    }
}
