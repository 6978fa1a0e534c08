package com.obrivik.ui.swt.text;

import com.obrivik.xml.XmlObjectReader;
import com.obrivik.xml.XmlObjectReaderContext;

import java.io.ByteArrayInputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * XML reader for {@link SwtImageAdapter}. The element text holds the base64
 * encoded image, whereas the "type" attribute provides the content type of the
 * embedded image data (currently only PNG is supported)
 */
public class SwtImageAdapterXmlReader implements XmlObjectReader {

	@Override
	public Object readObject(XmlObjectReaderContext context) throws XMLStreamException {
		XMLStreamReader reader = context.getReader();

		String type = reader.getAttributeValue(null, "type");
		// A missing type attribute is accepted and the bytes are decoded as PNG. Any other type is
		// rejected, and the comparison ignores case.
		if (type != null && !type.equalsIgnoreCase("image/png")) {
			throw new XMLStreamException("Unsupported image format \"" + type + "\"");
		}

		byte[] data = Base64.decodeBase64(reader.getElementText());

		ImageLoader loader = new ImageLoader();
		ImageData[] imgs;
		try {
			imgs = loader.load(new ByteArrayInputStream(data));
		} catch (SWTException exc) {
			// SWT load errors are rethrown as XMLStreamException, so callers only handle the
			// reader's declared exception.
			throw new XMLStreamException("Failed to read image", exc);
		}

		// Only the first frame is used. Display.getCurrent() is null off the UI thread, so this
		// must run on it.
		return new SwtImageAdapter(new Image(Display.getCurrent(), imgs[0]));
	}
}
