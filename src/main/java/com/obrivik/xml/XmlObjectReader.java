package com.obrivik.xml;

import javax.xml.stream.XMLStreamException;

/**
 * Reads one object of a type registered with {@link XmlObjectManager}. It is called with the
 * reader on the start tag of the object's element; it may read the attributes and the element
 * text, but no further than the element's own end tag.
 */
public interface XmlObjectReader {

  /**
   * @return the object, or null if none could be built
   */
  Object readObject(XmlObjectReaderContext context) throws XMLStreamException;
}
