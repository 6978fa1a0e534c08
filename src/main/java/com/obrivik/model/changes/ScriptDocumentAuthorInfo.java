/*
 * Wraps a single contributor element so that an author's ID, name and color are read from and
 * written to that element's properties, with each setter also marking the document unsaved.
 * Wrappers hold no other state, so a new one can be created for every lookup; two wrappers count
 * as equal when they wrap the same element object.
 */
package com.obrivik.model.changes;

import com.obrivik.model.Contributor;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.textengine.Color;

/**
 * ScriptDocument-based {@link AuthorInfo} implementation, which directly modifies Contributor elements.
 */
class ScriptDocumentAuthorInfo extends AbstractScriptDocumentInfo implements AuthorInfo
{
	/**
	 * Constructor.
	 *
	 * @param contributor the contributor
	 */
	public ScriptDocumentAuthorInfo(Contributor contributor)
	{
		super(contributor);
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorInfo#getID()
	 */
	@Override
	public String getID()
	{
		return getElement().getValue(ScriptElementFactory.kAuthorHandlePropertyInfo);
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorInfo#getName()
	 */
	@Override
	public String getName()
	{
		return getElement().getValue(ScriptElementFactory.kNamePropertyInfo);
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorInfo#setName(java.lang.String)
	 */
	@Override
	public void setName(String name)
	{
		// The name is written through the element's setValue, the same call the revision wrapper
		// uses for its undoable path.
		getElement().setValue(this, PropertyIDs.NAME, name);
		markDocumentUnsaved();
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorInfo#getColor()
	 */
	@Override
	public Color getColor()
	{
		return getElement().getValue(ScriptElementFactory.kAuthorColorPropertyInfo);
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorInfo#setColor(com.obrivik.textengine.Color)
	 */
	@Override
	public void setColor(Color color)
	{
		getElement().setValue(this, PropertyIDs.AUTHOR_COLOR, color);
		markDocumentUnsaved();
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
		// Compares element identity, not property values, so wrappers of two different
		// contributors that share a handle are still unequal.
		return ((ScriptDocumentAuthorInfo)obj).getElement() == getElement();
	}
}
