/*
 * Stand-in: part of a small RTF document model that the published rtfparserkit does not contain.
 * Built by com.rtfparserkit.parser.builder.DocumentBuilder from the events of the published
 * rtfparserkit parser; it holds only what com.obrivik.importers.RichTextImporter reads.
 */
package com.rtfparserkit.document;

/**
 * Paper size in twips (\paperw, \paperh); RTF's defaults are US Letter.
 */
public class PageSize {

	public float width = 12240;
	public float height = 15840;
}
