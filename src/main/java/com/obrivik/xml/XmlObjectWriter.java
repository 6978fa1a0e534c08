package com.obrivik.xml;

import javax.xml.stream.XMLStreamException;

/**
 * Writes one object of a type registered with {@link XmlObjectManager}. The manager has written
 * the start tag of the object's element and writes its end tag; the writer adds attributes
 * first, then any characters.
 */
public interface XmlObjectWriter {

  void writeObject(XmlObjectWriterContext context, Object object) throws XMLStreamException;
}
