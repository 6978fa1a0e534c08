package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

/**
 * This element has no user-visible representation and is only useful if the element is linked from an element that does have a user-visible representation.
 * 
 */
public class Contributor extends ScriptElement {
	/**
	 * Roles are plain int codes rather than an enum, so nothing here rejects a value outside 0..2.
	 * Each code must stay distinct, and renumbering one changes the meaning of any role already
	 * held as that int.
	 */
	public static final int kRoleAuthor = 0;
	public static final int kRoleEditor = 1;
	public static final int kRoleIllustrator = 2;

	/**
	 * Constructs a new contributor element.
	 * 
	 * @param i18n		1						The I18n object for localized strings.
	 * @param id		1						The unique ID of the element to be created.
	 */
	Contributor(I18n i18n, UUID id)
		{ super(i18n, Messages.CONTRIBUTOR_TYPE_LABEL, ChildrenMode.kNoChildren, id); }

	// *** COPY CONSTRUCTOR ***

	/**
	 * Constructs a new (deep) copy of the given contributor.
	 * 
	 * @param i18n		1						The I18n object for localized strings.
	 * @param source	1						The contributor whose state to copy.
	 * @param keepID	1						If <CODE>true</CODE> then this new copy keeps the same ID as the source element, otherwise a new unique ID is assigned to it.
	 * @param factory	1						The factory for cloning child elements.
	 */
	Contributor(I18n i18n, Contributor source, boolean keepID, CloneFactory factory)
		{ super(i18n, Messages.CONTRIBUTOR_TYPE_LABEL, source, keepID, factory);}

	// *** CLONING ***

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElement#clone(com.obrivik.i18n.I18n, com.obrivik.model.property.CloneFactory)
	 */
	@Override
	public Contributor clone(I18n i18n, CloneFactory factory) { return new Contributor(i18n, this, false, factory); }

	// *** CHECKS ***

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElement#acceptsChild(com.obrivik.model.ScriptElement, com.obrivik.model.ScriptElementList)
	 */
	public boolean acceptsChild(ScriptElement child, ScriptElementList siblings)
		{ return false; }	// never accepts children...
}
