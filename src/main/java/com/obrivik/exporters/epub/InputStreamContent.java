package com.obrivik.exporters.epub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * The input stream content implementation.
 *
 */
public class InputStreamContent extends Content implements Closeable {

    /** The input stream bound to this instance. */
    private InputStream fInputStream;

    /**
     * Creates an instance.
     *
     * @param inputStream the bound input stream
     * @param contentType non-<code>null</code>
     */
    public InputStreamContent(InputStream inputStream, String contentType) {
        super(contentType);
        fInputStream = inputStream;
    }

    /**
     * @return the bound input stream
     */
    public InputStream getInputStream() {
        return fInputStream;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        // Reads the stream to its end, so a second call writes only what is left, normally
        // nothing.
        IOUtils.copy(fInputStream, outputStream);
    }

    @Override
    public void close() throws IOException {
        // Failures while closing are ignored.
        IOUtils.closeQuietly(fInputStream);
    }

}
