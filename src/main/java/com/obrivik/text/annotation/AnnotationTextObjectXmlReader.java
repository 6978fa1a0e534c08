/*
 * Builds an annotation from the current element. Its attributes give the type, author and created
 * and modified times, and its text content gives the annotation text. A missing or empty type
 * becomes a note, and an unparsable time is logged and left at zero.
 */
package com.obrivik.text.annotation;

import com.obrivik.xml.XmlObjectReader;
import com.obrivik.xml.XmlObjectReaderContext;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads a AnnotationTextObject from an xml stream
 */
public class AnnotationTextObjectXmlReader implements XmlObjectReader
{
	@Override
	public Object readObject(XmlObjectReaderContext context)
		throws XMLStreamException
	{
		XMLStreamReader xsr = context.getReader();

		String type = xsr.getAttributeValue(null, "type");
		if (type == null || type.length() == 0)
			type = AnnotationTextObject.NOTE;

		AnnotationTextObject result = new AnnotationTextObject(type);

		// A missing author attribute stores null.
		result.setAuthor(xsr.getAttributeValue(null, "author"));

		String created = xsr.getAttributeValue(null, "created");
		if (created != null)
			try
		{
			result.setCreationTime(Long.valueOf(created));
		} catch (NumberFormatException e)
		{
			Logger log = Logger.getLogger(AnnotationTextObjectXmlReader.class);
			log
				.warn("Creation time of AnnotationTextObject has wrong format: " +
					created, e);
		}

		String modified = xsr.getAttributeValue(null, "modified");
		if (modified != null)
			try
		{
			result.setModificationTime(Long.valueOf(modified));
		} catch (NumberFormatException e)
		{
			Logger log = Logger.getLogger(AnnotationTextObjectXmlReader.class);
			log
				.warn("Modification time of AnnotationTextObject has wrong format: " +
					modified, e);
		}

		// getElementText moves the reader to the end tag, so all attributes must be read before
		// this call.
		result.setText(xsr.getElementText());

		return result;
	}
}
