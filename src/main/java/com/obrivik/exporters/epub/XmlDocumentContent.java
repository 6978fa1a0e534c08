/*
 * Writes a DOM document into an archive entry through an identity Transformer. It forces UTF-8 and
 * copies the doctype's public and system identifiers onto the output properties before the
 * transform runs.
 */
package com.obrivik.exporters.epub;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * A DOM document written as UTF-8 XML, keeping its document type declaration.
 */
public class XmlDocumentContent extends Content {

	private Document fDocument;

	public XmlDocumentContent(Document document, String type) {
		super(type);
		fDocument = document;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException {
		try {
			// A new factory and transformer are made on each call, so no output settings carry
			// over from an earlier write.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DocumentType docType = fDocument.getDoctype();
			if (docType != null) {
				// The identity transform drops the declaration unless it is named here.
				if (docType.getPublicId() != null)
					transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
				// Each identifier is copied only when it is present, so a doctype that has only a
				// system ID is written without a public one.
				if (docType.getSystemId() != null)
					transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
			}
			transformer.transform(new DOMSource(fDocument), new StreamResult(outputStream));
		} catch (TransformerException e) {
			// Transformer failures are wrapped in IOException so that this override keeps the
			// throws clause of Content.write.
			throw new IOException(e);
		}
	}
}
