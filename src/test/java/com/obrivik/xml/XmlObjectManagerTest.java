/*
 * Tests the XmlObjectManager singleton with StAX writers and readers from the default factories.
 * write wraps whatever the manager emits in a Bullet element and returns the text.
 * readerOnInnerObject parses such text and stops on the inner Object start tag, where readObject
 * is then called. The checks after each read show where readObject must leave the reader.
 * registerType in the last test changes the shared singleton, so that registration stays in place
 * for any later test in the same JVM.
 */
package com.obrivik.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

/**
 * The registry writes nothing for a null object or an unknown type, reads an unknown type back as
 * null, and leaves the reader at the object's own end tag.
 */
public class XmlObjectManagerTest {

	/**
	 * The writer context is given a null second argument. Because no document start is written,
	 * the result is only the Bullet element, so an empty result compares equal to
	 * "<Bullet></Bullet>".
	 */
	private static String write(Object object) throws Exception {
		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		writer.writeStartElement("Bullet");
		XmlObjectManager.getInstance().writeObject(new XmlObjectWriterContext(writer, null), object, "Object");
		writer.writeEndElement();
		writer.close();
		return out.toString();
	}

	/**
	 * Two nextTag calls move to the Bullet start tag and then the Object start tag, skipping any
	 * whitespace between them.
	 */
	private static XMLStreamReader readerOnInnerObject(String xml) throws Exception {
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		reader.nextTag(); // <Bullet>
		reader.nextTag(); // <Object>
		return reader;
	}

	@Test
	public void nullAndUnknownObjectsWriteNothing() throws Exception {
		// Both expected strings show that writeObject emitted not even an empty Object element. A
		// StringBuilder is used as a type that no test registers.
		assertEquals("<Bullet></Bullet>", write(null));
		assertEquals("<Bullet></Bullet>", write(new StringBuilder("not registered")));
	}

	@Test
	public void unknownTypeReadsAsNullAndStopsAtItsEndTag() throws Exception {
		// The unknown object has a nested Inner child. Finding the Object end tag, and then After
		// as the next tag, shows that readObject skipped the whole subtree.
		XMLStreamReader reader = readerOnInnerObject(
				"<Bullet><Object objectClass=\"nobody_knows\" type=\"x\"><Inner>t</Inner></Object><After/></Bullet>");
		assertNull(XmlObjectManager.getInstance().readObject(new XmlObjectReaderContext(reader, null)));
		assertTrue(reader.isEndElement());
		assertEquals("Object", reader.getLocalName());
		reader.nextTag();
		assertEquals("After", reader.getLocalName());
	}

	@Test
	public void registeredTypeRoundTripsBesideItsOwnTypeAttribute() throws Exception {
		// The registered writer adds a "type" attribute beside whatever the manager writes for the
		// object. The reader rebuilds the text from that attribute, so reading back "marker"
		// proves the attribute survived.
		XmlObjectManager.getInstance().registerType("test_marker", StringBuffer.class,
				context -> new StringBuffer(context.getReader().getAttributeValue(null, "type")),
				(context, object) -> context.getWriter().writeAttribute("type", object.toString()));
		String xml = write(new StringBuffer("marker"));
		XMLStreamReader reader = readerOnInnerObject(xml);
		Object read = XmlObjectManager.getInstance().readObject(new XmlObjectReaderContext(reader, null));
		assertEquals("marker", read.toString());
		assertTrue(reader.isEndElement());
		assertEquals("Object", reader.getLocalName());
	}
}
