package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

/**
 * <p>A fragment is a group of similar elements.</p>
 * 
 */
public class Fragment extends ScriptElement {
	/**
	 * The label for the type of this element.
	 */
	private final static String sTypeLabel = "Fragment";

	/**
	 * Constructs a new fragment element.
	 * 
	 * @param i18n		1						The I18n object for localized strings.
	 * @param id		1						The unique ID of the element to be created.
	 */
	Fragment(I18n i18n, UUID id)
		{ super(i18n, sTypeLabel, ChildrenMode.kOwnsChildren, id);
		}

	// *** COPY CONSTRUCTOR ***

	/**
	 * Constructs a new (deep) copy of the given fragment.
	 * 
	 * @param i18n		1						The I18n object for localized strings.
	 * @param source	1						The fragment whose state to copy.
	 * @param keepID	1						If <CODE>true</CODE> then this new copy keeps the same ID as the source element, otherwise a new unique ID is assigned to it.
	 * @param factory	1						The factory for cloning child elements.
	 */
	Fragment(I18n i18n, Fragment source, boolean keepID, CloneFactory factory)
		{ super(i18n, sTypeLabel, source, keepID, factory); }

	// *** CLONING ***

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElement#clone(com.obrivik.i18n.I18n, com.obrivik.model.property.CloneFactory)
	 */
	@Override
	public Fragment clone(I18n i18n, CloneFactory factory) {
		// Unlike Contributor, DocumentTitle and FileReference, which pass false, this keeps the
		// source's ID, so the clone and the source share an ID. Callers that need a distinct
		// element must assign a new ID.
		return new Fragment(i18n, this, true, factory);
	}

	// *** CHECKS ***

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElement#acceptsChild(com.obrivik.model.ScriptElement, com.obrivik.model.ScriptElementList)
	 */
	public boolean acceptsChild(ScriptElement child, ScriptElementList siblings)
		{ return	(child instanceof Step) ||
					(child instanceof Scene) ||
					(child instanceof Frame); }
}
