/*
 * Writes an annotation as the inverse of the reader: type, author and times go out as attributes,
 * and the text goes out as character content.
 */
package com.obrivik.text.annotation;

import com.obrivik.xml.XmlObjectWriter;
import com.obrivik.xml.XmlObjectWriterContext;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a AnnotationTextObject to an xml stream
 */
public class AnnotationTextObjectXmlWriter implements XmlObjectWriter
{
	@Override
	public void writeObject(XmlObjectWriterContext context, Object object)
		throws XMLStreamException
	{
		// Any other object type fails the write with an exception.
		if (!(object instanceof AnnotationTextObject))
			throw new XMLStreamException(
				"Object isn't an AnnotationTextObject");

		AnnotationTextObject ato = (AnnotationTextObject) object;
		XMLStreamWriter xsw = context.getWriter();

		if (ato.getType() != null)
			xsw.writeAttribute("type", ato.getType());
		if (ato.getAuthor() != null)
			xsw.writeAttribute("author", ato.getAuthor());
		// A zero time is omitted; the reader then leaves it at zero, so the value survives a round
		// trip.
		if (ato.getCreationTime() != 0)
			xsw.writeAttribute("created",
				Long.toString(ato.getCreationTime()));
		if (ato.getModificationTime() != 0)
			xsw.writeAttribute("modified",
				Long.toString(ato.getModificationTime()));

		// Attributes must be written before any characters, because StAX allows attributes only
		// directly after the start tag.
		if (ato.getText() != null)
			xsw.writeCharacters(ato.getText());
	}
}
