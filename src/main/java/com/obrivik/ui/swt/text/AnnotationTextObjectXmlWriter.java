/*
 * Writes an AnnotationTextObject as attributes and text of an element that the caller has already
 * opened, using the same attribute names the reader looks for.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.xml.XmlObjectWriter;
import com.obrivik.xml.XmlObjectWriterContext;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * AnnotationTextObject writer for the XML document format.
 * 
 */
public class AnnotationTextObjectXmlWriter implements XmlObjectWriter {

	public void writeObject(XmlObjectWriterContext aContext, Object aObject) throws XMLStreamException {
		// Null and objects of any other type are rejected with an XMLStreamException.
		if (!(aObject instanceof AnnotationTextObject))
			throw new XMLStreamException("Object isn't an AnnotationTextObject");

		AnnotationTextObject object= (AnnotationTextObject)aObject;
		XMLStreamWriter writer= aContext.getWriter();
		if (object.getAuthor() != null)
			writer.writeAttribute("author", object.getAuthor());
		// A time of 0 is left out; the reader then finds no attribute and keeps its default of 0.
		if (object.getCreationTime() != 0)
			writer.writeAttribute("created", Long.toString(object.getCreationTime()));
		if (object.getModificationTime() != 0)
			writer.writeAttribute("modified", Long.toString(object.getModificationTime()));
		if (object.getText() != null)
			writer.writeCharacters(object.getText());
	}

}
