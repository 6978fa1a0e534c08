package com.obrivik.ui.swt.text;

import com.obrivik.xml.XmlObjectWriter;
import com.obrivik.xml.XmlObjectWriterContext;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * XML writer for {@link SwtImageAdapter}. The element text will hold the base64
 * encoded image, whereas the "type" attribute provides the content type of the
 * embedded image data (currently only PNG is supported)
 */
public class SwtImageAdapterXmlWriter implements XmlObjectWriter {

	@Override
	public void writeObject(XmlObjectWriterContext context, Object obj) throws XMLStreamException {
		if (!(obj instanceof SwtImageAdapter)) {
			throw new XMLStreamException("Object isn't an SwtImageAdapter");
		}

		XMLStreamWriter writer = context.getWriter();

		// This attribute must come before writeCharacters, because StAX accepts attributes only
		// directly after the start element.
		writer.writeAttribute("type", "image/png");

		ImageLoader loader = new ImageLoader();
		// Only one frame is stored, which matches the reader using imgs[0].
		loader.data = new ImageData[] { ((SwtImageAdapter) obj).getToolKitObject().getImageData() };

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The output is always PNG, to match the fixed "type" attribute the reader checks.
		loader.save(stream, SWT.IMAGE_PNG);

		writer.writeCharacters(Base64.encodeBase64String(stream.toByteArray()));
	}
}
