/*
 * Supplies an input stream on demand; opening it may throw IOException.
 */
package com.obrivik.importers.utils;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {
	public InputStream getStream() throws IOException;
}
