/*
 * Stand-in: part of a small RTF document model that the published rtfparserkit does not contain.
 * Built by com.rtfparserkit.parser.builder.DocumentBuilder from the events of the published
 * rtfparserkit parser; it holds only what com.obrivik.importers.RichTextImporter reads.
 */
package com.rtfparserkit.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A paragraph: its format and its chunks, annotations and footnotes in order.
 */
public class Paragraph implements Iterable<Element> {

	private final List<Element> fElements = new ArrayList<>();
	private ParagraphStyle fStyle;

	public Paragraph(ParagraphStyle style) {
		fStyle = style;
	}

	public void add(Element element) {
		fElements.add(element);
	}

	public List<Element> getElements() {
		return fElements;
	}

	public ParagraphStyle getStyle() {
		return fStyle;
	}

	public void setStyle(ParagraphStyle style) {
		fStyle = style;
	}

	@Override
	public Iterator<Element> iterator() {
		return fElements.iterator();
	}
}
