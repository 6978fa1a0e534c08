/*
 * Stand-in: part of a small RTF document model that the published rtfparserkit does not contain.
 * Built by com.rtfparserkit.parser.builder.DocumentBuilder from the events of the published
 * rtfparserkit parser; it holds only what com.obrivik.importers.RichTextImporter reads.
 */
package com.rtfparserkit.document.impl;

import com.rtfparserkit.document.PageSize;
import com.rtfparserkit.document.Section;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parsed RTF document: its page size and its sections.
 */
public class DefaultDocument implements Iterable<Section> {

	private final PageSize fPageSize = new PageSize();
	private final List<Section> fSections = new ArrayList<>();

	public PageSize getPageSize() {
		return fPageSize;
	}

	public void add(Section section) {
		fSections.add(section);
	}

	@Override
	public Iterator<Section> iterator() {
		return fSections.iterator();
	}
}
