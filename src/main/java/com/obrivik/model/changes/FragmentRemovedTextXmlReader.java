/*
 * Rebuilds a FragmentRemovedText from XML by reading its fragment_id attribute and pairing it with
 * the script document from the reader's context. It is the counterpart of
 * FragmentRemovedTextXmlWriter.
 */
package com.obrivik.model.changes;

import com.obrivik.importers.utils.ScriptDocumentStyledTextXmlContext;
import com.obrivik.xml.XmlObjectReader;
import com.obrivik.xml.XmlObjectReaderContext;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class FragmentRemovedTextXmlReader implements XmlObjectReader {
  @Override
  public Object readObject(XmlObjectReaderContext readerContext) throws XMLStreamException {
    try {
      ScriptDocumentStyledTextXmlContext context = (ScriptDocumentStyledTextXmlContext)readerContext.getContext();
      XMLStreamReader reader = readerContext.getReader();
      String fragmentID = reader.getAttributeValue(null, "fragment_id");
      
      return new FragmentRemovedText(context.getScriptDocument(), UUID.fromString(fragmentID));
    } catch (Exception e) {
      Logger.getLogger(getClass()).error("Failed to construct FragmentRemovedText", e);
      return null;
    }
  }
}
