package com.obrivik.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Registry of object types that styled text can embed but does not know itself (images,
 * annotations, removed fragments). Each type is registered under a tag name with a reader and a
 * writer; the tag name is written to the object's element in the attribute
 * {@link #kTypeAttribute} and selects the reader when the element is read back.
 */
public class XmlObjectManager {

  /**
   * Attribute holding the registered tag name. The object writers use "type", "author",
   * "created", "modified" and "fragment_id" themselves.
   */
  public static final String kTypeAttribute = "objectClass";

  private static final Logger sLogger = Logger.getLogger(XmlObjectManager.class);

  private static final XmlObjectManager sInstance = new XmlObjectManager();

  private static class Registration {
    final String tag;
    final Class<?> type;
    final XmlObjectReader reader;
    final XmlObjectWriter writer;

    Registration(String tag, Class<?> type, XmlObjectReader reader, XmlObjectWriter writer) {
      this.tag = tag;
      this.type = type;
      this.reader = reader;
      this.writer = writer;
    }
  }

  private final List<Registration> fRegistrations = new ArrayList<Registration>();

  private XmlObjectManager() {
  }

  public static XmlObjectManager getInstance() {
    return sInstance;
  }

  /**
   * Registers a type; a later registration under the same tag replaces the earlier one.
   */
  public synchronized void registerType(String tag, Class<?> type, XmlObjectReader reader, XmlObjectWriter writer) {
    Registration old = findByTag(tag);
    if (old != null) {
      fRegistrations.remove(old);
    }
    fRegistrations.add(new Registration(tag, type, reader, writer));
  }

  private synchronized Registration findByTag(String tag) {
    for (Registration registration : fRegistrations) {
      if (registration.tag.equals(tag)) {
        return registration;
      }
    }
    return null;
  }

  private synchronized Registration findByObject(Object object) {
    for (Registration registration : fRegistrations) {
      if (registration.type.isInstance(object)) {
        return registration;
      }
    }
    return null;
  }

  /**
   * Writes the object as a complete element named elementName. A null object, or one of no
   * registered type, writes nothing.
   */
  public void writeObject(XmlObjectWriterContext context, Object object, String elementName) throws XMLStreamException {
    if (object == null) {
      return;
    }
    Registration registration = findByObject(object);
    if (registration == null) {
      sLogger.warn("No XML writer registered for " + object.getClass().getName() + "; object not written");
      return;
    }
    XMLStreamWriter writer = context.getWriter();
    writer.writeStartElement(elementName);
    writer.writeAttribute(kTypeAttribute, registration.tag);
    registration.writer.writeObject(context, object);
    writer.writeEndElement();
  }

  /**
   * Reads the object whose element's start tag the reader is on. Reading stops at the element's
   * own end tag. An element without a registered tag name reads as null.
   */
  public Object readObject(XmlObjectReaderContext context) throws XMLStreamException {
    XMLStreamReader reader = context.getReader();
    String tag = reader.getAttributeValue(null, kTypeAttribute);
    Registration registration = tag != null ? findByTag(tag) : null;
    Object object = null;
    if (registration != null) {
      object = registration.reader.readObject(context);
    } else {
      sLogger.warn("No XML reader registered for object type \"" + tag + "\"; object skipped");
    }
    // A reader that left the start tag unread (or no reader) is moved to the element's end tag.
    if (reader.isStartElement()) {
      skipToEndTag(reader);
    }
    return object;
  }

  private static void skipToEndTag(XMLStreamReader reader) throws XMLStreamException {
    int depth = 1;
    while (depth > 0) {
      int event = reader.next();
      if (event == XMLStreamReader.START_ELEMENT) {
        depth++;
      } else if (event == XMLStreamReader.END_ELEMENT) {
        depth--;
      }
    }
  }
}
