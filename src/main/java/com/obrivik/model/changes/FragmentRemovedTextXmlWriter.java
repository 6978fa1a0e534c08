/*
 * Writes a FragmentRemovedText as a single fragment_id attribute holding the UUID string, which
 * FragmentRemovedTextXmlReader reads back.
 */
package com.obrivik.model.changes;

import com.obrivik.xml.XmlObjectWriter;
import com.obrivik.xml.XmlObjectWriterContext;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class FragmentRemovedTextXmlWriter implements XmlObjectWriter {
  @Override
  public void writeObject(XmlObjectWriterContext writerContext, Object object) throws XMLStreamException {
    // Objects of any other type are skipped without writing anything.
    if (!(object instanceof FragmentRemovedText)) {
      return;
    }
    FragmentRemovedText removedText = (FragmentRemovedText)object;
    
    XMLStreamWriter writer = writerContext.getWriter();
    writer.writeAttribute("fragment_id", removedText.getFragmentID().toString());
  }
}
