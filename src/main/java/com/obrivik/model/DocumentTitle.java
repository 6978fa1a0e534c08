package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

/**
 * This element has no user-visible representation and is only useful if the element is linked from an element that does have a user-visible representation.
 * 
 */
public class DocumentTitle extends ScriptElement {
	/**
	 * Title kinds are plain int codes 0..5 rather than an enum, so nothing here rejects other
	 * values. Because a missing main title falls back to the document name, a document does not
	 * need a kTypeMain element.
	 */
	public static final int kTypeMain = 0; // the main title if no such element exists, use the document name
	public static final int kTypeSub = 1; // the sub-title
	public static final int kTypeEdition = 2; // edition information
	public static final int kTypeCollection = 3; // the title of the collection in which this play can be found
	public static final int kTypeShort = 4; // a single line title to use for headers
	/**
	 * A new kind must take a new number after 5, because reusing a code would merge two kinds.
	 */
	public static final int kTypeExpanded = 5; // a long (and typically multi-paragraph with a line per title page for example) title which is used for the title page

	/**
	 * Constructs a new document title element.
	 * 
	 * @param i18n		1						The I18n object for localized strings.
	 * @param id		1						The unique ID of the element to be created.
	 */
	 DocumentTitle(I18n i18n, UUID id)
		{ super(i18n, Messages.DOCUMENT_TITLE_TYPE_LABEL, ChildrenMode.kNoChildren, id); }

	// *** COPY CONSTRUCTOR ***

	/**
	 * Constructs a new (deep) copy of the given document title.
	 * 
	 * @param i18n		1						The I18n object for localized strings.
	 * @param source	1						The document title whose state to copy.
	 * @param keepID	1						If <CODE>true</CODE> then this new copy keeps the same ID as the source element, otherwise a new unique ID is assigned to it.
	 * @param factory	1						The factory for cloning child elements.
	 */
	DocumentTitle(I18n i18n, DocumentTitle source, boolean keepID, CloneFactory factory)
		{ super(i18n, Messages.DOCUMENT_TITLE_TYPE_LABEL, source, keepID, factory); }

	// *** CLONING ***

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElement#clone(com.obrivik.i18n.I18n, com.obrivik.model.property.CloneFactory)
	 */
	@Override
	public DocumentTitle clone(I18n i18n, CloneFactory factory) { return new DocumentTitle(i18n, this, false, factory); }

	// *** CHECKS ***

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElement#acceptsChild(com.obrivik.model.ScriptElement, com.obrivik.model.ScriptElementList)
	 */
	 public boolean acceptsChild(ScriptElement child, ScriptElementList siblings)
		{ return false; }	// never accepts children...
}
