/*
 * Wraps a revision element so that its ID, color and margin character come from the element's
 * properties, and builds a display name from the ID and an optional user name. Setters write back
 * to the element and mark the document unsaved; the margin character can be set with or without
 * undo.
 */
package com.obrivik.model.changes;

import com.obrivik.model.Messages;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Revision;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.textengine.Color;

/**
 * ScriptDocument-based {@link RevisionInfo} implementation, which directly modifies the underlying {@link Revision} elements.
 */
class ScriptDocumentRevisionInfo extends AbstractScriptDocumentInfo implements RevisionInfo
{
	/**
	 * Constructor.
	 *
	 * @param revision the revision
	 */
	public ScriptDocumentRevisionInfo(Revision revision)
	{
		super(revision);
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.RevisionInfo#getID()
	 */
	@Override
	public String getID()
	{
		return getElement().getValue(ScriptElementFactory.kRevisionIdPropertyInfo);
	}

	/* (non-Javadoc)
	 * @see com.obrivik.ui.swt.changes.NamedElement#getName()
	 */
	@Override
	public String getName()
	{
		// For ID "3" and name "Blue", the result is REVISION_TYPE_NAME followed by " 3 (Blue)". A
		// null or empty name leaves just the prefix and the ID.
		String ret = Messages.REVISION_TYPE_NAME + " " + getID();
		String name = getElement().getName();
		if(name != null && name.length() > 0)
			ret += " (" + name + ")";
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.obrivik.ui.swt.changes.NamedElement#setName(java.lang.String)
	 */
	@Override
	public void setName(String name)
	{
		getElement().setValue(this, PropertyIDs.NAME, name);
		markDocumentUnsaved();
	}

	/* (non-Javadoc)
	 * @see com.obrivik.ui.swt.changes.NamedElement#getColor()
	 */
	@Override
	public Color getColor()
	{
		return getElement().getValue(ScriptElementFactory.kRevisionColorPropertyInfo);
	}

	/* (non-Javadoc)
	 * @see com.obrivik.ui.swt.changes.NamedElement#setColor(com.obrivik.textengine.Color)
	 */
	@Override
	public void setColor(Color color)
	{
		getElement().setValue(this, PropertyIDs.REVISION_COLOR, color);
		markDocumentUnsaved();
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.RevisionInfo#setMarginCharacter(java.lang.String, boolean)
	 */
	@Override
	public void setMarginCharacter(String marginCharacter, boolean undoable)
	{
		// The undoable branch goes through setValue without calling markDocumentUnsaved here. Only
		// the no-undo branch marks the document unsaved itself.
		if(undoable)
			getElement().setValue(this, PropertyIDs.REVISION_MARK, marginCharacter);
		else
		{
			getElement().setValueNoUndo(this, PropertyIDs.REVISION_MARK, marginCharacter);
			markDocumentUnsaved();
		}
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.RevisionInfo#getMarginCharacter()
	 */
	@Override
	public String getMarginCharacter()
	{
		return getElement().getValue(ScriptElementFactory.kRevisionMarkPropertyInfo);
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Hashes the ID property. Wrappers that are equal share one element and therefore share
		// one ID.
		return getID().hashCode();
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;
		else if(obj == null || obj.getClass() != getClass())
			return false;
		// Equality is element identity, matching the author wrapper.
		return ((ScriptDocumentRevisionInfo)obj).getElement() == getElement();
	}
}
