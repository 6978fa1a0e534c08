/*
 * Holds a start and end offset into a generator's text and caches, through the generator's
 * findPart, the index of the part each offset falls in. Offsets can be changed without refreshing
 * those indices, so the cached indices can lag behind the offsets until recomputed.
 */
package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;

public class TextRange
{
    protected final TextGenerator fGenerator;


    protected int fStartOffset;

    protected int fEndOffset;

    protected int fFirstPartIndex;

    protected int fLastPartIndex;


    public TextRange(TextGenerator generator, int startOffset, int endOffset)
    {
        fGenerator = generator;

        // The constructor always looks up both part indices, so a new range starts with indices
        // matching its offsets.
        setRange(startOffset, endOffset, true);
    }

    public final TextGenerator getGenerator()
    {
        return fGenerator;
    }

    /**
     * Start is set before end, and neither offset is checked against the other.
     */
    public final void setRange(int startOffset, int endOffset, boolean updatePartIndices)
    {
        setStartOffset(startOffset, updatePartIndices);
        setEndOffset(endOffset, updatePartIndices);
    }

    public final void setStartOffset(int startOffset, boolean updatePartIndex)
    {
        fStartOffset = startOffset;

        // When false, fFirstPartIndex keeps its previous value, which may no longer match
        // fStartOffset.
        if (updatePartIndex)
            fFirstPartIndex = fGenerator.findPart(fStartOffset);
    }

    public final int getStartOffset()
    {
        return fStartOffset;
    }

    public final void setEndOffset(int endOffset, boolean updatePartIndex)
    {
        fEndOffset = endOffset;

        if (updatePartIndex)
            fLastPartIndex = fGenerator.findPart(fEndOffset);
    }

    public final int getEndOffset()
    {
        return fEndOffset;
    }

    public final int getFirstPartIndex()
    {
        return fFirstPartIndex;
    }

    public final int getLastPartIndex()
    {
        return fLastPartIndex;
    }

    /**
     * Only the cached part indices are checked; a negative index counts as invalid, and the
     * offsets themselves are not examined.
     */
    public final boolean isValid()
    {
        return (fFirstPartIndex >= 0) && (fLastPartIndex >= 0);
    }
}
