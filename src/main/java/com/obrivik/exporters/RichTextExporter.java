/*
 * Exports a document part as RTF through an ITextDocument. No setup happens in either
 * initializeDocument, which both return null; all work is in transferDocument, which initialises
 * the document from page model and title page, then writes into the provider's stream.
 */
package com.obrivik.exporters;

import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.text.document.itext.ITextDocument;
import com.obrivik.text.document.itext.rtf.RTFWriter;
import com.obrivik.text.pagemodel.PageModel;

import org.apache.log4j.Logger;

public abstract class RichTextExporter extends AbstractTextExporter {

	@Override
	protected String initializeDocument(DocumentAndPageModel documentAndPageModel, String documentName, OutputStreamProvider outputStreamProvider) {
		return null;
	}

	@Override
	protected String initializeDocument(PageModel pageModel, String documentName, OutputStreamProvider outputStreamProvider) {
		return null;
	}

	/**
	 * Uses writeDocumentPartAsRtfToStream() to write the document part to the provided stream.
	 */
	@Override
	protected String transferDocument(DocumentAndPageModel documentAndPageModel, OutputStreamProvider outputStreamProvider, ObriVikDocument document) {

		String errorMessage = null;
		try {
			fDocument = new ITextDocument();
			fDocument.initDocument(documentAndPageModel.pageModel, documentAndPageModel.titlePage, outputStreamProvider.getStream());
			// The stream is fetched a second time; initDocument and the writer both need the same
			// stream.
			errorMessage = fDocument.writeDocumentPartAsRtfToStream(documentAndPageModel.document, outputStreamProvider.getStream());
		} catch (Exception e) {
			// The localized prefix is joined directly to the exception text, and the error is
			// logged under RTFWriter's logger.
			errorMessage = getI18n().format(Messages.RTF_EXPORTER_ERROR) + e.getLocalizedMessage();
			Logger.getLogger(RTFWriter.class).error(e);
		}
		return errorMessage;
	}

	private ITextDocument fDocument;
}
