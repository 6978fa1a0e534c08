/*
 * Reads a document from a stream supplied by an InputStreamProvider. Subclasses parse an already
 * opened stream and report a default content type. The public importDocument() gets the stream,
 * hands it to the subclass and closes it afterwards.
 */
package com.obrivik.importers;

import com.obrivik.i18n.I18n;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.ContentType;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.impl.DefaultDocumentFactory;

import java.io.IOException;
import java.io.InputStream;

public abstract class Importer {
	protected InputStreamProvider fStreamProvider;
	protected final I18n fI18n;
	protected final DocumentFactory fDocumentFactory;

	public Importer(InputStreamProvider streamProvider, I18n i18n) {
		fStreamProvider = streamProvider;
		fI18n = i18n;
		fDocumentFactory = new DefaultDocumentFactory(i18n);
	}

	protected abstract ObriVikDocument importDocument(InputStream stream) throws IOException;

	public abstract ContentType getDefaultContentType();

	public final ObriVikDocument importDocument() throws IOException {
		InputStream stream = null;
		try {
			stream = fStreamProvider.getStream();
			return importDocument(stream);
		} finally {
			// The null check covers getStream() throwing before the assignment, so finally never
			// dereferences a stream that was never opened.
			if (stream != null) {
				stream.close();
			}
		}
	}


}
