/*
 * Moves document fragments through the clipboard or drag-and-drop as XML under one registered type
 * name. javaToNative serializes a DocumentPart with toXML into UTF-8 bytes and hands them to
 * ByteArrayTransfer. nativeToJava reverses this: it parses the bytes with StAX into a new Document
 * from the injected factory. Failures are logged and yield null, except that a failed
 * serialization while copying raises SWTException.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.xml.DefaultStyledTextXmlContext;
import com.obrivik.text.document.xml.StyledTextXmlReader;
import com.obrivik.text.document.xml.StyledTextXmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class StyledTextTransfer extends ByteArrayTransfer
{
	/** logger object */
	private static final Logger sLogger = Logger.getLogger(StyledTextTransfer.class);

	private static final String STYLED_TEXT_TYPE_NAME = "application/x-vnd.obrivik-styled-text"; //$NON-NLS-1$
	/**
	 * registerType maps the name to a platform type id once, when the class is loaded; both type
	 * methods report this single pair.
	 */
	private static final int STYLED_TEXT_TYPE_ID = registerType(STYLED_TEXT_TYPE_NAME);
	
	private final DocumentFactory fDocumentFactory;
	
	public StyledTextTransfer(DocumentFactory documentFactory)
	{
		fDocumentFactory = documentFactory;
	}

	@Override
	protected int[] getTypeIds()
	{
		return new int[] {STYLED_TEXT_TYPE_ID};
	}

	@Override
	protected String[] getTypeNames()
	{
		return new String[] {STYLED_TEXT_TYPE_NAME};
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData)
	{
		// Objects of any other class, or requests for another type, leave the transfer data
		// untouched.
		if (!(object instanceof DocumentPart))
			return;
		
		if (!isSupportedType(transferData))
			return;
		
		DocumentPart part = (DocumentPart)object;
		
		ByteArrayOutputStream bos = toXML(part);
		
		if (bos == null)
			throw new SWTException(SWT.ERROR_INVALID_ARGUMENT);
		
		super.javaToNative(bos.toByteArray(), transferData);
	}
	
	/**
	 * Converts a {@link DocumentPart} to an XML document
	 * @param part part that shall be converted to an XML document
	 * @return	A {@link ByteArrayOutputStream} holding the XML document, or null on error
	 * @see {@link StyledTextXmlWriter#writeDocumentPart(DocumentPart, XMLStreamWriter, String, StyledTextXmlContext)}
	 */
	public static ByteArrayOutputStream toXML(DocumentPart part)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			XMLOutputFactory f = XMLOutputFactory.newInstance();
			// The writer encodes as UTF-8, and the trace output and toString decode with the same
			// charset.
			XMLStreamWriter writer = f.createXMLStreamWriter(bos, "UTF-8");

			writer.writeStartDocument();

			// Write to provided stream
			StyledTextXmlWriter.writeDocumentPart(part, writer, "StyledText", new DefaultStyledTextXmlContext(null, null, null));

			writer.writeEndDocument();
			
			writer.close();
						
			if (sLogger.isTraceEnabled())
				sLogger.trace(bos.toString("UTF-8"));

			return bos;
		} catch (Exception e) {
			// Any exception ends in a logged error and a null return, so callers must check the
			// result, as javaToNative does before converting it to bytes.
			Logger.getLogger(StyledTextTransfer.class).error("Error converting Java object to byte array", e);
		}
		return null;
	}
	
	public static String toString(DocumentPart part)
	{
		try {
			// If toXML returns null, this call throws NullPointerException, which the catch below
			// logs before returning null.
			return toXML(part).toString("UTF-8");
		} catch (Exception e) {
			Logger.getLogger(StyledTextTransfer.class).error("Error converting Java object to string", e);
		}
		return null;
	}

	@Override
	protected Object nativeToJava(TransferData transferData)
	{
		if (!isSupportedType(transferData))
			return null;
		
		byte[] bytes = (byte[])super.nativeToJava(transferData);

		if (bytes == null)
			return null;
		
		ByteArrayInputStream bais;

		try {
			bais = new ByteArrayInputStream(bytes);
			
		    XMLInputFactory factory = XMLInputFactory.newInstance();
		    // Clipboard data is untrusted: no DTDs or external entities
		    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		    XMLStreamReader reader = factory.createXMLStreamReader(bais);
			
		    // Each paste gets a fresh, empty document; if the first tag is not a start element,
		    // that empty document is returned unread.
		    Document doc = fDocumentFactory.createDocument();
		    
			// Get the next element which must be the start of the partition
			if (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
				StyledTextXmlReader.readDocument(doc, reader, new DefaultStyledTextXmlContext(null, null, fDocumentFactory));
			
		    return doc;
		} catch (XMLStreamException e) {
			Logger.getLogger(StyledTextTransfer.class).error("Error converting native clipboard to Java object", e);
		}
		return null;
	}
}
