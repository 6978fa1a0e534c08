/*
 * Lets callers run a PDFBox-based parser the same way: extract a document's text, then read the
 * resulting parts page by page.
 */
package com.obrivik.importers.pdf;

import com.obrivik.importers.smartimport.ImportedTextPart;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Common interface for custom PDFBox parsers.
 * 
 */
public interface PDFBoxParser {
	
	void writeText(PDDocument pDoc, Writer outputWriter) throws IOException;
	
	/**
	 * Call after writeText; each inner list holds one page's parts.
	 */
	List<List<ImportedTextPart>> getPages();

}
