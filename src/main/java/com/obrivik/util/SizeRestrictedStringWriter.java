package com.obrivik.util;

import java.io.StringWriter;

/**
 * A {@link StringWriter} that restricts the maximum size of its internal
 * {@link StringBuffer}.
 * If it gets exceeded, the {@link StringWriter} deletes the oldest
 * content (from the beginning of its internal {@link StringBuffer})
 * until the maximum size is accomplished.
 */
public class SizeRestrictedStringWriter extends StringWriter
{
    /**
     * The maximum size of the internal {@link StringBuffer}.
     * If it gets exceeded, the oldest content is going to be deleted.
     */
    private final int fMaxSize;

    /**
     * @param maxSize
     *          The maximum size for the writer's internal {@link StringBuffer}.
     *          If it gets exceeded, the oldest content is going to be deleted.
     */
    public SizeRestrictedStringWriter(int maxSize)
    {
        // No check is made on maxSize; with 0, every write leaves the buffer empty.
        fMaxSize = maxSize;
    }

    /**
     * Each write overload appends through the superclass and then trims. An overload that skipped
     * restrictSize would let the buffer grow past the limit.
     */
    @Override
    public void write(int c)
    {
        super.write(c);
        // Trimming runs after the append, so a single write longer than the limit keeps only its
        // last fMaxSize characters.
        restrictSize();
    }

    @Override
    public void write(char[] cbuf, int off, int len)
    {
        super.write(cbuf, off, len);
        restrictSize();
    }

    @Override
    public void write(String str)
    {
        super.write(str);
        restrictSize();
    }

    @Override
    public void write(String str, int off, int len)
    {
        super.write(str, off, len);
        restrictSize();
    }

    /**
     * Restricts the size of the internal {@link StringBuffer} to the maximum size by
     * removing characters from the beginning, if necessary.
     * The maximum size is defined with the {@link #fMaxSize} constant.
     */
    private void restrictSize()
    {
        StringBuffer buf = getBuffer();
        if (buf.length() > fMaxSize)
        {
            // Example: with a limit of 5 and the buffer holding "abcdxyz" (7 characters), 2 are
            // deleted, leaving "cdxyz".
            int numDel = buf.length() - fMaxSize;
            buf.delete(0, numDel);
        }
    }
}
