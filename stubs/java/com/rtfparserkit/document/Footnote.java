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
 * A footnote (\footnote group): its paragraphs in order.
 */
public class Footnote implements Element, Iterable<Paragraph> {

	private final List<Paragraph> fParagraphs = new ArrayList<>();

	public void add(Paragraph paragraph) {
		fParagraphs.add(paragraph);
	}

	@Override
	public Iterator<Paragraph> iterator() {
		return fParagraphs.iterator();
	}
}
