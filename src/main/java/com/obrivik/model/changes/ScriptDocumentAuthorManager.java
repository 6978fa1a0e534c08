package com.obrivik.model.changes;

import com.obrivik.model.Contributor;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.icons.IconFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of a {@link AuthorManager} working directly on the script document contributor list.
 * <p>
 * Maintains a list of {@link AuthorInfo}s that act as facades to the underlying {@link Contributor}s.
 * </p>
 */
public class ScriptDocumentAuthorManager extends AbstractAuthorManager
{
	private final ScriptDocument fDocument;
	private final ListAdapterManager fListAdapter;

	/**
	 * Constructor.
	 *
	 * @param document the document that will be managed
	 */
	public ScriptDocumentAuthorManager(ScriptDocument document)
	{
		fDocument = document;
		// 324: author handle property, 323: author color property
		fListAdapter = new ListAdapterManager(fDocument.getContributors(), 324, 323)
		{
			@Override
			protected boolean isAcceptedElement(ScriptElement element)
			{
				return element instanceof Contributor;
			}
			@Override
			protected void handleNoHandleElement(ScriptElementList elements, int index)
			{
				// no op
			}
			@Override
			protected void handleDuplicateHandleElement(ScriptElementList elements, int index)
			{
				// no op
			}
			@Override
			protected void elementAdded(ScriptElement element)
			{
				// Each notification creates a new wrapper. Listeners must compare authors with
				// equals, not by identity.
				ScriptDocumentAuthorInfo newAuthor = new ScriptDocumentAuthorInfo((Contributor) element);
				notifyAuthorAdded(newAuthor);
			}
			@Override
			protected void elementRemoved(ScriptElement element)
			{
				ScriptDocumentAuthorInfo oldAuthor = new ScriptDocumentAuthorInfo((Contributor) element);
				notifyAuthorRemoved(oldAuthor);
			}
		};

		fDocument.addListener(new ScriptDocumentAdapter() {
			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event)
			{
				// Only name and color changes are forwarded. Contributors that are not mapped are
				// still reported if they change.
				switch(event.getPropertyID())
				{
					// fall-through
					case PropertyIDs.NAME: // name changed
					case PropertyIDs.AUTHOR_COLOR: // color changed
						notifyElementChanged(element);
						break;

					default:
				}
			}
			private void notifyElementChanged(ScriptElement element)
			{
				if(!(element instanceof Contributor))
					return;

				ScriptDocumentAuthorInfo changedAuthor = new ScriptDocumentAuthorInfo((Contributor) element);
				notifyAuthorChanged(changedAuthor);
			}
		});
	}
	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorManager#init()
	 */
	@Override
	public void init()
	{
		fListAdapter.init();

		// the system user acts as the default current author
		super.setCurrentAuthor(new AuthorInfo() {
			@Override
			public String getID() { return System.getProperty("user.name"); }
			@Override
			public String getName() { return System.getProperty("user.name"); }
			@Override
			public void setName(String name) { /* no-op */ }
			@Override
			public Color getColor() { return null; }
			@Override
			public void setColor(Color color) { /* no-op */}
			@Override
			public boolean equals(Object obj)
			{
				if(obj == this)
					return true;
				else if(obj == null || !(obj instanceof AuthorInfo))
					return false;
				return ((AuthorInfo)obj).getID().equals(getID());
			}
		});
	}

	/**
	 * Initializes and adds a new author to the specified list.
	 *
	 * @param handle the unique ID and handle of this author
	 * @param list the contributor list
	 * @param index the index of the new contributor
	 * @param undoable {@code true} to make this an undoable operation, {@code false} otherwise
	 *
	 * @return the new contributor
	 */
	private Contributor initAndAddContributor(String handle, ScriptElementList list, int index, boolean undoable)
	{
		Contributor result = ScriptElementFactory.createContributor(null, fDocument);
		// The handle also serves as the initial name. The color is picked by index from the
		// predefined author colors or chosen at random.
		result.setValueNoUndo(this, PropertyIDs.NAME, handle);
		result.setValueNoUndo(this, PropertyIDs.AUTHOR_HANDLE, handle);
		result.setValueNoUndo(this, PropertyIDs.AUTHOR_COLOR, IconFactory.getColorFromSetOrRandom(IconFactory.sPredefinedAuthorColors, index));

		if(undoable)
			result.moveIntoContainer(this, list, index, null);
		else
			result.moveIntoContainerNoUndo(list, index);

		return result;
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorManager#ensureAuthor(java.lang.String)
	 */
	@Override
	public void ensureAuthor(String id)
	{
		if(fListAdapter.containsHandle(id))
			return;

		Logger.getLogger(getClass()).info("Needed to create author for '" + id + "'");
		ScriptElementList list = fDocument.getContributors();
		// The author is appended at the end without an undo step, so ensuring an author never
		// shows up in the undo history.
		initAndAddContributor(id, list, list.size(), false);
	}

	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorManager#findAuthor(java.lang.String)
	 */
	@Override
	public AuthorInfo findAuthor(String id)
	{
		ScriptElement element = fListAdapter.getElement(id);
		if(element != null && element instanceof Contributor)
			return new ScriptDocumentAuthorInfo((Contributor) element);
		return null;
	}
	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AbstractAuthorManager#setCurrentAuthor(com.obrivik.model.changes.AuthorInfo)
	 */
	@Override
	public void setCurrentAuthor(AuthorInfo author)
	{
		// Only wrappers around contributors currently in this document are accepted. The
		// system-user default set in init cannot be restored through this method.
		if(!(author instanceof ScriptDocumentAuthorInfo))
			throw new IllegalArgumentException("Not a ScriptDocumentAuthorInfo");

		ScriptDocumentAuthorInfo docAuthor = (ScriptDocumentAuthorInfo) author;

		// check if author is known/valid for this script
		if(!fDocument.getContributors().contains(docAuthor.getElement()))
			throw new IllegalArgumentException("Unknown author");

		super.setCurrentAuthor(author);
	}
	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorManager#getAuthors()
	 */
	@Override
	public List<AuthorInfo> getAuthors()
	{
		List<AuthorInfo> result = new ArrayList<AuthorInfo>();
		for(ScriptElement element : fListAdapter.getElements())
			result.add(new ScriptDocumentAuthorInfo((Contributor) element));
		return result;
	}
	/* (non-Javadoc)
	 * @see com.obrivik.model.changes.AuthorManager#getAuthorColor(java.lang.String, com.obrivik.textengine.Color)
	 */
	@Override
	public Color getAuthorColor(String id, Color defaultColor)
	{
		return fListAdapter.getColor(id, defaultColor);
	}
}
