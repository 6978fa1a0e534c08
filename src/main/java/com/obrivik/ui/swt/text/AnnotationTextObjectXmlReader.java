/*
 * Builds an AnnotationTextObject from the current XML element: the optional author, created and
 * modified attributes, then the element's text content. A time attribute that is not a valid long
 * is logged as a warning and left at 0, so reading still goes on.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.xml.XmlObjectReader;
import com.obrivik.xml.XmlObjectReaderContext;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * AnnotationTextObject reader for the XML document format.
 * 
 */
public class AnnotationTextObjectXmlReader implements XmlObjectReader {

	public Object readObject(XmlObjectReaderContext aContext) throws XMLStreamException {
		XMLStreamReader reader= aContext.getReader();

		AnnotationTextObject obj= new AnnotationTextObject();
		obj.setAuthor(reader.getAttributeValue(null, "author"));
		String attr= reader.getAttributeValue(null, "created");
		if (attr != null) {
		    try {
		        // Long.valueOf throws NumberFormatException for text such as "12a" or an empty
		        // string.
		        obj.setCreationTime(Long.valueOf(attr));
		    } catch (NumberFormatException e) {
		        Logger.getLogger(AnnotationTextObjectXmlReader.class)
		            .warn("Creation time of AnnotationTextObject has wrong format: " + attr, e);
		    }
		}
		attr= reader.getAttributeValue(null, "modified");
        if (attr != null) {
            try {
                obj.setModificationTime(Long.valueOf(attr));
            } catch (NumberFormatException e) {
                Logger.getLogger(AnnotationTextObjectXmlReader.class)
                    .warn("Modification time of AnnotationTextObject has wrong format: " + attr, e);
            }
        }
		// Must come after the attributes are read, since getElementText moves the reader to the
		// end element; it throws XMLStreamException if the element holds child elements.
		obj.setText(reader.getElementText());

		return obj;
	}

}
