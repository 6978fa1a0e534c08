package com.obrivik.xml;

import javax.xml.stream.XMLStreamReader;

import com.obrivik.text.document.xml.StyledTextXmlReaderContext;

/**
 * What an {@link XmlObjectReader} reads from: the XML stream and the context of the styled
 * text the object is part of.
 */
public class XmlObjectReaderContext {

  private final XMLStreamReader fReader;

  private final StyledTextXmlReaderContext fContext;

  public XmlObjectReaderContext(XMLStreamReader reader, StyledTextXmlReaderContext context) {
    fReader = reader;
    fContext = context;
  }

  public XMLStreamReader getReader() {
    return fReader;
  }

  /**
   * @return the styled-text context; readers cast it to the kind they need
   */
  public StyledTextXmlReaderContext getContext() {
    return fContext;
  }
}
