/*
 * Keeps the revisions stored in a script document's revision list in step with the
 * revision-manager interface, turning list additions, removals and name, color and mark changes
 * into notifications. A list adapter keeps only Revision elements, drops from the document any
 * without an id or with a duplicate id, and indexes the rest by id. The current revision is stored
 * as an id in a document property and is resolved again whenever that property changes. init must
 * run after construction so the adapter is filled and the stored current revision is read. Nested
 * visitors walk every text property to find, accept or reject text changes attributed to one
 * revision id.
 */
package com.obrivik.model.changes;

import com.obrivik.edit.ElementManager;
import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Revision;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.Document;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.icons.IconFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * {@linkplain RevisionManager} implementation that operates directly
 * on the {@linkplain ScriptDocument}.
 */
public class ScriptDocumentRevisionManager extends AbstractRevisionManager {
	private final ScriptDocument fDocument;
	/**
	 * Document property holding the id of the current revision; any change to it re-runs
	 * adoptCurrentRevision.
	 */
	private final int fCurrentRevisionPropertyID;

	/**
	 * Index of the document's revision list by id, used for lookups, colors and getRevisions.
	 */
	private final ListAdapterManager fListAdapter;

	public ScriptDocumentRevisionManager(ScriptDocument document,
			int currentRevisionPropertyID) {
		super();

		fDocument = document;
		fCurrentRevisionPropertyID = currentRevisionPropertyID;

		// revisions are keyed by their id property (321), colored by property 320
		fListAdapter = new ListAdapterManager(fDocument.getRevisions(),
				321,
				320) {
			@Override
			protected boolean isAcceptedElement(ScriptElement element) {
				return element instanceof Revision;
			}

			@Override
			protected void handleNoHandleElement(ScriptElementList elements, int index) {
				// Removing from the document list itself means every revision that remains has an
				// id.
				elements.remove(index);
			}

			@Override
			protected void handleDuplicateHandleElement(ScriptElementList elements, int index) {
				// Removing duplicates keeps ids unique, so an id lookup can only ever name one
				// revision.
				elements.remove(index);
			}

			@Override
			protected void elementAdded(ScriptElement element) {
				Revision revision = (Revision) element;
				ScriptDocumentRevisionInfo revisionInfo
					= new ScriptDocumentRevisionInfo(revision);
				notifyRevisionAdded(revisionInfo);
			}

			@Override
			protected void elementRemoved(ScriptElement element) {
				Revision revision = (Revision) element;
				ScriptDocumentRevisionInfo revisionInfo
					= new ScriptDocumentRevisionInfo(revision);
				notifyRevisionRemoved(revisionInfo);
			}
		};

		fDocument.addPropertyListener(fCurrentRevisionPropertyID, new PropertyListener() {
			@Override
			public void propertyAboutToChange(PropertyEvent event) {
			}

			@Override
			public void propertyChanged(PropertyEvent event) {
				adoptCurrentRevision();
			}});

		fDocument.addListener(new ScriptDocumentAdapter() {
			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event) {
				// A single document-wide listener; only name, color and mark changes on Revision
				// elements are forwarded, and all other elements and properties are ignored.
				switch (event.getPropertyID()) {
				case PropertyIDs.NAME:
					handleNameChanged(element);
					break;
				case PropertyIDs.REVISION_COLOR:
					handleColorChanged(element);
					break;
				case PropertyIDs.REVISION_MARK:
					handleMarginCharacterChanged(element);
					break;
				}
			}

			private void handleMarginCharacterChanged(ScriptElement element) {
				if (! (element instanceof Revision))
					return;
				notifyMarginCharacterChanged(new ScriptDocumentRevisionInfo((Revision) element));
			}

			private void handleNameChanged(ScriptElement element) {
				if (! (element instanceof Revision))
					return;
				notifyNameChanged(new ScriptDocumentRevisionInfo((Revision) element));
			}

			private void handleColorChanged(ScriptElement element) {
				if (! (element instanceof Revision))
					return;
				notifyColorChanged(new ScriptDocumentRevisionInfo((Revision) element));
			}
		});
	}

	@Override
	public void init() {
		// Order matters: the adapter must be filled before the stored id can be looked up.
		fListAdapter.init();
		adoptCurrentRevision();
	}

	private void adoptCurrentRevision() {
		String currentId = fDocument.getValue(fCurrentRevisionPropertyID, "");
		ScriptElement element = fListAdapter.getElement(currentId);

		// When the id names no known revision, only the base class is cleared and the property is
		// not written back.
		if (element != null) {
			setCurrentRevision(new ScriptDocumentRevisionInfo((Revision) element));
		} else {
			super.setCurrentRevision(null);
		}
	}

	@Override
	public void ensureRevision(String id) {
		// Null or empty ids are rejected; an id that is already known is left alone, so repeated
		// calls add nothing.
		if (id == null || id.length() == 0)
			throw new IllegalArgumentException();

		if (fListAdapter.containsHandle(id))
			return;

		Logger.getLogger(getClass()).info(
				"Needed to create revision for '" + id + "'");

		// We have to do this without undo support for the document model.
		ScriptElementList revisions = fDocument.getRevisions();
		// The index keeps the list ordered by id ignoring case and also picks the new revision's
		// color.
		int insertionIndex = insertIndex(revisions, id);

		initAndAddRevision(id, revisions, insertionIndex, false);
	}

	@Override
	public RevisionInfo findRevision(String id) {
		ScriptElement element = fListAdapter.getElement(id);
		// Null when the id is unknown or maps to an element that isn't a Revision.
		if (element == null || !(element instanceof Revision)) {
			return null;
		} else {
			return new ScriptDocumentRevisionInfo((Revision) element);
		}
	}

	@Override
	public void setCurrentRevision(RevisionInfo info) {
		// Only infos made by this manager for revisions still in the list are accepted, and the id
		// is stored in the document property before the base class is updated.
		if (! (info instanceof ScriptDocumentRevisionInfo))
			throw new IllegalArgumentException("Not a ScriptDocumentRevisionInfo");

		ScriptDocumentRevisionInfo revisionInfo = (ScriptDocumentRevisionInfo) info;
		if (!fDocument.getRevisions().contains(revisionInfo.getElement()))
			throw new IllegalArgumentException("Unknown Revision");

		fDocument.setValue(this,
				fCurrentRevisionPropertyID,
				info.getID());

		super.setCurrentRevision(info);
	}

	@Override
	public RevisionInfo createRevision() {
		ScriptElementList revisions = fDocument.getRevisions();
		// Appended at the end as an undoable edit, so the user can undo creating it; the end index
		// also picks its color.
		Revision newRevision = initAndAddRevision(
				nextRevisionID(revisions),
				revisions,
				revisions.size(), true);

		return new ScriptDocumentRevisionInfo(newRevision);
	}

	/**
	 * Takes the highest numeric id in the list plus one, for example "7" gives "8" and an
	 * empty list gives "1". If any id is not a number, for example "draft" with 3 revisions,
	 * the result is at least the list size plus one, giving "4".
	 */
	private String nextRevisionID(ScriptElementList revisionList) {
		int result = 0;
		for (int i = 0; i < revisionList.size(); ++i) {
			try {
				ScriptElement revision = revisionList.get(i);
				// Integer.valueOf throws NumberFormatException for a non-numeric or null id, which
				// lands in the catch below.
				result = Math.max(result, Integer.valueOf(revision.getValue(
						ScriptElementFactory.kRevisionIdPropertyInfo)));
				// All revision ids are enumerated, so an existing
				// numeric ID is not reused.
			} catch (Exception e) {
				result = Math.max(result, revisionList.size());
			}
		}

		return Integer.toString(result+1);
	}

	/**
	 * Returns the index of the first revision whose id sorts after the given id ignoring case, or
	 * the list size; for ids "a" and "c" and a new id "b" the result is 1. A failure while reading
	 * ids, such as a null id, falls back to appending at the end.
	 */
	private int insertIndex(ScriptElementList revisionList, String id) {
		int result = 0;
		try {
			while (result < revisionList.size()) {
				ScriptElement revision = revisionList.get(result);
				String rid = revision.getValue(
						ScriptElementFactory.kRevisionIdPropertyInfo);
				if (rid.compareToIgnoreCase(id) > 0)
					break;
				++result;
			}
		} catch (Exception e) {
			result = revisionList.size();
		}

		return result;
	}

	private Revision initAndAddRevision(String id,
			ScriptElementList revisions,
			int index,
			boolean withUndo) {
		// The color is chosen from the predefined set by the insertion index, so it depends on
		// where the revision lands in the list.
		Revision newRevision =
			ScriptElementFactory.createRevision(null, fDocument);

		// revision id (321) and color (320) are set without undo
		newRevision.setValueNoUndo(this,
				PropertyIDs.REVISION_ID,
				id);

		newRevision.setValueNoUndo(this,
				PropertyIDs.REVISION_COLOR,
				IconFactory.getColorFromSetOrRandom(
						IconFactory.sPredefinedRevisionColors,
						index));

		// withUndo decides whether inserting into the list is recorded as an undoable edit.
		if (withUndo) {
			newRevision.moveIntoContainer(this, revisions, index, null);
		} else {
			newRevision.moveIntoContainerNoUndo(revisions, index);
		}
		return newRevision;
	}

	@Override
	public List<RevisionInfo> getRevisions() {
		List<RevisionInfo> result = new ArrayList<RevisionInfo>();
		// Built from the adapter, so elements dropped for a missing or duplicate id never appear.
		for (ScriptElement element : fListAdapter.getElements()) {
			result.add(new ScriptDocumentRevisionInfo((Revision) element));
		}
		return result;
	}

	@Override
	public Color getRevisionColor(String id, Color defaultColor) {
		return fListAdapter.getColor(id, defaultColor);
	}

	@Override
	public boolean hasAttributedChanges(RevisionInfo revisionInfo) {
		String revisionID = revisionInfo.getID();
		// A null or empty id can't match an attributed change, so the document is not walked.
		if (revisionID == null || revisionID.length() == 0)
			return false;

		HasChangesVisitor visitor = new HasChangesVisitor(revisionID);
		fDocument.visit(visitor, true);
		return visitor.getHasChanges();
	}

	@Override
	public void deleteRevision(RevisionInfo revisionInfo, DeleteRevisionMode mode) {
		try {
			// Accepting or rejecting changes, switching the current revision and deleting the
			// element all form one compound edit, which finally closes even when a step throws.
			fDocument.startCompoundEdit();

			RevisionChangesVisitor visitor = null;

			String id = revisionInfo.getID();
			// Changes are only visited for a non-empty id; a mode other than accept or reject
			// throws.
			if (id != null && id.length() > 0) {
				switch (mode) {
				case ACCEPT_CHANGES:
					visitor = new AcceptChangesVisitor(id);
					break;
				case REJECT_CHANGES:
					visitor = new RejectChangesVisitor(id);
					break;
				default:
					throw new RuntimeException("Unkown DeleteRevisionMode: " + mode);
				}
			}

			if (visitor != null)
				fDocument.visit(visitor, true);

			// At this point changes are already resolved for any RevisionInfo, but only this
			// manager's infos are removed from the document.
			if (!(revisionInfo instanceof ScriptDocumentRevisionInfo))
				return;

			Object currentID = fDocument.getValue(ScriptElementFactory.kCurrentRevision);
			// If the deleted revision is current, the first other revision in list order becomes
			// current, or an empty id when none is left.
			if (id == null ? currentID == null : id.equals(currentID)) {
				String newCurrentRevisionID = "";
				List<RevisionInfo> revisions = getRevisions();
				for (RevisionInfo r : revisions)
					if (!r.equals(revisionInfo)) {
						newCurrentRevisionID = r.getID();
						break;
					}

				fDocument.setValue(this,
						PropertyIDs.CURRENT_REVISION,
						newCurrentRevisionID);
			}

			Revision revision
				= (Revision) ((ScriptDocumentRevisionInfo) revisionInfo).getElement();
			// Deleting comes after the current revision has been moved on, so the stored current
			// id doesn't name the removed element.
			ElementManager.delete(this, revision, fDocument, null, false);
		} finally {
			fDocument.endCompoundEdit();
		}
	}

	/**
	 * Base for visitors that act on the text changes of one revision id in every text property;
	 * returning false from visitMatchingChange stops the scan of that property and is passed on as
	 * the visit result.
	 */
	private static abstract class RevisionChangesVisitor
		extends DefaultScriptElementVisitor {

		private final String fRevisionID;

		RevisionChangesVisitor(String revisionID) {
			super();
			fRevisionID = revisionID;
		}

		@Override
		public boolean visitProperty(ScriptElement element, Property property) {
			boolean result = true;
			if (property instanceof TextProperty)
				result = visitTextProperty((TextProperty) property);
			return result;
		}

		protected boolean visitTextProperty(TextProperty property) {
			Document document = property.getValue();
			TextChangeList changes = document.getTextChanges();

			// Runs from last to first, so when accepting or rejecting a change alters the list,
			// the indices still to visit stay valid.
			for (int i = changes.countChanges() - 1; i >= 0; --i) {
				TextChange change = changes.changeAt(i);
				TextChangeInfo info = change.getTextChangeInfo();
				// Changes from other revisions are skipped; a null revision id on a change never
				// matches.
				if (! fRevisionID.equals(info.getRevisionID()))
					continue;

				if (!visitMatchingChange(document, change))
					return false;
			}

			return true;
		}

		protected abstract boolean visitMatchingChange(Document document, TextChange change);
	}

	private static class HasChangesVisitor extends RevisionChangesVisitor {
		private boolean fHasChanges;

		HasChangesVisitor(String revisionID) {
			super(revisionID);
			fHasChanges = false;
		}

		/**
		 * Each hook returns false once a change has been found, cutting the rest of the document
		 * walk short.
		 */
		@Override
		public boolean beginVisitingChildren(ScriptElement element,
				String childName) {
			return !fHasChanges;
		}

		@Override
		public boolean beginVisitingElement(ScriptElement element) {
			return !fHasChanges;
		}

		@Override
		public boolean endVisitingElement(ScriptElement element) {
			return !fHasChanges;
		}

		public boolean getHasChanges() {
			return fHasChanges;
		}

		@Override
		protected boolean visitMatchingChange(Document document,
				TextChange change) {
			// Records the hit and returns false to stop scanning this property's changes.
			fHasChanges = true;
			return false;
		}
	}

	private static class AcceptChangesVisitor extends RevisionChangesVisitor {
		AcceptChangesVisitor(String revisionID) {
			super(revisionID);
		}

		@Override
		protected boolean visitMatchingChange(Document document,
				TextChange change) {
			// Always returns true, so every matching change of the revision is accepted.
			ChangeManager.acceptChange(document, change);

			return true;
		}
	}

	private static class RejectChangesVisitor extends RevisionChangesVisitor {
		RejectChangesVisitor(String revisionID) {
			super(revisionID);
		}

		@Override
		protected boolean visitMatchingChange(Document document,
				TextChange change) {
			// Always returns true, so every matching change of the revision is rejected.
			ChangeManager.rejectChange(document, change);

			return true;
		}
	}
}
