package com.obrivik.xml;

import javax.xml.stream.XMLStreamWriter;

import com.obrivik.text.document.xml.StyledTextXmlWriterContext;

/**
 * What an {@link XmlObjectWriter} writes to: the XML stream and the context of the styled
 * text the object is part of.
 */
public class XmlObjectWriterContext {

  private final XMLStreamWriter fWriter;

  private final StyledTextXmlWriterContext fContext;

  public XmlObjectWriterContext(XMLStreamWriter writer, StyledTextXmlWriterContext context) {
    fWriter = writer;
    fContext = context;
  }

  public XMLStreamWriter getWriter() {
    return fWriter;
  }

  public StyledTextXmlWriterContext getContext() {
    return fContext;
  }
}
