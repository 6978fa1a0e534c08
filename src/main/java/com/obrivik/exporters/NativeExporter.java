/*
 * Writes a document's element tree as UTF-8 XML to the provider's stream, through a
 * DocumentXmlWriter, and returns that writer's closing error text. When the provider is a
 * FileOutputStreamProvider and compression is on, the XML goes into a single "document.xml" zip
 * entry. Images are written by reference, not as embedded data. Errors are reported as returned
 * text, except for IOException, which propagates to the caller.
 */
package com.obrivik.exporters;

import com.obrivik.exporters.dq.DocumentXmlWriter;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.text.document.xml.DefaultStyledTextXmlContext;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * 
 * Exports a document's XML representation:
 * Images: filename of the external image file. 
 *
 */
public class NativeExporter extends AbstractExporter {
	
	public static final String sFileExtension = ".dq";

	public static ExporterInfo getExporterInfo() {
		return new ExporterInfo(NativeExporter.class, Messages.NATIVE_EXPORTER_TYPE_NAME, sFileExtension, 
				com.obrivik.ui.swt.Messages.MAIN_WINDOW_SAVE_NATIVE_DOCUMENT);
	}

	public static NativeExporter create(OutputStreamProvider oStreamProvider,
			CompoundDocumentCreator compoundDocumentCreator, I18n i18n) {
		NativeExporter obriVikExporter = new NativeExporter();
		obriVikExporter.init(oStreamProvider, compoundDocumentCreator, i18n);
		return obriVikExporter;
	}
	
	@Override
	public String getName() {
		return getI18n().format(Messages.NATIVE_EXPORTER_TYPE_NAME);
	}

	@Override
	protected String exportElement(ObriVikDocument document, OutputStreamProvider oStreamProvider) throws IOException {
		
		return exportElement(document.getGlobalCharacterStyles(), document.getGlobalParagraphStyles(), 
				document.getRootElement(), oStreamProvider);
	}
	
	
	/**
	 * Returns null or DocumentXmlWriter's end message on success, and the localized message of any
	 * XMLStreamException. The provider's stream is flushed and the archive finished, but the
	 * stream itself is not closed here.
	 */
	public String exportElement(	Collection<CharacterStyle > globalCharacterStyles, Collection<ParagraphStyle> globalParagraphStyles, 
				ScriptElement element, 
				OutputStreamProvider outputStreamProvider) throws IOException {
		String fullPath = null;
		ZipOutputStream zipOs = null;
		XMLStreamWriter streamWriter = null;
		
		XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
		try {

			OutputStream os = outputStreamProvider.getStream();
			// Only a file provider yields a path and compression; for other providers fullPath
			// stays null and the XML is written uncompressed.
			if (outputStreamProvider instanceof FileOutputStreamProvider) {
				try {
					// If getFile() is null the resulting exception is only logged, and fullPath
					// stays null.
					fullPath = ((FileOutputStreamProvider)outputStreamProvider).getFile().getAbsolutePath();
				} catch (Exception e) {
					Logger.getLogger(getClass()).warn("Could not get absolute path", e);
				}
				if (fUseCompression) {
					zipOs = new ZipOutputStream(os);
					ZipEntry zipEntry = new ZipEntry("document.xml");
					zipOs.putNextEntry(zipEntry);
					os = zipOs;
				}
			}		
			os = new BufferedOutputStream(os);
			// Overriding shallWriteEmbeddedImageData to false makes images appear as references to
			// external files instead of inline data.
			DefaultStyledTextXmlContext documentContext = new DefaultStyledTextXmlContext(globalCharacterStyles, globalParagraphStyles, null) {
				
				@Override
				public boolean shallWriteEmbeddedImageData() {
					return false;
				}
			};
			
			streamWriter = xmlOutputFactory.createXMLStreamWriter(os, "UTF-8");
			DocumentXmlWriter documentXmlWriter = new DocumentXmlWriter(streamWriter, documentContext, fUseCompression, fullPath);		
			
			streamWriter.writeStartDocument("UTF-8", "1.0");
			
			documentXmlWriter.writeElementTree(element);
				
			// end() is called before the flush, so whatever it writes is still flushed into the
			// zip entry or file.
			String endError = documentXmlWriter.end();
			// Flushing keeps the end of the XML from being lost; with compression it comes before
			// closeEntry(). finish() ends the archive but leaves the provider's stream open for its
			// owner to sync and close.
			os.flush();
			if (zipOs != null) {
				zipOs.closeEntry();
				zipOs.finish();
			}
			return endError;
		} catch (XMLStreamException e) {
			return e.getLocalizedMessage();
		}
	}
	
	public final void setUseCompression(boolean useCompression) {
		fUseCompression = useCompression;
	}

	/**
	 * Taken from ObriVik.sCompressDocuments when the exporter is constructed; setUseCompression
	 * overrides it per instance.
	 */
	private boolean fUseCompression = ObriVik.sCompressDocuments;
}
