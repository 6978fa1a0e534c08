/*
 * Hands out one caller-supplied in-memory stream on every call, so an export can be captured as
 * bytes and read back by the caller afterwards.
 */
package com.obrivik.exporters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayOutputStreamProvider implements OutputStreamProvider {
    private final ByteArrayOutputStream fStream;

    public ByteArrayOutputStreamProvider(ByteArrayOutputStream stream) {
        fStream = stream;
    }

    @Override
    public OutputStream getStream() throws IOException {
        return fStream;
    }
}
