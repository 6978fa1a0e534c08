/*
 * Base for script elements that own, besides their ordinary children, a list of FileReference
 * elements. The list accepts nothing else, is filled from the source's list on cloning, and is
 * walked after the base children under the name "file_references".
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

abstract public class AbstractElementWithReferences extends ScriptElement implements ElementWithReferences
{
	private final ScriptElementList fFileReferences = new OwningScriptElementList(this);


	
	AbstractElementWithReferences(
				I18n i18n,
				String typeLabel,
				ChildrenMode childrenMode,
				UUID uuid)
	{
		super(i18n, typeLabel, childrenMode, uuid);
	}

	public AbstractElementWithReferences(
				I18n i18n,
				String typeLabel,
				AbstractElementWithReferences source,
				boolean deepCopy,
				CloneFactory cloneFactory)
	{
		super(i18n, typeLabel, source, deepCopy, cloneFactory);
		cloneElements(source.getFileReferences(), getFileReferences(), cloneFactory);
	}

	@Override
	public boolean acceptsChild(ScriptElement child, ScriptElementList list)
	{
		// Only the file-reference list is handled here and every other list is refused, so
		// subclasses such as Character must admit their own children before falling back to this.
		if (list == getFileReferences())
			return child instanceof FileReference;

		return false;
	}

	@Override
	protected boolean visitChildren(ScriptElementVisitor visitor, boolean deep)
	{
		// A false result from either walk stops the visit and is passed up.
		if (!super.visitChildren(visitor, deep))
			return false;

		if (!visitChildren(visitor, deep, getFileReferences(), "file_references"))
			return false;

		return true;
	}
	@Override
	public final ScriptElementList getFileReferences()
	{
		return fFileReferences;
	}
	
	@Override
	public boolean useGlobalSortMode()
	{
		return getValue(ScriptElementFactory.kUseGlobalSortMode);
	}

	@Override
	public void setUseGlobalSortMode(Object source, boolean globalSort)
	{
		setValue(source, PropertyIDs.USE_GLOBAL_SORT_MODE, globalSort);
	}
}
