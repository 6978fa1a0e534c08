package com.obrivik.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Static methods to read inputstreams into strings.
 */
public class StringResource
{

    /**
     * Reads the contents of a given input stream into a string with
     * a standard buffer size of 4096 bytes.
     *
     * @param streamName The name of the stream to access the resource (can be null).
     * @param context A class from which the call context is derived from (the classloader
     * which is needed to not get a null stream as result is taken from this class).
     * @param baseName The base name of the stream (can be null).
     * @return The contents of the input stream, read into a string.
     */
    public static StringBuilder readStringFromStream(final String streamName, final Class<?> context, final String baseName)
    {
        final int defaultBufferSize = 4096;
        return readStringFromStream(streamName, context, baseName, new byte[defaultBufferSize]);
    }

    /**
     * Reads contents of input stream into a string.
     *
     * @param streamName The name of the stream to access the resource (can be null).
     * @param context A class from which the call context is derived from (the classloader
     * which is needed to not get a null stream as result is taken from this class).
     * @param baseName The base name of the stream (can be null).
     * @param buffer The buffer the stream is read into.
     * @return The contents of the input stream, read into a string.
     */
    public static StringBuilder readStringFromStream(final String streamName, final Class<?> context,
            final String baseName, final byte[] buffer)
    {
        // A fresh builder is created on each call, so the result is never shared with another
        // caller.
        return readStringFromStream(new StringBuilder(1024), streamName, context, baseName, buffer);
    }

    /**
     * Reads contents of input stream into a string.
     *
     * @param destination Cleared first, then receives the read text and is also returned.
     * @param streamName The name of the stream to access the resource (can be null).
     * @param context A class from which the call context is derived from (the classloader
     * which is needed to not get a null stream as result is taken from this class).
     * @param baseName The base name of the stream (can be null).
     * @param buffer The buffer the stream is read into.
     * @return The contents of the input stream, read into a string.
     */
    public static StringBuilder readStringFromStream(final StringBuilder destination, final String streamName, 
            final Class<?> context, final String baseName, final byte[] buffer)
    {
        StringBuilder res = destination;
        // Clearing first lets callers reuse one builder across calls without earlier text ending
        // up in the new result.
        res.delete(0, res.length());

        String streamTmpName = streamName;
        // A non-empty base name becomes a folder prefix, e.g. "res" and "a.txt" give "res/a.txt".
        // A name without a leading slash resolves relative to the package of context.
        if (((baseName != null) && (baseName.length() > 0)))
        {
            streamTmpName = baseName + "/" + streamTmpName;
        }

        // Resolution goes through context, so the resource must be visible to that class's loader.
        InputStream stream = context.getResourceAsStream(streamTmpName);
        if (stream != null)
        {
            try
            {
                // The bytes are collected up to the end of the stream and decoded at once, so a
                // character split between two reads stays whole.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int readCount;
                while ((readCount = stream.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, readCount);
                }
                res.append(org.apache.commons.codec.binary.StringUtils.newStringUtf8(bytes.toByteArray()));
            }
            catch (IOException ioe)
            {
                // Read errors are only logged; text appended before the error is still returned.
                Logger.getLogger(context).error("Error reading string from stream", ioe);
            }
            finally
            {
                try
                {
                    // Close failures are ignored so they cannot replace the result or hide a read
                    // error.
                    stream.close();
                }
                catch (IOException ex)
                {
                    /* do nothing */
                }
            }
        }
        else
        {
            // A missing resource is logged and yields the cleared, empty destination.
            Logger.getLogger(context).error("Stream not available: " + streamName);
        }

        return res;
    } 
}
