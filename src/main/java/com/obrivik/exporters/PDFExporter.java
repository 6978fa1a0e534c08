/*
 * PDF export: a PDFLayouter is opened on the provider's stream for the page model, and a
 * ready-made text layout is then handed to it. initializeDocument must run before
 * transferDocumentLayout, since the latter uses the layouter stored by the former. Both return
 * null on success or an exception's localized message, logging the exception at debug level.
 */
package com.obrivik.exporters;

import com.obrivik.exporters.pdf.PDFLayouter;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.text.pagemodel.PageModel;

import org.apache.log4j.Logger;

public class PDFExporter extends AbstractTextExporter {
	
	private final static Logger sLogger = Logger.getLogger(PDFExporter.class);
	
	public static final String sFileExtension = ".pdf";
	
	public static ExporterInfo getExporterInfo() {
		ExporterInfo exporterInfo = createTextExporterInfo(PDFExporter.class, Messages.PDF_EXPORTER_TYPE_NAME, 
				sFileExtension, com.obrivik.ui.swt.Messages.MAIN_WINDOW_SAVE_PDF_DOCUMENT, null);
		// These three annotation levels are added to whatever levels the shared text exporter info
		// already lists.
		exporterInfo.addSupportedLevel(ExportLevel.ANNOTATIONS_AND_EXPOSE);
		exporterInfo.addSupportedLevel(ExportLevel.ANNOTATIONS_AND_TREATMENT);
		exporterInfo.addSupportedLevel(ExportLevel.ANNOTATIONS_AND_SCRIPT);
		return exporterInfo;
	}
	
	@Override
	public String getName() {
		return getI18n().format(Messages.PDF_EXPORTER_TYPE_NAME);
	}
	
	@Override
	protected String initializeDocument(DocumentAndPageModel documentAndPageModel, String documentName, OutputStreamProvider outputStreamProvider) {
		return initializeDocument(documentAndPageModel.pageModel, documentName, outputStreamProvider);
	}

	@Override
	protected String initializeDocument(PageModel pageModel, String documentName, OutputStreamProvider outputStreamProvider) {
		try {
			fPdfLayouter = new PDFLayouter(pageModel, documentName, outputStreamProvider.getStream());
		} catch (Exception e) {
			sLogger.debug("", e);
			return e.getLocalizedMessage();
		}

		return null;
	}
	
	@Override
	protected boolean supportsTextDocumentLayout() {
		return true;
	}
	
	@Override
	protected String transferDocumentLayout(TextDocumentLayouter textDocumentLayouter) {

		String errorMessage = null;
		try {
			// If initializeDocument failed or was skipped, fPdfLayouter is null, and the resulting
			// exception is returned as a message.
			fPdfLayouter.transferDocumentLayout(textDocumentLayouter);
		} catch (Exception e) {
			sLogger.debug("", e);
			errorMessage = e.getLocalizedMessage();
		}
		return errorMessage;
	}
	
	private PDFLayouter fPdfLayouter;
}
